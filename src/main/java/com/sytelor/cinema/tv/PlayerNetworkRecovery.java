/*
 * Decides when a stalled stream should reconnect and how often. Callers sample shouldReconnect; on
 * true they take nextDelayMs and call reconnecting, which spends one of two reconnects per item.
 * The idle timeout adapts to the gaps between buffer progress, and 120 s of steady playing
 * restores the budget.
 */
package com.sytelor.cinema.tv;

import java.util.Objects;

/** Timing policy for reconnecting after network stalls. */
final class PlayerNetworkRecovery {

    static final long MIN_IDLE_MS = 32_000L;
    static final long MAX_IDLE_MS = 60_000L;
    static final long MAX_BUFFERING_MS = 90_000L;
    static final long STABLE_PLAYBACK_MS = 120_000L;

    private static final int MAX_RECONNECTS = 2;
    private static final long SAMPLE_GAP_MS = 3_000L;

    private int reconnects;
    private long lastSample = -1L;
    private long stableSince = -1L;
    private long lastProgress = -1L;
    private long bufferingSince = -1L;
    private long lastBuffer;
    private String item;
    private double averageGapMs;
    private double gapDeviationMs;

    void beginItem(String reference) {
        if (!Objects.equals(item, reference)) {
            item = reference;
            reconnects = 0;
            averageGapMs = 0;
            gapDeviationMs = 0;
            resetObservation();
        }
    }

    void resetObservation() {
        lastSample = -1L;
        stableSince = -1L;
        clearBuffering();
    }

    void retryManually() {
        reconnects = 0;
        resetObservation();
    }

    /** Longest buffering pause without progress before a reconnect. */
    long idleTimeoutMs() {
        // Mean plus twice the deviation, added to 32 s: mean 4000 and deviation 2000 give 40 s,
        // never more than 60 s.
        long adaptive = Math.round(averageGapMs + gapDeviationMs * 2D);
        return Math.min(MAX_IDLE_MS, MIN_IDLE_MS + adaptive);
    }

    boolean shouldReconnect(long now, boolean presenting, boolean buffering, boolean playing,
            long bufferedDuration) {
        // A gap over 3 s between samples, or a clock going backwards, restarts observation.
        if (!presenting || lastSample >= 0
                && (now < lastSample || now - lastSample > SAMPLE_GAP_MS))
            resetObservation();
        if (!presenting) return false;
        lastSample = now;
        if (!buffering) {
            // Returning from buffering to playing counts as progress and feeds the gap into the
            // averages.
            if (playing && bufferingSince >= 0) observeProgressGap(now - lastProgress);
            clearBuffering();
            if (!playing) stableSince = -1L;
            else if (stableSince < 0) stableSince = now;
            else if (now - stableSince >= STABLE_PLAYBACK_MS) reconnects = 0;
            return false;
        }
        stableSince = -1L;
        long buffered = Math.max(0L, bufferedDuration);
        if (bufferingSince < 0) {
            lastProgress = now;
            bufferingSince = now;
            lastBuffer = buffered;
        } else if (buffered - lastBuffer >= 250L) {
            observeProgressGap(now - lastProgress);
            lastProgress = now;
            lastBuffer = buffered;
        } else if (lastBuffer - buffered >= 250L) {
            lastBuffer = buffered;
        }
        // Reconnect after the idle timeout with no progress, or after 90 s of buffering even with
        // progress.
        return now - lastProgress >= idleTimeoutMs()
                || now - bufferingSince >= MAX_BUFFERING_MS;
    }

    /** Fixed reconnect delay; returns -1 once the retry budget is gone. */
    long nextDelayMs() {
        if (reconnects >= MAX_RECONNECTS) return -1L;
        // First reconnect after 750 ms, second after 2.5 s, then -1.
        return reconnects == 0 ? 750L : 2_500L;
    }

    void reconnecting() {
        reconnects++;
        resetObservation();
    }

    static boolean canRetryHttpStatus(int status) {
        // Only 408 and the 5xx codes 500, 502, 503 and 504 may be retried; 501 and all other codes
        // may not.
        return status == 408 || status == 500 || status == 502
                || status == 503 || status == 504;
    }

    private void clearBuffering() {
        bufferingSince = -1L;
        lastProgress = -1L;
        lastBuffer = 0L;
    }

    private void observeProgressGap(long gap) {
        double delta = gap - averageGapMs;
        // Running averages weighted 1/4: from a mean of 0, a gap of 8000 sets the mean to 2000 and
        // the deviation to 2000.
        averageGapMs += delta / 4D;
        gapDeviationMs += (Math.abs(delta) - gapDeviationMs) / 4D;
    }
}
