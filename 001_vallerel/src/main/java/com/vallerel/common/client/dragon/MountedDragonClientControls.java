package com.vallerel.common.client.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDANetwork;
import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonFlightInput;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedAnatomyFrame;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedFlightSessionRegistry;
import com.vallerel.common.entity.dragon.MountedRiderIntent;
import com.vallerel.common.network.dragon.MountedBitePayload;
import com.vallerel.common.network.dragon.MountedFlightIntentPayload;
import com.vallerel.common.network.dragon.MountedPlasmaBlastPayload;
import com.vallerel.common.network.dragon.MountedPlasmaChargePayload;
import com.vallerel.common.network.dragon.MountedSecondaryRangedAttackPayload;
import com.vallerel.common.network.dragon.MountedTakeoffPayload;

import net.minecraft.class_243;
import net.minecraft.class_310;

/** Client-side controls for a ridden dragon: takeoff, flight intents, camera view and mounted attacks. */
public final class MountedDragonClientControls {
    private static final MountedAttachmentView ATTACHMENT_VIEW = new MountedAttachmentView();
    private static final MountedLaunchViewHandoff LAUNCH_VIEW_HANDOFF = new MountedLaunchViewHandoff();
    private static MountedTakeoffInputRules.State takeoffState = MountedTakeoffInputRules.State.IDLE;
    private static MountedDragonHost lastFlightHost;
    private static FlightVector pendingFlightViewWorld;
    private static FlightVector launchViewWorld;
    private static MountedDragonHost chargingPlasmaHost;
    private static long nextFlightSequence;
    private static boolean lastPrimaryAttackDown;
    private static int continuousFireHeartbeatTicks;
    private static long auditMouseTurns;

    private MountedDragonClientControls() {}

    /**
     * Records ordinary player-camera input, but deliberately does not turn the dragon.
     */
    public static void onOrdinaryMouseLook() {
        if (Boolean.getBoolean("bda.clientAudit")) {
            auditMouseTurns++;
        }
        // Ordinary camera movement ends any attachment view, along with the retained launch gaze.
        ATTACHMENT_VIEW.cancel();
        // Any ordinary-camera rotation ends the one-shot launch gaze retention.
        launchViewWorld = null;
    }

    /**
     * Returns the count of ordinary mouse-look events, counted only when auditing is enabled.
     */
    public static long auditMouseTurns() {
        return auditMouseTurns;
    }

    /**
     * Records the grounded view so it can become the first-flight view when taking off.
     */
    public static void captureGroundView(MountedDragonHost pHost, FlightVector pDisplayedLook, boolean pFrontCamera) {
        // Only grounded views are captured; once flight is active the handoff would come too late
        // to seed the launch view.
        if (pHost == null || pHost.isMountedFlightActive()) {
            return;
        }
        LAUNCH_VIEW_HANDOFF.capture(pHost, pDisplayedLook, pFrontCamera);
    }

    public static void prepareFlightView(MountedDragonHost pHost, FlightVector pWorldLook) {
        if (pHost == null || !pHost.isMountedFlightActive()) {
            return;
        }
        // A new host starts a fresh session: the old one is cleared, the sequence restarts and the
        // captured ground view is consumed once as the first flight view.
        if (lastFlightHost != pHost) {
            clearFlightSession();
            lastFlightHost = pHost;
            pendingFlightViewWorld = LAUNCH_VIEW_HANDOFF.consume(pHost, pWorldLook);
        }
        // The pending view is used on one call only, so the gaze is reseeded from the launch view
        // once per host change.
        if (pendingFlightViewWorld != null) {
            launchViewWorld = pendingFlightViewWorld;
            MountedFlightMouseAccumulator.beginFlightView(pHost.mountedBodyToWorld(1.0F)
                    .inverseRotate(launchViewWorld));
            pendingFlightViewWorld = null;
        }
        // The reconciliation correction is applied to the gaze only while no launch view is retained.
        FlightQuaternion correction = MountedFlightSessionRegistry.takeReconciledGaze(
                pHost, pHost.mountedBodyToWorld(1.0F));
        if (launchViewWorld == null) {
            MountedFlightMouseAccumulator.applyFrameCorrection(correction);
        }
        // Converts the world-space launch gaze into the current body frame each call, so the
        // camera keeps pointing the same way in the world while the body turns.
        if (launchViewWorld != null) {
            MountedFlightMouseAccumulator.rebaseFlightView(pHost.mountedBodyToWorld(1.0F)
                    .inverseRotate(launchViewWorld));
        }
    }

    /** Indicates whether the one-shot launch gaze still defines the flight camera. */
    public static boolean retainsLaunchView() {
        return launchViewWorld != null;
    }

    /** Supplies the retained world-space launch gaze, or null. */
    public static FlightVector retainedLaunchWorldView() {
        return launchViewWorld;
    }

    /**
     * Per-tick client input handling: takeoff, flight intent, camera aim and mounted attacks.
     */
    public static void clientTick(class_310 pMinecraft) {
        MountedDragonFlightEffects.clientTick(pMinecraft);
        boolean jumpDown = pMinecraft.field_1690.field_1903.method_1434();
        MountedDragonHost controlledDragon = pMinecraft.field_1724 == null
                ? null : MountedDragonHost.controlledMount(pMinecraft.field_1724);
        // Clearing happens before the takeoff step, so a handoff captured under a different mount
        // or after dismount never reaches prepareFlightView.
        if (controlledDragon == null) {
            // A rejected, interrupted, or dismounted attempt must never seed the next flight.
            LAUNCH_VIEW_HANDOFF.clear();
        }
        boolean inputEnabled = pMinecraft.field_1755 == null;
        // The attachment view is cleared every tick before any input is handled, so it only
        // reflects what happens during this tick.
        ATTACHMENT_VIEW.clear();
        MountedTakeoffInputRules.Tick takeoff = MountedTakeoffInputRules.next(
                takeoffState, jumpDown, inputEnabled && controlledDragon != null);
        takeoffState = takeoff.state();
        // Takeoff is sent only from the ground; a request while flight is already active is
        // dropped.
        if (takeoff.requestTakeoff() && controlledDragon != null && !controlledDragon.isMountedFlightActive()) {
            BDANetwork.sendToServer(new MountedTakeoffPayload(takeoff.newIntent()));
        }
        produceFlightIntent(pMinecraft, controlledDragon, inputEnabled);
        MountedCameraAimClient.tick(pMinecraft, controlledDragon);
        // Primary attack input runs even without a dragon, so the edge state stays current and a
        // charge can be cancelled after dismounting.
        handleMountedPrimaryAttackInput(pMinecraft, controlledDragon, inputEnabled);

        boolean controllingDragon = inputEnabled && controlledDragon != null;
        boolean biteRequested = false;
        // Drains every queued press so clicks do not pile up; presses made while a screen is open
        // or without a dragon are thrown away.
        while (BDAKeyMappings.MOUNTED_BITE.method_1436()) { biteRequested = true; }
        if (biteRequested && controllingDragon) {
            BDANetwork.sendToServer(new MountedBitePayload(attackInputSequence(controlledDragon)));
        }

        boolean plasmaRequested = false;
        // The ranged key's action depends on which ranged attacks the dragon uses.
        while (BDAKeyMappings.MOUNTED_RANGED_ATTACK.method_1436()) { plasmaRequested = true; }
        if (plasmaRequested && controllingDragon) {
            switch (MountedDragonAttackInputRules.rangedKeyMode(
                    controlledDragon.usesHeldMountedRangedAttack(),
                    controlledDragon.usesMountedSecondaryRangedAttack())) {
                case PRIMARY -> BDANetwork.sendToServer(
                        new MountedPlasmaBlastPayload(attackInputSequence(controlledDragon)));
                case SECONDARY -> BDANetwork.sendToServer(
                        new MountedSecondaryRangedAttackPayload(attackInputSequence(controlledDragon)));
                default -> {}
            }
        }
    }

    private static void handleMountedPrimaryAttackInput(
            class_310 pMinecraft, MountedDragonHost pControlledDragon, boolean pInputEnabled) {
        // The held state is sampled before draining, so press and release edges come from the key
        // state and not from the queued clicks.
        boolean primaryAttackDown = BDAKeyMappings.MOUNTED_FIRE.method_1434();
        // Drain queued clicks so they never leak into vanilla attack handling.
        while (BDAKeyMappings.MOUNTED_FIRE.method_1436()) { }
        // Edges compare against the previous tick, so a press or release lasting less than one
        // tick is never seen.
        boolean pressed = primaryAttackDown && !lastPrimaryAttackDown;
        boolean released = !primaryAttackDown && lastPrimaryAttackDown;
        lastPrimaryAttackDown = primaryAttackDown;
        MountedDragonAttackInputRules.PrimaryMode primaryMode = pControlledDragon == null
                ? MountedDragonAttackInputRules.PrimaryMode.VANILLA
                : MountedDragonAttackInputRules.primaryMode(
                        pControlledDragon.usesHeldMountedRangedAttack(),
                        pControlledDragon.usesInstantMountedPrimaryAttack());
        boolean heldEligible = pInputEnabled
                && primaryMode == MountedDragonAttackInputRules.PrimaryMode.HELD;
        boolean instantEligible = pInputEnabled
                && primaryMode == MountedDragonAttackInputRules.PrimaryMode.INSTANT;
        // Releases the charge on the host that started it, even after a mount switch, so that
        // dragon's server state is not left charging; the sequence comes from that old host.
        if (chargingPlasmaHost != null && (!heldEligible || chargingPlasmaHost != pControlledDragon)) {
            // Any disruption of a charge cancels its owner rather than silently abandoning it.
            BDANetwork.sendToServer(MountedPlasmaChargePayload.cancel(
                    attackInputSequence(chargingPlasmaHost)));
            chargingPlasmaHost = null;
            continuousFireHeartbeatTicks = 0;
        }
        if (heldEligible) {
            if (chargingPlasmaHost == null && pressed) {
                chargingPlasmaHost = pControlledDragon;
                BDANetwork.sendToServer(MountedPlasmaChargePayload.start(attackInputSequence(
                        pControlledDragon)));
                // Seeds the heartbeat so the first re-send of a continuous-fire start comes four
                // held ticks after the initial start.
                continuousFireHeartbeatTicks = 4;
            } else if (chargingPlasmaHost == pControlledDragon && released) {
                // Held weapons fire on release; continuous-fire weapons cancel instead of
                // firing one last volley.
                BDANetwork.sendToServer(pControlledDragon.usesContinuousMountedFire()
                        ? MountedPlasmaChargePayload.cancel(attackInputSequence(pControlledDragon))
                        : MountedPlasmaChargePayload.release(attackInputSequence(pControlledDragon)));
                chargingPlasmaHost = null;
            } else if (chargingPlasmaHost == pControlledDragon
                    && primaryAttackDown
                    && pControlledDragon.usesContinuousMountedFire()
                    && --continuousFireHeartbeatTicks <= 0) {
                // Continuous fire re-sends the start request every four ticks while held.
                BDANetwork.sendToServer(MountedPlasmaChargePayload.start(
                        attackInputSequence(pControlledDragon)));
                continuousFireHeartbeatTicks = 4;
            }
        } else if (instantEligible && pressed) {
            BDANetwork.sendToServer(new MountedPlasmaBlastPayload(attackInputSequence(pControlledDragon)));
        }
    }

    private static long attackInputSequence(MountedDragonHost pDragon) {
        // Grounded attacks carry sequence 0; airborne ones carry the current flight sequence.
        return pDragon != null && pDragon.isMountedFlightActive()
                ? Math.max(0L, nextFlightSequence)
                : 0L;
    }

    /** Whether the mounted fire key, bound like the attack key, is reserved by the controlled dragon. */
    public static boolean reservesPrimaryAttack(class_310 pMinecraft) {
        MountedDragonHost dragon = pMinecraft.field_1724 == null
                ? null : MountedDragonHost.controlledMount(pMinecraft.field_1724);
        // The fire key is reserved only when it has the same binding as the vanilla attack key, no
        // screen is open and the dragon uses a non-vanilla primary mode.
        return pMinecraft.field_1755 == null
                && BDAKeyMappings.MOUNTED_FIRE.method_1428()
                .equals(pMinecraft.field_1690.field_1886.method_1428())
                && dragon != null
                && MountedDragonAttackInputRules.primaryMode(
                        dragon.usesHeldMountedRangedAttack(),
                        dragon.usesInstantMountedPrimaryAttack())
                != MountedDragonAttackInputRules.PrimaryMode.VANILLA;
    }

    private static void produceFlightIntent(
            class_310 pMinecraft, MountedDragonHost pControlledDragon, boolean pInputEnabled) {
        // Leaving flight or losing the mount ends the session each tick, so the sequence starts
        // again at 1 on the next flight.
        if (pControlledDragon == null || !pControlledDragon.isMountedFlightActive()) {
            clearFlightSession();
            return;
        }
        class_243 look = pMinecraft.field_1724.method_5720();
        prepareFlightView(pControlledDragon, new FlightVector(look.field_1352, look.field_1351, look.field_1350));
        if (!pInputEnabled) {
            MountedFlightMouseAccumulator.retainFreeView();
            // While input is disabled, keep submitting a neutral hover intent without camera deltas.
            DragonFlightInput pauseHover = new DragonFlightInput(
                    ++nextFlightSequence, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, false, true,
                    DragonConfigValues.assistedFlightAutoLevel(),
                    MountedFlightMouseAccumulator.view().localDirection(),
                    0.0F, 0.0F, MountedRiderIntent.NONE);
            pauseHover = pauseHover.withRiderIntent(new MountedRiderIntent(
                    pMinecraft.field_1690.method_31044().method_31034(),
                    DragonConfigValues.reducedMotion(), false,
                    MountedFlightMouseAccumulator.deliberateGaze()));
            submitFlightIntent(pMinecraft, pControlledDragon, pauseHover);
            return;
        }
        // Holding jump ascends and counts as hovering.
        boolean ascending = pMinecraft.field_1690.field_1903.method_1434();
        // Hover, a retained launch view, or the free-look key all free the gaze from steering.
        boolean hoverActive = pControlledDragon.isMountedHoverActive() || ascending;
        boolean inheritedView = hoverActive || retainsLaunchView();
        boolean freeLook = inheritedView || BDAKeyMappings.MOUNTED_FREE_LOOK.method_1434();
        if (hoverActive) {
            // Entering hover must not turn the body by leftover steering input.
            MountedFlightMouseAccumulator.centerSteering();
        }
        if (!freeLook) {
            // Converge the gaze back toward its rest direction while steering.
            MountedFlightMouseAccumulator.returnViewTowardRest(
                    pControlledDragon.mountedDragonEntity().method_5864() == BDAEntities.DRAGON.get()
                            && pMinecraft.field_1690.method_31044().method_31034());
        } else {
            MountedFlightMouseAccumulator.retainFreeView();
        }
        MountedAnatomyFrame anatomy = pControlledDragon.mountedAnatomyFrame(1.0F);
        // Fall back to body-forward when the anatomy frame is unavailable.
        MountedFlightMouseAccumulator.prepareGaze(anatomy == null
                ? FlightVector.BODY_FORWARD : anatomy.localGaze(1.0));
        boolean sprintHeld = pMinecraft.field_1690.field_1867.method_1434();
        DragonFlightInput keyboard = DragonFlightInput.fromRider(
                pControlledDragon.mountedFlightControlPolicy(), 0.0F, 0.0F,
                pMinecraft.field_1724.field_6212, pMinecraft.field_1724.field_6250, sprintHeld);
        // Consume accumulated mouse input once per tick.
        MountedFlightMouseAccumulator.Intent mouse = MountedFlightMouseAccumulator.consumeIntent();
        long sequence = ++nextFlightSequence;
        // Mouse steering pitch is scaled so 30 degrees gives full input; 15 degrees up becomes
        // -0.5, and anything past 30 degrees is clamped to ±1 below.
        double pitch = freeLook ? 0.0 : -mouse.steeringPitchDegrees() / 30.0;
        // Hover steers from the keyboard roll input only.
        MountedFlightSteeringRules.Steering steering = hoverActive
                ? MountedFlightSteeringRules.resolveHover(keyboard.rollIntent())
                : MountedFlightSteeringRules.resolve(
                        mouse.steeringYawDegrees(), keyboard.rollIntent(), freeLook);
        boolean returningGaze = MountedFlightMouseAccumulator.returningGaze();
        // Steering flight aims straight ahead; free look and gaze return use the view direction.
        FlightVector localAim = freeLook || returningGaze
                ? mouse.localViewDirection() : FlightVector.BODY_FORWARD;
        DragonFlightInput input = new DragonFlightInput(sequence, Math.clamp(pitch, -1.0, 1.0),
                steering.yawRateIntent(), steering.rollIntent(), keyboard.throttle(),
                keyboard.reverseThrottle(), keyboard.lateralThrust(), keyboard.airbrake(),
                keyboard.sprinting(), freeLook, DragonConfigValues.assistedFlightAutoLevel(),
                localAim, 0.0F, 0.0F, new MountedRiderIntent(false, false, false, false,
                        returningGaze));
        input = input.withRiderIntent(new MountedRiderIntent(
            pMinecraft.field_1690.method_31044().method_31034(),
            DragonConfigValues.reducedMotion(),
            BDAKeyMappings.MOUNTED_FIRE.method_1434()
                || pControlledDragon.getMountedRangedChargeTicks() >= 0
                || pControlledDragon.getMountedRangedWindupTicks() > 0,
            freeLook && MountedFlightMouseAccumulator.deliberateGaze(),
            returningGaze));
        // Ascending is set last, after the rider intent has been replaced.
        input = input.withAscending(ascending);
        submitFlightIntent(pMinecraft, pControlledDragon, input);
    }

    private static void submitFlightIntent(class_310 pMinecraft, MountedDragonHost pControlledDragon,
            DragonFlightInput pInput) {
        // World aim is sampled from the body orientation at this moment, so the local and server
        // copies of the intent carry the same world direction.
        DragonFlightInput sampled = sampleFlightAim(pInput, pControlledDragon.mountedBodyToWorld(1.0F));
        MountedFlightSessionRegistry.submitLocalIntent(pControlledDragon, sampled);
        BDANetwork.sendToServer(MountedFlightIntentPayload.fromInput(
                Math.max(0L, pMinecraft.field_1687.method_8510()), sampled));
    }

    /** In free look, samples the local aim direction into world space using the body orientation. */
    static DragonFlightInput sampleFlightAim(DragonFlightInput pInput, FlightQuaternion pBody) {
        return pInput.freeLook()
                ? pInput.withSampledWorldAim(pBody.rotate(pInput.localAimDirection()))
                : pInput;
    }

    private static void clearFlightSession() {
        if (lastFlightHost != null) {
            // The session is kept when the anatomy frame exists and the dragon still has riders;
            // otherwise it is cleared completely.
            if (lastFlightHost.mountedAnatomyFrame(1.0F) != null
                    && lastFlightHost.mountedDragonEntity().method_5782()) {
                // While the dragon still has riders, only release local input and keep the session.
                MountedFlightSessionRegistry.releaseLocalInput(lastFlightHost);
            } else {
                MountedFlightSessionRegistry.clear(lastFlightHost);
            }
        }
        lastFlightHost = null;
        pendingFlightViewWorld = null;
        launchViewWorld = null;
        // The sequence restarts at zero, so the next flight intent carries 1.
        nextFlightSequence = 0L;
        MountedFlightMouseAccumulator.reset();
    }

    public static void reset() {
        LAUNCH_VIEW_HANDOFF.clear();
        MountedCameraAimClient.reset();
        takeoffState = MountedTakeoffInputRules.State.IDLE;
        chargingPlasmaHost = null;
        lastPrimaryAttackDown = false;
        // Do not follow unload/logout with an unsolicited stop request.
        continuousFireHeartbeatTicks = 0;
        clearFlightSession();
        // clearFlightSession already zeroes the sequence; setting it again keeps reset's result
        // independent of that.
        nextFlightSequence = 0L;
        MountedDragonFlightEffects.reset();
    }
}
