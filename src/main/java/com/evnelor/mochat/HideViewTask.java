/*
 * Hides the list screen's error container with GONE, so it also stops taking layout space.
 */
package com.evnelor.mochat;

import android.view.View;

/**
 * 隱藏錯誤提示背景工人。
 */
class HideViewTask implements Runnable {

    final TalkListActivity activity;

    HideViewTask(TalkListActivity activity) {
        this.activity = activity;
    }

    /**
     * 隱藏錯誤提示。
     */
    @Override
    public void run() {
        this.activity.errorContainer.setVisibility(View.GONE);
    }
}
