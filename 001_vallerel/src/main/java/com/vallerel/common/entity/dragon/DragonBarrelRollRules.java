/*
 * Stateless rules for a barrel-roll dodge. A Profile holds timing, stamina, speed and motion
 * limits, and canStart checks an Admission snapshot against one. easedProgress and rotationDegrees
 * turn elapsed ticks into a signed roll angle, and dodgeMotion computes the new velocity.
 */
package com.vallerel.common.entity.dragon;

public final class DragonBarrelRollRules {
    /**
     * The direction sign multiplies both the roll angle and the sideways impulse, so LEFT mirrors
     * RIGHT.
     */
    public static final int LEFT = -1;
    public static final int RIGHT = 1;

    public static final Profile NIGHT_FURY = new Profile(16, 44, 18, 0.22, 0.34, 0.94, 1.6);
    public static final Profile DEADLY_NADDER = new Profile(13, 30, 12, 0.16, 0.42, 0.96, 1.8);
    public static final Profile GRONCKLE = new Profile(20, 65, 24, 0.12, 0.24, 0.91, 1.45);

    public record Profile(
            int durationTicks,
            int cooldownTicks,
            int staminaCost,
            double minimumNormalizedSpeed,
            double lateralImpulse,
            double forwardRetention,
            double clearanceBlocks
    ) {
        /**
         * Only finite values are accepted, with durationTicks of at least 1 and cooldownTicks of
         * at least durationTicks. staminaCost must be at least 1, minimumNormalizedSpeed within 0
         * to 1, lateralImpulse and clearanceBlocks positive, and forwardRetention above 0 and up
         * to 1.
         */
        public Profile {
            if (durationTicks < 1
                    || cooldownTicks < durationTicks
                    || staminaCost < 1
                    || !Double.isFinite(minimumNormalizedSpeed)
                    || minimumNormalizedSpeed < 0D
                    || minimumNormalizedSpeed > 1D
                    || !Double.isFinite(lateralImpulse)
                    || lateralImpulse <= 0D
                    || !Double.isFinite(forwardRetention)
                    || forwardRetention <= 0D
                    || forwardRetention > 1D
                    || !Double.isFinite(clearanceBlocks)
                    || clearanceBlocks <= 0D) {
                throw new IllegalArgumentException("Barrel-roll profile must be finite and bounded");
            }
        }
    }

    public record Admission(
            boolean serverSide,
            boolean authenticatedOwner,
            boolean mature,
            boolean saddled,
            boolean dragonAlive,
            boolean riderAlive,
            boolean riderSpectator,
            boolean downed,
            boolean breeding,
            boolean flightActive,
            boolean landingActive,
            boolean takingOff,
            boolean airborne,
            boolean inWater,
            boolean inLava,
            boolean stallSafe,
            boolean cooldownReady,
            int stamina,
            double normalizedSpeed,
            boolean clearance
    ) {
        public Admission {
            // Only the speed is validated, so NaN is rejected here instead of reaching the
            // comparison in canStart.
            if (!Double.isFinite(normalizedSpeed)) {
                throw new IllegalArgumentException("Normalized speed must be finite");
            }
        }
    }

    private DragonBarrelRollRules() {
    }

    public static boolean isDirection(int direction) {
        return direction == LEFT || direction == RIGHT;
    }

    /**
     * Every flag must hold in its required sense, stamina must cover staminaCost, and speed must
     * reach the minimum; for NIGHT_FURY, 18 stamina passes and 17 fails. A null profile or
     * admission yields false rather than an exception, and clearanceBlocks is not read here.
     */
    public static boolean canStart(Profile profile, Admission admission) {
        return profile != null && admission != null
                && admission.serverSide
                && admission.authenticatedOwner
                && admission.mature
                && admission.saddled
                && admission.dragonAlive
                && admission.riderAlive
                && !admission.riderSpectator
                && !admission.downed
                && !admission.breeding
                && admission.flightActive
                && !admission.landingActive
                && !admission.takingOff
                && admission.airborne
                && !admission.inWater
                && !admission.inLava
                && admission.stallSafe
                && admission.cooldownReady
                && admission.stamina >= profile.staminaCost
                && admission.normalizedSpeed >= profile.minimumNormalizedSpeed
                && admission.clearance;
    }

    /**
     * Applies smoothstep, 3t² - 2t³, to the clamped fraction: 4 of 16 ticks gives t = 0.25 and a
     * result of 0.15625, while 8 of 16 gives 0.5. A duration of zero or less counts as finished.
     */
    public static float easedProgress(int elapsedTicks, int durationTicks) {
        if (durationTicks <= 0) {
            return 1F;
        }
        float linear = Math.clamp((float) elapsedTicks / durationTicks, 0F, 1F);
        return linear * linear * (3F - 2F * linear);
    }

    /**
     * An invalid direction or non-finite progress gives zero rotation; otherwise LEFT at progress
     * 0.5 gives -180 degrees.
     */
    public static float rotationDegrees(int direction, float easedProgress) {
        if (!isDirection(direction) || !Float.isFinite(easedProgress)) {
            return 0F;
        }
        return direction * 360F * Math.clamp(easedProgress, 0F, 1F);
    }

    public static Motion dodgeMotion(
            Profile profile,
            int direction,
            double yawDegrees,
            double velocityX,
            double velocityY,
            double velocityZ,
            double cruiseSpeed
    ) {
        if (profile == null
                || !isDirection(direction)
                || !Double.isFinite(yawDegrees)
                || !Double.isFinite(velocityX)
                || !Double.isFinite(velocityY)
                || !Double.isFinite(velocityZ)
                || !Double.isFinite(cruiseSpeed)
                || cruiseSpeed <= 0D) {
            throw new IllegalArgumentException("Barrel-roll motion inputs must be finite and valid");
        }
        // The right-hand vector is (-cos yaw, -sin yaw), which at yaw 0 is (-1, 0).
        double yaw = Math.toRadians(yawDegrees);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        // Keeps forwardRetention of the horizontal velocity and adds lateralImpulse along that
        // vector. For NIGHT_FURY going RIGHT at yaw 0 with velocity (0, 0, 1), x becomes -0.34 and
        // z becomes 0.94, a length of about 0.9996.
        double nextX = velocityX * profile.forwardRetention + rightX * direction * profile.lateralImpulse;
        double nextZ = velocityZ * profile.forwardRetention + rightZ * direction * profile.lateralImpulse;
        double horizontal = Math.hypot(nextX, nextZ);
        double currentHorizontal = Math.hypot(velocityX, velocityZ);
        // Horizontal speed is capped at the larger of the current speed and 1.35 times cruise, so
        // with cruise 1 the example above is left unscaled. Vertical speed is only clamped to plus
        // or minus 3.
        double maximumHorizontal = Math.max(currentHorizontal, cruiseSpeed * 1.35D);
        if (horizontal > maximumHorizontal && horizontal > 1.0E-9D) {
            double scale = maximumHorizontal / horizontal;
            nextX *= scale;
            nextZ *= scale;
        }
        return new Motion(nextX, Math.clamp(velocityY, -3D, 3D), nextZ);
    }

    public record Motion(double x, double y, double z) {
        public Motion {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Barrel-roll motion must be finite");
            }
        }
    }
}
