/*
 * Plays two to four live channels in a two-column grid laid over the activity's root view, with
 * exactly one channel audible. The constructor checks the launch JSON, builds the panel, then
 * creates and starts one Cell per item and schedules a loop that lets each cell check its access
 * grant once a second. Each Cell owns an ExoPlayer and an access object, rebuilds both on start
 * and drops them on failure or release. The host drives pause, resume, control and preferences.
 * Close tears everything down once and notifies the host only when asked.
 */
package com.sytelor.cinema.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MultiviewPlayback {

    /**
     * Called when the user leaves through the close button; close(false) never calls it.
     */
    interface Host {
        void closed();
    }

    private final Activity activity;
    private final FrameLayout root;
    private final LinearLayout panel;
    /**
     * Main-looper handler for the check loop, the start timeouts and results posted back from
     * check threads; close removes all of them in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Cell> cells = new ArrayList<>();
    private final String token;
    private final String accountId;
    private final boolean mobile;
    private final Host host;
    private final int orientation;
    private JSONObject preferences;
    /**
     * Index of the cell with volume 1. It is used directly as a list index, which holds because
     * cells are added in item order and carry their item index.
     */
    private int audible;
    /**
     * False between pause and resume; players started meanwhile are prepared but not played, and
     * check does nothing.
     */
    private boolean visible = true;
    /**
     * Set once by close; stops the check loop, start and fail.
     */
    private boolean closed;

    /**
     * Reschedules itself every second until closed.
     */
    private final Runnable checks = new Runnable() {
        @Override public void run() {
            if (closed) return;
            for (Cell cell : cells) cell.check();
            handler.postDelayed(this, 1000L);
        }
    };

    MultiviewPlayback(MainActivity activity, FrameLayout root, JSONObject launch, Host host)
            throws Exception {
        this.activity = activity;
        this.root = root;
        this.host = host;
        mobile = activity.phoneLayout();
        token = launch.getString("accountToken");
        accountId = launch.getString("accountId");
        preferences = launch.optJSONObject("preferences");
        orientation = activity.getRequestedOrientation();
        JSONArray items = launch.getJSONArray("items");
        ActivityManager manager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Operator precedence makes this "no service, or not low-RAM with a memory class of at
        // least 192 MB": a 256 MB device allows 4 items, a low-RAM device 2.
        int capacity = manager == null || !manager.isLowRamDevice() && manager.getMemoryClass() >= 192
                ? 4 : 2;
        // Fewer than two items or more than the capacity fails before any view is added.
        if (items.length() < 2 || items.length() > capacity)
            throw new IllegalArgumentException();
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(5, 15, 29));
        panel.setPadding(8, 4, 8, 4);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Sytelor · Multiview");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("Zur Mediathek");
        // The button path notifies the host, unlike the cleanup in the catch below.
        close.setOnClickListener(v -> close(true));
        header.addView(close);
        panel.addView(header);
        root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Keeps the screen on while the grid is shown; close clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Phones are forced to landscape, and the request saved in orientation is restored on
        // close.
        if (mobile) activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        try {
            // Two cells per row, rounding up: three items give two rows.
            int rows = (items.length() + 1) / 2;
            for (int row = 0; row < rows; row++) {
                LinearLayout line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                // Rows share the panel height equally through weight 1.
                panel.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
                for (int column = 0; column < 2; column++) {
                    int index = row * 2 + column;
                    // With an odd count, the last row gets an empty weighted frame so the lone
                    // cell keeps half the width.
                    if (index >= items.length()) {
                        line.addView(new FrameLayout(activity), new LinearLayout.LayoutParams(
                                0, -1, 1));
                        continue;
                    }
                    JSONObject item = items.getJSONObject(index);
                    // Any item whose kind is not "live" aborts the whole grid through the catch.
                    if (!"live".equals(item.optString("kind")))
                        throw new IllegalArgumentException();
                    Cell cell = new Cell(item, index);
                    cells.add(cell);
                    line.addView(cell.layout, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                    // Cells start as they are built, so earlier ones may already be playing when a
                    // later item is rejected.
                    cell.start();
                }
            }
            selectAudio(0);
            cells.get(0).audio.requestFocus();
            handler.post(checks);
        } catch (Exception problem) {
            close(false);
            throw problem;
        }
    }

    /**
     * A null value means audio "de" and subtitles off. "original" clears the audio preference, and
     * "off" clears the text preference and disables text tracks. Video is capped at 1280x720 in
     * every case.
     */
    static void applyPreferences(ExoPlayer player, JSONObject value) {
        if (player == null) return;
        String audio = value == null ? "de" : value.optString("audioLanguage", "de");
        String subtitles = value == null ? "off" : value.optString("subtitleLanguage", "off");
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("original".equals(audio)
                        ? new String[0] : new String[]{audio})
                .setPreferredTextLanguages("off".equals(subtitles)
                        ? new String[0] : new String[]{subtitles})
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, "off".equals(subtitles))
                .setMaxVideoSize(1280, 720).build());
    }

    /**
     * Stored so that players built later by start get the same value; the running players get it
     * now.
     */
    void preferences(JSONObject value) {
        preferences = value;
        for (Cell cell : cells) applyPreferences(cell.player, value);
    }

    /**
     * Unmutes only the chosen cell and highlights its button and background; cells without a
     * player still get their label and colour updated.
     */
    void selectAudio(int index) {
        audible = index;
        for (Cell cell : cells) {
            if (cell.player != null) cell.player.setVolume(cell.index == index ? 1f : 0f);
            cell.audio.setText(cell.index == index ? "◉ Ton aktiv" : "Ton");
            cell.layout.setBackgroundColor(cell.index == index
                    ? Color.rgb(40, 108, 159) : Color.rgb(19, 38, 61));
        }
    }

    /**
     * Acts only on the audible cell's player and ignores unknown actions; toggle decides from
     * playWhenReady.
     */
    void control(String action) {
        if (cells.isEmpty()) return;
        ExoPlayer player = cells.get(audible).player;
        if (player == null) return;
        if ("pause".equals(action)) player.pause();
        else if ("play".equals(action)) player.play();
        else if ("toggle".equals(action)) {
            if (player.getPlayWhenReady()) player.pause(); else player.play();
        }
    }

    /**
     * Describes the audible cell as a live item with position and duration 0. If an exception
     * occurs, the fields already put are returned.
     */
    JSONObject state() {
        JSONObject value = new JSONObject();
        try {
            Cell cell = cells.get(audible);
            ExoPlayer player = cell.player;
            value.put("title", cell.item.optString("name"));
            value.put("kind", "live");
            value.put("ready", player != null && player.getPlaybackState() == Player.STATE_READY);
            value.put("paused", player == null || !player.getPlayWhenReady());
            value.put("position", 0);
            value.put("duration", 0);
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Records per cell whether it was meant to play, so resume restarts only those.
     */
    void pause() {
        visible = false;
        for (Cell cell : cells) {
            if (cell.player == null) continue;
            cell.resume = cell.player.getPlayWhenReady();
            cell.player.pause();
        }
    }

    void resume() {
        visible = true;
        for (Cell cell : cells) {
            // Cells without a player (failed or released), or that were already paused, are left
            // alone.
            if (cell.player == null || !cell.resume) continue;
            // A managed URL whose grant is no longer authorized is rebuilt through start instead
            // of being resumed.
            if (ManagedPlaylistPlayback.managed(cell.url) && cell.access != null
                    && !cell.access.authorized(cell.url)) cell.start();
            else cell.player.play();
        }
    }

    /**
     * Repeated calls do nothing. Clearing the handler cancels the check loop, pending start
     * timeouts and posted check results.
     */
    void close(boolean notifyHost) {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        for (Cell cell : cells) cell.release();
        root.removeView(panel);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mobile) activity.setRequestedOrientation(orientation);
        if (notifyHost) host.closed();
    }

    /**
     * One grid slot: the player view, a label with audio and retry buttons, and a status line
     * shown on failure.
     */
    private final class Cell {

        final JSONObject item;
        final int index;
        final String url;
        final LinearLayout layout;
        final PlayerView view;
        final Button audio;
        final Button retry;
        final TextView status;
        ExoPlayer player;
        /**
         * Access object of the current player; start replaces it and release closes it.
         */
        ManagedPlaylistPlayback access;
        /**
         * Whether the player was set to play when pause ran.
         */
        boolean resume;
        /**
         * Set by fail and cleared by start; blocks checks until retry.
         */
        boolean failed;
        /**
         * True while a background access check runs, so each cell has at most one at a time.
         */
        boolean checking;

        Cell(JSONObject item, int index) throws Exception {
            this.item = item;
            this.index = index;
            url = item.getString("url");
            layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(4, 4, 4, 4);
            layout.setBackgroundColor(Color.rgb(19, 38, 61));
            view = new PlayerView(activity);
            view.setUseController(false);
            view.setFocusable(false);
            // The view takes no focus, so D-pad focus lands on the cell's buttons.
            view.setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            layout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(activity);
            label.setText(item.optString("name"));
            label.setTextColor(Color.WHITE);
            label.setTextSize(12);
            label.setMaxLines(2);
            line.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            audio = new Button(activity);
            audio.setTextSize(10);
            audio.setMinWidth(0);
            audio.setOnClickListener(v -> selectAudio(index));
            line.addView(audio);
            retry = new Button(activity);
            retry.setText("Erneut laden");
            retry.setTextSize(10);
            retry.setVisibility(View.GONE);
            retry.setOnClickListener(v -> start());
            line.addView(retry);
            layout.addView(line);
            status = new TextView(activity);
            status.setTextSize(11);
            status.setTextColor(Color.rgb(255, 206, 198));
            status.setVisibility(View.GONE);
            layout.addView(status);
        }

        void start() {
            // Every start first drops the old player and access, so retry and re-authorization
            // share this path.
            release();
            // Checked after release so that a closed grid still frees resources but builds nothing
            // new.
            if (closed) return;
            failed = false;
            checking = false;
            status.setVisibility(View.GONE);
            retry.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            // A new access object per start; check compares it by identity to drop results for a
            // replaced player.
            access = new ManagedPlaylistPlayback(token, accountId);
            DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Sytelor/Multiview")
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
            // Small live buffer: 5 to 15 s and 12 MiB, playback begins after 1 s (2 s after a
            // rebuffer), no back buffer.
            DefaultLoadControl liveLoad = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(5_000, 15_000, 1_000, 2_000)
                    .setTargetBufferBytes(12 * 1024 * 1024)
                    .setBackBuffer(0, false).build();
            // Every request goes through access, used as the ResolvingDataSource resolver, before
            // it reaches the HTTP source.
            player = new ExoPlayer.Builder(activity,
                    new DefaultRenderersFactory(activity)
                            .setEnableDecoderFallback(true))
                    .setLoadControl(liveLoad)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            new ResolvingDataSource.Factory(source, access))).build();
            // Captured so the listener and the timeout can tell whether this player is still
            // current after a later start or release.
            ExoPlayer created = player;
            // The false argument turns off audio focus handling for this player.
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                    false);
            // Muted unless this cell is the audible one.
            created.setVolume(index == audible ? 1f : 0f);
            view.setPlayer(created);
            applyPreferences(created, preferences);
            created.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) {
                    // Errors from a player that has already been replaced are ignored.
                    if (player == created)
                        fail("Sender nicht abspielbar. Prüfe TV-Leistung, Quelle und parallele Verbindungen.");
                }
            });
            MediaItem.Builder media = new MediaItem.Builder().setUri(url)
                    .setMediaId(item.optString("ref"));
            String lower = url.toLowerCase(Locale.ROOT);
            // The MIME type comes from the path extension, with or without a query: "a.m3u8?x=1"
            // is HLS and "a.ts" is MPEG-TS. Other URLs get no MIME type.
            if (lower.matches(".*\\.m3u8(?:\\?.*)?$")) media.setMimeType("application/x-mpegURL");
            else if (lower.matches(".*\\.ts(?:\\?.*)?$")) media.setMimeType("video/mp2t");
            created.setMediaItem(media.build());
            created.prepare();
            // Prepared but left paused while the grid is hidden.
            if (visible) created.play();
            // Give up on a channel that has not become ready within the start window.
            handler.postDelayed(() -> {
                // Runs 25 s after start and does nothing if the player was replaced, has already
                // failed, or is ready.
                if (player == created && !failed
                        && created.getPlaybackState() != Player.STATE_READY)
                    fail("Sender startet nicht. Prüfe Quelle und parallele Verbindungen.");
            }, 25_000L);
        }

        /**
         * Run each second by the loop; only managed URLs of visible cells that have a player are
         * checked.
         */
        void check() {
            ManagedPlaylistPlayback access = this.access;
            if (closed || failed || !visible || player == null || access == null
                    || !ManagedPlaylistPlayback.managed(url)) return;
            // A grant that exists but is no longer authorized fails the cell at once.
            if (access.hasGrant(url) && !access.authorized(url)) {
                fail("Der Kundenzugang konnte nicht rechtzeitig bestätigt werden.");
                return;
            }
            if (checking || !access.needsRenewal(url)) return;
            checking = true;
            // The check runs off the main thread. Its result is posted back and dropped if the
            // cell has restarted or the grid has closed.
            new Thread(() -> {
                boolean current = true;
                try { access.check(url); }
                catch (Exception ignored) { current = false; }
                boolean result = current;
                handler.post(() -> {
                    if (this.access != access || closed) return;
                    checking = false;
                    if (!result)
                        fail("Der Kundenzugang ist nicht verfügbar. Bitte erneut prüfen.");
                });
            }).start();
        }

        /**
         * Stops the player and shows the message with a retry button; the view is invisible but
         * keeps its space.
         */
        void fail(String message) {
            if (closed) return;
            failed = true;
            release();
            view.setVisibility(View.INVISIBLE);
            status.setText(message);
            status.setVisibility(View.VISIBLE);
            retry.setVisibility(View.VISIBLE);
        }

        /**
         * The field is cleared before release, so listeners comparing against it treat the old
         * player as replaced.
         */
        void release() {
            if (access != null) {
                access.close();
                access = null;
            }
            ExoPlayer old = player;
            player = null;
            view.setPlayer(null);
            if (old != null) old.release();
        }
    }
}
