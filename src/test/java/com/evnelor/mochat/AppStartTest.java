/*
 * Starts the app the way the launcher does and checks its login screen. It waits until the room
 * list has loaded and enabled the login button, then answers the welcome dialog. It then checks
 * the spinners and the visible controls, prints the screen's texts, and saves a rendering of the
 * screen as a PNG under target.
 */
package com.evnelor.mochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from its manifest and its login screen shows its controls (also the README's start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsLoginScreen() throws Exception {
        assertTrue(AppTest.app() instanceof MoChatApp);
        ChatLoginActivity activity = AppTest.<ChatLoginActivity>launch().get();
        // The login button is enabled only after the room list has loaded, so the welcome dialog
        // is expected to be showing once this wait ends.
        AppTest.waitFor("room list", () -> activity.loginButton.isEnabled());
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();

        assertTrue(((Spinner) activity.findViewById(R.id.optChannels)).getCount() > 1);
        // Three login methods; ChatRoomTest.b1 checks their labels and order.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.optLoginMethods)).getCount());
        for (int id : new int[] { R.id.username, R.id.password, R.id.rememberMe, R.id.ok, R.id.version }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // Drawing into a real bitmap needs the NATIVE graphics mode set on the class, and the
        // bitmap takes the decor view's laid-out size.
        View root = activity.getWindow().getDecorView();
        System.out.println("Login screen:\n" + AppTest.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
