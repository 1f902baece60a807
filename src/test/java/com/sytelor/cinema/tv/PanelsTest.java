/*
 * Covers the two web panels MainActivity places over the library WebView. The free live entry is
 * caught by the library's shouldOverrideUrlLoading and loaded from bundled HTML into a separate
 * panel WebView. That panel's native header buttons act on the page through evaluated scripts. The
 * YouTube panel opens from openYouTube with a video id, serves its player script locally and turns
 * its buttons into HVYouTubePlayer.command calls. YouTube home and search open outside the app,
 * depending on whether an activity resolves the YouTube URL, and each panel reports its closing to
 * the library page with its own event.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.call;
import static com.sytelor.cinema.tv.Harness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The free live TV panel and the YouTube panel, home and search. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private final MainActivity activity = Harness.start();

    /** The panel's own WebView: the one that is not the library. */
    private WebView panelWeb() {
        // Scans the root's children from last to first, so the most recently added WebView other
        // than the library is found; returns null once the panel has closed.
        WebView library = Harness.web(activity);
        for (int i = Harness.root(activity).getChildCount() - 1; i >= 0; i--) {
            WebView found = Harness.find(Harness.root(activity).getChildAt(i), WebView.class, null);
            if (found != null && found != library) return found;
        }
        return null;
    }

    @Test public void freeLiveEntryOpensTheBundledLivePage() throws Exception {
        WebView library = Harness.web(activity);
        // True means the library WebView does not load the URL itself, and the activity opens the
        // panel instead.
        assertTrue(shadowOf(library).getWebViewClient().shouldOverrideUrlLoading(library,
                request("https://appassets.androidplatform.net/free-live.html", true, true)));
        WebView live = panelWeb();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(live).getLastLoadDataWithBaseURL();
        // The panel HTML is loaded as data with FreeLiveRequest.PAGE as its base URL.
        assertEquals(FreeLiveRequest.PAGE, page.baseUrl);
        assertTrue(page.data.contains("<body class=\"native-live\">"));
        // The panel's client serves script requests to the live asset host with a JavaScript MIME
        // type.
        assertEquals("text/javascript", shadowOf(live).getWebViewClient().shouldInterceptRequest(live,
                request("https://live.appassets.androidplatform.net/free-live.js", false, false)).getMimeType());
        Harness.scripts();
        Harness.click(activity, "Player laden");
        // "Player laden" clicks the page's startLive button by script.
        assertTrue(Harness.scripts().contains("document.getElementById('startLive').click()"));
        Harness.click(activity, "Maus");
        // While mouse mode is on, the toggle is labelled "Maus aus".
        assertNotNull(Harness.find(Harness.root(activity), TextView.class, "Maus aus"));
        // This back press leaves the panel open, since its header buttons are still used below.
        activity.onBackPressed();
        Harness.click(activity, "Vollbild");
        // Answers the last evaluated script with "true". The panel then marks the page fullscreen
        // and hides the header that holds "Player laden".
        Harness.Scripts.callback.onReceiveValue("true");
        Harness.idle();
        assertTrue(Harness.scripts().contains("classList.toggle('native-fullscreen',true)"));
        View header = (View) Harness.find(Harness.root(activity), TextView.class, "Player laden").getParent();
        assertEquals(View.GONE, header.getVisibility());
        activity.onBackPressed();
        // After two more back presses the panel's WebView is gone and sytelor-native-closed has
        // been sent.
        activity.onBackPressed();
        assertNull(panelWeb());
        assertTrue(Harness.scripts().contains("sytelor-native-closed"));
    }

    @Test public void openYouTubeShowsThePlayerPageAndSendsItsCommands() {
        // An id like "kurz" is refused with false, while a valid id opens the panel.
        assertEquals(false, call(activity, "openYouTube", "{\"videoId\":\"kurz\",\"playlistId\":\"\",\"start\":0,\"index\":0}"));
        assertEquals(true, call(activity, "openYouTube",
                "{\"videoId\":\"M7lc1UVf-VE\",\"playlistId\":\"\",\"start\":30,\"index\":0}"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(panelWeb()).getLastLoadDataWithBaseURL();
        // Video, playlist, start and index reach the page as query parameters of the base URL.
        assertEquals("https://com.sytelor.cinema.tv/youtube-player.html?video=M7lc1UVf-VE&list=&start=30&index=0",
                page.baseUrl);
        assertTrue(page.data.contains("youtube-player.js"));
        assertEquals("text/javascript", shadowOf(panelWeb()).getWebViewClient().shouldInterceptRequest(panelWeb(),
                request("https://com.sytelor.cinema.tv/youtube-player.js", false, false)).getMimeType());
        Harness.scripts();
        Harness.click(activity, "Play / Pause");
        // "Play / Pause" sends toggle with 0, and "10 s ↷" sends seek with 10.
        Harness.click(activity, "10 s \u21b7");
        String commands = Harness.scripts();
        assertTrue(commands.contains("HVYouTubePlayer.command(\"toggle\",0)"));
        assertTrue(commands.contains("HVYouTubePlayer.command(\"seek\",10)"));
        activity.onBackPressed();
        assertNull(panelWeb());
        assertTrue(Harness.scripts().contains("sytelor-youtube-closed"));
    }

    @Test public void youTubeHomeAndSearchOpenOutside() {
        // While no activity resolves the YouTube URL, home is unavailable and opening it returns
        // false.
        assertEquals("unavailable", call(activity, "getYouTubeHomeMode"));
        assertEquals(false, call(activity, "openYouTubeHome"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/")), browser);
        assertEquals("browser", call(activity, "getYouTubeHomeMode"));
        assertEquals(true, call(activity, "openYouTubeHome"));
        assertEquals("https://www.youtube.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        Harness.scripts();
        activity.onPause();
        // Coming back to the activity after home was opened sends sytelor-youtube-home-closed.
        activity.onResume();
        assertTrue(Harness.scripts().contains("sytelor-youtube-home-closed"));
        call(activity, "browseYouTube", "tagesschau live");
        // The query is form-encoded, so the space becomes "+".
        assertEquals("https://www.youtube.com/results?search_query=tagesschau+live",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A blank query starts no activity.
        call(activity, "browseYouTube", "   ");
        assertFalse(shadowOf(activity).getNextStartedActivity() != null);
    }
}
