/*
 * End-to-end Robolectric tests of the login screen and the chat room, each run from the app's
 * launcher against the chat server the app reaches. Helpers follow a user's steps. loginScreen
 * waits for the room list and answers the welcome, and fillLogin picks room and method, fills the
 * fields and clicks login. open turns the started intent into a ChatActivity, and enter chains all
 * three and waits for the room's greeting. The other helpers read adapter rows as text, wait for
 * lines or users, and drive taps, long presses and menus. Several tests run two or three rooms at
 * once to see what each user receives.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.ChatMessage;
import com.evnelor.mochat.core.ChatUserListView;
import com.evnelor.mochat.core.SocketClient;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.options.Options;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Login screen and chat room from the app's start against the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * It must be a name in the loaded room list, because fillLogin looks up its index there.
     */
    static final String ROOM = "閒聊";
    /**
     * Positions in the login-method spinner; b2 also uses position 1, the other account method.
     */
    static final int MOCHAT = 0, GUEST = 2;

    /** The launcher, its room list loaded, any welcome answered. */
    static ChatLoginActivity loginScreen() throws Exception {
        ChatLoginActivity login = AppTest.<ChatLoginActivity>launch().get();
        AppTest.waitFor("room list", () -> login.loginButton.isEnabled());
        // There may be no welcome, or the latest dialog may not be showing, so it is answered only
        // when it shows.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        if (welcome != null && welcome.isShowing()) {
            welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppTest.idle();
        return login;
    }

    /** Fills the login screen as a user does and clicks login. */
    static ChatLoginActivity fillLogin(ChatLoginActivity login, int method, String name, String password) {
        // The index comes from channelList, the array the spinner shows, so the room is picked by
        // its name.
        login.channelSpinner.setSelection(Arrays.asList(login.channelList).indexOf(ROOM));
        login.loginMethodSpinner.setSelection(method);
        // Idling lets the method change take effect before the fields are filled; b2 shows that it
        // changes the hints and the password field's visibility.
        AppTest.idle();
        login.usernameInput.setText(name);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        return login;
    }

    /** The room that the login screen started. */
    static ActivityController<ChatActivity> open(ChatLoginActivity login) {
        // The login click only records the intent in the shadow; setup then takes the activity
        // built from it through resume.
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** Logs in from the app's start and waits for the room's greeting. */
    static ChatActivity enter(int method, String name, String password) throws Exception {
        ChatActivity room = open(fillLogin(loginScreen(), method, name, password)).get();
        // Guests are greeted under their name with the guest label in front. For example, GUEST
        // with "rt" + tag waits for a [系統] line holding "哈囉！訪客rt" + tag.
        waitLine(room, "[系統]", "哈囉！" + (method == GUEST ? "訪客" : "") + name);
        return room;
    }

    /** Unique lines and guest names: the room's history keeps earlier runs' lines. */
    final String tag = UUID.randomUUID().toString().substring(0, 6);

    /** The rows of a list as its adapter shows them, one a line. */
    static String lines(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is rendered with a fresh getView and flattened by AppTest.texts. Every run
            // of whitespace, including the newlines that texts adds, becomes one space, so one row
            // is one line. That is why c3 matches a multi-line message in its spaced form.
            sb.append(AppTest.texts(adapter.getView(i, null, list)).replaceAll("\\s+", " ").trim()).append('\n');
        }
        return sb.toString();
    }

    /** Whether a line starts with the prefix (author, action) and holds the text. */
    static boolean shows(ChatActivity room, String prefix, String text) {
        // The prefix must start the trimmed row, so an author name that appears only inside
        // another line's body does not match.
        for (String line : lines(room.chatView).split("\n")) {
            if (line.startsWith(prefix) && line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void waitLine(ChatActivity room, String prefix, String text) {
        // The timeout message names the prefix and the text joined.
        AppTest.waitFor(prefix + text, () -> shows(room, prefix, text));
    }

    static ChatUserListView users(ChatActivity room) {
        // Its getUserMap is keyed by the shown name, so guests are looked up with the guest label
        // in front.
        return (ChatUserListView) room.findViewById(R.id.userList);
    }

    static void waitListed(ChatActivity room, String name, boolean listed) {
        // It waits for presence or for absence, so it also serves to see a user leave.
        AppTest.waitFor(name, () -> users(room).getUserMap().containsKey(name) == listed);
    }

    static void send(ChatActivity room, String text) {
        // Clicking ok sends what is in the input; c3 shows that the input is cleared only when the
        // send is accepted.
        room.messageInput.setText(text);
        room.okButton.performClick();
    }

    /** Position of the chat line whose body holds the text. */
    static int row(ChatActivity room, String body) {
        Adapter adapter = room.chatView.getAdapter();
        // The search runs from the newest row back, so a body also found in older history resolves
        // to the latest line. It gives -1 when no row holds the text.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (((ChatMessage) adapter.getItem(i)).text.contains(body)) {
                return i;
            }
        }
        return -1;
    }

    static void tap(ListView list, int position) {
        // performItemClick needs a row view, so a freshly rendered one is passed, with the
        // position also used as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppTest.idle();
    }

    /** Taps the user's row in the room's user list. */
    static void tapUser(ChatActivity room, String name) {
        ListView list = users(room);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are ChannelInfo items compared by name; when no row matches, nothing is tapped.
            if (((ChannelInfo) list.getAdapter().getItem(i)).name.equals(name)) {
                tap(list, i);
                return;
            }
        }
    }

    /** Long-presses a row of a list and picks the context menu's item with that title. */
    static void longPress(ListView list, int position, String item) {
        // The row is selected first so that it scrolls into view. getChildAt counts only visible
        // children, so the index is the position minus the first visible position; for example,
        // row 12 with row 10 at the top is child 2.
        list.setSelection(position);
        AppTest.idle();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu shows as a dialog, which pick takes as the latest one.
        pick(item);
    }

    /** Picks an item of the context menu that shows. */
    static void pick(String item) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their string form, and performItemClick with a null view picks
            // item i.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                AppTest.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    static AlertDialog dialog() {
        // It idles first, so that a dialog posted by the last action is showing before it is read.
        AppTest.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf gives "null" for a missing message rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String clipboard() {
        // It reads the first item of the primary clip, which the copy menu items set.
        return String.valueOf(((ClipboardManager) AppTest.app().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
    }

    /** The login hash covers every byte of a password, not one byte a character. */
    @Test
    public void c1PasswordHashCoversNonAsciiPasswords() {
        // The expected hex digest is compared as a whole, so any change in how the password
        // becomes bytes fails here.
        assertEquals("04293e6de23254e6b9869cb864692b81", com.evnelor.mochat.core.ChatClientBase.md5("密碼1"));
    }

    @Test
    public void b1RoomListLoadsFirstRunShowsTips() throws Exception {
        ChatPreferences.getInstance().setChatLoginMethod(-1); // the store outlives a test: a first run
        ChatLoginActivity login = AppTest.<ChatLoginActivity>launch().get();
        AppTest.waitFor("room list", () -> login.loginButton.isEnabled());
        // The two rooms must be adjacent and in this order in the loaded list.
        assertTrue(lines(login.channelSpinner).contains("八卦\n閒聊\n"));
        AlertDialog welcome = dialog();
        // The welcome carries the same string resource that the tips link opens in b2.
        assertEquals(login.getString(R.string.login_method_tips), message(welcome));
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        // The labels must be in spinner order, matching positions 0, 1 and 2.
        assertEquals("我有MoChat帳號\n我有PTT帳號\n我只是訪客\n", lines(login.loginMethodSpinner));
    }

    @Test
    public void b1FailedRoomListShowsError() throws Exception {
        // every reply comes back as 503
        Unirest.setHttpClient(HttpClients.custom().useSystemProperties()
                .addInterceptorLast((HttpResponseInterceptor) (reply, context) -> reply.setStatusCode(503)).build());
        try {
            ChatLoginActivity login = AppTest.<ChatLoginActivity>launch().get();
            // With every reply turned into 503 the room list never loads, so an error dialog shows
            // and the login button stays disabled.
            AppTest.waitFor("error", () -> dialog() != null && message(dialog()).startsWith("無法連接到伺服器"));
            assertFalse(login.loginButton.isEnabled());
        } finally {
            // Restoring Unirest's default client in finally keeps later tests working, even when
            // this one fails.
            Options.refresh();
        }
    }

    @Test
    public void b2MethodSetsHintsRememberMeKeepsLogin() throws Exception {
        ChatLoginActivity login = loginScreen();
        // A guest gets no password field and a guest hint on the username.
        login.loginMethodSpinner.setSelection(GUEST);
        AppTest.idle();
        assertEquals(View.GONE, login.passwordInput.getVisibility());
        assertEquals("訪客ID", login.usernameInput.getHint());
        login.loginMethodSpinner.setSelection(1);
        AppTest.idle();
        assertEquals(View.VISIBLE, login.passwordInput.getVisibility());
        assertEquals("PTT帳號 PTT密碼", login.usernameInput.getHint() + " " + login.passwordInput.getHint());
        login.findViewById(R.id.login_method_tips).performClick();
        assertEquals(login.getString(R.string.login_method_tips), message(dialog()));

        // performClick toggles the box, so it is clicked only when unchecked; the test then holds
        // whatever state an earlier test left.
        if (!login.rememberMeCheck.isChecked()) {
            login.rememberMeCheck.performClick();
        }
        // fillLogin clicks login, which is when the remembered fields are stored; a fresh launch
        // must then show them filled in.
        fillLogin(login, MOCHAT, "alice", "alice123");
        ChatLoginActivity again = AppTest.<ChatLoginActivity>launch().get();
        assertEquals("alice alice123", again.usernameInput.getText() + " " + again.passwordInput.getText());
    }

    @Test
    public void b3EmptyFieldKeepsScreenElseRoomOpens() throws Exception {
        // An empty field keeps the screen and moves the focus to that field, first for the
        // password and then for the username.
        ChatLoginActivity login = fillLogin(loginScreen(), MOCHAT, "alice", "");
        assertTrue(login.passwordInput.hasFocus());
        fillLogin(login, MOCHAT, "", "alice123");
        assertTrue(login.usernameInput.hasFocus());
        // Neither empty submission started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        fillLogin(login, GUEST, "rtguest", ""); // no password for a guest
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries mode, channel, username and password. Mode 2 is GUEST, and the
        // guest's password is empty, hence the trailing space.
        assertEquals("2 閒聊 rtguest ", intent.getIntExtra("mode", 0) + " " + intent.getStringExtra("channel")
                + " " + intent.getStringExtra("username") + " " + intent.getStringExtra("password"));
    }

    @Test
    public void c1LoginGreetsRefusedLoginShowsReasonAndLeaves() throws Exception {
        // The guest appears in the user list under the label-prefixed name.
        ChatActivity visitor = enter(GUEST, "rt" + tag, "");
        assertTrue(visitor.messageInput.isEnabled());
        waitListed(visitor, "訪客rt" + tag, true);

        // A wrong password still opens the room. The refusal comes there as a dialog with the
        // reason, and confirming it finishes the activity.
        ChatActivity room = open(fillLogin(loginScreen(), MOCHAT, "alice", "wrong")).get();
        AppTest.waitFor("refusal",
                () -> dialog() != null && dialog().isShowing() && message(dialog()).startsWith("登入失敗"));
        assertEquals("登入失敗: 密碼錯誤", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(room.isFinishing());
    }

    @Test
    public void c2RoomTrafficPrivateLinesOnlyToTarget() throws Exception {
        ChatActivity alice = enter(MOCHAT, "alice", "alice123");
        waitLine(alice, "[公告]", "請遵守聊天室規則");
        assertTrue(shows(alice, "[系統]", "歡迎 alice 來到「閒聊」"));
        TextView notice = (TextView) alice.findViewById(R.id.description);
        // The subtitle first shows the room's online count. After five seconds of looper time it
        // is done, so once bob has entered a general online count shows instead.
        AppTest.waitFor("subtitle", () -> notice.getText().toString().matches("「閒聊」目前有 \\d+ 人在線"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the subtitle's time is up

        ChatActivity bob = enter(MOCHAT, "bob", "bob123");
        ChatActivity other = enter(GUEST, "rt" + tag, "");
        waitListed(alice, "bob", true);
        assertTrue(notice.getText().toString().matches("\\d+位使用者在線上"));
        send(bob, "大家好" + tag);
        waitLine(alice, "bob 說:", "大家好" + tag);

        send(alice, "嗨" + tag);
        waitLine(bob, "alice 說:", "嗨" + tag);
        // Tapping bob's line in his own window makes alice the private target, so the next line
        // reaches only her. Clearing the target makes the following line public, which the guest's
        // window confirms, while the private one never reaches the guest.
        tap(bob.chatView, row(bob, "嗨" + tag));
        send(bob, "只給你" + tag);
        waitLine(alice, "bob對你說:", "只給你" + tag);
        bob.onCancelTargetClicked(null);
        send(bob, "完畢" + tag);
        waitLine(other, "bob 說:", "完畢" + tag);
        assertFalse(lines(other.chatView).contains("只給你" + tag));

        // Leaving with back removes bob from alice's user list.
        bob.onBackPressed();
        waitListed(alice, "bob", false);
    }

    @Test
    public void c3SendRefusesOver200CharsOr10Lines() throws Exception {
        ChatActivity alice = enter(MOCHAT, "alice", "alice123");
        // tag (6 characters) plus 195 characters makes 201, one over the limit. The refused text
        // stays in the input.
        String tooLong = tag + new String(new char[195]).replace('\0', '長');
        send(alice, tooLong);
        assertEquals("發送文字不可超過200個字元", message(dialog()));
        assertEquals(tooLong, alice.messageInput.getText().toString());
        // Eleven lines: the tag, then 2 to 11.
        send(alice, tag + "\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11");
        assertEquals("不可以發表超過10行的訊息唷", message(dialog()));
        assertFalse(lines(alice.chatView).contains(tag));

        // most is 23 characters in 9 lines, each ending in a newline. Taking tooLong from index 24
        // adds 177 characters, for a total of 200 characters and a tenth line, both exactly at the
        // limits.
        String most = tag + "\n2\n3\n4\n5\n6\n7\n8\n9\n";
        most += tooLong.substring(most.length() + 1); // 200 characters in 10 lines
        send(alice, most);
        assertEquals("", alice.messageInput.getText().toString());
        // lines turns newlines into spaces, hence the spaced form.
        waitLine(alice, "alice 說:", tag + " 2 3 4 5 6 7 8 9 長");
    }

    @Test
    public void c4ChoosePrivateTargetFromLineOrUserList() throws Exception {
        ChatActivity alice = enter(MOCHAT, "alice", "alice123");
        ChatActivity bob = enter(MOCHAT, "bob", "bob123");
        send(bob, "找人聊天" + tag);
        waitLine(alice, "bob 說:", "找人聊天" + tag);
        View target = alice.findViewById(R.id.chatTargetContainer);
        TextView targetText = (TextView) alice.findViewById(R.id.txtChatTarget);
        // Tapping another user's line makes that user the private target shown above the input;
        // the sender then sees "你對bob說:" and bob sees "alice對你說:".
        tap(alice.chatView, row(alice, "找人聊天" + tag));
        assertEquals("傳送給 bob", targetText.getText().toString());
        send(alice, "私下說" + tag);
        waitLine(alice, "你對bob說:", "私下說" + tag);
        waitLine(bob, "alice對你說:", "私下說" + tag);

        alice.onCancelTargetClicked(null);
        assertEquals(View.GONE, target.getVisibility());
        tap(alice.chatView, row(alice, "私下說" + tag)); // one's own private line targets its receiver
        assertEquals("傳送給 bob", targetText.getText().toString());

        alice.onCancelTargetClicked(null);
        // The menu button opens the user list. Picking the private-message item for bob sets the
        // target and closes the list.
        alice.findViewById(R.id.menu_button).performClick();
        tapUser(alice, "bob");
        pick("傳送私人訊息");
        assertEquals(View.VISIBLE, target.getVisibility());
        assertFalse(users(alice).isShown());
    }

    @Test
    public void c5MessageMenuActsOnAuthorAndText() throws Exception {
        ChatActivity alice = enter(MOCHAT, "alice", "alice123");
        ChatActivity bob = enter(MOCHAT, "bob", "bob123");
        send(bob, "早安" + tag);
        waitLine(alice, "bob 說:", "早安" + tag);
        // The row is found once and reused for every menu item below.
        int line = row(alice, "早安" + tag);
        longPress(alice.chatView, line, "複製訊息");
        assertEquals("早安" + tag, clipboard());
        longPress(alice.chatView, line, "複製使用者ID");
        assertEquals("bob", clipboard());
        // Pasting a user ID puts it in the input with a trailing space.
        longPress(alice.chatView, line, "貼上使用者ID");
        assertEquals("bob ", alice.messageInput.getText().toString());
        longPress(alice.chatView, line, "檢舉使用者");
        waitLine(alice, "[系統]", "你檢舉了 bob");
        longPress(alice.chatView, line, "查詢使用者資訊");
        // User info loads in the background, so the wait is on the dialog's title.
        AppTest.waitFor("info", () -> "bob".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertTrue(((TextView) dialog().findViewById(R.id.text)).getText().toString().contains("MoChat 會員"));
        longPress(alice.chatView, line, "喜歡");
        // Like sends a public line from alice that names bob.
        waitLine(bob, "alice 說:", "@喜歡 bob");
    }

    @Test
    public void c6UserListMenuAndGenderSetOnce() throws Exception {
        ChatActivity bob = enter(MOCHAT, "bob", "bob123");
        String guest = "訪客Rt" + tag;
        ChatActivity visitor = enter(GUEST, "Rt" + tag, "");
        visitor.openContextMenu(visitor.genderSettingView); // no user picked yet: no gender menu
        ChatUserListView list = users(visitor);
        waitListed(visitor, "bob", true);
        // The user row is tapped again before each pick, because picking closes the menu.
        for (String item : new String[] { "複製使用者ID", "貼上使用者ID", "檢舉使用者", "喜歡", "查詢使用者資訊" }) {
            tapUser(visitor, "bob");
            pick(item);
        }
        assertEquals("bob", clipboard());
        assertEquals("bob ", visitor.messageInput.getText().toString());
        waitLine(visitor, "[系統]", "你檢舉了 bob");
        waitLine(bob, guest + " 說:", "@喜歡 bob");
        View line = bob.chatView.getAdapter().getView(row(bob, "@喜歡 bob"), null, bob.chatView);
        assertEquals(View.VISIBLE, line.findViewById(R.id.photoContainer).getVisibility()); // author found by name
        AppTest.waitFor("info", () -> "bob".equals(String.valueOf(shadowOf(dialog()).getTitle())));

        // Gender is set from one's own row: a warning, then a choice, then a confirmation. Picking
        // the first choice shown is expected to store 1.
        tapUser(visitor, guest);
        pick("設定性別");
        assertEquals("性別設定後無法更改，請謹慎選擇唷", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        pick("男生");
        assertEquals("確定把性別設成男生", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The change reaches bob's list through the server. Once it is set, one's own menu no
        // longer offers the item.
        AppTest.waitFor("gender kept", () -> users(bob).getUserMap().get(guest).gender == 1);
        assertEquals(1, list.getUserMap().get(guest).gender);
        tapUser(visitor, guest);
        assertFalse(lines(dialog().getListView()).contains("設定性別"));
    }

    @Test
    public void c7BackClosesUserListFirstThenLeaves() throws Exception {
        ChatActivity bob = enter(MOCHAT, "bob", "bob123");
        ChatActivity alice = enter(MOCHAT, "alice", "alice123");
        waitListed(bob, "alice", true);
        alice.findViewById(R.id.menu_button).performClick();
        AppTest.idle();
        View list = users(alice);
        // getLocationOnScreen fills in x and y. The list's right side must meet the window's
        // width, and it must start right of 0, so it is a panel at the right edge, not full width.
        int[] at = new int[2];
        list.getLocationOnScreen(at); // at the right edge
        assertEquals(alice.getWindow().getDecorView().getWidth(), at[0] + list.getWidth());
        assertTrue(list.isShown() && at[0] > 0);
        // The first back only closes the list; the second one finishes the room and stops
        // MoTalkService.
        alice.onBackPressed();
        assertFalse(list.isShown());
        assertFalse(alice.isFinishing());
        alice.onBackPressed();
        assertTrue(alice.isFinishing());
        assertEquals(MoTalkService.class.getName(),
                shadowOf(AppTest.app()).getNextStoppedService().getComponent().getClassName());
        waitListed(bob, "alice", false);
    }

    @Test
    public void c7PauseReconnectsOnResumeLostConnectionShowsNotice() throws Exception {
        ChatActivity bob = enter(MOCHAT, "bob", "bob123");
        ActivityController<ChatActivity> alice = open(fillLogin(loginScreen(), MOCHAT, "alice", "alice123"));
        waitLine(alice.get(), "[系統]", "哈囉！alice");
        waitListed(bob, "alice", true);
        // A paused room keeps alice listed for 9 minutes of looper time, and the tenth minute
        // drops her. Resuming reconnects her.
        alice.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(users(bob).getUserMap().containsKey("alice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the default: 10 minutes
        waitListed(bob, "alice", false);
        alice.resume();
        waitListed(bob, "alice", true);
        send(bob, "回來了" + tag);
        waitLine(alice.get(), "bob 說:", "回來了" + tag);

        // the library reports a reconnection, then that it gave up
        SocketClient.listeners.get("reconnecting").call(1);
        // The listeners are called directly in the order the library would call them. After
        // reconnect_failed the room shows the lost-connection line, disables input and shows the
        // error dialog.
        SocketClient.listeners.get("reconnect_failed").call();
        waitLine(alice.get(), "[系統]", "連線已中斷");
        assertFalse(alice.get().messageInput.isEnabled());
        assertEquals("無法連接到伺服器", message(dialog()));
    }
}
