/*
 * Decides, tick by tick, whether a player's first saddled mount may attach, within a fixed window
 * after construction. The caller passes each tick's eligibility flags and angles to sample. That
 * call cancels and retires the instance when any check fails, and returns ATTACH after three
 * consecutive-tick coherent samples. Once retired, every later sample returns CANCEL. The static
 * alreadyCoherent lets a caller attach at once when previous and current angles already line up,
 * without creating an instance.
 */
package com.vallerel.common.entity.dragon;

/**
 * Short, purely structural coherence gate for first saddled mounting.
 *
 * <p>Minecraft-independent by construction. The caller supplies the
 * eligibility predicates, body/player yaw-pitch channels, and the current game
 * tick; this class owns only the eligibility check, the one-attachment latch,
 * and the count of three consecutive coherent samples.
 */
public final class NightFuryBoardingHandoff {
    /**
     * Samples are accepted only for ticks from started to started + 31; a tick 32 after the start
     * cancels.
     */
    public static final int MAXIMUM_TICKS = 32;

    public enum Decision {
        WAIT,
        ATTACH,
        CANCEL
    }

    public record Eligibility(
            boolean ownerAndSaddle,
            boolean supportedDry,
            boolean safe,
            boolean mountInteractionAllowed,
            boolean inReach,
            boolean standingStill) {
        /**
         * True only when all six flags hold, and a single false flag cancels the whole handoff.
         */
        boolean permitted() {
            return ownerAndSaddle
                    && supportedDry
                    && safe
                    && mountInteractionAllowed
                    && inReach
                    && standingStill;
        }
    }

    private final long started;
    /**
     * Long.MIN_VALUE marks that no tick has been sampled yet, so the first sample is never treated
     * as consecutive.
     */
    private long lastTick = Long.MIN_VALUE;
    private int coherentTicks;
    /**
     * One-way latch set on both CANCEL and ATTACH, so an instance attaches at most once.
     */
    private boolean retired;

    public NightFuryBoardingHandoff(final long startTick) {
        this.started = startTick;
    }

    /**
     * Pure zero-delay decision. Every combination of the two body yaws, two
     * player yaws, and two pitches must lie within the 85-degree envelope.
     */
    public static boolean alreadyCoherent(
            final float previousBodyYaw,
            final float bodyYaw,
            final float previousPlayerYaw,
            final float playerYaw,
            final float previousPlayerPitch,
            final float playerPitch) {
        if (!Float.isFinite(previousBodyYaw) || !Float.isFinite(bodyYaw)
                || !Float.isFinite(previousPlayerYaw)
                || !Float.isFinite(playerYaw)
                || !Float.isFinite(previousPlayerPitch)
                || !Float.isFinite(playerPitch)) {
            // Non-finite angles report not coherent instead of throwing.
            return false;
        }
        // All eight combinations must pass. The cone test multiplies yaw and pitch cosines, so it
        // is stricter than either limit alone: yaw 80 with pitch 60 gives 0.174 * 0.5 = 0.087,
        // below cos 85 = 0.0872, and fails.
        for (final float body : new float[] { previousBodyYaw, bodyYaw }) {
            for (final float player : new float[] { previousPlayerYaw, playerYaw }) {
                for (final float pitch : new float[] {
                        previousPlayerPitch, playerPitch }) {
                    final double yawRadians = Math.toRadians(
                            NightFuryMountedLook.wrap(player - body));
                    final double pitchRadians = Math.toRadians(pitch);
                    if (Math.abs(pitch) > 85.0f
                            || Math.abs(NightFuryMountedLook.wrap(player - body)) > 85.0f
                            || Math.cos(yawRadians) * Math.cos(pitchRadians)
                                    < Math.cos(Math.toRadians(85.0D))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public Decision sample(
            final long tick,
            final Eligibility eligibility,
            final float previousBodyYaw,
            final float bodyYaw,
            final float playerYaw,
            final float playerPitch) {
        if (retired) {
            return Decision.CANCEL;
        }
        if (eligibility == null || !eligibility.permitted() || tick < started
                || tick - started >= MAXIMUM_TICKS || tick < lastTick
                || !Float.isFinite(previousBodyYaw) || !Float.isFinite(bodyYaw)
                || !Float.isFinite(playerYaw) || !Float.isFinite(playerPitch)) {
            retired = true;
            return Decision.CANCEL;
        }
        // A repeated call for the same tick waits without touching the count.
        if (tick == lastTick) {
            return Decision.WAIT;
        }
        // A tick gap restarts the count, so coherent ticks 10, 12 and 13 count 1, 1, 2.
        final boolean consecutive = lastTick != Long.MIN_VALUE && tick == lastTick + 1L;
        lastTick = tick;
        // Unlike alreadyCoherent, this checks only the current player yaw against both body yaws,
        // with separate limits and no combined cone.
        final boolean coherent = Math.abs(playerPitch) <= 85.0f
                && Math.abs(NightFuryMountedLook.wrap(playerYaw - previousBodyYaw)) <= 85.0f
                && Math.abs(NightFuryMountedLook.wrap(playerYaw - bodyYaw)) <= 85.0f;
        // Coherent ticks 10, 11 and 12 count 1, 2 and 3, so ATTACH is returned on tick 12; one
        // incoherent tick resets the count to 0.
        coherentTicks = coherent ? (consecutive ? coherentTicks + 1 : 1) : 0;
        if (coherentTicks >= 3) {
            retired = true;
            return Decision.ATTACH;
        }
        return Decision.WAIT;
    }
}
