/*
 * Advances a ridden dragon's flight by one tick and returns the next state together with telemetry
 * for presentation. step first hands the tick to NightFuryLaunchHover in three cases: ascending
 * input, an active launch hover that is not being left, or a settled powered hover with the spool
 * at zero. Otherwise it turns the input into body angular velocity and a new attitude. It then
 * adds gravity, thrust, lift, drag, side force, powered thrust and hover, flare and takeoff terms
 * into a per-tick acceleration, and applies velocity overrides for settling, brake hover, water,
 * collisions, landing and energy limits. Spool, energy, hover and stall values are smoothed with
 * approach, which keeps them in 0..1, and the helpers keep no state between calls.
 */
package com.vallerel.common.entity.dragon;

public final class DragonFlightIntegrator {

    /**
     * Stall progress moves this fraction of the gap per tick while rising toward its target, so a
     * stall builds more slowly than it clears.
     */
    private static final double STALL_ENTER_RESPONSE = 0.12;

    /**
     * Fraction of the gap closed per tick while stall progress falls, so recovery is quicker than
     * entry.
     */
    private static final double STALL_EXIT_RESPONSE = 0.22;

    /**
     * Per-tick velocity change that maps to 1.0 in the telemetry acceleration value; larger
     * changes are clamped to 1.
     */
    private static final double MAX_ACCELERATION_FOR_PRESENTATION = 0.24;

    /**
     * Floor for divisors built from profile speeds, and the airspeed above which drag and side
     * force are applied.
     */
    private static final double MINIMUM_AIRSPEED = 1e-7;

    /**
     * Bounds signed lift acceleration to plus or minus this multiple of gravity, and caps the
     * reported load factor at the same value.
     */
    private static final double MAXIMUM_LOAD_FACTOR = 8.0;

    /**
     * Upper bound of the assisted lift multiplier, so mouse-driven banking can restore at most 8%
     * extra lift.
     */
    private static final double MAXIMUM_ASSISTED_COORDINATED_LIFT_SCALE = 1.08;

    /**
     * Assisted lift scaling is turned off once the angle of attack reaches this fraction of the
     * profile stall angle.
     */
    private static final double ASSISTED_LIFT_STALL_ANGLE_FRACTION = 0.82;

    /**
     * Stall progress at which the assisted lift blend starts to fade.
     */
    private static final double ASSISTED_LIFT_STALL_PROGRESS_START = 0.18;

    /**
     * Stall progress at which the assisted lift blend has faded to nothing; between 0.18 and 0.42
     * the fade is linear.
     */
    private static final double ASSISTED_LIFT_STALL_PROGRESS_END = 0.42;

    /**
     * Once a requested brake hover reaches this progress it snaps to exactly 1.0, which enables
     * the full hold that replaces all other forces.
     */
    private static final double INTENTIONAL_HOVER_ESTABLISHED_PROGRESS = 0.95;

    /**
     * Scales thrust acceleration into one candidate for the brake-hover correction limit; the
     * limit is the larger of this and twice gravity.
     */
    private static final double BRAKE_HOVER_MAX_CORRECTION_THRUST_SCALE = 0.6;

    /**
     * Energy at or below this counts as exhausted: high output is refused and the stored energy is
     * snapped to zero.
     */
    private static final double MINIMUM_HIGH_OUTPUT_ENERGY = 0.00001;

    /**
     * Private so the class is used only through its static step method.
     */
    private DragonFlightIntegrator() {
    }

    /**
     * Every argument must be present and pDiveEnergy finite, or IllegalArgumentException is thrown
     * before any state is read; the input state is never modified and a fresh Result is returned.
     */
    public static Result step(DragonFlightProfile pProfile, DragonFlightState pState, DragonFlightInput pInput, DragonFlightEnvironment pEnvironment, double pDiveEnergy) {
        if (pProfile == null || pState == null || pInput == null || pEnvironment == null || !Double.isFinite(pDiveEnergy)) {
            throw new IllegalArgumentException("A complete finite flight step is required");
        } else {
            // Dive energy is clamped to 0..1 and only passed through to telemetry; it does not
            // affect the physics.
            double diveEnergy = clamp01(pDiveEnergy);
            // Holding ascend restarts the launch hover on every tick unless water-exit protection
            // is on, passing the current height plus 7.0 and the current height to
            // withLaunchHover.
            if (pInput.ascending() && !pEnvironment.waterExitProtected()) {
                return NightFuryLaunchHover.step(pProfile, pState, pInput, pEnvironment.withLaunchHover(true, pEnvironment.currentY() + 7.0, pEnvironment.currentY()));
            } else if (pEnvironment.launchHoverActive() && (pEnvironment.waterExitProtected() || !NightFuryLaunchHover.departing(pInput))) {
                return NightFuryLaunchHover.step(pProfile, pState, pInput, pEnvironment);
            } else if (pProfile.controlPolicy().supportsPoweredHover()
                && pState.hoverProgress() == 1.0
                && pState.thrustSpool() == 0.0
                && !NightFuryLaunchHover.departing(pInput)
                && GronckleMountedFlightRules.usesPassiveHoverControls(pState, pInput)
                && !pEnvironment.takeoffActive()
                && !pEnvironment.waterContact()
                && !pEnvironment.waterExitProtected()
                && !pEnvironment.substantialGroundSupport()) {
                // The exact tests hoverProgress() == 1.0 and thrustSpool() == 0.0 can pass because
                // approach snaps to its target within 1e-8. This branch enters a launch hover at
                // the current height, passing currentY() for both heights.
                return NightFuryLaunchHover.step(pProfile, pState, pInput, pEnvironment.withLaunchHover(true, pEnvironment.currentY(), pEnvironment.currentY()));
            } else {
                // The incoming velocity is first capped with the absolute speed cap, so oldSpeed
                // and every later term work from the capped value.
                FlightVector oldVelocity = pState.worldVelocity().limited(pProfile.absoluteSpeedCap());
                double oldSpeed = oldVelocity.length();
            // The attitude the tick starts from comes from MountedLaunchOrientation.departure, not
            // straight from the state, and it is stored as the previous attitude in the new state
            // and telemetry.
            FlightQuaternion previousAttitude = MountedLaunchOrientation.departure(pState, pInput);
                // Air data for the starting attitude feeds the hover yaw hold test and angular
                // integration; after rotation it is measured again.
                DragonFlightAirData previousAir = DragonFlightAirData.measure(previousAttitude, oldVelocity, pEnvironment.windVelocity());
                DragonFlightControlPolicy policy = pProfile.controlPolicy();
                // A 0.05 deadzone on throttle, reverse throttle and lateral thrust decides whether
                // the rider is leaving a hover.
                boolean hoverDepartureRequested = pInput.throttle() > 0.05 || pInput.reverseThrottle() > 0.05 || Math.abs(pInput.lateralThrust()) > 0.05;
                boolean intentionalHoverDepartureRequested = policy.supportsIntentionalBrakeHover() && hoverDepartureRequested;
                // Suppression applies only to policies with brake hover; later it forces hover
                // progress to zero, so brake hover cannot build during takeoff, in water or on
                // substantial ground.
                boolean intentionalHoverSuppressed = policy.supportsIntentionalBrakeHover()
                    && (pEnvironment.takeoffActive() || pEnvironment.waterContact() || pEnvironment.substantialGroundSupport());
                // Pitch or roll input, or a noticeable pitch/roll rotation, counts as a maneuver.
                boolean maneuverRequested = !pInput.freeLook() && Math.abs(pInput.pitchRateIntent()) > 0.15
                    || Math.abs(pInput.rollIntent()) > 0.15
                    || Math.max(Math.abs(pState.bodyAngularVelocity().x()), Math.abs(pState.bodyAngularVelocity().z())) > Math.toRadians(1.0);
                // Because && binds tighter than ||, Free Look in maneuverRequested masks only the
                // pitch term; roll intent or body rotation above 1 degree per tick still counts. A
                // brake hover is requested on landing, while any hover progress remains (so it
                // latches until thrust input or suppression), or when nearly stopped (speed 0.025
                // or less) with no maneuver and correction authority above 0.5.
                boolean intentionalBrakeHoverRequested = policy.supportsIntentionalBrakeHover()
                    && !hoverDepartureRequested
                    && !intentionalHoverSuppressed
                    && (pInput.landingRequested()
                        || pState.hoverProgress() > 0.0
                        || oldSpeed <= 0.025
                            && !maneuverRequested
                            && DragonFlightSteeringAssist.automaticCorrectionAuthority(pState, 0.0, 0.0) > 0.5);
                // Settling excludes brake hover and needs an upright body (up.y above 0.5). It
                // also needs either low speed without a nose-down pitch beyond -0.15, or a nearly
                // level nose. Unless the speed is below minimum lift speed, up.y must exceed cos
                // 10 degrees, about 0.985, so wings are close to level.
                boolean momentumSettling = policy.supportsIntentionalBrakeHover()
                    && !hoverDepartureRequested
                    && !intentionalHoverSuppressed
                    && !intentionalBrakeHoverRequested
                    && !maneuverRequested
                    && (oldSpeed < pProfile.minimumLiftSpeed() && previousAttitude.forward().y() >= -0.15
                        || Math.abs(previousAttitude.forward().y()) < 0.15)
                    && previousAttitude.up().y() > 0.5
                    && (oldSpeed < pProfile.minimumLiftSpeed() || previousAttitude.up().y() > Math.cos(Math.toRadians(10.0)));
                // This hold factor is hover progress times correction authority, and zero when
                // maneuvering, taking off or faster than 1.35 times hover entry speed.
                // integrateAngularVelocity multiplies weathercock yaw by one minus this factor.
                double poweredHoverYawHold = policy.supportsPoweredHover() && !pEnvironment.takeoffActive() && !maneuverRequested
                    && previousAir.airspeed() <= pProfile.hoverEntrySpeed() * 1.35
                    ? pState.hoverProgress()
                        * DragonFlightSteeringAssist.automaticCorrectionAuthority(pState, pInput.freeLook() ? 0.0 : pInput.pitchRateIntent(), pInput.rollIntent())
                    : 0.0;
                // A brake hover skips pitch and roll integration entirely and uses pure yaw from
                // input.
                FlightVector angularVelocity = intentionalBrakeHoverRequested
                    ? intentionalHoverYawVelocity(pProfile, pInput)
                    : integrateAngularVelocity(pProfile, pState, pInput, previousAir, momentumSettling, poweredHoverYawHold);
                // A brake hover rebuilds an upright attitude from the heading, dropping pitch and
                // roll. Otherwise the rotation is integrated for one tick, unless the angular
                // speed is below 1e-9 and the attitude is kept unchanged.
                FlightQuaternion attitude = intentionalBrakeHoverRequested
                    ? uprightHoverAttitude(pState, angularVelocity)
                    : angularVelocity.lengthSquared() < 1.0E-18
                        ? previousAttitude
                        : previousAttitude.integrateBodyLocal(angularVelocity, 1.0);
                // Level the attitude for ground contact while descending close to the ground.
                if (!pEnvironment.takeoffActive()
                    && !pEnvironment.waterContact()
                    && pEnvironment.destinationLoaded()
                    && oldVelocity.y() < -0.04
                    && pEnvironment.groundClearance() < 4.0
                    && DragonFlightSteeringAssist.canLevelForLanding(pState, pInput)) {
                    // Levelling needs a descent faster than 0.04 per tick within 4 blocks of
                    // clearance, a loaded destination, no takeoff or water, and the steering
                    // assist's consent.
                    attitude = MountedLandingAttitude.levelForContact(attitude, pEnvironment.groundClearance());
                }
                // Air data is measured again with the new attitude but still the old velocity;
                // lift, drag, side force and hover all use this measurement.
                DragonFlightAirData air = DragonFlightAirData.measure(attitude, oldVelocity, pEnvironment.windVelocity());
                // Sprint is a high-output state that only applies while throttle is applied.
                boolean highOutputRequested = pInput.sprinting() && pInput.throttle() > 0.0;
                // Sprinting without enough energy falls back to normal output, but
                // highOutputRequested still drives the energy rule below.
                boolean highOutput = highOutputRequested && pState.energy() > MINIMUM_HIGH_OUTPUT_ENERGY;
                double spoolTarget = pInput.throttle();
                // Spool moves toward throttle at the profile's up or down response, whichever
                // matches the direction of change.
                double spool = approach(pState.thrustSpool(), spoolTarget, spoolTarget > pState.thrustSpool() ? pProfile.spoolUpResponse() : pProfile.spoolDownResponse());
                // Energy drains in proportion to throttle during high output. If sprint is held
                // with energy exhausted it stays at zero, so recovery starts only after sprint or
                // throttle is released.
                double energy = highOutput
                    ? clamp01(pState.energy() - pProfile.sprintEnergyDrain() * pInput.throttle())
                    : highOutputRequested
                        ? 0.0
                        : clamp01(pState.energy() + pProfile.energyRecovery());
                // Snapping tiny remainders to zero keeps the next tick from granting high output
                // on a residue.
                if (energy <= MINIMUM_HIGH_OUTPUT_ENERGY) {
                    energy = 0.0;
                }
                // Accelerations here are per-tick velocity changes, since the new velocity is the
                // old velocity plus this sum; gravity is the starting term.
                FlightVector acceleration = new FlightVector(0.0, -pProfile.gravity(), 0.0);
                FlightVector bodyForward = attitude.forward();
                FlightVector bodyRight = attitude.right();
                if (spool > 0.0 && pInput.throttle() > 0.0) {
                    double targetPoweredSpeed = pProfile.cruiseSpeed() * (highOutput ? pProfile.boostMultiplier() : 1.0);
                    double forwardSpeed = oldVelocity.dot(bodyForward);
                    double maximumThrust = pProfile.thrustAcceleration() * (highOutput ? Math.sqrt(pProfile.boostMultiplier()) : 1.0);
                    // Thrust is proportional to the shortfall from target speed and never
                    // negative, so it falls to zero at or above target. For example, a cruise
                    // speed of 1.0 and a forward speed of 0.5 give 0.5 × 0.28 = 0.14, capped by
                    // maximum thrust and then scaled by spool times throttle. With a boost
                    // multiplier of 4 the target speed rises 4 times but the thrust cap only 2
                    // times.
                    double thrust = clamp((targetPoweredSpeed - forwardSpeed) * 0.28, 0.0, maximumThrust);
                    acceleration = acceleration.add(bodyForward.scale(thrust * spool * pInput.throttle()));
                }
                double gravityAndForwardThrustY = acceleration.y();
                double liftCoefficient = liftCoefficient(pProfile, air.angleOfAttackRadians());
                double trimCoefficient = Math.max(0.05, pProfile.liftSlope() * pProfile.trimAngleOfAttackRadians());
                double dynamicRatio = air.airspeed() / Math.max(pProfile.cruiseSpeed(), MINIMUM_AIRSPEED);
                // Lift is normalized against trim: at cruise airspeed, zero angle of attack, air
                // density 1 and unclamped trim lift, liftCoefficient equals liftSlope times trim
                // angle, so lift equals exactly gravity. It scales with the square of airspeed, so
                // half cruise speed gives a quarter of the lift.
                double signedLiftAcceleration = pProfile.gravity() * pEnvironment.airDensity() * dynamicRatio * dynamicRatio * liftCoefficient / trimCoefficient;
                signedLiftAcceleration = clamp(
                    signedLiftAcceleration,
                    -pProfile.gravity() * MAXIMUM_LOAD_FACTOR,
                    pProfile.gravity() * MAXIMUM_LOAD_FACTOR);
                FlightVector relativeAirWorld = oldVelocity.subtract(pEnvironment.windVelocity());
                // Lift acts at right angles to both the relative airflow and the right wing. With
                // no airflow, or airflow along the wing, the normalized direction is zero and lift
                // is skipped.
                FlightVector liftDirection = relativeAirWorld.cross(bodyRight).normalizedOrZero();
                if (liftDirection.length() > 0.0) {
                    // The assisted scale is at least 1.0, so the product is clamped to the
                    // load-factor bounds a second time.
                    signedLiftAcceleration = clamp(
                        signedLiftAcceleration * assistedCoordinatedLiftScale(
                            pProfile,
                            pState,
                            pInput,
                            air,
                            relativeAirWorld,
                            liftDirection,
                            signedLiftAcceleration),
                        -pProfile.gravity() * MAXIMUM_LOAD_FACTOR,
                        pProfile.gravity() * MAXIMUM_LOAD_FACTOR);
                    acceleration = acceleration.add(liftDirection.scale(signedLiftAcceleration));
                }
                if (air.airspeed() > MINIMUM_AIRSPEED) {
                    // Drag adds induced drag that grows with the square of the lift coefficient,
                    // plus airbrake drag in proportion to airbrake input.
                    double dragCoefficient = pProfile.idleDrag()
                        + pProfile.parasiteDrag()
                        + pInput.airbrake() * pProfile.airbrakeDrag()
                        + pProfile.inducedDrag() * liftCoefficient * liftCoefficient;
                    // Drag grows linearly with airspeed and density, is capped at 0.36 per tick,
                    // and points against the relative airflow.
                    double dragAcceleration = Math.min(
                        0.36,
                        dragCoefficient * air.airspeed() * pEnvironment.airDensity());
                    acceleration = acceleration.add(relativeAirWorld.normalizedOrZero().scale(-dragAcceleration));
                    // Side force opposes sideways body-frame airflow and is limited to plus or
                    // minus 0.16 per tick.
                    double lateralAcceleration = clamp(-air.relativeVelocityBody().x() * pProfile.sideForce(), -0.16, 0.16);
                    acceleration = acceleration.add(bodyRight.scale(lateralAcceleration));
                }
                // Vertical acceleration from lift, drag and side force only; the passive powered
                // hover cancels it in proportion to hover progress.
                double aerodynamicVerticalAcceleration = acceleration.y() - gravityAndForwardThrustY;
                // Reverse and lateral thrust are scaled by the policy's fractions and its speed-dependent authority.
                double speedRatio = air.airspeed() / Math.max(pProfile.cruiseSpeed(), MINIMUM_AIRSPEED);
                // Reverse and lateral thrust both use this authority, so how strong they are
                // depends on airspeed relative to cruise.
                double poweredAuthority = policy.poweredAuthority(speedRatio);
                if (pInput.reverseThrottle() > 0.0 && policy.reverseThrustFraction() > 0.0) {
                    acceleration = acceleration.add(bodyForward.scale(-pProfile.thrustAcceleration()
                        * policy.reverseThrustFraction() * poweredAuthority * pInput.reverseThrottle()));
                }
                if (pInput.lateralThrust() != 0.0 && policy.lateralThrustFraction() > 0.0) {
                    acceleration = acceleration.add(bodyRight.scale(pProfile.thrustAcceleration()
                        * policy.lateralThrustFraction() * poweredAuthority * pInput.lateralThrust()));
                }
                // Unlike the yaw hold, this test uses airspeed after the attitude change, with the
                // same limit of 1.35 times hover entry speed.
                boolean passivePoweredHoverRequested = policy.supportsPoweredHover()
                    && !pEnvironment.takeoffActive()
                    && air.airspeed() <= pProfile.hoverEntrySpeed() * 1.35;
                boolean hoverRequested = passivePoweredHoverRequested || intentionalBrakeHoverRequested;
                // With no suppression, hover approaches 1 at hoverResponse while requested, and
                // otherwise decays toward 0 at 1.4 times that rate, capped at 1. Departure input
                // or suppression zeroes it at once.
                double hover = intentionalHoverDepartureRequested || intentionalHoverSuppressed
                    ? 0.0
                    : approach(pState.hoverProgress(), hoverRequested ? 1.0 : 0.0, hoverRequested
                        ? pProfile.hoverResponse()
                        : Math.min(1.0, pProfile.hoverResponse() * 1.4));
                if (intentionalBrakeHoverRequested && hover >= INTENTIONAL_HOVER_ESTABLISHED_PROGRESS) {
                    hover = 1.0;
                }
                // The hold acceleration is minus the old velocity times the response, limited to
                // maximumCorrection. With response 1.0 and old velocity (0.3, 0, 0), it is (-0.3,
                // 0, 0), cancelling the motion in one tick if the limit allows. A full hold
                // replaces every other force, including gravity; partial progress blends linearly.
                if (hover > 0.0 && policy.supportsIntentionalBrakeHover()) {
                    // Brake hover damps velocity toward zero; altitude is not targeted.
                    double maximumCorrection = Math.max(
                        pProfile.gravity() * 2.0,
                        pProfile.thrustAcceleration() * BRAKE_HOVER_MAX_CORRECTION_THRUST_SCALE);
                    boolean fullIntentionalHold = intentionalBrakeHoverRequested && hover == 1.0;
                    double holdVelocityResponse = intentionalBrakeHoverRequested ? 1.0 : pProfile.hoverResponse();
                    FlightVector holdAcceleration = oldVelocity
                        .scale(-holdVelocityResponse)
                        .limited(maximumCorrection);
                    acceleration = fullIntentionalHold
                        ? holdAcceleration
                        : FlightVector.lerp(acceleration, holdAcceleration, hover);
                } else if (hover > 0.0) {
                    // Aerodynamic vertical acceleration is cancelled only for a passive,
                    // unmaneuvered hover, and only as far as correction authority allows.
                    double levelHoverAuthority = passivePoweredHoverRequested && !maneuverRequested
                        ? DragonFlightSteeringAssist.automaticCorrectionAuthority(pState, pInput.freeLook() ? 0.0 : pInput.pitchRateIntent(), pInput.rollIntent())
                        : 0.0;
                    // Cancel the aerodynamic vertical acceleration in proportion to hover progress.
                    acceleration = acceleration.add(FlightVector.BODY_UP.scale(
                        -aerodynamicVerticalAcceleration * hover * levelHoverAuthority));
                    // The vertical correction opposes vertical speed and is limited to plus or
                    // minus 0.018. Falling at -0.1 with a response of 0.1 gives +0.01, so hover
                    // acceleration is gravity plus 0.01, capped by poweredHoverAcceleration and
                    // never below zero.
                    double verticalCorrection = clamp(-oldVelocity.y() * pProfile.hoverResponse(), -0.018, 0.018);
                    double hoverAcceleration = Math.min(
                        pProfile.poweredHoverAcceleration(),
                        Math.max(0.0, pProfile.gravity() + verticalCorrection));
                    acceleration = acceleration.add(FlightVector.BODY_UP.scale(hoverAcceleration * hover));
                }
                // A flare within 4 blocks of ground pushes along the body's up axis with up to
                // 0.55 gravity at full airbrake; a brake hover skips it.
                if (pInput.airbrake() > 0.0 && pEnvironment.nearGround(4.0) && !intentionalBrakeHoverRequested) {
                    double flare = pProfile.gravity() * 0.55 * pInput.airbrake();
                    acceleration = acceleration.add(attitude.up().scale(flare));
                }
                // Takeoff adds the shortfall between takeoff vertical speed and the current
                // vertical speed, never a negative amount.
                if (pEnvironment.takeoffActive()) {
                    double needed = Math.max(0.0, pProfile.takeoffVerticalSpeed() - oldVelocity.y());
                    acceleration = acceleration.add(FlightVector.BODY_UP.scale(needed));
                }
                // Everything below overrides or limits this integrated velocity, in this order.
                FlightVector velocity = oldVelocity.add(acceleration);
                // Settling discards this tick's acceleration and keeps 90% of the old velocity
                // below minimum lift speed, or 97.5% above it.
                if (momentumSettling) {
                    // Bleed off residual motion while settling.
                    velocity = oldVelocity.scale(oldSpeed < pProfile.minimumLiftSpeed() ? 0.90 : 0.975);
                }
                // A brake hover zeroes velocity outright; the later water, collision and landing
                // rules then act on zero.
                if (intentionalBrakeHoverRequested) {
                    velocity = FlightVector.ZERO;
                }
                // Water contact keeps 72% of horizontal speed and limits sinking to the landing
                // descent speed.
                if (pEnvironment.waterContact() && !pEnvironment.takeoffActive()) {
                    velocity = new FlightVector(
                        velocity.x() * 0.72,
                        Math.max(velocity.y(), -pProfile.landingDescentSpeed()),
                        velocity.z() * 0.72);
                }
                // A horizontal collision keeps 20% of horizontal speed.
                if (pEnvironment.horizontalCollision()) {
                    velocity = new FlightVector(velocity.x() * 0.20, velocity.y(), velocity.z() * 0.20);
                }
                // Upward speed is removed on a vertical collision unless the dragon is on
                // substantial ground support.
                if (pEnvironment.verticalCollision() && !pEnvironment.substantialGroundSupport() && velocity.y() > 0.0) {
                    velocity = new FlightVector(velocity.x(), 0.0, velocity.z());
                }
                // When landing near the ground, descent is limited to the landing descent speed.
                if (pInput.landingRequested() && pEnvironment.nearGround(4.0)) {
                    velocity = new FlightVector(
                        velocity.x(),
                        Math.max(velocity.y(), -pProfile.landingDescentSpeed()),
                        velocity.z());
                }
                // Without power, hover or wind, the speed change is limited to the work done against gravity,
                // so pitching down converts altitude into speed while pitching up bleeds speed as it climbs.
                if (pInput.throttle() == 0.0
                    && pInput.reverseThrottle() == 0.0
                    && pInput.lateralThrust() == 0.0
                    && hover == 0.0
                    && !pEnvironment.takeoffActive()
                    && pEnvironment.windVelocity().lengthSquared() == 0.0) {
                    // The scale s solves |v|²s² + 2g·vy·s = oldSpeed², so the new speed matches
                    // the old speed minus the climb's cost. Example: g 0.05, old speed 1 and v (0,
                    // 0.6, 0.8) give s ≈ 0.970 and a speed of about 0.970. Because s is capped at
                    // 1, this can only take speed away, never add it.
                    double squaredSpeed = velocity.lengthSquared();
                    // Skipped for near-zero velocity, where the division by the squared speed
                    // would blow up.
                    if (squaredSpeed > 1.0E-12) {
                        double gravityWork = pProfile.gravity() * velocity.y();
                        double scale = (-gravityWork + Math.sqrt(
                            gravityWork * gravityWork + squaredSpeed * oldSpeed * oldSpeed)) / squaredSpeed;
                        velocity = velocity.scale(Math.min(1.0, scale));
                    }
                }
                // Capped again because the overrides above can raise speed, for example when the
                // energy limit leaves speed unchanged.
                velocity = velocity.limited(pProfile.absoluteSpeedCap());
                // Until the destination is loaded, the dragon holds still, even though attitude,
                // spool and energy still update.
                if (!pEnvironment.destinationLoaded()) {
                    velocity = FlightVector.ZERO;
                }
                // Stall is judged on the new velocity and attitude, so it reacts to this tick's
                // result.
                DragonFlightAirData nextAir = DragonFlightAirData.measure(attitude, velocity, pEnvironment.windVelocity());
                double nextLiftCoefficient = liftCoefficient(pProfile, nextAir.angleOfAttackRadians());
                // Stall progress moves toward the target at the enter or exit rate, and takeoff
                // clears it entirely.
                double stallTarget = stallTarget(pProfile, nextAir, hover);
                double stall = approach(
                    pState.stallProgress(),
                    stallTarget,
                    stallTarget > pState.stallProgress() ? STALL_ENTER_RESPONSE : STALL_EXIT_RESPONSE);
                if (pEnvironment.takeoffActive()) {
                    stall = 0.0;
                }
                // Load factor uses the lift after assist scaling and clamping, divided by gravity,
                // and is limited to 0..8.
                double loadFactor = clamp(Math.abs(signedLiftAcceleration) / pProfile.gravity(), 0.0, MAXIMUM_LOAD_FACTOR);
                // A zero sequence carries no new input, so the last processed sequence is kept; the
                // acknowledged sequence is not advanced here.
                long processedSequence = pInput.sequence() == 0L
                    ? pState.lastProcessedInputSequence()
                    : Math.max(pState.lastProcessedInputSequence(), pInput.sequence());
                // The acknowledged sequence is carried forward unchanged; only the processed
                // sequence can advance here.
                long acknowledgedSequence = pState.acknowledgedInputSequence();
                DragonFlightState state = new DragonFlightState(
                    previousAttitude,
                    attitude,
                    angularVelocity,
                    velocity,
                    spool,
                    nextAir,
                    nextLiftCoefficient,
                    loadFactor,
                    stall,
                    energy,
                    hover,
                    processedSequence,
                    acknowledgedSequence,
                    pState.poseEpoch());
                // Measured as the actual velocity change after all overrides, not from the summed
                // acceleration.
                double accelerationMagnitude = velocity.subtract(oldVelocity).length();
                double maximumSensationSpeed = pProfile.speedCap(true, 1.0);
                // Speed at or below 0.28 times cruise maps to 0 and speedCap(true, 1.0) maps to 1,
                // with the denominator floored at 0.01.
                double normalizedSpeed = clamp01((state.speed() - pProfile.cruiseSpeed() * 0.28)
                    / Math.max(0.01, maximumSensationSpeed - pProfile.cruiseSpeed() * 0.28));
                // Yaw rate is shown as a fraction of the profile's maximum, and sideslip as a
                // fraction of 35 degrees.
                double normalizedTurn = clamp(angularVelocity.y() / pProfile.yawRateRadians(), -1.0, 1.0);
                // Load factor is normalized over 4 for presentation, while the raw value is also
                // included.
                DragonFlightTelemetry telemetry = new DragonFlightTelemetry(
                    state.speed(),
                    normalizedSpeed,
                    clamp01(accelerationMagnitude / MAX_ACCELERATION_FOR_PRESENTATION),
                    normalizedTurn,
                    clamp(nextAir.sideslipRadians() / Math.toRadians(35.0), -1.0, 1.0),
                    stall,
                    clamp01(loadFactor / 4.0),
                    pInput.airbrake(),
                    diveEnergy,
                    velocity.y(),
                    previousAttitude,
                    attitude,
                    pState.poseEpoch(),
                    nextAir.angleOfAttackRadians(),
                    nextAir.sideslipRadians(),
                    loadFactor,
                    spool,
                    energy,
                    angularVelocity);
                return new Result(state, telemetry);
            }
        }
    }

    /**
     * Brake-hover yaw turns only about the body y axis at full profile rate without authority
     * scaling. Below 1e-15 it returns the shared zero vector, so uprightHoverAttitude skips
     * integration.
     */
    private static FlightVector intentionalHoverYawVelocity(DragonFlightProfile pProfile, DragonFlightInput pInput) {
        double yaw = -pInput.yawRateIntent() * pProfile.yawRateRadians();
        return Math.abs(yaw) <= 1.0E-15
            ? FlightVector.ZERO
            : new FlightVector(0.0, yaw, 0.0);
    }

    /**
     * Pitch and roll are discarded by rebuilding from heading alone, then one tick of yaw is
     * applied when it is not negligible.
     */
    private static FlightQuaternion uprightHoverAttitude(DragonFlightState pState, FlightVector pYawVelocity) {
        FlightQuaternion upright = FlightQuaternion.fromHeadingDegrees(pState.headingDegrees());
        return pYawVelocity.lengthSquared() <= 1.0E-30 ? upright : upright.integrateBodyLocal(pYawVelocity, 1.0);
    }

    /**
     * Returns a lift multiplier from 1.0 to 1.08 that restores vertical lift lost to an assisted
     * bank. The lift direction is compared with body up projected at right angles to the airflow.
     * If the unbanked vertical part is larger, their ratio is clamped and blended by bank demand
     * times stall fade. Example: banked 0.9 and unbanked 1.0 give a ratio of 1.11, clamped to
     * 1.08; bank demand 0.5 with full fade then returns 1.04.
     */
    private static double assistedCoordinatedLiftScale(
        DragonFlightProfile pProfile,
        DragonFlightState pState,
        DragonFlightInput pInput,
        DragonFlightAirData pAir,
        FlightVector pRelativeAirWorld,
        FlightVector pLiftDirection,
        double pSignedLiftAcceleration) {
        double bankDemand = Math.abs(DragonFlightSteeringAssist.mouseBankDemand(pInput.pitchRateIntent(), pInput.yawRateIntent()));
        // Only assisted, mouse-driven banking scales the lift. Manual roll, Assist Off, Free Look, negative lift
        // and near-stall angles keep the unscaled physical lift.
        if (!pInput.assistEnabled()
            || pInput.freeLook()
            || bankDemand <= 1.0E-6
            || Math.abs(pInput.rollIntent()) >= 1.0E-6
            || pSignedLiftAcceleration <= 0.0
            || pRelativeAirWorld.length() <= MINIMUM_AIRSPEED
            || pLiftDirection.y() <= 1.0E-4
            || Math.abs(pAir.angleOfAttackRadians()) >= pProfile.stallAngleRadians() * ASSISTED_LIFT_STALL_ANGLE_FRACTION) {
            return 1.0;
        }

        // The fade is 1 below stall progress 0.18, 0 at 0.42, and linear between; progress 0.30
        // gives 0.5.
        double stallFade = 1.0 - clamp01(
            (pState.stallProgress() - ASSISTED_LIFT_STALL_PROGRESS_START)
                / (ASSISTED_LIFT_STALL_PROGRESS_END - ASSISTED_LIFT_STALL_PROGRESS_START));
        if (stallFade <= 0.0) {
            return 1.0;
        }

        FlightVector airflowDirection = pRelativeAirWorld.normalizedOrZero();
        FlightVector unbankedLiftDirection = FlightVector.BODY_UP
            .subtract(airflowDirection.scale(FlightVector.BODY_UP.dot(airflowDirection)))
            .normalizedOrZero();
        double unbankedVerticalLift = Math.max(0.0, unbankedLiftDirection.y());
        // Returning 1.0 here means the bank is not costing vertical lift, so no compensation is
        // needed.
        if (unbankedVerticalLift <= pLiftDirection.y()) {
            return 1.0;
        }

        // The compensation is bounded, so a banked turn still loses some vertical lift.
        double fullCompensation = clamp(
            unbankedVerticalLift / pLiftDirection.y(),
            1.0,
            MAXIMUM_ASSISTED_COORDINATED_LIFT_SCALE);
        double blend = bankDemand * stallFade;
        return Math.fma(fullCompensation - 1.0, blend, 1.0);
    }

    /**
     * Builds body-frame target rates for pitch (x), yaw (y) and roll (z), moves the current rates
     * toward them at angularResponse, and damps any axis with no target. Each axis is clamped to
     * its profile rate. The caller passes momentum settling as pCoasting.
     */
    private static FlightVector integrateAngularVelocity(
        DragonFlightProfile pProfile,
        DragonFlightState pState,
        DragonFlightInput pInput,
        DragonFlightAirData pAir,
        boolean pCoasting,
        double pPoweredHoverYawHold) {
        // Free Look suppresses pitch input.
        double pitchIntent = pInput.freeLook() ? 0.0 : pInput.pitchRateIntent();
        // Yaw stays available under Free Look while passive powered-hover controls apply.
        boolean poweredHoverYaw = pProfile.controlPolicy().supportsPoweredHover()
            && GronckleMountedFlightRules.usesPassiveHoverControls(pState, pInput);
        double yawIntent = pInput.freeLook() && !poweredHoverYaw ? 0.0 : pInput.yawRateIntent();
        double rollIntent = pInput.rollIntent();
        // Control authority drops with low airspeed and with stall progress.
        double airAuthority = clamp(pAir.airspeed() / Math.max(pProfile.minimumLiftSpeed(), MINIMUM_AIRSPEED), 0.35, 1.0);
        double stallAuthority = 1.0 - pState.stallProgress() * 0.58;
        double authority = airAuthority * stallAuthority;
        double targetPitch = -pitchIntent * pProfile.pitchRateRadians() * authority
            + DragonFlightSteeringAssist.assistedPitchRate(pProfile, pState, pInput) * authority;
        double targetYaw = -yawIntent * pProfile.yawRateRadians() * authority;
        // Any manual roll input replaces the assisted roll rate rather than adding to it.
        boolean manualRollRequested = Math.abs(rollIntent) >= 1.0E-6;
        double targetRoll = manualRollRequested
            ? -rollIntent * pProfile.rollRateRadians() * authority
            : DragonFlightSteeringAssist.assistedRollRate(pProfile, pState, pInput, pitchIntent, yawIntent) * authority;
        // Sideslip adds a weathercocking yaw, scaled by airspeed and reduced while holding a powered hover.
        double weathercockAuthority = clamp(pAir.airspeed() / Math.max(pProfile.minimumLiftSpeed(), MINIMUM_AIRSPEED), 0.0, 1.0);
        double correctionAuthority = DragonFlightSteeringAssist.automaticCorrectionAuthority(pState, pitchIntent, rollIntent);
        // Weathercock yaw is 0.42 times sideslip, limited to 65% of the yaw rate. With assist on,
        // it is also scaled by correction authority.
        targetYaw += clamp(pAir.sideslipRadians() * 0.42, -pProfile.yawRateRadians() * 0.65, pProfile.yawRateRadians() * 0.65)
            * weathercockAuthority
            * (pInput.assistEnabled() ? correctionAuthority : 1.0)
            * (1.0 - pPoweredHoverYawHold);
        // An incipient stall adds a gentle pitch correction while no pitch input is given.
        if (!pCoasting && pInput.assistEnabled() && pState.stallProgress() > 0.35 && Math.abs(pitchIntent) < 0.08 && pState.bodyToWorld().up().y() > 0.5) {
            targetPitch += pProfile.pitchRateRadians() * pState.stallProgress() * 0.25 * correctionAuthority;
        }
        // With assist, yaw turns about world up expressed in body coordinates; otherwise about the body-up axis.
        FlightVector yawAxis = pInput.assistEnabled()
            ? pState.bodyToWorld().inverseRotate(FlightVector.BODY_UP).normalizedOrZero()
            : FlightVector.BODY_UP;
        // With assist on, the yaw axis is tilted, so yaw can also add x and z parts to the target.
        FlightVector target = FlightVector.BODY_RIGHT.scale(targetPitch)
            .add(yawAxis.scale(targetYaw))
            .add(FlightVector.BODY_FORWARD.scale(targetRoll));
        FlightVector current = pState.bodyAngularVelocity();
        double response = pProfile.angularResponse();
        // The signed version is used because angular rates are not limited to 0..1.
        double x = approachSigned(current.x(), target.x(), response);
        double y = approachSigned(current.y(), target.y(), response);
        double z = approachSigned(current.z(), target.z(), response);
        // Damping applies after approach only on axes whose target is near zero, so any rotation
        // left over decays faster.
        if (Math.abs(target.x()) < 1.0E-6) {
            x *= 1.0 - pProfile.angularDamping();
        }
        if (Math.abs(target.y()) < 1.0E-6) {
            y *= 1.0 - pProfile.angularDamping();
        }
        if (Math.abs(target.z()) < 1.0E-6) {
            z *= 1.0 - pProfile.angularDamping();
        }
        return new FlightVector(
            clamp(x, -pProfile.pitchRateRadians(), pProfile.pitchRateRadians()),
            clamp(y, -pProfile.yawRateRadians(), pProfile.yawRateRadians()),
            clamp(z, -pProfile.rollRateRadians(), pProfile.rollRateRadians()));
    }

    /**
     * The coefficient grows linearly with effective angle (attack angle plus trim), clamped to the
     * maximum, up to the stall angle. Past stall it fades from the peak to peak times
     * postStallLiftFraction at 90 degrees and stays there beyond, keeping the sign. For example,
     * with a stall angle of 0.3 rad, 0.935 rad is about halfway along that fade.
     */
    private static double liftCoefficient(DragonFlightProfile pProfile, double pAngleOfAttackRadians) {
        double effectiveAngle = pAngleOfAttackRadians + pProfile.trimAngleOfAttackRadians();
        double absoluteAngle = Math.abs(effectiveAngle);
        double sign = Math.copySign(1.0, effectiveAngle);
        if (absoluteAngle <= pProfile.stallAngleRadians()) {
            return clamp(pProfile.liftSlope() * effectiveAngle, -pProfile.maximumLiftCoefficient(), pProfile.maximumLiftCoefficient());
        }
        double postStallProgress = clamp01((absoluteAngle - pProfile.stallAngleRadians())
            / (Math.PI * 0.5 - pProfile.stallAngleRadians()));
        double peak = pProfile.maximumLiftCoefficient();
        double postStall = peak * pProfile.postStallLiftFraction();
        return sign * lerp(peak, postStall, postStallProgress);
    }

    /**
     * A hover above 0.65 means no stall. Otherwise the target is the larger of the low-speed term
     * and the angle term; the angle term starts at 78% of the stall angle and reaches 1 at 90
     * degrees. Airspeed at half stall speed gives 0.5.
     */
    private static double stallTarget(DragonFlightProfile pProfile, DragonFlightAirData pAir, double pHoverProgress) {
        if (pHoverProgress > 0.65) {
            return 0.0;
        }
        double lowSpeed = 1.0 - clamp01(pAir.airspeed() / Math.max(pProfile.stallSpeed(), MINIMUM_AIRSPEED));
        double angle = Math.abs(pAir.angleOfAttackRadians());
        double angleStall = clamp01((angle - pProfile.stallAngleRadians() * 0.78)
            / (Math.PI * 0.5 - pProfile.stallAngleRadians() * 0.78));
        return Math.max(lowSpeed, angleStall);
    }

    /**
     * Closes the fraction pResponse of the gap, snaps to the target within 1e-8 and clamps to
     * 0..1, so it suits only unit-range values. From 0.2 toward 1 at 0.25 it gives 0.4. The snap
     * is what lets step test hover and spool for exactly 1.0 and 0.0.
     */
    private static double approach(double pCurrent, double pTarget, double pResponse) {
        double next = Math.fma(pTarget - pCurrent, clamp01(pResponse), pCurrent);
        return Math.abs(next - pTarget) < 1.0E-8 ? pTarget : clamp01(next);
    }

    /**
     * The same move without range clamping, snapping within 1e-12.
     */
    private static double approachSigned(double pCurrent, double pTarget, double pResponse) {
        double next = Math.fma(pTarget - pCurrent, clamp01(pResponse), pCurrent);
        return Math.abs(next - pTarget) < 1.0E-12 ? pTarget : next;
    }

    /**
     * Progress is clamped, so the result never goes past either end.
     */
    private static double lerp(double pStart, double pEnd, double pProgress) {
        return Math.fma(pEnd - pStart, clamp01(pProgress), pStart);
    }

    private static double clamp01(double pValue) {
        return clamp(pValue, 0.0, 1.0);
    }

    /**
     * If pMinimum exceeds pMaximum, pMinimum wins; a NaN value stays NaN because Math.min and
     * Math.max return NaN.
     */
    private static double clamp(double pValue, double pMinimum, double pMaximum) {
        return Math.max(pMinimum, Math.min(pMaximum, pValue));
    }

    public record Result(DragonFlightState state, DragonFlightTelemetry telemetry) {
        /**
         * The compact constructor rejects a missing state or telemetry, so every Result carries
         * both.
         */
        public Result {
            if (state == null || telemetry == null) {
                throw new IllegalArgumentException("Flight result requires state and telemetry");
            }
        }
    }
}
