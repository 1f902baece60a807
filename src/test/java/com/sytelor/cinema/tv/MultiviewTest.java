/*
 * Opens multiview queues through playQueue with the multiview flag and inspects the tiles, which
 * are all the PlayerViews in the activity's view tree. The first test checks that one tile is
 * audible, that sound, pause and state reports follow that tile, and that back closes all tiles.
 * The other two set the device memory class to control how many tiles are allowed. At 256, three
 * tiles open and a failing one keeps its tile with a retry button; at 128, three channels are
 * refused with a toast.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.call;
import static com.sytelor.cinema.tv.Harness.item;
import static com.sytelor.cinema.tv.Harness.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Multiview: two to four live channels with one audible. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {
    private final MainActivity activity = Harness.start();

    /**
     * Tiles are listed depth-first in child order, so index 0 is the first tile in the layout.
     */
    private List<PlayerView> cells() {
        List<PlayerView> cells = new ArrayList<>();
        collect(Harness.root(activity), cells);
        return cells;
    }

    private static void collect(View view, List<PlayerView> cells) {
        if (view instanceof PlayerView) cells.add((PlayerView) view);
        else if (view instanceof ViewGroup) {
            // The recursion does not search the children of a PlayerView.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cells);
        }
    }

    private void open(org.json.JSONObject... channels) throws Exception {
        call(activity, "playQueue", queue(0, channels).put("multiview", true).toString());
        // Waits until there is one tile for each requested channel.
        Harness.until(() -> cells().size() == channels.length);
    }

    @Test public void twoChannelsShareTheScreenWithOneAudible() throws Exception {
        open(item("kino", "live", "film.ts"), item("news.sd", "live", "news.ts"));
        Harness.until(() -> cells().stream().allMatch(cell -> cell.getPlayer() != null
                && cell.getPlayer().getPlaybackState() == Player.STATE_READY));
        Player first = cells().get(0).getPlayer();
        Player second = cells().get(1).getPlayer();
        // The first channel starts audible at volume 1 and the second is muted at 0; "Ton" swaps
        // them.
        assertEquals(1f, first.getVolume(), 0);
        assertEquals(0f, second.getVolume(), 0);
        Harness.click(activity, "Ton");
        assertEquals(0f, first.getVolume(), 0);
        assertEquals(1f, second.getVolume(), 0);
        // Pause acts only on the audible tile: the second pauses while the first keeps playing.
        call(activity, "playbackControl", "{\"type\":\"pause\"}");
        assertFalse(second.getPlayWhenReady());
        assertTrue(first.getPlayWhenReady());
        Harness.scripts();
        call(activity, "playbackControl", "{\"type\":\"state\"}");
        // The state report describes the audible tile, news.sd, including its paused flag.
        assertTrue(Harness.scripts().contains("{\"title\":\"news.sd\",\"kind\":\"live\",\"ready\":true,\"paused\":true"));
        activity.onBackPressed();
        assertTrue(cells().isEmpty());
        assertTrue(Harness.scripts().contains("sytelor-native-closed"));
    }

    @Test public void failedChannelKeepsItsTileAndRetries() throws Exception {
        // Memory class 256 allows three tiles.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        open(item("news.hd", "live", "missing.ts"), item("kino", "live", "film.ts"), item("news.sd", "live", "news.ts"));
        Harness.until(() -> Harness.find(Harness.root(activity), Button.class, "Erneut laden").getVisibility() == View.VISIBLE);
        // The failed tile has no player while its retry button is visible.
        assertNull(cells().get(0).getPlayer());
        Harness.click(activity, "Erneut laden");
        // Retry creates a player at once, and it is released again when missing.ts fails once
        // more.
        assertTrue(cells().get(0).getPlayer() != null);
        Harness.until(() -> cells().get(0).getPlayer() == null);
    }

    @Test public void moreChannelsThanTheDeviceAllowsAreRefused() throws Exception {
        // At memory class 128, three channels are more than allowed, so playback is refused with a
        // toast and no tile is built.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
        call(activity, "playQueue", queue(0, item("kino", "live", "film.ts"), item("news.sd", "live", "news.ts"),
                item("news.hd", "live", "missing.ts")).put("multiview", true).toString());
        Harness.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Multiview konnte nicht gestartet werden. Bitte erneut versuchen.", ShadowToast.getTextOfLatestToast());
        assertTrue(cells().isEmpty());
    }
}
