/*
 * Runs the app's one screen: a WebView catalogue whose pages and catalogue fetches are answered by
 * resource() on an internal host, with a native ExoPlayer view laid over it either full screen or
 * inside a rectangle the page reports. Pages call in through Bridge; playQueue validates the
 * command and account on a worker thread before openPlayer and createPlayer build the player. A
 * one-second tick and listener callbacks try the recover* methods in turn, then fall back to
 * showPlayerError. record keeps progress in private preferences until the page acknowledges it.
 * Callbacks compare against the player they captured, so a released player's late events do
 * nothing.
 */
package com.sytelor.cinema.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Internal host the WebView loads its pages from. resource() answers only requests to this
     * host, and shouldOverrideUrlLoading lets a navigation stay in the WebView only when it
     * targets this host.
     */
    private static final String HOST = "appassets.androidplatform.net";

    private FrameLayout root;
    private WebView web;
    private PlayerView playerView;
    private ExoPlayer player;
    private ValueCallback<Uri[]> fileCallback;
    private TvUpdateManager updates;
    private PlayBillingBridge playBilling;
    private View browserFullscreen;
    private WebChromeClient.CustomViewCallback browserFullscreenCallback;
    /**
     * Request code of the latest external-player launch. The first launch uses 4001 and each later
     * one adds 1, wrapping back to 4001 once the value reaches 60000. onActivityResult hands a
     * result to receiveVlcResult only when its code equals this value, so results from older
     * launches are ignored.
     */
    private int externalVlcRequest = 4000;
    private boolean storeBuild;

    private boolean activityVisible;
    private boolean destroying;
    /**
     * Generation counter for opening playback. playQueue takes a new value before its worker
     * thread starts and applies its outcome only if the value is still current. Back, stop,
     * closePreview, render-process loss and other openings increment it to cancel an open in
     * flight. It is atomic because bridge methods increment it off the main thread.
     */
    private final AtomicInteger openRequest = new AtomicInteger();
    /**
     * True from the moment playQueue's request is accepted on the main thread until openPlayer
     * runs or the open fails or is cancelled. The update host counts it as playback, and
     * handleBack cancels it.
     */
    private boolean nativeOpening;
    private boolean webPlaybackActive;
    /**
     * Set while the screen started by openYouTubeHome is in front; onResume treats coming back to
     * this activity as that screen having closed.
     */
    private boolean youtubeHomeOpen;
    /**
     * Generation for returnLiveToCatalogue. closePlayer and each new return bump it, so a late
     * page answer or the fallback timer of an earlier return does nothing.
     */
    private int catalogueReturnRequest;
    private boolean catalogueReturnPending;
    private boolean managedResumePending;
    private boolean liveChannelPending;
    /**
     * Id of the latest live channel step. requestLiveChannel increments it, changeLiveChannel and
     * cancelLiveChannel act only when the page echoes it, and closing or returning to the
     * catalogue bumps it to void any outstanding step.
     */
    private int liveStepRequest;
    private boolean mobile;
    private LinearLayout mobileControls;
    private TextView mobileTitle;
    private Button mobilePrevious;
    private Button mobileNext;
    private Button mobileRotate;
    private Button mobileResize;
    private TextView liveChannelLabel;
    /**
     * Posted 2.6 seconds after showLiveChannelLabel. The null check covers the label having been
     * removed by closePlayer in the meantime.
     */
    private final Runnable hideLiveChannelLabel = () -> {
        if (liveChannelLabel != null) liveChannelLabel.setVisibility(View.GONE);
    };
    private MultiviewPlayback multiview;
    private YouTubePlayback youtubePlayback;
    private FreeLivePlayback freeLivePlayback;
    private MediaPlayer introSound;
    /**
     * What the user wants the player to do, as opposed to what it is doing right now. Automatic
     * restarts carry it over, recovery paths refuse to run while it is false, and only
     * user-request play-when-ready changes and explicit commands change it.
     */
    private boolean desiredPlaying;
    /**
     * Captured in onPause from playWhenReady, so onResume restarts only playback that was running
     * when the activity was left.
     */
    private boolean resumeVideo;
    private boolean demoSession;
    private JSONObject previewRect;
    private boolean nativePreview;
    /**
     * True when the page reports the preview area as hidden; the player view then stays invisible
     * even after it becomes ready.
     */
    private boolean previewObscured;
    private JSONObject playbackPreferences;
    /**
     * True while a checkManagedPlayback worker is running; a second check is not started until its
     * result has been applied.
     */
    private boolean managedCheckPending;
    /**
     * Set by stopManagedPlayback. It blocks play commands, the tick's checks and the preview's
     * visibility until a manual retry, a channel change or closing clears it.
     */
    private boolean managedBlocked;
    /**
     * Earliest elapsedRealtime for the next renewal check. Each check pushes it 5 seconds ahead,
     * so the one-second tick does not start checks back to back after a transient failure.
     */
    private long managedCheckAt;
    private LinearLayout startupPanel;
    private String lastURL = "";
    private String lastTitle = "";
    private String externalVlcURL = "";
    private String progressOwner = "";
    private String progressScope = "";
    private String externalVlcOwner = "";
    private long externalVlcDuration;
    private MediaItem externalVlcItem;
    private LinearLayout errorPanel;
    private TextView errorText;
    private ManagedPlaylistPlayback managedPlayback;
    /**
     * All periodic ticks, delayed recoveries and timeouts are posted to this main-looper handler.
     * They therefore run on the UI thread alongside the lifecycle methods, and onDestroy can drop
     * them all at once.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Last positive duration seen per media id. It is used when the player reports no duration,
     * for example after an error or at an automatic transition to the next item.
     */
    private final Map<String, Long> durations = new HashMap<>();
    private final PlayerRecoveryState recovery = new PlayerRecoveryState();
    private final PlayerNetworkRecovery networkRecovery = new PlayerNetworkRecovery();
    private final PlayerContainerRecovery containerRecovery = new PlayerContainerRecovery();
    /**
     * Decoder names that the next createPlayer leaves out of codec selection. recoverDecoder adds
     * to it; manual retry, channel changes and closing clear it.
     */
    private final Set<String> failedDecoders = new HashSet<>();
    /**
     * The single scheduled recovery, if any. While it is set the video tick treats playback as not
     * presenting, recoverStreamConnection folds new requests into it, and cancelPendingRecovery
     * removes it from the handler.
     */
    private Runnable pendingRecovery;
    private Runnable videoTick;
    /**
     * Key code of a confirm key pressed while the catalogue had focus. Its ACTION_UP is swallowed
     * if that press opened the full-screen player.
     */
    private int webConfirmKey;
    /**
     * Key code that changed a live channel. Its ACTION_UP is swallowed so the release does not
     * reach the player view or the page.
     */
    private int zappingKey;
    private boolean vlcOpening;
    /**
     * Bumped for each external-player attempt and by closePlayer; a worker result whose generation
     * is stale is dropped.
     */
    private int vlcOpenGeneration;
    /**
     * Runs each second while a player exists and stops itself once player is null. For a managed
     * URI it stops playback when hasGrant is true but authorized is false, and starts a renewal
     * check when needsRenewal says so, no check is running and managedCheckAt has passed.
     */
    private final Runnable managedTick = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            String current = currentManagedURI();
            ManagedPlaylistPlayback playback = managedPlayback;
            if (current != null && playback != null && !managedBlocked) {
                if (playback.hasGrant(current) && !playback.authorized(current)) {
                    stopManagedPlayback("Der Kundenzugang konnte nicht rechtzeitig bestätigt werden. Bitte erneut versuchen.", "CUSTOMER_ACCESS_TIMEOUT");
                }
                if (!managedBlocked && playback.needsRenewal(current) && !managedCheckPending
                        && SystemClock.elapsedRealtime() >= managedCheckAt) {
                    checkManagedPlayback(current, false);
                }
            }
            progressHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Records progress every 5 seconds while a player exists. openPlayer starts it and closePlayer
     * removes it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            recordCurrent(false);
            if (player != null) progressHandler.postDelayed(this, 5_000L);
        }
    };

    /**
     * Reads two manifest meta-data flags. storeBuild switches billing on and leaves the update
     * manager and openPayment off. The phone layout is used only for the mobile package when it is
     * not flagged as a TV build, so the same code installed under the mobile package with tvBuild
     * true gets the TV layout.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ApplicationInfo appInfo;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception ignored) {
            appInfo = null;
        }
        Bundle metadata = appInfo == null ? null : appInfo.metaData;
        storeBuild = metadata != null && metadata.getBoolean("sytelor.storeBuild", false);
        mobile = getPackageName().equals("com.sytelor.cinema.mobile")
                && (metadata == null || !metadata.getBoolean("sytelor.tvBuild", false));
        // Phones draw edge to edge and, from API 33, route back gestures through handleBack; the
        // insets listener below supplies the padding that edge-to-edge drawing removes.
        if (mobile) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
            }
        } else {
            // TV builds hide status and navigation bars with the legacy immersive flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(9, 12, 17));
        setContentView(root);
        if (mobile) {
            // Pads for the display cutout and the keyboard at all times, and for system bars only
            // outside full-screen playback, so video covers the whole screen while playing.
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                int mask = WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime();
                Insets padding = insets.getInsets(
                        mobilePlaybackFullscreen() ? mask : mask | WindowInsetsCompat.Type.systemBars());
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                return insets;
            });
        }
        // Only TV builds that are not store builds get the update manager. Its host reports
        // whether the activity is in front and counts as playback the native player,
        // youtubePlayback, free live TV, the external home screen, a pending open, page playback
        // and the intro sound.
        if (!mobile && !storeBuild)
            updates = new TvUpdateManager(this, null, new TvUpdateManager.Host() {
                @Override public boolean foreground() { return activityVisible; }
                @Override public boolean playbackOpen() { return player != null || youtubePlayback != null
                        || freeLivePlayback != null || youtubeHomeOpen || nativeOpening || webPlaybackActive
                        || introSound != null; }
            });
        // Store builds forward each billing status to the page as the detail of a CustomEvent. The
        // status string is placed into the script as written, so it has to be a JSON value.
        if (storeBuild)
            playBilling = PlayBillingBridge.create(this, status -> {
                if (web != null) web.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('sytelor-play-billing',{detail:"
                                + status + "}))", null);
            });
        openLibrary();
    }

    boolean phoneLayout() { return mobile; }

    /**
     * True on phones while a browser full-screen view is shown or the native player covers the
     * screen instead of sitting in a preview.
     */
    private boolean mobilePlaybackFullscreen() {
        return mobile && (browserFullscreen != null || (playerView != null && !nativePreview));
    }

    /**
     * Hides the bars with swipe-to-reveal during full-screen playback and shows them otherwise,
     * then asks for insets again so root's padding listener recomputes for the new state. Does
     * nothing on TV, before root exists or while destroying.
     */
    private void updateMobileSystemBars() {
        if (!mobile || root == null || destroying) return;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        if (mobilePlaybackFullscreen()) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
        ViewCompat.requestApplyInsets(root);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The system can bring the bars back when focus changes or the device rotates, so
        // full-screen playback hides them again.
        if (focused && mobilePlaybackFullscreen()) updateMobileSystemBars();
    }

    @Override public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if (mobilePlaybackFullscreen()) updateMobileSystemBars();
    }

    /**
     * Removes a recovery panel and builds the WebView. A missing or broken WebView provider
     * surfaces as a RuntimeException or LinkageError from the constructor or settings; the
     * half-built view is disposed and the recovery panel offers another attempt.
     */
    private void openLibrary() {
        if (destroying || isFinishing()) return;
        if (startupPanel != null) {
            root.removeView(startupPanel);
            startupPanel = null;
        }
        try {
            createWebView();
        } catch (RuntimeException | LinkageError exception) {
            disposeWebView(web);
            showStartupRecovery("Die Mediathek konnte nicht gestartet werden. Bitte aktualisiere Android System WebView"
                    + " und die TV-Software in den TV-Einstellungen.");
        }
    }

    /**
     * Builds the catalogue WebView, installs the bridge and both clients, and loads the index page
     * with a query flag naming the layout. It overwrites web, so it must run on the main thread
     * only after any earlier WebView was disposed.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(9, 12, 17));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // The suffix marks requests as coming from this app's TV or phone layout.
        settings.setUserAgentString(settings.getUserAgentString()
                + (mobile ? " SytelorMobile/1.0" : " SytelorTV/1.0"));
        // Third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Two bridge instances: SytelorTV always, and SytelorMobile as well on mobile.
        // disposeWebView removes the same names.
        web.addJavascriptInterface(new Bridge(), "SytelorTV");
        if (mobile) web.addJavascriptInterface(new Bridge(), "SytelorMobile");

        web.setWebViewClient(new WebViewClient() {
            // Returns null for foreign hosts, which lets the WebView fetch them itself.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return resource(request);
            }

            // Checks run in order and the first match decides. The free-live entry opens native
            // playback. The support mail link is always consumed and opens a mail app only on a
            // main-frame user gesture. Two fixed legal pages open externally when they are HTTPS
            // with no user info or query. Any other URL stays in the WebView only if its host is
            // HOST; otherwise the navigation is dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (request.isForMainFrame() && FreeLiveRequest.entryURL(uri.toString())) {
                    openFreeLive();
                    return true;
                }
                // Only the address before any query part is compared, so a subject or body
                // parameter does not change the match.
                if ("mailto".equals(uri.getScheme())
                        && "support@mediathek.example".equals(uri.getSchemeSpecificPart().split("\\?", 2)[0])) {
                    if (request.isForMainFrame() && request.hasGesture()) {
                        try {
                            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                        } catch (ActivityNotFoundException exception) {
                            Toast.makeText(MainActivity.this,
                                    "Schreibe an support@mediathek.example. Es wurde keine Nachricht gesendet.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(uri.getScheme())
                        && uri.getUserInfo() == null && uri.getQuery() == null
                        && ("www.youtube.com".equals(uri.getHost()) && "/t/terms".equals(uri.getPath())
                        || "policies.google.com".equals(uri.getHost()) && "/privacy".equals(uri.getPath()))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(MainActivity.this,
                                "Die Hinweise kannst du im YouTube-Bereich öffnen.", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return !HOST.equals(uri.getHost());
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Asks the page's navigation script, if present, to set its initial focus, and
                // only for pages served from HOST.
                if (url.startsWith("https://" + HOST + "/")) {
                    view.evaluateJavascript("window.TVNavigation&&TVNavigation.initial()", null);
                }
            }

            // Returning true keeps the app alive after the renderer dies. For the main WebView,
            // pending opens are cancelled, the intro sound and player are torn down without
            // notifying the dead page, and the recovery panel is shown; any other WebView is just
            // disposed.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == web) {
                    openRequest.incrementAndGet();
                    nativeOpening = false;
                    webPlaybackActive = false;
                    releaseIntroSound();
                    disposeWebView(view);
                    closePlayer(false);
                    showStartupRecovery("Der Fernseher hat die Mediathek beendet. Du kannst sie erneut öffnen"
                            + " oder zuerst die TV-App aktualisieren. Deine Anmeldung und Playlist bleiben gespeichert.");
                } else {
                    disposeWebView(view);
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> value, FileChooserParams params) {
                // A callback still waiting from an earlier chooser is answered with null first,
                // since each callback must be resolved once. The picker result comes back in
                // onActivityResult under request code 21.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = value;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, 21);
                } catch (ActivityNotFoundException exception) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    Toast.makeText(MainActivity.this,
                            "Kein Dateibrowser vorhanden. Bitte M3U-Link oder Xtream verwenden.", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one browser full-screen view is shown; a second request is dismissed at
                // once.
                if (browserFullscreen != null) { callback.onCustomViewHidden(); return; }
                browserFullscreen = view;
                browserFullscreenCallback = callback;
                web.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                view.requestFocus();
                updateMobileSystemBars();
            }

            @Override public void onHideCustomView() { hideBrowserFullscreen(); }

            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Confirm dialogs are labelled for removal. Dismissing the dialog counts as
                // cancel, so the page's confirm always resolves.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Entfernen", (dialog, which) -> result.confirm())
                        .setNegativeButton("Abbrechen", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }
        });
        if (updates != null) updates.setWebView(web);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.loadUrl("https://" + HOST + "/index.html?" + (mobile ? "mobile=1" : "tv=1"));
        web.requestFocus();
    }

    /**
     * Clears web and the update manager's reference only when the view is the current one, then
     * detaches it, removes the bridge names and destroys it. Null does nothing, and runtime
     * failures during teardown are ignored so callers can continue.
     */
    private void disposeWebView(WebView view) {
        if (view == null) return;
        if (view == web) {
            web = null;
            if (updates != null) updates.setWebView(null);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        try {
            view.removeJavascriptInterface("SytelorTV");
            if (mobile) view.removeJavascriptInterface("SytelorMobile");
            view.destroy();
        } catch (RuntimeException ignored) { }
    }

    /**
     * Shows the full-screen recovery panel after the WebView was disposed. An open file chooser
     * callback is answered with null first, since its page is gone. Width is the screen minus 48
     * px, capped at 600 dp and at least 1; on a 1920 px screen at density 2 that gives min(1872,
     * 1200) = 1200 px.
     */
    private void showStartupRecovery(String message) {
        if (destroying || isFinishing()) return;
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        if (startupPanel != null) root.removeView(startupPanel);
        startupPanel = new LinearLayout(this);
        startupPanel.setOrientation(LinearLayout.VERTICAL);
        startupPanel.setPadding(36, 28, 36, 28);
        startupPanel.setBackgroundColor(Color.rgb(16, 24, 39));
        TextView title = new TextView(this);
        title.setText("Sytelor TV");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        startupPanel.addView(title);
        TextView body = new TextView(this);
        body.setText(message);
        body.setTextColor(Color.rgb(206, 218, 234));
        body.setTextSize(18);
        body.setPadding(0, 16, 0, 20);
        startupPanel.addView(body);
        Button open = new Button(this);
        open.setText("Mediathek erneut öffnen");
        open.setOnClickListener(view -> openLibrary());
        startupPanel.addView(open);
        // The update button exists only when an update manager was created.
        if (updates != null) {
            Button updateApp = new Button(this);
            updateApp.setText("TV-App aktualisieren");
            updateApp.setOnClickListener(view -> updates.check(true));
            startupPanel.addView(updateApp);
        }
        Button settings = new Button(this);
        settings.setText("TV-Einstellungen");
        settings.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, "Öffne die Einstellungen über die Fernbedienung.", Toast.LENGTH_LONG).show();
            }
        });
        startupPanel.addView(settings);
        int width = Math.max(1, Math.min(getResources().getDisplayMetrics().widthPixels - 48,
                (int) (600 * getResources().getDisplayMetrics().density)));
        root.addView(startupPanel, new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER));
        open.requestFocus();
    }

    /**
     * Fields are cleared before the callback runs, so a re-entrant onHideCustomView returns at the
     * early check. The WebView is shown and focused again and the system bars are restored.
     */
    private void hideBrowserFullscreen() {
        if (browserFullscreen == null) return;
        root.removeView(browserFullscreen);
        browserFullscreen = null;
        WebChromeClient.CustomViewCallback callback = browserFullscreenCallback;
        browserFullscreenCallback = null;
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
        }
        updateMobileSystemBars();
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Opens native free live TV; calls while it is already open do nothing. Other playback is
     * closed first without notifying the page, and an open in flight is cancelled. Its close
     * callback restores the WebView and puts focus on the page's free-live entry, and a
     * construction failure returns the update manager to idle.
     */
    private void openFreeLive() {
        if (destroying || isFinishing() || freeLivePlayback != null) return;
        releaseIntroSound();
        openRequest.incrementAndGet();
        nativeOpening = false;
        if (youtubePlayback != null) youtubePlayback.close(true);
        closePlayer(false);
        if (updates != null) updates.playbackStarted();
        try {
            freeLivePlayback = new FreeLivePlayback(this, root, () -> {
                freeLivePlayback = null;
                webPlaybackActive = false;
                if (destroying) return;
                if (web != null) {
                    web.setVisibility(View.VISIBLE);
                    web.requestFocus();
                    web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-native-closed'));"
                            + "var liveEntry=document.querySelector('.free-live-nav');"
                            + "if(liveEntry)liveEntry.focus()", null);
                }
                if (updates != null) updates.idleAgain();
            });
        } catch (IOException | RuntimeException exception) {
            freeLivePlayback = null;
            Toast.makeText(this, "Kostenloses Live-TV konnte nicht geöffnet werden. Bitte erneut versuchen.",
                    Toast.LENGTH_LONG).show();
            if (updates != null) updates.idleAgain();
        }
    }

    /**
     * Close callback for youtubePlayback: clears the field and the page-playback flag and, unless
     * the activity is being destroyed, tells the page and the update manager that playback ended.
     */
    private void youtubeClosed() {
        youtubePlayback = null;
        webPlaybackActive = false;
        if (destroying) return;
        if (web != null) {
            web.requestFocus();
            web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-youtube-closed'))", null);
        }
        if (updates != null) updates.idleAgain();
    }

    /**
     * Plays the start sound from assets only while visible, with no player and with a WebView
     * present. Each listener compares the MediaPlayer it received with introSound, so a sound
     * released or replaced before preparation finished never starts. Any failure releases it. The
     * asset descriptor may be closed once setDataSource returns.
     */
    private void startIntroSound() {
        releaseIntroSound();
        if (!activityVisible || player != null || web == null) return;
        try (AssetFileDescriptor fd = getAssets().openFd("sytelor-start.mp3")) {
            MediaPlayer audio = new MediaPlayer();
            introSound = audio;
            audio.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            audio.setVolume(0.55f, 0.55f);
            audio.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            audio.setOnPreparedListener(ready -> {
                if (introSound != ready || !activityVisible || player != null) return;
                try { ready.start(); } catch (RuntimeException exception) { releaseIntroSound(); }
            });
            audio.setOnCompletionListener(done -> {
                if (introSound == done) releaseIntroSound();
            });
            audio.setOnErrorListener((broken, what, extra) -> {
                if (introSound == broken) releaseIntroSound();
                return true;
            });
            audio.prepareAsync();
        } catch (Exception exception) {
            releaseIntroSound();
        }
    }

    /**
     * The field is cleared before release, so listener callbacks already queued see a different
     * instance and do nothing. Errors during release are ignored.
     */
    private void releaseIntroSound() {
        MediaPlayer audio = introSound;
        introSound = null;
        if (audio == null) return;
        try {
            audio.setOnPreparedListener(null);
            audio.setOnCompletionListener(null);
            audio.setOnErrorListener(null);
            audio.release();
        } catch (Exception ignored) { }
    }

    private boolean validHTTP(String value) {
        try {
            URL url = new URL(value);
            return (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
                    && !url.getHost().isEmpty() && url.getUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Serves the app's own pages. "/native/catalog" proxies a provider URL; any other path must be
     * one segment of letters, digits, dot, underscore or dash, so "/app.js" maps to the asset
     * "app.js" while "/img/a.png" gets 404. "/" or no path means "/index.html". The MIME type
     * follows the extension with text/html as default, and a missing asset becomes a JSON 404.
     */
    private WebResourceResponse resource(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!HOST.equals(uri.getHost())) return null;
        try {
            if ("/native/catalog".equals(uri.getPath())) return catalog(uri.getQueryParameter("url"));
            String path = uri.getPath();
            if (path == null || path.equals("/")) path = "/index.html";
            if (path.contains("..") || !path.matches("/[a-zA-Z0-9._-]+")) {
                return error(404, "Datei nicht gefunden.");
            }
            String mime = path.endsWith(".js") ? "text/javascript"
                    : path.endsWith(".css") ? "text/css"
                    : path.endsWith(".webp") ? "image/webp"
                    : path.endsWith(".png") ? "image/png" : "text/html";
            return new WebResourceResponse(mime, "UTF-8", 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    getAssets().open(path.substring(1)));
        } catch (Exception ignored) {
            return error(404, "Datei nicht gefunden.");
        }
    }

    /**
     * Fetches a provider catalogue from the device for the page. Redirects are followed by hand,
     * up to 6, and each target is validated again; after 6 redirects in a row the connection is
     * null and the answer is "too many redirects". A final non-2xx status becomes a 502 naming the
     * status. The body is streamed through as text/plain, and closing that stream disconnects the
     * connection.
     */
    private WebResourceResponse catalog(String address) {
        if (!validHTTP(address)) {
            return error(400, "Bitte eine gültige HTTP- oder HTTPS-Adresse eingeben.");
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            for (int redirect = 0; redirect < 6; redirect++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(45_000);
                connection.setRequestProperty("User-Agent", mobile ? "SytelorMobile/1.0" : "SytelorTV/1.0");
                connection.setRequestProperty("Accept", "application/json, audio/x-mpegurl, text/plain, */*");
                connection.setRequestProperty("Accept-Encoding", "identity");
                int code = connection.getResponseCode();
                // Only these statuses count as redirects; any other code ends the loop with the
                // connection still open.
                if (!Arrays.asList(301, 302, 303, 307, 308).contains(code)) break;
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                if (location == null) throw new IOException();
                // A relative Location is resolved against the current URL, so "/list" stays on the
                // host that sent the redirect.
                url = new URL(url, location);
                if (!validHTTP(url.toString())) throw new IOException();
            }
            if (connection == null) {
                return error(502, "Zu viele Weiterleitungen beim Anbieter.");
            }
            // HttpURLConnection keeps the status it already read, so this is the one from the last
            // hop.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                connection.disconnect();
                return error(502, "Der Anbieter antwortet mit HTTP " + code + ". Bitte Zugang und Adresse prüfen.");
            }
            HttpURLConnection finalConnection = connection;
            InputStream body = new FilterInputStream(connection.getInputStream()) {
                @Override public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        finalConnection.disconnect();
                    }
                }
            };
            return new WebResourceResponse("text/plain", "UTF-8", 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), body);
        } catch (Exception ignored) {
            // Any failure, including an invalid redirect target, a timeout or a missing Location
            // header, becomes a 502 with a reachability message.
            if (connection != null) connection.disconnect();
            return error(502, "Der Anbieter ist vom Gerät aus nicht erreichbar. Adresse und Internetverbindung prüfen.");
        }
    }

    /**
     * quote() escapes the message, so quotes and umlauts in the German text still give valid JSON.
     */
    private WebResourceResponse error(int code, String message) {
        String body = "{\"error\":" + JSONObject.quote(message) + "}";
        return new WebResourceResponse("application/json", "UTF-8", code, "Request failed",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Starts native playback for a command from playQueue, closing the previous player without
     * telling the page. Multiview commands get their own overlay and return early. Otherwise
     * progress ownership and the managed access resolver are set before createPlayer, since the
     * data source factory takes managedPlayback when the player is built. Any failure while
     * building the queue closes the player again.
     */
    private void openPlayer(JSONObject command, boolean demo) {
        externalVlcItem = null;
        if (updates != null) updates.playbackStarted();
        releaseIntroSound();
        closePlayer(false);
        playbackPreferences = command.optJSONObject("preferences");
        // The WebView is hidden while multiview runs. Its close callback shows the page again and
        // notifies it, and a construction failure restores visibility and sends the same closed
        // event.
        if (command.optBoolean("multiview")) {
            try {
                web.setVisibility(View.INVISIBLE);
                multiview = new MultiviewPlayback(this, root, command, () -> {
                    multiview = null;
                    webPlaybackActive = false;
                    if (web != null) {
                        web.setVisibility(View.VISIBLE);
                        focusCatalogue();
                        web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-native-closed'))", null);
                    }
                    if (updates != null) updates.idleAgain();
                });
            } catch (Exception error) {
                if (web != null) web.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Multiview konnte nicht gestartet werden. Bitte erneut versuchen.",
                        Toast.LENGTH_LONG).show();
                if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-native-closed'))", null);
            }
            return;
        }
        demoSession = demo;
        progressOwner = command.optString("accountId");
        progressScope = command.optString("progressScope", progressOwner);
        // The scope must be the owner itself, or the owner followed by a bar and a 36-character
        // lowercase hex-and-dash id; the owner is quoted so its characters match literally. With
        // owner "b", a scope starting "a|" falls back to "b".
        if (!progressScope.equals(progressOwner)
                && !progressScope.matches(Pattern.quote(progressOwner) + "\\|[a-f0-9-]{36}")) {
            progressScope = progressOwner;
        }
        resumeVideo = false;
        durations.clear();
        managedPlayback = new ManagedPlaylistPlayback(command.optString("accountToken"), progressOwner);
        managedBlocked = false;
        managedCheckPending = false;
        managedCheckAt = 0L;
        // Keeps the screen on during playback; closePlayer clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerView = new PlayerView(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setControllerAutoShow(true);
        playerView.setControllerShowTimeoutMs(5000);
        playerView.setShowSubtitleButton(true);
        playerView.setShowNextButton(true);
        playerView.setShowPreviousButton(true);
        // Widget focus stays in the web catalogue while the player is shown as a preview.
        playerView.setFocusable(false);
        playerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        root.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Phones never start in preview. On TV an invalid preview descriptor falls back to full
        // screen.
        JSONObject initialPreview = mobile ? null : command.optJSONObject("previewRect");
        try { applyPreviewRect(initialPreview); } catch (Exception error) { applyPreviewRect(null); }
        if (mobile) {
            // Phones start in landscape and gain the overlay bar.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            addMobileControls();
            updateMobileSystemBars();
        }
        createPlayer();
        applyPlaybackPreferences();

        try {
            JSONArray source = command.getJSONArray("items");
            // startIndex is clamped into the array, so 5 items with startIndex 7 give 4. With
            // autoplay false only that item is queued and played at index 0. An empty array yields
            // index 0, items.get fails, and the catch closes the player.
            int index = Math.max(0, Math.min(command.optInt("startIndex"), source.length() - 1));
            boolean wholeQueue = command.optBoolean("autoplay", true);
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                if (wholeQueue || i == index) {
                    JSONObject entry = source.getJSONObject(i);
                    JSONObject progress = new JSONObject();
                    // Only these catalogue keys are copied into the progress JSON kept in the
                    // item's extras; isLive, record and emitPlaybackState read it back.
                    for (String key : Arrays.asList("ref", "name", "kind", "seriesRef", "seriesName", "season", "episode", "year")) {
                        if (entry.has(key)) progress.put(key, entry.get(key));
                    }
                    Bundle extras = new Bundle();
                    extras.putString("progress", progress.toString());
                    MediaItem.Builder item = streamItem(entry).setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(entry.optString("name"))
                            .setExtras(extras).build());
                    items.add(item.build());
                }
            }
            int playIndex = wholeQueue ? index : 0;
            // Live items start at the default live position; others start at startPosition
            // seconds, so 12.5 becomes 12500 ms and negative values become 0.
            long resumeMs = isLive(items.get(playIndex)) ? C.TIME_UNSET
                    : Math.max(0, (long) (command.optDouble("startPosition", 0) * 1000));
            // Seeds recovery with the starting item and position, so an early failure resumes
            // where playback began.
            recovery.beginItem(items.get(playIndex).mediaId);
            recovery.rememberPosition(resumeMs);
            player.setRepeatMode(command.optBoolean("repeatQueue") ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            player.setMediaItems(items, playIndex, resumeMs);
            desiredPlaying = true;
            player.prepare();
            player.play();
            // In preview the catalogue keeps focus; full screen focuses the player.
            if (nativePreview) focusCatalogue(); else playerView.requestFocus();
            progressHandler.postDelayed(progressTick, 5_000);
            progressHandler.postDelayed(managedTick, 1_000);
            // Live starts hide the controller so up and down can change channels, and show the
            // channel name briefly.
            if (isLive(items.get(playIndex))) {
                playerView.setControllerAutoShow(false);
                playerView.hideController();
                showLiveChannelLabel(items.get(playIndex).mediaMetadata.title);
            }
        } catch (Exception error) {
            closePlayer();
        }
    }

    /**
     * Applies language preferences to the current player. Without preferences, audio prefers "de"
     * and subtitles are off. "original" sets no preferred audio language and leaves the choice to
     * the default selector; "off" clears text preferences and disables the text track type.
     */
    private void applyPlaybackPreferences() {
        if (player == null) return;
        String audioLanguage = playbackPreferences == null ? "de"
                : playbackPreferences.optString("audioLanguage", "de");
        String subtitleLanguage = playbackPreferences == null ? "off"
                : playbackPreferences.optString("subtitleLanguage", "off");
        TrackSelectionParameters parameters = player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("original".equals(audioLanguage) ? new String[0] : new String[]{audioLanguage})
                .setPreferredTextLanguages("off".equals(subtitleLanguage) ? new String[0] : new String[]{subtitleLanguage})
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, "off".equals(subtitleLanguage))
                .build();
        player.setTrackSelectionParameters(parameters);
    }

    /**
     * Sends a state object to the page as the detail of the playback-state event; nothing happens
     * without a WebView.
     */
    private void emitExclusiveState(JSONObject state) {
        if (web != null) web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('sytelor-playback-state',{detail:"
                        + state.toString() + "}))", null);
    }

    /**
     * Starts from the item's progress JSON and adds title, position and duration in seconds, and
     * paused and ready flags: 61500 ms becomes 61.5 and an unknown duration 0. Ready needs
     * STATE_READY with no pending error. Failures are ignored.
     */
    private void emitPlaybackState() {
        if (player == null) return;
        try {
            JSONObject state = new JSONObject();
            MediaItem item = player.getCurrentMediaItem();
            if (item != null && item.mediaMetadata.extras != null) {
                String progress = item.mediaMetadata.extras.getString("progress");
                if (progress != null) state = new JSONObject(progress);
            }
            state.put("title", item == null ? "" : String.valueOf(item.mediaMetadata.title));
            state.put("position", Math.max(0, player.getCurrentPosition()) / 1000.0);
            state.put("duration", player.getDuration() > 0 ? player.getDuration() / 1000.0 : 0.0);
            state.put("paused", !player.getPlayWhenReady());
            state.put("ready", player.getPlaybackState() == Player.STATE_READY && player.getPlayerError() == null);
            emitExclusiveState(state);
        } catch (Exception ignored) { }
    }

    /**
     * Posted so it runs after the current layout changes, and rechecks its conditions then: it
     * does nothing if the WebView was replaced or hidden, or the player went full screen in the
     * meantime. restoreFocus lets the page put its own focus back.
     */
    private void focusCatalogue() {
        WebView view = web;
        if (view == null) return;
        view.post(() -> {
            if (destroying || web != view || view.getVisibility() != View.VISIBLE
                    || playerView != null && !nativePreview) return;
            if (!view.hasFocus()) view.requestFocus();
            view.evaluateJavascript("window.TVNavigation&&TVNavigation.restoreFocus()", null);
        });
    }

    /**
     * Null switches to full screen: the player gets the controller and focus and the WebView
     * becomes invisible. A descriptor places the player inside the page's rectangle, converted
     * from CSS to view pixels by PlayerPreviewBounds, whose result is read as left, top, width and
     * height relative to the WebView. In preview the WebView keeps focus and the player shows no
     * controller.
     */
    private void applyPreviewRect(JSONObject descriptor) {
        if (playerView == null || web == null) return;
        if (descriptor == null) {
            nativePreview = false;
            previewObscured = false;
            previewRect = null;
            playerView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            playerView.setUseController(true);
            playerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            playerView.setFocusable(true);
            web.setVisibility(View.INVISIBLE);
            playerView.requestFocus();
            return;
        }
        int[] bounds = PlayerPreviewBounds.fromCss(descriptor.optDouble("x"), descriptor.optDouble("y"),
                descriptor.optDouble("width"), descriptor.optDouble("height"),
                descriptor.optDouble("viewportWidth"), descriptor.optDouble("viewportHeight"),
                web.getWidth(), web.getHeight());
        nativePreview = true;
        previewRect = descriptor;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(bounds[2], bounds[3]);
        layout.leftMargin = web.getLeft() + bounds[0];
        layout.topMargin = web.getTop() + bounds[1];
        playerView.setLayoutParams(layout);
        playerView.setUseController(false);
        playerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        playerView.setFocusable(false);
        web.setVisibility(View.VISIBLE);
        if (!web.hasFocus()) focusCatalogue();
        // The preview stays invisible while the page hides it, while access is blocked or while
        // the player holds an error; onPlaybackStateChanged shows it again on READY.
        previewObscured = descriptor.optBoolean("hidden");
        playerView.setVisibility(previewObscured || managedBlocked
                || player != null && player.getPlayerError() != null ? View.INVISIBLE : View.VISIBLE);
        // In preview every touch is consumed, and lifting a finger asks the page to switch its
        // preview to full screen.
        playerView.setOnTouchListener((view, event) -> {
            if (!nativePreview) return false;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                web.evaluateJavascript("window.HVCatalogPreview&&HVCatalogPreview.fullscreen()", null);
            }
            return true;
        });
    }

    /**
     * Reports recovery text or an error to the page while in preview; an empty message clears it.
     * quote() turns the text into a JavaScript string literal.
     */
    private void previewStatus(String message, boolean showError) {
        if (web == null || !nativePreview) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-preview-status',{detail:{message:"
                + JSONObject.quote(message) + ",error:" + showError + "}}))", null);
    }

    /**
     * Builds a new player for playerView. The denied-decoder set is copied, so names added later
     * only affect the next player. Compatibility modes switch off asynchronous codec queueing and,
     * on TV, ignore MP4 edit lists and relax TS keyframe detection. The data source factory passes
     * each URI through managedPlayback. videoTick and the listener are bound to this instance and
     * ignore events once player points elsewhere.
     */
    private void createPlayer() {
        Set<String> deniedDecoders = new HashSet<>(failedDecoders);
        MediaCodecSelector safeSelector = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            List<MediaCodecInfo> infos = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(
                    mimeType, requiresSecureDecoder, requiresTunnelingDecoder));
            infos.removeIf(info -> deniedDecoders.contains(info.name));
            return infos;
        };
        // Decoder fallback lets the library try the next listed decoder when one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(safeSelector);
        if (recovery.compatibilityMode()) {
            renderers.forceDisableMediaCodecAsynchronousQueueing();
        }
        // Buffer sizes come from PlayerBufferPolicy. The byte target uses the memory class, or 128
        // when no ActivityManager is available, together with the low-RAM flag; the back buffer is
        // off.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(PlayerBufferPolicy.MIN_BUFFER_MS, PlayerBufferPolicy.MAX_BUFFER_MS,
                        PlayerBufferPolicy.START_BUFFER_MS, PlayerBufferPolicy.REBUFFER_MS)
                .setTargetBufferBytes(PlayerBufferPolicy.targetBytes(
                        activityManager == null ? 128 : activityManager.getMemoryClass(),
                        activityManager != null && activityManager.isLowRamDevice()))
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false)
                .build();
        // Redirects between http and https are followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(mobile ? "SytelorMobile/1.0" : "SytelorTV/1.2.2")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000).setReadTimeoutMs(30_000);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        if (!mobile && containerRecovery.compatibilityMode()) {
            extractorsFactory
                    .setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
                    .setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
                    .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                            | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        }
        // Rewind and fast-forward keys use these 10 second increments through seekBack and
        // seekForward.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderers)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new ResolvingDataSource.Factory(httpFactory, managedPlayback), extractorsFactory))
                .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000);
        if (!mobile) {
            // On TV each rebuffer moves the live target offset 2.5 seconds further behind the live
            // edge.
            builder.setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder()
                    .setTargetLiveOffsetIncrementOnRebufferMs(2_500)
                    .build());
        }
        ExoPlayer created = builder.build();
        player = created;
        // Passing true lets the player handle audio focus, so other audio taking focus pauses it.
        created.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        playerView.setPlayer(created);
        // The watchdogs belong to this player instance and are dropped with it; the frame listener
        // feeds the time of each rendered frame to the video watchdog.
        PlayerVideoWatchdog watchdog = new PlayerVideoWatchdog();
        PlayerLiveBufferWatchdog liveBufferWatchdog = new PlayerLiveBufferWatchdog();
        created.setVideoFrameMetadataListener(new VideoFrameMetadataListener() {
            @Override public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs,
                    Format format, MediaFormat mediaFormat) {
                watchdog.onFrame(SystemClock.elapsedRealtime());
            }
        });
        // A restart creates a new tick, so the previous one is removed to keep only one running.
        if (videoTick != null) progressHandler.removeCallbacks(videoTick);
        videoTick = new Runnable() {
            @Override public void run() {
                if (player != created) return;
                Format videoFormat = created.getVideoFormat();
                long position = created.getCurrentPosition();
                long duration = created.getDuration();
                // presenting means the user wants playback, the activity is visible, nothing
                // suppresses it and no recovery, block or error panel is active; the watchdogs
                // judge stalls only then.
                boolean presenting = activityVisible && desiredPlaying && created.getPlayWhenReady()
                        && created.getCurrentMediaItem() != null
                        && created.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE
                        && !managedBlocked && pendingRecovery == null && errorPanel == null;
                boolean buffering = created.getPlaybackState() == Player.STATE_BUFFERING;
                long now = SystemClock.elapsedRealtime();
                // On TV the container observer sees actual progress, and recovery remembers the
                // playing position that later restarts resume from.
                if (!mobile) {
                    containerRecovery.observe(now, presenting && created.isPlaying(), position);
                    if (created.isPlaying()) recovery.rememberPosition(position);
                }
                // On TV a connection that keeps buffering while presenting is restarted. When
                // networkRecovery allows no further reconnect, the player pauses, desiredPlaying
                // drops and a live or on-demand error is shown. A pending return to the catalogue
                // suspends this check.
                if (!mobile && networkRecovery.shouldReconnect(now,
                        presenting && !catalogueReturnPending, buffering, created.isPlaying(),
                        created.getTotalBufferedDuration())) {
                    recordCurrent(false);
                    if (!recoverStreamConnection(created)) {
                        desiredPlaying = false;
                        resumeVideo = false;
                        created.pause();
                        boolean live = isLive(created.getCurrentMediaItem());
                        showPlayerError(live
                                ? "Der Sender liefert gerade keine abspielbaren Daten. Du kannst die Verbindung erneut starten."
                                : "Die Quelle liefert gerade keine abspielbaren Daten. Du kannst an derselben Stelle fortsetzen.",
                                live ? "LIVE_BUFFER_TIMEOUT" : "NETWORK_BUFFER_TIMEOUT");
                    }
                } else if (mobile && liveBufferWatchdog.shouldRecover(now,
                        presenting && isLive(created.getCurrentMediaItem()), buffering)) {
                    // Phones instead watch live buffering and restart through recoverLiveBuffer;
                    // if that replaced the player, this tick belongs to a released one and stops.
                    liveBufferWatchdog.reset();
                    recoverLiveBuffer(created);
                    if (player != created) return;
                }
                // Frozen-picture detection counts only real video: formats reporting more than 0
                // but less than 1 fps are excluded, as is the last 20 seconds of a finite item.
                // With duration 600000 and position 585000 only 15000 ms remain, so watching is
                // false.
                boolean watching = activityVisible && desiredPlaying && created.isPlaying()
                        && videoFormat != null && !(videoFormat.frameRate > 0f && videoFormat.frameRate < 1f)
                        && !managedBlocked && pendingRecovery == null && errorPanel == null
                        && (duration <= 0 || duration - position > 20_000);
                if (watchdog.shouldRecover(now, position, watching)) {
                    long resumePosition = watchdog.resumePosition();
                    watchdog.reset();
                    recoverFrozenVideo(created, resumePosition);
                }
                if (player == created) progressHandler.postDelayed(this, 1_000);
            }
        };
        progressHandler.postDelayed(videoTick, 1_000);
        created.addListener(new Player.Listener() {
            // Records progress, then tries recoveries in order: live-window reseek, decoder
            // switch, container reread and, on TV for retryable errors, a reconnect. The first
            // that accepts handles the error; otherwise the error panel is shown. Non-retryable
            // errors first cancel a scheduled recovery so it cannot restart over the new error.
            @Override public void onPlayerError(PlaybackException error) {
                if (player != created) return;
                recordCurrent(false);
                boolean retryable = !mobile && retryableStreamError(error);
                if (!retryable) cancelPendingRecovery();
                if (!recoverLiveWindow(error, created) && !recoverDecoder(error, created)
                        && !recoverContainerRead(error, created)
                        && !(retryable && recoverStreamConnection(created))) {
                    showPlayerError(playerErrorMessage(error), playerErrorCode(error));
                }
            }

            // Any jump resets stall observation, and on TV a seek becomes the new resume position.
            // An automatic move to the next item records the finished one as completed, with the
            // duration cached for it.
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                if (player != created) return;
                watchdog.reset();
                liveBufferWatchdog.reset();
                if (!mobile) {
                    networkRecovery.resetObservation();
                    containerRecovery.resetObservation();
                    if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                        recovery.rememberPosition(newPosition.positionMs);
                    }
                }
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && oldPosition.mediaItem != null) {
                    record(oldPosition.mediaItem, oldPosition.positionMs,
                            durations.getOrDefault(oldPosition.mediaItem.mediaId, 0L), true);
                }
            }

            @Override public void onTracksChanged(Tracks tracks) {
                if (player == created) watchdog.reset();
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (player != created) return;
                if (state != Player.STATE_BUFFERING) liveBufferWatchdog.reset();
                // READY clears recovery text and preview status, shows the view unless the page
                // hides the preview, and records progress. ENDED records the item as completed.
                if (state == Player.STATE_READY) {
                    playerView.setCustomErrorMessage(null);
                    playerView.setVisibility(previewObscured ? View.INVISIBLE : View.VISIBLE);
                    previewStatus("", false);
                    recordCurrent(false);
                }
                if (state == Player.STATE_ENDED) recordCurrent(true);
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (player == created) recordCurrent(false);
            }

            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (player != created) return;
                if (!playWhenReady) liveBufferWatchdog.reset();
                // Only user-request changes update desiredPlaying. The app's own play() and
                // pause() calls count as such, while audio focus loss or an audio output change
                // does not.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                    desiredPlaying = playWhenReady;
                }
            }

            @Override public void onPlaybackSuppressionReasonChanged(int reason) {
                if (player == created && reason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                    liveBufferWatchdog.reset();
                }
            }

            // A new item starts fresh per-item recovery budgets, sets the title shown in the error
            // panel and updates the phone bar.
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (player != created || item == null) return;
                watchdog.reset();
                liveBufferWatchdog.reset();
                if (!mobile) {
                    networkRecovery.beginItem(item.mediaId);
                    containerRecovery.beginItem(item.mediaId);
                }
                lastTitle = String.valueOf(item.mediaMetadata.title);
                recovery.beginItem(item.mediaId);
                updateMobileControls(item);
            }
        });
    }

    /**
     * On TV, rereads a malformed on-demand container at the same position. Access failures and
     * HTTP status errors within 16 levels of the cause chain are left to other handling. A
     * non-seekable item is recovered only when the resume position is 0. containerRecovery decides
     * whether another attempt is allowed; the restart runs after 750 ms and shows the error
     * instead if the user left or paused in between.
     */
    private boolean recoverContainerRead(PlaybackException error, ExoPlayer failed) {
        if (mobile || error.errorCode != PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || !activityVisible || !desiredPlaying
                || managedBlocked || catalogueReturnPending || failed.getCurrentMediaItem() == null
                || isLive(failed.getCurrentMediaItem())) return false;

        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            if (cause instanceof ManagedPlaylistPlayback.AccessException
                    || cause instanceof HttpDataSource.InvalidResponseCodeException) return false;
        }
        long resumePosition = recovery.resumePosition(failed.getCurrentPosition());
        if (resumePosition > 0L && !failed.isCurrentMediaItemSeekable()) return false;
        if (!containerRecovery.tryRecovery(resumePosition)) return false;

        String message = containerRecovery.compatibilityMode()
                ? "Videodaten werden im Kompatibilitätsmodus neu eingelesen …"
                : "Videodaten werden an derselben Stelle neu geladen …";
        playerView.setCustomErrorMessage(message);
        pendingRecovery = () -> {
            pendingRecovery = null;
            if (player != failed || managedBlocked) return;
            if (!activityVisible || !desiredPlaying || catalogueReturnPending) {
                showPlayerError(playerErrorMessage(error), playerErrorCode(error));
                return;
            }
            restartPlayback(true, resumePosition);
        };
        progressHandler.postDelayed(pendingRecovery, 750L);
        return true;
    }

    /**
     * The first matching cause decides: access, TLS and protocol errors never retry, and an HTTP
     * status is judged by PlayerNetworkRecovery.canRetryHttpStatus. With no such cause, only
     * connection failure and connection timeout retry.
     */
    private boolean retryableStreamError(PlaybackException error) {
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            if (cause instanceof ManagedPlaylistPlayback.AccessException
                    || cause instanceof SSLException
                    || cause instanceof ProtocolException) return false;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return PlayerNetworkRecovery.canRetryHttpStatus(
                        ((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
            }
        }
        return error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    }

    /**
     * Schedules a reconnect after networkRecovery's delay and returns true, or returns false when
     * conditions forbid it or the delay is negative. Any recovery already scheduled absorbs the
     * request. When the reconnect runs with no error and the player no longer buffering, the
     * stream recovered by itself, so only the messages are cleared.
     */
    private boolean recoverStreamConnection(ExoPlayer failed) {
        if (!activityVisible || !desiredPlaying || managedBlocked
                || catalogueReturnPending || failed.getCurrentMediaItem() == null) return false;
        if (pendingRecovery != null) return true;
        long delay = networkRecovery.nextDelayMs();
        if (delay < 0) return false;
        String message = isLive(failed.getCurrentMediaItem())
                ? "Live-Verbindung wird wiederhergestellt …"
                : "Stream wird an derselben Stelle wieder verbunden …";
        playerView.setCustomErrorMessage(message);
        previewStatus(message, false);
        pendingRecovery = () -> {
            pendingRecovery = null;
            if (player != failed || managedBlocked) return;
            PlaybackException currentError = failed.getPlayerError();
            if (!activityVisible || !desiredPlaying || catalogueReturnPending
                    || currentError == null && failed.getPlaybackState() != Player.STATE_BUFFERING) {
                if (currentError != null) {
                    showPlayerError(playerErrorMessage(currentError), playerErrorCode(currentError));
                } else {
                    playerView.setCustomErrorMessage(null);
                    previewStatus("", false);
                }
                return;
            }
            networkRecovery.reconnecting();
            restartPlayback(true);
        };
        progressHandler.postDelayed(pendingRecovery, delay);
        return true;
    }

    private void cancelPendingRecovery() {
        if (pendingRecovery == null) return;
        progressHandler.removeCallbacks(pendingRecovery);
        pendingRecovery = null;
    }

    /**
     * Phone path for a live stream stuck buffering: restarts at once while recovery allows it,
     * otherwise pauses, clears desiredPlaying and shows a live timeout error.
     */
    private void recoverLiveBuffer(ExoPlayer failed) {
        if (!recovery.tryLiveBufferRecovery()) {
            desiredPlaying = false;
            resumeVideo = false;
            failed.pause();
            showPlayerError("Der Live-Sender liefert länger keine abspielbaren Daten. Zwei Neuverbindungen"
                    + " haben nicht geholfen. Prüfe einen anderen Sender oder die Verbindung und versuche es erneut.",
                    "LIVE_BUFFER_TIMEOUT");
            return;
        }
        playerView.setCustomErrorMessage("Live-Verbindung wird wiederhergestellt …");
        previewStatus("Live-Verbindung wird wiederhergestellt …", false);
        restartPlayback(true);
    }

    /**
     * Records progress, then restarts at the watchdog's position after 250 ms while recovery
     * allows it; otherwise pauses and shows a frozen-picture error that keeps the position.
     */
    private void recoverFrozenVideo(ExoPlayer failed, long resumePosition) {
        recordCurrent(false);
        if (!recovery.tryVideoStallRecovery()) {
            desiredPlaying = false;
            resumeVideo = false;
            failed.pause();
            showPlayerError("Das Bild wird nicht mehr ausgegeben. Deine Abspielposition ist gespeichert."
                    + " Du kannst an dieser Stelle erneut starten oder eine andere Fassung versuchen.", "VIDEO_FRAME_STALL");
            return;
        }
        playerView.setCustomErrorMessage("Bildwiedergabe wird an derselben Stelle wiederhergestellt …");
        pendingRecovery = () -> {
            pendingRecovery = null;
            if (player != failed || managedBlocked) return;
            restartPlayback(true, resumePosition);
        };
        progressHandler.postDelayed(pendingRecovery, 250L);
    }

    /**
     * A live stream that fell behind its window is moved to the default live position and prepared
     * again on the same player, as long as the user wants playback and recovery allows it.
     */
    private boolean recoverLiveWindow(PlaybackException error, ExoPlayer failed) {
        if (error.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || !isLive(failed.getCurrentMediaItem()) || !desiredPlaying
                || !recovery.tryLiveWindowRecovery()) return false;
        failed.seekToDefaultPosition();
        failed.prepare();
        failed.setPlayWhenReady(true);
        return true;
    }

    /**
     * Takes the failing codec from the first decoder exception in the cause chain. An alternative
     * exists when another decoder for the same MIME type and security, not already denied,
     * supports the failing format, or supports anything when the format is unknown. Only then is
     * the failed codec denied for the rebuilt player, so if decoder A fails and B can play the
     * format, the restart uses B.
     */
    private boolean recoverDecoder(PlaybackException error, ExoPlayer failed) {
        if (error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED
                && error.errorCode != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) return false;
        MediaCodecInfo failedCodec = null;
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            if (cause instanceof MediaCodecDecoderException) {
                failedCodec = ((MediaCodecDecoderException) cause).codecInfo;
                break;
            }
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                failedCodec = ((MediaCodecRenderer.DecoderInitializationException) cause).codecInfo;
                break;
            }
        }
        boolean alternative = false;
        if (failedCodec != null) {
            try {
                Format format = error instanceof ExoPlaybackException
                        ? ((ExoPlaybackException) error).rendererFormat : null;
                for (MediaCodecInfo candidate : MediaCodecSelector.DEFAULT.getDecoderInfos(
                        failedCodec.mimeType, failedCodec.secure, false)) {
                    if (!candidate.name.equals(failedCodec.name)
                            && !failedDecoders.contains(candidate.name)
                            && (format == null || decoderSupportsFormat(candidate, format))) {
                        alternative = true;
                        break;
                    }
                }
            } catch (Exception ignored) { alternative = false; }
        }
        // recovery.tryAutomaticRecovery decides based on whether an alternative exists; a refusal
        // leaves the error to the panel.
        if (!recovery.tryAutomaticRecovery(alternative)) return false;
        if (alternative) failedDecoders.add(failedCodec.name);
        playerView.setCustomErrorMessage("Wiedergabe wird an derselben Stelle wiederhergestellt …");
        pendingRecovery = () -> {
            pendingRecovery = null;
            if (player == failed) restartPlayback(true);
        };
        progressHandler.postDelayed(pendingRecovery, 250L);
        return true;
    }

    private void restartPlayback(boolean automatic) {
        restartPlayback(automatic, C.TIME_UNSET);
    }

    /**
     * Calls MediaCodecInfo.isFormatSupported by reflection. It tries the form that takes a Context
     * first and falls back to the single-argument form when the library lacks it.
     */
    private boolean decoderSupportsFormat(MediaCodecInfo info, Format format) throws ReflectiveOperationException {
        try {
            return (boolean) MediaCodecInfo.class
                    .getMethod("isFormatSupported", Context.class, Format.class)
                    .invoke(info, this, format);
        } catch (NoSuchMethodException ignored) {
            return (boolean) MediaCodecInfo.class
                    .getMethod("isFormatSupported", Format.class)
                    .invoke(info, format);
        }
    }

    /**
     * Rebuilds the player with the same queue, index, tracks, speed, volume and repeat mode. A
     * manual restart also drops the managed authorization of the current URI, clears the block and
     * resets the TV retry budgets, and it always plays; an automatic restart keeps desiredPlaying.
     */
    private void restartPlayback(boolean automatic, long explicitResumePosition) {
        ExoPlayer old = player;
        if (old == null) return;
        if (!automatic) {
            String current = currentManagedURI();
            if (current != null && managedPlayback != null) managedPlayback.invalidate(current);
            managedBlocked = false;
            managedCheckAt = 0L;
            if (!mobile) {
                networkRecovery.retryManually();
                containerRecovery.retryManually();
            }
        }
        try {
            List<MediaItem> items = new ArrayList<>();
            for (int index = 0; index < old.getMediaItemCount(); index++) {
                items.add(old.getMediaItemAt(index));
            }
            if (items.isEmpty()) return;
            int currentIndex = old.getCurrentMediaItemIndex();
            boolean live = isLive(old.getCurrentMediaItem());
            // Live resumes at the live position. Otherwise an explicit position wins, and
            // C.TIME_UNSET, which is negative, falls through to recovery's remembered position.
            long resumePosition = live ? C.TIME_UNSET
                    : explicitResumePosition >= 0 ? explicitResumePosition
                    : recovery.resumePosition(old.getCurrentPosition());
            boolean shouldPlay = automatic ? desiredPlaying : true;
            TrackSelectionParameters tracks = old.getTrackSelectionParameters();
            PlaybackParameters playbackParameters = old.getPlaybackParameters();
            float volume = old.getVolume();
            int repeatMode = old.getRepeatMode();

            removePlayerError();
            // The last frame stays on screen while the player is swapped. player is cleared before
            // release so the old instance's callbacks see that they are stale.
            playerView.setKeepContentOnPlayerReset(true);
            playerView.setPlayer(null);
            player = null;
            old.release();
            createPlayer();
            player.setTrackSelectionParameters(tracks);
            player.setPlaybackParameters(playbackParameters);
            player.setVolume(volume);
            player.setRepeatMode(repeatMode);
            player.setMediaItems(items, currentIndex, resumePosition);
            player.prepare();
            desiredPlaying = shouldPlay;
            player.setPlayWhenReady(shouldPlay);
            if (nativePreview) focusCatalogue(); else playerView.requestFocus();
            // Automatic restarts hide the controller so a recovery does not pop it up.
            if (automatic && shouldPlay) playerView.hideController();
        } catch (Exception error) {
            showPlayerError("Die Wiedergabe konnte nicht wiederhergestellt werden. "
                    + "Deine Abspielposition bleibt gespeichert.",
                    "PLAYER_RESTART_FAILED");
        }
    }

    /**
     * Live means the progress JSON in the extras has kind "live"; missing extras or bad JSON count
     * as not live.
     */
    private boolean isLive(MediaItem item) {
        try {
            return item != null && item.mediaMetadata.extras != null
                    && "live".equals(new JSONObject(item.mediaMetadata.extras.getString("progress", "{}")).optString("kind"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * An HTTP 4xx or 5xx within the first 16 causes gives codes such as "HTTP_404"; anything else
     * gives the library's error code name.
     */
    private String playerErrorCode(PlaybackException error) {
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                if (status >= 400 && status <= 599) return "HTTP_" + status;
            }
        }
        return error.getErrorCodeName();
    }

    /**
     * Builds a phone overlay button at least 48 dp in each direction; the description is what
     * accessibility services read aloud.
     */
    private Button mobileButton(String label, String description, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setContentDescription(description);
        button.setTextSize(14);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0xAA16233B);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        button.setMinWidth(size);
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds the phone bar on top of the player: back, title, channel minus and plus, fill or fit,
     * and rotate. The bar follows the player controller's visibility, so it hides together with
     * the controls.
     */
    private void addMobileControls() {
        mobileControls = new LinearLayout(this);
        mobileControls.setOrientation(LinearLayout.HORIZONTAL);
        mobileControls.setGravity(Gravity.CENTER_VERTICAL);
        mobileControls.setPadding(8, 4, 8, 4);
        mobileControls.setBackgroundColor(0xBB090C11);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        mobileControls.addView(mobileButton("‹", "Zur Mediathek", this::closePlayer),
                new LinearLayout.LayoutParams(size, size));
        mobileTitle = new TextView(this);
        mobileTitle.setTextColor(Color.WHITE);
        mobileTitle.setTextSize(14);
        mobileTitle.setMaxLines(2);
        mobileTitle.setPadding(8, 0, 8, 0);
        mobileControls.addView(mobileTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        mobilePrevious = mobileButton("−", "Vorheriger Sender", () -> requestLiveChannel(-1));
        mobileNext = mobileButton("+", "Nächster Sender", () -> requestLiveChannel(1));
        mobileControls.addView(mobilePrevious);
        mobileControls.addView(mobileNext);
        mobileResize = mobileButton("Füllen", "Bildschirm füllen", () -> {
            if (playerView == null) return;
            // Toggles between zoom, which fills and crops, and fit; the label then names the next
            // action.
            boolean fill = playerView.getResizeMode() != AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            playerView.setResizeMode(fill ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            mobileResize.setText(fill ? "Einpassen" : "Füllen");
            mobileResize.setContentDescription(fill ? "Ganzes Bild einpassen" : "Bildschirm füllen");
        });
        mobileControls.addView(mobileResize);
        // Switches to portrait from landscape and to sensor landscape from anything else.
        mobileRotate = mobileButton("Drehen", "Hochformat oder Querformat", () -> setRequestedOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        mobileControls.addView(mobileRotate);
        root.addView(mobileControls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (mobileControls != null) mobileControls.setVisibility(visibility);
        });
    }

    /**
     * Shows the item's title, and shows the channel buttons only for live items.
     */
    private void updateMobileControls(MediaItem item) {
        if (mobileControls == null) return;
        mobileTitle.setText(item.mediaMetadata.title);
        int visibility = isLive(item) ? View.VISIBLE : View.GONE;
        mobilePrevious.setVisibility(visibility);
        mobileNext.setVisibility(visibility);
    }

    /**
     * The catalogue ref becomes the media id and url is required; live items target
     * PlayerBufferPolicy's live offset.
     */
    private MediaItem.Builder streamItem(JSONObject entry) throws Exception {
        MediaItem.Builder builder = new MediaItem.Builder()
                .setMediaId(entry.optString("ref")).setUri(entry.getString("url"));
        if ("live".equals(entry.optString("kind"))) {
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(PlayerBufferPolicy.LIVE_OFFSET_MS).build());
        }
        return builder;
    }

    /**
     * Builds a live item from a channel the page chose. ref, name and kind are all required, and a
     * missing key throws to the caller.
     */
    private MediaItem liveMedia(JSONObject channel) throws Exception {
        JSONObject progress = new JSONObject();
        for (String key : Arrays.asList("ref", "name", "kind")) progress.put(key, channel.get(key));
        Bundle extras = new Bundle();
        extras.putString("progress", progress.toString());
        return streamItem(channel).setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(channel.getString("name")).setExtras(extras).build()).build();
    }

    /**
     * The label view is created once and reused. Each call resets the hide timer, so fast zapping
     * keeps it visible until 2.6 seconds after the last change.
     */
    private void showLiveChannelLabel(CharSequence title) {
        if (liveChannelLabel == null) {
            liveChannelLabel = new TextView(this);
            liveChannelLabel.setTextColor(Color.WHITE);
            liveChannelLabel.setTextSize(22);
            liveChannelLabel.setPadding(24, 16, 24, 16);
            liveChannelLabel.setBackgroundColor(0xDD111A2C);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
            layout.setMargins(42, 0, 42, 42);
            root.addView(liveChannelLabel, layout);
        }
        liveChannelLabel.setText(title + (mobile ? "  ·  Tippen für Sender + / −"
                : "  ·  ↑ / ↓ Sender  ·  OK Bedienung"));
        liveChannelLabel.setVisibility(View.VISIBLE);
        progressHandler.removeCallbacks(hideLiveChannelLabel);
        progressHandler.postDelayed(hideLiveChannelLabel, 2_600);
    }

    /**
     * Asks the page for the next or previous channel. Only one request is pending at a time; it
     * clears after 3 seconds unless a newer one replaced it, so with request 7 unanswered, request
     * 8 becomes possible after the timeout. The page answers through changeLiveChannel or
     * cancelLiveChannel with the same requestId.
     */
    private void requestLiveChannel(int direction) {
        MediaItem current = player == null ? null : player.getCurrentMediaItem();
        if (!isLive(current) || liveChannelPending) return;
        try {
            JSONObject request = new JSONObject();
            request.put("ref", current.mediaId);
            request.put("direction", direction);
            request.put("requestId", ++liveStepRequest);
            liveChannelPending = true;
            int pendingRequest = liveStepRequest;
            progressHandler.postDelayed(() -> {
                if (pendingRequest == liveStepRequest) liveChannelPending = false;
            }, 3_000);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-live-step',{detail:"
                    + request.toString() + "}))", null);
        } catch (Exception ignored) { liveChannelPending = false; }
    }

    /**
     * Picks the user message: an access exception's own text first, then an HTTP status, then
     * container, format and decoder codes, with more specific container messages on TV, then a
     * live message, then a general one.
     */
    private String playerErrorMessage(PlaybackException error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof ManagedPlaylistPlayback.AccessException) return cause.getMessage();
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                return "Der Anbieter antwortet mit HTTP " + status + ". Prüfe den Zugang und versuche es erneut.";
            }
        }
        if (!mobile && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
            return "Die Videodaten konnten an dieser Stelle nicht korrekt eingelesen werden. "
                    + "Deine Abspielposition ist gespeichert. Du kannst hier erneut starten oder eine andere Fassung versuchen.";
        if (!mobile && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
            return "Dieses Videoformat wird vom eingebauten Player nicht unterstützt."
                    + " Du kannst eine andere Fassung oder VLC versuchen.";
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
            return "Die Quelle liefert kein abspielbares Videoformat. Versuche eine andere Fassung.";
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES)
            return "Dieses Bild- oder Tonformat kann das Gerät nicht wiedergeben. Versuche eine andere Fassung.";
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED)
            return "Die Bild- oder Tonverarbeitung wurde unterbrochen. Deine Abspielposition ist gespeichert. "
                    + "Du kannst an dieser Stelle erneut starten.";
        if (player != null && isLive(player.getCurrentMediaItem())) {
            return "Der Sender ist gerade nicht erreichbar. Prüfe die Verbindung und versuche es erneut.";
        }
        return "Die Wiedergabe wurde unterbrochen. Prüfe die Verbindung und den Zugang zu deiner Quelle."
                + " Deine Abspielposition ist gespeichert.";
    }

    /**
     * URI of the current item if ManagedPlaylistPlayback.managed accepts it, otherwise null.
     */
    private String currentManagedURI() {
        MediaItem current = player == null ? null : player.getCurrentMediaItem();
        String uri = current != null && current.localConfiguration != null
                ? current.localConfiguration.uri.toString() : null;
        return uri != null && ManagedPlaylistPlayback.managed(uri) ? uri : null;
    }

    /**
     * Stops playback for an access failure. Progress is recorded first while the player still has
     * a position; then recovery is cancelled, play commands are blocked and the error panel is
     * shown.
     */
    private void stopManagedPlayback(String message, String code) {
        if (player == null) return;
        recordCurrent(false);
        cancelPendingRecovery();
        managedBlocked = true;
        managedResumePending = false;
        desiredPlaying = false;
        resumeVideo = false;
        player.pause();
        player.stop();
        showPlayerError(message, code);
    }

    /**
     * Checks access to a URI on a worker thread. keepPaused marks the player to resume after
     * success, even when a check is already running. The result applies only if the same
     * managedPlayback and a player remain and the URI is still current. HTTP 401 to 404 or lost
     * authorization stop playback; other failures are left to a later tick, at least 5 seconds
     * after this check began.
     */
    private void checkManagedPlayback(String uri, boolean keepPaused) {
        ManagedPlaylistPlayback playback = managedPlayback;
        if (playback == null || managedBlocked) return;
        if (keepPaused) managedResumePending = true;
        if (managedCheckPending) return;
        managedCheckPending = true;
        managedCheckAt = SystemClock.elapsedRealtime() + 5_000L;
        new Thread(() -> {
            String failure = null;
            int status = 0;
            try {
                playback.check(uri);
            } catch (ManagedPlaylistPlayback.AccessException exception) {
                failure = exception.getMessage();
                status = exception.status;
            } catch (Exception exception) {
                failure = "Der Kundenzugang konnte gerade nicht geprüft werden.";
                status = 503;
            }
            String finalFailure = failure;
            int finalStatus = status;
            runOnUiThread(() -> {
                if (playback != managedPlayback || player == null) return;
                managedCheckPending = false;
                if (!uri.equals(currentManagedURI())) return;
                if (finalFailure != null) {
                    if (finalStatus == 401 || finalStatus == 402 || finalStatus == 403
                            || finalStatus == 404 || !playback.authorized(uri)) {
                        stopManagedPlayback(finalFailure, "CUSTOMER_ACCESS_FAILED");
                    }
                    return;
                }
                if (managedResumePending && activityVisible && !managedBlocked) {
                    managedResumePending = false;
                    resumeVideo = false;
                    player.play();
                }
            });
        }, "SytelorCustomerAccess").start();
    }

    /**
     * The video tick and autopilotSwitch read errorPanel being null as no error shown.
     */
    private void removePlayerError() {
        if (errorPanel != null) {
            root.removeView(errorPanel);
            errorPanel = null;
        }
    }

    /**
     * Hands the current item to the external player with title, resume position and live flag; bad
     * input shows the request's own message. Managed URLs are checked again on a worker thread.
     * Only the newest attempt continues, and only if the same player is open and the activity
     * visible. Once the other activity starts, item, owner, URL and duration are kept for
     * receiveVlcResult and the native player is closed.
     */
    private void openCurrentInVlc() {
        ExoPlayer current = player;
        MediaItem item = current == null ? null : current.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null || vlcOpening || managedBlocked) return;
        VlcPlaybackRequest request;
        try {
            request = VlcPlaybackRequest.create(item.localConfiguration.uri.toString(),
                    String.valueOf(item.mediaMetadata.title),
                    recovery.resumePosition(current.getCurrentPosition()), isLive(item));
        } catch (IllegalArgumentException exception) {
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        ManagedPlaylistPlayback playback = managedPlayback;
        int generation = ++vlcOpenGeneration;
        vlcOpening = true;
        new Thread(() -> {
            String failure = null;
            try {
                if (ManagedPlaylistPlayback.managed(request.url)) {
                    if (playback == null) throw new IOException();
                    playback.check(request.url);
                }
            } catch (Exception exception) {
                failure = "Der Kundenzugang konnte nicht bestätigt werden. Bitte erneut versuchen.";
            }
            String finalFailure = failure;
            runOnUiThread(() -> {
                if (generation != vlcOpenGeneration) return;
                vlcOpening = false;
                if (player != current || destroying || !activityVisible) return;
                if (finalFailure != null || managedBlocked) {
                    Toast.makeText(this, finalFailure == null
                            ? "Dieser Kundenzugang ist nicht mehr aktiv." : finalFailure, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setPackage("org.videolan.vlc")
                        .setDataAndType(Uri.parse(request.url), "video/*");
                intent.putExtra("title", request.title);
                intent.putExtra("position", request.position);
                intent.putExtra("from_start", request.fromStart);
                try {
                    recordCurrent(false);
                    // The field is updated only after a successful start, so a failed launch keeps
                    // the previous code.
                    int requestCode = externalVlcRequest >= 60_000 ? 4001 : externalVlcRequest + 1;
                    startActivityForResult(intent, requestCode);
                    externalVlcRequest = requestCode;
                    externalVlcItem = item;
                    externalVlcOwner = progressOwner;
                    externalVlcURL = request.url;
                    externalVlcDuration = Math.max(0L, current.getDuration());
                    closePlayer();
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(this, "Bitte VLC für Android TV aus dem Play Store auf"
                            + " diesem Fernseher installieren und danach erneut versuchen.", Toast.LENGTH_LONG).show();
                } catch (RuntimeException exception) {
                    Toast.makeText(this, "VLC konnte nicht geöffnet werden."
                            + " Bitte VLC auf dem Fernseher prüfen.", Toast.LENGTH_LONG).show();
                }
            });
        }, "SytelorVlcAccess").start();
    }

    /**
     * Records the position the external player reports. Only RESULT_OK with data counts, for the
     * same progress owner, with no native player opened meanwhile, and for the same URL taken from
     * the extra or the data URI. Position and duration must lie between 0 and 604,800,000 ms; the
     * duration defaults to the one saved at handoff.
     */
    private void receiveVlcResult(int code, Intent data) {
        MediaItem item = externalVlcItem;
        externalVlcItem = null;
        // Result codes from RESULT_FIRST_USER on are neither RESULT_OK nor RESULT_CANCELED. They
        // are treated as the external player failing on this source.
        if (item != null && code >= RESULT_FIRST_USER) {
            Toast.makeText(this, "VLC konnte diese Quelle nicht wiedergeben."
                    + " Bitte die Quelle und Verbindung prüfen.", Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null || code != RESULT_OK || data == null || player != null
                || !progressOwner.equals(externalVlcOwner)) return;
        try {
            String resultURI = data.getStringExtra("extra_uri");
            if (resultURI == null && data.getData() != null) resultURI = data.getData().toString();
            if (!externalVlcURL.equals(resultURI)) return;
            long position = data.getLongExtra("extra_position", -1);
            long duration = data.getLongExtra("extra_duration", externalVlcDuration);
            if (position >= 0 && duration >= 0 && position <= 604_800_000L && duration <= 604_800_000L) {
                record(item, position, duration, false);
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * After an error the remembered position replaces the player's. Outside READY and ENDED a zero
     * position means playback never started, so nothing is written. The duration is cached per
     * item so later records without one can reuse it, and demo sessions are not recorded.
     */
    private void recordCurrent(boolean completed) {
        if (player == null) return;
        MediaItem item = player.getCurrentMediaItem();
        if (item == null) return;
        int playerState = player.getPlaybackState();
        long position = player.getCurrentPosition();
        if (player.getPlayerError() != null) position = recovery.resumePosition(position);
        if (playerState != Player.STATE_READY && playerState != Player.STATE_ENDED && position == 0) return;
        if (playerState == Player.STATE_READY || playerState == Player.STATE_ENDED) {
            recovery.rememberPosition(position);
        }
        long duration = player.getDuration();
        if (duration > 0) durations.put(item.mediaId, duration);
        else duration = durations.getOrDefault(item.mediaId, 0L);
        if (!demoSession) record(item, position, duration, completed || playerState == Player.STATE_ENDED);
    }

    /**
     * Writes one progress entry into preferences and tells the page. It synchronizes on the
     * activity, the same lock getPendingProgress and ackProgress take, so their read-modify-write
     * steps do not interleave. Live entries store no position or duration and are never completed;
     * others complete within 10 s of the end, so at duration 3,600,000 a position of 3,590,000
     * counts. The key is scope, bar and media id, replacing the earlier entry for that item.
     */
    private synchronized void record(MediaItem item, long position, long duration, boolean completed) {
        if (demoSession || progressOwner.isEmpty() || item.mediaMetadata.extras == null) return;
        try {
            JSONObject progress = new JSONObject(item.mediaMetadata.extras.getString("progress", "{}"));
            if (progress.optString("ref").isEmpty()) return;
            boolean live = "live".equals(progress.optString("kind"));
            JSONObject update = new JSONObject();
            update.put("ref", progress.getString("ref"));
            update.put("title", progress.optString("name"));
            update.put("kind", progress.optString("kind"));
            update.put("seriesRef", progress.opt("seriesRef"));
            update.put("seriesTitle", progress.opt("seriesName"));
            update.put("season", progress.optInt("season"));
            update.put("episode", progress.optInt("episode"));
            update.put("position", live ? 0 : Math.max(0, position) / 1000.0);
            update.put("duration", live ? 0 : Math.max(0, duration) / 1000.0);
            update.put("completed", !live && (completed || duration > 0 && position >= duration - 10_000));
            update.put("updatedAt", System.currentTimeMillis());
            JSONObject event = new JSONObject().put("owner", progressOwner)
                    .put("scope", progressScope).put("entry", update);
            JSONObject pending = new JSONObject(getPreferences(MODE_PRIVATE).getString("progress", "{}"));
            pending.put(progressScope + "|" + item.mediaId, event);
            // Keep at most 250 pending entries by dropping the oldest one.
            if (pending.length() > 250) {
                Iterator<String> iterator = pending.keys();
                String oldest = null;
                long oldestTime = Long.MAX_VALUE;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    long saved = pending.getJSONObject(key).getJSONObject("entry").optLong("updatedAt");
                    if (saved < oldestTime) { oldest = key; oldestTime = saved; }
                }
                // One put adds at most one key, so removing a single entry brings the map back to
                // the limit.
                if (oldest != null) pending.remove(oldest);
            }
            getPreferences(MODE_PRIVATE).edit().putString("progress", pending.toString()).apply();
            if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-native-progress',{detail:"
                    + event.toString() + "}))", null);
        } catch (Exception ignored) { }
    }

    /**
     * In preview the view is hidden and the message goes to the page. Full screen replaces any
     * panel with title, message and code plus retry, the external player on TV when not blocked,
     * and back to the catalogue. Retry clears denied decoders and recovery budgets for a manual
     * restart. Width is the screen minus a margin, capped at 840 px on TV, so 1920 px gives 840.
     * Live errors also reach the page with ref, code and block state.
     */
    private void showPlayerError(String message, String code) {
        if (nativePreview) {
            playerView.setVisibility(View.INVISIBLE);
            previewStatus(message, true);
            return;
        }
        if (errorPanel != null) root.removeView(errorPanel);
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setPadding(32, 24, 32, 24);
        errorPanel.setBackgroundColor(0xF211161D);
        errorText = new TextView(this);
        errorText.setText(lastTitle + "\n\n" + message + "\n" + code);
        errorText.setTextColor(Color.WHITE); errorText.setTextSize(20);
        errorPanel.addView(errorText);
        Button retry = new Button(this);
        retry.setText(player != null && isLive(player.getCurrentMediaItem()) ? "Erneut versuchen"
                : "An dieser Stelle fortsetzen");
        retry.setOnClickListener(view -> {
            if (player != null) {
                failedDecoders.clear();
                recovery.retryManually();
                restartPlayback(false);
            }
        });
        errorPanel.addView(retry);
        if (!mobile && !managedBlocked && player != null && player.getCurrentMediaItem() != null) {
            Button vlc = new Button(this);
            vlc.setText("Mit VLC abspielen");
            vlc.setOnClickListener(view -> openCurrentInVlc());
            errorPanel.addView(vlc);
        }
        Button close = new Button(this);
        close.setText("Zur Mediathek");
        close.setOnClickListener(view -> closePlayer());
        errorPanel.addView(close);
        int width = mobile
                ? getResources().getDisplayMetrics().widthPixels - (int) (32 * getResources().getDisplayMetrics().density)
                : getResources().getDisplayMetrics().widthPixels - 80;
        int maxWidth = mobile ? (int) (560 * getResources().getDisplayMetrics().density) : 840;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.min(width, maxWidth), WRAP_CONTENT, Gravity.CENTER);
        root.addView(errorPanel, layout);
        retry.requestFocus();
        if (web != null && player != null && isLive(player.getCurrentMediaItem())) {
            try {
                JSONObject failure = new JSONObject()
                        .put("ref", player.getCurrentMediaItem().mediaId)
                        .put("code", code).put("blocked", managedBlocked);
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-native-error',{detail:"
                        + failure.toString() + "}))", null);
            } catch (Exception ignored) { }
        }
    }

    private void closePlayer() {
        closePlayer(true);
    }

    /**
     * Tears down native playback. notifyWeb is false when another playback takes over, so the page
     * is not told to return to the catalogue and phones keep their orientation. Generations for
     * external-player opens, catalogue returns and channel steps are bumped first so their late
     * callbacks do nothing. Progress is recorded before the player is released, and the ticks and
     * any pending recovery are removed.
     */
    private void closePlayer(boolean notifyWeb) {
        vlcOpening = false;
        vlcOpenGeneration++;
        catalogueReturnPending = false;
        catalogueReturnRequest++;
        if (multiview != null) {
            MultiviewPlayback playback = multiview;
            multiview = null;
            playback.close(false);
        }
        progressHandler.removeCallbacks(managedTick);
        if (managedPlayback != null) {
            managedPlayback.close();
            managedPlayback = null;
        }
        managedCheckPending = false;
        managedBlocked = false;
        managedResumePending = false;
        liveStepRequest++;
        liveChannelPending = false;
        progressHandler.removeCallbacks(hideLiveChannelLabel);
        if (liveChannelLabel != null) {
            root.removeView(liveChannelLabel);
            liveChannelLabel = null;
        }
        recordCurrent(false);
        progressHandler.removeCallbacks(progressTick);
        if (videoTick != null) {
            progressHandler.removeCallbacks(videoTick);
            videoTick = null;
        }
        cancelPendingRecovery();
        ExoPlayer old = player;
        player = null;
        if (old != null) old.release();
        if (playerView != null) { root.removeView(playerView); playerView = null; }
        nativePreview = false;
        previewObscured = false;
        previewRect = null;
        removePlayerError();
        recovery.reset();
        networkRecovery.beginItem(null);
        containerRecovery.beginItem(null);
        failedDecoders.clear();
        desiredPlaying = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            if (notifyWeb) focusCatalogue();
        }
        resumeVideo = false;
        if (notifyWeb && web != null) {
            nativeOpening = false;
            webPlaybackActive = false;
            web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-native-closed'))", null);
            if (updates != null) updates.idleAgain();
        }
        if (mobile && notifyWeb) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        if (mobileControls != null) {
            root.removeView(mobileControls);
            mobileControls = null;
        }
        mobileResize = null;
        updateMobileSystemBars();
    }

    /**
     * On TV, back from full-screen live playback asks the page to show its list and return the
     * preview rectangle for the same channel, which keeps playing as a preview. If no answer
     * arrives within 2 seconds, the channel, WebView or visibility changed, or the answer is not a
     * JSON object, the player closes.
     */
    private void returnLiveToCatalogue() {
        if (catalogueReturnPending) return;
        if (player == null || web == null) {
            closePlayer();
            return;
        }
        MediaItem current = player.getCurrentMediaItem();
        String reference = current.mediaId;
        ExoPlayer originalPlayer = player;
        WebView originalWeb = web;
        int request = ++catalogueReturnRequest;
        catalogueReturnPending = true;
        liveStepRequest++;
        liveChannelPending = false;
        progressHandler.removeCallbacks(hideLiveChannelLabel);
        if (liveChannelLabel != null) liveChannelLabel.setVisibility(View.GONE);
        originalWeb.setVisibility(View.VISIBLE);

        Runnable fallback = () -> {
            if (request != catalogueReturnRequest || !catalogueReturnPending
                    || player != originalPlayer) return;
            closePlayer();
        };
        progressHandler.postDelayed(fallback, 2_000);
        String call = "window.HVCatalogPreview?HVCatalogPreview.returnToList("
                + JSONObject.quote(reference) + "):null";
        originalWeb.evaluateJavascript(call, value -> {
            progressHandler.removeCallbacks(fallback);
            if (request != catalogueReturnRequest || player != originalPlayer) return;
            catalogueReturnPending = false;
            if (destroying || web != originalWeb || !activityVisible || player.getCurrentMediaItem() == null
                    || !reference.equals(player.getCurrentMediaItem().mediaId)) {
                closePlayer();
                return;
            }
            try {
                applyPreviewRect(new JSONObject(value));
                focusCatalogue();
            } catch (Exception ignored) {
                closePlayer();
            }
        });
    }

    /**
     * Back goes first to multiview, free live TV, youtubePlayback and browser full screen, then to
     * the native player, where live playback on TV returns to the catalogue preview instead of
     * closing. A pending open is cancelled next. Otherwise the page's back handler runs, and any
     * result other than true, including no handler at all, asks to exit.
     */
    private void handleBack() {
        if (multiview != null) { multiview.close(true); return; }
        if (freeLivePlayback != null) { freeLivePlayback.back(); return; }
        if (youtubePlayback != null) { youtubePlayback.back(); return; }
        if (browserFullscreen != null) { hideBrowserFullscreen(); return; }
        if (player != null) {
            if (!mobile && !nativePreview && web != null && isLive(player.getCurrentMediaItem())) {
                returnLiveToCatalogue();
                return;
            }
            closePlayer();
            return;
        }
        if (nativeOpening) { openRequest.incrementAndGet(); nativeOpening = false; webPlaybackActive = false; return; }
        if (web == null) { new Bridge().exit(); return; }
        web.evaluateJavascript("window.HVMobile?HVMobile.back():window.TVNavigation?TVNavigation.back():false",
                value -> { if (!"true".equals(value)) new Bridge().exit(); });
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * Key handling order: on TV the menu key offers the external player during full-screen
     * playback, free live TV and youtubePlayback get the next chance, then confirm-key and zapping
     * bookkeeping run, then live channel keys, then media keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!mobile && player != null && !nativePreview && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                new AlertDialog.Builder(this)
                        .setTitle("Wiedergabe")
                        .setItems(new String[]{"Mit VLC abspielen", "Im Sytelor-Player bleiben"}, (dialog, which) -> {
                            if (which == 0) openCurrentInVlc();
                        })
                        .show();
            }
            return true;
        }
        if (freeLivePlayback != null && freeLivePlayback.key(event)) return true;
        if (youtubePlayback != null && youtubePlayback.key(event)) return true;
        int code = event.getKeyCode();
        // A confirm key pressed in the catalogue can open the full-screen player before it is
        // released; that release is swallowed so it does not toggle the controller, and repeats
        // while full screen are dropped.
        if (!mobile && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_UP && code == webConfirmKey) {
                webConfirmKey = 0;
                if (playerView != null && !nativePreview) return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (playerView == null || nativePreview) webConfirmKey = code;
                else if (code == webConfirmKey && event.getRepeatCount() > 0) return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == zappingKey) {
            zappingKey = 0;
            return true;
        }
        MediaItem liveItem = player == null || nativePreview ? null : player.getCurrentMediaItem();
        // During live playback, channel keys and media next or previous always zap; up and down
        // zap only while the controller is hidden and no error panel shows. The first down event
        // starts one request, repeats do not, and the matching up event is swallowed above.
        if (isLive(liveItem)) {
            int direction = code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_MEDIA_NEXT ? 1
                    : code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS ? -1 : 0;
            boolean controlsUnavailable = playerView != null
                    && !playerView.isControllerFullyVisible() && errorPanel == null;
            if (direction == 0 && controlsUnavailable) {
                direction = code == KeyEvent.KEYCODE_DPAD_UP ? 1
                        : code == KeyEvent.KEYCODE_DPAD_DOWN ? -1 : 0;
            }
            if (direction != 0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    zappingKey = code;
                    if (event.getRepeatCount() == 0) requestLiveChannel(direction);
                }
                return true;
            }
        }
        if (player == null) return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // The toggle follows isPlaying, so a press while buffering calls play rather than pause.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (player.isPlaying()) player.pause(); else player.play();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) { player.seekBack(); return true; }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { player.seekForward(); return true; }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Trims the recognized text and cuts it to 600 characters; an empty string tells the page
     * there was no result.
     */
    private void voiceResult(String text) {
        if (web == null) return;
        try {
            String cleaned = text == null ? "" : text.trim();
            if (cleaned.length() > 600) cleaned = cleaned.substring(0, 600);
            JSONObject result = new JSONObject().put("text", cleaned);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-voice-result',{detail:"
                    + result.toString() + "}))", null);
        } catch (Exception ignored) { }
    }

    /**
     * Request codes are checked in order: voice input 2210, the latest external-player launch, the
     * update manager, then file chooser 21, whose callback gets the picked URI or null.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 2210) {
            ArrayList<String> matches = result == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            voiceResult(matches == null || matches.isEmpty() ? "" : matches.get(0));
            return;
        }
        if (request == externalVlcRequest) {
            receiveVlcResult(result, data);
            return;
        }
        if (updates != null && updates.activityResult(request)) return;
        if (request == 21 && fileCallback != null) {
            Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            fileCallback = null;
        }
    }

    /**
     * Pausing silences the intro sound and the secondary players, records progress and remembers
     * whether the player should resume.
     */
    @Override
    protected void onPause() {
        activityVisible = false;
        if (updates != null) updates.pause();
        releaseIntroSound();
        if (multiview != null) multiview.pause();
        if (freeLivePlayback != null) freeLivePlayback.pause();
        if (youtubePlayback != null) youtubePlayback.pause();
        super.onPause();
        if (player != null) {
            recordCurrent(false);
            resumeVideo = player.getPlayWhenReady();
            player.pause();
        }
    }

    /**
     * Coming back after openYouTubeHome means that screen was left, so the page is told. A player
     * that was running resumes, but a managed URI without current authorization is checked first
     * and resumes only after success.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        if (playBilling != null) playBilling.refresh();
        if (youtubeHomeOpen) {
            youtubeHomeOpen = false;
            webPlaybackActive = false;
            if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-youtube-home-closed'))", null);
        }
        if (multiview != null) multiview.resume();
        if (freeLivePlayback != null) freeLivePlayback.resume();
        if (youtubePlayback != null) youtubePlayback.resume();
        if (player != null && resumeVideo) {
            String current = currentManagedURI();
            ManagedPlaylistPlayback playback = managedPlayback;
            if (current != null && playback != null && !playback.authorized(current)) {
                checkManagedPlayback(current, true);
            } else if (!managedBlocked) {
                player.play();
            }
        }
        if (updates != null) updates.resume();
    }

    /**
     * destroying is set first so queued callbacks bail out. Players close without notifying the
     * page, then every handler task is removed and the WebView is destroyed last.
     */
    @Override
    protected void onDestroy() {
        destroying = true;
        activityVisible = false;
        if (playBilling != null) { playBilling.close(); playBilling = null; }
        if (freeLivePlayback != null) { freeLivePlayback.close(false); freeLivePlayback = null; }
        if (youtubePlayback != null) { youtubePlayback.close(false); youtubePlayback = null; }
        hideBrowserFullscreen();
        if (updates != null) updates.destroy();
        releaseIntroSound();
        closePlayer(false);
        progressHandler.removeCallbacksAndMessages(null);
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        disposeWebView(web);
        super.onDestroy();
    }

    /**
     * Methods the page calls as SytelorTV and, on phones, SytelorMobile. They run on a WebView
     * thread rather than the main thread, so anything touching views or playback state is posted
     * with runOnUiThread.
     */
    private class Bridge {
        /**
         * Returns YouTubeHome's mode, or "unavailable" when it throws.
         */
        @JavascriptInterface
        public String getYouTubeHomeMode() {
            try {
                return new YouTubeHome(MainActivity.this).mode();
            } catch (RuntimeException ignored) {
                return "unavailable";
            }
        }

        /**
         * Returns true once the open is posted. If YouTubeHome.open fails on the main thread, the
         * flags are reset and the page receives both closed events.
         */
        @JavascriptInterface
        public boolean openYouTubeHome() {
            try {
                if ("unavailable".equals(new YouTubeHome(MainActivity.this).mode())) return false;
                runOnUiThread(() -> {
                    if (destroying || isFinishing()) return;
                    releaseIntroSound();
                    if (youtubePlayback != null) youtubePlayback.close(true);
                    closePlayer(false);
                    if (updates != null) updates.playbackStarted();
                    youtubeHomeOpen = true;
                    if (!new YouTubeHome(MainActivity.this).open()) {
                        youtubeHomeOpen = false;
                        youtubeClosed();
                        if (web != null) web.evaluateJavascript(
                                "window.dispatchEvent(new Event('sytelor-youtube-home-closed'))", null);
                    }
                });
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * Parses a payload of at most 1024 characters with all four fields required; a bad payload
         * returns false without touching playback. The open itself happens on the main thread
         * after other playback is closed.
         */
        @JavascriptInterface
        public boolean openYouTube(String payload) {
            try {
                if (payload == null || payload.length() > 1024) return false;
                JSONObject source = new JSONObject(payload);
                YouTubeRequest youTubeRequest = new YouTubeRequest(source.getString("videoId"),
                        source.getString("playlistId"), source.getInt("start"), source.getInt("index"));
                runOnUiThread(() -> {
                    if (destroying || isFinishing()) { youtubeClosed(); return; }
                    if (youtubePlayback != null) youtubePlayback.close(false);
                    releaseIntroSound();
                    openRequest.incrementAndGet();
                    nativeOpening = false;
                    closePlayer(false);
                    if (updates != null) updates.playbackStarted();
                    try {
                        youtubePlayback = new YouTubePlayback(MainActivity.this, root, youTubeRequest,
                                MainActivity.this::youtubeClosed);
                    } catch (IOException | RuntimeException exception) {
                        youtubeClosed();
                        Toast.makeText(MainActivity.this, "YouTube konnte nicht geöffnet werden. Bitte erneut versuchen.",
                                Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Opens the search URL built by YouTubeRequest.searchURL in another app; a query it
         * rejects is ignored.
         */
        @JavascriptInterface
        public void browseYouTube(String query) {
            try {
                String url = YouTubeRequest.searchURL(query);
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(MainActivity.this, "Kein Browser oder YouTube installiert. "
                                + "Einen Video-Link kannst du direkt in Sytelor öffnen.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) { }
        }

        /**
         * The preview layout exists only on TV.
         */
        @JavascriptInterface
        public boolean supportsPreview() {
            return !mobile;
        }

        @JavascriptInterface
        public boolean supportsVoiceInput() {
            try {
                return getPackageManager().resolveActivity(
                        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0) != null;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * Starts German free-form speech recognition under request code 2210; a start failure
         * reports an empty result.
         */
        @JavascriptInterface
        public boolean startVoiceInput() {
            if (!supportsVoiceInput()) return false;
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                            "Sag, was du suchen oder starten möchtest");
                    startActivityForResult(intent, 2210);
                } catch (RuntimeException exception) {
                    voiceResult("");
                }
            });
            return true;
        }

        /**
         * Replaces a failed live stream with another source the page picked, only while the
         * full-screen error panel shows for that live ref and access is not blocked. The old
         * player is released before the new one is built with fresh recovery state, and the page
         * receives the new ref.
         */
        @JavascriptInterface
        public void autopilotSwitch(String json) {
            runOnUiThread(() -> {
                try {
                    JSONObject source = new JSONObject(json);
                    JSONObject next = source.getJSONObject("item");
                    MediaItem current = player == null ? null : player.getCurrentMediaItem();
                    if (!activityVisible || nativePreview || errorPanel == null || managedBlocked
                            || current == null || !isLive(current)
                            || !current.mediaId.equals(source.optString("currentRef"))
                            || !"live".equals(next.optString("kind"))
                            || !validHTTP(next.optString("url"))) return;
                    recordCurrent(false);
                    removePlayerError();
                    durations.clear();
                    failedDecoders.clear();
                    recovery.reset();
                    managedCheckAt = 0L;
                    cancelPendingRecovery();
                    ExoPlayer old = player;
                    player = null;
                    old.release();
                    createPlayer();
                    MediaItem item = liveMedia(next);
                    recovery.beginItem(item.mediaId);
                    player.setMediaItem(item);
                    player.prepare();
                    desiredPlaying = true;
                    player.play();
                    playerView.setControllerAutoShow(false);
                    playerView.hideController();
                    playerView.requestFocus();
                    showLiveChannelLabel(item.mediaMetadata.title);
                    JSONObject changed = new JSONObject().put("ref", item.mediaId);
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('sytelor-autopilot-changed',{detail:"
                                    + changed.toString() + "}))", null);
                    Toast.makeText(MainActivity.this, "Andere Fassung desselben Senders wird gestartet.", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) { }
            });
        }

        /**
         * Updates the rectangle only while a player is in preview; the text "null" switches to
         * full screen, and bad JSON is ignored.
         */
        @JavascriptInterface
        public void setPreviewRect(String json) {
            runOnUiThread(() -> {
                if (player != null && nativePreview) {
                    try {
                        applyPreviewRect("null".equals(json) ? null : new JSONObject(json));
                    } catch (Exception ignored) { }
                }
            });
        }

        /**
         * The generation is taken on the calling thread, so an open in flight is cancelled even
         * before the main thread runs. The player closes only if no newer open started and it is
         * in preview or still opening.
         */
        @JavascriptInterface
        public void closePreview() {
            int request = openRequest.incrementAndGet();
            runOnUiThread(() -> {
                if (request != openRequest.get() || !nativePreview && !nativeOpening) return;
                nativeOpening = false;
                closePlayer();
            });
        }

        /**
         * Version name of the installed package, or an empty string on failure.
         */
        @JavascriptInterface
        public String getAppVersion() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ignored) {
                return "";
            }
        }

        @JavascriptInterface
        public boolean isStoreBuild() {
            return storeBuild;
        }

        /**
         * Billing calls are forwarded on the main thread and do nothing on builds without billing.
         */
        @JavascriptInterface
        public boolean supportsPlayBilling() {
            return playBilling != null;
        }

        @JavascriptInterface
        public String getPlayBillingStatus() {
            return playBilling == null ? "{}" : playBilling.status();
        }

        @JavascriptInterface
        public void configurePlayBilling(String json) {
            runOnUiThread(() -> { if (playBilling != null) playBilling.setAccount(json); });
        }

        @JavascriptInterface
        public void buyPlayPremium() {
            runOnUiThread(() -> { if (playBilling != null) playBilling.purchase(); });
        }

        @JavascriptInterface
        public void restorePlayPurchases() {
            runOnUiThread(() -> { if (playBilling != null) playBilling.restore(); });
        }

        @JavascriptInterface
        public void managePlaySubscription() {
            runOnUiThread(() -> { if (playBilling != null) playBilling.manage(); });
        }

        /**
         * Phones only: opens the operator page in a browser as a custom tab, with a null session
         * binder and toolbar extras; without a browser a dialog tells the user where to find it.
         */
        @JavascriptInterface
        public void openAdmin() {
            if (!mobile) return;
            runOnUiThread(() -> {
                if (destroying || isFinishing()) return;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://operator-portal.example/betreiber"));
                    Bundle noSession = new Bundle();
                    noSession.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(noSession);
                    int brand = Color.rgb(9, 12, 17);
                    intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", brand);
                    intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Adminbereich öffnen")
                            .setMessage("Bitte einen Browser auf deinem Handy installieren."
                                    + " Den Adminbereich findest du unter operator-portal.example/betreiber.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }

        @JavascriptInterface public void checkForUpdates() { runOnUiThread(() -> { if (updates != null) updates.check(true); }); }

        @JavascriptInterface public boolean supportsExclusive() { return true; }

        /**
         * The page reports its own playback. Starting tells the update manager at once. Stopping
         * also cancels a native open that has no player yet, and the manager hears idle only if
         * something was active before.
         */
        @JavascriptInterface
        public void setPlaybackActive(boolean active) {
            runOnUiThread(() -> {
                boolean wasActive = webPlaybackActive;
                webPlaybackActive = active;
                if (updates == null) return;
                if (active) { updates.playbackStarted(); return; }
                boolean stillOpening = player == null && nativeOpening;
                if (stillOpening) { openRequest.incrementAndGet(); nativeOpening = false; }
                if (wasActive || stillOpening) updates.idleAgain();
            });
        }

        @JavascriptInterface public void playIntroSound() { runOnUiThread(() -> startIntroSound()); }

        @JavascriptInterface public void stopIntroSound() { runOnUiThread(() -> releaseIntroSound()); }
        /**
         * Clears the pending step only when the page cancels the latest one.
         */
        @JavascriptInterface public void cancelLiveChannel(int requestId) {
            runOnUiThread(() -> { if (requestId == liveStepRequest) liveChannelPending = false; });
        }

        /**
         * Applies the channel the page chose for the latest step. The current item must be live
         * with the echoed ref, the echoed requestId must match, and the new item must be live with
         * an HTTP URL. The player is rebuilt from scratch with block and recovery state cleared; a
         * failure clears the pending step and shows a short message.
         */
        @JavascriptInterface
        public void changeLiveChannel(String json) {
            runOnUiThread(() -> {
                try {
                    JSONObject source = new JSONObject(json);
                    JSONObject next = source.getJSONObject("item");
                    MediaItem current = player == null ? null : player.getCurrentMediaItem();
                    if (current == null || !isLive(current)
                            || source.optInt("requestId", -1) != liveStepRequest
                            || !current.mediaId.equals(source.optString("currentRef"))
                            || !"live".equals(next.optString("kind"))
                            || !validHTTP(next.optString("url"))) return;
                    liveChannelPending = false;
                    recordCurrent(false);
                    removePlayerError();
                    durations.clear();
                    failedDecoders.clear();
                    recovery.reset();
                    managedBlocked = false;
                    managedCheckAt = 0L;
                    cancelPendingRecovery();
                    ExoPlayer old = player;
                    player = null;
                    old.release();
                    createPlayer();
                    MediaItem item = liveMedia(next);
                    recovery.beginItem(item.mediaId);
                    player.setMediaItem(item);
                    player.prepare();
                    desiredPlaying = true;
                    player.play();
                    playerView.setControllerAutoShow(false);
                    playerView.hideController();
                    playerView.requestFocus();
                    showLiveChannelLabel(item.mediaMetadata.title);
                    JSONObject changed = new JSONObject();
                    changed.put("requestId", liveStepRequest);
                    changed.put("ref", item.mediaId);
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-live-changed',{detail:"
                            + changed.toString() + "}))", null);
                } catch (Exception ignored) {
                    liveChannelPending = false;
                    Toast.makeText(MainActivity.this, "Senderwechsel nicht möglich. Bitte erneut versuchen.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        /**
         * Four views when no ActivityManager exists, or on a device that is not low-RAM with
         * memory class 192 or more; otherwise two, so a class of 128 gets 2.
         */
        @JavascriptInterface
        public int getMultiviewLimit() {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            return activityManager == null || !activityManager.isLowRamDevice()
                    && activityManager.getMemoryClass() >= 192 ? 4 : 2;
        }

        /**
         * Runs page playback commands on the main thread. Key commands are replayed as a down and
         * an up event through dispatchKeyEvent, and Escape goes to handleBack. While multiview is
         * open, commands go to it. Play is refused while access is blocked.
         */
        @JavascriptInterface
        public void playbackControl(String json) {
            runOnUiThread(() -> {
                try {
                    JSONObject command = new JSONObject(json);
                    String type = command.optString("type");
                    if ("preferences".equals(type)) {
                        playbackPreferences = command.optJSONObject("preferences");
                        if (multiview != null) multiview.preferences(playbackPreferences);
                        applyPlaybackPreferences();
                        return;
                    }
                    if ("key".equals(type)) {
                        String key = command.optString("key");
                        if ("Escape".equals(key)) {
                            handleBack();
                            return;
                        }
                        int keyCode = "Enter".equals(key) ? KeyEvent.KEYCODE_DPAD_CENTER
                                : "ArrowUp".equals(key) ? KeyEvent.KEYCODE_DPAD_UP
                                : "ArrowDown".equals(key) ? KeyEvent.KEYCODE_DPAD_DOWN
                                : "ArrowLeft".equals(key) ? KeyEvent.KEYCODE_DPAD_LEFT
                                : "ArrowRight".equals(key) ? KeyEvent.KEYCODE_DPAD_RIGHT : 0;
                        if (keyCode != 0) {
                            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                        }
                        return;
                    }
                    if ("stop".equals(type)) {
                        openRequest.incrementAndGet();
                        nativeOpening = false;
                        closePlayer();
                        return;
                    }
                    if (multiview != null) {
                        if ("state".equals(type)) emitExclusiveState(multiview.state());
                        else multiview.control(type);
                        return;
                    }
                    if (player == null) return;
                    if ("pause".equals(type)) { desiredPlaying = false; player.pause(); }
                    else if ("play".equals(type)) {
                        if (managedBlocked) return;
                        desiredPlaying = true;
                        player.play();
                    }
                    else if ("toggle".equals(type)) {
                        desiredPlaying = !player.getPlayWhenReady();
                        if (!desiredPlaying || managedBlocked) player.pause();
                        else player.play();
                    }
                    else if ("seek".equals(type) && player.isCurrentMediaItemSeekable()) {
                        // Seeks take an absolute position or a delta in seconds, clamped between 0
                        // and the duration, so at 30 s a delta of -45 lands at 0. An unknown
                        // duration leaves no upper bound, and non-finite targets are ignored.
                        double target = command.has("position")
                                ? command.optDouble("position", 0)
                                : player.getCurrentPosition() / 1000.0 + command.optDouble("delta", 0);
                        if (Double.isFinite(target)) {
                            long duration = player.getDuration();
                            player.seekTo(Math.max(0, Math.min(duration <= 0 ? Long.MAX_VALUE : duration,
                                    (long) (target * 1000))));
                        }
                    }
                    // Each remaining command ends by sending the new state to the page.
                    emitPlaybackState();
                } catch (Exception ignored) { }
            });
        }

        /**
         * Validates and authorizes a play command off the main thread. The queue must hold 1 to
         * 10,000 HTTP items, multiview 2 to 4 live items. A demo is one item with the fixed test
         * stream; other commands need an account token of the expected form, and the access
         * endpoint must answer 200 with canPlay and the same account id, reading at most 20,000
         * bytes. The outcome applies only if no newer open, back or stop intervened.
         */
        @JavascriptInterface
        public void playQueue(String json) {
            final int request = openRequest.incrementAndGet();
            runOnUiThread(() -> {
                if (request == openRequest.get()) {
                    nativeOpening = true;
                    if (updates != null) updates.playbackStarted();
                }
            });
            new Thread(() -> {
                try {
                    JSONObject command = new JSONObject(json);
                    JSONArray items = command.getJSONArray("items");
                    if (items.length() == 0 || items.length() > 10_000) throw new IOException();
                    if (command.optBoolean("multiview")) {
                        if (items.length() < 2 || items.length() > 4) throw new IOException();
                        for (int i = 0; i < items.length(); i++) {
                            if (!"live".equals(items.getJSONObject(i).optString("kind"))) throw new IOException();
                        }
                    }
                    for (int i = 0; i < items.length(); i++) {
                        if (!validHTTP(items.getJSONObject(i).getString("url"))) throw new IOException();
                    }
                    boolean demo = command.optBoolean("demo") && items.length() == 1
                            && items.getJSONObject(0).getString("url").equals("https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8");
                    if (!demo) {
                        String token = command.getString("accountToken");
                        if (!token.matches("HV2-[A-Za-z0-9_-]{43}")) throw new IOException();
                        HttpURLConnection access = (HttpURLConnection) new URL(
                                "https://access-api.example/api/access").openConnection();
                        try {
                            access.setRequestMethod("POST");
                            access.setConnectTimeout(20_000);
                            access.setReadTimeout(20_000);
                            access.setRequestProperty("Authorization", "Bearer " + token);
                            access.setRequestProperty("Content-Type", "application/json");
                            access.setDoOutput(true);
                            try (OutputStream output = access.getOutputStream()) {
                                output.write("{}".getBytes(StandardCharsets.UTF_8));
                            }
                            if (access.getResponseCode() != 200) throw new IOException("access");
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            try (InputStream accessInput = access.getInputStream()) {
                                byte[] chunk = new byte[4096];
                                int read;
                                while ((read = accessInput.read(chunk)) != -1) {
                                    buffer.write(chunk, 0, read);
                                    if (buffer.size() > 20_000) throw new IOException();
                                }
                            }
                            JSONObject accessData = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                            if (!accessData.optBoolean("canPlay")
                                    || !accessData.optString("id").equals(command.getString("accountId"))) {
                                throw new IOException("access");
                            }
                        } finally {
                            access.disconnect();
                        }
                    }
                    runOnUiThread(() -> {
                        if (request == openRequest.get()) {
                            openPlayer(command, demo);
                            nativeOpening = false;
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (request == openRequest.get()) {
                            nativeOpening = false;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Wiedergabe nicht gestartet")
                                    .setMessage("Bitte prüfe deine Internetverbindung und deinen Kontostatus unter Mein Konto.")
                                    .setPositiveButton("OK", null)
                                    .show();
                            if (updates != null) updates.idleAgain();
                        }
                    });
                }
            }).start();
        }

        /**
         * Returns, as a JSON array of entry objects, the stored entries whose scope equals the
         * argument, or whose owner does when an entry has no scope.
         */
        @JavascriptInterface
        public String getPendingProgress(String owner) {
            synchronized (MainActivity.this) {
                JSONArray pending = new JSONArray();
                try {
                    JSONObject all = new JSONObject(getPreferences(MODE_PRIVATE).getString("progress", "{}"));
                    Iterator<String> keys = all.keys();
                    while (keys.hasNext()) {
                        JSONObject item = all.getJSONObject(keys.next());
                        if (owner.equals(item.optString("scope", item.optString("owner")))) {
                            pending.put(item.getJSONObject("entry"));
                        }
                    }
                } catch (Exception ignored) { }
                return pending.toString();
            }
        }

        /**
         * Removes a stored entry only if its updatedAt is not newer than the acknowledged one, so
         * progress written after the page read it is kept. The key is the first argument, a bar
         * and the reference, matching record's scope-based key, so the first argument must be the
         * scope.
         */
        @JavascriptInterface
        public void ackProgress(String owner, String reference, long updatedAt) {
            synchronized (MainActivity.this) {
                try {
                    JSONObject all = new JSONObject(getPreferences(MODE_PRIVATE).getString("progress", "{}"));
                    String key = owner + "|" + reference;
                    JSONObject item = all.optJSONObject(key);
                    if (item != null && item.getJSONObject("entry").optLong("updatedAt") <= updatedAt) {
                        all.remove(key);
                        getPreferences(MODE_PRIVATE).edit().putString("progress", all.toString()).apply();
                    }
                } catch (Exception ignored) { }
            }
        }

        /**
         * Builds that are not store builds open only HTTPS links on two payment hosts; without an
         * app to open them, a dialog explains how to pay on a phone.
         */
        @JavascriptInterface
        public void openPayment(String url) {
            if (storeBuild) return;
            try {
                Uri uri = Uri.parse(url);
                if ("https".equals(uri.getScheme()) && Arrays.asList("checkout.stripe.com", "billing.stripe.com")
                        .contains(uri.getHost()))
                    runOnUiThread(() -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException ignored) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Zahlung auf dem Handy öffnen")
                                    .setMessage("Öffne Sytelor auf deinem Handy und übernimm dein Konto mit"
                                            + " dem Zugangscode unter Mein Konto. Dort kannst du Premium aktivieren und verwalten.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    });
            } catch (Exception ignored) { }
        }

        /**
         * Asks before finishing; the back choice leaves the activity running.
         */
        @JavascriptInterface
        public void exit() {
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Sytelor beenden?")
                    .setPositiveButton("Beenden", (dialog, which) -> finish())
                    .setNegativeButton("Zurück", null)
                    .show());
        }

        @JavascriptInterface public boolean supportsProfileProgress() { return true; }
    }
}
