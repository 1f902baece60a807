/*
 * Shows a YouTube player page in a WebView placed over the given root layout, with a header
 * holding a back button, a row of control buttons and a status line. The bundled HTML is loaded at
 * a made-up https origin whose host is the app's package name. Requests for the listed asset paths
 * on that origin are answered from the APK assets, and navigation is limited to those assets and
 * the YouTube frame hosts. Buttons and media keys all go through command(), which calls the page's
 * HVYouTubePlayer.command in JavaScript. Several flags are shared: expanded hides the controls,
 * customView holds the page's own fullscreen view, closed makes every later call do nothing, and
 * rendererGone stops any further WebView calls once its renderer has died.
 */
package com.sytelor.cinema.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class YouTubePlayback {
    /**
     * Called once, from close(true), after the player has removed itself from root and destroyed
     * its WebView.
     */
    interface Host { void closed(); }

    private final Activity activity;
    private final FrameLayout root;
    private final LinearLayout panel, header, controls;
    private final Button play;
    private final TextView status;
    private final WebView web;
    private final Host host;
    /**
     * Set only while the page shows a fullscreen custom view; the callback must be told when that
     * view is hidden.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * closed never goes back to false, so an instance cannot be reused after close().
     */
    private boolean expanded, closed, rendererGone;

    YouTubePlayback(Activity activity, FrameLayout root, YouTubeRequest request, Host host) throws IOException {
        this.activity = activity;
        this.root = root;
        this.host = host;
        // The package name is used as the host of the page's https origin, and also to tell the
        // asset requests apart from the rest.
        String appId = activity.getPackageName();
        // Read before any view is built, so a missing asset throws IOException to the caller and
        // nothing is added to root.
        String html = read("youtube-player.html");

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(7, 20, 39));
        header = new LinearLayout(activity);
        header.setPadding(14, 6, 14, 6);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("YouTube \u00b7 Sytelor");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        // Width 0 with weight 1 lets the title take the spare width, which pushes the back button
        // to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button(header, "Zur\u00fcck", () -> close(true));
        panel.addView(header);

        web = new WebView(activity);
        web.setBackgroundColor(Color.BLACK);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access stay off; the bundled files reach the page only through
        // shouldInterceptRequest below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportMultipleWindows(false);
        // Lets the player start without a touch gesture, which a remote-control device cannot
        // give.
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = YouTubeRequest.assetPath(request.getUrl().toString(), appId);
                // Returning null lets the WebView load every other URL from the network as usual.
                if (path == null) return null;
                try {
                    String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "text/javascript" : "text/html";
                    // The leading slash is removed to get the asset name, for example
                    // "/youtube-player.js" becomes "youtube-player.js" and gets text/javascript.
                    // Any path not ending in .css or .js is served as HTML.
                    return new WebResourceResponse(type, "UTF-8", activity.getAssets().open(path.substring(1)));
                } catch (IOException missing) {
                    // A listed but missing asset gets an empty 404, so the request never goes to
                    // the network for that host.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels a load. The main frame may only stay on the listed
                // assets, and subframes may only load YouTube frame URLs or about:blank.
                if (request.isForMainFrame()) return YouTubeRequest.assetPath(request.getUrl().toString(), appId) == null;
                return !YouTubeRequest.frameURL(request.getUrl().toString()) && !"about:blank".equals(request.getUrl().toString());
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors change the status text; failed subresources are ignored
                // here.
                if (request.isForMainFrame()) status.setText("YouTube konnte nicht geladen werden. Pr\u00fcfe die Internetverbindung.");
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // rendererGone is set before close(), so close() makes no more calls into the dead
                // renderer. Returning true tells WebView the app has handled the loss.
                rendererGone = true;
                close(true);
                Toast.makeText(activity, "YouTube wurde beendet. Du kannst das Video erneut \u00f6ffnen.", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is refused at once through its
                // own callback.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view;
                customCallback = callback;
                panel.setVisibility(View.GONE);
                // The custom view covers root while the panel is hidden.
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                view.requestFocus();
            }
            @Override public void onHideCustomView() { hideCustomView(); }
        });
        // Height 0 with weight 1 makes the WebView fill whatever space the header, controls and
        // status leave.
        panel.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(10, 4, 10, 4);
        button(controls, "\u21b6 10 s", () -> command("seek", -10));
        play = button(controls, "Play / Pause", () -> command("toggle", 0));
        button(controls, "10 s \u21b7", () -> command("seek", 10));
        // Previous and next buttons are only added when the request names a playlist.
        if (!request.playlist.isEmpty()) {
            button(controls, "Vorheriges", () -> command("previous", 0));
            button(controls, "N\u00e4chstes", () -> command("next", 0));
        }
        button(controls, "Vollbild", () -> expand(true));
        button(controls, "Auf YouTube \u2197", () -> {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.watchURL()))); }
            catch (ActivityNotFoundException missing) { Toast.makeText(activity, "Auf diesem Ger\u00e4t ist kein Browser oder YouTube installiert.", Toast.LENGTH_LONG).show(); }
        });
        // The scroll view lets the buttons scroll sideways on narrow screens; expand() hides this
        // wrapper through controls.getParent().
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setFillViewport(true);
        scroller.addView(controls);
        panel.addView(scroller);

        status = new TextView(activity);
        status.setTextColor(Color.rgb(183, 210, 246));
        status.setTextSize(14);
        status.setPadding(16, 4, 16, 6);
        status.setText("OK: Play / Pause \u00b7 Zur\u00fcck: Sytelor");
        panel.addView(status);
        root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        String url = "https://" + appId + "/youtube-player.html?" + request.query();
        web.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        // Focus starts on Play / Pause so the D-pad center key toggles playback at once.
        play.requestFocus();
    }

    private String read(String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setTextSize(14);
        // The clicked View is ignored; each button runs only its own action.
        b.setOnClickListener(ignored -> action.run());
        parent.addView(b, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return b;
    }
    private void command(String name, int value) {
        // After close() the WebView is destroyed, so no script may be sent to it.
        if (closed) return;
        // The name is quoted as a JSON string and the value is a plain number, so command("seek",
        // -10) runs window.HVYouTubePlayer&&HVYouTubePlayer.command("seek",-10). The && guard
        // stops the call while the page script has not yet defined the object.
        web.evaluateJavascript("window.HVYouTubePlayer&&HVYouTubePlayer.command(" + JSONObject.quote(name) + "," + value + ")", null);
    }

    private void expand(boolean value) {
        expanded = value;
        header.setVisibility(value ? View.GONE : View.VISIBLE);
        ((View) controls.getParent()).setVisibility(value ? View.GONE : View.VISIBLE);
        status.setVisibility(value ? View.GONE : View.VISIBLE);
        // Focus moves to the WebView in expanded mode and back to Play / Pause otherwise, so the
        // D-pad never lands on a hidden button.
        if (value) web.requestFocus(); else play.requestFocus();
    }

    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        // Both fields are cleared before the callback runs, so a nested onHideCustomView finds
        // customView null and returns.
        customView = null;
        WebChromeClient.CustomViewCallback callback = customCallback;
        customCallback = null;
        // The panel is not made visible again once closed, because close() has already removed it
        // from root.
        if (!closed) { panel.setVisibility(View.VISIBLE); play.requestFocus(); }
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Each press undoes one layer: first the fullscreen view, then expanded mode, then the player
     * itself. It always returns true, so the activity never handles back itself.
     */
    boolean back() {
        if (customView != null) { hideCustomView(); return true; }
        if (expanded) { expand(false); return true; }
        close(true);
        return true;
    }
    boolean key(KeyEvent event) {
        int key = event.getKeyCode(); String action = null;
        // While expanded, these keys are all consumed; only the first key-down makes the controls
        // reappear, and repeats and key-ups do nothing.
        if (expanded && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) expand(false);
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) action = "toggle";
        else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) action = "play";
        else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) action = "pause";
        else if (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) action = "seek";
        else if (key == KeyEvent.KEYCODE_MEDIA_NEXT) action = "next";
        else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) action = "previous";
        if (action == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            command(action, key == KeyEvent.KEYCODE_MEDIA_REWIND ? -10 : 10);
        return true;
    }
    /**
     * The pause command goes to the page before the WebView itself is paused.
     */
    void pause() { if (!closed) { command("pause", 0); web.onPause(); } }
    void resume() { if (!closed) web.onResume(); }
    void close(boolean notifyHost) {
        if (closed) return;
        // The pause is sent before closed is set, because command() does nothing once closed is
        // true.
        if (!rendererGone) command("pause", 0);
        closed = true;
        // hideCustomView() runs after closed is set, so it releases the fullscreen view without
        // making the panel visible again.
        hideCustomView();
        root.removeView(panel);
        // A dead renderer skips stopLoading and the blank load but is still destroyed; any runtime
        // error during teardown is ignored so the host is still told.
        try { if (!rendererGone) { web.stopLoading(); web.loadUrl("about:blank"); } web.destroy(); } catch (RuntimeException ignored) {}
        // Passing false lets a caller tear the player down without getting the closed() callback.
        if (notifyHost) host.closed();
    }
}
