/*
 * Tracks how long live buffering has lasted across periodic samples; any sample that is not live
 * buffering clears it.
 */
package com.sytelor.cinema.tv;

/** Detects live buffering that lasts longer than {@link #TIMEOUT_MS}. */
final class PlayerLiveBufferWatchdog {

    static final long TIMEOUT_MS = 30_000L;
    private static final long SAMPLE_GAP_MS = 3_000L;

    private long lastSampleAt = -1L;
    private long bufferingSince = -1L;

    void reset() {
        bufferingSince = -1L;
        lastSampleAt = -1L;
    }

    boolean shouldRecover(long now, boolean live, boolean buffering) {
        if (!live || !buffering) {
            reset();
            return false;
        }
        // The anchor restarts on the first sample, when the clock goes backwards, or after a gap
        // over 3 s. Samples every second from t=0 return true at 30 000.
        if (bufferingSince < 0 || lastSampleAt < 0
                || now < lastSampleAt || now - lastSampleAt > SAMPLE_GAP_MS)
            bufferingSince = now;
        lastSampleAt = now;
        return now - bufferingSince >= TIMEOUT_MS;
    }
}
