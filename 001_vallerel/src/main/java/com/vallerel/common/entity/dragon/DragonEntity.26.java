package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471
        implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }

    private static final class_2940<class_1799> EATING_ITEM =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
    private static final class_2940<class_2338> TAMING_FOOD_BLOCK =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13324);
    private static final class_2940<Float> TAMING_FOOD_X =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TAMING_FOOD_Y =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TAMING_FOOD_Z =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> TAMING_PLAYER =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TAMING_PHASE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Long> TAMING_PHASE_START =
            class_2945.method_12791(DragonEntity.class, class_2943.field_39965);
    private static final class_2940<Integer> ACTION_SEQUENCE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> SUSPICION =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TRUST =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> BLINKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> BLINK_SEQUENCE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> AERIAL_ATTACKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    /**
     * Synced appearance identity, derived from the hatch seed; {@link Integer#MIN_VALUE} when
     * no hatch seed is set.
     */
    private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    private static final Animation OBSERVE = loop("observe");
    private static final Animation WARNING = loop("warning");
    private static final Animation BONDING = playAndHold("taming_contact");
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonTerritorialRetreatState territorialRetreat = new DragonTerritorialRetreatState();
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();
    @Nullable
    private UUID pendingInvitationPlayer;
    private int offeringInspectTicks;
    private int feedCooldownTicks;
    private int naturalRefusalTicks;
    private int tamingTicks;
    private int airborneDismountAssistTicks;
    private long hatchAppearanceSeed;
    private boolean hasHatchAppearanceSeed;
    private int autonomousTouchdownTick = Integer.MIN_VALUE;
    private boolean managedLandingRequested;
    private boolean autonomousRimRecoveryActive;
    private boolean pendingUnsupportedReloadRecovery;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID observedPlayer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
    private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);

    private NaturalTamingProgress.Species naturalTamingSpecies() {
        return strikeProfile() == StrikeDragonSpeciesProfile.DEADLY_NADDER
                ? NaturalTamingProgress.Species.DEADLY_NADDER
                : NaturalTamingProgress.Species.NIGHT_FURY;
    }

    private void ensureNaturalTamingFoodTarget() {
        if (!this.method_37908().field_9236 && !this.naturalTaming.hasNightFuryFoodTarget()) {
            // Runs on the server only, and only once while no food target exists; the random
            // argument is in 0 to 8.
            this.naturalTaming.initializeFoodTarget(this.naturalTamingSpecies(), this.field_5974.method_43048(9));
        }
    }

    private void tickNaturalTamingPresentation() {
        // A freshly tamed dragon keeps its friendly presentation for its first 100 ticks.
        if (this.method_6181()
                && this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.FRIENDLY
                && this.getTamingPhaseElapsedTicks() < 100) return;
        // Participant priority is bond, then invitation, then feeding, then the merely observed
        // player; the chosen phase below follows the same order.
        final var participant = this.pendingBondPlayer != null ? this.pendingBondPlayer
                : this.pendingInvitationPlayer != null ? this.pendingInvitationPlayer
                : this.pendingFeedPlayer != null ? this.pendingFeedPlayer : this.observedPlayer;
        final var player = participant == null ? null : this.method_37908().method_18470(participant);
        var phase = NaturalDragonTamingHost.Phase.NONE;
        // A tamed dragon only shows a taming phase while a bond or invitation is pending;
        // otherwise it shows NONE.
        if (player != null && (!this.method_6181() || this.pendingBondPlayer != null || this.pendingInvitationPlayer != null)) {
            if (this.pendingBondPlayer != null) {
                phase = NaturalDragonTamingHost.Phase.CONTACT;
            } else if (this.pendingInvitationPlayer != null) {
                phase = NaturalDragonTamingHost.Phase.INVITING;
            } else if (this.pendingFeedPlayer != null) {
                phase = switch (this.feedingPhase) {
                    case APPROACH -> this.offeringInspectTicks > 0
                            ? NaturalDragonTamingHost.Phase.INSPECTING
                            : NaturalDragonTamingHost.Phase.OFFERING;
                    case EATING -> NaturalDragonTamingHost.Phase.EATING;
                    case RETURNING -> NaturalDragonTamingHost.Phase.INTERESTED;
                    case NONE -> NaturalDragonTamingHost.Phase.NONE;
                };
            } else {
                // High suspicion keeps the dragon wary rather than interested.
                phase = this.isBondable()
                        ? NaturalDragonTamingHost.Phase.READY
                        : this.getSuspicion() >= 50.0F
                        ? NaturalDragonTamingHost.Phase.WARY
                        : this.naturalTaming.interested()
                        || this.acceptsWildOffering(player.method_6047())
                        ? NaturalDragonTamingHost.Phase.INTERESTED
                        : NaturalDragonTamingHost.Phase.WARY;
            }
        }
        // An active refusal forces WARY for its remaining ticks, overriding any phase chosen
        // above, and counts down one per tick.
        if (this.naturalRefusalTicks > 0) {
            this.naturalRefusalTicks--;
            phase = NaturalDragonTamingHost.Phase.WARY;
        }
        this.setNaturalTamingPresentation(player, phase);
    }

    private void setNaturalTamingPresentation(@Nullable class_1657 player,
            NaturalDragonTamingHost.Phase phase) {
        // -1 stands for no player; getTamingContactAnchor then finds no entity and falls back to
        // the breath origin.
        final var playerId = player == null ? -1 : player.method_5628();
        // Writes happen only when the phase or player changes, so TAMING_PHASE_START marks when
        // the current phase began and the "ready" feedback fires once per transition rather than
        // every tick.
        if (this.field_6011.method_12789(TAMING_PHASE) != phase.ordinal()
                || this.field_6011.method_12789(TAMING_PLAYER) != playerId) {
            this.field_6011.method_12778(TAMING_PLAYER, playerId);
            this.field_6011.method_12778(TAMING_PHASE, phase.ordinal());
            this.field_6011.method_12778(TAMING_PHASE_START, this.method_37908().method_8510());
            if (phase == NaturalDragonTamingHost.Phase.READY) {
                this.naturalTamingFeedback.send(player, "ready");
            }
        }
    }

    private void observeNaturalCalm(class_1657 player) {
        // Only the player currently taming this dragon can build calm.
        if (this.currentTamer != null && this.currentTamer.equals(player.method_5667())) {
            // Calm holds only when no feeding is pending or the dragon is already eating, no bond
            // is pending, there is no combat target, suspicion is below 40, and the player is
            // within 8 blocks and in sight.
            final var calm = (this.pendingFeedPlayer == null
                            || this.feedingPhase == NightFuryTamingRules.OfferingPhase.EATING)
                    && this.pendingBondPlayer == null && this.method_5968() == null
                    && this.getSuspicion() < 40.0F
                    && this.method_5739(player) <= 8.0F
                    && this.method_6057(player)
                    && !player.method_5624()
                    && !hasVisibleWeapon(player)
                    // The player has to stand nearly still while the dragon is on the ground.
                    && acceptedPlayerMovementSquared(player) < 0.01
                    && this.method_24828();
            // The calm result is recorded every tick it is evaluated, and trust is recomputed from
            // progress right after, so the synced TRUST value follows naturalTaming.
            this.naturalTaming.observeCalm(calm);
            this.setTrust(this.naturalTaming.trust(this.naturalTamingSpecies()));
        }
    }

    @Override
    public int getTamingEncounterPlayerId() {
        return this.field_6011.method_12789(TAMING_PLAYER);
    }

    @Override
    public NaturalDragonTamingHost.Phase getNaturalTamingPhase() {
        // The synced ordinal is clamped so an out-of-range value maps to the first or last phase
        // instead of throwing; reordering the Phase enum changes what synced ordinals mean.
        return NaturalDragonTamingHost.Phase.values()[Math.clamp(
                this.field_6011.method_12789(TAMING_PHASE), 0, NaturalDragonTamingHost.Phase.values().length - 1)];
    }
    @Override
    public int getTamingPhaseElapsedTicks() {
        // Clamped to [0, Integer.MAX_VALUE]; a phase start later than the world time reads as 0
        // and very long phases saturate rather than wrapping negative.
        return (int) Math.clamp(this.method_37908().method_8510()
                - this.field_6011.method_12789(TAMING_PHASE_START), 0L, Integer.MAX_VALUE);
    }
    @Override
    public float getTamingContactBlend(float partialTick) {
        if (this.getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.CONTACT) {
            return NaturalDragonTamingHost.super.getTamingContactBlend(partialTick);
        }
        return NaturalTamingInvitation.contactBlend(this.getTamingPhaseElapsedTicks() + partialTick);
    }
    @Override
    public float getTamingHandBlend(float partialTick) {
        return this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
                ? 1.0F : NaturalDragonTamingHost.super.getTamingHandBlend(partialTick);
    }
    @Override
    public class_243 getTamingContactAnchor(float partialTick) {
        final var encounterPlayer = this.method_37908().method_8469(this.getTamingEncounterPlayerId());
        return encounterPlayer instanceof class_1657 player
                ? NaturalTamingContact.handAnchor(player, partialTick)
                : this.getBreathOrigin();
    }
    /** Syncs the offering position as a block position plus fractional offsets. */
    private void syncTamingOfferingAnchor(class_243 anchor) {
        // Offsets are taken from the floored block, so each lies in [0, 1); for example x = -2.3
        // gives block -3 and offset 0.7, which avoids float precision loss at large coordinates.
        final var block = class_2338.method_49638(anchor);
        this.field_6011.method_12778(TAMING_FOOD_BLOCK, block);
        this.field_6011.method_12778(TAMING_FOOD_X, (float) (anchor.field_1352 - block.method_10263()));
        this.field_6011.method_12778(TAMING_FOOD_Y, (float) (anchor.field_1351 - block.method_10264()));
        this.field_6011.method_12778(TAMING_FOOD_Z, (float) (anchor.field_1350 - block.method_10260()));
    }
    @Override
    public class_243 getTamingOfferingAnchor(float partialTick) {
        // The offering position is rebuilt from the synced block plus the three fractional offsets
        // written by syncTamingOfferingAnchor, so both sides must change together.
        return class_243.method_24954(this.field_6011.method_12789(TAMING_FOOD_BLOCK)).method_1031(
                this.field_6011.method_12789(TAMING_FOOD_X),
                this.field_6011.method_12789(TAMING_FOOD_Y),
                this.field_6011.method_12789(TAMING_FOOD_Z));
    }

    public boolean hasActiveNaturalTamingEncounter() {
        // Wild aggression or any combat target ends the encounter, even with interactions pending.
        if (this.wildAggroPlayer != null || this.method_5968() != null) return false;
        // A pending invitation keeps the encounter active even for a tamed dragon.
        if (this.pendingInvitationPlayer != null) return true;
        if (this.method_6181()) return false;
        if (this.pendingFeedPlayer != null || this.pendingBondPlayer != null) return true;
        final var last = this.currentTamer == null
                ? null : this.method_37908().method_18470(this.currentTamer);
        // 576.0 is a squared distance, so the last tamer must stay within 24 blocks, alive, in
        // sight, and neither creative nor spectator.
        return last != null && last.method_5805() && !last.method_7337() && !last.method_7325()
                && this.method_5858(last) <= 576.0
                && this.method_6057(last);
    }

    /**
     * An encounter is committed once an interaction is pending, or while it is active and
     * at least one offering has been accepted.
     */
    private boolean hasCommittedNaturalTamingEncounter() {
        // Any pending interaction commits the encounter on its own; otherwise it needs both an
        // active encounter and at least one accepted offering.
        return this.pendingInvitationPlayer != null
                || this.pendingFeedPlayer != null || this.pendingBondPlayer != null
                || this.hasActiveNaturalTamingEncounter()
                        && this.naturalTaming.acceptedOfferings() > 0;
    }
    public int getNaturalAcceptedOfferings() { return this.naturalTaming.acceptedOfferings(); }
    public int getNaturalFoodTarget() { return this.naturalTaming.foodTarget(this.naturalTamingSpecies()); }
    public int getNaturalCalmTicks() { return this.naturalTaming.calmTicks(); }
    public float getSuspicion() { return this.field_6011.method_12789(SUSPICION); }
    public float getTrust() { return this.field_6011.method_12789(TRUST); }
    public int getFeedCooldownTicks() { return this.feedCooldownTicks; }
    public int getTamingTicks() { return this.tamingTicks; }
    public int getTamingTicksRemaining() {
        // Taming has an 1800-tick budget, counted only while a tamer is set; overshoot reports 0,
        // never a negative value.
        return this.currentTamer == null ? 0 : Math.max(0, 1800 - this.tamingTicks);
    }

    public boolean isEatingPresentationActive() {
        return this.getAction() == ActionState.EAT;
    }

    @Override
    public class_1799 getEatingItem() {
        // The synced item is returned only while the EAT action is active, so a stale stack stays
        // hidden between meals.
        return this.isEatingPresentationActive() ? this.field_6011.method_12789(EATING_ITEM) : class_1799.field_8037;
    }

    public boolean isBondingPresentationActive() {
        return this.getAction() == ActionState.BONDING;
    }

    protected final int actionPresentationSequence() {
        return this.field_6011.method_12789(ACTION_SEQUENCE);
    }

    protected final boolean isBlinkingPresentationActive() {
        return this.field_6011.method_12789(BLINKING);
    }

    protected final int blinkPresentationSequence() {
        return this.field_6011.method_12789(BLINK_SEQUENCE);
    }

    public boolean isExclusiveTamingPresentationActive() {
        return this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING
                || this.isEatingPresentationActive()
                || this.isBondingPresentationActive();
    }

    public String exclusiveActionAnimationName() {
        // Exclusive taming animations only play on supported ground, out of flight and water.
        if (this.isFlightPresentationActive() || this.method_5816() || !this.hasSubstantialGroundSupport()) return null;
        if (this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING) {
            return "animation.bda.nightfury.taming_inspect";
        }
        if (this.isEatingPresentationActive()) return "animation.bda.nightfury.eat";
        if (this.isBondingPresentationActive()) return "animation.bda.nightfury.taming_contact";
        return null;
    }

    @Nullable
    public UUID getCurrentTamerId() {
        return this.currentTamer;
    }

    public boolean isBondable() {
        // A tamed dragon cannot be bonded again.
        if (this.method_6181()) return false;
        // On the client, readiness comes from the synced taming phase.
        if (this.method_37908().field_9236) {
            return this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.READY
                    || this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING
                    || this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT;
        }
        // Server readiness needs species progress complete, trust at least 100 and suspicion below
        // 35, a stricter cut than the 40 used for calm.
        return this.naturalTaming.ready(this.naturalTamingSpecies())
                && this.getTrust() >= 100.0
                && this.getSuspicion() < 35.0F;
    }

    public String getTamingPhaseName() {
        if (this.pendingFeedPlayer != null) {
            return switch (this.feedingPhase) {
                case APPROACH -> "Walking to Offering";
                case EATING -> "Eating";
                case RETURNING -> "Walking Back";
                case NONE -> "Feeding Interaction";
            };
        }
        return switch (this.getBehavior()) {
            case ROAMING -> "Roaming";
            case OBSERVE -> "Observe";
            case WARNING -> "Warning";
            case SEARCH -> "Search";
            case AGGRO -> "Aggro";
            case FEEDING -> "Feeding Interaction";
            case BONDABLE -> "Bondable";
            case BONDING -> "Bonding";
            case TAMED -> "Tamed";
            case SLEEPING -> "Sleeping";
            // The legacy defeat behavior is reported as tamed.
            case RESERVED_LEGACY_DEFEAT -> "Tamed";
            case SITTING -> "Sitting";
        };
    }

    @Override
    public class_1321 profileEntity() {
        return this;
    }
    @Override
    public void prepareRecallJourney() {
        // Recall stops running movement goals and clears pending interactions, the combat
        // target, and autonomous flight state before the dragon follows again.
        this.field_6201.method_35115().stream()
                .filter(goal -> goal.method_19056()
                        && goal.method_6271().contains(class_1352.class_4134.field_18405))
                .forEach(class_1352::method_6270);
        // State is cleared before the command changes to FOLLOW so no leftover landing, boarding,
        // interaction or target carries into the recall.
        this.pendingUnsupportedReloadRecovery = false;
        this.airborneDismountAssistTicks = 0;
        this.managedLandingRequested = false;
        this.clearGroundBoarding();
        this.finishPendingInteraction();
        this.method_6477();
        this.endRivalWarning();
        this.territorialRetreat.clear();
        this.method_5980(null);
        this.aiFlightLeases.clear();
        this.autonomousNavigation.clear();
        this.setCommand(DragonCommand.FOLLOW);
        this.setAction(ActionState.NONE, 0);
        this.field_6011.method_12778(AERIAL_ATTACKING, false);
    }
    @Override
    public boolean supportsRecallFlight() {
        return this.canUseAutonomousFlight();
    }
    @Override
    public void beginRecallFlight() {
        // Species without autonomous flight skip this entirely and keep their ground state.
        if (!this.supportsRecallFlight()) return;
        this.method_24830(false);
        this.field_36331 = false;
        this.autonomousRimRecoveryActive = false;
        // Integer.MIN_VALUE marks no recorded touchdown, as in the field's initial value.
        this.autonomousTouchdownTick = Integer.MIN_VALUE;
        this.restoreFlightNavigation();
        this.setAiFlightActive(true);
        this.method_5875(true);
        // Fall distance is reset so the takeoff does not carry accumulated fall damage.
        this.field_6017 = 0.0F;
    }
    @Override
    @Nullable
    public class_243 recallLandingAt(int x, int z) {
        final var feet = this.landingFeetAt(x, z);
        // Returns null when no landing feet are found or the site is not safe to follow onto.
        return feet != null && this.isFollowSafeLandingSite(feet) ? this.landingTargetAt(feet) : null;
    }
    @Override
    public String profileSpeciesName() {
        return this.strikeProfile().identity().displayName();
    }
    @Override
    public DragonAnimationDiagnostics.EntityContext captureAnimationDiagnosticContext() {
        final var motion = this.method_18798();
        return new DragonAnimationDiagnostics.EntityContext(
                this.method_5667(),
                this.method_5628(),
                this.profileSpeciesName(),
                this.method_5477().getString(),
                this.mountedFlightPoseEpoch(),
                this.animationDiagnosticLocomotion(),
                this.getCommand().name(),
                this.animationDiagnosticAction(),
                this.isFlightPresentationActive(),
                this.hasSubstantialGroundSupport(),
                this.method_24828(),
                this.method_5740(),
                motion.method_37267(),
                motion.field_1351);
    }
    /** Action-controller subclasses may add their precise current animation here. */
    protected String animationDiagnosticAction() {
        return this.getAction().name();
    }
    /**
     * Coarse route class used for diagnostic aggregation.
     */
    protected String animationDiagnosticLocomotion() {
        if (this.isVisuallyDowned()) return "visually-downed";
        if (this.isMountedFlightActive()) return "mounted-flight";
        if (this.method_5816()) return "water";
        if (this.isFlightPresentationActive()) {
            return this.isAiFlightActive() ? "ai-flight" : "airborne-presentation";
        }
        return this.hasSubstantialGroundSupport()
                ? "supported-ground" : "unsupported-ground-route";
    }
    protected DragonBreedingRules.Species breedingSpecies() {
        return this.strikeProfile().identity().breedingSpecies();
    }

    @Override
    public DragonBreedingRules.Species dragonEggSpecies() {
        return this.breedingSpecies();
    }

    /**
     * Whether this dragon hatched with the given appearance seed.
     */
    @Override
    public boolean matchesHatchAppearanceSeed(long appearanceSeed) {
        return this.hasHatchAppearanceSeed && this.hatchAppearanceSeed == appearanceSeed;
    }

    private void restoreHatchAppearanceSeed(boolean present, long appearanceSeed) {
        this.hasHatchAppearanceSeed = present;
        // The seed is zeroed when absent; matchesHatchAppearanceSeed checks the presence flag
        // first, so absence never matches a stored zero.
        this.hatchAppearanceSeed = present ? appearanceSeed : 0L;
        // Integer.MIN_VALUE is the synced marker for no hatch seed.
        this.field_6011.method_12778(APPEARANCE_IDENTITY_HASH, present
                ? DragonAppearanceIdentity.fromHatchSeed(appearanceSeed)
                : Integer.MIN_VALUE);
    }

    @Override
    public void initializeHatchling(UUID owner, long appearanceSeed) {
        // A null owner is rejected before any state changes, so a failed call leaves the dragon
        // untouched.
        if (owner == null) {
            throw new IllegalArgumentException("A hatched dragon requires an owner");
        }
        // The hatchling is set up tamed with the given owner, unsaddled, following and without a
        // target, at the first life stage with its stage timer at 0.
        this.restoreHatchAppearanceSeed(true, appearanceSeed);
        this.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
        this.setDragonLifeStageTicks(0);
        this.method_6174(owner);
        this.method_6173(true, true);
        this.setSaddled(false);
        this.setCommand(DragonCommand.FOLLOW);
        this.method_5980(null);
    }
    @Override
    public int profileAppearanceIdentityHash() {
        return this.appearanceIdentityHash();
    }
    @Deprecated(forRemoval = false)
    protected int appearanceIdentityHash() {
        return DragonAppearanceIdentity.resolveSynced(
                this.field_6011.method_12789(APPEARANCE_IDENTITY_HASH), this.method_5667());
    }
    @Override
    public String profileAppearanceSummary() {
        final var stageName = this.getDragonLifeStage().displayName();
        // A name matching the Toothless skin rule overrides the hashed variant.
        if (NightFuryAppearanceRules.usesToothlessSkin(this.method_5477().getString())) {
            return "Toothless " + stageName;
        }
        final var variants = this.strikeProfile().presentation().appearances();
        // floorMod keeps the index in range for negative hashes, such as the MIN_VALUE marker; for
        // example, a hash of -7 with 3 variants picks index 2.
        return variants.get(Math.floorMod(this.profileAppearanceIdentityHash(), variants.size()))
                + " " + stageName;
    }

}
