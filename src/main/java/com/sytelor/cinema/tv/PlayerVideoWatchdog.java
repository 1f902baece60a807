/*
 * Detects video that stops producing frames while the playback position keeps moving. onFrame
 * records the latest frame time and counts up to three frames. shouldRecover, called repeatedly,
 * builds an observation from close consecutive samples and reports a stall once it has lasted long
 * enough. resumePosition then gives a point two seconds before that observation began.
 */
package com.sytelor.cinema.tv;

final class PlayerVideoWatchdog {

    static final long STALL_MS = 12_000L;

    private long frameAt = -1L;
    private int frames;
    private long observedFrameAt = -1L;
    private long quietSince = -1L;
    private long baselinePosition = -1L;
    private long lastPosition = -1L;
    private long lastSampleAt = -1L;

    synchronized void onFrame(long at) {
        frameAt = at;
        frames = Math.min(3, frames + 1);
    }

    synchronized void reset() {
        frameAt = -1L;
        frames = 0;
        clearObservation();
    }

    synchronized long resumePosition() {
        return Math.max(0L, baselinePosition - 2_000L);
    }

    private void clearObservation() {
        observedFrameAt = -1L;
        quietSince = -1L;
        baselinePosition = -1L;
        lastPosition = -1L;
        lastSampleAt = -1L;
    }

    synchronized boolean shouldRecover(
            long now,
            long position,
            boolean watching) {
        // Having no watching, fewer than three frames, no frame yet, a clock behind the last
        // frame, or a negative position drops any observation.
        if (
                !watching ||
                frames < 3 ||
                frameAt < 0L ||
                now < frameAt ||
                position < 0L
        ) {
            clearObservation();
            return false;
        }

        boolean advanced = lastPosition >= 0L && position > lastPosition;
        // Continue the current observation only while samples stay close in time and position.
        boolean sameObservation = quietSince >= 0L
                && observedFrameAt == frameAt
                && position >= lastPosition
                && now >= lastSampleAt
                && now - lastSampleAt <= 3_000L
                && position - lastPosition <= 5_000L;
        if (!sameObservation) {
            observedFrameAt = frameAt;
            quietSince = now;
            baselinePosition = position;
            advanced = false;
        }
        lastPosition = position;
        lastSampleAt = now;

        // For example, with the last frame at 10000 and samples from 10000 where position 0 rises
        // 1000 per second, at 22000 both gaps reach 12000 and position has moved 12000, so this
        // returns true.
        return advanced
                && now - frameAt >= STALL_MS
                && now - quietSince >= STALL_MS
                && position - baselinePosition >= 4_000L;
    }
}
