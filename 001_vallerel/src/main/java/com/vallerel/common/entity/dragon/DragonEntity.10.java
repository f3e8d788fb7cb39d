package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.item.TameStaffItem;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_5328;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

/**
 * Wild and tamed dragon entity that combines bola restraint, ground-support sampling, life-stage
 * flight limits and player interaction. Many states are kept in per-tick counters that other tick
 * code reads and decrements.
 */
public class DragonEntity extends class_1471
        implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();
    @Nullable
    private UUID pendingInvitationPlayer;
    private int naturalRefusalTicks;
    private static final class_2940<class_1799> EATING_ITEM =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
    private static final class_2940<Boolean> AERIAL_ATTACKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> BOLA_RESTRAINED =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private int autonomousAerialRecoveryTicks;
    private int tamingTicks;
    private int bolaRestraintTicks;
    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
    private int urgentFlightUntilTick;
    private int sleepTicks;
    private int wildSitTicks;
    private int unsupportedAirTicks;
    private int fireSuppressionTicks;
    private int waterBottleFireCooldownTicks;
    private int groundSupportPresentationTicks;
    private int substantialSupportCheckTick = Integer.MIN_VALUE;
    private boolean wildLandingRestPending;
    private boolean substantialSupportCached;
    private DragonGroundSupport.Snapshot physicalGroundSupport =
            new DragonGroundSupport.Snapshot(false, 0, 0.0D, 0.0D);
    private TouchdownObservation lastTouchdownObservation;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;

    /** Ground-support measurement snapshot recorded at a touchdown. */
    public record TouchdownObservation(
        long gameTime,
        int entityTick,
        boolean mounted,
        boolean belowCollision,
        boolean onGround,
        DragonGroundSupport.Snapshot support,
        float incomingPitch,
        boolean incomingNoGravity
    ) {}

    public enum BehaviorState { ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING }
    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }

    public boolean knockDownByBolas(@Nullable class_1309 thrower) {
        // Restraint is refused on the client, when dead, or when already restrained by either flag
        // source. bolaRecovery.begin must also accept the thrower before any state changes.
        if (method_37908().field_9236 || !method_5805() || isBolaRestrained()) return false;
        if (BdaDragonTargeting.isBolaRestrained(this)
                || !bolaRecovery.begin(thrower == null ? null : thrower.method_5667())) return false;
        if (thrower != null) awareness.noticeProjectileHit(this, thrower);
        endGroundEncounterPresentation();
        field_6011.method_12778(AERIAL_ATTACKING, false);
        setAiFlightActive(false);
        finishPendingInteraction();
        // Only a thrown bola from a real thrower resets wild taming progress.
        if (!method_6181() && thrower != null) {
            clearTamingDiagnostics();
            currentTamer = null;
            tamingTicks = 0;
            setTrust(0.0F);
        }
        cancelWildHunt();
        // Restraint lasts 160 ticks. tickBolaRestraint decrements it and clears BOLA_RESTRAINED
        // when it reaches zero.
        bolaRestraintTicks = 160;
        field_6011.method_12778(BOLA_RESTRAINED, true);
        setAction(ActionState.NONE, 0);
        method_5980(null);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_5875(false);
        class_243 motion = method_18798();
        // Horizontal motion is cut to 20%. When not on the ground, the vertical speed is forced to
        // at least 0.18 downward, so a restrained dragon cannot keep rising.
        method_18800(motion.field_1352 * 0.2D, method_24828() ? 0.0D : Math.min(motion.field_1351, -0.18D), motion.field_1350 * 0.2D);
        method_5772();
        return true;
    }

    @Override
    public DragonBolaRecovery bolaRecovery() {
        return bolaRecovery;
    }

    public void retaliateAfterBolas(class_1309 attacker) {
        // Retaliation applies only to a wild dragon that is not leashed, not downed, and facing an
        // attacker it may target and is not allied with.
        if (method_6181() || method_6139() != null || isVisuallyDowned() || !method_18395(attacker)
                || method_5722(attacker)) return;
        finishPendingInteraction();
        endGroundEncounterPresentation();
        sleepTicks = 0;
        wildSitTicks = 0;
        wildLandingRestPending = false;
        // A player attacker goes through the wild-aggro latch. Any other attacker clears the
        // remembered aggro player and is targeted directly.
        if (attacker instanceof class_1657 player) {
            latchWildAggro(player);
        } else {
            wildAggroPlayer = null;
            setBehavior(BehaviorState.AGGRO);
            method_5980(attacker);
        }
        method_6015(attacker);
        awareness.acknowledgeRetaliation(this);
        // Urgent flight stays allowed for 80 ticks after retaliation starts.
        urgentFlightUntilTick = field_6012 + 80;
        autonomousAerialRecoveryTicks = 0;
    }

    private void tickBolaRestraint() {
        endGroundEncounterPresentation();
        field_6011.method_12778(AERIAL_ATTACKING, false);
        setAiFlightActive(false);
        method_5980(null);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_5875(false);
        class_243 restrained = method_18798();
        // This applies every restrained tick with a gentler 0.12 downward minimum than the initial
        // knock-down.
        method_18800(restrained.field_1352 * 0.2D, method_24828() ? 0.0D : Math.min(restrained.field_1351, -0.12D), restrained.field_1350 * 0.2D);
        method_5772();
        // The hold is reapplied every tick until the counter runs out. Wild ground activity
        // resumes only when the dragon is untamed, on the ground and has no target.
        if (--bolaRestraintTicks > 0) return;
        bolaRestraintTicks = 0;
        field_6011.method_12778(BOLA_RESTRAINED, false);
        if (!method_6181() && method_24828() && method_5968() == null) beginWildGroundActivity();
    }


    private boolean hasStableGroundSupport() {
        if (method_24828()) return true;
        // While not on the ground, a short presentation window still counts as stable support,
        // unless AI flight is active or the downward speed passes 0.35.
        return !isAiFlightActive() && groundSupportPresentationTicks > 0 && method_18798().field_1351 > -0.35D;
    }


    protected final boolean hasWarningGroundPresentationSupport() {
        return getBehavior() == BehaviorState.WARNING
                && !isFlightPresentationActive()
                && hasStableGroundSupport();
    }

    protected final boolean hasSubstantialGroundSupport() {
        // The support measurement is cached per entity tick, so several callers in one tick share
        // one 25-sample scan. The check tick starts at Integer.MIN_VALUE so that the first call
        // always measures.
        if (substantialSupportCheckTick == field_6012) return substantialSupportCached;
        substantialSupportCheckTick = field_6012;
        class_238 box = method_5829();
        // The sample half-width grows with method_17681() but never drops below 0.40. For example,
        // a value of 2.0 gives 0.86, and 0.5 gives 0.40.
        double halfFootprint = Math.max(0.40D, method_17681() * 0.43D);
        boolean[] supportGrid = new boolean[25];
        int samples = 5;
        // This is a 5 by 5 grid across the footprint with lerp fractions 0, 0.25, 0.5, 0.75 and 1,
        // so the edges are sampled exactly. The cell index is xIndex * 5 + zIndex, which is the
        // layout DragonGroundSupport.measure receives.
        for (int xIndex = 0; xIndex < samples; xIndex++) {
            double sampleX = class_3532.method_16436(xIndex / (double) (samples - 1),
                    method_23317() - halfFootprint, method_23317() + halfFootprint);
            for (int zIndex = 0; zIndex < samples; zIndex++) {
                double sampleZ = class_3532.method_16436(zIndex / (double) (samples - 1),
                        method_23321() - halfFootprint, method_23321() + halfFootprint);
                supportGrid[xIndex * samples + zIndex] =
                        hasDrySupportAt(sampleX, box.field_1322, sampleZ);
            }
        }
        // The snapshot and the cached flag are replaced together, so physicalGroundSupport always
        // matches the value returned for this tick.
        physicalGroundSupport = DragonGroundSupport.measure(supportGrid);
        substantialSupportCached = physicalGroundSupport.stable();
        return substantialSupportCached;
    }

    /** Current 25-sample surface measurement backing {@link #hasSubstantialGroundSupport()}. */
    public final DragonGroundSupport.Snapshot physicalGroundSupport() {
        // Called for its side effect: it refreshes the snapshot at most once per tick before
        // returning it.
        hasSubstantialGroundSupport();
        return physicalGroundSupport;
    }

    /** Last recorded touchdown, or {@code null} before any touchdown was recorded. */
    @Nullable
    public final TouchdownObservation lastTouchdownObservation() {
        return lastTouchdownObservation;
    }

    private void recordTouchdown(boolean mounted) {
        lastTouchdownObservation = new TouchdownObservation(
                method_37908().method_8510(), field_6012, mounted, field_36331, method_24828(),
                physicalGroundSupport(), method_36455(), method_5740());
    }

    /**
     * The probe starts 0.08 below the feet so that a block the dragon stands exactly on is found.
     * A sample only counts if its block top lies from 0.24 below to 0.18 above the feet.
     */
    private boolean hasDrySupportAt(double sampleX, double feetY, double sampleZ) {
        class_2338 top = class_2338.method_49637(sampleX, feetY - 0.08D, sampleZ);
        // On a server level, a sample in a chunk the chunk manager does not return (coordinates
        // shifted by 4 bits) counts as no support, so measuring never relies on that chunk.
        if (method_37908() instanceof class_3218 serverLevel
                && serverLevel.method_14178().method_21730(top.method_10263() >> 4, top.method_10260() >> 4) == null) return false;
        // Any fluid at the probe block rejects the sample. Only fluid-free blocks at the probe and
        // one block lower can give support.
        if (!method_37908().method_22340(top) || !method_37908().method_8316(top).method_15769()) return false;
        for (int offset = 0; offset <= 1; offset++) {
            class_2338 supportPos = top.method_10087(offset);
            if (!method_37908().method_8316(supportPos).method_15769()) continue;
            class_265 collision = method_37908().method_8320(supportPos).method_26220(method_37908(), supportPos);
            // Each collision part is tested on its own, so partial shapes only support samples
            // that fall inside their own x/z bounds.
            for (class_238 part : collision.method_1090()) {
                double partTop = supportPos.method_10264() + part.field_1325;
                if (sampleX >= supportPos.method_10263() + part.field_1323
                        && sampleX <= supportPos.method_10263() + part.field_1320
                        && sampleZ >= supportPos.method_10260() + part.field_1321
                        && sampleZ <= supportPos.method_10260() + part.field_1324
                        && partTop >= feetY - 0.24D && partTop <= feetY + 0.18D) return true;
            }
        }
        return false;
    }

    private boolean isControlledGroundStep() {
        // A controlled step is ruled out while ridden, flying, after more than 16 unsupported air
        // ticks, or when falling faster than 0.90 per tick.
        if (method_5782() || isAiFlightActive() || method_5740() || unsupportedAirTicks > 16
                || method_18798().field_1351 < -0.90D) return false;
        double feetY = method_5829().field_1322;
        return hasDryStepSupportBelow(method_23317(), feetY, method_23321()) || hasShallowWaterStepBelow(feetY);
    }

    private boolean hasShallowWaterStepBelow(double feetY) {
        // Accepts only water up to 1.6 blocks deep that rests on a solid surface.
        boolean water = false;
        // The scan goes downward from the feet. For feetY 64.0 it checks y 63 and then y 62. An
        // unloaded position or a non-water fluid ends the check as unsupported.
        for (int y = class_3532.method_15357(feetY - 0.08D);
                y >= class_3532.method_15357(feetY - 1.60D); y--) {
            class_2338 pos = class_2338.method_49637(method_23317(), y, method_23321());
            if (!method_37908().method_22340(pos)) return false;
            class_3610 fluid = method_37908().method_8316(pos);
            if (!fluid.method_15769() && !fluid.method_15767(class_3486.field_15517)) return false;
            water |= fluid.method_15767(class_3486.field_15517);
            class_265 collision = method_37908().method_8320(pos).method_26220(method_37908(), pos);
            // The first solid block decides the result, and it passes only if water was seen above
            // it. Dry ground directly under the feet fails here and is left to the dry-step check.
            if (!collision.method_1110())
                return water && y + collision.method_1107().field_1325 >= feetY - 1.60D;
        }
        return false;
    }

    private boolean hasDryStepSupportBelow(double sampleX, double feetY, double sampleZ) {
        // The first solid block within 2.5 blocks below the feet decides; any fluid on the way rejects.
        for (int y = class_3532.method_15357(feetY - 0.08D);
                y >= class_3532.method_15357(feetY - 2.50D); y--) {
            class_2338 pos = class_2338.method_49637(sampleX, y, sampleZ);
            if (!method_37908().method_22340(pos) || !method_37908().method_8316(pos).method_15769())
                return false;
            class_265 collision = method_37908().method_8320(pos).method_26220(method_37908(), pos);
            if (!collision.method_1110()) {
                double supportTop = pos.method_10264() + collision.method_1107().field_1325;
                return supportTop >= feetY - 2.50D && supportTop <= feetY + 0.18D;
            }
        }
        return false;
    }


    private void settleUncontrolledAirborneState() {
        if (method_24828() || method_5816() || method_5782() || isVisuallyDowned() || isAiFlightActive()) return;
        method_5875(false);
        class_243 motion = method_18798();
        // A squared speed under 0.0025 means less than 0.05 blocks per tick. Such a hovering
        // dragon is given a 0.10 downward speed so it does not float.
        if (motion.method_1027() < 0.0025D) method_18800(motion.field_1352, -0.10D, motion.field_1350);
    }

    protected boolean canUseAutonomousFlight() { return DragonLifeStageRules.canFly(getDragonLifeStage()); }

    @Override protected boolean method_5818(class_1297 passenger) {
        return DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage()) && super.method_5818(passenger);
    }

    @Override public void method_5759(double x, double y, double z, float yaw, float pitch, int steps) {
        DragonClientRelocation.receive(this, x, y, z, yaw, pitch);
        super.method_5759(x, y, z, yaw, pitch, steps);
    }

    /**
     * Riding and saddles are stripped first, then mounted flight. Stages that can fly return
     * before the motion clamp.
     */
    private void enforceLifeStageFlightGate() {
        if (!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage()) && isSaddled())
            setSaddled(false);
        if (!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage()) && method_5782()) method_5772();
        if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) { clearMountedDepartureHop(); if (isMountedFlightActive()) setMountedFlightActive(false); }
        if (DragonLifeStageRules.canFly(getDragonLifeStage())) return;
        if (isMountedFlightActive()) setMountedFlightActive(false);
        if (isAiFlightActive()) { setAiFlightActive(false); method_5942().method_6340(); }
        method_5875(false);
        // Fall distance is reset so that the forced descent below adds no fall damage.
        field_6017 = 0.0F;
        class_243 motion = method_18798();
        // Non-finite motion is replaced before scaling, so NaN or infinite values cannot spread.
        if (!Double.isFinite(motion.field_1352) || !Double.isFinite(motion.field_1351)
                || !Double.isFinite(motion.field_1350)) motion = class_243.field_1353;
        // Horizontal speed decays to 92% each tick, and upward speed is never allowed.
        method_18800(motion.field_1352 * 0.92D, Math.min(motion.field_1351, 0.0D), motion.field_1350 * 0.92D);
    }

    private void holdStationaryPose() {
        // A tamed dragon told to sit, but lacking substantial dry support or flagged by
        // method_5816(), drops the sit pose instead of holding still.
        if (method_6181() && (getCommand() == DragonCommand.SIT || method_24345())
                && !DragonFollowRules.canEnterSitPose(hasSubstantialGroundSupport(),
                method_5816())) {
            method_24346(false);
            method_5875(false);
            return;
        }
        // On the server, the hold is skipped when autonomous navigation refuses it. The client
        // always applies the hold.
        if (!method_37908().field_9236 && !autonomousNavigation.holdPosition(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.IDLE)) return;
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_6100(false);
        method_5875(false);
        double fall = Math.min(method_18798().field_1351, 0.0D);
        // Keep a slight downward pull while a feeding or bonding interaction is pending.
        if (pendingBondPlayer != null || pendingFeedPlayer != null) fall = Math.min(fall, -0.01D);
        method_18800(0.0D, fall, 0.0D);
    }

    @Override public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!method_5805()) return class_1269.field_5814;
        // A dragon being recalled ignores all interaction.
        if (DragonRecallServerService.isRecalling(this)) return class_1269.field_5811;
        if (player.method_5998(hand).method_7909() instanceof TameStaffItem)
            return player.method_5998(hand).method_7920(player, this, hand);
        class_1799 stack = player.method_5998(hand);
        // On a Night Fury, using any item in the main hand cancels a pending invitation or bond
        // for that same player.
        if (!method_37908().field_9236 && hand == class_1268.field_5808 && !stack.method_7960()
                && strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                && (player.method_5667().equals(pendingInvitationPlayer) || player.method_5667().equals(pendingBondPlayer)))
            finishPendingInteraction();
        // Water bottles are handled before the owner checks, so owners and strangers both go
        // through the suppression rules.
        if (NightFuryFireSuppressionRules.isPlainWaterBottle(stack)) {
            if (!method_37908().field_9236)
                tryApplyWaterBottleFireSuppression(player, hand, stack);
            return class_1269.method_29236(method_37908().field_9236);
        }
        if (method_6181() && method_6171(player)) {
            if (stack.method_31574(class_1802.field_8529) || player.method_5715()) {
                if (player instanceof class_3222 profilePlayer)
                    DragonProfileServerService.openProfile(profilePlayer, this);
                return class_1269.method_29236(method_37908().field_9236);
            }
            // The saddle and the sound are consumed only when the server synchronization reports
            // success.
            if (DragonSaddleItem.isDragonSaddle(stack) && !isSaddled()
                    && DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())) {
                if (player instanceof class_3222 saddlePlayer
                        && DragonProfileServerService.synchronizeSaddleEquipment(saddlePlayer, this, true)) {
                    stack.method_57008(1, player);
                    method_37908().method_43129(null, this, class_3417.field_14704,
                            class_3419.field_15254, 1.0F, 1.0F);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            DragonBreedingRules.FeedOutcome feed = DragonBreedingRules.ownedFeed(breedingSpecies(),
                    method_6181(), method_6171(player), acceptsOwnedFood(stack),
                    DragonFoodRules.isBreedingFood(breedingSpecies(), stack),
                    DragonLifeStageRules.canBreed(getDragonLifeStage()), method_6482(),
                    DragonConfigValues.enableDragonBreeding());
            if (feed.accepted()) {
                // The eaten item is shown through EATING_ITEM. Love mode starts only when the
                // breeding outcome allows it.
                if (!method_37908().field_9236) {
                    field_6011.method_12778(EATING_ITEM, stack.method_46651(1));
                    stack.method_57008(feed.itemsConsumed(), player);
                    method_6025(8.0F);
                    setAction(ActionState.EAT, eatingActionDurationTicks());
                    if (feed.entersLove()) method_6480(player);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (DragonMountInteraction.canMount(player, hand) && canOwnerRide(player)) {
                if (!method_37908().field_9236) {
                    clearGroundBoarding();
                    if (player.method_5804(this)) prepareForOwnerMount();
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
        }
        if (DragonBreedingRules.shouldRejectUnownedFeed(method_6181(), method_6171(player),
                acceptsOwnedFood(stack))) return class_1269.field_5814;
        // The bond invitation needs the current tamer using the main hand, with no feeding or
        // bonding already pending.
        if (!method_6181() && canInfluenceWildNightFury(player) && pendingFeedPlayer == null
                && pendingBondPlayer == null && currentTamer != null && currentTamer.equals(player.method_5667())
                && hand == class_1268.field_5808) {
            NightFuryTamingRules.BondAttempt attempt = new NightFuryTamingRules.BondAttempt(stack.method_7960());
            if (isBondable() && !hasVisibleWeapon(player) && NaturalTamingContact.canContact(this, player)
                    && NightFuryTamingRules.canBond(getTrust(), getSuspicion(), attempt)) {
                if (!method_37908().field_9236) setTamingInvitation(player, true);
                return class_1269.method_29236(method_37908().field_9236);
            }
        }
        if (!method_6181() && hand == class_1268.field_5808 && !player.method_7337() && !player.method_7325()) {
            if (!method_37908().field_9236) {
                // Phase priority: any held item is judged as food first. An empty hand from a
                // non-tamer reports "other_player" before bond readiness is checked.
                String phase = !stack.method_7960() ? (acceptsWildOffering(stack) ? "offer_food" : "wrong_food")
                        : currentTamer != null && !currentTamer.equals(player.method_5667()) ? "other_player"
                        : isBondable() ? "come_to_head" : "wait_calmly";
                if (phase.equals("wrong_food")) {
                    // Wrong food makes the dragon wary for 40 refusal ticks.
                    naturalRefusalTicks = 40;
                    setNaturalTamingPresentation(player, NaturalDragonTamingHost.Phase.WARY);
                }
                naturalTamingFeedback.send(player, phase);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        return super.method_5992(player, hand);
    }

    private boolean tryApplyWaterBottleFireSuppression(
            class_1657 player,
            class_1268 hand,
            class_1799 stack
    ) {
        if (!NightFuryFireSuppressionRules.canApply(
                !method_37908().field_9236,
                method_5805() && !method_31481() && !isVisuallyDowned(),
                player.method_5805(),
                player.method_7325(),
                NightFuryFireSuppressionRules.isPlainWaterBottle(stack),
                fireSuppressionTicks,
                waterBottleFireCooldownTicks,
                DragonConfigValues.waterFireSuppressionTicks()
        )) {
            return false;
        }

        // Suppression and cooldown are both set before the plasma cancels and the bottle swap, so
        // a second use in the same tick fails canApply.
        fireSuppressionTicks = DragonConfigValues.waterFireSuppressionTicks();
        waterBottleFireCooldownTicks = DragonConfigValues.waterFireCooldownTicks();
        cancelMountedPlasmaCharge();
        cancelMountedPlasmaWindup();
        // The used bottle is exchanged for the new stack through class_5328.method_30012, and the
        // result is put back in the same hand.
        class_1799 remainder = class_5328.method_30012(
                stack,
                player,
                new class_1799(class_1802.field_8469)
        );
        player.method_6122(hand, remainder);
        method_37908().method_43129(
                null,
                this,
                class_3417.field_14826,
                class_3419.field_15248,
                1.0F,
                0.9F + field_5974.method_43057() * 0.2F
        );
        return true;
    }

    protected boolean isFireSuppressed() {
        return NightFuryFireSuppressionRules.isSuppressed(fireSuppressionTicks);
    }

}
