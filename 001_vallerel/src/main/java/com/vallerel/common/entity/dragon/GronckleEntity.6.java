package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.projectile.GronckleLavaProjectile;

import java.util.ArrayDeque;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432,
        class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon,
        MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation =
            new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private static final class_2940<Byte> REST = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13319
    );
    private static final class_2940<Integer> ACTION_SEQUENCE = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> RANGED_COOLDOWN = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> RANGED_WINDUP = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Boolean> ALLOW_WATER_MOUNTING = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323
    );
    private int restTicks;
    private int mountedRangedCooldownTicks;
    private int mountedRangedReleaseTicks;
    private int autonomousRangedReleaseTicks;
    private int autonomousRangedActionSequence = -1;
    private int autonomousRangedCancellationSequence;
    private int lastAutonomousRangeRejectionTick = -1;
    private int lastLavaReleaseTick = Integer.MIN_VALUE;
    private class_243 lastLavaReleaseOrigin = class_243.field_1353;
    @Nullable private LavaReleaseObservation lastLavaRelease;
    private int lastPhysicalTouchdownTick = Integer.MIN_VALUE;
    private int unsupportedAirTicks;
    @Nullable private UUID currentTamer;
    @Nullable private UUID wildEncounterPlayer;
    private int naturalCombatInterruptionTicks;
    @Nullable private UUID autonomousRangedTarget;
    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingBondPlayer;
    @Nullable private UUID pendingInvitationPlayer;
    private boolean emergencyWaterEscapeActive;
    @Nullable private class_243 controlledLandingHint;
    private final ArrayDeque<String> autonomousLavaAttempts = new ArrayDeque<>();
    public record LavaReleaseObservation(
            int entityTick,
            boolean mounted,
            class_243 mouth,
            class_243 aimPoint,
            class_243 velocity,
            class_243 aimOrigin,
            @Nullable UUID target
    ) {
        @Nullable
        public UUID target() {
            return target;
        }
    }
    private enum Action {
        NONE,
        BITE,
        EAT,
        FIRE,
        BONDING
    }

    /**
     * Water mounting is allowed only when the synced flag is set; the dragon must be alive and not
     * removed.
     */
    private boolean canOwnerRide(class_1657 pPlayer) {
        return pPlayer.method_5805()
                && !pPlayer.method_7325()
                && method_5805()
                && !method_31481()
                && DragonFollowRules.canMount(
                        method_6171(pPlayer),
                        !canRideAtCurrentLifeStage(),
                        isSaddled(),
                        false,
                        method_6479(),
                        method_5816(),
                        ((Boolean) field_6011.method_12789(ALLOW_WATER_MOUNTING)).booleanValue()
                );
    }

    private boolean canOwnerControlGroundRide(class_1657 pPlayer) {
        return canOwnerRide(pPlayer);
    }

    /**
     * Clears rest, target, navigation and AI flight before the owner takes over; the flight
     * decision is taken first because clearing AI_FLYING would otherwise hide that the dragon was
     * airborne.
     */
    private void prepareForOwnerMount() {
        emergencyWaterEscapeActive = false;
        class_243 motion = GronckleEntity.finiteMotion(method_18798());
        boolean supported = hasAutonomousLandingSupport();
        boolean resumeMountedFlight = DragonAirborneHandoffRules.shouldResumeMountedFlight(
                supported,
                method_5816(),
                method_5771(),
                this.isMountedFlightActive()
                        || (Boolean) field_6011.method_12789(AI_FLYING)
                                && this.getFlightPhase()
                                        != GronckleFlightRules.FlightPhase.GROUNDED,
                unsupportedAirTicks,
                mountedGroundClearance()
        );
        method_24346(false);
        method_5980(null);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        controlledLandingHint = null;
        field_6011.method_12778(AI_FLYING, false);
        this.setMountedFlightActive(false);
        this.setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        method_6100(false);
        method_5728(false);
        // Mounted flight resumes only when the handoff rules allow it and the life stage permits
        // mounted flight; fall distance is reset and the current motion is kept so the rider does
        // not drop.
        if (resumeMountedFlight
                && DragonLifeStageRules.canUseMountedFlight(this.getDragonLifeStage())) {
            this.setMountedFlightActive(true);
            field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
            field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
            this.setFlightPhase(GronckleFlightRules.FlightPhase.CRUISE);
            method_5875(true);
            field_6017 = 0.0f;
            method_18799(motion);
        } else {
            method_5875(false);
            // On the ground all motion stops; in the air horizontal motion stops and the fall
            // speed is at least 0.1 downward, e.g. an upward 0.3 becomes -0.1.
            method_18800(
                    0.0,
                    method_24828() ? 0.0 : Math.min(motion.field_1351, -0.1),
                    0.0
            );
        }
    }

    private void enforceMountedAdmission() {
        class_1297 passenger = method_31483();
        if (passenger == null) {
            return;
        }
        // Exactly one passenger is allowed, and it must be a player who may ride; anything else
        // revokes the mount.
        if (method_5685().size() != 1
                || !(passenger instanceof class_1657 player)
                || !this.canOwnerRide(player)) {
            this.revokeMountedAuthorization(true);
        }
    }

    @Override
    public boolean method_5643(class_1282 pSource, float pAmount) {
        if (this.isFriendlyTamedDragon(pSource.method_5529())) {
            return false;
        }
        // Only server-side, untamed, positive damage interrupts natural taming; zero damage and
        // client calls go straight to the normal damage path.
        if (!method_37908().field_9236 && !method_6181() && pAmount > 0.0f) {
            if (pendingFeedPlayer == null && pendingBondPlayer == null
                    && pendingInvitationPlayer == null
                    && this.getOfferingPhase() == GronckleRules.OfferingPhase.NONE) {
                this.retireNaturalTamingInteractionPresentation();
            } else {
                this.finishTamingInteraction();
            }
            wildEncounterPlayer = null;
            naturalCombatInterruptionTicks = 100;
            // The flag tells the taming progress whether the attacker is the player currently
            // taming this dragon.
            naturalTaming.interrupt(
                    pSource.method_5529() instanceof class_1657 player
                            && currentTamer != null && currentTamer.equals(player.method_5667())
            );
            this.setTrust(naturalTaming.trust(this.naturalTamingSpecies()));
            if (pSource.method_5529() instanceof class_1657 player
                    && !player.method_7337() && !player.method_7325()) {
                // Creative and spectator attackers break taming but do not raise suspicion or
                // become the target.
                this.setSuspicion(100.0f);
                method_5980(player);
            }
        }
        float healthBefore = method_6032();
        // Resistance is applied to the amount before the base damage handling, so healthBefore
        // minus the new health is the damage actually taken.
        boolean accepted = super.method_5643(pSource, DragonDamageResistance.incoming(pSource, pAmount));
        if (accepted) {
            DragonTerritorialRetreat.acceptedDamage(this, pSource, healthBefore - method_6032());
            // Awareness is only told about attackers that actually lowered health and are not
            // allied.
            if (!method_37908().field_9236 && healthBefore > method_6032()
                    && pSource.method_5529() instanceof class_1309 attacker
                    && !this.method_5722(attacker)) {
                awareness.noticeProjectileHit(this, attacker);
            }
        }
        return accepted;
    }

    @Override
    public boolean method_6121(class_1297 pTarget) {
        // A melee hit cancels any pending lava windup first, so the bite action replaces FIRE
        // cleanly.
        if (!DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                || isFriendlyTamedDragon(pTarget)
                || !method_6057(pTarget)) {
            return false;
        }
        cancelAutonomousRangedAttack();
        setAction(Action.BITE);
        boolean hit = super.method_6121(pTarget);
        return hit;
    }

    /** Begins the lava windup against the target; the shot is released later by the tick. */
    public void method_7105(class_1309 pTarget, float pDistanceFactor) {
        if (!DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || method_37908().field_9236 || autonomousRangedReleaseTicks > 0
                || getAction() != Action.NONE
                || !admitsAutonomousCombat(pTarget) || !method_6057(pTarget)) {
            return;
        }
        double distance = method_5739(pTarget);
        // The firing band is 4 to 32 blocks; closer than 4 is allowed only when the crowd shot
        // applies, which itself requires 2.5 to 8 blocks.
        if (distance > 32.0 || (distance < 4.0 && !shouldUseCrowdLava(pTarget))) {
            return;
        }
        // While flying, a target that would cross inside the minimum range during the windup is
        // refused up front, and the tick is stored for the diagnostic.
        if (method_6581()
                && GronckleArtilleryPass.crossesMinimumRangeDuringWindup(
                        method_19538(), method_18798(), pTarget.method_19538(),
                        pTarget.method_18798()
                ) && !shouldUseCrowdLava(pTarget)) {
            lastAutonomousRangeRejectionTick = field_6012;
            return;
        }
        class_243 aimPoint = autonomousLavaAimPoint(pTarget);
        // Refuses targets outside the head's reach of 28 by 20 degrees from the body orientation
        // rather than starting a windup the tick would cancel.
        if (!canAimAutonomousLava(aimPoint)) { return; }
        method_5980(pTarget);
        autonomousRangedTarget = pTarget.method_5667();
        autonomousRangedReleaseTicks = 10;
        captureFiringAim(aimPoint);
        setAction(Action.FIRE);
        // The recorded sequence ties this windup to the current FIRE action; if another action
        // bumps the synced sequence, the tick cancels instead of firing a stale shot.
        autonomousRangedActionSequence = (Integer) field_6011.method_12789(ACTION_SEQUENCE);
        observeAutonomousLava("windup started");
    }

    private void tickAutonomousRangedAttack() {
        if (autonomousRangedReleaseTicks <= 0) { return; }
        if (!(method_37908() instanceof class_3218 serverLevel)
                || !DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || autonomousRangedTarget == null
                || !(serverLevel.method_14190(autonomousRangedTarget)
                instanceof class_1309 target) || method_5968() != target) {
            cancelAutonomousRangedAttack("target/stage unavailable"); return;
        }
        // Action ownership is checked by both the FIRE action and the sequence snapshot, so a
        // later FIRE started by another path is not mistaken for this windup.
        if (getAction() != Action.FIRE
                || (Integer) field_6011.method_12789(ACTION_SEQUENCE)
                != autonomousRangedActionSequence) {
            cancelAutonomousRangedAttack("action ownership changed"); return;
        }
        if (!admitsAutonomousCombat(target)) {
            cancelAutonomousRangedAttack("combat admission changed"); return;
        }
        if (!method_6057(target)) {
            cancelAutonomousRangedAttack("current target occluded"); return;
        }
        double distance = method_5739(target);
        if ((distance < 4.0 && !shouldUseCrowdLava(target)) || distance > 32.0) {
            cancelAutonomousRangedAttack("range left firing band"); return;
        }
        if (method_6581()) {
            class_243 firingAim = autonomousLavaAimPoint(target);
            method_5988().method_6230(
                    firingAim.field_1352,
                    firingAim.field_1351,
                    firingAim.field_1350,
                    30.0f,
                    30.0f
            );
        } else {
            method_5988().method_6226(
                    target,
                    30.0f,
                    30.0f
            );
        }
        captureFiringAim(autonomousLavaAimPoint(target));

        // The countdown starts at 10 when the windup begins and is advanced here; every check
        // above runs on each windup tick, so a shot can be dropped up to the release tick.
        autonomousRangedReleaseTicks = GronckleArtilleryRules.advanceReleaseTicks(
                autonomousRangedReleaseTicks);
        if (autonomousRangedReleaseTicks > 0) { return; }

        // Recheck that the target still admits combat before the final launch.
        if (!this.admitsAutonomousCombat(target)) {
            this.cancelAutonomousRangedAttack("release admission changed");
            return;
        }
        // Origin and aim are recomputed at release instead of reusing the windup values, because
        // both dragon and target have moved during the countdown.
        class_243 origin = this.getBreathOrigin();
        class_243 aimPoint = autonomousLavaAimPoint(target);
        if (!canAimAutonomousLava(aimPoint)) {
            cancelAutonomousRangedAttack("predicted ray outside head reach"); return;
        }
        // The corridor check uses the fresh release origin and aim, so a shot that was clear at
        // windup is still cancelled if someone has stepped into its path.
        if (!DragonCrowdCombat.hasSafeShot(this, target, origin, aimPoint, 3.75)) {
            cancelAutonomousRangedAttack("predicted release corridor unsafe"); return;
        }
        class_243 aim = aimPoint.method_1020(origin);
        captureFiringAim(aimPoint);
        GronckleLavaProjectile projectile = new GronckleLavaProjectile(
                method_37908(), this, origin, aim
        );
        projectile.observeAutonomousRelease(target);
        method_37908().method_8649(projectile);
        lastLavaReleaseTick = field_6012;
        lastLavaReleaseOrigin = origin;
        // The observation stores the velocity as the aim direction normalised and scaled by 1.6,
        // e.g. an aim of (0, 0, 10) is recorded as (0, 0, 1.6); it is recorded as not mounted
        // because this path is the autonomous one.
        lastLavaRelease = new LavaReleaseObservation(
                field_6012,
                false,
                origin,
                aimPoint,
                aim.method_1029().method_1021(1.6),
                method_33571(),
                target.method_5667()
        );
        observeAutonomousLava("projectile released");
        // Clearing the target and sequence marks the windup finished; the FIRE action is left set,
        // and a later cancel will not reset it because the sequence no longer matches.
        autonomousRangedTarget = null;
        autonomousRangedActionSequence = -1;
        method_37908().method_8396(
                null,
                method_24515(),
                class_3417.field_14970,
                class_3419.field_15254,
                1.25f,
                0.68f + field_5974.method_43057() * 0.08f
        );
    }

    private void cancelAutonomousRangedAttack() {
        cancelAutonomousRangedAttack("owner interrupted");
    }

    /**
     * Logs and counts a cancellation only while a windup was pending; the state reset below runs
     * every time, so repeated calls are harmless.
     */
    private void cancelAutonomousRangedAttack(String pReason) {
        if (autonomousRangedTarget != null) {
            observeAutonomousLava(pReason);
            ++autonomousRangedCancellationSequence;
        }
        autonomousRangedReleaseTicks = 0;
        autonomousRangedTarget = null;
        // Only resets the action if this windup still owns it; a FIRE begun elsewhere with a newer
        // sequence is left running.
        if (getAction() == Action.FIRE
                && autonomousRangedActionSequence
                == (Integer) field_6011.method_12789(ACTION_SEQUENCE)) {
            setAction(Action.NONE);
        }
        autonomousRangedActionSequence = -1;
    }

    /**
     * Keeps only the latest 12 attempts so the log stays bounded; with no target the aim fields
     * fall back to the mouth position.
     */
    private void observeAutonomousLava(String pEvent) {
        class_1309 target = method_5968();
        class_243 mouth = getBreathOrigin();
        class_243 eye = target == null ? mouth : target.method_33571();
        class_243 predicted = target == null ? mouth : autonomousLavaAimPoint(target);
        autonomousLavaAttempts.addLast("tick=" + field_6012 + " event=" + pEvent
                + " remaining=" + autonomousRangedReleaseTicks + " action=" + getAction()
                + " sequence=" + field_6011.method_12789(ACTION_SEQUENCE) + "/"
                + autonomousRangedActionSequence
                + " position=" + method_19538() + " velocity=" + method_18798()
                + " mouth=" + mouth + " bodyYaw=" + field_6283 + " headYaw=" + field_6241
                + " pitch=" + method_36455() + " targetEye=" + eye
                + " predictedAim=" + predicted
                + " predictedReach=" + (target != null && canAimAutonomousLava(predicted))
                + " target=" + (target == null ? "none" : target.method_5667())
                + " range=" + (target == null ? "none" : method_5739(target))
                + " targetBody=" + (target == null ? "none" : target.method_5829())
                + " targetVelocity=" + (target == null ? "none" : target.method_18798()));
        while (autonomousLavaAttempts.size() > 12) { autonomousLavaAttempts.removeFirst(); }
    }

    /** A Red Death is aimed at its eye; other targets are aimed at their body box. */
    private class_243 autonomousLavaAimPoint(class_1309 pTarget) {
        class_243 mouth = this.getBreathOrigin();
        if (pTarget instanceof RedDeathEntity) {
            return GronckleArtilleryAim.autonomousIntercept(
                    mouth,
                    pTarget.method_33571(),
                    pTarget.method_18798()
            );
        }
        return GronckleArtilleryAim.autonomousBodyIntercept(
                mouth,
                pTarget.method_5829(),
                pTarget.method_18798(),
                this.autonomousLavaBodyOrientation()
        );
    }

    /**
     * In flight the body pitch follows the climb angle clamped to ±24 degrees; horizontal speed is
     * floored at 0.08 so a near-vertical motion does not spin the angle wildly. On the ground the
     * pitch is zero.
     */
    private FlightQuaternion autonomousLavaBodyOrientation() {
        class_243 motion = this.method_18798();
        double pitch = this.method_6581()
                ? -Math.clamp(
                Math.toDegrees(Math.atan2(
                        motion.field_1351,
                        Math.max(0.08, motion.method_37267())
                )),
                -24.0,
                24.0
        )
                : 0.0;
        return FlightQuaternion.fromHeadingDegrees(this.field_6283)
                .multiply(FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_RIGHT,
                        Math.toRadians(pitch)
                ));
    }

    private boolean canAimAutonomousLava(class_243 pAimPoint) {
        class_243 ray = pAimPoint.method_1020(this.getBreathOrigin());
        return DragonWeaponAimRules.canTrack(
                this.autonomousLavaBodyOrientation(),
                new FlightVector(ray.field_1352, ray.field_1351, ray.field_1350),
                28.0,
                20.0
        );
    }

    /**
     * The crowd shot needs ground support and a distance of 2.5 to 8 blocks; a null target fails
     * the admission check first.
     */
    private boolean shouldUseCrowdLava(@Nullable class_1309 pTarget) {
        if (!this.admitsAutonomousCombat(pTarget)
                || !DragonLifeStageRules.canUseRangedAttack(this.getDragonLifeStage())
                || !this.hasAutonomousLandingSupport()) {
            return false;
        }
        double distance = method_5739(pTarget);
        if (distance < 2.5 || distance > 8.0) {
            return false;
        }
        class_243 aim = pTarget.method_33571();
        // 14.0625 is 3.75 squared, so attackers count as clustered when their box lies within 3.75
        // blocks of the target's eye.
        long clustered = DragonCrowdCombat.closeAttackers(this, pTarget, 8.0).stream()
                .filter(attacker -> attacker.method_5829().method_49271(aim) <= 14.0625)
                .count();
        return GronckleArtilleryRules.prefersCrowdShot(distance, (int) clustered)
                && DragonCrowdCombat.hasSafeShot(
                this, pTarget, this.getBreathOrigin(), aim, 3.75);
    }

    @Override
    public class_1297 mountedDragonEntity() {
        return this;
    }

    @Override
    public int getMountedRangedCooldownTicks() {
        return field_6011.method_12789(RANGED_COOLDOWN);
    }

    @Override
    public int getMountedRangedWindupTicks() {
        return field_6011.method_12789(RANGED_WINDUP);
    }

    public int lastLavaReleaseTick() {
        return lastLavaReleaseTick;
    }

    public class_243 lastLavaReleaseOrigin() {
        return lastLavaReleaseOrigin;
    }

    @Nullable
    public LavaReleaseObservation lastLavaReleaseObservation() {
        return lastLavaRelease;
    }

    /**
     * Diagnostic only; it aims at the target's eye, so its reach and safety fields can differ from
     * the body intercept used for the real shot.
     */
    public String artilleryDiagnostic() {
        class_1309 target = method_5968();
        class_243 origin = getBreathOrigin();
        class_243 aim = target == null ? origin : target.method_33571();
        String rangedState = field_6201.method_35115().stream()
                .filter(wrapped -> wrapped.method_19058() instanceof MountedAwareRangedAttackGoal)
                .map(wrapped -> "running=" + wrapped.method_19056() + " "
                        + ((MountedAwareRangedAttackGoal) wrapped.method_19058()).diagnostic())
                .findFirst()
                .orElse("unavailable");
        return "tick=" + field_6012
                + " target=" + (target == null ? "none" : target.method_5667())
                + " health=" + method_6032()
                + " targetHealth=" + (target == null ? "none" : target.method_6032())
                + " targetPosition=" + (target == null ? "none" : target.method_19538())
                + " range=" + (target == null ? "none" : method_5739(target))
                + " perceivedVisible="
                + (target != null && awareness.visible(target, method_37908().method_8510()))
                + " rangedGoal={" + rangedState + "}"
                + " rangeAdmissionRejectedTick=" + lastAutonomousRangeRejectionTick
                + " lavaAttempts=" + autonomousLavaAttempts
                + " decisions=" + awareness.decisions().history().stream()
                        .skip(Math.max(0, awareness.decisions().history().size() - 3)).toList()
                + " action=" + getAction()
                + " windup=" + autonomousRangedReleaseTicks + "/" + mountedRangedReleaseTicks
                + " cooldown=" + mountedRangedCooldownTicks
                + " phase=" + getFlightPhase()
                + " position=" + method_19538() + " motion=" + method_18798()
                + " mouth=" + origin
                + " ground=" + method_24828() + " below=" + field_36331
                + " support=" + hasAutonomousLandingSupport()
                + " gravityOff=" + method_5740()
                + " bodyYaw=" + field_6283 + " headYaw=" + field_6241
                + " pitch=" + method_36455()
                + " admitted=" + admitsAutonomousCombat(target)
                + " aimReach=" + (target != null && canAimAutonomousLava(aim))
                + " visible=" + (target != null && method_6057(target))
                + " crowd=" + shouldUseCrowdLava(target)
                + " attackers="
                + (target == null ? 0 : DragonCrowdCombat.closeAttackers(this, target, 8.0).size())
                + " safe="
                + (target != null && DragonCrowdCombat.hasSafeShot(this, target, origin, aim, 3.75))
                + " release=" + lastLavaRelease
                + " " + autonomousNavigation.snapshot().summary();
    }

    public int lastPhysicalTouchdownTick() {
        return lastPhysicalTouchdownTick;
    }

    @Override
    public boolean isMountedFlightActive() {
        return field_6011.method_12789(MOUNTED_FLIGHT_ACTIVE);
    }

    /**
     * Movement is server-driven during mounted flight and during the departure hop, not only in
     * the air.
     */
    @Override
    public boolean isMountedMovementServerAuthoritative() {
        return isMountedFlightActive() || field_6011.method_12789(MOUNTED_DEPARTURE_HOP);
    }

    @Override
    public boolean isMountedLandingActive() {
        return field_6011.method_12789(MOUNTED_LANDING_ACTIVE);
    }

    @Override
    public boolean isMountedBoostActive() {
        return field_6011.method_12789(MOUNTED_BOOST_ACTIVE);
    }

    @Override
    public boolean isMountedBarrelRollActive() {
        return DragonBarrelRollRules.isDirection(getMountedBarrelRollDirection());
    }
}
