/*
 * Robolectric tests that drive the chat settings and password change screens from a logged-in
 * room, against the server that AppTest.enterRoom logs into. Settings are always reached as a user
 * would reach them: the room's menu button, then the touchable button with the settings label, and
 * then the activity that the click started, built from its intent. The first test checks that the
 * toggle, history size and inactivity choices persist across openings and that they change the
 * room's history length, its background disconnect and its transport. The password tests change
 * carol's password, log in with it, and set it back through ChatClient.changePassword. They also
 * check refusals on dave and on a guest, whose settings screen has no password row.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evnelor.mochat.core.ChangePasswordCallback;
import com.evnelor.mochat.core.ChatClient;
import com.evnelor.mochat.core.MessageType;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Chat settings and password change, reached from the chat room's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
    /**
     * carol's starting password; changeBack restores it both before and after the change, so each
     * run begins and ends with this value.
     */
    static final String CAROL_SEED = "carol123";
    static final String CAROL_NEW = "carolNew9";

    @Test
    public void settingsAreKeptAndAppliedInTheRoom() throws Exception {
        // An enabled message input is taken as proof that enterRoom's login finished.
        ActivityController<ChatActivity> room = AppTest.enterRoom("dave", "dave123");
        assertTrue(room.get().messageInput.isEnabled());
        ActivityController<ChatSettingsActivity> screen = openSettings(room);
        ChatSettingsActivity settings = screen.get();
        // A fresh settings screen shows the toggle off, history 100 and a ten-minute inactivity
        // limit, with five inactivity choices.
        assertFalse(settings.chatSettings.isChecked());
        assertEquals("100", settings.historyOptions.getSelectedItem());
        assertEquals("10分鐘", settings.inactivityOptions.getSelectedItem());
        assertEquals(5, settings.inactivityOptions.getCount());

        // The toggle shows a dialog at once. Index 1 of both spinners is the 500-line history and
        // the one-minute limit, as the second opening confirms.
        settings.chatSettings.performClick();
        assertEquals("請重新進入聊天室以套用新設定", message(ShadowAlertDialog.getLatestAlertDialog()));
        settings.historyOptions.setSelection(1);
        settings.inactivityOptions.setSelection(1);
        // Idling lets the spinner selection callbacks run before the screen closes.
        AppTest.idle();
        backToRoom(room, screen);

        // A new activity instance is built here, so its checked state and selections can only come
        // from stored preferences.
        ActivityController<ChatSettingsActivity> screen2 = openSettings(room);
        ChatSettingsActivity again = screen2.get();
        assertTrue(again.chatSettings.isChecked());
        assertEquals("500", again.historyOptions.getSelectedItem());
        assertEquals("1分鐘", again.inactivityOptions.getSelectedItem());
        // The password row shows for a user who logged in with a password.
        assertEquals(View.VISIBLE, again.findViewById(R.id.containerChpwd).getVisibility());
        backToRoom(room, screen2);

        // a history of 500 lines keeps 150 new ones (the default 100 drops the oldest)
        for (int i = 0; i < 150; i++) {
            // Two senders alternate. 150 lines exceed the default 100, so the count only reaches
            // 150 if the 500-line setting was applied.
            room.get().chatView.addMessage("u" + (i % 2), null, "line " + i, MessageType.MessageType_Text);
            AppTest.idle();
        }
        assertTrue(room.get().chatView.getCount() >= 150);

        // disconnect one minute after the room is left in the background
        room.pause();
        // After 55 s in the background the client is still logged in. Another 10 s (65 s in all)
        // passes the one-minute limit, and the disconnect happens asynchronously, so it is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertTrue(room.get().chatClient.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppTest.waitFor("disconnect", () -> !room.get().chatClient.isLoggedIn());
        room.resume();
        AppTest.waitFor("reconnect", () -> room.get().chatClient.isLoggedIn());

        // websocket on the next entry into a room
        room.get().onBackPressed();
        // Clearing the log first means a match can only come from the connection made by the next
        // entry.
        ShadowLog.clear();
        ActivityController<ChatActivity> next = AppTest.enterRoom("dave", "dave123");
        assertTrue(next.get().messageInput.isEnabled());
        assertTrue(ShadowLog.getLogsForTag("SocketIO").stream().anyMatch(l -> l.msg.equals("Use WebSocket transport")));
    }

    @Test
    public void passwordChangeKeepsTheNewPassword() throws Exception {
        // a run stopped half-way leaves carol at the new password: set it back first
        changeBack(CAROL_NEW, CAROL_SEED);
        ActivityController<ChatActivity> room = AppTest.enterRoom("carol", CAROL_SEED);
        ChatSettingsActivity settings = openSettings(room).get();
        // Robolectric does not launch started activities, so the password screen is built from the
        // intent that the row click recorded.
        settings.findViewById(R.id.containerChpwd).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ChatChpwdActivity chpwd = Robolectric.buildActivity(ChatChpwdActivity.class, intent).setup().get();
        submit(chpwd, CAROL_SEED, CAROL_NEW, CAROL_NEW);
        // The server request is asynchronous, so the success dialog is polled; its positive button
        // finishes the screen.
        AlertDialog done = waitDialog("密碼變更成功");
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(chpwd.isFinishing());
        // Leaving the room makes the next enterRoom a fresh login.
        room.get().onBackPressed();

        assertTrue(AppTest.enterRoom("carol", CAROL_NEW).get().messageInput.isEnabled());
        AppTest.enterRoom("carol", CAROL_SEED);
        // After the change, the old password must fail to log in.
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("登入失敗"));
        // The assertion also proves that the server held CAROL_NEW at this point.
        assertTrue(changeBack(CAROL_NEW, CAROL_SEED));
    }

    @Test
    public void passwordChangeRefusals() throws Exception {
        // Built directly with a username extra, so no room or login is needed.
        Intent intent = new Intent(AppTest.app(), ChatChpwdActivity.class).putExtra("username", "dave");
        ChatChpwdActivity chpwd = Robolectric.buildActivity(ChatChpwdActivity.class, intent).setup().get();
        // A wrong old password is checked by the server, so its dialog is awaited. The mismatch
        // and short-password dialogs that follow are read right after submitting, without waiting.
        submit(chpwd, "wrong-old", "dave456", "dave456");
        waitDialog("密碼變更失敗，有可能是輸入的舊密碼錯誤或是目前伺服器壞掉了。");
        submit(chpwd, "dave123", "dave456", "dave457");
        assertEquals("兩次輸入的新密碼不一致", message(ShadowAlertDialog.getLatestAlertDialog()));
        submit(chpwd, "dave123", "dav", "dav");
        assertEquals("密碼長度需大於4個字元", message(ShadowAlertDialog.getLatestAlertDialog()));
        // None of the refusals closes the screen.
        assertFalse(chpwd.isFinishing());

        // a guest's settings (mode 0 from the room) have no password row
        Intent guest = new Intent(AppTest.app(), ChatSettingsActivity.class).putExtra("mode", 0).putExtra("username", "訪客x");
        assertEquals(View.GONE, Robolectric.buildActivity(ChatSettingsActivity.class, guest).setup().get()
                .findViewById(R.id.containerChpwd).getVisibility());
    }

    /** The sliding menu's settings control, as a user opens it. */
    private ActivityController<ChatSettingsActivity> openSettings(ActivityController<ChatActivity> room) {
        // The settings button is found by its label among the window's touchables after the
        // sliding menu opens.
        room.get().findViewById(R.id.menu_button).performClick();
        View settingsButton = null;
        for (View v : room.get().getWindow().getDecorView().getTouchables())
            if (v instanceof android.widget.Button && "設定".contentEquals(((android.widget.Button) v).getText()))
                settingsButton = v;
        settingsButton.performClick();
        // Pausing the room mimics it being covered by the new screen. setup runs the started
        // screen through create, start and resume.
        room.pause();
        Intent intent = shadowOf(room.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ChatSettingsActivity.class, intent).setup();
    }

    private void backToRoom(ActivityController<ChatActivity> room, ActivityController<ChatSettingsActivity> screen) {
        screen.get().onBackPressed();
        // Back finishes the settings screen. The room then receives a cancelled result for the
        // intent that started it and resumes, as Android would when the screen closes.
        shadowOf(room.get()).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        room.resume();
    }

    private static void submit(ChatChpwdActivity chpwd, String old, String new1, String new2) {
        ((EditText) chpwd.findViewById(R.id.origPassword)).setText(old);
        ((EditText) chpwd.findViewById(R.id.newPassword1)).setText(new1);
        ((EditText) chpwd.findViewById(R.id.newPassword2)).setText(new2);
        // The OK handler is called directly with a null view, so the three fields must be filled
        // first.
        chpwd.onOkClicked(null);
    }

    private static AlertDialog waitDialog(String text) {
        // Polls until the latest dialog carries exactly this text, then returns that dialog.
        AppTest.waitFor(text, () -> text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Returns null while no dialog has been shown. getMessage gives a CharSequence, so
        // String.valueOf makes it comparable with equals.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Sets carol's password back through the app's own request; false when the old one is not carol's. */
    private static boolean changeBack(String from, String to) {
        // A one-element array lets the anonymous callback store its outcome. It stays null until
        // either callback runs, which waitFor polls for, and unboxing then gives the boolean.
        Boolean[] result = new Boolean[1];
        ChatClient.changePassword("carol", from, to, new ChangePasswordCallback() {
            public void onSuccess() {
                result[0] = true;
            }

            public void onFailure() {
                result[0] = false;
            }
        });
        AppTest.waitFor("password request", () -> result[0] != null);
        return result[0];
    }
}
