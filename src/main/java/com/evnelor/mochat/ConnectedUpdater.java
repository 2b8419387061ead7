/*
 * Runs once the chat connection is up. It hides the status message, enables input, and greets the
 * user by name. For a non-guest MoTalk start, it also connects the talk service and saves the
 * session.
 */
package com.evnelor.mochat;

import com.evnelor.mochat.core.MoTalkApi;
import com.evnelor.mochat.core.Session;
import com.evnelor.mochat.core.TalkClient;

class ConnectedUpdater implements Runnable {
  final ChatActivity activity;
  ConnectedUpdater(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.hideMessage();
    activity.messageInput.setEnabled(true);
    // The send button starts enabled only if the input already holds text.
    activity.okButton.setEnabled(activity.messageInput.getText().length() > 0);
    activity.addSystemMessage("系統", "哈囉！" + activity.chatClient.getUsername());
    if (activity.startMotalk && !activity.guestMode) {
      Session session = activity.getClient().getSession();
      if (session != null) {
        // The flag is cleared before connecting so a later run does not start MoTalk again; while
        // the session is null nothing happens and the flag stays set for the next run.
        activity.startMotalk = false;
        new MoTalkApi(TalkClient.getServiceUrl()).connect(session.mode, session.username, session.password);
        ChatPreferences.getInstance().setMotalkSession(session);
      }
    }
  }
}
