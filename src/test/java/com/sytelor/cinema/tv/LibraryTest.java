/*
 * Robolectric tests that start the app through Harness for each test and drive the library
 * WebView's client, its chrome client and the SytelorTV bridge directly, with no player involved.
 * JUnit builds a new instance per test, so the field initializers give every test a fresh
 * activity, and Harness.start empties the recorded scripts. Results are read from started intents,
 * alert dialogs, recorded scripts, served responses and private fields that Harness.field exposes.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.body;
import static com.sytelor.cinema.tv.Harness.call;
import static com.sytelor.cinema.tv.Harness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The library WebView and what it handles without a player. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final MainActivity activity = Harness.start();
    private final WebView web = Harness.web(activity);
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    /**
     * Sends a main-frame request without a gesture; a null response means the client leaves the
     * request to the WebView itself.
     */
    private WebResourceResponse serve(String url) {
        return client.shouldInterceptRequest(web, request(url, true, false));
    }

    /** The page's catalogue request for a playlist link. */
    private WebResourceResponse catalog(String link) {
        // The link is encoded so that its own ?, & and / stay inside the url parameter.
        return serve("https://appassets.androidplatform.net/native/catalog?url=" + Uri.encode(link));
    }

    @Test public void rendererLossShowsRecoveryPanelThatReopensTheLibrary() {
        // true tells the WebView that the app handled the lost renderer; the dead WebView is then
        // gone from the layout.
        assertTrue(client.onRenderProcessGone(web, null));
        assertNull(Harness.web(activity));
        Harness.click(activity, "Mediathek erneut öffnen");
        // The recovery button builds a new WebView that loads the TV start page, and the settings
        // panel does not reappear.
        WebView reopened = Harness.web(activity);
        assertNotSame(web, reopened);
        assertEquals("https://appassets.androidplatform.net/index.html?tv=1", shadowOf(reopened).getLastLoadedUrl());
        assertNull(Harness.find(Harness.root(activity), View.class, "TV-Einstellungen"));
    }

    @Test public void assetServerServesOneSegmentAssetsWithTheirTypes() throws Exception {
        WebResourceResponse page = serve("https://appassets.androidplatform.net/");
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("app.js"));
        assertEquals("text/javascript", serve("https://appassets.androidplatform.net/app.js").getMimeType());
        assertEquals("text/css", serve("https://appassets.androidplatform.net/free-live.css").getMimeType());
        assertEquals("image/png", serve("https://appassets.androidplatform.net/sytelor-icon.png").getMimeType());
        // Only one-segment names are served: a nested path, a bare .. and an encoded .. each get
        // 404 with a JSON error body.
        for (String missing : Arrays.asList("/nothing.html", "/sub/app.js", "/..", "/%2e%2e/app.js")) {
            WebResourceResponse response = serve("https://appassets.androidplatform.net" + missing);
            assertEquals(404, response.getStatusCode());
            assertTrue(body(response).startsWith("{\"error\":"));
        }
        // A foreign host is not intercepted.
        assertNull(serve("https://provider.example/playlist.m3u"));
    }

    @Test public void catalogueProxyFollowsCheckedRedirectsAndReportsFailures() throws Exception {
        // The go/ path is a redirect on the stub provider, and the proxy follows it to the
        // playlist body.
        WebResourceResponse playlist = catalog("https://provider.example/go/playlist.m3u");
        assertEquals(200, playlist.getStatusCode());
        assertTrue(body(playlist).startsWith("#EXTM3U"));
        // A non-https scheme is rejected as a bad request, while an upstream 404 and an
        // unreachable host both become 502.
        assertEquals(400, catalog("ftp://provider.example/playlist.m3u").getStatusCode());
        WebResourceResponse failing = catalog("https://provider.example/missing.m3u");
        assertEquals(502, failing.getStatusCode());
        assertTrue(body(failing).contains("HTTP 404"));
        assertEquals(502, catalog("https://unreachable.example/list.m3u").getStatusCode());
    }

    @Test public void navigationOpensOnlyTheListedDestinations() {
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:support@mediathek.example?subject=Hilfe", true, true)));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.youtube.com/t/terms", true, true)));
        assertEquals("https://www.youtube.com/t/terms", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://policies.google.com/privacy", true, true)));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Each of these three is consumed (true) but starts nothing: the query string breaks the
        // exact match, the second lacks a user gesture and the third host is not listed.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://policies.google.com/privacy?x=1", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.youtube.com/t/terms", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true, true)));
        // getNextStartedActivity removes the intents it returns, so null here proves the last
        // three calls started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The app's own page stays in the WebView (false), unlike every other destination above.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/index.html", true, true)));
    }

    @Test public void fileChooserHandsThePickBackToThePage() {
        // Starting with an empty array instead of null lets the null check at the end show that
        // the cancel really reached the callback.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        Uri file = Uri.parse("content://documents/liste.m3u");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test public void pageFullscreenVideoAndConfirmDialog() {
        View video = new FrameLayout(activity);
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        assertNotNull(video.getParent());
        // Back first leaves the page's fullscreen video, calling its hide callback and showing the
        // WebView again.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());

        JsResult[] answered = new JsResult[1];
        JsResult result = new JsResult(done -> answered[0] = done);
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "Playlist wirklich entfernen?", result);
        // The positive button answers the page's confirm with true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(answered[0].getResult());
    }

    @Test public void voiceSearchStartsSpeechAndSendsTheTrimmedText() {
        // Without a speech recognizer installed, voice input reports false and starts nothing.
        assertFalse((Boolean) call(activity, "startVoiceInput"));
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        assertTrue((Boolean) call(activity, "startVoiceInput"));
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("de-DE", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Clears earlier scripts so the next check sees only the event sent for the speech result.
        Harness.scripts();
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("  tagesschau live  "))));
        // The result's surrounding spaces are trimmed before the text reaches the page's event.
        assertTrue(Harness.scripts().contains("'sytelor-voice-result',{detail:{\"text\":\"tagesschau live\"}}"));
    }

    @Test public void introSoundPlaysTheBundledToneUntilStopped() {
        // A 630 ms duration lets the shadow player prepare the bundled sound; until then waits for
        // the asynchronous start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(630, 0));
        call(activity, "playIntroSound");
        MediaPlayer sound = (MediaPlayer) Harness.field(activity, "introSound");
        Harness.until(() -> shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED);
        DataSource source = shadowOf(sound).getDataSource();
        assertNotNull(source);
        call(activity, "stopIntroSound");
        // Stopping clears the field and releases the player, which leaves it in the END state.
        assertNull(Harness.field(activity, "introSound"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test public void paymentLinksOpenOnlyOnTheTwoCheckoutHosts() {
        call(activity, "openPayment", "https://checkout.stripe.com/c/pay/abc");
        assertEquals("checkout.stripe.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
        // Neither plain http nor a host that only begins like a checkout host may open.
        call(activity, "openPayment", "http://billing.stripe.com/p/session");
        call(activity, "openPayment", "https://stripe.com.example/");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backOnTheLibraryAsksThePageThenOffersExit() {
        activity.onBackPressed();
        assertTrue(Harness.scripts().contains("TVNavigation.back()"));
        // The page answering true means it handled back itself, so no exit dialog appears.
        Harness.Scripts.callback.onReceiveValue("true");
        Harness.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        // false from the page brings up the exit dialog, and confirming it finishes the activity.
        Harness.Scripts.callback.onReceiveValue("false");
        Harness.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void smallCallsReportTheBuild() {
        assertEquals("1.2.2", call(activity, "getAppVersion"));
        assertEquals(false, call(activity, "isStoreBuild"));
        assertEquals(true, call(activity, "supportsPreview"));
        assertEquals(false, call(activity, "supportsPlayBilling"));
        // This build has no Play billing, so status is the empty object.
        assertEquals("{}", call(activity, "getPlayBillingStatus"));
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setMemoryClass(256);
        // Memory class 256 allows four multiview players and 128 allows two.
        assertEquals(4, call(activity, "getMultiviewLimit"));
        shadowOf(manager).setMemoryClass(128);
        assertEquals(2, call(activity, "getMultiviewLimit"));
        // Page playback keeps the update check away until it ends.
        call(activity, "setPlaybackActive", true);
        // Clears the recorded scripts so the next assertion sees only what checkForUpdates sent.
        Harness.scripts();
        call(activity, "checkForUpdates");
        assertFalse(Harness.scripts().contains("sytelor-update-state"));
        call(activity, "setPlaybackActive", false);
        call(activity, "checkForUpdates");
        // Once playback ends, the check starts and reports its checking state to the page.
        assertTrue(Harness.scripts().contains("\"state\":\"checking\""));
    }
}
