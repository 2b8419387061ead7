/*
 * Syncs the block list with the server off the main thread and rewrites the local file only if
 * that succeeds. The callback runs after either outcome, so a caller's refresh still happens when
 * the sync fails.
 */
package com.evnelor.mochat;

import com.evnelor.telnet.BackgroundTask;

/**
 * 儲存黑名單背景工作者。
 */
class SaveBlockListTask extends BackgroundTask<Void, Void, Boolean> {

    final BlockList blockList;
    final Runnable callback;

    SaveBlockListTask(BlockList blockList, Runnable callback) {
        this.blockList = blockList;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... notUsed) {
        return this.blockList.service.syncBlockList(blockList);
    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (succeed) {
            blockList.saveToFile();
        }
        if (callback != null) {
            callback.run();
        }
    }
}
