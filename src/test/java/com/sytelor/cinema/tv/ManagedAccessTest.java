/*
 * Tests how operator-managed stream URLs are checked with the access service. Each test builds
 * either a queue or a ManagedPlaylistPlayback from an account token and an account id. Two tests
 * go through MainActivity and read the result from its error panel and its player. The other two
 * call the access object directly: first for reply status codes and URL matching, then for how
 * long a grant lasts, the Authorization header and what close leaves behind. Grant timing is
 * measured on the Robolectric clock.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Harness.item;
import static com.sytelor.cinema.tv.Harness.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Operator-managed streams: grants from the access service, renewal and the block. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAccessTest {
    /**
     * Meets every rule managed() checks; each variant in accessReplyRules changes one part of it
     * and is no longer managed.
     */
    private static final String MANAGED = "https://access-api.example/api/managed/film.mp4";
    /**
     * The grant for this token stays authorized at 800 ms of clock time and lapses by 1000 ms, as
     * the last test measures.
     */
    private static final String SHORT_GRANT = "HV2-konto3_kurz_aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    private final MainActivity activity = Harness.start();

    /**
     * Returns "" while no error panel exists, so callers can use contains() without a null check.
     */
    private String errorPanel() {
        return Harness.field(activity, "errorPanel") == null ? ""
                : ((TextView) Harness.field(activity, "errorText")).getText().toString();
    }

    /**
     * Turns check() into a status code: 200 when it returns normally, otherwise the status carried
     * by AccessException.
     */
    private static int refusal(String token, String account, String uri) {
        try {
            new ManagedPlaylistPlayback(token, account).check(uri);
        } catch (ManagedPlaylistPlayback.AccessException exception) {
            return exception.status;
        } catch (IOException exception) {
            // A transport failure is not a refusal, so it fails the test instead of being reported
            // as a status code.
            throw new AssertionError(exception);
        }
        return 200;
    }

    @Test public void lapsedGrantBlocksPlaybackUntilTheRetryChecksAgain() throws Exception {
        JSONObject command = queue(0, item("premiere", "vod", MANAGED))
                .put("accountToken", SHORT_GRANT).put("accountId", "konto-3");
        Harness.play(activity, command);
        // The short grant lapses while playback starts, and the block appears as this code in the
        // panel.
        Harness.until(() -> errorPanel().contains("CUSTOMER_ACCESS_TIMEOUT"));
        Player blocked = Harness.playerView(activity).getPlayer();
        // The player is kept but left idle, so nothing plays while the block is shown.
        assertEquals(Player.STATE_IDLE, blocked.getPlaybackState());
        // The resume button checks access again, and with a new grant the player reaches READY.
        Harness.click(activity, "An dieser Stelle fortsetzen");
        Harness.until(() -> Harness.playerView(activity).getPlayer().getPlaybackState() == Player.STATE_READY);
        // Putting the panel text into the actual value makes a failure print the leftover message.
        assertEquals("", errorPanel().isEmpty() ? "" : errorPanel());
    }

    @Test public void refusedManagedStreamShowsTheAccessMessage() throws Exception {
        Harness.call(activity, "playQueue", queue(0, item("premiere", "vod", MANAGED))
                .put("accountToken", "HV2-konto4_ohne_premiere_aaaaaaaaaaaaaaaaaaaaaa").put("accountId", "konto-4")
                .toString());
        Harness.until(() -> errorPanel().contains("Dieser Kundenzugang darf diese Playlist nicht abspielen."));
    }

    @Test public void accessReplyRules() {
        // The same token is accepted for konto-1 and refused with 403 for konto-9, so the account
        // id must match the token.
        assertEquals(200, refusal(Harness.TOKEN, "konto-1", MANAGED));
        assertEquals(403, refusal(Harness.TOKEN, "konto-9", MANAGED));
        assertEquals(403, refusal("HV2-konto2_gesperrt_aaaaaaaaaaaaaaaaaaaaaaaaaaa", "konto-2", MANAGED));
        assertEquals(403, refusal("HV2-konto4_ohne_premiere_aaaaaaaaaaaaaaaaaaaaaa", "konto-4", MANAGED));
        // An unknown token gives 401 and an unknown file gives 404, kept apart from the 403
        // refusals.
        assertEquals(401, refusal("HV2-unbekannt_aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "konto-1", MANAGED));
        assertEquals(404, refusal(Harness.TOKEN, "konto-1", "https://access-api.example/api/managed/fehlt.mp4"));
        assertTrue(ManagedPlaylistPlayback.managed(MANAGED));
        // These differ from MANAGED by plain http, an explicit port 8443, a path outside
        // /api/managed, user info before the host, or another host.
        for (String other : new String[]{"http://access-api.example/api/managed/film.mp4",
                "https://access-api.example:8443/api/managed/film.mp4", "https://access-api.example/api/access",
                "https://user@access-api.example/api/managed/film.mp4", "https://provider.example/api/managed/x"}) {
            assertFalse(other, ManagedPlaylistPlayback.managed(other));
        }
    }

    @Test public void grantRenewsBeforeItLapsesAndCloseEndsResolving() throws Exception {
        ManagedPlaylistPlayback access = new ManagedPlaylistPlayback(SHORT_GRANT, "konto-3");
        // No grant has been fetched yet, so renewal is needed straight away.
        assertTrue(access.needsRenewal(MANAGED));
        DataSpec plain = new DataSpec(Uri.parse("https://provider.example/film.mp4"));
        // A URL that is not managed passes through resolveDataSpec unchanged.
        assertEquals(plain, access.resolveDataSpec(plain));
        DataSpec managed = access.resolveDataSpec(new DataSpec(Uri.parse(MANAGED)));
        // Resolving a managed URL fetches the grant and attaches the token as a Bearer header.
        assertEquals("Bearer " + SHORT_GRANT, managed.httpRequestHeaders.get("Authorization"));
        assertTrue(access.authorized(MANAGED));
        assertFalse(access.needsRenewal(MANAGED));
        // At 800 ms the grant is due for renewal but still valid. At 800 + 200 = 1000 ms it is no
        // longer authorized, though hasGrant still reports it as held.
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        assertTrue(access.needsRenewal(MANAGED));
        assertTrue(access.authorized(MANAGED));
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertFalse(access.authorized(MANAGED));
        assertTrue(access.hasGrant(MANAGED));
        // Only invalidate drops the held grant.
        access.invalidate(MANAGED);
        assertFalse(access.hasGrant(MANAGED));
        // After close, resolving a managed URL throws IOException and no new grant is stored.
        access.close();
        try {
            access.resolveDataSpec(new DataSpec(Uri.parse(MANAGED)));
            fail();
        } catch (IOException expected) {
            assertFalse(access.hasGrant(MANAGED));
        }
    }
}
