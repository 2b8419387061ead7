/*
 * Keeps one talk-list row's child views. They are looked up once when the row is inflated and
 * stored in its tag, so recycled rows skip the lookup.
 */
package com.evnelor.mochat.view;

import android.widget.ImageView;
import android.widget.TextView;

public class TalkListViewHolder {
    final TalkListAdapter adapter;
    
    public TextView sender;
    public TextView message;
    public TextView date;
    public TextView unreadCount;
    public ImageView photo;
    
    public TalkListViewHolder(TalkListAdapter adapter) {
        this.adapter = adapter;
    }
}
