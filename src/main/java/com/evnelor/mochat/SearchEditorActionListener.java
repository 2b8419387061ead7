/*
 * Starts a user search from the keyword box, hiding the keyboard first. It fires on the keyboard's
 * search action or when Enter is pressed down; other actions are left unhandled.
 */
package com.evnelor.mochat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * 用戶搜尋鍵盤監聽器。
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final UserSearchActivity activity;

    SearchEditorActionListener(UserSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On the search action or a key-down event on the return key, hide
        // the keyboard.
        boolean eaten;
        // event can be null for keyboard actions, so it is checked before its action is read.
        // Enter key-up events return false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            activity.hideKeyboard(activity.keywordInput);
            activity.search();
            eaten = true;
        } else {
            eaten = false;
        }

        return eaten;
    }
}
