package com.evnelor.mochat;

/**
 * Its only effect is calling updateBlockState on the activity.
 */
class TalkRefreshTask implements Runnable {

    final TalkActivity activity;

    TalkRefreshTask(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateBlockState();
    }
}
