package com.sytelor.cinema.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The tests' one helper: starts the app, finds its views, calls its bridge, waits. */
final class Harness {
    private Harness() {}

    /**
     * Every script the app runs in any WebView, and the last script's callback. The WebView also
     * takes the size its layout offers, as on a screen (the host's WebView measures nothing).
     */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> all = new ArrayList<>();
        static ValueCallback<String> callback;
        @RealObject private WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            boolean changed = real.getLeft() != left || real.getTop() != top
                    || real.getRight() != right || real.getBottom() != bottom;
            ReflectionHelpers.setField(View.class, real, "mLeft", left);
            ReflectionHelpers.setField(View.class, real, "mTop", top);
            ReflectionHelpers.setField(View.class, real, "mRight", right);
            ReflectionHelpers.setField(View.class, real, "mBottom", bottom);
            return changed;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            synchronized (all) { all.add(script); }
            callback = resultCallback;
            super.evaluateJavascript(script, resultCallback);
        }
    }

    /** The stub access service's account that may play, with its managed file. */
    static final String TOKEN = "HV2-konto1_normal_aaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

    /** An entry as the page sends it; a bare file name lies on the stub provider. */
    static JSONObject item(String ref, String kind, String url) {
        try {
            return new JSONObject().put("ref", ref).put("name", ref).put("kind", kind)
                    .put("url", url.startsWith("https://") ? url : "https://provider.example/" + url);
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
    }

    /** A playQueue command for account konto-1 starting at start. */
    static JSONObject queue(int start, JSONObject... items) {
        try {
            return new JSONObject().put("items", new JSONArray(Arrays.asList(items))).put("startIndex", start)
                    .put("accountToken", TOKEN).put("accountId", "konto-1");
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
    }

    static PlayerView playerView(Activity activity) {
        return find(root(activity), PlayerView.class, null);
    }

    /** Plays the queue as the page does and waits until its player is ready. */
    static Player play(MainActivity activity, JSONObject command) {
        call(activity, "playQueue", command.toString());
        until(() -> playerView(activity) != null && playerView(activity).getPlayer() != null
                && playerView(activity).getPlayer().getPlaybackState() == Player.STATE_READY);
        return playerView(activity).getPlayer();
    }

    static MainActivity start() {
        synchronized (Scripts.all) { Scripts.all.clear(); }
        stubs.StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One frame, so the window is laid out as on a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return find(root(activity), WebView.class, null);
    }

    /** The first view of that type, depth first, whose text (for text views) is text, if given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        View button = find(root(activity), TextView.class, text);
        if (button == null) fail("no button " + text);
        button.performClick();
        idle();
    }

    /** Calls a bridge method as the page does, by name and argument count. */
    static Object call(Activity activity, String method, Object... args) {
        return callOn(activity, "SytelorTV", method, args);
    }

    static Object callOn(Activity activity, String bridge, String method, Object... args) {
        Object target = shadowOf(web(activity)).getJavascriptInterface(bridge);
        try {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    Object result = candidate.invoke(target, args);
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** The scripts run since the last call, joined, and forgets them. */
    static String scripts() {
        synchronized (Scripts.all) {
            String joined = String.join("\n", Scripts.all);
            Scripts.all.clear();
            return joined;
        }
    }

    /** A request as the WebView hands it to the app's WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String body(WebResourceResponse response) throws IOException {
        try (InputStream input = response.getData()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A private field of the app, for state that no view or event shows. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until condition holds, moving the app's clock on with real time so
     * that players, worker threads and the stub server work as they would.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try { Thread.sleep(20); } catch (InterruptedException exception) { throw new AssertionError(exception); }
        }
    }
}
