/*
 * Keeps a message row's child views plus viewType, the layout the row came from (0 incoming, 1
 * outgoing), so getView reuses a row only for the same layout.
 */
package com.evnelor.mochat.view;

import android.widget.ImageView;
import android.widget.TextView;

public class TalkMessageViewHolder {
    final TalkMessageAdapter adapter;
    
    public int viewType;
    public TextView sender;
    public TextView message;
    public TextView time;
    public TextView error;
    public ImageView photo;
    
    public TalkMessageViewHolder(TalkMessageAdapter adapter) {
        this.adapter = adapter;
    }
}
