/*
 * Focuses the keyword box, then shows the soft keyboard for it, so typing can start at once.
 */
package com.evnelor.mochat;

/**
 * 跳出鍵盤背景工人。
 */
class SearchFocusTask implements Runnable {

    final UserSearchActivity activity;

    SearchFocusTask(UserSearchActivity activity) {
        this.activity = activity;
    }

    /**
     * 自動跳出鍵盤並取得游標焦點。
     */
    @Override
    public void run() {
        activity.keywordInput.requestFocus();
        activity.ShowKeyboard(activity.keywordInput);
    }
}
