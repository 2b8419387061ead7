/*
 * Unblocks one user on the server off the main thread. On success it removes the name from the
 * in-memory names, rewrites the file and runs the optional callback.
 */
package com.evnelor.mochat;

import com.evnelor.telnet.BackgroundTask;

/**
 * 從遠端伺服器移除黑名單
 */
class RemoveBlockTask extends BackgroundTask<Void, Void, Boolean> {

    final BlockList blockList;
    final String userId;
    final Runnable callback;

    RemoveBlockTask(BlockList blockList, String userName, Runnable callback) {
        this.blockList = blockList;
        this.userId = userName;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... notUsed) {
        return blockList.service.unblockUser(blockList, userId);
    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (succeed) {
            // remove drops only the first copy if the name was listed twice.
            blockList.blockedUsers.remove(userId);
            blockList.saveToFile();
            if (callback != null) {
                callback.run();
            }
        }
    }
}
