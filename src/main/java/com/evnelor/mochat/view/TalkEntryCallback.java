/*
 * Callbacks for a talk entry being selected or removed.
 */
package com.evnelor.mochat.view;

import com.evnelor.mochat.core.TalkEntry;

public interface TalkEntryCallback {
    public void onEntrySelected(TalkEntry entry);

    public void onEntryRemoved(TalkEntry entry);
}
