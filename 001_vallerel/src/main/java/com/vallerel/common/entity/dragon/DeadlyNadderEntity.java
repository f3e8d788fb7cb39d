/*
 * Runs a dragon species that bites, breathes a held fire stream and fires tail-spine volleys, and
 * picks its animation clips. Attacks come in through the mounted input overrides, the autonomous
 * goal hooks, the crowd-breath hooks and method_7105. Each one sets a NadderAction in synced data
 * and bumps a sequence number, which callers keep as an ownership token so that a cancel only
 * clears the action it started. A fire stream is a DeadlyNadderFireHold started by one of three
 * entry points and then advanced on each server tick by tickFireBreath, which traces the ray,
 * writes its direction, length and impact into synced fields, and applies damage. Clients read
 * those fields and the action sequence in five animation controllers and restart a clip whenever
 * the sequence they last showed changes.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.projectile.DeadlyNadderSpikeProjectile;
import com.vallerel.common.server.advancement.DragonCombatAdvancements;
import com.vallerel.common.server.advancement.DragonShotCredit;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1429;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

/**
 * Authored quadruped with owned ground and air animations, a direct attack and two spaced ranged actions.
 */
public final class DeadlyNadderEntity extends DragonEntity {
    /**
     * Extra interaction reach while an untamed, bondable Nadder awaits its final bond.
     */
    public static final double FINAL_BOND_INTERACTION_EXTENSION = 2.0D;

    /**
     * Synced byte holding the ordinal of the current NadderAction. getNadderAction clamps it into
     * the enum range before indexing.
     */
    private static final class_2940<Byte> NADDER_ACTION = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_13319
    );
    /**
     * Synced counter that setNadderAction increments for every action other than NONE. Callers
     * store the value right after starting an action and compare it later. A mismatch means a
     * newer action has replaced theirs, so they must leave it alone.
     */
    private static final class_2940<Integer> NADDER_ACTION_SEQUENCE = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_13327
    );
    /** Server-simulated mouth-origin fire ray replicated to clients. */
    private static final class_2940<Boolean> FIRE_BREATH_ACTIVE = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_13323
    );
    /**
     * Unit vector of the emitted ray. tickFireBreath writes it on each emitting tick, and
     * stopFireBreath leaves the last value in place.
     */
    private static final class_2940<Vector3f> FIRE_BREATH_DIRECTION = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_42237
    );
    /**
     * Distance from the mouth origin to where the ray ends. The end is the first block, body or
     * boss volume hit, or otherwise the hold's current reach. Zero whenever the ray is stopped or
     * paused.
     */
    private static final class_2940<Float> FIRE_BREATH_LENGTH = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_13320
    );
    /**
     * True when the ray ended on a block or a creature rather than running out at full reach.
     */
    private static final class_2940<Boolean> FIRE_BREATH_IMPACT = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_13323
    );
    /**
     * Face normal of the block that was hit, or the reversed ray direction when a creature was hit
     * or nothing was hit.
     */
    private static final class_2940<Vector3f> FIRE_BREATH_NORMAL = class_2945.method_12791(
            DeadlyNadderEntity.class,
            class_2943.field_42237
    );

    /**
     * loop clips repeat while selected. playAndHold clips play once and keep their last frame
     * until the controller moves to another clip.
     */
    private static final Animation IDLE = loop("idle");
    private static final Animation IDLE_AMBIENT = loop("idle_ambient");
    private static final Animation YAWN = playAndHold("yawn_overlay");
    private static final Animation WALK = loop("walk");
    private static final Animation RUN = loop("run");
    private static final Animation FLY = loop("fly");
    private static final Animation GLIDE = loop("glide");
    private static final Animation HOVER = loop("hover");
    private static final Animation DIVE = loop("dive");
    private static final Animation SWIM = loop("swim");
    private static final Animation SIT = loop("sit");
    private static final Animation SLEEP = loop("sleep");
    private static final Animation DOWNED = loop("downed");
    private static final Animation OBSERVE = loop("observe");
    private static final Animation WARNING = loop("warning_hold");
    private static final Animation BLINK = playAndHold("blink_overlay");
    private static final Animation BITE = playAndHold("bite");
    private static final Animation BITE_OVERLAY = playAndHold("bite_overlay");
    private static final Animation EAT = playAndHold("eat");
    private static final Animation EAT_OVERLAY = playAndHold("eat_overlay");
    /** Natural-tame inspection clip routed through the exclusive full-body action. */
    private static final Animation TAMING_INSPECT = loop("taming_inspect");
    /** Whether the inspection clip was presented last frame, so it restarts on entry. */
    private boolean presentingNaturalInspection;
    /**
     * Entity tick of the most recent frame that showed eating. Long.MIN_VALUE means eating has
     * never been shown. It opens the short after-meal inspection window checked in
     * isMealInspectionPresentationActive.
     */
    private long lastEatingPresentationTick = Long.MIN_VALUE;
    private static final Animation FINAL_BOND = playAndHold("taming_contact");
    private static final Animation FIRE = playAndHold("fire");
    private static final Animation FIRE_OVERLAY = playAndHold("fire_overlay");
    /** Looping overlay shown while the fire ray is emitted. */
    private static final Animation FIRE_HOLD_OVERLAY = loop("fire_hold_overlay");
    private static final Animation SPIKE_GROUND = playAndHold("spike_ground");
    private static final Animation SPIKE_GROUND_OVERLAY = playAndHold("spike_ground_overlay");
    private static final Animation SPIKE_FLYING = playAndHold("spike_flying_overlay");

    /**
     * Countdown that method_5958 lowers each tick. When it reaches zero the action returns to
     * NONE. ensureNadderAction resets it on every emitting fire tick, so a stream longer than 22
     * ticks keeps its FIRE action.
     */
    private int nadderActionTicks;
    /** Action sequence owned by the active mounted ranged presentation. */
    private int mountedNadderActionSequence = Integer.MIN_VALUE;
    /**
     * Position in the ranged pattern that DeadlyNadderRules uses to choose the next shot. Each
     * release stores it, and it is saved with the entity.
     */
    private int rangedSequence;
    /** Spine volleys released since the last fire breath. */
    private int spineVolleysSinceFire;
    private final DeadlyNadderFireHold fireHold = new DeadlyNadderFireHold();
    /** Target whose body the current stream tracks. */
    @Nullable
    private class_1309 fireBreathTarget;
    /** Combat target at the start of a crowd burst; victims are judged as attackers against it. */
    @Nullable
    private class_1309 fireBreathCrowdPrimary;
    /** Whether the current stream is a single crowd burst rather than sustained fire. */
    private boolean fireBreathCrowdBurst;
    /** A crowd burst applies its damage only once. */
    private boolean fireBreathCrowdReleased;
    /** World point the current stream aims at. */
    private class_243 fireBreathAimPoint = class_243.field_1353;
    /**
     * For each damaged creature's UUID, the earliest game time at which the sustained stream may
     * hurt it again. Entries are set 10 ticks ahead and pruned every 20 entity ticks.
     */
    private final Map<UUID, Long> nextFireDamage = new HashMap<>();
    /**
     * Action sequence captured when the fire presentation last started or was refreshed.
     * stopFireBreath only resets the action when the synced sequence still equals this value.
     * Integer.MIN_VALUE means no stream owns an action.
     */
    private int fireBreathActionSequence = Integer.MIN_VALUE;
    /** Diagnostic reason from the latest shot lane check. */
    private String lastShotLaneReason = "not checked";
    /**
     * Entity tick of the latest lane check, or -1 if none has run.
     */
    private int lastShotLaneTick = -1;
    private class_243 lastShotLaneAim;
    /** Recent projectile births kept for diagnostics. */
    private final ArrayDeque<ShotBirthObservation> shotBirths = new ArrayDeque<>();
    /** Target temporarily excluded from autonomous combat after being judged unreachable. */
    private UUID blockedCombatTarget;
    /**
     * Ticks left before blockedCombatTarget is released. deferUnreachableCombatTarget sets it to
     * 100.
     */
    private int blockedCombatTargetTicks;
    /** Nonpersistent escalation tracker for the current encounter. */
    private final DeadlyNadderEncounterProgress encounterProgress = new DeadlyNadderEncounterProgress(360, 3, 500);
    /**
     * Integer.MIN_VALUE differs from any real sequence, so the first inherited action shown always
     * restarts its clip.
     */
    private int lastPresentedInheritedActionSequence = Integer.MIN_VALUE;
    private int lastPresentedNadderActionSequence = Integer.MIN_VALUE;
    private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
    private boolean yawnOverlayActive;
    /**
     * Route shown on the previous frame. When the route changes, the behavior clip restarts from
     * its first frame.
     */
    private NadderBehaviorAnimationRoute lastBehaviorAnimationRoute = NadderBehaviorAnimationRoute.STOP;
    /**
     * The last mounted flight route, passed back into the route selector so the previous choice
     * affects the next one. It is reset to FLY whenever mounted flight is not active.
     */
    private DragonSpeciesFlightAnimationRules.Route lastMountedFlightAnimationRoute =
            DragonSpeciesFlightAnimationRules.Route.FLY;
    /**
     * Pose epoch seen by the previous mounted-flight frame. A new epoch resets the route and
     * restarts the clip.
     */
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;

    public DeadlyNadderEntity(class_1299<? extends DeadlyNadderEntity> entityType, class_1937 level) {
        super(entityType, level);
    }

    @Override
    protected StrikeDragonSpeciesProfile strikeProfile() {
        return StrikeDragonSpeciesProfile.DEADLY_NADDER;
    }

    @Override
    protected double offeringGroundMovementSpeed() { return 0.95D; }

    /**
     * Widens the interaction margin while the untamed dragon is bondable and no exclusive taming
     * presentation is running.
     */
    @Override
    public float method_5871() {
        // Adds 2.0 to the inherited margin only when the dragon is not tamed per method_6181, is
        // bondable, and no exclusive taming clip is playing. Otherwise the inherited value passes
        // through unchanged.
        float boardingWidthMargin = super.method_5871();
        return !method_6181() && isBondable() && !isExclusiveTamingPresentationActive()
                ? boardingWidthMargin + (float) FINAL_BOND_INTERACTION_EXTENSION
                : boardingWidthMargin;
    }

    /** Whether the current tamer may complete the final bond with an empty main hand. */
    public boolean allowsExtendedFinalBondInteraction(class_3222 player) {
        // A null player returns false. Every other condition must hold at once, including that the
        // player's UUID equals the current tamer's id, so no other player gets the wider reach.
        return player != null
                && !method_6181()
                && isBondable()
                && !isExclusiveTamingPresentationActive()
                && player.method_6047().method_7960()
                && player.method_5667().equals(getCurrentTamerId());
    }

    /**
     * All ten attribute values come from the species profile, so balance changes belong in
     * StrikeDragonSpeciesProfile and not here.
     */
    public static class_5132.class_5133 createAttributes() {
        StrikeDragonSpeciesProfile.Attributes attributes = StrikeDragonSpeciesProfile.DEADLY_NADDER.attributes();
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, attributes.maximumHealth())
                .method_26868(class_5134.field_23717, attributes.followRange())
                .method_26868(class_5134.field_23719, attributes.groundSpeed())
                .method_26868(class_5134.field_23720, attributes.flightSpeed())
                .method_26868(class_5134.field_47761, attributes.stepHeight())
                .method_26868(class_5134.field_23721, attributes.attackDamage())
                .method_26868(class_5134.field_23722, attributes.attackKnockback())
                .method_26868(class_5134.field_23724, attributes.armor())
                .method_26868(class_5134.field_23725, attributes.armorToughness())
                .method_26868(class_5134.field_49079, attributes.safeFallDistance());
    }

    @Override
    protected int mountedRangedCooldownDurationTicks(float chargeStrength) {
        // The cooldown is the fixed rule constant. chargeStrength is ignored because this species
        // has no charge.
        return DeadlyNadderRules.MOUNTED_RANGED_COOLDOWN_TICKS;
    }

    @Override
    protected int mountedRangedReleaseDelayTicks(float chargeStrength) {
        // A mounted ranged release happens one tick after input, whatever the charge.
        return 1;
    }

    @Override
    public boolean usesHeldMountedRangedAttack() {
        return true;
    }

    @Override
    public boolean usesInstantMountedPrimaryAttack() {
        return false;
    }

    /** Holding the ranged input keeps the fire stream open; releasing it closes the stream. */
    @Override
    public boolean usesContinuousMountedFire() {
        return true;
    }

    @Override
    public int getMountedRangedChargeTicks() {
        // -1 reports that this species never uses a charge timer.
        return -1;
    }

    @Override
    public boolean tryStartMountedRangedAttack(class_3222 rider) {
        // Both start overloads refuse. This class starts and keeps the mounted stream in
        // trySetMountedRangedCharge.
        return false;
    }

    @Override
    public boolean tryStartMountedRangedAttack(
            class_3222 rider,
            @Nullable DragonFlightInput authoritativeInput
    ) {
        return false;
    }

    @Override
    public boolean trySetMountedRangedCharge(
            class_3222 rider,
            boolean keyHeld,
            boolean startRequested,
            @Nullable DragonFlightInput authoritativeInput
    ) {
        // Only the server side (field_9236 false) runs the hold. A null rider is refused before
        // any state changes.
        if (method_37908().field_9236 || rider == null) {
            return false;
        }
        // A release only counts for the rider who owns the hold. Any other rider's release returns
        // false and leaves the stream burning.
        if (!keyHeld) {
            if (!fireHold.ownedBy(rider.method_5667())) {
                return false;
            }
            stopFireBreath();
            return true;
        }
        // Either gate failing refuses the press without touching the hold, so a stream that is
        // already running is left for tickFireBreath to stop on its own checks.
        if (!canBeginMountedPlasma(rider) || !canBreatheFire()) {
            return false;
        }
        class_243 look = mountedAuthoritativeLook(rider, authoritativeInput);
        // An aim vector rejected by the shared mounted aim rule starts nothing.
        if (!NightFuryMountedPlasmaRules.hasValidAim(
                look.field_1352,
                look.field_1351,
                look.field_1350
        )) {
            return false;
        }
        // The hold may decline the refresh, for example when it belongs to another source. In that
        // case the aim and presentation are left as they are.
        if (!fireHold.refreshMounted(rider.method_5667(), method_37908().method_8510())) {
            return false;
        }
        // The autonomous and crowd fields are cleared so tickFireBreath takes the mounted branch
        // and follows the rider's look instead of a creature.
        fireBreathAimPoint = mountedRangedAimPoint(look.method_1029());
        fireBreathTarget = null;
        fireBreathCrowdPrimary = null;
        fireBreathCrowdBurst = false;
        fireBreathCrowdReleased = false;
        ensureFireBreathPresentation();
        return true;
    }

    @Override
    protected boolean isMountedRangedAttackTurning() {
        // A mounted dragon on the ground also counts as turning while a mounted hold exists, the
        // ray is emitted, or the FIRE action is showing. Mounted flight is excluded.
        return super.isMountedRangedAttackTurning()
                || method_5782()
                && !isMountedFlightActive()
                && (fireHold.mounted() || isBreathingFire() || getNadderAction() == NadderAction.FIRE);
    }

    @Override
    public boolean usesMountedSecondaryRangedAttack() {
        return true;
    }

    @Override
    protected class_1352 createAutonomousAerialCombatGoal() {
        return new DeadlyNadderCombatGoal(this);
    }

    public static boolean checkSpawnRules(
            class_1299<? extends class_1429> type,
            class_1936 level,
            class_3730 spawnType,
            class_2338 position,
            class_5819 random
    ) {
        // Spawn positions must lie inside the profile's altitude band. The support block below
        // must be solid with no fluid. The spawn block and the one above must be empty with no
        // fluid. Any spawn type that passes class_3730.method_54987 skips the light-level test,
        // and the others need a method_22335 value above 8.
        class_2338 supportPosition = position.method_10074();
        class_2680 groundState = level.method_8320(supportPosition);
        StrikeDragonSpeciesProfile.Spawn spawn = StrikeDragonSpeciesProfile.DEADLY_NADDER.spawn();
        return position.method_10264() >= spawn.minimumAltitude()
                && position.method_10264() <= spawn.maximumAltitude()
                && (class_3730.method_54987(spawnType) || level.method_22335(position, 0) > 8)
                && groundState.method_26227().method_15769()
                && !groundState.method_26220(level, supportPosition).method_1110()
                && level.method_8316(position).method_15769()
                && level.method_8320(position).method_26220(level, position).method_1110()
                && level.method_8320(position.method_10084())
                .method_26220(level, position.method_10084()).method_1110();
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // Defaults point the ray along +Z with an upward normal and zero length. Clients therefore
        // have a usable vector before the first emitting tick writes real values.
        builder.method_56912(NADDER_ACTION, (byte) NadderAction.NONE.ordinal());
        builder.method_56912(NADDER_ACTION_SEQUENCE, 0);
        builder.method_56912(FIRE_BREATH_ACTIVE, false);
        builder.method_56912(FIRE_BREATH_DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.method_56912(FIRE_BREATH_LENGTH, 0.0F);
        builder.method_56912(FIRE_BREATH_IMPACT, false);
        builder.method_56912(FIRE_BREATH_NORMAL, new Vector3f(0.0F, 1.0F, 0.0F));
    }

    @Override
    public void method_5773() {
        // The stream is advanced after the inherited tick, and only on the server. Clients just
        // read the synced ray fields.
        super.method_5773();
        if (!method_37908().field_9236) {
            tickFireBreath();
        }
    }

    @Override
    protected void method_5958() {
        // The greater-than-zero guard keeps the counter from going below zero. The block is lifted
        // on the tick the counter reaches exactly zero.
        if (this.blockedCombatTargetTicks > 0 && --this.blockedCombatTargetTicks == 0) {
            this.blockedCombatTarget = null;
        }
        super.method_5958();
        // The second argument is true when something else takes over combat, when the dragon is
        // not alive, when its life stage forbids combat, or when the current target differs from
        // the one the tracker is following.
        encounterProgress.observeContext(
                getCommand(),
                hasSupersedingCombatActivity() || method_24345() || !method_5805()
                        || !DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                        || (method_5968() != null
                        && !method_5968().method_5667().equals(encounterProgress.targetId())),
                method_37908().method_8510()
        );
        // The action ends here when its duration runs out. It is NONE at that point and the
        // countdown stays at zero until another action starts.
        if (this.nadderActionTicks > 0 && --this.nadderActionTicks == 0) {
            setNadderAction(NadderAction.NONE);
        }
    }

    @Override
    protected boolean allowsAutonomousCombatTarget(class_1309 candidate) {
        // The deferred target is refused for autonomous combat until its countdown ends, in
        // addition to the inherited checks.
        return super.allowsAutonomousCombatTarget(candidate)
                && (blockedCombatTarget == null
                || !blockedCombatTarget.equals(candidate.method_5667()));
    }

    int beginAutonomousShotPresentation(
            DeadlyNadderRules.RangedShot shot,
            boolean grounded
    ) {
        // FIRE_BREATH shows FIRE. Any other attack shows the ground or flying spike action
        // depending on the grounded flag. The returned sequence is the token the combat goal keeps
        // to cancel or check this shot later.
        setNadderAction(
                shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH
                        ? NadderAction.FIRE
                        : grounded
                        ? NadderAction.SPIKE_GROUND
                        : NadderAction.SPIKE_FLYING
        );
        return this.method_5841().method_12789(NADDER_ACTION_SEQUENCE);
    }

    void cancelAutonomousShotPresentation(int ownedSequence) {
        // The stream is stopped only when it was started under this same token and is not held by
        // a rider, so a cancel from the goal never ends a rider's fire.
        if (fireBreathActionSequence == ownedSequence && !fireHold.mounted()) {
            stopFireBreath();
        }
        // The action is reset only if no newer action has replaced the one this token started.
        if (this.method_5841().method_12789(NADDER_ACTION_SEQUENCE)
                == ownedSequence) {
            setNadderAction(NadderAction.NONE);
        }
    }

    boolean isCurrentAutonomousShotPresentation(int ownedSequence) {
        NadderAction action = getNadderAction();
        // The token must still be current, and the action must be one of the three ranged actions.
        // A bite that reused the sequence therefore does not count.
        return this.method_5841().method_12789(NADDER_ACTION_SEQUENCE)
                == ownedSequence
                && (action == NadderAction.FIRE || action == NadderAction.SPIKE_GROUND
                || action == NadderAction.SPIKE_FLYING);
    }

    int autonomousShotPresentationSequence() {
        return this.method_5841().method_12789(NADDER_ACTION_SEQUENCE);
    }

    /**
     * The target is skipped for 100 ticks. If it is the current combat target, that target is
     * dropped now as well (compared by reference).
     */
    void deferUnreachableCombatTarget(class_1309 target) {
        this.blockedCombatTarget = target.method_5667();
        this.blockedCombatTargetTicks = 100;
        if (method_5968() == target) {
            method_5980(null);
        }
    }

    DeadlyNadderEncounterProgress encounterProgress() {
        return encounterProgress;
    }

    boolean hasSupersedingCombatActivity() {
        // True whenever any of these states should override autonomous combat. tickFireBreath
        // checks it every tick to end non-mounted streams.
        return method_5782()
                || isVisuallyDowned()
                || method_6479()
                || method_5816()
                || method_5771()
                || hasActiveNaturalTamingEncounter()
                || getBehavior() == DragonEntity.BehaviorState.FEEDING
                || getBehavior() == DragonEntity.BehaviorState.BONDING
                || isExclusiveTamingPresentationActive();
    }

    @Override
    protected void beginMountedBitePresentation() {
        // Stop any fire stream before the bite takes over the action clip.
        stopFireBreath();
        super.beginMountedBitePresentation();
        setNadderAction(NadderAction.BITE);
    }

    /**
     * SIT stops any stream first. stopFireBreath only resets a FIRE action it owns, so the second
     * check clears any action still left, including bites, spikes and a FIRE owned by another
     * sequence.
     */
    @Override
    public void setCommand(DragonCommand command) {
        super.setCommand(command);
        if (command == DragonCommand.SIT) {
            stopFireBreath();
        }
        if (command == DragonCommand.SIT && getNadderAction() != NadderAction.NONE) {
            setNadderAction(NadderAction.NONE);
        }
    }

    @Override
    public boolean method_6121(class_1297 target) {
        // Young stages that cannot fight refuse the attack before any action is shown.
        if (!DragonLifeStageRules.canUseCombat(getDragonLifeStage())) {
            return false;
        }
        // A ridden dragon bites whatever it is aimed at. An unridden one only bites living targets
        // that pass autonomous admission.
        if (!method_5782()
                && (!(target instanceof class_1309 livingTarget)
                || !canAdmitAutonomousCombatTarget(livingTarget))) {
            return false;
        }
        // BITE is shown before the inherited attack runs and is not withdrawn if that attack
        // fails.
        setNadderAction(NadderAction.BITE);
        return super.method_6121(target);
    }

    @Override
    public void method_7105(class_1309 target, float range) {
        // Every gate must pass: admission, a ranged-capable life stage, a living and visible
        // target, and method_5816 false for both the dragon and the target. A failed gate releases
        // nothing and leaves no action behind.
        if (!canAdmitAutonomousAerialCombat(target)
                || !DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || !target.method_5805()
                || !method_18395(target)
                || target.method_5816()
                || method_5816()) {
            return;
        }
        // The shot is chosen first because the aim origin and projectile speed depend on the
        // attack type. Nothing fires unless the lane check passes.
        DeadlyNadderRules.RangedShot shot = nextAutonomousShot(target);
        class_243 aim = predictedRangedAim(target, shot);
        if (hasSafeAutonomousShot(target, aim, shot)) {
            fireRangedShotAt(aim, shot);
        }
    }

    DeadlyNadderRules.RangedShot nextAutonomousShot(class_1309 target) {
        // The choice depends on the ranged sequence, the target's method_5753 flag, and how many
        // spine volleys have been released since the last breath.
        return DeadlyNadderRules.nextAutonomousRangedShot(
                rangedSequence,
                target.method_5753(),
                spineVolleysSinceFire
        );
    }

    class_243 predictedRangedAim(class_1309 target, DeadlyNadderRules.RangedShot shot) {
        // Without current aim knowledge there is no lead. The aim falls back to the known or held
        // position, raised by 0.8.
        if (!DragonCombatKnowledge.canAim(this, target)) {
            return DragonCombatKnowledge.positionOrHold(this, target).method_1031(0.0D, 0.8D, 0.0D);
        }
        class_243 targetVelocity = target.method_18798();
        class_243 aimPoint = target.method_5829().method_1005();
        // Spines lead from the tail locator and breath from the breath origin, so the intercept is
        // solved from the point the shot will actually leave.
        class_243 origin = shot.attack() == DeadlyNadderRules.RangedAttack.TAIL_SPINES
                ? getSpineOrigin()
                : getBreathOrigin();
        return NightFuryAerialIntercept.aim(
                origin,
                aimPoint,
                targetVelocity,
                shot.projectileSpeed(),
                8.0D
        );
    }

    boolean hasSafeAutonomousShot(class_1309 target, class_243 aimPoint, DeadlyNadderRules.RangedShot shot) {
        // The tick and aim are recorded before any rejection, so diagnostics show the last attempt
        // even when it failed.
        lastShotLaneTick = this.field_6012;
        lastShotLaneAim = aimPoint;
        if (!canAdmitAutonomousAerialCombat(target) || method_5722(target)) {
            return rejectShotLane("combat admission/alliance");
        }
        if (!DragonCombatKnowledge.canAim(this, target)) {
            return rejectShotLane("no current aim knowledge");
        }
        // Any target more than 30 blocks away is rejected, whatever the attack's own range.
        if (this.method_5739(target) > 30.0D) {
            return rejectShotLane("outside skirmish range");
        }
        if (shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH) {
            class_243 origin = getFireBreathOrigin();
            // The fire ray is measured from the tracked mouth origin, not from the static breath
            // origin. A target just inside the fire hold's range can therefore be rejected from
            // one pose and accepted from another.
            class_243 fireRay = aimPoint.method_1020(origin);
            double distance = fireRay.method_1033();
            if (distance > DeadlyNadderFireHold.RANGE) {
                return rejectShotLane("outside breath reach");
            }
            // The ray must fall within the head's tracking limits around the body attitude, so a
            // target behind the dragon is refused even when the line is clear.
            if (!DragonWeaponAimRules.canTrack(
                    spineBodyAttitude(),
                    new FlightVector(fireRay.field_1352, fireRay.field_1351, fireRay.field_1350),
                    52.0D,
                    32.0D
            )) {
                return rejectShotLane("fire ray outside head reach");
            }
            // Both the eye-to-mouth and the mouth-to-aim corridors must be clear.
            if (!clearShotSegment(target, method_33571(), getBreathOrigin())
                    || !clearShotSegment(target, origin, aimPoint)) {
                return rejectShotLane("fire corridor obstructed");
            }
            lastShotLaneReason = "clear fire lane";
            return true;
        }

        // Spines need three parallel lanes clear: the spine origin itself, and 0.24 of the scaled
        // right vector to each side. With a width scale and method_55693 value of 1, the lanes sit
        // 0.24 blocks left and right of centre.
        class_243 bank = spineBankRight();
        class_243 tailOrigin = getSpineOrigin();
        for (int index = -1; index <= 1; index++) {
            class_243 lane = tailOrigin.method_1019(bank.method_1021(index * 0.24D));
            if (!clearShotSegment(target, lane, aimPoint)) {
                return rejectShotLane("tail corridor obstructed");
            }
        }
        lastShotLaneReason = "clear spine lanes";
        return true;
    }

    /**
     * Records why the lane was refused and returns false so callers can return it directly.
     */
    private boolean rejectShotLane(String reason) {
        lastShotLaneReason = reason;
        return false;
    }

    String lastShotLaneReason() {
        return lastShotLaneReason;
    }

    String autonomousMouthConeDiagnostic(@Nullable class_243 aimPoint) {
        // Converts the ray into the body frame and reports angles there. A local vector of (1, 0,
        // 1) gives yaw 45 and pitch 0, and (0, 1, 1) gives yaw 0 and pitch 45.
        class_243 mouth = getBreathOrigin();
        if (aimPoint == null) {
            return "mouth=" + mouth + " noAim";
        }
        class_243 ray = aimPoint.method_1020(mouth);
        FlightVector local = spineBodyAttitude()
                .inverseRotate(new FlightVector(ray.field_1352, ray.field_1351, ray.field_1350));
        return "mouth=" + mouth
                + " yaw=" + Math.toDegrees(Math.atan2(local.x(), local.z()))
                + " pitch=" + Math.toDegrees(Math.atan2(local.y(), Math.hypot(local.x(), local.z())))
                + " range=" + ray.method_1033();
    }

    public String autonomousCombatDiagnostic() {
        // Reports the first goal entry that wraps a DeadlyNadderCombatGoal, or "unavailable" when
        // none is registered.
        String goal = this.field_6201.method_35115().stream()
                .filter(wrapped -> wrapped.method_19058() instanceof DeadlyNadderCombatGoal)
                .map(wrapped -> "running=" + wrapped.method_19056() + " "
                        + ((DeadlyNadderCombatGoal) wrapped.method_19058()).diagnostic())
                .findFirst()
                .orElse("unavailable");
        return "action=" + getNadderAction()
                + " sequence=" + rangedSequence
                + " spinesSinceFire=" + spineVolleysSinceFire
                + " lane=" + lastShotLaneReason
                + " laneTick=" + lastShotLaneTick
                + " laneAim=" + lastShotLaneAim
                + " goal={" + goal + "}"
                + " births=" + shotBirths;
    }

    /**
     * Diagnostic snapshot of a spawned projectile, its source body and the current target.
     */
    public record ShotBirthObservation(
            int entityTick,
            UUID projectile,
            String weapon,
            class_243 origin,
            class_243 velocity,
            class_243 aim,
            class_243 bodyPosition,
            class_243 bodyVelocity,
            float bodyYaw,
            float pitch,
            @Nullable UUID target,
            int targetEntityTick,
            @Nullable class_238 targetBody,
            @Nullable class_243 targetVelocity
    ) { }

    private void recordShotBirth(
            class_1297 projectile,
            String weapon,
            class_243 aim
    ) {
        // The target fields describe whatever the current combat target is at spawn time, which
        // may differ from the creature the shot was aimed at. With no target they are null, and
        // the tick is -1.
        class_1309 target = method_5968();
        shotBirths.addLast(new ShotBirthObservation(
                field_6012,
                projectile.method_5667(),
                weapon,
                projectile.method_19538(),
                projectile.method_18798(),
                aim,
                method_19538(),
                method_18798(),
                field_6283,
                method_36455(),
                target == null ? null : target.method_5667(),
                target == null ? -1 : target.field_6012,
                target == null ? null : target.method_5829(),
                target == null ? null : target.method_18798()));
        // Only the 12 newest observations are kept. Older ones are dropped from the front.
        while (shotBirths.size() > 12) {
            shotBirths.removeFirst();
        }
    }

    private boolean clearShotSegment(class_1309 target, class_243 origin, class_243 aimPoint) {
        // The first segment test is a method_17742 trace from origin to aimPoint. Any result type
        // other than field_1333 counts as blocked.
        class_239 hit = method_37908().method_17742(new class_3959(
                origin,
                aimPoint,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this
        ));
        if (hit.method_17783() != class_239.class_240.field_1333) {
            return false;
        }
        // Only living allies (per method_5722) near the segment are looked for. The target and the
        // dragon itself are excluded, so hitting the target never blocks its own lane.
        List<class_1309> intervening = method_37908().method_8390(
                class_1309.class,
                new class_238(origin, aimPoint).method_1014(0.4D),
                candidate -> candidate != this
                        && candidate != target
                        && candidate.method_5805()
                        && method_5722(candidate)
        );
        for (class_1309 candidate : intervening) {
            // Each ally body is widened by 0.3. The lane fails if the origin lies inside that box
            // or the segment crosses it.
            class_238 body = candidate.method_5829().method_1014(0.3D);
            if (body.method_1006(origin) || body.method_992(origin, aimPoint).isPresent()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void firePlasmaAt(class_243 aimPoint) {
        // The inherited plasma entry routes through the Nadder's ranged pattern.
        fireRangedShotAt(
                aimPoint,
                DeadlyNadderRules.nextRangedShot(rangedSequence, method_5782())
        );
    }

    /** Radius of the crowd fire burst around its impact point. */
    @Override
    protected double crowdBreathSafetyRadius() {
        // Squared to 4.0 in applyCrowdFireBurst for its distance test.
        return 2.0D;
    }

    @Override
    protected int beginCrowdBreathPresentation() {
        // Crowd breath shows FIRE and hands back the new sequence as its cancel token.
        setNadderAction(NadderAction.FIRE);
        return this.method_5841().method_12789(NADDER_ACTION_SEQUENCE);
    }

    @Override
    protected void cancelCrowdBreathPresentation(int sequence) {
        // The action is reset only if it is still FIRE under the caller's token.
        if (this.method_5841().method_12789(NADDER_ACTION_SEQUENCE)
                == sequence && getNadderAction() == NadderAction.FIRE) {
            setNadderAction(NadderAction.NONE);
        }
    }

    @Override
    protected void fireCrowdBreath(List<class_1309> attackers) {
        // An empty attacker list, a dragon that cannot breathe, or a ridden dragon (method_5782)
        // starts no burst.
        if (attackers.isEmpty() || !canBreatheFire() || method_5782()) {
            return;
        }
        fireHold.beginCrowdBurst(method_37908().method_8510());
        // The first attacker becomes the tracked creature. The combat target at this moment
        // becomes the reference against which tickFireBreath and the burst judge later victims as
        // attackers.
        fireBreathTarget = attackers.getFirst();
        fireBreathCrowdPrimary = this.method_5968();
        // The first aim is the centre of the attacker's body. tickFireBreath updates it each tick
        // from the same body.
        fireBreathAimPoint = fireBreathTarget.method_5829().method_1005();
        fireBreathCrowdBurst = true;
        fireBreathCrowdReleased = false;
        ensureFireBreathPresentation();
    }

    @Override
    protected void firePlasmaAt(class_243 aimPoint, float chargeStrength) {
        // chargeStrength is dropped because this species does not charge.
        firePlasmaAt(aimPoint);
    }

    @Override
    protected void fireMountedSecondaryRangedAttackAt(class_243 aimPoint) {
        // The mounted secondary input takes its shot from the mounted secondary pattern.
        fireRangedShotAt(
                aimPoint,
                DeadlyNadderRules.nextMountedSecondaryRangedShot(rangedSequence)
        );
    }

    void fireRangedShotAt(class_243 aimPoint, DeadlyNadderRules.RangedShot shot) {
        // Firing is refused on the client side (field_9236), while downed, or at a stage without
        // ranged attacks. The pattern position does not advance in that case.
        if (method_37908().field_9236 || isVisuallyDowned()
                || !DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())) {
            return;
        }
        // The pattern position and spine count update before dispatch. A breath that fireBreathAt
        // then refuses still counts as released.
        this.rangedSequence = shot.sequence();
        this.spineVolleysSinceFire = DeadlyNadderRules.spineVolleysAfterRelease(
                spineVolleysSinceFire,
                shot.attack()
        );
        switch (shot.attack()) {
            // Attack types other than these two fall through and release nothing.
            case FIRE_BREATH -> fireBreathAt(aimPoint);
            case TAIL_SPINES -> fireSpineVolleyAt(aimPoint);
            default -> {
            }
        }
    }

    @Override
    protected DragonMouthLocator.Profile mouthLocatorProfile() {
        return DragonMouthLocator.Profile.DEADLY_NADDER;
    }

    private void fireBreathAt(class_243 aimPoint) {
        // A ridden dragon never starts an autonomous stream. Mounted fire only starts through
        // trySetMountedRangedCharge.
        if (!canBreatheFire() || method_5782()) {
            return;
        }
        fireHold.beginAutonomous(method_37908().method_8510());
        fireBreathAimPoint = aimPoint;
        // The stream follows the current combat target, which may be null. In that case
        // tickFireBreath keeps the fixed aim point.
        fireBreathTarget = method_5968();
        fireBreathCrowdPrimary = null;
        fireBreathCrowdBurst = false;
        fireBreathCrowdReleased = false;
        ensureFireBreathPresentation();
    }

    @Override
    public boolean shouldUseProceduralHeadTracking() {
        // Adds procedural head tracking while an airborne dragon shows FIRE at a combat target and
        // nothing else overrides combat.
        return super.shouldUseProceduralHeadTracking()
                || getNadderAction() == NadderAction.FIRE
                && method_5968() != null
                && isAirbornePresentationActive()
                && !hasSupersedingCombatActivity();
    }

    @Override
    public class_243 firingAimDirection() {
        // Zero while no ray is emitted, including paused hold ticks.
        return isBreathingFire() ? getFireBreathDirection() : class_243.field_1353;
    }

    /** Whether the authoritative ray is currently emitted; paused hold ticks return false here. */
    public boolean isBreathingFire() {
        return this.field_6011.method_12789(FIRE_BREATH_ACTIVE);
    }

    public class_243 getFireBreathDirection() {
        // The replicated vector is wrapped fresh on each call, so callers can use it on either
        // side.
        return new class_243(this.field_6011.method_12789(FIRE_BREATH_DIRECTION));
    }

    public float getFireBreathLength() {
        return this.field_6011.method_12789(FIRE_BREATH_LENGTH);
    }

    public boolean isFireBreathImpact() {
        return this.field_6011.method_12789(FIRE_BREATH_IMPACT);
    }

    public class_243 getFireBreathImpactNormal() {
        return new class_243(this.field_6011.method_12789(FIRE_BREATH_NORMAL));
    }

    /** Mouth origin of the fire breath ray, following the body attitude and tracked head. */
    public class_243 getFireBreathOrigin() {
        // The pitch follows the same rule as spineBodyAttitude: -7 while method_5816 holds, the
        // body pitch clamped to ±52 when airborne and not hovering, and zero otherwise. Mounted
        // flight takes the rider-driven attitude instead.
        float sourcePitch = this.method_5816()
                ? -7.0F
                : this.isAirbornePresentationActive() && !isHoverPresentationActive()
                ? class_3532.method_15363(this.method_36455(), -52.0F, 52.0F)
                : 0.0F;
        FlightQuaternion bodyToWorld = isMountedFlightActive()
                ? mountedBodyToWorld(1.0F)
                : FlightQuaternion
                .fromHeadingDegrees(this.field_6283)
                .multiply(FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_RIGHT,
                        Math.toRadians(sourcePitch)
                ));
        // With head tracking, the mouth offset also turns by the wrapped difference between body
        // and head yaw and by the procedural head pitch. Without it, the offset follows the body
        // alone.
        boolean tracking = shouldUseProceduralHeadTracking();
        return getBreathOrigin().method_1019(DragonMouthLocator.worldOffsetFromMouth(
                DragonMouthLocator.Profile.DEADLY_NADDER,
                getDragonLifeStage(),
                bodyToWorld,
                tracking ? class_3532.method_15393(this.field_6283 - this.field_6241) : 0.0F,
                tracking ? proceduralHeadPitchDegrees(-method_36455()) : 0.0F,
                method_55693(),
                DragonMouthLocator.NADDER_FIRE_THROAT_MODEL_OFFSET
        ));
    }

    /** Whether a non-mounted fire hold is currently active. */
    boolean hasAutonomousFireBreath() {
        // Only a hold that is active now and not owned by a rider counts.
        return !fireHold.mounted()
                && fireHold.active(this.method_37908().method_8510());
    }

    private boolean canBreatheFire() {
        // Checked both when a stream starts and on every tick of it, so any of these states
        // arising mid-stream ends it at once.
        return method_5805()
                && !this.method_31481()
                && !isVisuallyDowned()
                && !isFireSuppressed()
                && DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                && !method_5816()
                && !method_5771()
                && !this.method_6479()
                && !isExclusiveTamingPresentationActive()
                && !isEatingPresentationActive()
                && this.getBehavior() != DragonEntity.BehaviorState.SLEEPING;
    }

    private void ensureFireBreathPresentation() {
        // ensureNadderAction keeps the same sequence when FIRE is already showing. The stored
        // token therefore survives repeated ensures during one stream.
        ensureNadderAction(NadderAction.FIRE);
        fireBreathActionSequence = this.method_5841().method_12789(NADDER_ACTION_SEQUENCE);
    }

    private void stopFireBreath() {
        // The hold and all tracking state are reset before the synced flags are cleared. Direction
        // and normal keep their last values, and the ray is hidden only by the length and active
        // flags.
        fireHold.stop();
        fireBreathTarget = null;
        fireBreathCrowdPrimary = null;
        fireBreathCrowdBurst = false;
        fireBreathCrowdReleased = false;
        this.field_6011.method_12778(FIRE_BREATH_ACTIVE, false);
        this.field_6011.method_12778(FIRE_BREATH_LENGTH, 0.0F);
        this.field_6011.method_12778(FIRE_BREATH_IMPACT, false);
        // The action returns to NONE only if FIRE is still showing under the stream's own token,
        // so a bite or spike that replaced it is kept.
        if (getNadderAction() == NadderAction.FIRE
                && fireBreathActionSequence == this.method_5841().method_12789(NADDER_ACTION_SEQUENCE)) {
            setNadderAction(NadderAction.NONE);
        }
        fireBreathActionSequence = Integer.MIN_VALUE;
    }

    private void tickFireBreath() {
        long now = method_37908().method_8510();
        // An expired hold, or a dragon that can no longer breathe, ends the stream before any
        // branch runs.
        if (!fireHold.active(now) || !canBreatheFire()) {
            stopFireBreath();
            return;
        }
        // In a mounted hold, the current passenger must still be a player who owns the hold and
        // may fire. Losing the rider or a switch to another player stops the stream.
        if (fireHold.mounted()) {
            if (!(method_31483()
                    instanceof class_3222 rider)
                    || !fireHold.ownedBy(rider.method_5667())
                    || !canBeginMountedPlasma(rider)) {
                stopFireBreath();
                return;
            }
            class_243 look = mountedAuthoritativeLook(rider);
            if (!NightFuryMountedPlasmaRules.hasValidAim(
                    look.field_1352,
                    look.field_1351,
                    look.field_1350
            )) {
                stopFireBreath();
                return;
            }
            // The body is turned toward the look first, and the new aim point is set, before the
            // alignment test below.
            turnMountedGroundShotHeading(look);
            fireBreathAimPoint = mountedRangedAimPoint(look.method_1029());
            // A grounded mounted dragon must face within the shot's yaw reach of the rider's look.
            // Mounted flight skips this test.
            if (!isMountedFlightActive()
                    && !DragonMountedGroundTravelRules.groundAttackAligned(
                    method_36454(),
                    look.field_1352,
                    look.field_1350,
                    mountedShotYawReach()
            )) {
                // Keep the hold but emit nothing until the body aligns with the rider's look again.
                fireHold.pauseEmission();
                this.field_6011.method_12778(FIRE_BREATH_ACTIVE, false);
                this.field_6011.method_12778(FIRE_BREATH_LENGTH, 0.0F);
                return;
            }
        } else if (hasSupersedingCombatActivity() || method_24345()
                || getCommand() == DragonCommand.SIT) {
            // Non-mounted streams stop as soon as anything overrides combat, or the dragon rests
            // or is told to sit.
            stopFireBreath();
            return;
        } else if (fireBreathTarget != null) {
            // The safety check below gets the shot the pattern gives for the current position,
            // with its mounted flag set to true.
            DeadlyNadderRules.RangedShot activeShot = DeadlyNadderRules.nextRangedShot(
                    rangedSequence,
                    true
            );
            // The aim moves to the centre of the tracked body on each tick, so the stream follows
            // a moving target.
            fireBreathAimPoint = fireBreathTarget.method_5829().method_1005();
            // A crowd burst stays valid while the tracked creature is still an attacker against
            // the recorded reference and the crowd safe-shot rule passes. Sustained fire requires
            // the creature to still be the combat target and to pass the full lane check again.
            boolean safe = fireBreathCrowdBurst
                    ? DragonCrowdCombat.isAttacker(this, fireBreathCrowdPrimary, fireBreathTarget)
                    && DragonCrowdCombat.hasSafeShot(
                    this,
                    fireBreathCrowdPrimary,
                    getBreathOrigin(),
                    fireBreathAimPoint,
                    crowdBreathSafetyRadius()
            )
                    : method_5968() == fireBreathTarget
                    && hasSafeAutonomousShot(fireBreathTarget, fireBreathAimPoint, activeShot);
            if (!fireBreathTarget.method_5805() || !safe) {
                stopFireBreath();
                return;
            }
        }
        // If anything replaced the FIRE action, such as a bite, a spike or the countdown running
        // out, the stream stops rather than burning without its clip.
        if (getNadderAction() != NadderAction.FIRE) {
            stopFireBreath();
            return;
        }
        // Refreshes the FIRE countdown without a new sequence, so the clip keeps playing as long
        // as the stream lasts.
        ensureFireBreathPresentation();
        class_243 origin = getFireBreathOrigin();
        class_243 direction = normalized(fireBreathAimPoint.method_1020(origin));
        fireHold.emit(now);
        // The ray first runs the hold's current reach along the aim direction. The block, body and
        // boss tests below can only shorten it.
        class_243 end = origin.method_1019(direction.method_1021(fireHold.reach(now)));
        // A wall between the eye point and the mouth pauses emission without ending the hold. Fire
        // cannot start from a mouth pushed into a block.
        class_239 shooterMouthWall = method_37908().method_17742(new class_3959(
                method_33571(),
                getBreathOrigin(),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1347,
                this));
        if (shooterMouthWall.method_17783() != class_239.class_240.field_1333) {
            fireHold.pauseEmission();
            this.field_6011.method_12778(FIRE_BREATH_ACTIVE, false);
            this.field_6011.method_12778(FIRE_BREATH_LENGTH, 0.0F);
            return;
        }
        // The first block on the ray sets the end point and the surface normal. Without a hit, the
        // normal points back along the ray.
        class_3965 block = method_37908().method_17742(new class_3959(
                origin,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1347,
                this));
        boolean impact = block.method_17783() != class_239.class_240.field_1333;
        class_243 normal = impact
                ? class_243.method_24954(block.method_17780().method_10163())
                : direction.method_1021(-1.0D);
        if (impact) {
            end = block.method_17784();
        }
        class_1309 hit = null;
        class_1297 hitPart = null;
        // hitDistance holds the method_1025 measure from the origin. Each candidate below, and the
        // boss hit, must beat it to take over the end point, so only the nearest contact counts.
        double hitDistance = origin.method_1025(end);
        // Passengers, entities excluded by method_7325, and the boss and its hitbox parts are
        // skipped here. Candidates must map to a living victim through fireBreathVictim.
        for (class_1297 candidate : method_37908().method_8333(
                this,
                new class_238(origin, end).method_1014(0.3D),
                entity -> !method_5626(entity)
                        && !entity.method_7325()
                        && !(entity instanceof RedDeathEntity)
                        && !(entity instanceof RedDeathHitboxEntity)
                        && fireBreathVictim(entity) != null
                        && fireBreathVictim(entity).method_5805()
        )) {
            // Bodies are widened by 0.18. An origin already inside a body makes the contact the
            // origin itself.
            class_238 body = candidate.method_5829().method_1014(0.18D);
            class_243 contact = body.method_1006(origin)
                    ? origin
                    : body.method_992(origin, end).orElse(null);
            if (contact != null && origin.method_1025(contact) < hitDistance) {
                hitDistance = origin.method_1025(contact);
                end = contact;
                hit = fireBreathVictim(candidate);
                hitPart = candidate;
                normal = direction.method_1021(-1.0D);
                impact = true;
            }
        }
        // The Red Death is hit through its combat volume; the nearest hit wins.
        if (method_37908() instanceof class_3218 serverLevel) {
            // The boss is tested separately through its combat volume along the shortened ray. A
            // boss under island-readiness quarantine is passed through.
            RedDeathCombatVolume.Hit bossHit = RedDeathCombatVolume.firstHit(
                    serverLevel, origin, end, 0.0D
            );
            if (bossHit != null
                    && !bossHit.boss().isIslandReadinessQuarantined()
                    && bossHit.distanceSquared() < hitDistance) {
                end = bossHit.location();
                hit = bossHit.boss();
                hitPart = hit;
                normal = direction.method_1021(-1.0D);
                impact = true;
            }
        }
        // All four ray values are written before the active flag, so a client that sees the ray
        // active also has values from this tick.
        this.field_6011.method_12778(FIRE_BREATH_DIRECTION, direction.method_46409());
        this.field_6011.method_12778(FIRE_BREATH_LENGTH, (float) origin.method_1022(end));
        this.field_6011.method_12778(FIRE_BREATH_IMPACT, impact);
        this.field_6011.method_12778(FIRE_BREATH_NORMAL, normal.method_46409());
        this.field_6011.method_12778(FIRE_BREATH_ACTIVE, true);
        if (fireBreathCrowdBurst) {
            // A crowd burst does its damage once, on the first tick the ray lands on something.
            // Later ticks only keep drawing the ray until the hold ends.
            if (impact && !fireBreathCrowdReleased) {
                fireBreathCrowdReleased = true;
                applyCrowdFireBurst(end, direction, hitPart, hit);
            }
        } else if (hit != null
                && hitPart != null
                && !method_5722(hit)
                && this.method_18395(hit)
                && now >= nextFireDamage.getOrDefault(hit.method_5667(), Long.MIN_VALUE)) {
            nextFireDamage.put(hit.method_5667(), now + 10L);
            // Vitality is read before the damage so the advancement credit can compare health
            // before and after.
            float inheritedVitality = DragonCombatAdvancements.vitality(hit);
            if (hitPart.method_5643(method_48923().method_48812(this), 4.0F)) {
                DragonCombatAdvancements.nadderDamage(
                        hit,
                        inheritedVitality,
                        DragonShotCredit.capture(this),
                        "fire"
                );
                // Ignition and advancement credit only follow damage the part accepted.
                DragonDamageResistance.ignite(hit, 5.0F);
            }
        }
        // Every 20 entity ticks, entries whose allowed time lies more than 20 ticks in the past
        // are dropped, and the looping sound plays again.
        if (this.field_6012 % 20 == 0) {
            nextFireDamage.entrySet().removeIf(entry -> entry.getValue() < now - 20L);
            method_37908().method_8396(null, method_24515(), class_3417.field_14993, class_3419.field_15251,
                    0.65F, 1.15F);
        }
    }

    /** Burns up to eight attackers around the impact point that have a clear line from it. */
    private void applyCrowdFireBurst(
            class_243 impact,
            class_243 direction,
            @Nullable class_1297 directHit,
            @Nullable class_1309 directVictim
    ) {
        // If the creature struck directly is not an attacker, the whole burst is cancelled and
        // nobody nearby is burned.
        if (directVictim != null && !DragonCrowdCombat.isAttacker(this, fireBreathCrowdPrimary, directVictim)) {
            return;
        }
        // Line-of-sight traces start 0.01 back along the ray from the impact point, on the
        // dragon's side of the struck surface.
        class_243 rayStart = impact.method_1020(direction.method_1021(0.01D));
        double radiusSquared = crowdBreathSafetyRadius() * crowdBreathSafetyRadius();
        int affected = 0;
        // The direct victim is burned first, through the part that was struck, and counts toward
        // the cap.
        if (directHit != null && directVictim != null
                && DragonCrowdCombat.isAttacker(this, fireBreathCrowdPrimary, directVictim)) {
            damageCrowdFireVictim(directHit, directVictim);
            affected++;
        }
        // Nearby attackers within the 2.0 radius, measured from the impact point to their bodies,
        // are sorted nearest first. The cap of eight therefore keeps the closest. With a direct
        // victim, at most seven more are burned.
        for (class_1309 victim : method_37908().method_8390(
                class_1309.class,
                new class_238(impact, impact).method_1014(crowdBreathSafetyRadius()),
                entity -> entity != directVictim
                        && DragonCrowdCombat.isAttacker(this, fireBreathCrowdPrimary, entity)
                        && entity.method_5829().method_49271(impact) <= radiusSquared
        ).stream().sorted(Comparator.comparingDouble(
                (class_1309 entity) -> entity.method_5829().method_49271(impact))).toList()) {
            if (affected >= 8) {
                break;
            }
            class_239 clip = method_37908().method_17742(new class_3959(
                    rayStart,
                    victim.method_5829().method_1005(),
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1347,
                    this
            ));
            // An attacker behind a block from the impact point is skipped, and the skip does not
            // use up a slot.
            if (clip.method_17783() != class_239.class_240.field_1333) {
                continue;
            }
            damageCrowdFireVictim(victim, victim);
            affected++;
        }
    }

    private void damageCrowdFireVictim(class_1297 part, class_1309 victim) {
        float inheritedVitality = DragonCombatAdvancements.vitality(victim);
        // A burst hit does 11.0, against 4.0 for a sustained tick. Credit and five units of
        // ignition follow only accepted damage.
        if (part.method_5643(method_48923().method_48812(this), 11.0F)) {
            DragonCombatAdvancements.nadderDamage(
                    victim,
                    inheritedVitality,
                    DragonShotCredit.capture(this),
                    "fire"
            );
            DragonDamageResistance.ignite(victim, 5.0F);
        }
    }

    @Nullable
    private static class_1309 fireBreathVictim(class_1297 candidate) {
        // Living entities are their own victims. A boss hitbox part maps to its parent. Anything
        // else yields null and is filtered out.
        return candidate instanceof class_1309 living
                ? living
                : candidate instanceof RedDeathHitboxEntity part ? part.parent() : null;
    }

    private void fireSpineVolleyAt(class_243 aimPoint) {
        class_243 origin = getSpineOrigin();
        class_243 direction = normalized(aimPoint.method_1020(origin));
        // One projectile is released per volley, from the spine locator toward the aim.
        DeadlyNadderSpikeProjectile projectile = new DeadlyNadderSpikeProjectile(method_37908(), this, origin,
                direction);
        // The birth is recorded only if the level accepts the projectile. The spike action below
        // is shown either way.
        if (method_37908().method_8649(projectile)) {
            recordShotBirth(projectile, "spine", aimPoint);
        }
        ensureNadderAction(isAirbornePresentationActive() ? NadderAction.SPIKE_FLYING : NadderAction.SPIKE_GROUND);
    }

    /** Launch point of the tail spines, taken from the rig's spine locator and rotated with the body. */
    public class_243 getSpineOrigin() {
        // The rig's spine locator, lifted by 0.01, is rotated by the body attitude and scaled by
        // the life-stage width and method_55693.
        FlightVector side = DragonRigAssets
                .locatorBodyOffset(
                        DragonRigAssets.Species.DEADLY_NADDER,
                        "locator_spine"
                ).add(new FlightVector(0.0D, 0.01D, 0.0D));
        FlightVector off = spineBodyAttitude().rotate(side)
                .scale(getDragonLifeStage().renderWidthScale()
                        * method_55693());
        // The launch point drops a further 0.22 while method_5816 holds.
        return this.method_19538().method_1031(
                off.x(),
                off.y() + (this.method_5816() ? -0.22D : 0.0D),
                off.z()
        );
    }

    private FlightQuaternion spineBodyAttitude() {
        // Mounted flight uses the attitude from the flight telemetry. Other states build a heading
        // and pitch rotation matching getFireBreathOrigin.
        if (isMountedFlightActive()) {
            return getMountedFlightTelemetry().bodyToWorld();
        }
        double pitch = this.method_5816()
                ? -7.0D
                : isAirbornePresentationActive() && !isHoverPresentationActive()
                ? Math.clamp(method_36455(), -52.0F, 52.0F)
                : 0.0D;
        return FlightQuaternion
                .fromHeadingDegrees(this.field_6283)
                .multiply(FlightQuaternion
                        .fromAxisAngle(
                                FlightVector.BODY_RIGHT,
                                Math.toRadians(pitch)
                        ));
    }

    private class_243 spineBankRight() {
        // The body's right axis, scaled like the spine offset, so the three spine lanes widen for
        // larger dragons.
        FlightVector side = spineBodyAttitude()
                .right()
                .scale(getDragonLifeStage().renderWidthScale()
                        * method_55693());
        return new class_243(side.x(), side.y(), side.z());
    }

    @Override
    protected void beginMountedRangedAttackPresentation() {
        super.beginMountedRangedAttackPresentation();
        // The mounted fire presentation shows FIRE and keeps its sequence, so a later cancel only
        // clears its own action.
        setNadderAction(NadderAction.FIRE);
        mountedNadderActionSequence = this.method_5841()
                .method_12789(
                        NADDER_ACTION_SEQUENCE
                );
    }

    @Override
    protected void beginMountedSecondaryRangedAttackPresentation() {
        // A mounted flame and a spine volley must not overlap.
        stopFireBreath();
        super.beginMountedSecondaryRangedAttackPresentation();
        // The spike action depends on whether the dragon is airborne, and its sequence replaces
        // any earlier mounted token.
        setNadderAction(isAirbornePresentationActive()
                ? NadderAction.SPIKE_FLYING
                : NadderAction.SPIKE_GROUND);
        mountedNadderActionSequence = this.method_5841()
                .method_12789(
                        NADDER_ACTION_SEQUENCE
                );
    }

    @Override
    protected void cancelMountedRangedAttackPresentation() {
        super.cancelMountedRangedAttackPresentation();
        // Cancel clears the action only if the mounted presentation still owns it. The token is
        // always reset afterwards.
        if (this.method_5841().method_12789(NADDER_ACTION_SEQUENCE)
                == mountedNadderActionSequence) {
            setNadderAction(NadderAction.NONE);
        }
        mountedNadderActionSequence = Integer.MIN_VALUE;
    }


    @Override
    public String profileAppearanceSummary() {
        List<String> appearances = strikeProfile().presentation().appearances();
        // floorMod keeps the index in range when the identity hash is negative. A hash of -7 with
        // three appearances picks index 2.
        String appearance = appearances.get(Math.floorMod(
                profileAppearanceIdentityHash(),
                appearances.size()
        ));
        return appearance + " " + getDragonLifeStage().displayName();
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // Only the pattern position and spine count are saved. The hold, targets and encounter
        // progress last only while the entity is loaded.
        tag.method_10569("DeadlyNadderRangedSequence", this.rangedSequence);
        tag.method_10569("DeadlyNadderSpineVolleysSinceFire", this.spineVolleysSinceFire);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // Loading ends any stream and clears damage cooldowns and encounter progress before the
        // saved counters are read.
        stopFireBreath();
        nextFireDamage.clear();
        encounterProgress.clear();
        // A negative saved sequence becomes 0. A saved spine count is clamped to 0 through 2.
        this.rangedSequence = Math.max(0, tag.method_10550("DeadlyNadderRangedSequence"));
        this.spineVolleysSinceFire = tag.method_10545("DeadlyNadderSpineVolleysSinceFire")
                ? Math.clamp(tag.method_10550("DeadlyNadderSpineVolleysSinceFire"), 0, 2)
                // Saves without the field derive it from the ranged sequence.
                : this.rangedSequence % 3;
        this.blockedCombatTarget = null;
        this.blockedCombatTargetTicks = 0;
        this.mountedNadderActionSequence = Integer.MIN_VALUE;
        setNadderAction(NadderAction.NONE);
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> controllers) {
        // The inherited "main" controller is replaced by five layers: base movement, behavior,
        // action, idle accent and blink.
        controllers.remove("main");
        controllers.add(new AuthoredDragonAnimationController<>(
                this,
                "base",
                5,
                DragonRigAssets.Species.DEADLY_NADDER,
                this::baseAnimation
        ));
        controllers.add(new NightFuryAnimationController<>(this, "behavior", 3, this::behaviorAnimation));
        controllers.add(new NightFuryAnimationController<>(this, "action", 2, this::actionAnimation));
        controllers.add(new DragonAnimationController<>(this, "idle_accent", 2, this::idleAccentAnimation));
        controllers.add(new DragonAnimationController<>(this, "blink", 0, this::blinkAnimation));
    }

    private PlayState baseAnimation(AnimationState<DeadlyNadderEntity> state) {
        // Profile preview always shows the sitting clip at the stage cadence.
        if (isProfilePreviewMode()) {
            state.setControllerSpeed(getDragonLifeStage().animationCadence());
            return state.setAndContinue(SIT);
        }
        double cadence = getDragonLifeStage().animationCadence();
        state.setControllerSpeed(cadence);
        if (isVisuallyDowned()) {
            return state.setAndContinue(DOWNED);
        }
        // The base layer stops while an exclusive full-body action or a behavior route is playing,
        // so those clips own the whole body.
        if (this.exclusiveActionAnimationName() != null
                || selectBehaviorAnimationRoute() != NadderBehaviorAnimationRoute.STOP) {
            return PlayState.STOP;
        }
        boolean supported = hasSubstantialGroundSupport();
        if (getBehavior() == DragonEntity.BehaviorState.SLEEPING && supported) {
            return state.setAndContinue(SLEEP);
        }
        if (isMountedFlightActive()) {
            return mountedFlightAnimation(state, cadence);
        }
        // Outside mounted flight the remembered route returns to FLY, so the next mounted flight
        // starts choosing from FLY.
        lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
        if (this.method_5816()) {
            return state.setAndContinue(SWIM);
        }
        if (isDivePresentationActive()) {
            return state.setAndContinue(DIVE);
        }
        if (isHoverPresentationActive()) {
            return state.setAndContinue(HOVER);
        }
        if (isMountedRecoveryGlideActive()) {
            return state.setAndContinue(GLIDE);
        }
        if (isFlightPresentationActive()) {
            return state.setAndContinue(FLY);
        }
        // A ridden dragon sits when resting while mounted. An unridden one sits when method_24345
        // holds or it is told to sit. Ground support is required.
        if (DragonMountedGroundTravelRules.shouldPresentMountedSit(
                this.method_5782()
                        ? isMountedResting()
                        : method_24345() || getCommand() == DragonCommand.SIT,
                supported,
                false,
                false,
                this.method_5782()
                        && hasGroundAnimationMovement(state.isMoving())
        )) {
            return state.setAndContinue(SIT);
        }
        // Walking speeds the clip by distance and width scale so the feet match the ground
        // covered. Running keeps the stage cadence.
        if (hasGroundAnimationMovement(state.isMoving())) {
            boolean running = groundAnimationRunning();
            if (!running) {
                state.setControllerSpeed(DeadlyNadderRules.walkAnimationSpeed(
                        groundAnimationDistance(),
                        getDragonLifeStage().renderWidthScale()
                ));
            }
            return state.setAndContinue(running ? RUN : WALK);
        }
        return state.setAndContinue(baseIdleAnimation(supported));
    }

    /**
     * The base idle clip; it is the same whether or not the dragon has substantial support.
     */
    private Animation baseIdleAnimation(boolean supported) {
        return IDLE;
    }

    /**
     * Only a supported, unridden, still, target-free dragon with no action, taming inspection or
     * sit command may play the accent, and only while roaming, bondable or tamed.
     */
    private boolean canPlayCalmIdleAccent(boolean supported) {
        if (!supported
                || this.method_5782()
                || this.method_5816()
                || isFlightPresentationActive()
                || this.method_5968() != null
                || getNadderAction() != NadderAction.NONE
                || isExclusiveTamingPresentationActive()
                || isMealInspectionPresentationActive()
                || getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.INVITING
                || this.method_18798().method_37268() > 0.0025D
                || this.method_24345()
                || getCommand() == DragonCommand.SIT) {
            return false;
        }
        return switch (getBehavior()) {
            case ROAMING, BONDABLE, TAMED -> true;
            default -> false;
        };
    }

    private PlayState idleAccentAnimation(AnimationState<DeadlyNadderEntity> state) {
        // Motion, warning posture and every exclusive behavior suppress this rare body/eye overlay.
        boolean calmDwell = !isProfilePreviewMode()
                && !state.isMoving()
                && canPlayCalmIdleAccent(hasSubstantialGroundSupport())
                && DeadlyNadderAnimationRules.isYawnOverlayWindow(
                this.field_6012,
                this.method_5667().hashCode()
        );
        // Leaving the window clears the flag, so the next window restarts the yawn from its first
        // frame.
        if (!calmDwell) {
            yawnOverlayActive = false;
            return PlayState.STOP;
        }
        if (!yawnOverlayActive) {
            // Start the yawn from its first frame.
            state.resetCurrentAnimation();
        }
        yawnOverlayActive = true;
        // The yawn speed comes from the rig for the "yawn_overlay" clip with arguments 60 and 2.
        state.setControllerSpeed(DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.DEADLY_NADDER,
                "yawn_overlay",
                60,
                2
        ));
        return state.setAndContinue(YAWN);
    }

    private PlayState behaviorAnimation(AnimationState<DeadlyNadderEntity> state) {
        // Only a new route restarts the clip. Staying on OBSERVE or WARNING keeps the current loop
        // going.
        NadderBehaviorAnimationRoute route = selectBehaviorAnimationRoute();
        if (route == NadderBehaviorAnimationRoute.STOP) {
            lastBehaviorAnimationRoute = route;
            return PlayState.STOP;
        }
        if (route != lastBehaviorAnimationRoute) {
            state.resetCurrentAnimation();
        }
        lastBehaviorAnimationRoute = route;
        state.setControllerSpeed(getDragonLifeStage().animationCadence());
        return state.setAndContinue(switch (route) {
            case STOP -> throw new IllegalStateException("STOP was handled before clip selection");
            case OBSERVE -> OBSERVE;
            case WARNING -> WARNING;
        });
    }

    private NadderBehaviorAnimationRoute selectBehaviorAnimationRoute() {
        // Any taming, action, motion, flight or missing ground support returns STOP. The base
        // layer then takes over.
        if (isProfilePreviewMode()
                || isVisuallyDowned()
                || isExclusiveTamingPresentationActive()
                || isMealInspectionPresentationActive()
                || getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.INVITING
                || getNadderAction() != NadderAction.NONE
                || !(hasSubstantialGroundSupport()
                || hasWarningGroundPresentationSupport())
                || isFlightPresentationActive()
                || this.method_5816()
                || this.method_18798().method_37268() > 0.0025D) {
            return NadderBehaviorAnimationRoute.STOP;
        }
        // Observe and search share the observe clip, and warning and aggro share the warning hold.
        return switch (getBehavior()) {
            case OBSERVE, SEARCH -> NadderBehaviorAnimationRoute.OBSERVE;
            case WARNING, AGGRO -> NadderBehaviorAnimationRoute.WARNING;
            default -> NadderBehaviorAnimationRoute.STOP;
        };
    }

    private PlayState mountedFlightAnimation(AnimationState<DeadlyNadderEntity> state, double cadence) {
        // A new pose epoch means a fresh mounted flight pose. The route resets to FLY and the clip
        // restarts instead of blending from the old one.
        long poseEpoch = mountedFlightPoseEpoch();
        if (poseEpoch != mountedFlightAnimationPoseEpoch) {
            lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
            mountedFlightAnimationPoseEpoch = poseEpoch;
            state.resetCurrentAnimation();
        }
        DragonFlightTelemetry telemetry = boundedMountedFlightTelemetry();
        DragonSpeciesFlightAnimationRules.Route route = DragonSpeciesFlightAnimationRules.selectRoute(
                DragonSpeciesFlightAnimationRules.Species.DEADLY_NADDER,
                telemetry,
                lastMountedFlightAnimationRoute,
                isMountedRecoveryGlideActive()
        );
        // Blends last 14 during a recovery glide and 5 otherwise.
        state.getController().transitionLength(
                isMountedRecoveryGlideActive()
                        ? 14
                        : 5
        );
        lastMountedFlightAnimationRoute = route;
        // The flight cadence for the route and telemetry scales the stage cadence, and
        // reduced-motion settings are taken into account.
        state.setControllerSpeed(cadence * DragonSpeciesFlightAnimationRules.cadence(
                DragonSpeciesFlightAnimationRules.Species.DEADLY_NADDER,
                route,
                telemetry,
                DragonConfigValues.reducedMotion()
        ));
        return state.setAndContinue(switch (route) {
            case HOVER -> HOVER;
            case GLIDE -> GLIDE;
            case DIVE -> DIVE;
            case FLY -> FLY;
        });
    }

    @Override
    protected int eatingActionDurationTicks() {
        // Eating lasts 52 ticks, and the eat clip is scaled to fit it.
        return 52;
    }

    private PlayState actionAnimation(AnimationState<DeadlyNadderEntity> state) {
        if (isProfilePreviewMode() || isVisuallyDowned()) {
            return PlayState.STOP;
        }
        // An emitting ray takes priority over every other action clip and plays the looping hold
        // overlay at normal speed.
        if (isBreathingFire()) {
            state.getController().transitionLength(2);
            state.setControllerSpeed(1.0D);
            return state.setAndContinue(FIRE_HOLD_OVERLAY);
        }
        // The inspection only plays as a full-body clip, and only when no eating or bonding clip
        // is active.
        if (!isEatingPresentationActive()
                && !isBondingPresentationActive()
                && isMealInspectionPresentationActive()
                && exclusiveActionAnimationName() != null) {
            if (!presentingNaturalInspection) {
                // Start the inspection from its first frame.
                state.resetCurrentAnimation();
            }
            presentingNaturalInspection = true;
            state.getController().transitionLength(2);
            state.setControllerSpeed(1.0D);
            return state.setAndContinue(TAMING_INSPECT);
        }
        presentingNaturalInspection = false;
        boolean fullBody = exclusiveActionAnimationName() != null;
        if (isEatingPresentationActive() || isBondingPresentationActive()) {
            // Bonding has no overlay version, so it shows nothing unless the full-body path is
            // active.
            if (isBondingPresentationActive() && !fullBody) {
                return PlayState.STOP;
            }
            int inheritedSequence = actionPresentationSequence();
            // Restarting on each new inherited sequence means a second meal or bond replays from
            // the first frame.
            if (inheritedSequence != lastPresentedInheritedActionSequence) {
                // Restart the clip whenever a new inherited action begins.
                state.resetCurrentAnimation();
                lastPresentedInheritedActionSequence = inheritedSequence;
            }
            state.getController().transitionLength(0);
            String clip = isEatingPresentationActive()
                    ? fullBody ? "eat" : "eat_overlay"
                    : "taming_contact";
            int ticks = isEatingPresentationActive()
                    ? eatingActionDurationTicks()
                    : bondingActionDurationTicks();
            // Playback speed is set so the clip lasts exactly the eating or bonding duration.
            state.setControllerSpeed(DragonRigAssets.playbackSpeed(
                    DragonRigAssets.Species.DEADLY_NADDER,
                    clip,
                    ticks
            ));
            return state.setAndContinue(isEatingPresentationActive()
                    ? fullBody ? EAT : EAT_OVERLAY
                    : FINAL_BOND);
        }
        state.getController().transitionLength(2);
        NadderAction action = getNadderAction();
        if (action == NadderAction.NONE) {
            return PlayState.STOP;
        }
        int actionSequence = this.field_6011.method_12789(NADDER_ACTION_SEQUENCE);
        // A new sequence restarts the clip even when the same action repeats. A refresh by
        // ensureNadderAction keeps the sequence, so the clip continues.
        if (actionSequence != lastPresentedNadderActionSequence) {
            state.resetCurrentAnimation();
            lastPresentedNadderActionSequence = actionSequence;
        }
        // The full-body clip plays when the dragon is standing still on the ground. Otherwise the
        // overlay plays. Flying spikes only have an overlay.
        String clip = switch (action) {
            case NONE -> throw new IllegalStateException("No action was handled before clip selection");
            case BITE -> fullBody ? "bite" : "bite_overlay";
            case FIRE -> fullBody ? "fire" : "fire_overlay";
            case SPIKE_GROUND -> fullBody ? "spike_ground" : "spike_ground_overlay";
            case SPIKE_FLYING -> "spike_flying_overlay";
        };
        // The clip is sped up or slowed down to fit the action's tick duration, for example 22
        // ticks for FIRE and 14 for ground spikes.
        state.setControllerSpeed(DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.DEADLY_NADDER,
                clip,
                nadderActionDurationTicks(action),
                2
        ));
        return switch (action) {
            case NONE -> PlayState.STOP;
            case BITE -> state.setAndContinue(fullBody ? BITE : BITE_OVERLAY);
            case FIRE -> state.setAndContinue(fullBody ? FIRE : FIRE_OVERLAY);
            case SPIKE_GROUND -> state.setAndContinue(fullBody ? SPIKE_GROUND : SPIKE_GROUND_OVERLAY);
            case SPIKE_FLYING -> state.setAndContinue(SPIKE_FLYING);
        };
    }

    public boolean isGroundAttentionPresentationActive() {
        return hasSubstantialGroundSupport()
                && !isFlightPresentationActive()
                && !isExclusiveTamingPresentationActive()
                && getNaturalTamingPhase()
                != NaturalDragonTamingHost.Phase.INVITING
                && (getBehavior() == DragonEntity.BehaviorState.OBSERVE
                || getBehavior() == DragonEntity.BehaviorState.WARNING);
    }

    @Override
    public String exclusiveActionAnimationName() {
        // Full-body actions need a supported dragon that is not flying, not in a method_5816 state
        // and not breathing fire.
        if (isBreathingFire() || isFlightPresentationActive() || this.method_5816()
                || !hasSubstantialGroundSupport()) {
            return null;
        }
        if (isEatingPresentationActive()) {
            // Presenting eating records the tick here, in whichever side calls it. That starts the
            // after-meal inspection window.
            lastEatingPresentationTick = field_6012;
            return "animation.bda.deadly_nadder.eat";
        }
        if (isBondingPresentationActive()) {
            return "animation.bda.deadly_nadder.taming_contact";
        }
        if (isMealInspectionPresentationActive()) {
            return "animation.bda.deadly_nadder.taming_inspect";
        }
        // Moving faster than the threshold drops combat actions back to overlays, while eating,
        // bonding and inspection stay full-body.
        if (this.method_18798().method_37268() > 0.0025D) {
            return null;
        }
        return switch (getNadderAction()) {
            case NONE, SPIKE_FLYING -> null;
            case BITE -> "animation.bda.deadly_nadder.bite";
            case FIRE -> "animation.bda.deadly_nadder.fire";
            case SPIKE_GROUND -> "animation.bda.deadly_nadder.spike_ground";
        };
    }

    /**
     * Inspection shows during the inspecting phase, and for a few ticks after eating while the
     * dragon is calm and nearly still.
     */
    private boolean isMealInspectionPresentationActive() {
        NaturalDragonTamingHost.Phase phase = getNaturalTamingPhase();
        if (phase == NaturalDragonTamingHost.Phase.INSPECTING) {
            return true;
        }
        // With eating last shown at tick 100, the inspection can show on ticks 100 through 104, if
        // the phase is calm and the dragon is still, has no target and has no action.
        long afterEating = field_6012 - lastEatingPresentationTick;
        return lastEatingPresentationTick != Long.MIN_VALUE
                && afterEating >= 0L
                && afterEating <= 4L
                && (phase == NaturalDragonTamingHost.Phase.NONE
                || phase == NaturalDragonTamingHost.Phase.OFFERING
                || phase == NaturalDragonTamingHost.Phase.INTERESTED
                || phase == NaturalDragonTamingHost.Phase.EATING)
                && method_5968() == null
                && getNadderAction() == NadderAction.NONE
                && method_18798().method_37268() < 0.0001D
                && Math.abs(method_18798().field_1351) < 0.08D;
    }

    private PlayState blinkAnimation(AnimationState<DeadlyNadderEntity> state) {
        // Blinking stays off during preview, taming, downed states and the yawn.
        if (isProfilePreviewMode()
                || isExclusiveTamingPresentationActive()
                || isVisuallyDowned()
                // Blinks must not play under the yawn overlay.
                || yawnOverlayActive
                || !isBlinkingPresentationActive()) {
            return PlayState.STOP;
        }
        int sequence = blinkPresentationSequence();
        // Each new blink sequence restarts the blink from its first frame.
        if (sequence != lastPresentedBlinkSequence) {
            state.resetCurrentAnimation();
            lastPresentedBlinkSequence = sequence;
        }
        state.setControllerSpeed(getDragonLifeStage().animationCadence());
        return state.setAndContinue(BLINK);
    }

    private NadderAction getNadderAction() {
        // The synced byte is clamped to the enum's index range before use, so any value maps to a
        // valid action.
        return NadderAction.values()[class_3532.method_15340(
                this.field_6011.method_12789(NADDER_ACTION).byteValue(),
                0,
                NadderAction.values().length - 1
        )];
    }

    private void setNadderAction(NadderAction action) {
        if (action != NadderAction.NONE) {
            // Bump the sequence so clients restart the clip even when the same action repeats.
            this.field_6011.method_12778(
                    NADDER_ACTION_SEQUENCE,
                    this.field_6011.method_12789(NADDER_ACTION_SEQUENCE) + 1
            );
        }
        // NONE gets a duration of 0, so the countdown in method_5958 does not run until a real
        // action starts.
        this.field_6011.method_12778(NADDER_ACTION, (byte) action.ordinal());
        nadderActionTicks = nadderActionDurationTicks(action);
    }

    private void ensureNadderAction(NadderAction action) {
        // Asking for the same action again only restarts its timer, with no new sequence. Callers
        // holding the current token keep ownership.
        if (getNadderAction() != action) {
            setNadderAction(action);
        } else {
            nadderActionTicks = nadderActionDurationTicks(action);
        }
    }

    private static int nadderActionDurationTicks(NadderAction action) {
        // Action lengths in ticks. actionAnimation scales each clip to its length, and method_5958
        // ends the action when it runs out.
        return switch (action) {
            case NONE -> 0;
            case BITE -> 16;
            case FIRE -> 22;
            case SPIKE_GROUND -> 14;
            case SPIKE_FLYING -> 13;
        };
    }

    @Override
    protected String animationDiagnosticAction() {
        // Combines the inherited action and this species' action, omitting whichever is NONE. Both
        // present gives "base+action".
        String base = super.animationDiagnosticAction();
        String action = getNadderAction().name();
        if ("NONE".equals(base)) {
            return action;
        }
        if ("NONE".equals(action)) {
            return base;
        }
        return base + "+" + action;
    }

    private static Animation loop(String name) {
        // All clip names share the species animation prefix.
        return Animation.begin().thenLoop("animation.bda.deadly_nadder." + name);
    }

    private static Animation play(String name) {
        return Animation.begin().thenPlay("animation.bda.deadly_nadder." + name);
    }

    private static Animation playAndHold(String name) {
        return Animation.begin().thenPlayAndHold("animation.bda.deadly_nadder." + name);
    }

    private static class_243 normalized(class_243 value) {
        // A squared length below 1e-7 has no usable direction, so +Z is returned instead of
        // dividing by nearly zero.
        return value.method_1027() < 1.0E-7D ? new class_243(0.0D, 0.0D, 1.0D) : value.method_1029();
    }

    /**
     * getNadderAction indexes this enum by the synced byte, so the order of the constants defines
     * what each byte value means.
     */
    private enum NadderAction {
        NONE,
        BITE,
        FIRE,
        SPIKE_GROUND,
        SPIKE_FLYING
    }

    /**
     * STOP hands the body back to the base layer. The other two choose the behavior clip.
     */
    private enum NadderBehaviorAnimationRoute {
        STOP,
        OBSERVE,
        WARNING
    }
}
