package com.evnelor.view;

import android.view.View;

/**
 * Listen to clicks in the application bar. It can be an overflow menu click,
 * or an icon button click.
 *
 */
public interface MenuItemClickListener {
    /**
     * id is the resId the item was registered with in AppBar.
     */
    void onItemClick(View view, int id);
}
