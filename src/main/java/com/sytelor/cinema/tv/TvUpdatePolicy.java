package com.sytelor.cinema.tv;

/**
 * When TvUpdateManager may check, prompt, download and install. Times are elapsed-realtime
 * milliseconds; every call comes from the main thread.
 */
final class TvUpdatePolicy {
    /** Automatic checks after a successful one wait 6 hours, after a failed one 15 minutes. */
    static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    static final long RETRY_INTERVAL_MS = 15 * 60 * 1000L;

    private boolean checking;
    private boolean downloading;
    private boolean checkedBefore;
    private boolean lastCheckFailed;
    private long lastCheckAt;
    private int deferredVersion = -1;
    private boolean installRequested;

    /**
     * False while a check or download runs, and for an automatic check within the interval since
     * the last one. A manual check always starts otherwise and lifts a deferral.
     */
    boolean beginCheck(long now, boolean manual) {
        if (checking || downloading) return false;
        if (manual) deferredVersion = -1;
        else if (checkedBefore && now - lastCheckAt
                < (lastCheckFailed ? RETRY_INTERVAL_MS : CHECK_INTERVAL_MS)) return false;
        checking = true;
        checkedBefore = true;
        lastCheckFailed = false;
        lastCheckAt = now;
        return true;
    }

    void finishCheck() {
        checking = false;
    }

    void failedCheck(long now) {
        checking = false;
        lastCheckFailed = true;
        lastCheckAt = now;
    }

    /** The prompt for a version shows in front, without playback or download, unless deferred. */
    boolean canPresent(int versionCode, boolean foreground, boolean playbackOpen) {
        return foreground && !playbackOpen && !downloading && versionCode != deferredVersion;
    }

    /** "Später" or a handed-over install: that version waits for a manual check, and consent ends. */
    void defer(int versionCode) {
        deferredVersion = versionCode;
        installRequested = false;
    }

    void requestInstall() {
        installRequested = true;
    }

    void cancelInstall() {
        installRequested = false;
    }

    boolean canInstall(boolean foreground, boolean playbackOpen) {
        return installRequested && foreground && !playbackOpen && !downloading;
    }

    void beginDownload() {
        downloading = true;
    }

    void finishDownload() {
        downloading = false;
    }

    /** Playback withdraws a consent not yet acted on, so the prompt asks again once idle. */
    void playbackStarted() {
        installRequested = false;
    }
}
