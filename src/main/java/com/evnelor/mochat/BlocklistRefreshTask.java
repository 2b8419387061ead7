/*
 * Refreshes the block-list screen: hides its message, then shows the list as sorted text and
 * stores that same text in originalText.
 */
package com.evnelor.mochat;

/**
 * 黑名單重新整理背景任務。
 */
class BlocklistRefreshTask implements Runnable {

    final BlocklistServiceConnection connection;

    BlocklistRefreshTask(BlocklistServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        this.connection.activity.hideMessage();
        this.connection.activity.originalText = this.connection.activity.blockList.toText();
        this.connection.activity.blocklistInput.setText(this.connection.activity.originalText);
    }
}
