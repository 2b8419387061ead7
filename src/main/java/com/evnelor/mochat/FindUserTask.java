package com.evnelor.mochat;

import com.evnelor.mochat.core.ChatUserDetails;
import com.evnelor.telnet.BackgroundTask;

/**
 * 尋找用戶資料等待背景工人。
 */
class FindUserTask extends BackgroundTask<Void, Void, ChatUserDetails> {

    final UserSearchActivity activity;
    final String userName;

    /**
     * 初始化背景工人。
     * @param activity 顯示頁面。
     * @param userName 搜尋使用者名稱。
     */
    FindUserTask(UserSearchActivity activity, String userName) {
        this.activity = activity;
        this.userName = userName;
    }

    /**
     * 查詢用戶資料任務。
     */
    @Override
    protected ChatUserDetails doInBackground(Void... params) {
        // Runs off the UI thread. talkManager must be non-null by then.
        return activity.talkManager.getClient().createApi().searchUser(this.userName);
    }

    /**
     * 顯示查詢結果。
     */
    @Override
    protected void onPostExecute(ChatUserDetails user) {
        // Check if we've found the user
        if (user == null) {
            // No such user
            activity.setTips("找不到用戶");
            // A null result shows the tip and clears any user shown earlier.
            activity.showUser(null);
        } else {
            // Yeah! Found the user. Show the ChatUserDetails information
            activity.setTips(null);
            // The tip is cleared with null before showing the found user.
            activity.showUser(user);
        }
    }
}
