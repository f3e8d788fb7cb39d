package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.UUID;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

/**
 * Mounted-flight, barrel-roll, boost and ranged-attack state for a rideable dragon. Values the
 * client must render (resting, stamina, charge, roll progress, aligning) live in tracked data.
 * Timers only the server acts on stay in plain fields.
 */
public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_PLASMA_CHARGE_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_RANGED_ALIGNING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_RANGED_COOLDOWN_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private int mountedPlasmaCooldownTicks;
    private int mountedPlasmaReleaseTicks;
    private boolean mountedSecondaryRangedPending;
    private boolean mountedPlasmaPresentationPending;
    private int mountedPlasmaAlignmentWaitTicks;
    /**
     * -1 means no held charge is in progress. Zero and above counts ticks since charging began,
     * and any value >= 0 blocks a second charge or a fresh plasma blast.
     */
    private int mountedPlasmaChargeTicks = -1;
    private float mountedPlasmaReleaseChargeStrength;
    @Nullable
    private class_243 mountedBiteImpactPoint;
    private int mountedBoostInputLeaseTicks;
    private int mountedBoostInputCooldownTicks;
    private int mountedBoostRechargeDelayTicks;
    private int mountedBarrelRollDurationTicks;
    private int mountedBarrelRollTicksRemaining;
    private int mountedBarrelRollCooldownTicks;
    /**
     * Defaults to the zero vector until a windup or ground secondary shot records a real aim
     * point.
     */
    private class_243 mountedPlasmaAimPoint = class_243.field_1353;
    @Nullable
    private UUID mountedPlasmaChargingRider;
    /**
     * Starts at rest with zero velocity and zero energy until mounted flight updates it. In
     * flight, stamina is read back from this state's energy.
     */
    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0, 0.0, 0.0, 0.0F);

    private enum ActionState {
        NONE,
        EAT,
        BONDING,
        BITE,
        PLASMA
    }

    @Nullable
    private net.minecraft.class_1309 findMountedBiteTarget(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        // Cleared first so a point from an earlier bite never survives a bite that hits an
        // ordinary target or nothing.
        mountedBiteImpactPoint = null;
        class_243 look = mountedAuthoritativeLook(pRider, pAttackInput);
        // A non-finite or near-zero look vector cannot be normalized, so there is no aim cone and
        // no target.
        if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350) || look.method_1027() < 1.0E-7) return null;
        look = look.method_1029();
        class_243 origin = mountedFirstPersonAimOrigin();
        double biteRange = DragonConfigValues.mountedBiteRange();
        net.minecraft.class_1309 closest = null;
        double closestDistanceSquared = Double.POSITIVE_INFINITY;
        // The query box grows the dragon's own box by biteRange in every axis. Distance and the
        // aim cone are measured from the first-person aim origin, not from the box.
        for (net.minecraft.class_1309 candidate : method_37908().method_18467(net.minecraft.class_1309.class, method_5829().method_1014(biteRange))) {
            // The boss is skipped here because its oversized box would give a misleading centre
            // distance. It is tested below by a ray against its combat volume instead.
            if (candidate instanceof RedDeathEntity) continue;
            class_243 offset = candidate.method_33571().method_1020(origin);
            double distanceSquared = offset.method_1027();
            // A candidate sitting at the origin has no direction, so it counts as dead ahead (dot
            // 1.0) instead of dividing by zero.
            double aimDot = distanceSquared < 1.0E-7 ? 1.0 : look.method_1026(offset.method_1021(1.0 / Math.sqrt(distanceSquared)));
            boolean riderOrPassenger = candidate == pRider || method_5685().contains(candidate);
            boolean allied = method_5722(candidate);
            boolean attackable = candidate != this && method_18395(candidate);
            // "!(d >= closest)" keeps the first candidate at an equal distance. It also still
            // accepts a NaN distance, which "d < closest" would reject.
            if (MountedDragonControlRules.canHitBiteTarget(true, candidate.method_5805(), riderOrPassenger, allied, attackable, method_6057(candidate), distanceSquared, aimDot, biteRange) && !(distanceSquared >= closestDistanceSquared)) {
                closest = candidate;
                closestDistanceSquared = distanceSquared;
            }
        }
        // Boss hits are only resolved on the server, because the combat volume needs a
        // ServerLevel. On the client only ordinary targets can be chosen.
        if (method_37908() instanceof class_3218 serverLevel) {
            class_243 biteEnd = origin.method_1019(look.method_1021(biteRange));
            // Ray from the aim origin to full bite range. The 0.85 is passed through to the volume
            // test unchanged.
            RedDeathCombatVolume.Hit bossHit = RedDeathCombatVolume.firstHit(serverLevel, origin, biteEnd, 0.85);
            net.minecraft.class_1309 candidate = bossHit == null ? null : bossHit.boss();
            if (candidate == null || !candidate.method_5805()) return closest;
            double distanceSquared = bossHit.distanceSquared();
            boolean allied = method_5722(candidate);
            boolean attackable = candidate != this && method_18395(candidate);
            // The ray already follows the look, so the aim dot is fixed at 1.0. Line of sight is
            // checked to the exact hit point rather than the boss's eyes, and the boss wins only
            // if strictly closer than the best ordinary target.
            if (MountedDragonControlRules.canHitBiteTarget(true, candidate.method_5805(), false, allied, attackable, hasClearMountedBitePath(origin, bossHit.location()), distanceSquared, 1.0, biteRange) && distanceSquared < closestDistanceSquared) {
                closest = candidate;
                mountedBiteImpactPoint = bossHit.location();
            }
        }
        return closest;
    }

    private boolean hasClearMountedBitePath(class_243 pOrigin, class_243 pTarget) {
        // A collider-shape block raycast that ignores fluids. The path is clear only when nothing
        // at all is hit (a MISS result).
        return method_37908().method_17742(new class_3959(pOrigin, pTarget, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    @Override
    public boolean trySetMountedBoostInput(class_3222 pRider, boolean pRequested) {
        // Only the dragon's current controlling passenger may change boost input. Anyone else gets
        // false with no change.
        if (pRider == null || pRider.method_5854() != this || method_31483() != pRider) return false;
        // Releasing boost always succeeds, even during the input cooldown, so a rider can never
        // get stuck boosting.
        if (!pRequested) {
            clearMountedBoostInput();
            return true;
        }
        if (mountedBoostInputCooldownTicks > 0 || !MountedDragonControlRules.canAcceptBoostInput(mountedRiderState(pRider), isMountedFlightActive(), method_5771(), getMountedFlightStamina())) return false;
        // A request holds boost for 15 ticks unless renewed. A 2-tick cooldown limits how often
        // requests are accepted. Both fields are only set here, not counted down.
        mountedBoostInputLeaseTicks = 15;
        mountedBoostInputCooldownTicks = 2;
        return true;
    }

    @Override
    public boolean tryStartMountedBarrelRoll(class_3222 pRider, int pDirection) {
        if (!DragonBarrelRollRules.isDirection(pDirection) || pRider == null) return false;
        DragonBarrelRollRules.Profile profile = mountedBarrelRollProfile();
        MountedDragonControlRules.RiderState rider = mountedRiderState(pRider);
        class_243 motion = finiteMountedMotion(method_18798());
        // The 1.0E-6 floor keeps the speed ratio finite if the profile reports zero cruise speed.
        double cruiseSpeed = Math.max(1.0E-6, mountedFlightProfile().cruiseSpeed());
        // Speed is a fraction of cruise, capped to 0..2. For example, 0.9 blocks/tick at a cruise
        // of 0.6 gives 1.5.
        double normalizedSpeed = Math.clamp(motion.method_37267() / cruiseSpeed, 0.0, 2.0);
        boolean clearance = hasMountedBarrelRollClearance(profile, pDirection);
        // Every admission condition is evaluated before any state changes, so a refused roll
        // leaves motion, stamina and cooldowns untouched.
        if (!DragonBarrelRollRules.canStart(profile, new DragonBarrelRollRules.Admission(rider.serverSide(), rider.controllingOwner(), rider.adult(), rider.saddled(), rider.dragonAlive(), rider.riderAlive(), rider.riderSpectator(), rider.dragonDowned(), rider.dragonInLove(), isMountedFlightActive(), getCommand() == DragonCommand.SIT, field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0, !method_24828() && !field_36331 && !hasSubstantialGroundSupport(), method_5816(), method_5771(), boundedMountedFlightTelemetry().stall() < 0.30, mountedBarrelRollCooldownTicks <= 0 && !isMountedBarrelRollActive(), getMountedFlightStamina(), normalizedSpeed, clearance))) return false;
        DragonBarrelRollRules.Motion dodge = DragonBarrelRollRules.dodgeMotion(profile, pDirection, method_36454(), motion.field_1352, motion.field_1351, motion.field_1350, cruiseSpeed);
        method_18800(dodge.x(), dodge.y(), dodge.z());
        // The physics state must get the same dodge velocity, or the next flight tick would
        // overwrite the impulse with the old velocity.
        mountedFlightPhysicsState = mountedFlightPhysicsState.withVelocity(dodge.x(), dodge.y(), dodge.z());
        // Stamina is floored at 0, so a roll never drives it negative.
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, Math.max(0, getMountedFlightStamina() - profile.staminaCost()));
        // Uses max so a roll can only lengthen a recharge delay that is already running, never
        // shorten it.
        mountedBoostRechargeDelayTicks = Math.max(mountedBoostRechargeDelayTicks, DragonConfigValues.boostRechargeDelayTicks());
        mountedBarrelRollDurationTicks = profile.durationTicks();
        mountedBarrelRollTicksRemaining = profile.durationTicks();
        mountedBarrelRollCooldownTicks = profile.cooldownTicks();
        // The direction is synced as a byte. Zero is reserved for "no roll" by
        // clearMountedBarrelRoll.
        field_6011.method_12778(MOUNTED_BARREL_ROLL_DIRECTION, (byte) pDirection);
        field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, 0.0f);
        playSpeciesSound(DragonSoundCue.BARREL_ROLL, class_3419.field_15254, 0.70f, pDirection == -1 ? 1.08f : 1.16f);
        return true;
    }

    private boolean hasMountedBarrelRollClearance(DragonBarrelRollRules.Profile pProfile, int pDirection) {
        if (pProfile == null || !DragonBarrelRollRules.isDirection(pDirection)) return false;
        // Degrees to radians. Multiplying the yaw's -cos/-sin by the direction gives a sideways
        // unit vector, flipped for -1 versus +1.
        double yawRadians = method_36454() * 0.017453292F;
        double rightX = -Math.cos(yawRadians) * pDirection;
        double rightZ = -Math.sin(yawRadians) * pDirection;
        // The box is shifted sideways by the clearance distance and grown slightly, then tested as
        // a whole for collisions.
        class_238 sweptBody = method_5829().method_1012(rightX * pProfile.clearanceBlocks(), 0.0, rightZ * pProfile.clearanceBlocks()).method_1009(0.08, 0.12, 0.08);
        return method_37908().method_52569(this, sweptBody);
    }

    private void tickMountedBarrelRoll() {
        // The cooldown keeps counting down even when no roll is running.
        if (mountedBarrelRollCooldownTicks > 0) mountedBarrelRollCooldownTicks--;
        if (mountedBarrelRollTicksRemaining <= 0) {
            if (isMountedBarrelRollActive()) clearMountedBarrelRoll();
            return;
        }
        // Leaving flight mid-roll ends the roll at once and resets the synced direction and
        // progress.
        if (!isMountedFlightActive()) {
            clearMountedBarrelRoll();
            return;
        }
        // Elapsed is 1-based. For example, with a duration of 10 and 10 ticks remaining, the first
        // tick reports elapsed 1; the last reports 10.
        int elapsed = mountedBarrelRollDurationTicks - mountedBarrelRollTicksRemaining + 1;
        field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, DragonBarrelRollRules.easedProgress(elapsed, mountedBarrelRollDurationTicks));
        mountedBarrelRollTicksRemaining--;
    }

    private void clearMountedBarrelRoll() {
        // The cooldown is deliberately left running, so cancelling a roll does not allow an
        // instant retry.
        mountedBarrelRollDurationTicks = 0;
        mountedBarrelRollTicksRemaining = 0;
        field_6011.method_12778(MOUNTED_BARREL_ROLL_DIRECTION, (byte) 0);
        field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, 0.0f);
    }

    private MountedDragonControlRules.RiderState mountedRiderState(class_3222 pRider) {
        return new MountedDragonControlRules.RiderState(!method_37908().field_9236, method_31483() == pRider && pRider.method_5854() == this && method_6171(pRider), DragonLifeStageRules.canUseCombat(getDragonLifeStage()), isSaddled(), method_5805() && !method_31481(), pRider.method_5805(), pRider.method_7325(), isVisuallyDowned(), method_6479());
    }

    private void tickMountedBoostStamina() {
        int maximumStamina = DragonConfigValues.boostMaximumStamina();
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM, maximumStamina);
        // In flight, stamina mirrors the physics energy. For example, energy 0.5 with a maximum of
        // 200 gives 100. The boost lease is dropped because flight uses sprint directly.
        if (isMountedFlightActive()) {
            mountedBoostInputLeaseTicks = 0;
            int stamina = Math.clamp((int) Math.round(mountedFlightPhysicsState.energy() * maximumStamina), 0, maximumStamina);
            field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, stamina);
            boolean sprintOutput = method_5624() && stamina > 0;
            field_6011.method_12778(MOUNTED_BOOST_ACTIVE, sprintOutput);
            return;
        }
        // On the ground no boost is ever active, so stamina only recharges after the delay.
        clearMountedBoostInput();
        MountedDragonControlRules.StaminaTick boost = MountedDragonControlRules.tickStamina(new MountedDragonControlRules.StaminaState(getMountedFlightStamina(), mountedBoostRechargeDelayTicks), false, false, maximumStamina, DragonConfigValues.boostDrainPerTick(), DragonConfigValues.boostRechargePerTick(), DragonConfigValues.boostRechargeDelayTicks());
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, boost.state().stamina());
        mountedBoostRechargeDelayTicks = boost.state().rechargeDelayTicks();
        field_6011.method_12778(MOUNTED_BOOST_ACTIVE, false);
    }

    private void clearMountedBoostInput() {
        mountedBoostInputLeaseTicks = 0;
        field_6011.method_12778(MOUNTED_BOOST_ACTIVE, false);
    }

    public boolean tryStartMountedPlasmaBlast(class_3222 pRider) {
        return tryStartMountedPlasmaBlast(pRider, null);
    }

    private boolean tryStartMountedPlasmaBlast(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        // A held charge blocks a plain blast, so the two paths cannot overlap.
        return mountedPlasmaChargeTicks < 0 && beginMountedPlasmaWindup(pRider, 0.0f, pAttackInput);
    }

    @Override
    public boolean usesHeldMountedRangedAttack() {
        return method_5864() == BDAEntities.DRAGON.get();
    }

    @Override
    public int getMountedRangedChargeTicks() {
        return usesHeldMountedRangedAttack() ? field_6011.method_12789(MOUNTED_PLASMA_CHARGE_TICKS) : -1;
    }

    @Override
    public boolean trySetMountedRangedCharge(class_3222 pRider, boolean pCharging, boolean pFireOnRelease) {
        return trySetMountedRangedCharge(pRider, pCharging, pFireOnRelease, null);
    }

    @Override
    public boolean trySetMountedRangedCharge(class_3222 pRider, boolean pCharging, boolean pFireOnRelease, @Nullable DragonFlightInput pAttackInput) {
        if (!usesHeldMountedRangedAttack() || pRider == null) return false;
        if (pCharging) {
            // While charging, repeat charge requests succeed only for the rider who started the
            // charge.
            if (mountedPlasmaChargeTicks >= 0) return pRider.method_5667().equals(mountedPlasmaChargingRider);
            if (!canBeginMountedPlasma(pRider)) return false;
            mountedPlasmaChargingRider = pRider.method_5667();
            mountedPlasmaChargeTicks = 0;
            field_6011.method_12778(MOUNTED_PLASMA_CHARGE_TICKS, 0);
            return true;
        }
        // Only the rider who started charging can release it. The strength is read before
        // cancelling, because cancelling resets the tick count.
        if (mountedPlasmaChargeTicks < 0 || !pRider.method_5667().equals(mountedPlasmaChargingRider)) return false;
        float chargeStrength = NightFuryMountedPlasmaRules.chargeStrength(mountedPlasmaChargeTicks);
        cancelMountedPlasmaCharge();
        // Release without fire is a plain cancel and still returns true.
        return !pFireOnRelease || beginMountedPlasmaWindup(pRider, chargeStrength, pAttackInput);
    }

    private boolean beginMountedPlasmaWindup(class_3222 pRider, float pChargeStrength, @Nullable DragonFlightInput pAttackInput) {
        if (!canBeginMountedPlasma(pRider)) return false;
        class_243 look = mountedAuthoritativeLook(pRider, pAttackInput);
        if (!NightFuryMountedPlasmaRules.hasValidAim(look.field_1352, look.field_1351, look.field_1350)) return false;
        class_243 aimDirection = look.method_1029();
        // Aim along the rider's live look direction.
        mountedPlasmaAimPoint = mountedRangedAimPoint(aimDirection);
        mountedSecondaryRangedPending = false;
        // The shot waits for alignment when it is cooling down, or when it is grounded or hovering
        // for another species and the body is not yet within yaw reach of the aim.
        mountedPlasmaPresentationPending = mountedPlasmaCooldownTicks > 0 || (!isMountedFlightActive() || isMountedHoverActive() && method_5864() != BDAEntities.DRAGON.get()) && !DragonMountedGroundTravelRules.groundAttackAligned(method_36454(), aimDirection.field_1352, aimDirection.field_1350, mountedShotYawReach());
        field_6011.method_12778(MOUNTED_RANGED_ALIGNING, mountedPlasmaPresentationPending);
        snapMountedRangedAttackReleaseHeading(aimDirection);
        mountedPlasmaReleaseChargeStrength = NightFuryMountedPlasmaRules.boundedStrength(pChargeStrength);
        // At least one tick, so the release countdown is never zero.
        mountedPlasmaReleaseTicks = Math.max(1, mountedRangedReleaseDelayTicks(pChargeStrength));
        mountedPlasmaAlignmentWaitTicks = 0;
        if (!mountedPlasmaPresentationPending) beginMountedRangedAttackPresentation();
        return true;
    }

    protected boolean canBeginMountedPlasma(class_3222 pRider) {
        // Waking up and standing up happen before the admission check, even when the check then
        // refuses the shot.
        if (!method_37908().field_9236 && pRider != null && method_31483() == pRider && method_6171(pRider) && method_5805() && !isVisuallyDowned()) {
            mountedRest.wake();
            field_6011.method_12778(MOUNTED_RESTING, false);
            method_6179(false);
        }
        // The held-charge dragon is never blocked by the refire cooldown here. Only other species
        // pass their cooldown in.
        return pRider != null && !isFireSuppressed() && NightFuryMountedPlasmaRules.canStart(!method_37908().field_9236, method_31483() == pRider && method_6171(pRider), DragonLifeStageRules.canUseCombat(getDragonLifeStage()), isSaddled(), method_5805() && !method_31481(), pRider.method_5805(), pRider.method_7325(), isVisuallyDowned(), method_6479(), method_5816(), method_5771(), isGenuinelySittingPose(), getAction() == ActionState.NONE || getAction() == ActionState.PLASMA, method_5864() == BDAEntities.DRAGON.get() ? 0 : mountedPlasmaCooldownTicks, mountedPlasmaReleaseTicks);
    }

    protected int mountedRangedCooldownDurationTicks(float pChargeStrength) {
        return NightFuryMountedPlasmaRules.refireCooldownTicks(pChargeStrength);
    }

    protected int mountedRangedReleaseDelayTicks(float pChargeStrength) {
        // The held-charge dragon releases sooner than other species.
        return method_5864() == BDAEntities.DRAGON.get() ? 2 : 6;
    }

    @Override
    public int getMountedRangedCooldownTicks() {
        // Clients read the synced copy, because the plain field is only advanced on the server.
        return method_37908().field_9236 ? field_6011.method_12789(MOUNTED_RANGED_COOLDOWN_TICKS) : mountedPlasmaCooldownTicks;
    }

    @Override
    public boolean tryStartMountedRangedAttack(class_3222 pRider) {
        return tryStartMountedPlasmaBlast(pRider);
    }

    @Override
    public boolean tryStartMountedRangedAttack(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        return tryStartMountedPlasmaBlast(pRider, pAttackInput);
    }

    @Override
    public boolean tryStartMountedSecondaryRangedAttack(class_3222 pRider) {
        return tryStartMountedSecondaryRangedAttack(pRider, null);
    }

    @Override
    public boolean tryStartMountedSecondaryRangedAttack(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        if (!usesMountedSecondaryRangedAttack() || !canBeginMountedPlasma(pRider)) return false;
        class_243 look = mountedAuthoritativeLook(pRider, pAttackInput);
        if (!NightFuryMountedPlasmaRules.hasValidAim(look.field_1352, look.field_1351, look.field_1350)) return false;
        class_243 aimDirection = look.method_1029();
        class_243 aimPoint = mountedRangedAimPoint(aimDirection);
        if (!isMountedFlightActive()) {
            // On the ground, the body turns toward the aim before the shot is released.
            mountedPlasmaAimPoint = aimPoint;
            mountedSecondaryRangedPending = true;
            mountedPlasmaPresentationPending = !DragonMountedGroundTravelRules.groundAttackAligned(method_36454(), aimDirection.field_1352, aimDirection.field_1350, mountedShotYawReach());
            field_6011.method_12778(MOUNTED_RANGED_ALIGNING, mountedPlasmaPresentationPending);
            mountedPlasmaAlignmentWaitTicks = 0;
            // No charge: the shot becomes releasable after a single tick.
            mountedPlasmaReleaseChargeStrength = 0.0f;
            mountedPlasmaReleaseTicks = 1;
            if (!mountedPlasmaPresentationPending) beginMountedSecondaryRangedAttackPresentation();
            return true;
        }
        snapMountedRangedAttackReleaseHeading(aimDirection);
        beginMountedSecondaryRangedAttackPresentation();
        fireMountedSecondaryRangedAttackAt(aimPoint);
        // The flight path fires immediately and starts the uncharged refire cooldown. The ground
        // path defers both until alignment finishes.
        mountedPlasmaCooldownTicks = mountedRangedCooldownDurationTicks(0.0f);
        return true;
    }

    protected void beginMountedRangedAttackPresentation() {
        captureFiringAim(mountedPlasmaAimPoint);
        setAction(ActionState.PLASMA, 18);
    }

    protected void beginMountedSecondaryRangedAttackPresentation() {
        setAction(ActionState.PLASMA, 18);
    }

    protected void fireMountedSecondaryRangedAttackAt(class_243 pAimPoint) {
    }

}
