/*
 * An immutable record holding one step of dragon flight control: normalized rate intents, throttle
 * and airbrake amounts, the rider's look angles, an aim direction and a gaze intent. The canonical
 * constructor checks every component, throws IllegalArgumentException on any range or consistency
 * violation, and stores negative zeros as positive zeros. The shorter constructors, the factories
 * and the with* copy methods all end in that constructor, so every instance passes the same
 * checks. The factories clamp raw numbers before building, while the shorter constructors pass
 * their numbers through unchanged. worldAimDirection returns the sampled world aim when one is
 * set, and otherwise rotates the local aim by the given attitude.
 */
package com.vallerel.common.entity.dragon;

public record DragonFlightInput(
        long sequence,
        double pitchRateIntent,
        double yawRateIntent,
        double rollIntent,
        double throttle,
        double reverseThrottle,
        double lateralThrust,
        double airbrake,
        boolean sprinting,
        boolean freeLook,
        boolean assistEnabled,
        FlightVector localAimDirection,
        float riderYawDegrees,
        float riderPitchDegrees,
        MountedRiderIntent riderIntent,
        boolean ascending,
        FlightVector sampledWorldAim) {
    /**
     * The angle checked against this comes from Math.acos, which never exceeds PI, so the
     * full-sphere branch of validLocalAim accepts any unit-length vector.
     */
    public static final double MAXIMUM_FREE_LOOK_ANGLE_RADIANS = Math.PI;

    /**
     * Used twice in validLocalAim: as the allowed deviation of the length from 1, and as the
     * largest angle in radians from +z when the full sphere is not allowed.
     */
    private static final double AIM_NORMALIZATION_TOLERANCE = 1.0E-6;

    public DragonFlightInput(
            final long sequence,
            final double pitchRateIntent,
            final double yawRateIntent,
            final double rollIntent,
            final double throttle,
            final double reverseThrottle,
            final double lateralThrust,
            final double airbrake,
            final boolean sprinting,
            final boolean freeLook,
            final boolean assistEnabled,
            final FlightVector localAimDirection,
            final float riderYawDegrees,
            final float riderPitchDegrees,
            final MountedRiderIntent riderIntent,
            final boolean ascending,
            final FlightVector sampledWorldAim) {
        // The null test must come first, because the later terms call riderIntent and
        // short-circuiting stops them on null. The gaze terms allow at most one of returningGaze
        // and deliberateGaze: returning gaze is only valid without free look, and deliberate gaze
        // only with it. The local aim may point anywhere under free look or returning gaze, and
        // must otherwise lie along +z. A sampled world aim is only allowed with free look and must
        // have unit length.
        if (riderIntent == null
                || riderIntent.returningGaze() && (freeLook || riderIntent.deliberateGaze())
                || riderIntent.deliberateGaze() && (!freeLook || riderIntent.returningGaze())
                || sequence < 0
                || !allFinite(
                        pitchRateIntent,
                        yawRateIntent,
                        rollIntent,
                        throttle,
                        reverseThrottle,
                        lateralThrust,
                        airbrake)
                || !Float.isFinite(riderYawDegrees)
                || !Float.isFinite(riderPitchDegrees)
                || !insideSignedUnit(pitchRateIntent)
                || !insideSignedUnit(yawRateIntent)
                || !insideSignedUnit(rollIntent)
                || !insideUnit(throttle)
                || !insideUnit(reverseThrottle)
                || !insideSignedUnit(lateralThrust)
                || !insideUnit(airbrake)
                || !validLocalAim(localAimDirection, freeLook || riderIntent.returningGaze())
                || sampledWorldAim != null && (!freeLook || !validLocalAim(sampledWorldAim, true))) {
            throw new IllegalArgumentException(
                    "Dragon flight input must be finite and normalized");
        }

        this.sequence = sequence;
        // A value of -0.0 compares equal to 0.0 and is stored as +0.0. Record equality compares
        // doubles as Double.compare does, which tells the two zeros apart, so without this step
        // equal inputs could compare unequal.
        this.pitchRateIntent = canonicalZero(pitchRateIntent);
        this.yawRateIntent = canonicalZero(yawRateIntent);
        this.rollIntent = canonicalZero(rollIntent);
        this.throttle = canonicalZero(throttle);
        this.reverseThrottle = canonicalZero(reverseThrottle);
        this.lateralThrust = canonicalZero(lateralThrust);
        this.airbrake = canonicalZero(airbrake);
        this.sprinting = sprinting;
        this.freeLook = freeLook;
        this.assistEnabled = assistEnabled;
        // localAimDirection cannot be null at this point, because validLocalAim rejected null
        // above.
        this.localAimDirection = localAimDirection.normalizedOrZero();
        this.riderIntent = riderIntent;
        this.ascending = ascending;
        this.sampledWorldAim = sampledWorldAim == null ? null : sampledWorldAim.normalizedOrZero();
        // -0.0F == 0.0F is true, so this folds a negative zero to +0.0F for the same equality
        // reason as canonicalZero.
        this.riderYawDegrees = riderYawDegrees == 0.0F ? 0.0F : riderYawDegrees;
        this.riderPitchDegrees = riderPitchDegrees == 0.0F ? 0.0F : riderPitchDegrees;
    }

    /**
     * Same as the canonical constructor with no sampled world aim.
     */
    public DragonFlightInput(long pSequence, double pPitch, double pYaw, double pRoll,
                             double pThrottle, double pReverse, double pLateral, double pAirbrake, boolean pSprint,
                             boolean pFreeLook, boolean pAssist, FlightVector pAim, float pRiderYaw,
                             float pRiderPitch, MountedRiderIntent pRiderIntent, boolean pAscending) {
        this(
                pSequence,
                pPitch,
                pYaw,
                pRoll,
                pThrottle,
                pReverse,
                pLateral,
                pAirbrake,
                pSprint,
                pFreeLook,
                pAssist,
                pAim,
                pRiderYaw,
                pRiderPitch,
                pRiderIntent,
                pAscending,
                null
        );
    }

    /**
     * Defaults ascending to false and leaves the sampled world aim unset.
     */
    public DragonFlightInput(long pSequence, double pPitch, double pYaw, double pRoll,
                             double pThrottle, double pReverse, double pLateral, double pAirbrake, boolean pSprint,
                             boolean pFreeLook, boolean pAssist, FlightVector pAim, float pRiderYaw,
                             float pRiderPitch, MountedRiderIntent pRiderIntent) {
        this(
                pSequence,
                pPitch,
                pYaw,
                pRoll,
                pThrottle,
                pReverse,
                pLateral,
                pAirbrake,
                pSprint,
                pFreeLook,
                pAssist,
                pAim,
                pRiderYaw,
                pRiderPitch,
                pRiderIntent,
                false
        );
    }

    /**
     * Defaults the rider intent to MountedRiderIntent.NONE.
     */
    public DragonFlightInput(long pSequence, double pPitch, double pYaw, double pRoll,
                             double pThrottle, double pReverse, double pLateral, double pAirbrake, boolean pSprint,
                             boolean pFreeLook, boolean pAssist, FlightVector pAim, float pRiderYaw,
                             float pRiderPitch) {
        this(
                pSequence,
                pPitch,
                pYaw,
                pRoll,
                pThrottle,
                pReverse,
                pLateral,
                pAirbrake,
                pSprint,
                pFreeLook,
                pAssist,
                pAim,
                pRiderYaw,
                pRiderPitch,
                MountedRiderIntent.NONE
        );
    }

    /**
     * Steering becomes the roll intent, and the pitch rate is derived from the rider's pitch. For
     * example, pitch 45 gives -0.5, and pitch -120 gives 1.33, which is clamped to 1.0. Throttle,
     * reverse, lateral and airbrake are not clamped, so values out of range throw.
     */
    public DragonFlightInput(float pRiderYawDegrees, float pRiderPitchDegrees, double pThrottle,
                             double pReverseThrottle, double pSteering, double pLateralThrust, double pAirbrake,
                             boolean pBoosting) {
        this(
                0L,
                clampSigned(-pRiderPitchDegrees / 90.0),
                0.0,
                pSteering,
                pThrottle,
                pReverseThrottle,
                pLateralThrust,
                pAirbrake,
                pBoosting,
                false,
                true,
                FlightVector.BODY_FORWARD,
                pRiderYawDegrees,
                pRiderPitchDegrees
        );
    }

    /**
     * Re-runs the full validation, so a non-null aim throws unless free look is on and the aim has
     * unit length; passing null clears the aim.
     */
    public DragonFlightInput withSampledWorldAim(final FlightVector pWorldAim) {
        return new DragonFlightInput(
                sequence,
                pitchRateIntent,
                yawRateIntent,
                rollIntent,
                throttle,
                reverseThrottle,
                lateralThrust,
                airbrake,
                sprinting,
                freeLook,
                assistEnabled,
                localAimDirection,
                riderYawDegrees,
                riderPitchDegrees,
                riderIntent,
                ascending,
                pWorldAim);
    }

    /**
     * The gaze rules are checked again for the new intent, so for example a deliberate gaze on an
     * input without free look throws.
     */
    public DragonFlightInput withRiderIntent(final MountedRiderIntent pIntent) {
        return new DragonFlightInput(
                sequence,
                pitchRateIntent,
                yawRateIntent,
                rollIntent,
                throttle,
                reverseThrottle,
                lateralThrust,
                airbrake,
                sprinting,
                freeLook,
                assistEnabled,
                localAimDirection,
                riderYawDegrees,
                riderPitchDegrees,
                pIntent,
                ascending,
                sampledWorldAim);
    }

    /**
     * Copies every other component unchanged through the validating constructor.
     */
    public DragonFlightInput withAscending(final boolean pAscending) {
        return new DragonFlightInput(
                sequence,
                pitchRateIntent,
                yawRateIntent,
                rollIntent,
                throttle,
                reverseThrottle,
                lateralThrust,
                airbrake,
                sprinting,
                freeLook,
                assistEnabled,
                localAimDirection,
                riderYawDegrees,
                riderPitchDegrees,
                riderIntent,
                pAscending,
                sampledWorldAim);
    }

    /**
     * Clamps the rates and amounts, so NaN or out-of-range numbers become legal values instead of
     * exceptions. Reverse and lateral thrust are zero, and the aim is body-forward. Sprinting
     * needs a raw throttle above zero, and a NaN throttle fails that test too.
     */
    public static DragonFlightInput localRates(long pSequence, double pPitchRate, double pYawRate, double pRollRate,
                                               double pThrottle, double pAirbrake, boolean pSprinting, boolean pFreeLook,
                                               boolean pAssistEnabled) {
        return new DragonFlightInput(
                pSequence,
                clampSigned(pPitchRate),
                clampSigned(pYawRate),
                clampSigned(pRollRate),
                clampUnit(pThrottle),
                0.0,
                0.0,
                clampUnit(pAirbrake),
                pSprinting && pThrottle > 0.0,
                pFreeLook,
                pAssistEnabled,
                FlightVector.BODY_FORWARD,
                0.0F,
                0.0F);
    }

    /**
     * Free look is forced on, so the aim may point anywhere. The aim itself is not clamped,
     * though, and must already be within the tolerance of unit length or the constructor throws.
     */
    public static DragonFlightInput localRatesWithAim(
            final long pSequence,
            final double pPitchRate,
            final double pYawRate,
            final double pRollRate,
            final double pThrottle,
            final double pAirbrake,
            final boolean pSprinting,
            final boolean pAssistEnabled,
            final FlightVector pLocalAimDirection) {
        return new DragonFlightInput(
                pSequence,
                clampSigned(pPitchRate),
                clampSigned(pYawRate),
                clampSigned(pRollRate),
                clampUnit(pThrottle),
                0.0,
                0.0,
                clampUnit(pAirbrake),
                pSprinting && pThrottle > 0.0,
                true,
                pAssistEnabled,
                pLocalAimDirection,
                0.0F,
                0.0F);
    }

    /**
     * All intents are zero, free look is off and assist is on.
     */
    public static DragonFlightInput neutral(long pSequence) {
        return localRates(pSequence, 0.0, 0.0, 0.0, 0.0, 0.0, false, false, true);
    }

    /**
     * Uses the bankedForward policy.
     */
    public static DragonFlightInput fromRider(float pYaw, float pPitch, float pStrafing, float pForward, boolean pSprint) {
        return fromRider(DragonFlightControlPolicy.bankedForward(), pYaw, pPitch, pStrafing, pForward, pSprint);
    }

    public static DragonFlightInput fromRider(
            final DragonFlightControlPolicy pPolicy,
            final float pYaw,
            final float pPitch,
            final float pStrafing,
            final float pForward,
            final boolean pSprint) {
        if (pPolicy == null) {
            throw new IllegalArgumentException("A flight control policy is required");
        }

        // A non-finite yaw becomes 0, and a finite one is wrapped into [-180, 180). The pitch is
        // not wrapped, but its derived pitch intent is clamped below.
        final float yaw = Float.isFinite(pYaw) ? wrapDegrees(pYaw) : 0.0F;
        final float pitch = Float.isFinite(pPitch) ? pPitch : 0.0F;
        double strafe = Float.isFinite(pStrafing) ? clamp(pStrafing, -1.0, 1.0) : 0.0;
        double forward = Float.isFinite(pForward) ? clamp(pForward, -1.0, 1.0) : 0.0;
        // Dead zone: a magnitude of 0.05 or less counts as no input. For example, forward 0.04
        // becomes 0, while 0.06 is kept.
        if (Math.abs(strafe) <= 0.05) {
            strafe = 0.0;
        }

        if (Math.abs(forward) <= 0.05) {
            forward = 0.0;
        }

        // Strafing drives two outputs with opposite signs: strafing +1 gives roll +1 and lateral
        // thrust -1.
        final double bank = strafe;
        final double bodyRight = -strafe;

        // Positive forward becomes throttle, and negative forward becomes airbrake or reverse
        // throttle depending on the policy. For example, forward -0.6 with backward-as-airbrake
        // gives airbrake 0.6, which is enough for landingRequested. Sprinting needs forward above
        // the dead zone.
        return new DragonFlightInput(
                0L,
                clampSigned(-pitch / 90.0),
                0.0,
                bank,
                Math.max(0.0, forward),
                pPolicy.backwardActsAsAirbrake() ? 0.0 : Math.max(0.0, -forward),
                pPolicy.lateralThrustFraction() > 0.0 ? bodyRight : 0.0,
                pPolicy.backwardActsAsAirbrake() ? Math.max(0.0, -forward) : 0.0,
                pSprint && forward > 0.05,
                false,
                true,
                FlightVector.BODY_FORWARD,
                yaw,
                pitch);
    }

    /**
     * A negative sequence throws, as the constructor rejects it.
     */
    public DragonFlightInput withSequence(long pSequence) {
        return new DragonFlightInput(
                pSequence,
                pitchRateIntent,
                yawRateIntent,
                rollIntent,
                throttle,
                reverseThrottle,
                lateralThrust,
                airbrake,
                sprinting,
                freeLook,
                assistEnabled,
                localAimDirection,
                riderYawDegrees,
                riderPitchDegrees,
                riderIntent,
                ascending,
                sampledWorldAim);
    }

    /**
     * Non-null attitude is required even when a sampled aim makes it unused. The sampled aim wins
     * over the attitude whenever it is present.
     */
    public FlightVector worldAimDirection(final FlightQuaternion pBodyToWorld) {
        if (pBodyToWorld == null) {
            throw new IllegalArgumentException("A body attitude is required");
        }

        return sampledWorldAim != null
                ? sampledWorldAim
                : pBodyToWorld.rotate(localAimDirection);
    }

    /**
     * Steering is stored as the roll intent.
     */
    public double steering() {
        return rollIntent;
    }

    public boolean boosting() {
        return sprinting;
    }

    /**
     * Looks only at the rate and thrust components; aim, sprinting, ascending and rider intent do
     * not count. Since zeros are stored as +0.0, the != 0.0 tests are exact.
     */
    public boolean hasControlIntent() {
        return throttle > 0.0
                || reverseThrottle > 0.0
                || airbrake > 0.0
                || pitchRateIntent != 0.0
                || yawRateIntent != 0.0
                || rollIntent != 0.0
                || lateralThrust != 0.0;
    }

    /**
     * True at airbrake 0.55 and above. For example, 0.55 requests landing and 0.54 does not.
     */
    public boolean landingRequested() {
        return airbrake >= 0.55;
    }

    /**
     * NaN fails both comparisons, although allFinite has already rejected NaN before these checks
     * run.
     */
    private static boolean insideUnit(final double value) {
        return value >= 0.0 && value <= 1.0;
    }

    private static boolean insideSignedUnit(final double value) {
        return value >= -1.0 && value <= 1.0;
    }

    private static boolean allFinite(final double... values) {
        for (final double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The length must be finite and within 1e-6 of 1. The angle is measured from +z. Clamping z
     * before acos avoids NaN when rounding pushes z slightly above 1. For example, (0, 1, 0) has
     * angle PI/2, so it is accepted only when the full sphere is allowed.
     */
    public static boolean validLocalAim(final FlightVector direction, final boolean fullSphere) {
        if (direction == null || !Double.isFinite(direction.length())) {
            return false;
        }

        if (Math.abs(direction.length() - 1.0) > AIM_NORMALIZATION_TOLERANCE) {
            return false;
        }

        final double angle = Math.acos(Math.clamp(direction.z(), -1.0, 1.0));
        return fullSphere
                ? angle <= MAXIMUM_FREE_LOOK_ANGLE_RADIANS
                : angle <= AIM_NORMALIZATION_TOLERANCE;
    }

    /**
     * Non-finite input becomes 0.0 rather than being clamped, because clamp would pass NaN
     * through.
     */
    private static double clampSigned(double pValue) {
        return Double.isFinite(pValue) ? clamp(pValue, -1.0, 1.0) : 0.0;
    }

    private static double clampUnit(double pValue) {
        return Double.isFinite(pValue) ? clamp(pValue, 0.0, 1.0) : 0.0;
    }

    /**
     * Java's % keeps the sign of the dividend, so both corrections are needed. For example, 190
     * gives -170, -190 gives 170, and 540 becomes 180 and then -180. A result of -0.0F, as from
     * -360, is returned as 0.0F.
     */
    private static float wrapDegrees(float pDegrees) {
        float wrapped = pDegrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }

        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }

        return wrapped == 0.0F ? 0.0F : wrapped;
    }

    /**
     * Returns NaN for NaN input, which is why callers filter out non-finite values first.
     */
    private static double clamp(double pValue, double pMinimum, double pMaximum) {
        return Math.max(pMinimum, Math.min(pMaximum, pValue));
    }

    /**
     * -0.0 == 0.0 is true, so this maps negative zero to positive zero and returns every other
     * value unchanged.
     */
    private static double canonicalZero(final double value) {
        return value == 0.0 ? 0.0 : value;
    }
}
