package com.sytelor.cinema.tv;

import java.util.Objects;

/**
 * Decides whether a failed container start may be retried and whether the
 * retry should use compatibility mode.
 */
final class PlayerContainerRecovery {

    static final long STABLE_PLAYBACK_MS = 120_000L;
    private static final long MAX_SAMPLE_GAP_MS = 5_000L;

    private int attempts;
    private boolean compatibility;
    private boolean played;
    private long lastSample = -1L;
    private long stableSince = -1L;
    private long stablePosition;
    private String item;

    void beginItem(String reference) {
        if (!Objects.equals(item, reference)) {
            item = reference;
            attempts = 0;
            played = false;
            compatibility = false;
            resetObservation();
        }
    }

    /**
     * Samples that go backwards or lie more than 5 s apart restart the stability window.
     */
    void observe(long now, boolean ready, long position) {
        if (!ready || lastSample >= 0
                && (now < lastSample || now - lastSample > MAX_SAMPLE_GAP_MS))
            resetObservation();
        if (ready) {
            played = true;
            lastSample = now;
            if (stableSince < 0 || position < stablePosition) {
                stableSince = now;
                stablePosition = position;
            }
            // Both the clock and the position must advance 120 s from the anchor before the retry
            // count is cleared.
            if (now - stableSince >= STABLE_PLAYBACK_MS
                    && position - stablePosition >= STABLE_PLAYBACK_MS)
                attempts = 0;
        }
    }

    /** Returns true when the caller may rebuild the source. */
    boolean tryRecovery(long position) {
        // An item that never played and is still at the start gets no retry. Otherwise at most two
        // retries are allowed per item, and the second uses compatibility mode.
        if ((!played && position <= 0) || attempts >= 2) return false;
        attempts++;
        if (attempts == 2) compatibility = true;
        resetObservation();
        return true;
    }

    boolean compatibilityMode() { return compatibility; }

    void retryManually() {
        attempts = 0;
        resetObservation();
    }

    void resetObservation() {
        lastSample = -1L;
        stableSince = -1L;
    }
}
