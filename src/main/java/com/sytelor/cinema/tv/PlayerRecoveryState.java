/*
 * Tracks recovery budgets for the item being played: beginItem clears the per-item counters when
 * the key changes, each try method spends from its own counter and reports whether a retry is
 * allowed, and retryManually refills every budget. Automatic and video-stall recovery share one
 * counter of two attempts, and both turn compatibility mode on; it stays on across items until
 * reset.
 */
package com.sytelor.cinema.tv;

final class PlayerRecoveryState {

    private String item = "";
    private long lastPosition;
    private int attempts;
    private int liveWindowAttempts;
    private int videoStallAttempts;
    private int liveBufferAttempts;
    private boolean compatibility;

    void reset() {
        item = "";
        lastPosition = 0L;
        attempts = 0;
        liveWindowAttempts = 0;
        videoStallAttempts = 0;
        liveBufferAttempts = 0;
        compatibility = false;
    }

    void beginItem(String key) {
        // Calling again with the same key keeps the counts, so one item cannot restart its budget;
        // compatibility is left as is.
        if (!item.equals(key)) {
            item = key;
            lastPosition = 0L;
            attempts = 0;
            liveWindowAttempts = 0;
            videoStallAttempts = 0;
            liveBufferAttempts = 0;
        }
    }

    void rememberPosition(long positionMs) {
        if (positionMs >= 0L) lastPosition = positionMs;
    }

    long resumePosition(long requestedPosition) {
        // A zero or negative request falls back to the remembered position; for example, 0 with
        // 45000 remembered resumes at 45000.
        return requestedPosition > 0L ? requestedPosition : lastPosition;
    }

    boolean compatibilityMode() {
        return compatibility;
    }

    /**
     * At most two automatic attempts per item. A failure without an alternative decoder is refused
     * once compatibility mode is on, so only failures with one get a second try.
     */
    boolean tryAutomaticRecovery(boolean alternativeDecoder) {
        if (attempts >= 2) return false;
        if (!alternativeDecoder && compatibility) return false;
        attempts++;
        compatibility = true;
        return true;
    }

    boolean tryLiveWindowRecovery() {
        if (liveWindowAttempts >= 2) return false;
        liveWindowAttempts++;
        return true;
    }

    boolean tryLiveBufferRecovery() {
        if (liveBufferAttempts >= 2) return false;
        liveBufferAttempts++;
        return true;
    }

    boolean tryVideoStallRecovery() {
        // Also refused once two automatic attempts are used, since both draw on attempts.
        if (videoStallAttempts >= 1 || attempts >= 2) return false;
        videoStallAttempts++;
        attempts++;
        compatibility = true;
        return true;
    }

    void retryManually() {
        attempts = 0;
        liveWindowAttempts = 0;
        videoStallAttempts = 0;
        liveBufferAttempts = 0;
        compatibility = true;
    }
}
