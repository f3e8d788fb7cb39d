package com.vallerel.common.client.dragon;

/**
 * Time rules, in game ticks, for deciding between native and fallback flap cues.
 */
final class RedDeathFlapOwnership {
    private RedDeathFlapOwnership() {
    }

    // True when the boss was rendered within 2 ticks and its last native cue is still within one stroke.
    static boolean nativeClockOwns(long now, Long rendered, Long nativeCue) {
        // Both times must not be in the future; the cue window is the rounded-up stroke length
        // plus 4 ticks of slack.
        return rendered != null && nativeCue != null
                && now >= rendered && now - rendered <= 2
                && now >= nativeCue
                && now - nativeCue <= Math.ceil(53.7501133786848) + 4;
    }

    /**
     * Strict comparison with the rounded-down stroke length lets a new stroke start once the
     * previous one has ended.
     */
    static boolean overlapsStroke(long now, long started) {
        return now >= started
                && now - started < Math.floor(53.7501133786848);
    }
}
