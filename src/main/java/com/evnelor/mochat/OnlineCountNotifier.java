package com.evnelor.mochat;

/**
 * 在線人數通知
 */
class OnlineCountNotifier implements Runnable {

    final ChatActivity activity;
    final int count;

    /**
     * 初始化。
     */
    OnlineCountNotifier(ChatActivity activity, int count) {
        this.activity = activity;
        this.count = count;
    }

    /**
     * 通知在線人數線程。
     */
    @Override
    public void run() {
        // For example, a count of 5 shows "5位使用者在線上", for 0 seconds and not important.
        activity.showNotice(this.count + "位使用者在線上", 0, false);
    }
}
