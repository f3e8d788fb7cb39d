package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.advancement.BDAAdvancements;
import java.util.UUID;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

/**
 * Rideable, tameable Gronckle.
 */
public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603,
        DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);

    private final DragonTerritorialRetreatState territorialRetreat = new DragonTerritorialRetreatState();

    /** Natural taming trust progress. */
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();

    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();

    private static final class_2940<Byte> REST = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private final DragonMountedRest mountedRest = new DragonMountedRest();

    private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    /** Synced mounted flight state. */
    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    /** Whether mounted flight has committed to landing. */
    private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> SADDLED = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> COMMAND = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Byte> LIFE_STAGE = class_2945.method_12791(GronckleEntity.class,
            class_2943.field_13319);
    private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH = class_2945.method_12791(
            GronckleEntity.class, class_2943.field_13327);
    private int feedCooldownTicks;
    private int tamingSessionTicks;
    private int restTicks;
    private int mountedBiteCooldownTicks;
    private int mountedBoostRechargeDelayTicks;
    private int unsupportedAirTicks;
    private boolean recoveringPartialLandingContact;
    private boolean pendingUnsupportedReloadRecovery;

    /** Authoritative growth age; the vanilla age is derived from it. */
    private int dragonLifeStageTicks;
    private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
    /**
     * Appearance seed from hatching; without one the synced appearance identity is left unset.
     */
    private long hatchAppearanceSeed;
    private boolean hasHatchAppearanceSeed;

    private boolean profilePreviewMode;
    @Nullable
    private UUID currentTamer;
    private int naturalCombatInterruptionTicks;
    @Nullable
    private UUID ignoredCanceledFeedOffering;
    private int canceledOfferingRetryTicks;
    private int canceledOfferingItemCount;
    private boolean emergencyWaterEscapeActive;
    /** Landing target for a controlled descent; cleared when the command is no longer SIT. */
    @Nullable
    private class_243 controlledLandingHint;

    private enum Action { NONE, BITE, EAT, FIRE, BONDING }

    @Override
    public DragonLifeStage getDragonLifeStage() {
        DragonLifeStage[] stages = DragonLifeStage.values();
        // Clamp the synced byte into the enum range so an out-of-range value picks the nearest
        // stage instead of throwing; reading also refreshes the cached stage.
        DragonLifeStage stage = stages[class_3532.method_15340(
                (Byte) this.field_6011.method_12789(LIFE_STAGE), 0, stages.length - 1)];
        this.cachedLifeStage = stage;
        return stage;
    }

    @Override
    public void setDragonLifeStage(DragonLifeStage pStage) {
        if (pStage == null) throw new IllegalArgumentException("Dragon life stage cannot be null");
        // Capture the previous stage before the cache is overwritten; the transition check below
        // compares against it.
        DragonLifeStage previous = this.cachedLifeStage;
        this.cachedLifeStage = pStage;
        this.field_6011.method_12778(LIFE_STAGE, (byte) pStage.ordinal());
        // A stage change always restarts the stage clock, so callers that want a specific offset
        // must set the ticks afterwards.
        this.dragonLifeStageTicks = 0;
        // Juveniles get a negative vanilla age equal to the stage duration, so vanilla baby logic
        // sees them as young; adult stages store zero.
        super.method_5614(pStage.juvenile() ? -pStage.durationTicks() : 0);
        // Resize the hitbox for the new life stage.
        this.method_18382();
        // Attribute transitions run only on the server and only for a real stage change, so
        // setting the same stage again does not reapply them.
        if (!this.method_37908().field_9236 && previous != pStage) {
            DragonLifeStageAttributes.applyTransition(this, pStage);
        }
    }

    @Override
    public int getDragonLifeStageTicks() {
        return this.dragonLifeStageTicks;
    }

    @Override
    public void setDragonLifeStageTicks(int pTicks) {
        // Ticks are normalized against the current stage, so set the stage before the ticks when
        // both change.
        this.dragonLifeStageTicks = DragonLifeStageRules.normalizeTicks(this.getDragonLifeStage(), pTicks);
        // Only the server rewrites the vanilla age, and only for juvenile stages; adults keep
        // their zero age.
        if (!this.method_37908().field_9236 && this.getDragonLifeStage().juvenile()) {
            super.method_5614(DragonLifeStageRules.authoritativeVanillaAge(
                    this.getDragonLifeStage(), this.dragonLifeStageTicks, 0));
        }
    }

    /** Advance the life-stage age, grow into the next stage when it fits, and play feedback. */
    private void tickDragonLifeStage() {
        DragonLifeStageRules.Growth growth = DragonLifeStageRules.tick(this.getDragonLifeStage(), this.dragonLifeStageTicks);
        if (growth.changedStage()) {
            // If the grown hitbox would collide, hold the dragon one tick short of the stage end
            // so growth is retried on later ticks; for example, a 2400-tick stage is held at 2399.
            if (!this.canOccupyLifeStage(growth.stage())) {
                this.setDragonLifeStageTicks(Math.max(0, this.getDragonLifeStage().durationTicks() - 1));
                return;
            }
            this.setDragonLifeStage(growth.stage());
            // The advancement fires only when growth reaches a non-juvenile stage, not on each
            // juvenile step.
            if (!growth.stage().juvenile()) BDAAdvancements.grewUp(this);
            this.playGrowthFeedback();
        }
        else this.dragonLifeStageTicks = growth.stageTicks();
    }

    /** Require the stage's geometry to fit before publishing an automatic growth change. */
    private boolean canOccupyLifeStage(DragonLifeStage pStage) {
        net.minecraft.class_4048 dimensions = this.method_5864().method_18386()
                .method_19539(pStage.hitboxWidthScale(), pStage.hitboxHeightScale());
        // Tests the scaled dimensions at the current position against the world's collision space.
        return this.method_37908().method_8587(this, dimensions.method_30757(this.method_19538()));
    }

    /** Server-side growth feedback; clients observe the synced stage. */
    private void playGrowthFeedback() {
        if (this.method_37908() instanceof class_3218 level) {
            level.method_8396(null, this.method_24515(), class_3417.field_14709,
                    class_3419.field_15254, 0.8F, 0.9F);
            level.method_14199(class_2398.field_11211, this.method_23317(), this.method_23320(),
                    this.method_23321(), 18, this.method_17681() * 0.35, this.method_17682() * 0.3,
                    this.method_17681() * 0.35, 0.08);
        }
    }

    /**
     * Restore saved growth state and apply the loaded life-stage attributes.
     */
    private void restoreDragonLifeStage(DragonLifeStage pStage, int pStageTicks, int pLoadedAge, float pLoadedHealth) {
        this.cachedLifeStage = pStage;
        // Restoring writes the synced stage directly and skips the transition path, so loaded
        // health is not replaced by fresh-stage attributes.
        this.field_6011.method_12778(LIFE_STAGE, (byte) pStage.ordinal());
        this.dragonLifeStageTicks = DragonLifeStageRules.normalizeTicks(pStage, pStageTicks);
        // The saved vanilla age is passed in so the rules can reconcile it with the stage ticks on
        // load.
        super.method_5614(DragonLifeStageRules.authoritativeVanillaAge(pStage, this.dragonLifeStageTicks, pLoadedAge));
        this.method_18382();
        // Attributes are applied after the hitbox refresh, using the saved health.
        DragonLifeStageAttributes.applyLoaded(this, pStage, pLoadedHealth);
    }

    @Override
    public void method_7217(boolean pBaby) {
        // Vanilla baby toggling maps only to the first stage or the adult stage.
        this.setDragonLifeStage(pBaby ? DragonLifeStage.TINY_TOOTH : DragonLifeStage.BROAD_WING);
    }

    @Override
    public void method_5674(class_2940<?> pKey) {
        super.method_5674(pKey);
        // Clients rebuild the cached stage and hitbox when the synced stage arrives, keeping
        // dimensions in step with the server.
        if (LIFE_STAGE.equals(pKey)) {
            DragonLifeStage[] stages = DragonLifeStage.values();
            this.cachedLifeStage = stages[class_3532.method_15340(
                    (Byte) this.field_6011.method_12789(LIFE_STAGE), 0, stages.length - 1)];
            this.method_18382();
        }
        if (MOUNTED_FLIGHT_ACTIVE.equals(pKey)) {
            // Only the client resets local flight physics; the server keeps its own velocity.
            if (this.method_37908().field_9236) this.resetMountedFlightPhysics(this.method_18798());
            this.invalidateMountedFlightAnimationPresentation();
            // When neither mounted nor AI flight remains active, gravity-free flight is turned
            // off.
            if (!this.isMountedFlightActive()
                    && !(Boolean) this.field_6011.method_12789(AI_FLYING)) {
                this.method_5875(false);
            }
        }
    }

    @Override
    public net.minecraft.class_4048 method_55694(class_4050 pPose) {
        // The null check covers dimension queries made during construction, before field
        // initializers have run.
        DragonLifeStage stage = this.cachedLifeStage == null ? DragonLifeStage.BROAD_WING : this.cachedLifeStage;
        return super.method_55694(pPose).method_19539(stage.hitboxWidthScale(), stage.hitboxHeightScale());
    }

    @Override
    public void setProfilePreviewMode(boolean pPreviewMode) {
        this.profilePreviewMode = pPreviewMode;
        if (pPreviewMode) {
            // Preview mode forces sitting and zeroes motion so the entity stays still.
            this.setCommand(DragonCommand.SIT);
            this.method_24346(true);
            this.method_18799(class_243.field_1353);
        }
    }

    @Override
    public boolean isProfilePreviewMode() {
        return this.profilePreviewMode;
    }

    @Override
    public class_1321 profileEntity() {
        return this;
    }

    @Override
    public void prepareRecallJourney() {
        // Stops every running goal that holds the movement control flag so none of them fights the
        // recall route.
        this.field_6201.method_35115().stream()
                .filter(goal -> goal.method_19056()
                        && goal.method_6271().contains(class_1352.class_4134.field_18405))
                .forEach(class_1352::method_6270);
        this.pendingUnsupportedReloadRecovery = false;
        this.finishTamingInteraction();
        this.method_6477();
        this.endRivalWarning();
        this.territorialRetreat.clear();
        this.method_5980(null);
        this.cancelAutonomousRangedAttack();
        this.autonomousNavigation.clear();
        this.setCommand(DragonCommand.FOLLOW);
        // Recall takes to the air only when there is no landing support, no ordinary step and no
        // water underneath.
        if (!this.hasAutonomousLandingSupport() && !this.isOrdinaryGroundStep() && !this.method_5816()) {
            this.beginRecallFlight();
        }
    }

    @Override
    public boolean supportsRecallFlight() {
        return this.canUseAutonomousFlight();
    }

    @Override
    public void beginRecallFlight() {
        // Species that cannot use autonomous flight keep walking on recall.
        if (!this.supportsRecallFlight()) {
            return;
        }
        this.method_24830(false);
        this.field_36331 = false;
        this.recoveringPartialLandingContact = false;
        this.controlledLandingHint = null;
        // Ground and landing state is cleared first so the cruise phase does not immediately
        // register a landing.
        this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
    }

    @Override
    @Nullable
    public class_243 recallLandingAt(int pX, int pZ) {
        class_2338 probe = new class_2338(pX, this.method_24515().method_10264(), pZ);
        // Returns null for unloaded positions so the probe never forces chunk loading.
        if (!this.method_37908().method_22340(probe)) {
            return null;
        }
        net.minecraft.class_2338 feet = DragonLandingSurface.feetAt(this.method_37908(), pX, pZ);
        return this.isLandingSite(feet)
                ? new class_243(pX + 0.5, DragonLandingSurface.surfaceY(this.method_37908(), feet), pZ + 0.5)
                : null;
    }

    @Override
    public String profileSpeciesName() {
        return "Gronckle";
    }

    /** Snapshot the current state for animation diagnostics. */
    @Override
    public DragonAnimationDiagnostics.EntityContext captureAnimationDiagnosticContext() {
        class_243 motion = this.method_18798();
        return new DragonAnimationDiagnostics.EntityContext(this.method_5667(), this.method_5628(), this.profileSpeciesName(),
                this.method_5477().getString(), this.mountedFlightPoseEpoch(), this.animationDiagnosticLocomotion(),
                this.getCommand().name(), this.getAction().name() + "/" + this.getOfferingPhase().name(),
                this.isFlightPresentationActive(), this.hasSubstantialGroundSupport(), this.method_24828(),
                this.method_5740(), motion.method_37267(), motion.field_1351);
    }

    /** Locomotion category reported to animation diagnostics. */
    private String animationDiagnosticLocomotion() {
        if (this.isMountedFlightActive()) {
            return "mounted-flight";
        }
        if (this.method_5816()) {
            return "water";
        }
        if (this.isFlightPresentationActive()) {
            return "ai-flight/" + this.getFlightPhase().name();
        }
        return this.hasSubstantialGroundSupport() ? "supported-ground" : "unsupported-ground-route";
    }

    @Override
    public String profileAppearanceSummary() {
        return GronckleAppearanceRules.name(this.profileAppearanceIdentityHash()) + " "
                + this.getDragonLifeStage().displayName();
    }

    @Override
    public DragonBreedingRules.Species dragonEggSpecies() {
        return DragonBreedingRules.Species.GRONCKLE;
    }

    @Override
    public boolean matchesHatchAppearanceSeed(long pAppearanceSeed) {
        // The flag is required because a seed of zero is a valid value and cannot mean absent.
        return this.hasHatchAppearanceSeed && this.hatchAppearanceSeed == pAppearanceSeed;
    }

    private void restoreHatchAppearanceSeed(boolean pHasAppearanceSeed, long pAppearanceSeed) {
        this.hasHatchAppearanceSeed = pHasAppearanceSeed;
        this.hatchAppearanceSeed = pHasAppearanceSeed ? pAppearanceSeed : 0L;
        this.field_6011.method_12778(APPEARANCE_IDENTITY_HASH,
                pHasAppearanceSeed ? DragonAppearanceIdentity.fromHatchSeed(pAppearanceSeed) : Integer.MIN_VALUE);
    }

    @Override
    public void initializeHatchling(UUID pOwner, long pAppearanceSeed) {
        // Hatchlings always have an owner; a null owner is rejected before any state changes.
        if (pOwner == null) {
            throw new IllegalArgumentException("A hatched dragon requires an owner");
        }
        this.restoreHatchAppearanceSeed(true, pAppearanceSeed);
        // Set the stage before the ticks, because setting the stage resets the clock.
        this.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
        this.setDragonLifeStageTicks(0);
        this.method_6174(pOwner);
        this.method_6173(true, true);
        this.setSaddled(false);
        this.setCommand(DragonCommand.FOLLOW);
        this.method_5980(null);
    }

    @Override
    public int profileAppearanceIdentityHash() {
        return DragonAppearanceIdentity.resolveSynced(
                (Integer) this.field_6011.method_12789(APPEARANCE_IDENTITY_HASH), this.method_5667());
    }

    @Override
    public DragonCommand getCommand() {
        return DragonCommand.values()[class_3532.method_15340((Byte) this.field_6011.method_12789(COMMAND), 0, DragonCommand.values().length - 1)];
    }

    @Override
    public void setCommand(DragonCommand pCommand) {
        // A rider ordering SIT during mounted flight commits to landing; any other command clears
        // it.
        if (this.method_5782() && this.isMountedFlightActive()) {
            this.field_6011.method_12778(MOUNTED_LANDING_ACTIVE, pCommand == DragonCommand.SIT);
        }
        this.field_6011.method_12778(COMMAND, (byte) pCommand.ordinal());
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        this.method_6179(false);
        this.mountedRest.wake();
        // Mounted rest applies only to a ridden dragon ordered to sit while grounded, dry and not
        // in mounted flight.
        this.field_6011.method_12778(MOUNTED_RESTING,
                this.method_5782()
                        && pCommand == DragonCommand.SIT
                        && this.mountedRest.mount(this.hasAutonomousLandingSupport()
                        && !this.method_5816()
                        && !this.isMountedFlightActive()));
        // Only an unridden dragon sits on the ground.
        this.method_24346(!this.method_5782() && pCommand == DragonCommand.SIT);
        // A landing hint belongs only to SIT and is dropped on any other command.
        if (pCommand != DragonCommand.SIT) this.controlledLandingHint = null;
    }

    /** Enforce sitting safety whenever the dragon is ordered to sit. */
    @Override
    public void method_24346(boolean pOrderedToSit) {
        super.method_24346(pOrderedToSit);
        if (pOrderedToSit) this.enforceSittingSafety();
    }

    /** Drop targets and attacks, then settle on the ground or begin a controlled descent. */
    private void enforceSittingSafety() {
        this.method_5980(null);
        this.cancelAutonomousRangedAttack();
        // A ridden dragon keeps its rider's controls.
        if (this.method_5782()) {
            return;
        }
        // During a water escape the dragon keeps moving while it is still wet or lacks support, so
        // sitting does not strand it.
        if (this.emergencyWaterEscapeActive
                && (this.method_5816() || !this.hasAutonomousLandingSupport())) {
            return;
        }
        this.setAction(Action.NONE);
        this.method_6100(false);
        this.method_5728(false);
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        // Repeated check after the state resets; this returns early only if a rider has mounted
        // since the check above.
        if (this.method_5782()) {
            return;
        }

        if (this.hasAutonomousLandingSupport()) {
            this.method_5942().method_6340();
            this.method_5962().method_6239(this.method_23317(), this.method_23318(), this.method_23321(), 0.0);
            this.releaseAutonomousFlightOnGround();
            // Upward motion is removed but a fall continues, so the dragon settles rather than
            // hovering.
            this.method_18800(0.0, Math.min(0.0, this.method_18798().field_1351), 0.0);
        } else if (this.canUseManagedLanding() && (!(Boolean) this.field_6011.method_12789(AI_FLYING)
                || this.getFlightPhase() != GronckleFlightRules.FlightPhase.APPROACH
                && this.getFlightPhase() != GronckleFlightRules.FlightPhase.DESCEND)) {
            this.beginControlledDescent();
        }
    }

    @Override
    public boolean isSaddled() {
        return (Boolean) this.field_6011.method_12789(SADDLED);
    }

    @Override
    public void setSaddled(boolean pSaddled) {
        boolean wasSaddled = (Boolean) this.field_6011.method_12789(SADDLED);
        // A saddle is kept only at stages that allow riding; a request at other stages stores
        // false.
        boolean equipped = pSaddled && DragonLifeStageRules.canRideOrSaddle(this.getDragonLifeStage());
        this.field_6011.method_12778(SADDLED, equipped);
        // Only losing a saddle revokes riding, and only on the server.
        if (wasSaddled && !equipped && !this.method_37908().field_9236) {
            this.revokeMountedAuthorization(true);
        }
    }

    /** Remove every mounted authorization and hand the dragon back to autonomous movement. */
    private void revokeMountedAuthorization(boolean pEjectPassengers) {
        // Motion is sanitized before flight state is cleared, so a non-finite velocity is not
        // carried through the handoff.
        class_243 inheritedMotion = finiteMotion(this.method_18798());
        // Read every signal that decides the handoff before the mounted controls are cleared.
        boolean supported = this.hasAutonomousLandingSupport();
        boolean establishedAirborneOwner = this.isMountedFlightActive()
                || (Boolean) this.field_6011.method_12789(AI_FLYING)
                && this.getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED;
        boolean safeAirborneHandoff = DragonAirborneHandoffRules.shouldResumeMountedFlight(supported,
                this.method_5816(),
                this.method_5771(),
                establishedAirborneOwner,
                this.unsupportedAirTicks,
                this.mountedGroundClearance());
        this.cancelMountedRangedAttack();
        this.cancelAutonomousRangedAttack();
        this.mountedBiteCooldownTicks = 0;
        this.setAction(Action.NONE);
        this.method_5980(null);

        this.setMountedFlightActive(false);
        this.method_5875(false);
        this.method_6100(false);
        this.method_5728(false);
        // Passengers are ejected before the inherited motion is reapplied, so the dismount does
        // not cancel that motion.
        if (pEjectPassengers && this.method_5782()) this.method_5772();

        this.method_18799(inheritedMotion);
        // A managed descent is used for an established airborne handoff; supported dragons land,
        // and the rest simply drop autonomous flight.
        if (safeAirborneHandoff && this.canUseManagedLanding()) {
            this.beginControlledDescent();
        } else if (supported) {
            this.releaseAutonomousFlightOnGround();
        } else {
            this.clearAutonomousFlightWithoutLanding();
        }
    }

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        this.bolaRecovery.save(pTag);
        pTag.method_10582("DragonLifeStage", this.getDragonLifeStage().serializedName());
        pTag.method_10569("DragonLifeStageTicks", this.dragonLifeStageTicks);
        // The seed key is written only when a seed exists, matching the presence flag used on
        // restore.
        if (this.hasHatchAppearanceSeed) {
            pTag.method_10544("DragonHatchAppearanceSeed", this.hatchAppearanceSeed);
        }
        GronckleAppearanceRules.saveVariant(pTag, this.profileAppearanceIdentityHash());
        pTag.method_10548("GronckleSuspicion", this.getSuspicion());
        this.naturalTaming.save(pTag);
        pTag.method_10569("NaturalTamingInterruptionTicks", this.naturalCombatInterruptionTicks);
        class_2487 anchor = new class_2487();
        // The full-tick anchor position is saved as plain X, Y and Z doubles.
        class_243 offeringAnchor = this.getTamingOfferingAnchor(1.0F);
        anchor.method_10549("X", offeringAnchor.field_1352);
        anchor.method_10549("Y", offeringAnchor.field_1351);
        anchor.method_10549("Z", offeringAnchor.field_1350);
        pTag.method_10566("NaturalTamingFoodAnchor", anchor);
        pTag.method_10548("GronckleTrust", this.getTrust());
        if (this.currentTamer != null) pTag.method_25927("GronckleTamer", this.currentTamer);
        // The retry timer and item count are saved only together with the ignored offering id.
        if (this.ignoredCanceledFeedOffering != null) {
            pTag.method_25927("GronckleIgnoredCanceledOffering", this.ignoredCanceledFeedOffering);
            pTag.method_10569("GronckleCanceledOfferingRetry", this.canceledOfferingRetryTicks);
            pTag.method_10569("GronckleCanceledOfferingCount", this.canceledOfferingItemCount);
        }
        pTag.method_10569("GronckleFeedCooldown", this.feedCooldownTicks);
        pTag.method_10569("GronckleTamingSession", this.tamingSessionTicks);
        pTag.method_10556("GronckleSaddled", this.isSaddled());
        pTag.method_10569("GronckleFlightStamina", this.getMountedFlightStamina());
        pTag.method_10569("GronckleFlightStaminaMaximum", this.getMountedFlightMaximumStamina());
        pTag.method_10569("GronckleBoostRechargeDelay", this.mountedBoostRechargeDelayTicks);
        pTag.method_10582("GronckleCommand", this.getCommand().serializedName());
    }

}
