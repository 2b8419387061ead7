/*
 * Helpers the Robolectric tests share. app and launch start the application and its launcher
 * activity from the manifest, and enterRoom drives a login through to a ChatActivity. idle runs
 * the main looper once, while waitFor keeps running it until the background threads have delivered
 * what a test needs. texts flattens a view tree into lines for asserts and prints.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as Android does (the application from the manifest, then its launcher) and waits on it. */
public class AppTest {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity the manifest names as launcher, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        // The launcher is looked up, not named, so the tests follow whichever activity the
        // manifest declares; the unchecked cast relies on the caller's T matching it.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // on screen.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The launcher, a MoChat account login, and the room it opens (logged in or refused). */
    public static ActivityController<ChatActivity> enterRoom(String user, String password) throws Exception {
        ChatLoginActivity login = AppTest.<ChatLoginActivity>launch().get();
        waitFor("room list", () -> login.loginButton.isEnabled());
        // A welcome dialog is not always shown, so it is answered only when it is there and
        // showing.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        if (welcome != null && welcome.isShowing())
            welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Position 0 of the method spinner is the account method that ChatRoomTest calls MOCHAT.
        login.loginMethodSpinner.setSelection(0);
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        // The click only records the intent it started. The room is built from that intent by
        // hand, with setup, so it is a real resumed ChatActivity.
        Intent intent = shadowOf(login).getNextStartedActivity();
        ActivityController<ChatActivity> room = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // The wait ends when the input is enabled after a successful login, or when a dialog newer
        // than the welcome appears, such as a refusal.
        waitFor("login", () -> room.get().messageInput.isEnabled() || ShadowAlertDialog.getLatestAlertDialog() != welcome);
        return room;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the background threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time. Each pass idles the main looper to run
        // what the background threads have posted, then sleeps 20 ms, so the threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text shown under the view, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            // An empty TextView with a hint shows the hint in brackets, so empty input fields
            // still appear in the output.
            if (t.length() > 0) {
                sb.append(t).append('\n');
            } else if (h != null) {
                sb.append('[').append(h).append("]\n");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
