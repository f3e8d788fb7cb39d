package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundMoveControl;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1429;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_7;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432,
        class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon,
        MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private final DragonTerritorialRetreatState territorialRetreat = new DragonTerritorialRetreatState();
    private DragonJuvenilePanicGoal juvenilePanic;


    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT,
        MANAGED_LANDING,
        TERRITORIAL_RETREAT
    }

    @Nullable
    private class_243 mountedWaterBankTarget;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID observedPlayer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID wildPreyTarget;
    private class_1352 autonomousAerialCombatGoal;
    private final DragonOwnershipCombatHandoff ownershipCombatHandoff = new DragonOwnershipCombatHandoff();
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingFeedOffering;
    @Nullable
    private UUID ignoredCanceledFeedOffering;
    @Nullable
    private UUID pendingBondPlayer;
    @Nullable
    private UUID diagnosticsRecipient;
    private int feedApproachTicks;
    private final NaturalTamingTerrain.RouteSelection mealRoutes = new NaturalTamingTerrain.RouteSelection();
    private boolean pendingFeedConsumed;
    private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
    private class_243 pendingFeedOrigin = class_243.field_1353;
    private float pendingFeedOriginYaw;
    private float pendingFeedOriginPitch;
    private final class_1408 flightNavigation;
    private final class_1335 flightMoveControl;
    private final class_1409 feedingNavigation;
    private final class_1335 feedingMoveControl;
    private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);
    private UUID pendingBoardingPlayer;
    private NightFuryBoardingHandoff pendingBoarding;
    private class_243 pendingBoardingPlayerPosition;
    private float pendingBoardingHealth;
    private AnimatableInstanceCache<?> entityAnimationCache;


    @Override
    public DragonAutonomousNavigation dragonNavigation() {
        return autonomousNavigation;
    }


    @Override
    public DragonAwareness dragonAwareness() {
        return awareness;
    }

    @Override
    public DragonNavigationSnapshot.Owner autonomousNavigationOwner() {
        if (method_5782()) {
            return DragonNavigationSnapshot.Owner.MOUNTED;
        }
        if (juvenilePanic != null && juvenilePanic.running()) {
            return DragonNavigationSnapshot.Owner.RETREAT;
        }
        if (method_5816()) {
            return DragonNavigationSnapshot.Owner.WATER_ESCAPE;
        }
        if (method_6181() && getCommand() == DragonCommand.SIT) {
            return DragonNavigationSnapshot.Owner.COMMAND_LAND;
        }
        if (method_5968() != null) {
            return DragonNavigationSnapshot.Owner.COMBAT;
        }
        if (hasActiveNaturalTamingEncounter()) {
            return DragonNavigationSnapshot.Owner.TAMING;
        }
        // The order of these checks sets priority: the first match owns navigation. Mounting
        // outranks everything, and juvenile panic outranks water escape, commands, combat and
        // taming.
        if (territorialRetreat != null && territorialRetreat.escaping(method_37908().method_8510())) {
            return DragonNavigationSnapshot.Owner.RETREAT;
        }
        if (method_6181() && getCommand() == DragonCommand.FOLLOW) {
            return DragonNavigationSnapshot.Owner.FOLLOW;
        }
        return DragonNavigationSnapshot.Owner.ROAM;
    }

    public DragonEntity(class_1299<? extends class_1471> entityType, class_1937 level) {
        super(entityType, level);
        // The default navigation is kept for flight; ground navigation and movement start active.
        flightNavigation = field_6189;
        flightMoveControl = new NightFuryFlightMoveControl(this, false);
        field_6206 = new NightFuryLookControl(this);
        feedingNavigation = new DragonGroundNavigation(this, level);
        feedingNavigation.method_6363(false);
        feedingNavigation.method_35139(true);
        feedingNavigation.method_6354(false);
        feedingMoveControl = new DragonGroundMoveControl(this);
        field_6189 = feedingNavigation;
        field_6207 = feedingMoveControl;
        // A malus of -1 makes these path node types impassable for the ground navigator. Removing
        // a line lets ground paths cross that node type.
        method_5941(class_7.field_9, -1.0F);
        method_5941(class_7.field_3, -1.0F);
        method_5941(class_7.field_18, -1.0F);
        method_5941(class_7.field_4, -1.0F);
        method_5941(class_7.field_14, -1.0F);
        method_5941(class_7.field_6, -1.0F);
    }

    protected StrikeDragonSpeciesProfile strikeProfile() {
        return StrikeDragonSpeciesProfile.NIGHT_FURY;
    }

    @Override
    public final Optional<class_3414> soundFor(DragonSoundCue cue) {
        return strikeProfile().sounds().soundFor(cue);
    }

    @Override
    @Nullable
    protected class_3414 method_5994() {
        return soundFor(DragonSoundCue.AMBIENT).orElse(null);
    }

    @Override
    @Nullable
    protected class_3414 method_6011(class_1282 source) {
        return soundFor(DragonSoundCue.HURT).orElse(null);
    }

    @Override
    @Nullable
    protected class_3414 method_6002() {
        return soundFor(DragonSoundCue.DEATH).orElse(null);
    }

    protected final void playSpeciesSound(DragonSoundCue cue, class_3419 category, float volume, float pitch) {
        soundFor(cue).ifPresent(sound -> method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                sound, category, volume, pitch));
    }


    public static class_5132.class_5133 createAttributes() {
        StrikeDragonSpeciesProfile.Attributes attributes = StrikeDragonSpeciesProfile.NIGHT_FURY.attributes();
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

    public static boolean checkNightFurySpawnRules(class_1299<? extends class_1429> type,
                                                   class_1936 level,
                                                   class_3730 spawnType,
                                                   class_2338 pos,
                                                   class_5819 random) {
        // When the config disables natural spawns, only the two spawn types named in
        // allowsConfiguredNaturalSpawn are refused. Every other spawn reason still goes through
        // the terrain checks.
        if (!allowsConfiguredNaturalSpawn(DragonConfigValues.naturalNightFurySpawns(), spawnType)) {
            return false;
        }
        class_2338 below = pos.method_10074();
        class_2680 belowState = level.method_8320(below);
        StrikeDragonSpeciesProfile.Spawn spawn = StrikeDragonSpeciesProfile.NIGHT_FURY.spawn();
        boolean validSpawnLighting = NightFurySpawnRules.allowsSpawnLighting(
                class_3730.method_54987(spawnType), level.method_8311(pos), level.method_8401().method_217());
        // The position must be inside the profile's altitude band. The block below must be free of
        // fluid and have a non-empty collision shape. The feet and head blocks must have empty
        // collision shapes and no fluid at the feet.
        boolean validTerrain = pos.method_10264() >= spawn.minimumAltitude()
                && pos.method_10264() <= spawn.maximumAltitude()
                && validSpawnLighting
                && belowState.method_26227().method_15769()
                && !belowState.method_26220(level, below).method_1110()
                && level.method_8316(pos).method_15769()
                && level.method_8320(pos).method_26220(level, pos).method_1110()
                && level.method_8320(pos.method_10084()).method_26220(level, pos.method_10084()).method_1110();
        if (!validTerrain) {
            return false;
        }
        // Spawn reasons that don't need the natural gate return true here. They skip the rarity
        // roll, the open-site check and the separation scan.
        boolean naturalGate = NightFurySpawnRules.requiresNaturalGate(
                spawnType == class_3730.field_16459, spawnType == class_3730.field_16472);
        if (!naturalGate) {
            return true;
        }
        // The roll is taken only after the terrain checks pass, so rejected sites use no
        // randomness. method_43048(2) yields 0 or 1.
        int rarityRoll = random.method_43048(2);
        if (!NightFurySpawnRules.passesNaturalRarityRoll(rarityRoll)) {
            return false;
        }
        if (!DragonNaturalSpawnRules.hasOpenBodySite(type, level, pos)) {
            return false;
        }

        // The box is 256 blocks wide on each horizontal axis and spans the full build height. The
        // predicate then keeps only entities strictly within a 128-block horizontal circle, so
        // entities in the box corners don't count.
        double separation = 128.0;
        double centerX = pos.method_10263() + 0.5;
        double centerZ = pos.method_10260() + 0.5;
        class_238 searchArea = new class_238(
                centerX - separation, level.method_31607(), centerZ - separation,
                centerX + separation, level.method_31600(), centerZ + separation);
        // Only living, untamed dragons of the exact same entity type count. Tamed dragons and
        // other species never block a spawn here.
        boolean nearbyAliveWildNightFury = !level.method_8390(
                DragonEntity.class,
                searchArea,
                existing -> existing.method_5864() == type
                        && existing.method_5805()
                        && !existing.method_6181()
                        && horizontalDistanceSquared(
                        existing.method_23317(), existing.method_23321(), centerX, centerZ) < separation * separation)
                .isEmpty();
        return NightFurySpawnRules.allowsSpawn(true, rarityRoll, nearbyAliveWildNightFury);
    }

    /**
     * The result is false only when natural spawns are disabled and spawnType is one of these two
     * values. Every other combination returns true.
     */
    static boolean allowsConfiguredNaturalSpawn(boolean naturalSpawnsEnabled, class_3730 spawnType) {
        return naturalSpawnsEnabled || (spawnType != class_3730.field_16459 && spawnType != class_3730.field_16472);
    }

    /**
     * This samples a 7 by 7 grid of columns at a spacing of 2, covering offsets from -6 to +6,
     * which is 49 columns. Any single failing column rejects the whole site.
     */
    private static boolean isOpenNaturalSpawnSite(class_1936 level, class_2338 centerFeet) {
        int centerY = centerFeet.method_10264();
        int radius = 6;
        int step = 2;
        int requiredAirBelowDomeColumn = 7;
        for (int xOffset = -radius; xOffset <= radius; xOffset += step) {
            for (int zOffset = -radius; zOffset <= radius; zOffset += step) {
                int x = centerFeet.method_10263() + xOffset;
                int z = centerFeet.method_10260() + zOffset;
                int groundY = level.method_8624(class_2902.class_2903.field_13203, x, z);
                int canopyY = level.method_8624(class_2902.class_2903.field_13197, x, z);
                // The ground in each column must be within 1 block of the center's Y, so the site
                // is nearly flat. The second heightmap may sit at most 1 block above the ground;
                // anything higher counts as an overhang.
                if (Math.abs(groundY - centerY) > 1
                        || canopyY > groundY + 1) {
                    return false;
                }

                class_2338 feet = new class_2338(x, groundY, z);
                class_2338 support = feet.method_10074();
                class_2680 supportState = level.method_8320(support);
                // The support block must be free of fluid, must not carry either of the two tags,
                // and must have collision. Returning false on the first failure avoids reading the
                // remaining columns.
                if (!level.method_8316(support).method_15769()
                        || supportState.method_26164(class_3481.field_15503)
                        || supportState.method_26164(class_3481.field_15475)
                        || supportState.method_26220(level, support).method_1110()) {
                    return false;
                }
                // Seven blocks from the ground up, counting the feet block, must be free of fluid,
                // carry neither tag, and have empty collision shapes.
                for (int clearance = 0; clearance < requiredAirBelowDomeColumn; clearance++) {
                    class_2338 clearPosition = feet.method_10086(clearance);
                    class_2680 clearState = level.method_8320(clearPosition);
                    if (!level.method_8316(clearPosition).method_15769()
                            || clearState.method_26164(class_3481.field_15503)
                            || clearState.method_26164(class_3481.field_15475)
                            || !clearState.method_26220(level, clearPosition).method_1110()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only X and Z are used, so height differences never affect separation or landing-target
     * matching.
     */
    private static double horizontalDistanceSquared(double x, double z, double otherX, double otherZ) {
        double dx = x - otherX;
        double dz = z - otherZ;
        return dx * dx + dz * dz;
    }

    /**
     * An infinite or NaN best distance means no sample yet, so the first measurement always counts
     * as progress. After that, the distance must drop by at least 0.5, for example from 10.0 to
     * 9.5 or lower.
     */
    private static boolean madeMeaningfulLandingProgress(double distance, double bestDistance) {
        return !Double.isFinite(bestDistance)
                || distance <= bestDistance - 0.5;
    }

    /**
     * The rejection applies only while the countdown is positive. The zero vector acts as a "none"
     * marker and is compared by reference, so only that exact instance disables the check. The
     * value 4.0 is squared, so candidates within 2 blocks horizontally of the rejected point are
     * treated as the same target.
     */
    private static boolean isRejectedLandingTarget(class_243 candidate, class_243 rejected, int rejectedTicks) {
        return rejectedTicks > 0
                && rejected != class_243.field_1353
                && horizontalDistanceSquared(
                candidate.field_1352, candidate.field_1350, rejected.field_1352, rejected.field_1350)
                < 4.0;
    }

    /**
     * X and Z come from the landing target unchanged. Only Y is recomputed from the current
     * height, the target height, the clearance and the horizontal distance still to go.
     */
    private class_243 terminalLandingApproachTarget(class_243 landingTarget, double clearance) {
        double horizontalDistance = Math.hypot(
                landingTarget.field_1352 - method_23317(), landingTarget.field_1350 - method_23321());
        return new class_243(
                landingTarget.field_1352,
                NightFuryFlightRules.terminalLandingApproachY(
                        method_23318(), landingTarget.field_1351, clearance, horizontalDistance),
                landingTarget.field_1350);
    }

    /**
     * The same shape as the terminal approach but without a clearance term. Y comes from the
     * roaming steering rule, while X and Z stay on the landing target.
     */
    private class_243 roamingLandingApproachTarget(class_243 landingTarget) {
        return new class_243(
                landingTarget.field_1352,
                NightFuryAutonomousSteering.roamingApproachY(
                        method_23318(), landingTarget.field_1351,
                        Math.hypot(landingTarget.field_1352 - method_23317(), landingTarget.field_1350 - method_23321())),
                landingTarget.field_1350);
    }

}
