/*
 * Starts MainActivity with a shadow whose WebView constructor throws. It checks the startup
 * fallback panel: reopening the library still gives no web view, and the settings button starts
 * the system settings screen.
 */
package com.sytelor.cinema.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device whose system WebView cannot be created gets the startup recovery panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecoveryPanelTest.MissingWebView.class)
public class RecoveryPanelTest {
    /**
     * Makes every WebView construction with a Context fail; because it extends Harness.Scripts,
     * the other shadowed methods are those of that class.
     */
    @Implements(WebView.class)
    public static class MissingWebView extends Harness.Scripts {
        @Implementation protected void __constructor__(Context context) {
            throw new IllegalStateException("no WebView package");
        }
    }

    @Test public void missingWebViewShowsTheRecoveryPanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Harness.web(activity));
        Harness.click(activity, "Mediathek erneut öffnen");
        assertNull(Harness.web(activity));
        Harness.click(activity, "TV-Einstellungen");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
