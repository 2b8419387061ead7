/*
 * Tests logging in with a PTT account. The test drives the login screen's second login method,
 * takes the intent it starts, and builds the chat room from that intent. It then checks the
 * greeting, the account kind shown in the user-info dialog and whether an unregistered mark
 * appears. openRoom feeds both enters and the wrong-password test. ownInfo finds the new dialog by
 * comparing the latest dialog before and after the query. One test also pauses the room long
 * enough to be dropped and expects a second greeting after resume.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnelor.mochat.core.ChatSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A PTT account is checked on the BBS stand-in before the room is joined. */
@RunWith(RobolectricTestRunner.class)
public class PttLoginTest {
    /** Logs in with "我有PTT帳號" from the login screen; returns the room it opens. */
    private static ActivityController<ChatActivity> openRoom(String user, String password) throws Exception {
        ChatLoginActivity login = AppTest.<ChatLoginActivity>launch().get();
        // The login button is only usable once the wait succeeds, which the wait's label ties to
        // the room list; the welcome dialog is only looked at after that.
        AppTest.waitFor("room list", () -> login.loginButton.isEnabled());
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        // When the welcome dialog was dismissed in an earlier run, the latest dialog is null or
        // hidden and the click is skipped.
        if (welcome != null && welcome.isShowing()) {   // first run only (the method is kept)
            welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppTest.idle();
        Spinner methods = (Spinner) login.findViewById(R.id.optLoginMethods);
        // Index 1 is the PTT method; the hint assertion after idle shows the selection was applied
        // before the fields are filled.
        methods.setSelection(1);
        AppTest.idle();
        assertEquals("PTT帳號", login.usernameInput.getHint().toString());
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        // The login screen only records the started intent, so the room is built from it by hand,
        // keeping its extras such as mode 1.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("mode", -1));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** The account kind the chat server keeps for the signed-in user, as its user-info dialog shows it. */
    private static String ownInfo(ChatActivity room) {
        // Remembers the current latest dialog so the wait can tell, by identity, when the query's
        // own dialog has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        room.queryUserInfo(room.chatClient.getUsername());
        AppTest.waitFor("user info", () -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Asserts full room entry. An enabled input means the room login finished. The chat must show
     * the greeting with the user's name. The info text must show the PTT account kind. No log
     * under the KeyGenerator tag may appear during a PTT login.
     */
    private static void enters(ChatActivity room, String user, boolean registered) {
        AppTest.waitFor("room login of " + user, () -> room.messageInput.isEnabled());
        assertTrue(AppTest.texts(room.chatView).contains("哈囉！" + user));
        String info = ownInfo(room);
        assertTrue(info, info.contains("PTT 使用者"));
        // Compares booleans: a registered account must lack the unregistered mark, and an
        // unregistered one must carry it.
        assertEquals(info, !registered, info.contains("未註冊"));
        assertTrue("login key made", ShadowLog.getLogsForTag("KeyGenerator").isEmpty());
    }

    @Test
    public void registeredAccountJoinsAsRegisteredAndRejoinsOnResume() throws Exception {
        ActivityController<ChatActivity> controller = openRoom("pttuser", "pttpass");
        ChatActivity room = controller.get();
        enters(room, "pttuser", true);

        // Dropped after a pause (10 minutes by default), the room logs in again on resume with
        // the account already checked.
        controller.pause();
        // Advances the main looper by the configured number of minutes so the disconnect scheduled
        // by the pause actually runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(ChatSettings.getInstance().getDisconnectAfterPause()));
        controller.resume();
        // With limit -1, split keeps trailing empty pieces, so text holding the greeting twice
        // always yields exactly 3 parts, e.g. "x哈囉！pttuser y 哈囉！pttuser".
        AppTest.waitFor("second greeting", () -> AppTest.texts(room.chatView).split("哈囉！pttuser", -1).length == 3);
    }

    @Test
    public void unregisteredAccountJoinsAsUnregistered() throws Exception {
        enters(openRoom("newbie", "newpass").get(), "newbie", false);
    }

    @Test
    public void wrongPasswordShowsBbsErrorAndClosesRoom() throws Exception {
        ChatActivity room = openRoom("pttuser", "wrong").get();
        // The error may come after other dialogs, so the wait needs a showing AlertDialog, not
        // just any latest dialog.
        AppTest.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("密碼不對"));
        // The room never logged in, so its message input must stay disabled.
        assertFalse(room.messageInput.isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        // Confirming the error dialog finishes the room activity.
        assertTrue(room.isFinishing());
    }
}
