package com.evnelor.mochat;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 輸入訊息偵聽器
 */
class TalkInputWatcher implements TextWatcher {

    /**
     * 關聯之視窗。
     */
    final TalkActivity activity;

    /**
     * 建立偵聽器。
     * @param activity 關聯之視窗。
     */
    TalkInputWatcher(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // We don't need to do anything here.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // We don't need to do anything here.
    }

    /**
     * Reads messageInput rather than s. Any character, including a single space, enables the send
     * button, and only empty input disables it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        activity.sendButton.setEnabled(
                activity.messageInput.getText().length() > 0);
    }
}
