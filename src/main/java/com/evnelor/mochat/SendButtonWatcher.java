/*
 * Keeps ChatActivity's send button enabled only while the message input holds at least one
 * character, checking again after every text change.
 */
package com.evnelor.mochat;

import android.text.Editable;
import android.text.TextWatcher;

class SendButtonWatcher implements TextWatcher {
    final ChatActivity activity;

    SendButtonWatcher(ChatActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the activity's input field rather than s, and the other two callbacks do nothing.
        activity.okButton.setEnabled(activity.messageInput.getText().length() > 0);
    }

}
