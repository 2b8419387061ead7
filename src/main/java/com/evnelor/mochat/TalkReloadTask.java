package com.evnelor.mochat;

/**
 * Same effect as TalkRefreshTask: only calls updateBlockState.
 */
class TalkReloadTask implements Runnable {

    final TalkActivity activity;

    TalkReloadTask(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateBlockState();
    }
}
