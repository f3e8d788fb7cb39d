package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import java.util.UUID;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3532;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471
        implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost,
                HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource,
                DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess,
                NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING
    }

    private enum ActionState {
        NONE, EAT, BONDING, BITE, PLASMA
    }

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private int waterExitRecoveryTicks;
    private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
    private boolean autonomousRimRecoveryActive;
    private double aiTakeoffClearanceY = Double.NaN;
    @Nullable private UUID currentTamer;
    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingBondPlayer;

    protected void firePlasmaAt(class_243 aimPoint, float chargeStrength) {
        if (!DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || method_37908().field_9236 || isVisuallyDowned() || isFireSuppressed()) return;
        class_243 muzzle = getBreathOrigin();
        class_243 direction = aimPoint.method_1020(muzzle).method_1029();
        captureFiringAim(aimPoint);
        NightFuryPlasmaProjectile projectile = new NightFuryPlasmaProjectile(
                method_37908(), this, muzzle, direction, chargeStrength);
        if (getAction() != ActionState.PLASMA) setAction(ActionState.PLASMA, 18);
        method_37908().method_8649(projectile);
    }

    @Override
    public boolean method_6481(@NotNull class_1799 stack) {
        return method_6181() && getDragonLifeStage() == DragonLifeStage.BROAD_WING
                && DragonFoodRules.isBreedingFood(breedingSpecies(), stack);
    }

    @Nullable
    public class_1296 method_5613(@NotNull class_3218 level, @NotNull class_1296 otherParent) {
        if (otherParent == this) return createTinyToothFromSpawnEgg(level);
        return null;
    }

    public void method_24650(class_3218 level, class_1429 mate) {
        if (mate instanceof DragonEntity other && other.method_5864() == method_5864() && method_6474(other)) {
            DragonBreedingService.tryCreateEgg(level, this, other);
        }
    }

    @Nullable
    protected DragonEntity createTinyToothFromSpawnEgg(class_3218 level) {
        if (!DragonLifeStageRules.mayCreateTinyToothFromEgg(getDragonLifeStage(), true)) return null;
        class_1297 child = method_5864().method_5883(level);
        if (child instanceof DragonEntity dragon && dragon.method_5864() == method_5864()) {
            dragon.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
            return dragon;
        }
        return null;
    }

    @Override
    public boolean method_6474(class_1429 otherAnimal) {
        if (!(otherAnimal instanceof DragonEntity other) || other.method_5864() != method_5864()) return false;
        return DragonBreedingRules.canMate(
                breedingSpecies(), breedingGoalState(),
                other.breedingSpecies(), other.breedingGoalState(),
                other != this, method_6139(), other.method_6139(),
                DragonConfigValues.enableDragonBreeding()) && super.method_6474(otherAnimal);
    }

    private DragonBreedingRules.GoalState breedingGoalState() {
        return new DragonBreedingRules.GoalState(method_6181(),
                getDragonLifeStage() == DragonLifeStage.BROAD_WING, method_6479(),
                getCommand(), method_24345(), method_5968() != null, method_5782(),
                method_5816(), method_24828(), currentTamer != null || pendingFeedPlayer != null || pendingBondPlayer != null);
    }

    public boolean method_6581() {
        if (getBehavior() == BehaviorState.FEEDING) return false;
        if (isMountedFlightActive()) return true;
        if (method_5782()) return false;
        return !method_24828() && !method_5816();
    }

    @Override
    public void method_5875(boolean noGravity) {
        // Only stages that can fly may switch gravity off.
        super.method_5875(noGravity && (cachedLifeStage == null || DragonLifeStageRules.canFly(cachedLifeStage)));
    }

    protected boolean method_60716() {
        return canUseAutonomousFlight();
    }

    private void beginTakeoff() {
        if (!canUseAutonomousFlight() || waterExitRecoveryTicks > 0
                || !NightFuryFlightRules.shouldBeginAiTakeoff(method_24828(), method_5816())) {
            return;
        }
        if (!autonomousNavigation.departureClearHere()) {
            method_5875(false);
            return;
        }
        sustainAiFlightActivity();
        // sustainAiFlightActivity may decline to start flight; the clearance target and launch
        // impulse are set only once AI flight is actually active.
        if (!isAiFlightActive()) return;
        // The climb target is captured before launch so applyTakeoffClearance can hold the dragon
        // on a rising path until it nears this height.
        aiTakeoffClearanceY = sampleTakeoffClearanceY();
        class_243 take = method_18798();
        // The yaw is turned to radians (0.017453292 is pi/180) and the push points along the
        // facing direction: -sin(yaw) on X and +cos(yaw) on Z, at 0.1 per tick. The current
        // vertical speed is kept, with a floor of 0.1 so the dragon always leaves the ground.
        class_243 launch = new class_243(take.field_1352 - class_3532.method_15374(method_36454() * 0.017453292F) * 0.1,
                Math.max(0.1, take.field_1351), take.field_1350 + class_3532.method_15362(method_36454() * 0.017453292F) * 0.1);
        method_18799(autonomousNavigation.retainClearanceColumn(launch, 3.0));
        // A new takeoff ends any rim recovery that was still in progress.
        autonomousRimRecoveryActive = false;
        method_5875(true);
    }

    /** Climb height: twelve blocks above the dragon, raised to seven above the highest canopy sampled around it. */
    private double sampleTakeoffClearanceY() {
        // The baseline is twelve blocks above the feet. The 5x5 grid at 4-block spacing (offsets
        // -8, -4, 0, 4, 8) can only raise it. For example, at y=64 with a sampled canopy top of
        // 75, the target becomes max(76, 82) = 82.
        double required = method_23318() + 12.0;
        for (int dx = -8; dx <= 8; dx += 4) {
            for (int dz = -8; dz <= 8; dz += 4) {
                int x = method_24515().method_10263() + dx;
                int z = method_24515().method_10260() + dz;
                class_2338 column = new class_2338(x, method_24515().method_10264(), z);
                // Unloaded columns are skipped rather than loaded, so the target comes only from
                // terrain that is already in memory.
                if (!method_37908().method_22340(column)) continue;
                int canopy = method_37908().method_8624(class_2902.class_2903.field_13197, x, z);
                required = Math.max(required, canopy + 7.0);
            }
        }
        // The value is clamped to five blocks inside the world's build limits, so the climb never
        // aims outside buildable height.
        return class_3532.method_15350(required, method_37908().method_31607() + 5.0, method_37908().method_31600() - 5.0);
    }

    private boolean hasTakeoffClearance() {
        // NaN means no climb is pending. Arrival counts from one block below the target.
        return !Double.isFinite(aiTakeoffClearanceY) || method_23318() >= aiTakeoffClearanceY - 1.0;
    }

    private class_243 applyTakeoffClearance(class_243 destination) {
        if (hasTakeoffClearance()) {
            // Once the target height is reached, the stored clearance is cleared so later
            // destinations pass through unchanged.
            aiTakeoffClearanceY = Double.NaN;
            return destination;
        }
        class_243 horizontal = new class_243(destination.field_1352 - method_23317(), 0.0, destination.field_1350 - method_23321());
        // A near-zero horizontal offset would make normalising unstable, so that case climbs
        // straight up.
        if (horizontal.method_1027() > 1.0e-6) {
            double pitch = Math.toRadians(32.0);
            // Horizontal travel is capped so the path to the clearance height is no shallower than
            // 32 degrees, with a minimum of 3 blocks. For example, 10 blocks still to climb allows
            // about 10 / tan(32 degrees), roughly 16 blocks sideways.
            double maxHorizontal = Math.max(3.0, (aiTakeoffClearanceY - method_23318()) / Math.tan(pitch));
            horizontal = horizontal.method_1029().method_1021(Math.min(horizontal.method_1033(), maxHorizontal));
        }
        // The returned point is always at the clearance height, even if the real destination lies
        // lower.
        return new class_243(method_23317() + horizontal.field_1352, aiTakeoffClearanceY, method_23321() + horizontal.field_1350);
    }

    private static final int WATER_EXIT_SEARCH_RADIUS = 64;
    private static final int WATER_EXIT_SKY_CLEARANCE = 8;

    @Nullable
    private class_243 findDryShore() {
        // The starting angle is random so that repeated searches from the same spot do not always
        // favour the same direction.
        double start = field_5974.method_43058() * Math.PI * 2.0;
        class_243 nearest = null;
        double closest = Double.POSITIVE_INFINITY;
        // Rings grow outward; the nearest acceptable site of the first ring that has one is returned.
        for (int radius = 4; radius <= WATER_EXIT_SEARCH_RADIUS; radius += 4) {
            // Each ring is sampled at 32 evenly spaced angles, 11.25 degrees apart.
            for (int index = 0; index < 32; index++) {
                double angle = start + index * Math.PI * 2.0 / 32.0;
                int x = class_3532.method_15357(method_23317() + Math.cos(angle) * radius);
                int z = class_3532.method_15357(method_23321() + Math.sin(angle) * radius);
                class_2338 column = new class_2338(x, method_24515().method_10264(), z);
                if (!method_37908().method_22340(column)) continue;
                int floor = method_37908().method_8624(class_2902.class_2903.field_13203, x, z);
                if (floor > method_23318() + WATER_EXIT_SKY_CLEARANCE) continue; // too far above the dragon
                class_2338 target = new class_2338(x, floor, z);
                if (!isFollowSafeLandingSite(target)) continue;
                class_243 candidate = landingTargetAt(target);
                // The bank may pass the site checks and still be refused by isRejectedWaterBank,
                // so it is not picked again.
                if (isRejectedWaterBank(candidate)) continue;
                // Distance is measured to the block centre, not to the candidate's surface point,
                // so only horizontal nearness decides the choice.
                double distance = horizontalDistanceSquared(method_23317(), method_23321(), x + 0.5, z + 0.5);
                if (distance < closest) {
                    closest = distance;
                    nearest = candidate;
                }
            }
            if (nearest != null) return nearest;
        }
        return null;
    }

    /** A point 24 blocks ahead along the horizontal motion, else the look direction, else +X. */
    private class_243 fallbackWaterEscapePoint() {
        class_243 horizontal = method_18798().method_18805(1.0, 0, 1.0);
        if (horizontal.method_1027() < 1.0e-5) horizontal = method_5720().method_18805(1.0, 0, 1.0);
        if (horizontal.method_1027() < 1.0e-5) horizontal = new class_243(1, 0, 0);
        // WATER_EXIT_SEARCH_RADIUS * 0.375 = 24 blocks. The Y component is zeroed first, so the
        // point stays at the dragon's current height.
        class_243 target = method_19538().method_1019(horizontal.method_1029().method_1021(WATER_EXIT_SEARCH_RADIUS * 0.375));
        return target;
    }

    @Override
    public boolean method_60714() {
        class_1309 owner = method_35057();
        return owner != null && NightFuryBehaviorRules.shouldTeleportToOwner(method_5858(owner));
    }

    /** Landing feet for a loaded column, or null when the column is unloaded or outside the build height. */
    @Nullable private class_2338 landingFeetAt(int x, int z) {
        class_2338 column = new class_2338(x, method_24515().method_10264(), z);
        if (!method_37908().method_22340(column)) return null;
        class_2338 feet = DragonLandingSurface.feetAt(method_37908(), x, z);
        int ground = feet.method_10264();
        // Feet exactly at the world's minimum or maximum build height are rejected along with
        // anything outside that range.
        return ground > method_37908().method_31607() && ground < method_37908().method_31600() ? new class_2338(x, ground, z) : null;
    }

    private double landingSurfaceY(class_2338 feet) { return DragonLandingSurface.surfaceY(method_37908(), feet); }
    private class_243 landingTargetAt(class_2338 feet) {
        return new class_243(feet.method_10263() + 0.5, landingSurfaceY(feet), feet.method_10260() + 0.5);
    }

    /**
     * Checks a 5x5 footprint around the centre for dry, level collision support with four clear blocks above,
     * and that the dragon's body fits there.
     */
    private boolean isSubstantialLandingSite(class_2338 center) {
        class_2338 canonical = landingFeetAt(center.method_10263(), center.method_10260());
        if (canonical == null) return false;
        // From here on, the footprint is measured around the recomputed surface feet, not the
        // block that was passed in.
        center = canonical;
        int y = center.method_10264();
        double centerSurface = landingSurfaceY(center), hw = method_17681() * 0.5;
        if (!Double.isFinite(centerSurface)) return false;
        int samples = 0, supported = 0;
        boolean centerSupported = false;
        for (int sampleDx = -2; sampleDx <= 2; sampleDx++) for (int sampleDz = -2; sampleDz <= 2; sampleDz++) {
            int x = center.method_10263() + sampleDx, z = center.method_10260() + sampleDz;
            class_2338 sample = new class_2338(x, y, z);
            // Any unloaded sample fails the whole site, so a landing is never approved on partly
            // unknown terrain.
            if (!method_37908().method_22340(sample)) return false;
            samples++;
            class_2338 contact = DragonLandingSurface.feetAt(method_37908(), x, z);
            double surface = landingSurfaceY(contact);
            // A step of more than one block anywhere in the 5x5 footprint rejects the site
            // outright. Smaller differences only reduce the supported count.
            if (!Double.isFinite(surface) || Math.abs(surface - centerSurface) > 1.0) return false;
            // Tolerance is uneven: a sample may sit up to 0.24 below the centre surface but only
            // 0.18 above it to count as level support.
            boolean match = surface >= centerSurface - 0.24 && surface <= centerSurface + 0.18;
            if (match) supported++;
            if (sampleDx == 0 && sampleDz == 0) centerSupported = match;
            class_2338 support = contact.method_10074();
            class_2680 ground = method_37908().method_8320(support);
            // Support must have no fluid and a non-empty collision shape.
            if (!method_37908().method_8316(support).method_15769()
                    || ground.method_26220(method_37908(), support).method_1110()) return false;
            // Four blocks above each contact point must be free of fluid and collision.
            for (int head = 0; head < 4; head++) {
                class_2338 space = contact.method_10086(head);
                class_2680 state = method_37908().method_8320(space);
                if (!method_37908().method_8316(space).method_15769() || !state.method_26220(method_37908(), space).method_1110()) return false;
            }
        }
        if (!DragonFollowRules.hasSubstantialGroundSupport(centerSupported, supported, samples)) return false;
        class_238 body = new class_238(center.method_10263() + 0.5 - hw, centerSurface, center.method_10260() + 0.5 - hw,
                center.method_10263() + 0.5 + hw, centerSurface + method_17682(), center.method_10260() + 0.5 + hw);
        // The dragon's full hitbox must be collision-free at the centre, and no other body may
        // already be claiming that landing point.
        return method_37908().method_52569(this, body)
                && !autonomousNavigation.landingBodyOccupied(new class_243(center.method_10263() + 0.5, centerSurface, center.method_10260() + 0.5));
    }

    private boolean isFollowSafeLandingSite(class_2338 center) {
        return isDryOpenLandingSite(center, false);
    }

    /** Checks for dry support around the column and room for the dragon's body when leaving water. */
    private boolean isWaterExitSite(class_2338 centerFeet) {
        class_2338 contact = landingFeetAt(centerFeet.method_10263(), centerFeet.method_10260());
        if (contact == null) return false;
        double surface = landingSurfaceY(contact);
        if (!Double.isFinite(surface)) return false;
        int radius = 2, supported = 0;
        boolean centerSupported = false;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Unlike isSubstantialLandingSite, each sample here is tested at the centre's surface
            // height, not at its own ground.
            boolean ground = hasDrySupportAt(contact.method_10263() + dx + 0.5, surface, contact.method_10260() + dz + 0.5);
            if (ground) supported++;
            if (dx == 0 && dz == 0) centerSupported = ground;
        }
        int span = radius * 2 + 1;
        // A 5x5 grid, so support is judged over 25 samples.
        if (!DragonFollowRules.hasSubstantialGroundSupport(centerSupported, supported, span * span)) return false;
        double hw = method_17681() * 0.5;
        class_238 body = new class_238(contact.method_10263() + 0.5 - hw, surface, contact.method_10260() + 0.5 - hw,
                contact.method_10263() + 0.5 + hw, surface + method_17682(), contact.method_10260() + 0.5 + hw);
        return method_37908().method_52569(this, body);
    }

    private boolean isAutonomousOpenLandingSite(class_2338 center) {
        return isDryOpenLandingSite(center, true);
    }

    private boolean isWalkableGroundDestination(class_243 feet) {
        class_238 body = method_5829().method_997(feet.method_1020(method_19538()));
        if (!method_37908().method_22343(class_2338.method_49637(body.field_1323, body.field_1322 - 1.0, body.field_1321),
                class_2338.method_49637(body.field_1320, body.field_1325, body.field_1324))) return false;
        // The body box must be free of entity collision and liquid. A thin probe 0.2 below the
        // feet must hit a block, which rules out destinations standing on air.
        return method_37908().method_8587(this, body) && !method_37908().method_22345(body) && !method_37908().method_52569(this,
                new class_238(feet.field_1352 - 0.1, feet.field_1351 - 0.2, feet.field_1350 - 0.1, feet.field_1352 + 0.1, feet.field_1351, feet.field_1350 + 0.1));
    }

    private boolean isDryOpenLandingSite(class_2338 center, boolean requireBroadClearing) {
        class_2338 canonical = landingFeetAt(center.method_10263(), center.method_10260());
        if (canonical == null) return rejectLanding(center, "no loaded collision support");
        center = canonical;
        if (!isSubstantialLandingSite(center)) return rejectLanding(center, "support footprint or body clearance failed");
        // The broad check covers a 13x13 area sampled every 2 blocks, with 1 block of height
        // tolerance and 7 blocks of headroom. The follow check covers 5x5 at every block, with 2
        // blocks of tolerance and 5 blocks of headroom.
        int horizontal = requireBroadClearing ? 6 : 2, sampleStep = requireBroadClearing ? 2 : 1;
        int heightTolerance = requireBroadClearing ? 1 : 2;
        int bodyHeight = requireBroadClearing ? 7 : 5;
        int centerY = center.method_10264();
        for (int dx = -horizontal; dx <= horizontal; dx += sampleStep) {
            for (int dz = -horizontal; dz <= horizontal; dz += sampleStep) {
                int x = center.method_10263() + dx;
                int z = center.method_10260() + dz;
                class_2338 column = new class_2338(x, centerY, z);
                if (!method_37908().method_22340(column)) return rejectLanding(center, "unavailable terrain");
                int ground = DragonLandingSurface.feetAt(method_37908(), x, z).method_10264();
                int canopy = method_37908().method_8624(class_2902.class_2903.field_13197, x, z);
                // Canopy more than one block above the ground, such as leaves or overhangs,
                // disqualifies the column.
                if (Math.abs(ground - centerY) > heightTolerance || canopy > ground + 1) {
                    return rejectLanding(center, "uneven support or canopy");
                }
                class_2338 feet = new class_2338(x, ground, z);
                class_2338 support = feet.method_10074();
                class_2680 supportState = method_37908().method_8320(support);
                // Support rejects fluid, blocks in either of the two block tags, and blocks with
                // no collision shape.
                if (!method_37908().method_8316(support).method_15769() || supportState.method_26164(class_3481.field_15503)
                        || supportState.method_26164(class_3481.field_15475)
                        || supportState.method_26220(method_37908(), support).method_1110())
                    return rejectLanding(center, "wet or unsuitable support");
                for (int head = 0; head < bodyHeight; head++) {
                    class_2338 space = feet.method_10086(head);
                    class_2680 state = method_37908().method_8320(space);
                    // The headroom column rejects fluid, the two tagged block groups, and anything
                    // with collision.
                    if (!method_37908().method_8316(space).method_15769() || state.method_26164(class_3481.field_15503)
                            || state.method_26164(class_3481.field_15475)
                            || !state.method_26220(method_37908(), space).method_1110()) {
                        return rejectLanding(center, "landing column obstructed");
                    }
                }
            }
        }
        // Every outcome goes through recordLandingCheck. This call records a success, and the
        // method returns whatever recordLandingCheck returns.
        return autonomousNavigation.recordLandingCheck(landingTargetAt(center), true, "dry supported body-clear site");
    }

    private boolean rejectLanding(class_2338 center, String reason) {
        return autonomousNavigation.recordLandingCheck(class_243.method_24955(center), false, reason);
    }

    /** Tries the centre, then square rings outward from it, and returns the first safe site. */
    @Nullable
    private class_243 findSafeLandingNear(int ox, int oz, int maximumRadius, boolean requireBroadClearing) {
        // The zero vector with 0 ticks serves as the "no rejected target" argument.
        return findSafeLandingNear(ox, oz, maximumRadius, requireBroadClearing, class_243.field_1353, 0);
    }

    @Nullable
    private class_243 findSafeLandingNear(int ox, int oz, int maximumRadius, boolean requireBroadClearing,
                                          class_243 rejectedTarget, int rejectedTicks) {
        class_243 origin = trySafeLanding(ox, oz, requireBroadClearing, rejectedTarget, rejectedTicks);
        if (origin != null) return origin;
        // The broad search walks rings every 3 blocks, so it samples sparser columns. The follow
        // search checks every ring.
        int step = requireBroadClearing ? 3 : 1;
        // Corner columns are visited twice per ring, because the X and Z edges overlap. Returning
        // on the first hit keeps the order deterministic: north edge, south, west, then east.
        for (int radius = step; radius <= maximumRadius; radius += step) {
            for (int d = -radius; d <= radius; d += step) {
                class_243 safe = trySafeLanding(ox + d, oz - radius, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
                safe = trySafeLanding(ox + d, oz + radius, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
                safe = trySafeLanding(ox - radius, oz + d, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
                safe = trySafeLanding(ox + radius, oz + d, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
            }
        }
        return null;
    }

    @Nullable
    private class_243 trySafeLanding(int x, int z, boolean requireBroadClearing) {
        class_2338 feet = landingFeetAt(x, z);
        if (feet == null) return null;
        boolean safe = requireBroadClearing ? isAutonomousOpenLandingSite(feet) : isFollowSafeLandingSite(feet);
        return safe ? landingTargetAt(feet) : null;
    }

}
