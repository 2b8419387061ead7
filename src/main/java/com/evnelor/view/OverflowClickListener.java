/*
 * Toggles the bar between expanded and collapsed on each overflow button click; setExpanded
 * ignores the call while the bar is disabled.
 */
package com.evnelor.view;

import android.view.View;

class OverflowClickListener implements View.OnClickListener {
    final AppBar appBar;

    OverflowClickListener(AppBar appBar) {
            this.appBar = appBar;
        }

    @Override
    public void onClick(View source)
        {
            boolean expanded = appBar.isExpanded();
            appBar.setExpanded(!expanded);
        }
}
