/*
 * Smoke test for whichever build runs it. It checks the start page URL and the JavaScript bridges,
 * then fires the page-finished callback so the TV navigation script is sent. Finally it draws the
 * decor view into a bitmap and writes it out as a PNG. The expected query flag and the second
 * bridge both depend on whether the package name is the mobile one.
 */
package com.sytelor.cinema.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity in whichever build this test execution runs (TV, TV store, mobile), prints
 * what it shows and writes a PNG of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void opensTheLibraryWithItsBridge() throws Exception {
        MainActivity activity = Harness.start();
        WebView web = Harness.web(activity);
        boolean mobile = activity.getPackageName().equals("com.sytelor.cinema.mobile");
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://appassets.androidplatform.net/index.html?" + (mobile ? "mobile=1" : "tv=1"), page);
        assertNotNull(shadowOf(web).getJavascriptInterface("SytelorTV"));
        assertEquals(mobile, shadowOf(web).getJavascriptInterface("SytelorMobile") != null);
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand to
        // reach the code that runs after loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(Harness.scripts().contains("TVNavigation.initial()"));

        View window = activity.getWindow().getDecorView();
        // Math.max(1, …) because createBitmap rejects a width or height of zero, which a window
        // that has not been laid out can report.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The file name gets -store only when isStoreBuild returns Boolean.TRUE; a null or false
        // result leaves it out.
        String png = "target/window-" + activity.getPackageName()
                + (Boolean.TRUE.equals(Harness.call(activity, "isStoreBuild")) ? "-store" : "") + ".png";
        try (FileOutputStream output = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Sytelor " + Harness.call(activity, "getAppVersion") + " (" + activity.getPackageName()
                + ", store build " + Harness.call(activity, "isStoreBuild") + ") shows " + page
                + " with bridges SytelorTV" + (mobile ? " and SytelorMobile" : "") + "; window picture " + png);
    }
}
