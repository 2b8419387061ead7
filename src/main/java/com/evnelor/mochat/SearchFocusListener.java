package com.evnelor.mochat;

import android.view.View;

/**
 * 用戶搜尋焦點監聽器。
 */
class SearchFocusListener implements View.OnFocusChangeListener {

    final UserSearchActivity activity;

    SearchFocusListener(UserSearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Gaining focus does nothing here. SearchFocusTask shows the keyboard.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // We detect when the edit keyword textbox lost focus, and hide
        // the keyboard at such time.
        if (view == activity.keywordInput && !hasFocus) {
            activity.hideKeyboard(activity.keywordInput);
        }
    }
}
