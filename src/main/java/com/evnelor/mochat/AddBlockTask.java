/*
 * Blocks one user on the server off the main thread, then, on success, records the name in the
 * list, rewrites the list's file and runs the optional callback.
 */
package com.evnelor.mochat;

import com.evnelor.telnet.BackgroundTask;

/**
 * 新增黑名單到遠端伺服器。
 */
class AddBlockTask extends BackgroundTask<Void, Void, Boolean> {

    final BlockList blockList;
    final String userId;
    final Runnable callback;

    AddBlockTask(BlockList blockList, String userName, Runnable callback) {
        this.blockList = blockList;
        this.userId = userName;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... notUsed) {
        return blockList.service.blockUser(blockList, this.userId);
    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        // On a false result nothing changes locally and the callback never runs.
        if (succeed) {
            blockList.blockedUsers.add(this.userId);
            blockList.saveToFile();
            if (this.callback != null) {
                this.callback.run();
            }
        }
    }
}
