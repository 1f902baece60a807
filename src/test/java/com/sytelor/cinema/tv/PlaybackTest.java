/*
 * Tests the native playback path. playQueue checks the account, builds one player from the queue
 * and starts the chosen entry. The library page then steers the player with playbackControl JSON
 * and hears back through dispatched script events. Other tests cover progress saved per account
 * and acknowledged by timestamp, the error panel with its retry and close buttons, and the
 * autopilot switch to another live channel. They also cover the menu key that hands the item to
 * VLC and the media keys. Queues run as konto-1 unless a test sets accountToken or accountId.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.call;
import static com.sytelor.cinema.tv.Harness.item;
import static com.sytelor.cinema.tv.Harness.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** playQueue, the native player and what the page controls and hears of it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final MainActivity activity = Harness.start();

    /**
     * Sends a playbackControl command as a JSON string, as the page does.
     */
    private void control(String json) {
        call(activity, "playbackControl", json);
    }

    /** The error panel's text: title, message and code. */
    private String errorPanel() {
        // Returns "" while no panel is shown; otherwise it returns the title, message and code as
        // one string.
        return Harness.field(activity, "errorPanel") == null ? ""
                : ((TextView) Harness.field(activity, "errorText")).getText().toString();
    }

    @Test public void playQueueChecksTheAccountThenPlaysTheChosenEntry() {
        // Start index 1 selects the second entry, trailer, while all three entries are loaded into
        // the player.
        Player player = Harness.play(activity, queue(1, item("film", "vod", "film.mp4"),
                item("trailer", "vod", "go/trailer.mp4"), item("kino", "live", "film.ts")));
        assertEquals(3, player.getMediaItemCount());
        assertEquals("trailer", player.getCurrentMediaItem().mediaId);
        assertTrue(player.getPlayWhenReady());
    }

    @Test public void hlsEntryOfTheQueuePlays() {
        Player player = Harness.play(activity, queue(0, item("live", "live", "live.m3u8")));
        assertEquals("live", player.getCurrentMediaItem().mediaId);
    }

    @Test public void demoPlaysWithoutAnAccountAndSavesNoProgress() throws Exception {
        // With demo set and no account fields, playback starts from an external HLS URL.
        JSONObject demo = item("demo", "vod", "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8");
        Player player = Harness.play(activity, new JSONObject().put("demo", true).put("items", new JSONArray().put(demo)));
        Harness.until(() -> player.getCurrentPosition() > 1000);
        Harness.scripts();
        control("{\"type\":\"pause\"}");
        // Pausing a demo sends no progress event and stores nothing.
        assertFalse(Harness.scripts().contains("sytelor-native-progress"));
        assertEquals("[]", call(activity, "getPendingProgress", ""));
    }

    @Test public void refusedAccountsGetTheFailureDialogAndNoPlayer() throws Exception {
        for (String token : Arrays.asList("HV2-konto2_gesperrt_aaaaaaaaaaaaaaaaaaaaaaaaaaa",
                "HV2-unbekannt_aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "HV2-kurz")) {
            call(activity, "playQueue", queue(0, item("film", "vod", "film.mp4"))
                    .put("accountToken", token).toString());
            Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Wiedergabe nicht gestartet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // Resetting the shadow dialog makes the next pass wait for a new dialog, not the one
            // already shown.
            ShadowAlertDialog.reset();
            assertNull(Harness.playerView(activity));
        }
        // Right token, but the page names another account.
        call(activity, "playQueue", queue(0, item("film", "vod", "film.mp4")).put("accountId", "konto-2").toString());
        Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(Harness.playerView(activity));
    }

    @Test public void pageControlsThePlayerAndHearsItsState() {
        Player player = Harness.play(activity, queue(0, item("film", "vod", "film.mp4")));
        // These preferences become the player's preferred audio and text languages.
        control("{\"type\":\"preferences\",\"preferences\":{\"audioLanguage\":\"en\",\"subtitleLanguage\":\"de\"}}");
        assertEquals(Arrays.asList("en"), player.getTrackSelectionParameters().preferredAudioLanguages);
        assertEquals(Arrays.asList("de"), player.getTrackSelectionParameters().preferredTextLanguages);
        control("{\"type\":\"pause\"}");
        assertFalse(player.getPlayWhenReady());
        control("{\"type\":\"toggle\"}");
        assertTrue(player.getPlayWhenReady());
        control("{\"type\":\"seek\",\"position\":3}");
        // An absolute seek is given in seconds: position 3 lands near 3000 ms, with 300 ms allowed
        // for playback in between.
        assertEquals(3000, player.getCurrentPosition(), 300);
        control("{\"type\":\"seek\",\"delta\":-45}");
        // A relative seek of -45 s from about 3 s would go below zero, so it ends at 0.
        assertEquals(0, player.getCurrentPosition(), 300);
        Harness.scripts();
        control("{\"type\":\"state\"}");
        assertTrue(Harness.scripts().contains("'sytelor-playback-state',{detail:{\"ref\":\"film\""));
        // Escape closes the player, and the page hears sytelor-native-closed.
        control("{\"type\":\"key\",\"key\":\"Escape\"}");
        assertNull(Harness.playerView(activity));
        assertTrue(Harness.scripts().contains("sytelor-native-closed"));
    }

    @Test public void progressIsSavedAnnouncedListedAndAcknowledged() throws Exception {
        Player player = Harness.play(activity, queue(0, item("film", "vod", "film.mp4")));
        Harness.until(() -> player.getCurrentPosition() > 1000);
        Harness.scripts();
        control("{\"type\":\"pause\"}");
        // Pausing saves progress for konto-1 and announces it with owner and scope both set to
        // that account.
        assertTrue(Harness.scripts().contains("'sytelor-native-progress',{detail:{\"owner\":\"konto-1\",\"scope\":\"konto-1\""));
        JSONArray pending = new JSONArray((String) call(activity, "getPendingProgress", "konto-1"));
        JSONObject entry = pending.getJSONObject(0);
        assertEquals("film", entry.getString("ref"));
        assertTrue(entry.getDouble("position") > 1);
        // Pending entries are listed per account, so konto-2 sees none.
        assertEquals("[]", call(activity, "getPendingProgress", "konto-2"));
        // An acknowledgement older than the entry's updatedAt leaves the entry pending; one with
        // the same updatedAt removes it.
        call(activity, "ackProgress", "konto-1", "film", entry.getLong("updatedAt") - 1);
        assertEquals(1, new JSONArray((String) call(activity, "getPendingProgress", "konto-1")).length());
        call(activity, "ackProgress", "konto-1", "film", entry.getLong("updatedAt"));
        assertEquals("[]", call(activity, "getPendingProgress", "konto-1"));
        // stop closes the player, as Escape does.
        control("{\"type\":\"stop\"}");
        assertNull(Harness.playerView(activity));
    }

    @Test public void missingLiveStreamShowsTheErrorPanelAndTheAutopilotSwitches() throws Exception {
        call(activity, "playQueue", queue(0, item("news.hd", "live", "missing.ts")).toString());
        // missing.ts gives HTTP_404 in the panel and, for this live item, a sytelor-native-error
        // event with blocked false.
        Harness.until(() -> errorPanel().contains("HTTP_404"));
        assertTrue(Harness.scripts().contains(
                "'sytelor-native-error',{detail:{\"ref\":\"news.hd\",\"code\":\"HTTP_404\",\"blocked\":false}}"));
        // autopilotSwitch names the failing ref and its replacement. The player moves to news.sd,
        // the panel clears and sytelor-autopilot-changed is sent.
        call(activity, "autopilotSwitch", new JSONObject().put("currentRef", "news.hd")
                .put("item", item("news.sd", "live", "news.ts")).toString());
        Harness.until(() -> Harness.playerView(activity).getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("news.sd", Harness.playerView(activity).getPlayer().getCurrentMediaItem().mediaId);
        assertTrue(Harness.scripts().contains("sytelor-autopilot-changed"));
        assertEquals("", errorPanel());
    }

    @Test public void errorPanelRetriesAndCloses() {
        call(activity, "playQueue", queue(0, item("kaputt", "vod", "missing.mp4")).toString());
        Harness.until(() -> errorPanel().contains("HTTP_404"));
        Harness.scripts();
        // For this vod item the test expects no sytelor-native-error script, unlike the live case
        // above.
        assertFalse(Harness.scripts().contains("sytelor-native-error"));
        // Retrying a file that is still missing brings back the same 404; "Zur Mediathek" then
        // closes the player.
        Harness.click(activity, "An dieser Stelle fortsetzen");
        Harness.until(() -> errorPanel().contains("HTTP_404"));
        Harness.click(activity, "Zur Mediathek");
        assertNull(Harness.playerView(activity));
    }

    @Test public void menuKeyHandsThePlayingItemToVlcAndItsResultBecomesProgress() throws Exception {
        Harness.play(activity, queue(0, item("film", "vod", "film.mp4")));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The first dialog entry hands the playing item to VLC.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Harness.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent vlc = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.videolan.vlc", vlc.getPackage());
        // VLC is started for a result with the provider URL that film.mp4 resolves to, and the
        // native player closes.
        assertEquals("https://provider.example/film.mp4", vlc.getDataString());
        assertNull(Harness.playerView(activity));
        // VLC reports position and duration in milliseconds, so 4000 ms becomes a pending position
        // of 4.0 seconds.
        shadowOf(activity).receiveResult(vlc, Activity.RESULT_OK, new Intent()
                .putExtra("extra_uri", "https://provider.example/film.mp4")
                .putExtra("extra_position", 4_000L).putExtra("extra_duration", 6_000L));
        JSONObject entry = new JSONArray((String) call(activity, "getPendingProgress", "konto-1")).getJSONObject(0);
        assertEquals(4.0, entry.getDouble("position"), 0.01);
    }

    @Test public void mediaKeysPauseAndSeek() {
        Player player = Harness.play(activity, queue(0, item("film", "vod", "film.mp4")));
        // Each play/pause press toggles playWhenReady.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.getPlayWhenReady());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player.getPlayWhenReady());
        // Fast forward moves playback to at least 5000 ms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        Harness.idle();
        assertTrue(player.getCurrentPosition() >= 5000);
    }
}
