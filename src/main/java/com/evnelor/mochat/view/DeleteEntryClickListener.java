package com.evnelor.mochat.view;

import android.content.DialogInterface;

import com.evnelor.mochat.core.TalkEntry;

/**
 * Confirmation dialog handler that deletes a single talk entry.
 */
class DeleteEntryClickListener implements DialogInterface.OnClickListener {
    
    final TalkListView listView;
    final TalkEntry entry;
    
    DeleteEntryClickListener(TalkListView listView, TalkEntry entry) {
        this.listView = listView;
        this.entry = entry;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button deletes. Every other button does nothing.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // The entry is removed by equals from the shown list and the filter's snapshot, and the
            // list is refreshed before the callback is told.
            synchronized (listView.adapter.getFilter()) {
                listView.adapter.items.remove(entry);
                if (listView.adapter.originalItems != null)
                    listView.adapter.originalItems.remove(entry);
            }
            listView.adapter.notifyDataSetChanged();
            listView.callback.onEntryRemoved(entry);
        }
    }
}
