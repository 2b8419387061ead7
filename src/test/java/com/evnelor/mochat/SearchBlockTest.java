/*
 * Tests user search, blocking and MoTalk settings reached from the conversation list. Gina's
 * MoTalkService is created directly, and its binder is registered so each screen binding to that
 * service gets this same instance. Screens are opened through controllers kept in opened so
 * teardown can destroy them. Navigation follows the intent each screen starts, and taps find views
 * by their label. Server-side block lists are read and written through fresh BlockList objects
 * over the client's API. A second service for henry is created on first use so he can send
 * messages to gina.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.Session;
import com.evnelor.view.ApplicationBarIconButton;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** User search, block list and MoTalk settings, reached from the conversation list. */
@RunWith(RobolectricTestRunner.class)
public class SearchBlockTest {
    /**
     * Gina's service; every bound screen talks to this instance through the binder registered in
     * signIn.
     */
    MoTalkService service;
    /**
     * Created lazily by henrySays, so it stays null in tests that never send as henry; teardown
     * checks for that.
     */
    MoTalkService henry;
    /**
     * Filled by open, so signOut can take each screen through pause, stop and destroy.
     */
    final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() {
        // The session the app keeps after a MoChat login (ConnectedUpdater), in this test's
        // preferences (the singleton outlives the previous test's application).
        ChatPreferences.instance = null;
        // The singleton is cleared first, so getInstance builds preferences for this test's
        // application before gina's session is written.
        ChatPreferences.getInstance().setMotalkSession(session("gina"));
        // Only created, not started; screens reach it through the binder set up below.
        service = Robolectric.buildService(MoTalkService.class).create().get();
        // What Android does for a bind: the service's binder goes to each screen that binds.
        shadowOf(AppTest.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppTest.app(), MoTalkService.class), service.onBind(null));
    }

    @After
    public void signOut() {
        // Screens are taken down before the services they are bound to are destroyed.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        service.onDestroy();
        if (henry != null) {
            henry.onDestroy();
        }
    }

    @Test
    public void searchFindsUserAndOpensChat() {
        TalkListActivity list = talkList();
        tap(list, "傳送訊息");
        UserSearchActivity search = next(list, UserSearchActivity.class);
        search(search, "henry");
        // contentEquals compares the CharSequence directly, and the wait covers the search result
        // arriving after the editor action.
        AppTest.waitFor("henry found", () -> "henry".contentEquals(search.idText.getText()));
        assertEquals(View.VISIBLE, search.userInfoContainer.getVisibility());
        assertEquals("", search.tipsText.getText().toString());
        // The found user's photo URL must point at henry's avatar path.
        assertTrue(search.currentUser.photoUrl.contains("/avatar/henry/"));
        View chat = search.findViewById(R.id.chat);
        assertTrue(chat.isEnabled());
        chat.performClick();
        TalkActivity talk = next(search, TalkActivity.class);
        assertEquals("henry", talk.target);

        // One's own id is shown, but no chat with oneself.
        search(search, "gina");
        AppTest.waitFor("own id", () -> "gina".contentEquals(search.idText.getText()));
        assertFalse(chat.isEnabled());
    }

    @Test
    public void searchForUnknownNameShowsNotFound() {
        UserSearchActivity search = next(talkList(), "傳送訊息", UserSearchActivity.class);
        search(search, "henry");
        // Finding henry first makes the later not-found case prove that currentUser is cleared and
        // the info container hidden.
        AppTest.waitFor("henry found", () -> search.currentUser != null);
        // The timestamp makes the searched name unlikely to exist on the server.
        search(search, "nobody-" + System.currentTimeMillis());
        AppTest.waitFor("not found", () -> "找不到用戶".contentEquals(search.tipsText.getText()));
        assertEquals(View.GONE, search.userInfoContainer.getVisibility());
        assertNull(search.currentUser);
    }

    @Test
    public void blockFromConversationDisablesInputAndDropsMessages() {
        talkList();
        // Empties gina's list on the server so henry starts unblocked.
        setBlockList();
        BlockList blocks = service.client.getBlockList();
        // Syncs the client's own list object from the server, so the conversation opens with henry
        // unblocked and the input enabled.
        assertTrue(blocks.service.syncBlockList(blocks));
        TalkActivity talk = open(Robolectric.buildActivity(TalkActivity.class,
                TalkActivity.createIntent(AppTest.app(), "henry")));
        assertTrue(talk.messageInput.isEnabled());

        // The menu's first item is the block action while unblocked and becomes the unblock action
        // once blocked, as used below.
        menu(talk, "封鎖");
        AppTest.waitFor("input disabled", () -> !talk.messageInput.isEnabled());
        assertEquals("使用者已被封鎖", talk.messageInput.getHint().toString());
        assertFalse(talk.sendButton.isEnabled());
        // Blocking from the conversation must also write henry to the server's list.
        assertEquals("henry", serverList());
        String dropped = "blocked " + System.nanoTime();
        henrySays(dropped);
        // Waits until henry's own store holds the message, then another second for delivery; only
        // then does its absence in gina's store show it was dropped.
        AppTest.waitFor("henry's ack", () -> stored(henry, "gina", dropped));
        long delivered = System.currentTimeMillis() + 1000;
        // waitFor polls until the clock passes the deadline, giving a one-second pause.
        AppTest.waitFor("delivery to gina", () -> System.currentTimeMillis() > delivered);
        assertFalse("a blocked user's message is not stored", stored(dropped));

        menu(talk, "解除封鎖");
        AppTest.waitFor("input enabled", () -> talk.messageInput.isEnabled());
        assertEquals("", serverList());
        String kept = "unblocked " + System.nanoTime();
        henrySays(kept);
        AppTest.waitFor("message stored", () -> stored(kept));
        // The message sent while blocked must not appear after unblocking either.
        assertFalse("a blocked user's message is not stored", stored(dropped));
    }

    @Test
    public void settingsKeepNotificationChoiceAndServiceObeysIt() {
        TalkListActivity list = talkList();
        TalkSettingsActivity settings = next(list, "設定", TalkSettingsActivity.class);
        assertTrue(settings.notificationCheckBox.isChecked());
        // One click turns the choice off, and it is written to preferences at once.
        settings.notificationCheckBox.performClick();
        assertFalse(ChatPreferences.getInstance().isMoTalkNotificationEnabled());
        // A new settings screen must read the stored choice rather than a default.
        TalkSettingsActivity again = open(Robolectric.buildActivity(TalkSettingsActivity.class));
        assertFalse(again.notificationCheckBox.isChecked());

        // The screens are left: no one is bound, so messages would notify.
        service.onUnbind(null);
        NotificationManager nm = (NotificationManager) AppTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
        String quiet = "quiet " + System.nanoTime();
        henrySays(quiet);
        // Even with notifications off, the message is still broadcast with an action ending in
        // on.message.received and carries the message object.
        AppTest.waitFor("quiet message handed on", () -> shadowOf(AppTest.app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("on.message.received") && quiet.equals(((TalkMessage) i.getSerializableExtra("message")).text)));
        assertEquals(0, shadowOf(nm).size());

        again.notificationCheckBox.performClick();
        String loud = "loud " + System.nanoTime();
        henrySays(loud);
        AppTest.waitFor("notification", () -> shadowOf(nm).size() == 1);
        // The notification is tagged with the sender's name and id 0, and its text is the sender,
        // a colon and the message.
        assertEquals("henry: " + loud, shadowOf(shadowOf(nm).getNotification("henry", 0)).getContentText());
    }

    @Test
    public void blocklistScreenSyncsEditsAndSavesOnBack() {
        TalkListActivity list = talkList();
        // Mixed case is used so the sort and case rules can be checked.
        setBlockList("carl", "Bob", "amy");
        TalkSettingsActivity settings = next(list, "設定", TalkSettingsActivity.class);
        TalkBlocklistActivity edit = blocklist(settings);
        // The server's list, sorted without regard to case, once "syncing" is gone.
        assertEquals(View.GONE, edit.progressView.getVisibility());
        // Sorted ignoring case: amy, Bob, carl.
        assertEquals("amy\nBob\ncarl", edit.blocklistInput.getText().toString());

        // Unchanged: Back leaves without asking.
        edit.onBackPressed();
        // Text equal to what was loaded lets Back finish without a dialog.
        assertTrue(edit.isFinishing());

        edit = blocklist(settings);
        // Removes carl, adds dave; a name that differs in case only is another name.
        edit.blocklistInput.setText(" amy \n\nbob\ndave");
        edit.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("要儲存封鎖名單嗎", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A final copy for the lambda, because edit is reassigned later.
        TalkBlocklistActivity saving = edit;
        AppTest.waitFor("saved", saving::isFinishing);
        assertEquals("amy\nbob\ndave", serverList());
        assertTrue(service.client.getBlockList().isBlocked("bob"));
        assertFalse(service.client.getBlockList().isBlocked("Bob"));
        assertFalse(service.client.getBlockList().isBlocked("carl"));
        // Built without a sync call, it already holds the saved names and a nonzero sync time, so
        // the save was kept on the device as well.
        BlockList file = new BlockList(service.client.createApi());
        assertEquals("amy\nbob\ndave", file.toText());
        assertTrue(file.getSyncTime() > 0);

        // The list is kept: the next screen shows it, and No leaves it unchanged.
        edit = blocklist(settings);
        assertEquals("amy\nbob\ndave", edit.blocklistInput.getText().toString());
        // Empties the text; choosing No must then discard this edit.
        edit.blocklistInput.setText("");
        edit.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertTrue(edit.isFinishing());
        assertEquals("amy\nbob\ndave", serverList());
    }

    // ---- helpers

    static Session session(String name) {
        // The password is the name followed by 123 in plain text, and mode 0 is used.
        Session s = new Session();
        s.username = name;
        s.password = name + "123";
        s.mode = 0;
        return s;
    }

    <T extends Activity> T open(ActivityController<T> c) {
        // The controller is recorded before setup, so teardown still reaches it if setup throws.
        opened.add(c);
        return c.setup().get();
    }

    /** The conversation list, signed in and with the block list synced. */
    TalkListActivity talkList() {
        TalkListActivity list = open(Robolectric.buildActivity(TalkListActivity.class));
        // Needs both a logged-in client and a block list synced at least once, since tests read
        // block state right after.
        AppTest.waitFor("MoTalk login", () -> service.client != null && service.client.isLoggedIn()
                && service.client.getBlockList().getSyncTime() > 0);
        return list;
    }

    <T extends Activity> T next(Activity from, Class<T> cls) {
        // Reads and removes the next started intent; null means the tap started no screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(cls, intent));
    }

    <T extends Activity> T next(Activity from, String item, Class<T> cls) {
        tap(from, item);
        return next(from, cls);
    }

    TalkBlocklistActivity blocklist(TalkSettingsActivity settings) {
        find(settings.getWindow().getDecorView(), "封鎖名單").performClick();
        TalkBlocklistActivity edit = next(settings, TalkBlocklistActivity.class);
        // A non-null originalText means the screen has loaded the list, so edits and Back act on
        // loaded data.
        AppTest.waitFor("block list synced", () -> edit.originalText != null);
        return edit;
    }

    /** Taps the app bar button or menu item with that label. */
    static void tap(Activity a, String label) {
        find(a.getWindow().getDecorView(), label).performClick();
        AppTest.idle();
    }

    static View find(View v, String label) {
        // && binds tighter than ||: it matches an app bar button by label or a TextView by text.
        // The search is depth-first in child order and returns null when nothing matches.
        if (v instanceof ApplicationBarIconButton && label.equals(((ApplicationBarIconButton) v).label)
                || v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof check in the loop condition makes a leaf view skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void search(UserSearchActivity search, String name) {
        search.keywordInput.setText(name);
        // Firing the search editor action runs the search the same way the keyboard's search key
        // would.
        search.keywordInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens the conversation's menu and picks the item. */
    static void menu(TalkActivity talk, String item) {
        // The menu is a list dialog; the expected label must be its first item, which is checked
        // before item 0 is clicked.
        talk.onMenuClicked(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(item, dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        AppTest.idle();
    }

    /** Puts gina's block list on the server to these names. */
    void setBlockList(String... names) {
        // Syncs from the server, removes every current name, then adds the given ones, so
        // serverList later reads back exactly these names.
        BlockList list = new BlockList(service.client.createApi());
        assertTrue(list.service.syncBlockList(list));
        // Iterates over the sorted array copy, not over the list being changed.
        for (String name : list.toSortedArray()) {
            list.removeBlocked(name);
        }
        for (String name : names) {
            list.addBlocked(name);
        }
    }

    /** Gina's block list as the server keeps it. */
    String serverList() {
        // A fresh object synced from the server, so nothing held by gina's client affects the
        // result.
        BlockList list = new BlockList(service.client.createApi());
        assertTrue(list.service.syncBlockList(list));
        return list.toText();
    }

    void henrySays(String text) {
        if (henry == null) {
            // A separate service instance logged in as henry, independent of gina's service and
            // its binder.
            henry = Robolectric.buildService(MoTalkService.class).create().get();
            henry.connectWithSession(session("henry"), false);
            AppTest.waitFor("henry login", () -> henry.client.isLoggedIn());
        }
        // No callback is given; tests check delivery through henry's or gina's store instead.
        henry.client.sendMessage("gina", text, null);
    }

    boolean stored(String text) {
        return stored(service, "henry", text);
    }

    static boolean stored(MoTalkService s, String peer, String text) {
        // Searches at most the 50 messages loaded for that peer; older ones are not seen.
        for (TalkMessage m : s.client.getStore().loadMessages(peer, null, 50)) {
            if (text.equals(m.text)) {
                return true;
            }
        }
        return false;
    }
}
