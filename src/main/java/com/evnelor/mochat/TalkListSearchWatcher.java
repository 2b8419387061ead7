package com.evnelor.mochat;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 私密對話清單搜尋偵聽器。
 */
class TalkListSearchWatcher implements TextWatcher {

    final TalkListActivity activity;

    /**
     * 初始化偵聽器。
     */
    TalkListSearchWatcher(TalkListActivity activity) {
        this.activity = activity;
    }

    /**
     * 修改時呼叫函式。
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // filterList runs only when isSearchVisible returns true. The check repeats on every text
        // change.
        if (this.activity.isSearchVisible()) {
            this.activity.filterList();
        }
    }

    /**
     * 修改前呼叫函式。
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * 修改後呼叫函式。
     */
    @Override
    public void afterTextChanged(Editable s) {
    }
}
