/*
 * Shows a bundled live-TV HTML page in a WebView laid over the host's root layout, with a button
 * header, a status line and an optional on-screen pointer for remote-control input. The page
 * markup is read from assets once in the constructor and loaded under a fixed https base URL. The
 * WebViewClient serves a few asset paths straight from the APK and leaves every navigation
 * decision to FreeLiveRequest. The activity forwards back, key, pause and resume calls here, and
 * close tears everything down once and tells Host. The flags closed, expanded, pointerMode and
 * customView are shared by all these entry points, and several callbacks check closed so they do
 * nothing after teardown.
 */
package com.sytelor.cinema.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class FreeLivePlayback {
    private final Activity activity;
    private final FrameLayout root;
    private final Host host;
    private final boolean mobile;
    /**
     * Orientation requested before this screen opened; on phones it is restored when fullscreen, a
     * custom view or the whole screen is left.
     */
    private final int orientation;
    /**
     * Asset markup with every exact "<body>" tag rewritten to carry the native-live class; a body
     * tag that already has attributes would not match and stays unchanged.
     */
    private final String html;
    private final LinearLayout panel;
    private final LinearLayout header;
    private final WebView web;
    private final TextView status;
    private final Button load;
    private final Button mouse;
    private final FrameLayout viewport;
    private final Pointer pointer;

    /**
     * Set once in close and never cleared, so each public entry point and async callback can bail
     * out after teardown.
     */
    private boolean closed;
    private boolean expanded;
    private boolean pointerMode;
    /**
     * Set by pause, which blanks the page, so resume knows it must load the page again.
     */
    private boolean paused;
    /**
     * Set when the renderer dies; from then on close only destroys the WebView, and pause and
     * resume return at once.
     */
    private boolean rendererGone;
    /**
     * Non-null while a page element is shown fullscreen through onShowCustomView; the panel is
     * hidden for that time.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * Pointer position in WebView pixels; Pointer fills the same viewport as web, so these values
     * are both the drawing position and the synthetic touch position.
     */
    private float pointerX;
    private float pointerY;
    /**
     * Set on an OK key down in pointer mode, so a tap is only sent for an up whose down was seen
     * here.
     */
    private boolean pointerPressed;

    FreeLivePlayback(MainActivity activity, FrameLayout root, Host host) throws IOException {
        this.activity = activity;
        this.root = root;
        this.host = host;
        mobile = activity.phoneLayout();
        orientation = activity.getRequestedOrientation();
        // The whole asset is copied into memory in 8 KiB chunks; an IOException leaves the
        // constructor before any view is added to root.
        try (InputStream input = activity.getAssets().open("free-live.html");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            html = output.toString(StandardCharsets.UTF_8.name())
                .replace("<body>", "<body class=\"native-live\">");
        }

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(7, 20, 39));

        header = new LinearLayout(activity);
        header.setPadding(10, 4, 10, 4);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Live-TV · Sytelor");
        title.setTextSize(mobile ? 14 : 18);
        title.setTextColor(Color.WHITE);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Header buttons are appended in call order, so the header reads title, load, mouse,
        // fullscreen, back.
        load = button("Player laden", () -> { if (!closed) webLoad(); });
        mouse = button("Maus", () -> pointerMode(!pointerMode));
        mouse.setVisibility(mobile ? View.GONE : View.VISIBLE);
        button("Vollbild", this::requestExpand);
        button("Zurück", () -> close(true));
        panel.addView(header);

        viewport = new FrameLayout(activity);
        web = new WebView(activity);
        web.setBackgroundColor(Color.rgb(7, 20, 39));
        WebSettings settings = web.getSettings();
        // The page needs script and DOM storage; file and content access, mixed content, extra
        // windows, third-party cookies and gesture-free media are all switched off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = FreeLiveRequest.assetPath(request.getUrl().toString());
                if (path == null) {
                    return "live.appassets.androidplatform.net".equals(request.getUrl().getHost())
                        ? missing() : null;
                }
                try {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referrer-Policy", "strict-origin-when-cross-origin");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // MIME type comes from the extension; only /free-live.html falls through to
                    // text/html.
                    String type = path.endsWith(".css") ? "text/css"
                        : path.endsWith(".js") ? "text/javascript"
                        : path.endsWith(".png") ? "image/png" : "text/html";
                    // substring(1) drops the leading slash because asset names are relative; a
                    // missing asset throws IOException and becomes a 404.
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers,
                        activity.getAssets().open(path.substring(1)));
                } catch (IOException ignored) {
                    return missing();
                }
            }

            // Returning true cancels the navigation. Subframes may load only what frameURL
            // accepts. In the main frame, about:blank and asset pages load, the home URL closes
            // the screen, and the two allowed external links open in another app only after a user
            // gesture; everything else is blocked.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String destination = request.getUrl().toString();
                if (!request.isForMainFrame()) return !FreeLiveRequest.frameURL(destination);
                if ("about:blank".equals(destination)) return false;
                if (FreeLiveRequest.homeURL(destination)) {
                    close(true);
                    return true;
                }
                if (FreeLiveRequest.assetPath(destination) != null) return false;
                if (request.hasGesture() && FreeLiveRequest.externalURL(destination)) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(activity, "Auf diesem Gerät ist kein Browser installiert.",
                            Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // The button is enabled only when an asset page finishes, so the about:blank loads
            // from pause and close never enable it.
            @Override public void onPageFinished(WebView view, String loaded) {
                if (!closed && FreeLiveRequest.assetPath(loaded) != null) {
                    load.setEnabled(true);
                    showHelp();
                }
            }

            // Only main-frame failures change the status line; failed subresources are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    status.setText("Der Live-Bereich konnte nicht geladen werden. Öffne ihn bitte erneut.");
                }
            }

            // Returning true reports the crash as handled; rendererGone is set before close so
            // close skips using the dead WebView.
            @Override public boolean onRenderProcessGone(WebView destroyed, RenderProcessGoneDetail detail) {
                rendererGone = true;
                close(true);
                Toast.makeText(activity, "Der Senderplayer wurde beendet. Du kannst ihn erneut öffnen.",
                    Toast.LENGTH_LONG).show();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Only one custom view at a time; a second request is dismissed at once. Pointer mode
            // is switched off first because key returns false while a custom view is up.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                pointerMode(false);
                customView = view;
                customCallback = callback;
                panel.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                if (mobile) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                view.requestFocus();
            }

            @Override public void onHideCustomView() { hideCustomView(); }
        });
        // The pointer overlay is added after web so it draws on top, and it is not focusable, so
        // keys still reach web.
        viewport.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        pointer = new Pointer(activity);
        pointer.setVisibility(View.GONE);
        viewport.addView(pointer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Weight 1 with zero height makes the viewport take all space between header and status.
        panel.addView(viewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        status = new TextView(activity);
        status.setTextSize(mobile ? 11 : 13);
        status.setTextColor(Color.rgb(183, 210, 246));
        status.setPadding(14, 6, 14, 8);
        panel.addView(status);
        root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Cleared again in close.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showHelp();
        // loadPage disables the load button until onPageFinished sees the asset page.
        loadPage();
        load.requestFocus();
    }

    /**
     * A fresh empty stream on each call, since a response body stream is read once.
     */
    private WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
            new ByteArrayInputStream(new byte[0]));
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setTextSize(mobile ? 10 : 13);
        b.setMinWidth(0);
        b.setPadding(10, 0, 10, 0);
        b.setOnClickListener(view -> action.run());
        header.addView(b, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return b;
    }

    /**
     * Using PAGE as base URL makes the page's relative links resolve on the live host, so they
     * pass through shouldInterceptRequest.
     */
    private void loadPage() {
        load.setEnabled(false);
        web.loadDataWithBaseURL(FreeLiveRequest.PAGE, html, "text/html", "UTF-8", null);
    }

    /**
     * Clicks the page's start element and scrolls its player into view; the script result is
     * ignored, so a missing element gives no feedback here.
     */
    private void webLoad() {
        web.evaluateJavascript("document.getElementById('startLive').click();"
            + "document.getElementById('playerShell').scrollIntoView({block:'center'})", null);
        web.requestFocus();
        status.setText(mobile ? "Starte die Wiedergabe im Senderplayer."
            : "Starte im Senderplayer. Mit Maus oder Menü: Pfeile bewegen, OK klicken, Zurück beendet den Mausmodus.");
    }

    private void showHelp() {
        status.setText(("Player laden verbindet mit Euronews und Videodienstleistern (IP-/Gerätedaten, "
            + "mögliche Cookies und Werbung). Details im Live-Bereich.")
            + (mobile ? "" : " · Maus / Menü: Fernbedienungszeiger"));
    }

    /**
     * Switching on centres the pointer on web; before layout web is zero-sized and the pointer
     * starts at 0,0. Switching off returns focus to the mouse button unless fullscreen has hidden
     * the header.
     */
    private void pointerMode(boolean on) {
        if (closed) return;
        pointerMode = on;
        pointerPressed = false;
        pointer.setVisibility(on ? View.VISIBLE : View.GONE);
        mouse.setText(on ? "Maus aus" : "Maus");
        if (on) {
            pointerX = web.getWidth() / 2f;
            pointerY = web.getHeight() / 2f;
            pointer.invalidate();
            web.requestFocus();
            status.setText("Maus: Pfeile bewegen · OK klicken · am Rand weiter drücken zum Scrollen · Menü / Zurück: Maus aus");
        } else {
            if (!expanded) mouse.requestFocus();
            showHelp();
        }
    }

    /**
     * Fullscreen is allowed only once the page holds a player iframe. The script result arrives
     * later as the JSON text true or false, so closed is checked again inside the callback.
     */
    private void requestExpand() {
        if (expanded) { expand(false); return; }
        web.evaluateJavascript("!!document.querySelector('#playerMount iframe')", value -> {
            if (closed) return;
            if ("true".equals(value)) expand(true);
            else Toast.makeText(activity, "Lade zuerst den Senderplayer.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Toggles the page's fullscreen class, hides header and status, and on phones forces landscape
     * until it is turned off.
     */
    private void expand(boolean yes) {
        expanded = yes;
        web.evaluateJavascript("document.body.classList.toggle('native-fullscreen'," + yes + ")", null);
        header.setVisibility(yes ? View.GONE : View.VISIBLE);
        status.setVisibility(yes ? View.GONE : View.VISIBLE);
        if (mobile) activity.setRequestedOrientation(yes
            ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : orientation);
        if (yes) web.requestFocus(); else load.requestFocus();
    }

    /**
     * Both fields are cleared before the callback runs, so a nested onHideCustomView call finds
     * customView null and returns. After close the panel is not shown again.
     */
    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        WebChromeClient.CustomViewCallback callback = customCallback;
        customCallback = null;
        if (!closed) {
            panel.setVisibility(View.VISIBLE);
            if (mobile && !expanded) activity.setRequestedOrientation(orientation);
            web.requestFocus();
        }
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Back undoes the innermost state first: custom view, then pointer mode, then fullscreen, then
     * the screen itself. It always returns true, so the activity never handles back on its own.
     */
    boolean back() {
        if (customView != null) hideCustomView();
        else if (pointerMode) pointerMode(false);
        else if (expanded) expand(false);
        else close(true);
        return true;
    }

    /**
     * Returns true when the event is consumed here. Menu toggles pointer mode on non-phone
     * layouts, and both its down and up are consumed. Other keys are handled only in pointer mode
     * with no custom view.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        if (!mobile && code == KeyEvent.KEYCODE_MENU && customView == null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                pointerMode(!pointerMode);
            }
            return true;
        }
        if (!pointerMode || customView != null) return false;
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                pointerPressed = true;
            }
            // On release, synthesize a touch tap at the pointer position.
            if (event.getAction() == KeyEvent.ACTION_UP && pointerPressed) {
                pointerPressed = false;
                long at = SystemClock.uptimeMillis();
                // A tap is a touch down and up at the pointer, 40 ms apart, sent straight to web;
                // both events are recycled even if dispatch throws.
                MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, pointerX, pointerY, 0);
                MotionEvent up = MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, pointerX, pointerY, 0);
                try {
                    down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    web.dispatchTouchEvent(down);
                    web.dispatchTouchEvent(up);
                } finally {
                    down.recycle();
                    up.recycle();
                }
            }
            return true;
        }
        int dx = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            float density = activity.getResources().getDisplayMetrics().density;
            // Step in pixels: at density 2 a press moves 24 px, and after more than three repeats
            // 72 px.
            float speed = 12f * density * (event.getRepeatCount() > 3 ? 3 : 1);
            float nextY = pointerY + dy * speed;
            // Keeps an 8 px margin; with a 1920 px wide WebView x stays between 8 and 1912.
            pointerX = Math.max(8, Math.min(web.getWidth() - 8, pointerX + dx * speed));
            // Pushing past the top or bottom edge scrolls the page instead.
            if (nextY != Math.max(8, Math.min(web.getHeight() - 8, nextY))) {
                web.scrollBy(0, (int) (dy * speed));
            }
            pointerY = Math.max(8, Math.min(web.getHeight() - 8, nextY));
            pointer.invalidate();
        }
        // Arrow up events are consumed too, so no half of a move reaches the page.
        return true;
    }

    /**
     * Leaves fullscreen and pointer mode, then blanks the page to stop playback and loading before
     * pausing the WebView; resume loads the page again.
     */
    void pause() {
        if (closed || rendererGone) return;
        pointerMode(false);
        hideCustomView();
        if (expanded) expand(false);
        paused = true;
        web.stopLoading();
        web.loadUrl("about:blank");
        web.onPause();
    }

    void resume() {
        if (closed || rendererGone) return;
        web.onResume();
        if (paused) {
            paused = false;
            loadPage();
            load.requestFocus();
        }
    }

    /**
     * Runs once; later calls return at once. Exceptions from stopping or destroying the WebView
     * are swallowed so the window flag, orientation and host callback are still handled. Host is
     * told only when returnToHost is true.
     */
    void close(boolean returnToHost) {
        if (closed) return;
        closed = true;
        hideCustomView();
        root.removeView(panel);
        try {
            if (!rendererGone) {
                web.stopLoading();
                web.loadUrl("about:blank");
            }
            web.destroy();
        } catch (RuntimeException ignored) {}
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mobile) activity.setRequestedOrientation(orientation);
        if (returnToHost) host.closed();
    }

    /**
     * Draws a filled ring and centre dot at the outer pointer fields; it repaints when invalidated
     * after a move.
     */
    private final class Pointer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pointer(Activity activity) {
            super(activity);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            float radius = 9 * density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB0102746);
            canvas.drawCircle(pointerX, pointerY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.rgb(190, 225, 255));
            canvas.drawCircle(pointerX, pointerY, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pointerX, pointerY, 2 * density, paint);
        }
    }

    /**
     * Called from close when the screen should hand control back.
     */
    interface Host { void closed(); }
}
