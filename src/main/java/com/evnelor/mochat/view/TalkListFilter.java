/*
 * Narrows the talk list by name on Android's filter worker and hands the result back to the
 * adapter on the UI thread. performFiltering takes a snapshot of the adapter's items when none
 * exists and matches against it, so repeated searches start from the full list. publishResults
 * then swaps the adapter's shown list for the result.
 */
package com.evnelor.mochat.view;

import android.widget.Filter;

import com.evnelor.mochat.core.TalkEntry;

import java.util.ArrayList;
import java.util.List;

class TalkListFilter 
    extends Filter
{
    /**
     * Holds the last search text, which setItems reads to re-run the same search over new items.
     * It is null when the search was null.
     */
    public String constraint;
    final TalkListAdapter adapter;
    
    TalkListFilter(TalkListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Runs on the filter's thread, holding this filter's lock, under which the UI thread also
     * changes the adapter's lists.
     */
    @Override
    protected synchronized FilterResults performFiltering(CharSequence constraint) {
        this.constraint = (constraint == null) ? null : constraint.toString();
        
        if(adapter.originalItems == null) {
            adapter.originalItems = new ArrayList<TalkEntry>(adapter.items);
        }

        FilterResults results = new FilterResults();
        // Matching is a case-insensitive substring test on the name: "an" keeps "Dana" and "ANNA"
        // but not "Bob".
        if (constraint != null && constraint.length() != 0) {
            List<TalkEntry> values = new ArrayList<TalkEntry>();
            for (TalkEntry entry : adapter.originalItems) {
                if (entry.name.toUpperCase().contains(
                    constraint.toString().toUpperCase()))
                    values.add(entry);
            }
            results.values = values;
            results.count = values.size();
        }
        else {
            // An empty search returns the snapshot list itself, so after publishing, items and
            // originalItems refer to the same list.
            results.values = adapter.originalItems;
            results.count = adapter.originalItems.size();
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.items = (List<TalkEntry>) results.values;
        // An empty result invalidates the data set; any other result just signals a change.
        if (results.count == 0)
            adapter.notifyDataSetInvalidated();
        else
            adapter.notifyDataSetChanged();
    }

}
