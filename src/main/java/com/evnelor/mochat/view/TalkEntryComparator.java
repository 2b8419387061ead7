/*
 * Orders talk entries by time for sorting the talk list, newest first. compare casts both
 * arguments to TalkEntry.
 */
package com.evnelor.mochat.view;

import com.evnelor.mochat.core.TalkEntry;

import java.util.Comparator;

class TalkEntryComparator implements Comparator {
    final TalkListAdapter adapter;
    
    TalkEntryComparator(TalkListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareTime((TalkEntry)a, (TalkEntry)b);
    }
    
    // newest first
    public int compareTime(TalkEntry a, TalkEntry b) {
        // The larger time sorts first: times 9 and 5 give -1, so 9 comes before 5, and equal times
        // give 0.
        if(a.time > b.time) return -1;
        else if(a.time < b.time) return 1;
        else return 0;
    }

}
