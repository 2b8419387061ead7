/*
 * Robolectric tests of private messaging, where erin uses the app's list, conversation and
 * MoTalkService, and frank is a TalkClient built in the test whose FrankListener records what
 * reaches him. openList wires the service by hand: it creates the list, takes the service intent
 * that the list started, builds and binds the service through the shadow application, and then
 * finishes the list's lifecycle. Each text carries the per-instance nonce, so checks against the
 * shared server match only this run's lines. frank and service are the state shared by the helpers
 * and tearDown, which closes whichever of them a test got to create. The tests cover push before
 * connecting, the live list and its search, status bar and deletion, paging, send limits, failed
 * and resent messages, notifications, the idle drop and redelivery.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Filterable;
import android.widget.ListView;

import com.evnelor.mochat.core.ChatClientBase;
import com.evnelor.mochat.core.ChatUserListener;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MessageStore;
import com.evnelor.mochat.core.Session;
import com.evnelor.mochat.core.TalkClient;
import com.evnelor.mochat.core.TalkEntry;
import com.evnelor.view.ApplicationBarIconButton;
import com.mashape.unirest.http.Unirest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Private messages between erin (the app) and frank (a second client of the app's own). */
@RunWith(RobolectricTestRunner.class)
public class MoTalkTest {
    /**
     * nanoTime in base 36 gives a short token for this test instance.
     */
    final String nonce = Long.toString(System.nanoTime(), 36);
    /**
     * FrankListener adds to this list from the client's callbacks, and received reads it; both
     * synchronize on the list.
     */
    final List<TalkMessage> frankGot = new ArrayList<TalkMessage>();
    TalkClient frank;
    ServiceController<MoTalkService> service;

    @After
    public void tearDown() {
        // Both checks are needed because a test may fail before it connects frank or opens the
        // list.
        if (frank != null)
            frank.disconnect();
        if (service != null)
            service.destroy();
    }

    /** The room logs into the service and registers for push; its menu opens the live list. */
    @Test
    public void roomOpensConversationList() throws Exception {
        ActivityController<ChatActivity> room = AppTest.enterRoom("erin", "erin123");
        // The mode-2 session key and the push registration log both arrive asynchronously after
        // entering the room, so they are polled together.
        AppTest.waitFor("MoTalk session", () -> ChatPreferences.getInstance().getSessionKey(2, "erin") != null
                && ShadowLog.getLogsForTag("MoTalkApi").stream().anyMatch(l -> l.msg.contains("Register client successfully")));
        assertEquals("erin", ChatPreferences.getInstance().getMotalkSession().username);

        // erin is not connected to the service yet: frank's line goes to her push id
        connectFrank();
        sendFromFrank("push " + nonce);
        // Fetches the service's push record for erin's GCM id. Its body must name both the text
        // and frank, and the body doubles as the failure message.
        String pushes = Unirest.get(TalkClient.getServiceUrl() + "/push/" + ChatPreferences.getInstance().getGcmId())
                .asString().getBody();
        assertTrue(pushes, pushes.contains("push " + nonce) && pushes.contains("frank"));

        room.get().findViewById(R.id.menu_button).performClick();
        room.get().getWindow().getDecorView().findViewById(R.id.btnOpenPrivateMessage).performClick();
        Intent intent = shadowOf(room.get()).getNextStartedActivity();
        assertEquals(TalkListActivity.class.getName(), intent.getComponent().getClassName());
        TalkListActivity list = openList(intent);
        // Binding the list leaves the service with a client logged in as erin.
        assertEquals("erin", service.get().client.getUsername());

        // The pushed line first shows as the top row, and a live line then replaces it.
        AppTest.waitFor("unread row", () -> ("push " + nonce).equals(firstRow(list).message));
        sendFromFrank("live " + nonce);
        AppTest.waitFor("live row", () -> ("live " + nonce).equals(firstRow(list).message));
        TalkEntry row = firstRow(list);
        assertEquals("frank", row.name);
        // 100 ms of looper time lets the ListView lay out its children before a row view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View rowView = list.chatList.getChildAt(0);
        // The row's texts are joined by newlines: the name, a time, the newest line, and a last
        // field that reads 2 after frank's two lines.
        assertTrue(AppTest.texts(rowView).matches("frank\n.+\nlive " + nonce + "\n2\n"));
        assertEquals(row.getTimeText(), ((android.widget.TextView) rowView.findViewById(R.id.date)).getText().toString());
        assertNotNull(rowView.findViewById(R.id.photo));

        // status bar: a connection error shows, connected turns it green and hides it
        service.get().client.onError(new Exception("連線錯誤"));
        AppTest.idle();
        assertEquals(View.VISIBLE, list.errorContainer.getVisibility());
        assertEquals("連線錯誤", list.errorMessage.getText().toString());
        service.get().onConnected();
        // The bar is checked only after three seconds of looper time, so a delayed hide is
        // covered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, list.errorContainer.getVisibility());

        // search from the app bar filters by name
        appBarButton(list, "搜尋").performClick();
        assertEquals(View.VISIBLE, list.searchBar.getVisibility());
        // "zz" matches no row, while "FR" still finds frank, so the filter ignores case.
        list.searchBar.setText("zz");
        AppTest.waitFor("filtered", () -> list.chatList.getAdapter().getCount() == 0);
        list.searchBar.setText("FR");
        AppTest.waitFor("unfiltered", () -> list.chatList.getAdapter().getCount() == 1);

        // delete, confirmed, while filtered: clearing the filter does not bring the row back
        MessageStore store = service.get().client.getStore();
        // The context menu shows as a dialog; picking delete opens a confirmation whose positive
        // button is pressed.
        list.chatList.showContextMenuForChild(list.chatList.getChildAt(0));
        clickItem("刪除對話");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertEquals(0, list.chatList.getAdapter().getCount());
        // The conversation is gone from the store as well as the adapter.
        assertEquals(0, store.getTalkEntries().length);
        list.searchBar.setText("");
        boolean[] filtered = new boolean[1];
        ((Filterable) list.chatList.getAdapter()).getFilter().filter("", n -> filtered[0] = true);
        AppTest.waitFor("filter cleared", () -> filtered[0]);
        assertEquals(0, list.chatList.getAdapter().getCount());
        // Back hides the open search bar.
        list.onBackPressed();
        assertEquals(View.GONE, list.searchBar.getVisibility());
        // The server-side removal happens later and is seen only through the client's log.
        AppTest.waitFor("server delete", () -> ShadowLog.getLogsForTag("MoTalkClient").stream()
                .anyMatch(l -> l.msg.equals("Remove all messages with frank")));
    }

    /** History pages, send limits, a send with no ack fails and is sent again, lines live and read, fatal error. */
    @Test
    public void conversation() throws Exception {
        connectFrank();
        TalkListActivity list = openList(sessionIntent());
        AppTest.waitFor("erin in", () -> service.get().client.isLoggedIn());
        MessageStore store = service.get().client.getStore();
        // The base is three days back (86,400,000 ms a day). Times step by 1000 ms every three
        // messages, e.g. i = 0..2 at the base and i = 3..5 one second later, so rows sharing a
        // timestamp must still keep their order.
        long base = new Date().getTime() - 86400000L * 3;
        for (int i = 0; i < 45; i++)
            store.saveMessage(message("old" + (100 + i), i % 2 == 0, "old " + i, base + (i / 3) * 1000));
        list.chatList.refresh();
        // After refresh, the top row shows the newest message, "old 44".
        assertEquals("old 44", firstRow(list).message);
        list.chatList.performItemClick(list.chatList.getChildAt(0), 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<TalkActivity> screen = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        TalkActivity talk = screen.get();
        AppTest.idle();
        assertEquals("frank", talk.target);
        // The conversation opens with a first page of 20 messages.
        assertEquals(20, talk.chatView.getAdapter().getCount());

        // scrolling up loads the older pages, each message once and in order
        for (int i = 0; i < 5 && talk.chatView.getAdapter().getCount() < 45; i++) {
            talk.chatView.setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Adapter rows = talk.chatView.getAdapter();
        assertEquals(45, rows.getCount());
        // Rows run oldest first, with no duplicates and no gaps.
        for (int i = 0; i < 45; i++)
            assertEquals("old " + i, ((TalkMessage) rows.getItem(i)).text);

        // limits
        talk.messageInput.setText(new String(new char[201]).replace('\0', 'x'));
        talk.sendButton.performClick();
        assertEquals("發送文字不可超過200個字元", message(ShadowAlertDialog.getLatestAlertDialog()));
        talk.messageInput.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11");
        talk.sendButton.performClick();
        assertEquals("不可以發表超過10行的訊息唷", message(ShadowAlertDialog.getLatestAlertDialog()));

        // a sent line reaches frank and its row takes the server's message
        talk.messageInput.setText("hello " + nonce);
        talk.sendButton.performClick();
        // The input is cleared as soon as the line is sent.
        assertEquals("", talk.messageInput.getText().toString());
        AppTest.waitFor("frank got it", () -> received("hello " + nonce));
        // Once acknowledged, the row is no longer pending and carries the server's 16-character id
        // in place of its local one.
        AppTest.waitFor("acked row", () -> !last(talk).pending && last(talk).id.length() == 16);

        // no ack in 30 s: failed; one is deleted, the other sent again once the connection is back
        TalkClient erin = service.get().client;
        // With erin offline, the two lines below stay pending.
        erin.disconnect();
        AppTest.waitFor("erin out", () -> !erin.isLoggedIn());
        for (String text : new String[] { "gone ", "lost " }) {
            talk.messageInput.setText(text + nonce);
            talk.sendButton.performClick();
        }
        assertTrue(last(talk).pending);
        // 31 s passes the 30 s ack timeout. Both rows, and the newest stored message, are then
        // marked hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TalkMessage failed = last(talk);
        assertTrue(failed.hidden && ((TalkMessage) rows.getItem(rows.getCount() - 2)).hidden);
        assertTrue(store.loadMessages("frank", null, 1)[0].hidden);
        // Scrolling to the end and laying out makes the failed row a child view, so its error mark
        // can be read.
        talk.chatView.setSelection(rows.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View failedRow = talk.chatView.getChildAt(talk.chatView.getChildCount() - 1);
        assertEquals(View.VISIBLE, failedRow.findViewById(R.id.error).getVisibility());
        int count = rows.getCount();
        // The second-to-last row ("gone") is deleted. The store's two newest messages are then the
        // failed "lost" line and the acknowledged hello.
        talk.chatView.performItemClick(talk.chatView.getChildAt(talk.chatView.getChildCount() - 2), count - 2, 0);
        clickItem("刪除訊息");
        assertEquals(count - 1, rows.getCount());
        TalkMessage[] newest = store.loadMessages("frank", null, 2);
        assertEquals(failed.id, newest[0].id);
        assertEquals("hello " + nonce, newest[1].text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the deletion, the failed line is the last child, at adapter position count - 2.
        talk.chatView.performItemClick(talk.chatView.getChildAt(talk.chatView.getChildCount() - 1), count - 2, 0);
        clickItem("重新傳送");
        // Resending adds a pending row with a new id and stores it as the newest message.
        assertTrue(last(talk).pending && !last(talk).hidden && !last(talk).id.equals(failed.id));
        assertEquals(last(talk).id, store.loadMessages("frank", null, 1)[0].id);
        // Reconnecting delivers the resent line, which frank receives, and the server's ack
        // replaces its id.
        erin.connect();
        AppTest.waitFor("resent", () -> received("lost " + nonce) && !last(talk).pending
                && last(talk).id.length() == 16 && ("lost " + nonce).equals(last(talk).text));

        // incoming lines appear live and are marked read
        sendFromFrank("hey " + nonce);
        AppTest.waitFor("live line", () -> ("hey " + nonce).equals(last(talk).text));
        // Incoming lines in an open conversation are marked read and raise no notification.
        AppTest.waitFor("read", () -> store.getUnreadMessageIds("frank").length == 0);
        assertEquals(0, notifications().size());

        // another store with nothing for frank empties the view
        talk.chatView.setMessageStore(new MessageStore(talk, 1, "nobody"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, talk.chatView.getChildCount());

        // a fatal error shows its dialog and closes the conversation
        service.get().showStatus("登入失敗: test");
        AppTest.idle();
        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登入失敗: test", message(fatal));
        // Confirming the fatal dialog finishes the conversation.
        fatal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(talk.isFinishing());
    }

    /** One client for the stored session; notifications only while no screen is bound; idle drop; redelivery. */
    @Test
    @Config(instrumentedPackages = "com.evnelor.mochat.MoTalkService") // its clock follows the looper's
    public void serviceNotifiesDropsAndRedelivers() throws Exception {
        connectFrank();
        // The controller is kept so the list can be paused and stopped later.
        ActivityController<TalkListActivity> list = Robolectric.buildActivity(TalkListActivity.class, sessionIntent());
        openList(list);
        AppTest.waitFor("erin in", () -> service.get().client.isLoggedIn());
        TalkClient client = service.get().client;
        assertEquals("erin", ChatPreferences.getInstance().getMotalkSession().username);
        // A rebind keeps the same client, and the list's manager uses that very instance.
        service.get().onRebind(new Intent());
        assertSame(client, list.get().talkManager.getClient());

        // the list goes away: the next line raises a notification that opens the conversation
        list.pause().stop();
        service.get().onUnbind(new Intent());
        sendFromFrank("ping " + nonce);
        AppTest.waitFor("notification", () -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("frank: ping " + nonce, shadowOf(n).getContentText().toString());
        // The notification's saved intent opens TalkActivity aimed at frank.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TalkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("frank", open.getStringExtra("target"));

        // dropped after 30 minutes without chat activity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertSame(client, service.get().client);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(service.get().client);
        AppTest.waitFor("client closed", () -> !client.isLoggedIn());

        // a redelivered start reconnects silently with the stored session
        Intent again = MoTalkService.createIntent(list.get(), null);
        assertEquals(Service.START_REDELIVER_INTENT,
                service.get().onStartCommand(again, Service.START_FLAG_REDELIVERY, 2));
        assertNotNull(service.get().client);
        AppTest.waitFor("silent login", () -> service.get().client.isLoggedIn());
    }

    // --- helpers

    private Intent sessionIntent() {
        Session session = new Session();
        session.username = "erin";
        // The session stores the password's MD5, and mode 0 is passed along with the username.
        session.password = ChatClientBase.md5("erin123");
        session.mode = 0;
        return new Intent(AppTest.app(), TalkListActivity.class).putExtra("session", session);
    }

    private TalkListActivity openList(Intent intent) {
        return openList(Robolectric.buildActivity(TalkListActivity.class, intent));
    }

    /** Creates the list, brings up the service it starts (Android's part) and binds it. */
    private TalkListActivity openList(ActivityController<TalkListActivity> list) {
        // Only create runs first, so the service start intent that the list issued can be taken.
        // Robolectric does not run services by itself.
        list.create();
        Intent started = shadowOf(AppTest.app()).getNextStartedService();
        assertEquals(MoTalkService.class.getName(), started.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1. The binder from onBind is registered so the
        // list's bindService connects to this service instance.
        service = Robolectric.buildService(MoTalkService.class, started).create().startCommand(0, 1);
        IBinder binder = service.get().onBind(new Intent(AppTest.app(), MoTalkService.class));
        shadowOf(AppTest.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppTest.app(), MoTalkService.class), binder);
        list.start().postCreate(null).resume().visible();
        // talkManager is set once the binding callback has run.
        AppTest.waitFor("bound", () -> list.get().talkManager != null);
        return list.get();
    }

    private void connectFrank() {
        // frank logs in directly through TalkClient, with no activity involved; the call returns
        // only once he is logged in.
        frank = new TalkClient(new FrankListener());
        frank.setUsername("frank");
        frank.setPassword("frank123");
        frank.setMode(0);
        frank.connect();
        AppTest.waitFor("frank in", () -> frank.isLoggedIn());
    }

    private void sendFromFrank(String text) {
        TalkMessage[] acked = new TalkMessage[1];
        // The error argument is ignored; waiting for a non-null message means the server
        // acknowledged the line.
        frank.sendMessage("erin", text, (err, m) -> acked[0] = m);
        AppTest.waitFor("frank's ack", () -> acked[0] != null);
    }

    private boolean received(String text) {
        synchronized (frankGot) {
            // A line counts only if its text matches exactly and its peer is erin.
            return frankGot.stream().anyMatch(m -> text.equals(m.text) && "erin".equals(m.peer));
        }
    }

    private static TalkMessage message(String id, boolean outgoing, String text, long time) {
        TalkMessage m = new TalkMessage();
        m.id = id;
        m.peer = "frank";
        m.outgoing = outgoing;
        m.text = text;
        m.time = new Date(time);
        // Marked read so that the seeded history adds no unread count.
        m.read = true;
        return m;
    }

    private static TalkMessage last(TalkActivity talk) {
        Adapter rows = talk.chatView.getAdapter();
        return (TalkMessage) rows.getItem(rows.getCount() - 1);
    }

    private static TalkEntry firstRow(TalkListActivity list) {
        Adapter rows = list.chatList.getAdapter();
        // An empty TalkEntry stands in while the list has no rows, so polling reads it instead of
        // throwing.
        return rows.getCount() > 0 ? (TalkEntry) rows.getItem(0) : new TalkEntry();
    }

    private static String message(AlertDialog dialog) {
        // Returns null while no dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) AppTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow NotificationManager lists every notification posted so far.
        return shadowOf(nm).getAllNotifications();
    }

    /** Picks an item of the context menu shown as a dialog. */
    private static void clickItem(String title) {
        // Items are compared by their string form. Clicking idles the looper, and a missing title
        // fails the test.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                AppTest.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static View appBarButton(BaseActivity activity, String label) {
        // Returns the first touchable app bar button whose label matches exactly.
        for (View v : activity.getWindow().getDecorView().getTouchables())
            if (v instanceof ApplicationBarIconButton && label.equals(((ApplicationBarIconButton) v).label))
                return v;
        throw new AssertionError("no app bar button " + label);
    }

    /**
     * Only incoming messages are recorded; every other callback is ignored.
     */
    class FrankListener implements ChatUserListener {
        public void onMessage(TalkMessage msg) {
            synchronized (frankGot) {
                frankGot.add(msg);
            }
        }
        public void onAck(TalkMessage msg) { }
        public void onLoggedIn() { }
        public void onSessionLost() { }
        public void onConnected() { }
        public void onDisconnected() { }
        public void onReconnecting() { }
        public void showToast(String text, int duration, boolean withSound) { }
        public void showError(String message) { }
        public void showStatus(String pattern) { }
    }
}
