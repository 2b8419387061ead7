package com.evnelor.ptt.client;

/**
 * Questions PttClient.login asks its caller during a login.
 */
public interface ChatSettingsClickListener {
    /**
     * Whether to log out the account's other connections; null when there is no answer.
     */
    Boolean confirmLogoutOthers();

    /**
     * The BBS reported that the account's registration failed.
     */
    void onRegisterFailed();
}
