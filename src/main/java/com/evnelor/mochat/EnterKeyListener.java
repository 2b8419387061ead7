/*
 * Handles the Enter key on the list screen. On key release it hides the soft keyboard if the input
 * method is active and consumes the event.
 */
package com.evnelor.mochat;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 按下確認鍵之偵聽器。
 */
class EnterKeyListener implements View.OnKeyListener {

    final TalkListActivity activity;

    EnterKeyListener(TalkListActivity activity) {
        this.activity = activity;
    }

    /**
     * 按下並收起小螢幕鍵盤。
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean eaten = false;

        // Only ACTION_UP counts, so Enter's key-down returns false and still reaches other
        // handlers.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }

            eaten = true;
        }

        return eaten;
    }
}
