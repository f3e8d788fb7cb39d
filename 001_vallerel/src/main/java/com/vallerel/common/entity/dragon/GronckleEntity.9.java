package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603,
        DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation =
            new DragonAutonomousNavigation(this);
    private final DragonTerritorialRetreatState territorialRetreat =
            new DragonTerritorialRetreatState();
    private static final class_2940<Byte> REST = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13319);
    private static final class_2940<Byte> RIVAL_ATTENTION = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13319);
    @Nullable
    private class_1309 rivalWarningTarget;
    private long lastThreatFacingTick = Long.MIN_VALUE;

    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(
            GronckleEntity.class,
            class_2943.field_13323);

    private enum Action {
        NONE,
        BITE,
        EAT,
        FIRE,
        BONDING
    }

    private int restTicks;
    private boolean recoveringPartialLandingContact;
    private DragonJuvenilePanicGoal juvenilePanic;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID wildEncounterPlayer;
    @Nullable
    private UUID autonomousRangedTarget;
    @Nullable
    private UUID blockedCombatTarget;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    @Nullable
    private UUID pendingInvitationPlayer;
    private boolean emergencyWaterEscapeActive;
    private boolean usingOfferingGroundMovement;
    @Nullable
    private class_243 controlledLandingHint;
    private boolean managedLandingGoalActive;

    /**
     * Shared checks deciding whether this dragon may fight the given target on
     * its own. Red Death is never admitted.
     */
    private boolean admitsAutonomousCombat(@Nullable class_1309 pTarget) {
        return pTarget != null
                && DragonFollowDefense.permits(this, pTarget)
                && !BdaDragonTargeting.isBolaRestrained(this)
                && pTarget.method_5805()
                && (blockedCombatTarget == null || !blockedCombatTarget.equals(pTarget.method_5667()))
                && !(pTarget instanceof RedDeathEntity)
                && DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                && !method_5782()
                && !method_24345()
                && getCommand() != DragonCommand.SIT
                && !method_6479()
                && (!(pTarget instanceof HooliganEntity) && !(pTarget instanceof DragonThreat)
                ? !hasActiveTamingSession()
                : !hasCommittedTamingSession())
                && !method_5816()
                && !pTarget.method_5816()
                && !isFriendlyTamedDragon(pTarget)
                && method_18395(pTarget);
    }

    @Override
    public void method_5980(@Nullable class_1309 pTarget) {
        // A target is admitted only when both the shared combat checks and the territorial retreat
        // allow it; otherwise the target is cleared by passing null to the superclass.
        class_1309 admitted = admitsAutonomousCombat(pTarget)
                && DragonTerritorialRetreat.permitsTarget(this, pTarget)
                ? pTarget : null;
        // A pending ranged attack is cancelled whenever the new target is absent or is a different
        // entity, compared by UUID, so it never fires at a target that was replaced.
        if (autonomousRangedTarget != null
                && (admitted == null || !autonomousRangedTarget.equals(admitted.method_5667()))) {
            cancelAutonomousRangedAttack();
        }
        super.method_5980(admitted);
        // The aggressive flag follows the admitted target, so a rejected target also clears the
        // aggressive state.
        method_19540(admitted != null);
        // Reads the target back after the superclass call, so the retreat state sees the value
        // actually stored rather than the requested one.
        DragonTerritorialRetreat.targetChanged(this, method_5968());
    }

    @Override
    public boolean method_5722(class_1297 pEntity) {
        return isFriendlyTamedDragon(pEntity) || super.method_5722(pEntity);
    }

    private boolean isFriendlyTamedDragon(@Nullable class_1297 pEntity) {
        boolean otherTame = pEntity instanceof class_1321 tamable
                && tamable.method_6181();
        return DragonAllegianceRules.areTamedDragonsAllied(
                method_6181(),
                pEntity instanceof DragonThreat,
                otherTame,
                DragonConfigValues.protectTamedDragons());
    }

    private boolean isEligibleHostileTarget(class_1309 pTarget) {
        return pTarget instanceof class_1588 && admitsAutonomousCombat(pTarget);
    }

    private boolean isEligibleHooliganTarget(class_1309 pTarget) {
        return pTarget instanceof HooliganEntity
                && !method_6181()
                && method_6139() == null
                && admitsAutonomousCombat(pTarget);
    }

    private boolean isEligibleRivalTarget(class_1309 pTarget) {
        // Controlled rival attention skips the usual combat admission checks, so a controlled
        // dragon can watch a rival it would not otherwise fight, while still requiring sight and
        // no water, lava, bola or committed taming.
        boolean controlledAttention = DragonControlledRivalAttentionGoal.isControlled(this)
                && !method_6479()
                && !method_5816()
                && !method_5771()
                && !BdaDragonTargeting.isBolaRestrained(this)
                && !hasCommittedTamingSession()
                && method_18395(pTarget);
        return DragonRivalTargetGoal.eligible(this, pTarget,
                controlledAttention || DragonRivalryRules.permitsEncounterStance(
                        admitsAutonomousCombat(pTarget),
                        hasCommittedTamingSession(),
                        method_5968() == pTarget,
                        hasAutonomousLandingSupport(),
                        field_6011.method_12789(AI_FLYING),
                        getAction() == Action.NONE));
    }

    public void beginRivalObservation(class_1309 pRival) {
        // A recalling dragon never starts watching a rival, so the recall is not interrupted.
        if (DragonRecallServerService.isRecalling(this)) {
            return;
        }
        rivalWarningTarget = pRival;
        // Attention values: 0 is none, 1 is observing and 2 is warning; threat attention treats
        // any non-zero value as active.
        field_6011.method_12778(RIVAL_ATTENTION, (byte) 1);
    }

    public void beginRivalWarning(class_1309 pRival) {
        if (DragonRecallServerService.isRecalling(this)) {
            return;
        }
        rivalWarningTarget = pRival;
        field_6011.method_12778(RIVAL_ATTENTION, (byte) 2);
    }

    public void endRivalWarning() {
        rivalWarningTarget = null;
        field_6011.method_12778(RIVAL_ATTENTION, (byte) 0);
    }

    public boolean isThreatAttentionActive() {
        return !method_5782()
                && !method_6581()
                && (field_6011.method_12789(RIVAL_ATTENTION) != 0
                || hasWildAttentionTarget() && getSuspicion() > 0.0F);
    }

    private boolean hasWildAttentionTarget() {
        return !method_6181()
                && (method_6510()
                || getTamingEncounterPlayerId() >= 0
                && getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.NONE);
    }

    /**
     * Looks at the given eye position and, when standing on the ground, turns
     * the body towards it at most once per tick.
     */
    private void faceThreatAttention(class_243 pEyes) {
        method_5988().method_6230(
                pEyes.field_1352,
                pEyes.field_1351,
                pEyes.field_1350,
                30.0F,
                24.0F);
        // Only the look control is updated while sitting, without ground support, or when the body
        // was already turned this tick; the body yaw changes at most once per game tick.
        if (isGenuinelySittingPose()
                || !hasTamingGroundSupport()
                || lastThreatFacingTick == method_37908().method_8510()) {
            return;
        }
        class_243 facing = pEyes.method_1020(method_19538());
        // A near-zero offset gives no usable direction from the arctangent, so turning is skipped.
        if (facing.method_37268() < 1.0E-5) {
            return;
        }
        lastThreatFacingTick = method_37908().method_8510();
        // Converts the arctangent angle to a yaw, shifted by 90 degrees; for example a target
        // straight along +z gives 90 - 90 = 0.
        float desired = (float) (class_3532.method_15349(facing.field_1350, facing.field_1352)
                * (double) (180.0F / (float) Math.PI)) - 90.0F;
        float heading = DragonGroundTurning.threatHeading(field_6283, desired);
        method_36456(heading);
        field_6283 = heading;
        float headTarget = heading
                + class_3532.method_15363(class_3532.method_15393(desired - heading), -40.0F, 40.0F);
        method_5847(class_3532.method_15388(method_5791(), headTarget, 30.0F));
    }

    /**
     * Stops all movement and resting, then faces the rival being watched.
     */
    private void holdRivalAttention() {
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        method_6125(0.0F);
        method_5938(0.0F);
        method_5976(0.0F);
        method_5930(0.0F);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        method_5875(false);
        // Upward motion is removed while falling is kept, so the dragon can settle but cannot
        // drift upwards while watching.
        method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
        // Facing happens only when a position for the rival is known; the point is raised by the
        // rival's eye height.
        DragonCombatKnowledge.position(this, rivalWarningTarget)
                .ifPresent(point -> faceThreatAttention(point.method_1031(0.0,
                        rivalWarningTarget.method_5751(), 0.0)));
    }

    @Override
    public boolean method_6481(@NotNull class_1799 pStack) {
        return method_6181()
                && getDragonLifeStage() == DragonLifeStage.BROAD_WING
                && DragonFoodRules.isBreedingFood(DragonBreedingRules.Species.GRONCKLE, pStack);
    }

    @Nullable
    public class_1296 method_5613(@NotNull class_3218 pLevel, @NotNull class_1296 pOtherParent) {
        // Only a self-pairing produces a child here; breeding between two different dragons goes
        // through the egg path instead.
        if (pOtherParent == this) {
            return createTinyToothFromSpawnEgg(pLevel);
        }
        return null;
    }

    public void method_24650(class_3218 pLevel, class_1429 pMate) {
        if (!(pMate instanceof GronckleEntity other) || !method_6474(other)) {
            return;
        }
        DragonBreedingService.tryCreateEgg(pLevel, this, other);
    }

    /**
     * Creates a newborn Gronckle in the tiny tooth stage when the life stage
     * rules allow it.
     */
    @Nullable
    private GronckleEntity createTinyToothFromSpawnEgg(class_3218 pLevel) {
        if (!DragonLifeStageRules.mayCreateTinyToothFromEgg(getDragonLifeStage(), true)) {
            return null;
        }
        class_1297 created = method_5864().method_5883(pLevel);
        // The created entity must have exactly this entity's type, so a subtype is not returned as
        // a child.
        if (created instanceof GronckleEntity child && child.method_5864() == method_5864()) {
            child.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
            return child;
        }
        return null;
    }

    @Override
    public boolean method_6474(class_1429 pOtherAnimal) {
        if (pOtherAnimal instanceof GronckleEntity other) {
            return DragonBreedingRules.canMate(
                    DragonBreedingRules.Species.GRONCKLE,
                    breedingGoalState(),
                    DragonBreedingRules.Species.GRONCKLE,
                    other.breedingGoalState(),
                    other != this,
                    method_6139(),
                    other.method_6139(),
                    DragonConfigValues.enableDragonBreeding())
                    && super.method_6474(pOtherAnimal);
        }
        return false;
    }

    private DragonBreedingRules.GoalState breedingGoalState() {
        return new DragonBreedingRules.GoalState(
                method_6181(),
                getDragonLifeStage() == DragonLifeStage.BROAD_WING,
                method_6479(),
                getCommand(),
                method_24345(),
                method_5968() != null,
                method_5782(),
                method_5816(),
                method_24828(),
                currentTamer != null
                        || pendingFeedPlayer != null
                        || pendingBondPlayer != null
                        || hasWildEncounterLock());
    }

    public boolean method_6581() {
        // During an offering this dragon never reports flying, and mounted flight takes priority
        // over every remaining check.
        if (getOfferingPhase() != GronckleRules.OfferingPhase.NONE) {
            return false;
        }
        if (isMountedFlightActive()) {
            return true;
        }
        if (method_5782()) {
            return false;
        }
        if (isOrdinaryGroundStep()) {
            return false;
        }
        // Outside the grounded phase the dragon counts as flying; when grounded it still counts as
        // flying if it has neither landing support nor water under it.
        return getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED
                || !hasAutonomousLandingSupport() && !method_5816();
    }

    private boolean isFlightPresentationActive() {
        if (isOrdinaryGroundStep()) {
            return false;
        }
        return DragonSpeciesFlightAnimationRules.usesAirborneLocomotion(
                isMountedFlightActive(),
                method_5782(),
                field_6011.method_12789(AI_FLYING),
                method_24828() && DragonLandingContact.presentationClearance(this) <= 0.08,
                field_36331 && DragonLandingContact.presentationClearance(this) <= 0.08,
                hasSubstantialGroundSupport(),
                method_5816());
    }

    @Override
    public boolean isMountedHoverActive() {
        return isMountedFlightActive() && getFlightPhase() == GronckleFlightRules.FlightPhase.HOVER;
    }

    /**
     * Uses the owning rider's pitch while hovering; otherwise the incoming
     * model pitch is returned.
     */
    public float proceduralHeadPitchDegrees(float pFallbackModelPitch) {
        class_1297 passenger = method_31483();
        if (isMountedHoverActive() && passenger instanceof class_1657 rider && method_6171(rider)) {
            return NightFuryFlightRules.modelPitchDegrees(rider.method_36455());
        }
        return pFallbackModelPitch;
    }

    private void beginJuvenileEscape() {
        // Open feed, bond or invitation interactions are closed before escaping, so no taming
        // state outlives the panic.
        if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) {
            finishTamingInteraction();
        }
        wildEncounterPlayer = null;
        rivalWarningTarget = null;
        cancelAutonomousRangedAttack();
        method_24346(false);
        method_6179(false);
        method_5980(null);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        setAction(Action.NONE);
        // On solid ground the escape runs on foot; otherwise it switches to cruising flight.
        if (hasAutonomousLandingSupport()) {
            beginOfferingGroundMovement();
        } else {
            restoreDefaultMovement();
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
        }
    }

    private void steerJuvenileEscape(class_243 destination, boolean ground) {
        if (!juvenilePanic.running()) {
            return;
        }
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        method_5728(ground);
        if (ground) {
            // Ground steering switches to offering ground movement only once, on the first ground
            // step.
            if (!usingOfferingGroundMovement) {
                beginOfferingGroundMovement();
            }
            method_5942().method_6337(destination.field_1352, destination.field_1351,
                    destination.field_1350, 1.35D);
        } else {
            restoreDefaultMovement();
            // Steering is applied only if powered flight was kept; otherwise the retain call has
            // already started landing or cleared flight.
            if (retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE)) {
                flyDirectlyTo(destination, 1.15D);
            }
        }
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0,
                destination.field_1350, 40.0F, 30.0F);
    }

    @Override
    public DragonTerritorialRetreatState territorialRetreat() {
        return territorialRetreat;
    }

    @Override
    public boolean canUseTerritorialRetreat() {
        return !method_5782()
                && !method_6181()
                && method_6139() == null
                && !method_24345()
                && !method_6479()
                && !method_5816()
                && !method_5771()
                && !BdaDragonTargeting.isBolaRestrained(this)
                && DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                && !hasActiveTamingSession()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null;
    }

    @Override
    public boolean territorialRetreatGrounded() {
        return hasAutonomousLandingSupport();
    }

    @Override
    public void beginTerritorialRetreatMovement() {
        if (!canUseTerritorialRetreat()) {
            return;
        }
        cancelAutonomousRangedAttack();
        if (territorialRetreatGrounded() && !usingOfferingGroundMovement) {
            beginOfferingGroundMovement();
        }
    }

    @Override
    public void steerTerritorialRetreat(class_243 destination, boolean ground) {
        // Steering stops as soon as retreat is no longer permitted or the escape window for the
        // current tick has ended.
        if (!canUseTerritorialRetreat() || !territorialRetreat.escaping(method_37908().method_8510())) {
            return;
        }
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        if (ground) {
            // A ground destination is ignored while the dragon has no landing support, rather than
            // walking in mid-air.
            if (!territorialRetreatGrounded()) {
                return;
            }
            if (!usingOfferingGroundMovement) {
                beginOfferingGroundMovement();
            }
            method_5942().method_6337(destination.field_1352, destination.field_1351,
                    destination.field_1350, 1.25D);
        } else if (getFlightPhase() == GronckleFlightRules.FlightPhase.CRUISE
                || getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF) {
            flyDirectlyTo(destination, 1.15D);
        }
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0,
                destination.field_1350, 35.0F, 30.0F);
    }

    @Override
    public void endTerritorialRetreatMovement() {
        // Movement is released only when no target took over during the retreat.
        if (canUseTerritorialRetreat() && method_5968() == null) {
            finishAutonomousMovement();
        }
    }

    private boolean canUseAutonomousFlight() {
        return DragonLifeStageRules.canFly(getDragonLifeStage())
                && !method_5782()
                && !BdaDragonTargeting.isBolaRestrained(this);
    }

    private boolean ownsAutonomousMovement() {
        return GronckleActivityPolicy.permitsAutonomousMovement(
                GronckleActivityPolicy.owner(
                        method_5782() || isMountedFlightActive(),
                        pendingFeedPlayer != null,
                        pendingBondPlayer != null));
    }

    private void finishAutonomousMovement() {
        if (!ownsAutonomousMovement()) {
            return;
        }
        method_5942().method_6340();
        method_6100(false);
        // Landing order: release on the ground when supported, otherwise a managed descent, and
        // clear flight without landing only as a last resort.
        if (hasAutonomousLandingSupport()) {
            releaseAutonomousFlightOnGround();
        } else if (canUseManagedLanding()) {
            beginControlledDescent();
        } else {
            clearAutonomousFlightWithoutLanding();
        }
        restoreDefaultMovement();
    }

    private boolean canRetainPoweredAutonomousFlight() {
        return ownsAutonomousMovement()
                && canUseAutonomousFlight()
                && method_5805()
                && !method_31481()
                && ((emergencyWaterEscapeActive || juvenilePanic.running())
                || managedLandingGoalActive
                && getFlightPhase() == GronckleFlightRules.FlightPhase.APPROACH
                || (!method_24345()
                && getCommand() != DragonCommand.SIT
                && !method_6479()))
                && pendingFeedPlayer == null
                && pendingBondPlayer == null;
    }

    /**
     * Keeps the dragon in powered flight with the given phase, or lands or
     * clears flight when that is no longer allowed. Returns whether flight is
     * retained.
     */
    private boolean retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase pPhase) {
        if (!ownsAutonomousMovement()) {
            return false;
        }
        // A partial landing contact always continues the descent rather than re-entering powered
        // flight, so a half-touching dragon cannot bounce between landing and flying.
        if (recoveringPartialLandingContact) {
            beginControlledDescent();
            return false;
        }
        if (pPhase == GronckleFlightRules.FlightPhase.CRUISE
                && getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF
                && (method_24828() || field_36331)) {
            // Still touching the ground, so stay in takeoff.
            pPhase = GronckleFlightRules.FlightPhase.TAKEOFF;
        }
        // An in-progress departure counts as retained flight before any grounding or eligibility
        // check, so a dragon still lifting off is not dropped back to the ground mid-departure;
        // gravity is re-enabled while it runs.
        if (autonomousNavigation.departureInProgress()) {
            method_5875(false);
            return true;
        }
        // Any phase other than takeoff is ended as soon as the dragon has landing support out of
        // water, so cruise or hover requests made over solid ground release flight instead of
        // keeping it powered.
        if (pPhase != GronckleFlightRules.FlightPhase.TAKEOFF
                && !method_5816()
                && hasAutonomousLandingSupport()) {
            releaseAutonomousFlightOnGround();
            return false;
        }
        if (!canRetainPoweredAutonomousFlight()) {
            if (canUseManagedLanding()) {
                beginControlledDescent();
            } else if (hasAutonomousLandingSupport()) {
                releaseAutonomousFlightOnGround();
            } else {
                clearAutonomousFlightWithoutLanding();
            }
            return false;
        }
        // Grounded and descent are not powered phases; callers must use the landing paths for
        // them, and this check is reached only after ownership and eligibility have been
        // confirmed.
        if (pPhase == GronckleFlightRules.FlightPhase.GROUNDED
                || pPhase == GronckleFlightRules.FlightPhase.DESCEND) {
            throw new IllegalArgumentException("Powered flight cannot retain a grounded or descent phase");
        }
        field_6011.method_12778(AI_FLYING, true);
        setFlightPhase(pPhase);
        // Gravity is disabled in the air but kept on in water, and fall distance is reset so a
        // long flight never turns into fall damage on landing.
        method_5875(!method_5816());
        field_6017 = 0.0F;
        return true;
    }

    private boolean canUseManagedLanding() {
        return ownsAutonomousMovement()
                && !BdaDragonTargeting.isBolaRestrained(this)
                && !isOrdinaryGroundStep()
                && method_5805()
                && !method_31481()
                && !method_5816()
                && !method_5771()
                && !hasAutonomousLandingSupport();
    }

    private boolean hasEligibleFollowOwner() {
        class_1309 owner = method_35057();
        return owner != null
                && owner.method_5805()
                && (!(owner instanceof class_1657 player) || !player.method_7325())
                && getCommand() == DragonCommand.FOLLOW
                && !method_24345()
                && !method_5782()
                && !method_6479()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null
                && method_5968() == null;
    }

    private void beginControlledDescent() {
        beginControlledDescent(null);
    }

    /**
     * Hovers in place with damped motion while a recall waits to land.
     */
    private void holdRecallLandingApproach() {
        if (retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH)
                && autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.RECALL,
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)) {
            // Navigation and move control are stopped so that only the damped velocity below moves
            // the dragon.
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            method_18799(autonomousNavigation.constrainVelocity(
                    new class_243(motion.field_1352 * 0.55, class_3532.method_15350(
                            motion.field_1351 * 0.55, -0.03, 0.03), motion.field_1350 * 0.55), false));
        }
    }

    private void beginControlledDescent(@Nullable class_243 pLandingHint) {
        if (!ownsAutonomousMovement()) {
            return;
        }
        if (!canUseManagedLanding()) {
            if (hasAutonomousLandingSupport()) {
                releaseAutonomousFlightOnGround();
            } else {
                clearAutonomousFlightWithoutLanding();
            }
            return;
        }
        // Only a finite hint is stored and handed to navigation; a null or non-finite hint leaves
        // the current landing choice unchanged.
        if (isFiniteLandingHint(pLandingHint)) {
            controlledLandingHint = pLandingHint;
            autonomousNavigation.selectLanding(pLandingHint);
        }
        restoreDefaultMovement();
        method_5942().method_6340();
        field_6011.method_12778(AI_FLYING, true);
        setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
        method_5875(false);
        method_6100(false);
        field_6017 = 0.0F;
        // Motion is made finite before damping, so a NaN or infinite velocity cannot carry into
        // the landing speed.
        class_243 motion = finiteMotion(method_18798());
        method_18800(GronckleFlightRules.dampedLandingHorizontalComponent(motion.field_1352),
                GronckleFlightRules.landingVerticalVelocity(motion.field_1351),
                GronckleFlightRules.dampedLandingHorizontalComponent(motion.field_1350));
    }
}
