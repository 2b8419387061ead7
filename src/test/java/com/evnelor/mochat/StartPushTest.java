/*
 * Tests the application's start-up work. It covers cache clearing by the age of the last clear,
 * room list preloading, and push registration tied to the version code. It also covers how often
 * the Play services dialog appears and the path from a push message through a service wake-up to a
 * notification. Before each test it waits for the start's own registration, then resets the
 * SettingsStore and ChatPreferences singletons so they belong to this test's application. After
 * each test it restores Play services availability. Tests rerun start-up by calling app.onCreate
 * again.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evnelor.app.MoApplication;
import com.evnelor.app.SettingsStore;
import com.evnelor.mochat.core.ChatClient;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MoTalkApi;
import com.evnelor.mochat.core.Session;
import com.evnelor.mochat.core.TalkClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mashape.unirest.http.Unirest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A: app start housekeeping, Play services check, push registration and the push wake-up. */
@RunWith(RobolectricTestRunner.class)
public class StartPushTest {
    /**
     * Milliseconds in a day, 86,400,000; the long literal keeps the product and its multiples in
     * long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    MoChatApp app;

    /**
     * Robolectric makes a new application for each test; the settings singletons would keep the last one's.
     * The start's own push registration is let finish first.
     */
    @Before
    public void freshStores() throws Exception {
        AppTest.waitFor("start's GCM id", StartPushTest::registered);
        // The singleton field is private, so reflection sets it to null and the next getInstance
        // builds a new store.
        Field store = SettingsStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        ChatPreferences.instance = null;
        app = (MoChatApp) AppTest.app();
    }

    @After
    public void servicesAvailable() {
        GooglePlayServicesUtil.availabilityCode = GooglePlayServicesUtil.SUCCESS;
    }

    /** An old last clear empties the cache dir; the room list is preloaded. */
    @Test
    public void startClearsOldCacheAndPreloadsRooms() throws Exception {
        // Eleven days ago lies past the limit, while the next test's nine days falls within it.
        SettingsStore.getInstance().setLastClearCacheDate(new Date(System.currentTimeMillis() - 11 * DAY));
        File junk = new File(app.getCacheDir(), "junk");
        assertTrue(junk.createNewFile());
        // Cleared here so the wait below proves this start loaded the room list.
        ChatClient.initialized = false;
        app.onCreate();

        assertFalse(junk.exists());
        // A cleared cache must also move the last clear date to within a minute of now.
        assertTrue(System.currentTimeMillis() - SettingsStore.getInstance().getLastClearCacheDate().getTime() < 60000);
        AppTest.waitFor("room list", () -> ChatClient.initialized);
        assertTrue(ChatClient.channels.contains("閒聊"));
    }

    @Test
    public void cacheKeptWithinTenDays() throws Exception {
        Date last = new Date(System.currentTimeMillis() - 9 * DAY);
        SettingsStore.getInstance().setLastClearCacheDate(last);
        File junk = new File(app.getCacheDir(), "junk");
        assertTrue(junk.createNewFile());
        app.onCreate();

        assertTrue(junk.exists());
        // Without a clear, the stored date stays exactly as set.
        assertEquals(last, SettingsStore.getInstance().getLastClearCacheDate());
    }

    /** The start registers for push once; a current id is not registered again. */
    @Test
    public void startRegistersOnceForPush() {
        // An empty id makes registered false until start stores a new id.
        SettingsStore.getInstance().setGcmId("");
        app.onCreate();
        AppTest.waitFor("GCM id", StartPushTest::registered);

        String id = SettingsStore.getInstance().getGcmId();
        // Start must leave gcm unassigned and keep the id when the stored id matches this version.
        app.gcm = null;
        app.onCreate();
        assertNull(app.gcm);
        assertEquals(id, SettingsStore.getInstance().getGcmId());
    }

    @Test
    public void versionChangeRegistersAgain() {
        SettingsStore.getInstance().setGcmId("gcm-old");
        // A stored version that differs from the current one makes registered false, and the wait
        // also needs the id to differ from the old one.
        SettingsStore.getInstance().setGcmIdVersion(MoApplication.getVersionCode() + 1);
        app.onCreate();
        AppTest.waitFor("new GCM id", () -> registered() && !SettingsStore.getInstance().getGcmId().equals("gcm-old"));
    }

    /** Missing Play services: the conversation list shows the dialog; cancelling it warns. */
    @Test
    public void missingPlayServicesShowsDialog() {
        // A static availability code read in place of Play services; the after method resets it to
        // success.
        GooglePlayServicesUtil.availabilityCode = GooglePlayServicesUtil.SERVICE_MISSING;
        Robolectric.buildActivity(TalkListActivity.class).create();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Google Play services is not available (code 1).", shadowOf(dialog).getMessage().toString());

        // Cancelling, rather than pressing a button, is what brings up the warning dialog.
        dialog.cancel();
        AppTest.idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("未安裝Google Play Services"));
    }

    @Test
    public void playServicesDialogAtMostEveryThreeDays() {
        GooglePlayServicesUtil.availabilityCode = GooglePlayServicesUtil.SERVICE_MISSING;
        // A check two days ago shows no dialog; four days ago shows it and moves the check date to
        // now.
        SettingsStore.getInstance().setLastPlayServicesCheckDate(new Date(System.currentTimeMillis() - 2 * DAY));
        Robolectric.buildActivity(TalkListActivity.class).create();
        assertNull(ShadowDialog.getLatestDialog());

        SettingsStore.getInstance().setLastPlayServicesCheckDate(new Date(System.currentTimeMillis() - 4 * DAY));
        Robolectric.buildActivity(TalkListActivity.class).create();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(System.currentTimeMillis() - SettingsStore.getInstance().getLastPlayServicesCheckDate().getTime() < 60000);
    }

    /** ivan writes to judy while she is away; the push wakes the service, which shows the message. */
    @Test
    public void pushWakesServiceAndNotifies() throws Exception {
        app.onCreate();
        AppTest.waitFor("GCM id", StartPushTest::registered);
        String pushId = SettingsStore.getInstance().getGcmId();
        // As the chat room does after judy's login (ConnectedUpdater).
        Session judy = session("judy");
        // Logs judy in on the chat service so the server knows her before her session is stored.
        new MoTalkApi(TalkClient.getServiceUrl()).connect(judy.mode, judy.username, judy.password);
        ChatPreferences.getInstance().setMotalkSession(judy);
        // Waits for the API's log line confirming the client registered for push.
        AppTest.waitFor("push registration", () -> ShadowLog.getLogsForTag("MoTalkApi").stream()
                .anyMatch(l -> l.msg.contains("Register client successfully")));

        String text = "hello " + System.currentTimeMillis();
        ServiceController<MoTalkService> ivan = Robolectric.buildService(MoTalkService.class).create();
        ivan.get().connectWithSession(session("ivan"), false);
        TalkMessage[] sent = new TalkMessage[1];
        // The callback stores the sent message; ivan's service is destroyed afterwards so judy's
        // copy can only arrive through the push path.
        ivan.get().client.sendMessage("judy", text, (err, m) -> sent[0] = m);
        AppTest.waitFor("ivan's message sent", () -> sent[0] != null);
        ivan.destroy();

        // Asks the chat service for the pushes queued for this id; exactly one is expected,
        // ivan's.
        JSONArray pushes = Unirest.get("https://chat-service.example/push/" + pushId).asJson().getBody().getArray();
        assertEquals(1, pushes.length());
        JSONObject push = pushes.getJSONObject(0);
        // Rebuilds the push as a GCM receive broadcast, carrying its from and msg values.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", push.getString("from"));
        intent.putExtra("msg", push.getString("msg"));
        app.sendBroadcast(intent);
        AppTest.idle();
        // The receiver starts MoTalkService; the test builds that service from the same intent and
        // delivers a start command.
        Intent wakeUp = shadowOf(app).getNextStartedService();
        assertEquals(MoTalkService.class.getName(), wakeUp.getComponent().getClassName());
        ServiceController<MoTalkService> service = Robolectric.buildService(MoTalkService.class, wakeUp).create();
        service.startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTest.waitFor("notification", () -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> ("ivan: " + text).equals(String.valueOf(shadowOf(n).getContentText()))));
        // The notification is found by the sender's name as tag and id 0.
        Notification n = shadowOf(manager).getNotification("ivan", 0);
        assertEquals("MoChat", shadowOf(n).getContentTitle().toString());
        // Tapping it opens TalkActivity with ivan as target.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TalkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ivan", open.getStringExtra("target"));
        service.destroy();
    }

    @Test
    public void noNotificationWhenSwitchedOff() {
        // Turned off before the service is created, then a message is passed straight to
        // onMessage.
        ChatPreferences.getInstance().setMoTalkNotificationEnabled(false);
        MoTalkService service = Robolectric.buildService(MoTalkService.class).create().get();
        TalkMessage m = TalkMessage.create();
        m.peer = "ivan";
        m.text = "hi";
        service.onMessage(m);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** A GCM id is stored with this version code. */
    static boolean registered() {
        // Requires both a non-empty id and a stored version equal to the current version code.
        return !SettingsStore.getInstance().getGcmId().isEmpty()
                && SettingsStore.getInstance().getGcmIdVersion() == MoApplication.getVersionCode();
    }

    static Session session(String name) {
        Session s = new Session();
        s.username = name;
        // The password is the MD5 of the name followed by 123, unlike the plain one in
        // SearchBlockTest.
        s.password = ChatClient.md5(name + "123");
        s.mode = 0;
        return s;
    }
}
