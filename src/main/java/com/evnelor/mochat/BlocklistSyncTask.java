/*
 * Applies the chosen names to the block list off the main thread, then closes the activity. Names
 * no longer chosen are unblocked first, new ones are blocked next, and the file is saved once at
 * the end.
 */
package com.evnelor.mochat;

import com.evnelor.telnet.BackgroundTask;

import java.util.ArrayList;

/**
 * 儲存黑名單背景工人。
 */
class BlocklistSyncTask extends BackgroundTask<Void, Void, Void> {

    final TalkBlocklistActivity activity;
    final ArrayList chosenUsers;

    BlocklistSyncTask(TalkBlocklistActivity activity, ArrayList chosenUsers) {
        this.activity = activity;
        this.chosenUsers = chosenUsers;
    }

    @Override
    protected Void doInBackground(Void... notUsed) {
        // Save to file __synchronously__.
        try {
            // Iterates a sorted copy, so removeBlocked can change blockedUsers during the loop
            // without a concurrent-modification error.
            for (String userName : this.activity.blockList.toSortedArray()) {
                if (!this.chosenUsers.contains(userName)) {
                    this.activity.blockList.removeBlocked(userName);
                }
            }
            for (String userName : (ArrayList<String>) this.chosenUsers) {
                if (!this.activity.blockList.isBlocked(userName)) {
                    this.activity.blockList.addBlocked(userName);
                }
            }
            this.activity.blockList.saveToFile();
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void notUsed) {
        // Runs even if syncing stopped part-way, because exceptions above are swallowed.
        this.activity.finish();
    }
}
