/*
 * Robolectric tests that drive MainActivity through Harness in two areas: a catalogue preview that
 * plays inside a rectangle given by the page, and stepping through live channels. Each test starts
 * playback from a queue, then calls bridge methods by name, presses keys or answers a page
 * callback. It then checks the player view, the web view's visibility and the scripts sent to the
 * page. Live steps are an exchange keyed by requestId: a key press sends a step event, and the
 * page answers with changeLiveChannel or cancelLiveChannel.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.call;
import static com.sytelor.cinema.tv.Harness.item;
import static com.sytelor.cinema.tv.Harness.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preview inside the catalogue on TV, and stepping through live channels. */
@RunWith(RobolectricTestRunner.class)
public class PreviewLiveTest {
    /**
     * A preview rectangle in page pixels, with the viewport it was measured in. The same JSON
     * serves as the queue's previewRect and as the page's answer to returnToList.
     */
    private static final String RECT =
            "{\"x\":100,\"y\":50,\"width\":320,\"height\":180,\"viewportWidth\":1280,\"viewportHeight\":720}";
    private final MainActivity activity = Harness.start();

    /**
     * True only while all three hold: the player is shrunk (layout width not -1, the MATCH_PARENT
     * value), it shows no controller, and the web view stays visible over it. Fullscreen playback
     * therefore never counts as a preview.
     */
    private boolean preview() {
        PlayerView view = Harness.playerView(activity);
        return view.getLayoutParams().width != -1 && !view.getUseController()
                && Harness.web(activity).getVisibility() == View.VISIBLE;
    }

    /**
     * Sends a whole press, down then up, then runs Harness.idle so the key's follow-up work is
     * done before the caller checks anything.
     */
    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Harness.idle();
    }

    @Test public void previewPlaysInItsRectangleThenGoesFullscreenOrCloses() throws Exception {
        Harness.play(activity, queue(0, item("film", "vod", "film.mp4")).put("previewRect", new JSONObject(RECT)));
        assertTrue(preview());
        // A null rectangle takes the preview fullscreen, and the web view is then hidden with
        // INVISIBLE rather than GONE.
        call(activity, "setPreviewRect", "null");
        assertFalse(preview());
        assertEquals(View.INVISIBLE, Harness.web(activity).getVisibility());
        // Closing while fullscreen keeps the player view; the second round below closes during a
        // preview, and that removes it.
        call(activity, "closePreview");
        assertTrue(Harness.playerView(activity) != null);
        Harness.play(activity, queue(0, item("film", "vod", "film.mp4")).put("previewRect", new JSONObject(RECT)));
        call(activity, "closePreview");
        assertNull(Harness.playerView(activity));
    }

    @Test public void backOverAFullscreenLiveChannelReturnsItToTheList() {
        Player player = Harness.play(activity, queue(0, item("kino", "live", "film.ts")));
        // Read and thrown away so that the check after Back sees only the scripts that Back
        // caused.
        Harness.scripts();
        activity.onBackPressed();
        assertTrue(Harness.scripts().contains("HVCatalogPreview.returnToList(\"kino\")"));
        // Plays the page's reply to returnToList with the rectangle; the channel shrinks into it
        // and the same player keeps playing.
        Harness.Scripts.callback.onReceiveValue(RECT);
        Harness.idle();
        assertTrue(preview());
        assertTrue(player.getPlayWhenReady());
        assertEquals(player, Harness.playerView(activity).getPlayer());
    }

    @Test public void liveStepsAskThePageWhichSwitchesOrCancels() throws Exception {
        Harness.play(activity, queue(0, item("kino", "live", "film.ts")));
        Harness.scripts();
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        String step = Harness.scripts();
        assertTrue(step.contains("'sytelor-live-step',{detail:{\"ref\":\"kino\",\"direction\":1,\"requestId\":"));
        // Takes the first brace pair after detail: (nested braces would break this) and reads its
        // requestId, e.g. detail:{"ref":"kino","direction":1,"requestId":7} gives 7.
        int request = new JSONObject(step.replaceAll("(?s).*detail:(\\{[^}]*\\}).*", "$1")).getInt("requestId");
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertFalse("one step at a time", Harness.scripts().contains("sytelor-live-step"));
        // The answer names the pending requestId and the ref now playing. The new item then plays,
        // and the page gets sytelor-live-changed with the same id.
        call(activity, "changeLiveChannel", new JSONObject().put("requestId", request).put("currentRef", "kino")
                .put("item", item("news.sd", "live", "news.ts")).toString());
        Harness.until(() -> Harness.playerView(activity).getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("news.sd", Harness.playerView(activity).getPlayer().getCurrentMediaItem().mediaId);
        assertTrue(Harness.scripts().contains("'sytelor-live-changed',{detail:{\"requestId\":" + request));
        assertTrue(((TextView) Harness.field(activity, "liveChannelLabel")).getText().toString().startsWith("news.sd"));

        // DPAD up and down step channels too, and each step takes the next id: request+1 here,
        // then request+2 after the cancel, which ends the pending step so a key sends an event
        // again.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Harness.scripts().contains("\"direction\":1,\"requestId\":" + (request + 1)));
        call(activity, "cancelLiveChannel", request + 1);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Harness.scripts().contains("\"direction\":-1,\"requestId\":" + (request + 2)));
        // An answer to an outdated request changes nothing.
        call(activity, "changeLiveChannel", new JSONObject().put("requestId", request).put("currentRef", "news.sd")
                .put("item", item("kino", "live", "film.ts")).toString());
        assertNotEquals("kino", Harness.playerView(activity).getPlayer().getCurrentMediaItem().mediaId);
    }
}
