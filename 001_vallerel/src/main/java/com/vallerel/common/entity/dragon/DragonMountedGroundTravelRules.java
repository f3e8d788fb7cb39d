/*
 * Pure calculations for a dragon ridden on the ground, with no state of their own. They shape
 * rider input into strafe, forward and a running flag, and turn the current ground speed into
 * per-species walk and run speeds. They also turn the body toward the rider's look before a
 * grounded shot. Finally, they decide when a swimming dragon should climb a bank, how fast it
 * floats, and when it shows a sit pose. Most methods answer non-finite input with zero, false or a
 * fallback heading instead of passing it on.
 */
package com.vallerel.common.entity.dragon;

public final class DragonMountedGroundTravelRules {
    public static final float STRAFE_MULTIPLIER = 0.65F;
    public static final float REVERSE_MULTIPLIER = 0.50F;
    public static final float RUN_FORWARD_THRESHOLD = 0.05F;
    public static final int WATER_BANK_HANDOFF_TICKS = 30 * 2;
    public static final double WATER_BANK_CONTACT_MARGIN = 0.75D;
    /**
     * A bank counts as climbable from half a block below the water surface to 1.25 above it.
     */
    public static final double WATER_BANK_MAX_RISE_ABOVE_SURFACE = 1.25D;
    public static final double WATER_BANK_MIN_DROP_BELOW_SURFACE = -0.50D;
    public static final double WATER_FLOAT_TORSO_SPEED = 0.055D;
    public static final double WATER_FLOAT_SETTLE_SPEED = -0.015D;
    public static final float NIGHT_FURY_WALK_SPEED_MULTIPLIER = 0.225F * 0.5F;
    public static final float NIGHT_FURY_RUN_SPEED_MULTIPLIER = 3.68F * 0.25F;
    public static final float GRONCKLE_WALK_SPEED_MULTIPLIER = 0.85F;
    public static final float GRONCKLE_RUN_SPEED_MULTIPLIER = 1.10F;
    public static final double GRONCKLE_RUN_ANIMATION_SPEED = 1.35D;
    /**
     * Grounded-shot steering turns at most 9 per tick. By default it treats the body as aligned
     * within 38 of the look heading.
     */
    public static final float SHOT_TURN_DEGREES_PER_TICK = 9.0F;
    public static final float SHOT_ALIGNMENT_TOLERANCE = 38.0F;

    private DragonMountedGroundTravelRules() {
    }

    /**
     * Both axes are clamped to -1..1, with NaN as 0. Strafe is scaled by 0.65 and backward input
     * is halved. Input (1, -1) while sprinting gives (0.65, -0.5) and no running, since running
     * needs forward above 0.05.
     */
    public static GroundInput groundInput(float pStrafe, float pForward, boolean pSprinting) {
        float strafe = clampAxis(pStrafe) * STRAFE_MULTIPLIER;
        float forward = clampAxis(pForward);
        if (forward < 0.0F) {
            forward *= REVERSE_MULTIPLIER;
        }
        return new GroundInput(strafe, forward, pSprinting && forward > RUN_FORWARD_THRESHOLD);
    }

    public static float nightFurySpeed(double pCurrentGroundSpeed, boolean pRunning) {
        return strikeDragonSpeed(
                pCurrentGroundSpeed,
                pRunning,
                0.1125F,
                0.92F
        );
    }

    /**
     * Treats a running speed as carrying a 1.3 boost and divides it out before applying the run
     * modifier; walking applies the walk modifier directly. Running at 0.39 with 0.92 gives 0.3 *
     * 0.92 = 0.276.
     */
    public static float strikeDragonSpeed(
            double pCurrentGroundSpeed,
            boolean pRunning,
            double pWalkModifier,
            double pRunModifier
    ) {
        // Non-finite, zero or negative speed gives 0.
        if (!Double.isFinite(pCurrentGroundSpeed) || pCurrentGroundSpeed <= 0.0D) {
            return 0.0F;
        }

        double unboostedGroundSpeed = pRunning
                ? pCurrentGroundSpeed / 1.3D
                : pCurrentGroundSpeed;
        return (float)(unboostedGroundSpeed * (pRunning ? pRunModifier : pWalkModifier));
    }

    /**
     * While moving, a finite rider heading wins. Otherwise the current heading is kept, then the
     * rider's, then 0 when neither is finite.
     */
    public static float groundHeading(float pCurrentHeading, float pRiderHeading, boolean pMoving) {
        if (pMoving && Float.isFinite(pRiderHeading)) {
            return pRiderHeading;
        }
        if (Float.isFinite(pCurrentHeading)) {
            return pCurrentHeading;
        }
        return Float.isFinite(pRiderHeading) ? pRiderHeading : 0.0F;
    }

    /** Returns the target body heading for a grounded shot along the look direction. */
    public static float groundedAttackHeading(
            float pCurrentHeading,
            double pLookX,
            double pLookZ
    ) {
        return MountedDragonAttackAimRules.horizontalHeading(
                pCurrentHeading,
                pLookX,
                pLookZ
        );
    }

    public static float advanceGroundAttackHeading(
            float pCurrentHeading,
            double pLookX,
            double pLookZ
    ) {
        return advanceGroundAttackHeading(
                pCurrentHeading,
                pLookX,
                pLookZ,
                SHOT_ALIGNMENT_TOLERANCE
        );
    }

    public static float advanceGroundAttackHeading(
            float pCurrentHeading,
            double pLookX,
            double pLookZ,
            float pReach
    ) {
        // A non-finite heading restarts from 0.
        float current = Float.isFinite(pCurrentHeading) ? pCurrentHeading : 0.0F;
        float target = groundedAttackHeading(current, pLookX, pLookZ);
        // Inside the reach the body holds its heading. Outside it, the body turns by the wrapped
        // difference clamped to ±9, so a 50 gap closes by 9 this tick. Turning stops once the gap
        // falls within the reach.
        if (groundAttackAligned(current, pLookX, pLookZ, pReach)) {
            return current;
        }
        return current + Math.clamp(
                NightFuryMountedLook.wrap(target - current),
                -SHOT_TURN_DEGREES_PER_TICK,
                SHOT_TURN_DEGREES_PER_TICK
        );
    }

    public static boolean groundAttackAligned(
            float pCurrentHeading,
            double pLookX,
            double pLookZ
    ) {
        return groundAttackAligned(
                pCurrentHeading,
                pLookX,
                pLookZ,
                SHOT_ALIGNMENT_TOLERANCE
        );
    }

    public static boolean groundAttackAligned(
            float pCurrentHeading,
            double pLookX,
            double pLookZ,
            float pReach
    ) {
        // A non-finite heading or look never counts as aligned.
        if (!Float.isFinite(pCurrentHeading)
                || !Double.isFinite(pLookX)
                || !Double.isFinite(pLookZ)) {
            return false;
        }
        // Reach is clamped to 0..95. A negative reach demands a zero difference, and larger values
        // act as 95.
        return Math.abs(NightFuryMountedLook.wrap(
                groundedAttackHeading(pCurrentHeading, pLookX, pLookZ)
                        - pCurrentHeading
        )) <= Math.clamp(pReach, 0.0F, 95.0F);
    }

    public static boolean shouldAttemptWaterBankExit(
            boolean pInWater,
            float pForwardInput
    ) {
        return pInWater && hasForwardTravelIntent(pForwardInput);
    }

    public static boolean shouldContinueWaterBankExit(
            boolean pHasTarget,
            boolean pHasSubstantialSupport,
            int pHandoffTicks,
            float pForwardInput
    ) {
        // Losing the target, gaining substantial footing, running out of handoff ticks or
        // releasing forward input ends the exit.
        return pHasTarget
                && !pHasSubstantialSupport
                && pHandoffTicks > 0
                && hasForwardTravelIntent(pForwardInput);
    }

    private static boolean hasForwardTravelIntent(float pForwardInput) {
        return Float.isFinite(pForwardInput)
                && pForwardInput > RUN_FORWARD_THRESHOLD;
    }

    /**
     * Allows the bank climb on horizontal collision, out of water, or once the
     * remaining distance is within half the body width plus the contact margin
     * (at least one block).
     */
    public static boolean shouldApplyWaterBankClimb(
            boolean pHorizontalCollision,
            boolean pInWater,
            double pRemainingDistance,
            double pBodyWidth
    ) {
        // A non-finite or negative distance, or a non-positive width, refuses the climb even with
        // a collision.
        if (!Double.isFinite(pRemainingDistance)
                || !Double.isFinite(pBodyWidth)
                || pRemainingDistance < 0.0D
                || pBodyWidth <= 0.0D) {
            return false;
        }

        // Width 3 gives 1.5 + 0.75 = 2.25. Width 0.4 gives 0.95, which is raised to 1.
        double contactDistance = Math.max(
                1.0D,
                pBodyWidth * 0.5D + WATER_BANK_CONTACT_MARGIN
        );
        return pHorizontalCollision
                || !pInWater
                || pRemainingDistance <= contactDistance;
    }

    /** A bank is climbable when its surface lies within a small band around the water surface. */
    public static boolean isClimbableWaterBank(
            double pBankSurfaceY,
            double pWaterSurfaceY
    ) {
        if (!Double.isFinite(pBankSurfaceY)
                || !Double.isFinite(pWaterSurfaceY)) {
            return false;
        }
        // A bank top at 64.9 over water at 63.9 rises 1.0 and qualifies; 65.5 rises 1.6 and does
        // not.
        double riseAboveSurface = pBankSurfaceY - pWaterSurfaceY;
        return riseAboveSurface >= WATER_BANK_MIN_DROP_BELOW_SURFACE
                && riseAboveSurface <= WATER_BANK_MAX_RISE_ABOVE_SURFACE;
    }

    public static double mountedWaterFloatTarget(
            boolean pEyeSubmerged,
            boolean pTorsoSubmerged
    ) {
        // The value is highest with the eyes under and lower with only the torso under. Once both
        // are clear, it becomes a slight downward value.
        if (pEyeSubmerged) {
            return 0.09D;
        }
        if (pTorsoSubmerged) {
            return WATER_FLOAT_TORSO_SPEED;
        }
        return WATER_FLOAT_SETTLE_SPEED;
    }

    public static boolean shouldPresentMountedSit(
            boolean pSitCommand,
            boolean pSubstantialGroundSupport,
            boolean pInWater,
            boolean pMountedFlightActive,
            boolean pMountedMotionActive
    ) {
        // Any movement, flight or water hides the sit pose, even under a sit command.
        return pSitCommand
                && pSubstantialGroundSupport
                && !pInWater
                && !pMountedFlightActive
                && !pMountedMotionActive;
    }

    /**
     * Running goes through strikeDragonSpeed, with its 1.3 divide and a 1.10 modifier. Walking
     * uses vanillaAiWalkSpeed with 0.85.
     */
    public static float gronckleSpeed(double pCurrentGroundSpeed, boolean pRunning) {
        return pRunning
                ? strikeDragonSpeed(
                pCurrentGroundSpeed,
                true,
                GRONCKLE_WALK_SPEED_MULTIPLIER,
                GRONCKLE_RUN_SPEED_MULTIPLIER
        )
                : vanillaAiWalkSpeed(
                pCurrentGroundSpeed,
                GRONCKLE_WALK_SPEED_MULTIPLIER
        );
    }

    /**
     * Same split as gronckleSpeed, with a 0.58 walk and 0.92 run modifier.
     */
    public static float nadderSpeed(double pCurrentGroundSpeed, boolean pRunning) {
        return pRunning
                ? strikeDragonSpeed(
                pCurrentGroundSpeed,
                true,
                0.58D,
                0.92D
        )
                : vanillaAiWalkSpeed(
                pCurrentGroundSpeed,
                0.58D
        );
    }

    static float vanillaAiWalkSpeed(
            double pCurrentGroundSpeed,
            double pWalkModifier
    ) {
        // A non-finite or non-positive speed or modifier gives 0.
        if (!Double.isFinite(pCurrentGroundSpeed) || pCurrentGroundSpeed <= 0.0D
                || !Double.isFinite(pWalkModifier) || pWalkModifier <= 0.0D) {
            return 0.0F;
        }
        // The blend shrinks speeds below 1 by their own size. For example, 0.3 * 0.58 = 0.174
        // becomes about 0.0303, while 2.0 passes through unchanged.
        double selectedSpeed = pCurrentGroundSpeed * pWalkModifier;
        double dependentAiWalkBlend = Math.min(1.0D, selectedSpeed);
        return (float)(selectedSpeed * dependentAiWalkBlend);
    }

    private static float clampAxis(float pAxis) {
        if (!Float.isFinite(pAxis)) {
            return 0.0F;
        }
        return Math.max(-1.0F, Math.min(1.0F, pAxis));
    }

    /**
     * Plain product of speed and multiplier, or 0 for non-finite or non-positive speed.
     */
    private static float scaledSpeed(
            double pCurrentGroundSpeed,
            float pMultiplier
    ) {
        if (!Double.isFinite(pCurrentGroundSpeed) || pCurrentGroundSpeed <= 0.0D) {
            return 0.0F;
        }
        return (float)(pCurrentGroundSpeed * pMultiplier);
    }

    public record GroundInput(float strafe, float forward, boolean running) {
        /**
         * A 0.0001 dead zone keeps tiny leftover input from counting as movement.
         */
        public boolean moving() {
            return Math.abs(this.strafe) > 0.0001F || Math.abs(this.forward) > 0.0001F;
        }
    }
}
