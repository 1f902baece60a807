/*
 * Drives MainActivity in its phone layout. Opening a queue switches to a landscape fullscreen
 * player whose on-screen buttons step the channel, change the resize mode and rotate the screen;
 * closing it brings back the library's system bars. Further tests check that the back dispatcher's
 * top callback closes the player. They also check that the mobile bridge opens the operator
 * portal, while update checks, preview and the menu-key VLC offer stay off.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.item;
import static com.sytelor.cinema.tv.Harness.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mobile build: phone layout, controls bar, system bars, back dispatcher, admin link. */
@RunWith(RobolectricTestRunner.class)
public class MobileLayoutTest {
    private final MainActivity activity = Harness.start();

    @Test public void phoneControlsDriveTheFullscreenPlayer() {
        // The library opens with the system bars shown.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Harness.play(activity, queue(0, item("kino", "live", "film.ts"), item("news.sd", "live", "news.ts")));
        // Starting playback locks the screen to landscape and hides the status and navigation
        // bars, which a swipe can show for a moment.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Zero in the masked bits means neither bar type is requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
        Harness.scripts();
        Harness.click(activity, "+");
        // "+" asks the page to step the live channel: the event carries the current ref and
        // direction 1.
        assertTrue(Harness.scripts().contains("'sytelor-live-step',{detail:{\"ref\":\"kino\",\"direction\":1"));
        // "Füllen" switches the player to zoom, and the control then offers "Einpassen" to switch
        // back.
        Harness.click(activity, "Füllen");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, Harness.playerView(activity).getResizeMode());
        assertNotNull(Harness.find(Harness.root(activity), android.widget.TextView.class, "Einpassen"));
        // With the landscape qualifier set, "Drehen" requests user portrait.
        RuntimeEnvironment.setQualifiers("+land");
        Harness.click(activity, "Drehen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        // "‹" closes the player, requests both bar types visible again and removes the rotate
        // control.
        Harness.click(activity, "‹");
        assertNull(Harness.playerView(activity));
        assertEquals(statusAndNavigation, bars.getRequestedVisibleTypes() & statusAndNavigation);
        assertNull(Harness.find(Harness.root(activity), android.widget.TextView.class, "Drehen"));
    }

    @Test public void backFromTheDispatcherClosesThePlayer() {
        Harness.play(activity, queue(0, item("film", "vod", "film.mp4")));
        // The test invokes the window dispatcher's top callback directly instead of sending a key
        // event.
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        back.onBackInvoked();
        Harness.idle();
        assertNull(Harness.playerView(activity));
    }

    @Test public void adminLinkOpensTheOperatorPortalAndNoUpdateIsChecked() {
        // openAdmin is reached through the "SytelorMobile" JavaScript interface and starts a
        // browsable VIEW intent for the portal URL.
        Harness.callOn(activity, "SytelorMobile", "openAdmin");
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://operator-portal.example/betreiber", admin.getDataString());
        assertTrue(admin.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(false, Harness.call(activity, "supportsPreview"));
        Harness.scripts();
        Harness.call(activity, "checkForUpdates");
        // Idling the main looper for 70 s gives a delayed update check time to run, yet no
        // sytelor-update-state script may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(Harness.scripts().contains("sytelor-update-state"));
        // The TV's menu key never offers VLC on phones.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // No dialog is shown, so the menu key offers nothing here.
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }
}
