/*
 * Fixed buffer durations and a live offset for the player, plus a byte target derived from the
 * app's memory class.
 */
package com.sytelor.cinema.tv;

/** Buffer durations and byte targets for the player. */
final class PlayerBufferPolicy {

    static final int MAX_BUFFER_MS = 90_000;

    static final int START_BUFFER_MS = 5_000;

    static final int MIN_BUFFER_MS = 50_000;
    static final int REBUFFER_MS = 10_000;

    /** Live cursor distance from the freshest playlist edge. */
    static final long LIVE_OFFSET_MS = 20_000;

    private static final int MIN_TARGET_MB = 4;
    private static final int LOW_RAM_TARGET_MB = 16;
    private static final int MAX_TARGET_MB = 48;

    /**
     * A sixth of the memory class in MB, clamped between 4 and 16 (low-RAM) or 48: 256 gives 42
     * MiB, and 0 counts as 128, giving 21 MiB.
     */
    static int targetBytes(int memoryClassMb, boolean lowRamDevice) {
        int memory = memoryClassMb > 0 ? memoryClassMb : 128;
        int cap = lowRamDevice ? LOW_RAM_TARGET_MB : MAX_TARGET_MB;
        int target = Math.max(MIN_TARGET_MB, Math.min(cap, memory / 6));
        return target * 1024 * 1024;
    }

    private PlayerBufferPolicy() {}
}
