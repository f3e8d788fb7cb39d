package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    public enum BehaviorState { ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING }

    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private final NaturalTamingInvitation tamingInvitation = new NaturalTamingInvitation();
    @Nullable private UUID pendingInvitationPlayer;
    @Nullable private UUID refusedInvitationPlayer;
    @Nullable private NaturalTamingApproach.Destination invitationDestination;
    private final NaturalTamingContactAdmission invitationContactAdmission = new NaturalTamingContactAdmission();

    @Nullable private class_243 mealInteractionPosition;
    @Nullable private UUID mealInteractionPlayer;

    private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
    private static final class_2940<Boolean> AERIAL_ATTACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private float autonomousRollDegreesO;
    private int autonomousRollElapsed;
    private int autonomousRollDuration;
    private int autonomousRollCooldown;
    private class_243 autonomousRollDisplacement = class_243.field_1353;
    private int autonomousRollMotionTick = Integer.MIN_VALUE;
    private int autonomousRollAppliedTick = Integer.MIN_VALUE;
    private int autonomousRollInputTick = Integer.MIN_VALUE;
    private class_243 autonomousRollInputCorrection = class_243.field_1353;
    private class_243 autonomousRollPreparedStep = class_243.field_1353;
    private static final class_2940<Boolean> WATER_EXITING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> BOLA_RESTRAINED = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private int feedCooldownTicks;
    private final DragonNavigationProgress feedReturnProgress = new DragonNavigationProgress(80, 400);
    private boolean feedReturnRecoveryAttempted;

    private int rejectedFeedCooldownTicks;
    private final Set<UUID> rejectedFeedOfferings = new HashSet<>();
    private int searchTicks;
    private int playerMemoryTicks;
    private int tamingTicks;
    private boolean legacyDefeatDeathPending;
    private int bolaRestraintTicks;
    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
    private int wildAttentionTicks;
    private int wildAttentionCooldownTicks;
    private int wildHuntCooldownTicks;
    private int wildGroundActivityTicks;
    private int wildGroundHuntLockTicks;
    private int mountedBoostInputCooldownTicks;
    private int mountedBoostRechargeDelayTicks;
    private int mountedBarrelRollCooldownTicks;
    private int airborneDismountAssistTicks;
    private float mountedBankDegrees;
    private float mountedBankDegreesO;
    private float mountedBarrelRollProgressO;

    private int fireSuppressionTicks;
    private int dragonLifeStageTicks;
    private long hatchAppearanceSeed;
    private boolean hasHatchAppearanceSeed;

    private int waterBottleFireCooldownTicks;
    private int substantialSupportCheckTick = Integer.MIN_VALUE;

    private boolean suspicionFloorActive;
    private boolean managedLandingRequested;
    private boolean frameworkAiFlightActive;
    private boolean pendingUnsupportedReloadRecovery;
    @Nullable private UUID currentTamer;
    @Nullable private UUID wildAggroPlayer;
    private final DragonOwnershipCombatHandoff ownershipCombatHandoff = new DragonOwnershipCombatHandoff();
    @Nullable private UUID ignoredCanceledFeedOffering;
    private int ignoredCanceledFeedTicks;
    private int ignoredCanceledFeedCount;
    private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        // The food target is ensured before saving, so the naturally tamed state always writes a
        // valid target.
        ensureNaturalTamingFoodTarget();
        naturalTaming.save(pTag);
        bolaRecovery.save(pTag);
        pTag.method_10569("NightFuryBolaRestraintTicks", bolaRestraintTicks);
        pTag.method_10582("DragonLifeStage", getDragonLifeStage().serializedName());
        pTag.method_10569("DragonLifeStageTicks", dragonLifeStageTicks);
        if (hasHatchAppearanceSeed) {
            pTag.method_10544("DragonHatchAppearanceSeed", hatchAppearanceSeed);
        }
        if (legacyDefeatDeathPending) {
            pTag.method_10556("DragonLegacyDeathPending", true);
        }
        pTag.method_10569("NightFuryFireSuppressionTicks", fireSuppressionTicks);
        pTag.method_10569("NightFuryWaterBottleCooldownTicks", waterBottleFireCooldownTicks);
        // Wild and tamed dragons save separate field sets. Loading branches on the same tamed
        // check, so a key written in one branch is never read in the other.
        if (!method_6181()) {
            if (method_18410()) {
                pTag.method_10544("NightFuryRoamCenter", method_18412().method_10063());
            }
            pTag.method_10569("NightFuryHuntCooldown", wildHuntCooldownTicks);
            pTag.method_10569("NightFuryGroundActivity", wildGroundActivityTicks);
            pTag.method_10569("NightFuryGroundHuntLock", wildGroundHuntLockTicks);
            pTag.method_10548("NightFurySuspicion", getSuspicion());
            if (wildAggroPlayer != null) pTag.method_25927("NaturalTamingAggressor", wildAggroPlayer);
            class_2487 anchor = new class_2487();
            class_243 offeringAnchor = getTamingOfferingAnchor(1.0F);
            anchor.method_10549("X", offeringAnchor.field_1352);
            anchor.method_10549("Y", offeringAnchor.field_1351);
            anchor.method_10549("Z", offeringAnchor.field_1350);
            pTag.method_10566("NaturalTamingFoodAnchor", anchor);
            pTag.method_10548("NightFuryTrust", getTrust());
            pTag.method_10556("NightFurySuspicionFloor", suspicionFloorActive);
            if (currentTamer != null) pTag.method_25927("NightFuryTamer", currentTamer);
            pTag.method_10569("NightFuryTamingTicks", tamingTicks);
            pTag.method_10566("EatingVisualItem", ((class_1799) field_6011.method_12789(EATING_ITEM)).method_57375(method_56673()));
            pTag.method_10569("NightFuryFeedCooldown", feedCooldownTicks);
            pTag.method_10569("NightFuryRejectedFeedCooldown", rejectedFeedCooldownTicks);
            if (ignoredCanceledFeedOffering != null) {
                pTag.method_25927("NightFuryIgnoredCanceledOffering", ignoredCanceledFeedOffering);
                // The retry counter is clamped to 0..40 both on save and on load. The count is
                // kept at zero or above.
                pTag.method_10569("NightFuryCanceledOfferingRetry", class_3532.method_15340(ignoredCanceledFeedTicks, 0, 40));
                pTag.method_10569("NightFuryCanceledOfferingCount", Math.max(0, ignoredCanceledFeedCount));
            }
            savePendingTamingSession(pTag);
        } else {
            pTag.method_10556("NightFurySaddled", isSaddled());
            ownershipCombatHandoff.save(pTag);
            pTag.method_10569("NightFuryFlightStamina", getMountedFlightStamina());
            pTag.method_10569("NightFuryFlightStaminaMaximum", getMountedFlightMaximumStamina());
            pTag.method_10569("NightFuryBoostRechargeDelay", mountedBoostRechargeDelayTicks);
            pTag.method_10582("NightFuryCommand", getCommand().serializedName);
        }
    }

    @Override
    public void method_5749(class_2487 pTag) {
        super.method_5749(pTag);
        ownershipCombatHandoff.load(pTag);
        bolaRecovery.load(pTag);
        // Restraint ticks are clamped to 0..160. The synced BOLA_RESTRAINED flag is derived from
        // them, so the client sees a restraint only while ticks remain.
        bolaRestraintTicks = class_3532.method_15340(pTag.method_10550("NightFuryBolaRestraintTicks"), 0, 160);
        field_6011.method_12778(BOLA_RESTRAINED, bolaRestraintTicks > 0);
        // Flight, roll, bank and water-exit state does not survive a save. It is cleared on every
        // load before any branch-specific state is restored.
        resetTransientFlightStateAfterLoad();
        feedReturnProgress.reset();
        feedReturnRecoveryAttempted = false;
        ignoredCanceledFeedTicks = 0;
        ignoredCanceledFeedCount = 0;
        rejectedFeedOfferings.clear();

        // Age and health are captured before the life stage is restored. Restoring may change both
        // values, and the stage rules need the values as saved.
        int loadedAge = method_5618();
        float loadedHealth = method_6032();
        // Tag type 8 is a string. A missing or mistyped key passes null, and the stage is then
        // parsed using only the baby flag.
        DragonLifeStage lifeStage = DragonLifeStage.parse(
            pTag.method_10573("DragonLifeStage", 8) ? pTag.method_10558("DragonLifeStage") : null,
            method_6109()
        );
        restoreDragonLifeStage(
            lifeStage,
            pTag.method_10573("DragonLifeStageTicks", 3) ? pTag.method_10550("DragonLifeStageTicks") : 0,
            loadedAge,
            loadedHealth
        );
        // Tag type 4 is a long. The presence check is passed along so that a seed of 0 from a
        // missing key is not mistaken for a real seed.
        restoreHatchAppearanceSeed(
            pTag.method_10573("DragonHatchAppearanceSeed", 4),
            pTag.method_10537("DragonHatchAppearanceSeed")
        );
        // Flight stamina maximum always comes from the current config value, not from the save, so
        // a changed setting takes effect on the next load.
        int maximumFlightStamina = DragonConfigValues.boostMaximumStamina();
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM, maximumFlightStamina);
        // The defeated state used an older key, NightFuryDownedTicks. It is read here so that
        // older saves can still become a pending death or a bola restraint. Negative values count
        // as zero.
        int legacyDefeatTicks = pTag.method_10573("NightFuryDownedTicks", 3) ? Math.max(0, pTag.method_10550("NightFuryDownedTicks")) : 0;
        // A tamed dragon saved in the legacy defeated state dies once loaded.
        legacyDefeatDeathPending = method_6181() && (legacyDefeatTicks > 0 || pTag.method_10577("DragonLegacyDeathPending"));
        fireSuppressionTicks = NightFuryFireSuppressionRules.suppressionTicksOnLoad(
            pTag.method_10573("NightFuryFireSuppressionTicks", 3)
                ? pTag.method_10550("NightFuryFireSuppressionTicks") : 0,
            DragonConfigValues.waterFireSuppressionTicks()
        );
        waterBottleFireCooldownTicks = NightFuryFireSuppressionRules.cooldownTicksOnLoad(
            pTag.method_10573("NightFuryWaterBottleCooldownTicks", 3)
                ? pTag.method_10550("NightFuryWaterBottleCooldownTicks") : 0,
            DragonConfigValues.waterFireCooldownTicks()
        );
        naturalTaming.load(pTag);
        ensureNaturalTamingFoodTarget();

        if (!method_6181()) {
            // A wild dragon saved in the legacy defeated state is not killed. Its remaining defeat
            // ticks become a bola restraint, capped at the same 160 limit.
            if (legacyDefeatTicks > 0) {
                bolaRestraintTicks = Math.min(legacyDefeatTicks, 160);
                field_6011.method_12778(BOLA_RESTRAINED, bolaRestraintTicks > 0);
            }
            // The encounter is reset before the wild fields are read. Every value not restored
            // below therefore starts from the roaming defaults.
            resetWildEncounter();
            // If no center was saved, the current block position becomes the roam center. The roam
            // radius is always 192.
            class_2338 roamCenter = pTag.method_10573("NightFuryRoamCenter", 4) ? class_2338.method_10092(pTag.method_10537("NightFuryRoamCenter")) : method_24515();
            method_18408(roamCenter, 192);
            // A missing hunt cooldown gets a random value. nextInt(801) gives 0..800, so the
            // cooldown falls between 400 and 1200 ticks.
            wildHuntCooldownTicks = pTag.method_10573("NightFuryHuntCooldown", 3)
                ? Math.max(0, pTag.method_10550("NightFuryHuntCooldown")) : 400 + field_5974.method_43048(801);
            wildGroundActivityTicks = pTag.method_10573("NightFuryGroundActivity", 3)
                ? Math.max(0, pTag.method_10550("NightFuryGroundActivity"))
                : NightFuryBehaviorRules.groundActivityTicks(field_5974.method_43048(1201));
            wildGroundHuntLockTicks = pTag.method_10573("NightFuryGroundHuntLock", 3)
                ? Math.max(0, pTag.method_10550("NightFuryGroundHuntLock")) : 300;
            setSuspicion(pTag.method_10573("NightFurySuspicion", 5) ? pTag.method_10583("NightFurySuspicion") : 0.0F);
            setTrust(pTag.method_10573("NightFuryTrust", 5) ? pTag.method_10583("NightFuryTrust") : 0.0F);
            suspicionFloorActive = pTag.method_10577("NightFurySuspicionFloor");
            currentTamer = pTag.method_25928("NightFuryTamer") ? pTag.method_25926("NightFuryTamer") : null;
            wildAggroPlayer = pTag.method_25928("NaturalTamingAggressor") ? pTag.method_25926("NaturalTamingAggressor")
                : null;
            class_2487 anchor = pTag.method_10562("NaturalTamingFoodAnchor");
            class_243 offeringAnchor = new class_243(
                anchor.method_10574("X"), anchor.method_10574("Y"), anchor.method_10574("Z")
            );
            // The saved anchor is applied only when all three coordinates are finite. A missing
            // compound reads as zeros, which are finite, so the anchor becomes the origin.
            if (Double.isFinite(offeringAnchor.field_1352) && Double.isFinite(offeringAnchor.field_1351)
                && Double.isFinite(offeringAnchor.field_1350)) syncTamingOfferingAnchor(offeringAnchor);
            // Legacy taming data migrates only while a tamer is recorded. It uses the trust value
            // just loaded, so trust must be set before this call.
            if (currentTamer != null) naturalTaming.migrateLegacy(pTag, getTrust(), naturalTamingSpecies());
            // Taming ticks are clamped to 0..1799.
            tamingTicks = pTag.method_10573("NightFuryTamingTicks", 3) ? class_3532.method_15340(pTag.method_10550("NightFuryTamingTicks"), 0, 1799) : 0;
            feedCooldownTicks = pTag.method_10573("NightFuryFeedCooldown", 3)
                ? Math.max(0, pTag.method_10550("NightFuryFeedCooldown")) : 0;
            rejectedFeedCooldownTicks = pTag.method_10573("NightFuryRejectedFeedCooldown", 3)
                ? Math.max(0, pTag.method_10550("NightFuryRejectedFeedCooldown")) : 0;
            ignoredCanceledFeedOffering = pTag.method_25928("NightFuryIgnoredCanceledOffering")
                ? pTag.method_25926("NightFuryIgnoredCanceledOffering") : null;
            ignoredCanceledFeedTicks = class_3532.method_15340(pTag.method_10550("NightFuryCanceledOfferingRetry"), 0, 40);
            ignoredCanceledFeedCount = Math.max(0, pTag.method_10550("NightFuryCanceledOfferingCount"));
            // Trust cannot stay positive without a tamer. Any loaded trust without a saved tamer
            // is reset to zero.
            if (currentTamer == null && getTrust() > 0.0F) setTrust(0.0F);
            restorePendingTamingSession(pTag);
        } else {
            setSaddled(pTag.method_10577("NightFurySaddled"));
            // A missing maximum falls back to 100. A zero or negative maximum falls back to the
            // current config maximum. Missing stamina counts as full, equal to the persisted
            // maximum.
            int persistedFlightStaminaMaximum = pTag.method_10573("NightFuryFlightStaminaMaximum", 3)
                ? pTag.method_10550("NightFuryFlightStaminaMaximum") : 100;
            if (persistedFlightStaminaMaximum <= 0) persistedFlightStaminaMaximum = maximumFlightStamina;
            int persistedFlightStamina = pTag.method_10573("NightFuryFlightStamina", 3)
                ? pTag.method_10550("NightFuryFlightStamina") : persistedFlightStaminaMaximum;
            // Stored stamina is rescaled from the persisted maximum to the current maximum. The
            // recharge delay is then bounded by the config delay.
            MountedDragonControlRules.StaminaState boost = MountedDragonControlRules.staminaStateOnLoad(
                MountedFlightEnergyRules.staminaOnLoad(
                    persistedFlightStamina,
                    persistedFlightStaminaMaximum,
                    maximumFlightStamina
                ),
                pTag.method_10573("NightFuryBoostRechargeDelay", 3) ? pTag.method_10550("NightFuryBoostRechargeDelay") : 0,
                maximumFlightStamina,
                DragonConfigValues.boostRechargeDelayTicks()
            );
            field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, boost.stamina());
            mountedBoostRechargeDelayTicks = boost.rechargeDelayTicks();
            // Boost input is transient, so it is cleared after loading. Only the stamina and
            // recharge delay carry over.
            clearMountedBoostInput();
            setCommand(DragonCommand.parse(pTag.method_10558("NightFuryCommand")));
            // A tamed dragon always loads in the TAMED behavior, whatever state it was saved in.
            setBehavior(BehaviorState.TAMED);
            // Health is set to zero only after the rest of the tamed state is restored. The death
            // then happens on a fully loaded entity.
            if (legacyDefeatDeathPending) method_6033(0.0F);
        }
    }

    private void resetTransientFlightStateAfterLoad() {
        frameworkAiFlightActive = false;
        managedLandingRequested = false;
        aiFlightLeases.clear();
        setAiFlightActive(false);
        setMountedFlightActive(false);
        field_6011.method_12778(MOUNTED_MOTION_ACTIVE, false);
        field_6011.method_12778(WATER_EXITING, false);
        mountedBoostInputCooldownTicks = 0;
        mountedBarrelRollCooldownTicks = 0;
        airborneDismountAssistTicks = 0;
        mountedBankDegrees = 0.0F;
        mountedBankDegreesO = 0.0F;
        mountedBarrelRollProgressO = 0.0F;
        autonomousRollDegreesO = 0.0F;
        field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, 0.0F);
        autonomousRollCooldown = 0;
        autonomousRollDuration = 0;
        autonomousRollElapsed = 0;
        class_243 zeroVector = class_243.field_1353;
        autonomousRollPreparedStep = zeroVector;
        autonomousRollInputCorrection = zeroVector;
        autonomousRollDisplacement = zeroVector;
        autonomousRollInputTick = Integer.MIN_VALUE;
        autonomousRollAppliedTick = Integer.MIN_VALUE;
        autonomousRollMotionTick = Integer.MIN_VALUE;
        clearMountedWaterBankExit();
        clearSitLandingTransition();
        resetMountedFlightPhysics(method_18798());
        method_5875(false);
        method_6100(false);
        method_5728(false);
        substantialSupportCheckTick = Integer.MIN_VALUE;
        // Recovery only runs on the logical server. A client copy never schedules it, because the
        // flag is set only when the world is not a client world.
        pendingUnsupportedReloadRecovery = !method_37908().field_9236;
    }

    /**
     * Runs once after a load. A dragon left in the air without ground support
     * either resumes mounted flight with its single permitted rider, or loses
     * its rider authorization and starts the airborne dismount assist.
     */
    private void recoverUnsupportedAirborneStateAfterLoad() {
        // A set flag means this is the first check after a load. Every exit path below clears it,
        // except one: the rider was kept after authorization was revoked.
        if (!pendingUnsupportedReloadRecovery) return;
        substantialSupportCheckTick = Integer.MIN_VALUE;
        // The dragon needs no recovery if it is dead, removed, resting on or near ground, or in
        // water or lava. The flag is dropped so the check never runs again.
        if (!method_5805() || method_31481() || hasSubstantialGroundSupport()
            || method_24828() || field_36331 || method_5816() || method_5771()) {
            pendingUnsupportedReloadRecovery = false;
            return;
        }
        if (method_5782()) {
            class_1297 passenger = method_31483();
            // Flight resumes only when exactly one passenger rides, that passenger is a player who
            // rides this dragon, the owner may ride, and the life stage allows mounted flight.
            // Resetting the fall distance stops the fall so far from dealing damage.
            if (method_5685().size() == 1 && passenger instanceof class_1657 rider && rider.method_5854() == this
                && canOwnerRide(rider) && DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) {
                pendingUnsupportedReloadRecovery = false;
                setAiFlightActive(false);
                setMountedFlightActive(true);
                field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                method_5875(true);
                field_6017 = 0.0F;
                return;
            }
            revokeMountedAuthorization(true);
            // If revoking did not remove the rider, the flag stays set and the check is tried
            // again later. The dismount assist is not started while someone is still aboard.
            if (method_5782()) return;
            pendingUnsupportedReloadRecovery = false;
            beginAirborneDismountAssist(finiteMountedMotion(method_18798()));
            return;
        }
        pendingUnsupportedReloadRecovery = false;
        beginAirborneDismountAssist(finiteMountedMotion(method_18798()));
    }

    /**
     * This clears every wild-encounter and taming-session field and returns the dragon to ROAMING.
     * Suspicion, trust and the tamer are reset as well.
     */
    private void resetWildEncounter() {
        mealInteractionPosition = null;
        mealInteractionPlayer = null;
        invitationContactAdmission.reset();
        tamingInvitation.clear();
        pendingInvitationPlayer = null;
        refusedInvitationPlayer = null;
        invitationDestination = null;
        endGroundEncounterPresentation();
        field_6011.method_12778(AERIAL_ATTACKING, false);
        setSuspicion(0.0F);
        setTrust(0.0F);
        currentTamer = null;
        pendingFeedPlayer = null;
        pendingFeedOffering = null;
        ignoredCanceledFeedOffering = null;
        pendingFeedConsumed = false;
        feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
        pendingFeedOrigin = class_243.field_1353;
        feedApproachTicks = 0;
        pendingBondPlayer = null;
        wildAggroPlayer = null;
        wildPreyTarget = null;
        observedPlayer = null;
        playerMemoryTicks = 0;
        searchTicks = 0;
        tamingTicks = 0;
        wildAttentionTicks = 0;
        wildAttentionCooldownTicks = 0;
        wildSitTicks = 0;
        suspicionFloorActive = false;
        setBehavior(BehaviorState.ROAMING);
    }

    /**
     * The animation cache is created lazily on first use, then reused.
     */
    public AnimatableInstanceCache<?> useCustomCache() { if (entityAnimationCache == null) entityAnimationCache = new InstancedAnimatableInstanceCache(this); return entityAnimationCache; }
    public class_2960 getControllerResource() { return strikeProfile().presentation().controller(); }
}
