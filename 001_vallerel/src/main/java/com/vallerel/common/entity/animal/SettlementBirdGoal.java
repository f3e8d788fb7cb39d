/*
 * Drives short settlement trips for a bird that holds a settlement bird role. method_6264 counts
 * down a cooldown, which is skipped while the bird is not in outdoor air, and then picks a Target.
 * Seagulls either perch on a surface, preferring built blocks that are high or near water, or fly
 * to open air above a surface; other roles choose landing spots near built materials and set
 * scavenge. method_6269 passes the Target to method_5942().method_6337, and method_6268 spends a
 * travel budget and switches to ambient eating when a scavenge target is reached. method_6270
 * resets all state and draws a fresh cooldown of 80 plus a random draw under 160.
 */
package com.vallerel.common.entity.animal;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

import org.jetbrains.annotations.Nullable;

final class SettlementBirdGoal extends class_1352 {
    /**
     * Number of random positions each search tries before it returns its fallback or null.
     */
    private static final int TARGET_ATTEMPTS = 16;
    /**
     * Compared against the squared value from method_5707, so scavenging starts within 1.5 blocks
     * of the target.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 1.5D * 1.5D;

    private final BDAFlyingBird bird;
    @Nullable private Target target;
    /**
     * Starts at 20 plus a random draw under 60, and only method_6264 decrements it.
     */
    private int cooldownTicks;
    /**
     * Ticks left before method_6266 ends the goal: 160 while travelling, then the forage length
     * once scavenging begins.
     */
    private int travelTicks;
    /**
     * Set once the bird has reached a scavenge target and begun eating; from then on method_6266
     * follows the eating state instead of the path.
     */
    private boolean scavenging;

    SettlementBirdGoal(BDAFlyingBird bird) {
        this.bird = bird;
        this.cooldownTicks = 20 + bird.method_59922().method_43048(60);
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        boolean indoors = this.bird.hasSettlementBirdRole()
                && !isOutdoorAir(this.bird.method_37908(), this.bird.method_24515());
        // Because of short-circuiting, a bird that is not in outdoor air searches on every call
        // without touching the cooldown, and the cooldown only counts down after all earlier
        // checks have passed.
        if (!this.bird.hasSettlementBirdRole()
                || this.bird.isAmbientEating()
                || this.bird.method_5765()
                || this.bird.method_5816()
                || !indoors && this.cooldownTicks-- > 0) {
            return false;
        }

        this.target = this.findTarget();
        if (this.target == null) {
            // After a failed search, the bird waits 20 plus a random draw under 40 before trying
            // again.
            this.cooldownTicks = 20 + this.bird.method_59922().method_43048(40);
            return false;
        }
        return true;
    }

    @Override
    public boolean method_6266() {
        if (!this.bird.hasSettlementBirdRole() || this.travelTicks <= 0) {
            return false;
        }
        // While scavenging, the goal lasts as long as the eating does; otherwise it ends once
        // method_6357 returns true.
        return this.scavenging
                ? this.bird.isAmbientEating()
                : this.target != null && !this.bird.method_5942().method_6357();
    }

    @Override
    public void method_6269() {
        Target currentTarget = this.target;
        if (currentTarget == null) {
            return;
        }
        // Gives 160 ticks of travel before method_6266 ends the goal.
        travelTicks = 8 * 20;
        scavenging = false;
        this.bird.method_5942().method_6337(
                currentTarget.position.field_1352,
                currentTarget.position.field_1351,
                currentTarget.position.field_1350,
                currentTarget.speed);
    }

    @Override
    public void method_6268() {
        --travelTicks;
        Target currentTarget = this.target;
        // Only scavenge targets need arrival handling, and it runs just once per target.
        if (currentTarget == null || !currentTarget.scavenge || scavenging) {
            return;
        }

        // Eating only starts while method_24828 holds and the bird has animation block support.
        if (!this.bird.method_24828() || !this.bird.hasAnimationBlockSupport()) {
            return;
        }

        if (this.bird.method_5707(currentTarget.position) > ARRIVAL_DISTANCE_SQUARED) {
            return;
        }

        scavenging = true;
        // travelTicks is reused as the eating timer, so the goal's countdown matches the length
        // passed to startAmbientEating.
        travelTicks = this.bird.settlementForageTicks();
        this.bird.method_5942().method_6340();
        this.bird.startAmbientEating(travelTicks);
    }

    @Override
    public void method_6270() {
        // Stops only eating that this goal started; eating begun elsewhere is left running.
        if (scavenging && this.bird.isAmbientEating()) {
            this.bird.stopAmbientEating();
        }
        target = null;
        scavenging = false;
        travelTicks = 0;
        cooldownTicks = 4 * 20 + this.bird.method_59922().method_43048(8 * 20);
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Nullable
    private Target findTarget() {
        class_2338 center = this.bird.bda$settlementCenter();
        if (center == null) {
            return null;
        }
        // Every role other than SEAGULL uses the crow search.
        return this.bird.bda$settlementRole() == SettlementAnimalRole.SEAGULL
                ? this.findSeagullTarget(center)
                : this.findCrowTarget(center);
    }

    @Nullable
    private Target findSeagullTarget(class_2338 center) {
        // Sometimes perch on roofs or near water, otherwise circle in the open air
        // above the settlement.
        boolean perch = this.bird.method_59922().method_43057() < 0.45F;
        Target perchFallback = null;
        for (int attempt = 0; attempt < TARGET_ATTEMPTS; ++attempt) {
            class_2338 surface = this.randomSurfacePosition(center, 6, 19);
            if (surface == null) {
                continue;
            }
            class_2680 below = this.bird.method_37908().method_8320(surface.method_10074());
            boolean builtSurface = isBuiltSurface(below);
            // A perch is preferred when the block below is built and is either at least 3 above
            // the center or within 3 blocks of water; with the center at y 64, a surface at y 67
            // qualifies.
            boolean preferred = builtSurface
                    && (surface.method_10264() >= center.method_10264() + 3
                    || hasNearbyWater(this.bird.method_37908(), surface));
            if (perch) {
                Target candidate = new Target(class_243.method_24955(surface), 0.95D, false);
                if (preferred) {
                    return candidate;
                }
                // Keeps the first perch that is not preferred, so a perch search still succeeds
                // when no attempt is preferred.
                if (perchFallback == null) {
                    perchFallback = candidate;
                }
                continue;
            }
            // Flight height is at least 4 above the surface and 5 above the center, plus a random
            // draw under 4; a surface at 70 with the center at 64 gives 74 plus that draw.
            int flightY = Math.max(surface.method_10264() + 4, center.method_10264() + 5)
                    + this.bird.method_59922().method_43048(4);
            class_2338 flightTarget = new class_2338(surface.method_10263(), flightY, surface.method_10260());
            if (isOutdoorAir(this.bird.method_37908(), flightTarget)) {
                return new Target(class_243.method_24953(flightTarget), 1.08D, false);
            }
        }
        // Flight searches have no fallback, so if no flight point was outdoor air, the null result
        // triggers the retry cooldown.
        return perch ? perchFallback : null;
    }

    @Nullable
    private Target findCrowTarget(class_2338 center) {
        Target fallback = null;
        for (int attempt = 0; attempt < TARGET_ATTEMPTS; ++attempt) {
            class_2338 surface = this.randomSurfacePosition(center, 4, 17);
            if (surface == null) {
                continue;
            }
            // Every crow target sets scavenge, so reaching one starts eating in method_6268.
            Target candidate = new Target(class_243.method_24955(surface), 0.88D, true);
            if (hasNearbyHouseMaterial(this.bird.method_37908(), surface)) {
                return candidate;
            }
            // Keeps the first valid landing spot in case no attempt lies near house material.
            if (fallback == null) {
                fallback = candidate;
            }
        }
        return fallback;
    }

    @Nullable
    private class_2338 randomSurfacePosition(class_2338 center, int minimumDistance, int widthDistance) {
        // Picks a random angle and a distance of minimumDistance plus a draw under widthDistance;
        // seagulls use 6 and 19, crows 4 and 17.
        double angle = this.bird.method_59922().method_43058() * Math.PI * 2.0D;
        int distance = minimumDistance + this.bird.method_59922().method_43048(widthDistance);
        int x = center.method_10263() + (int) Math.round(Math.cos(angle) * distance);
        int z = center.method_10260() + (int) Math.round(Math.sin(angle) * distance);
        if (!SettlementAnimalRules.isWithinHorizontalRadius(
                x, z, center.method_10263(), center.method_10260(), SettlementAnimalRules.BIRD_HOME_RADIUS)) {
            return null;
        }

        class_1937 level = this.bird.method_37908();
        class_2338 column = new class_2338(x, center.method_10264(), z);
        // Skips any column that fails method_22340, the same call isOutdoorAir passes as
        // chunkLoaded, before the heightmap is read.
        if (!level.method_22340(column)) {
            return null;
        }
        int y = level.method_8624(class_2902.class_2903.field_13203, x, z);
        class_2338 candidate = new class_2338(x, y, z);
        if (!isOutdoorLanding(level, candidate)) {
            return null;
        }
        return candidate;
    }

    static boolean isOutdoorAir(class_1937 level, class_2338 pos) {
        // Empty means no fluid and an empty collision shape, tested at the position and at the
        // block above it.
        boolean feetAreEmptySky = level.method_8316(pos).method_15769()
                && level.method_8320(pos).method_26220(level, pos).method_1110();
        class_2338 headPos = pos.method_10084();
        boolean headAreEmptySky = level.method_8316(headPos).method_15769()
                && level.method_8320(headPos).method_26220(level, headPos).method_1110();
        return SettlementAnimalRules.isOutdoorCandidate(
                level.method_22340(pos),
                level.method_8621().method_11952(pos),
                level.method_8311(pos),
                feetAreEmptySky,
                headAreEmptySky);
    }

    private static boolean isOutdoorLanding(class_1937 level, class_2338 pos) {
        class_2338 below = pos.method_10074();
        class_2680 belowState = level.method_8320(below);
        // A landing needs outdoor air above a block that has no fluid and a non-empty collision
        // shape.
        return isOutdoorAir(level, pos)
                && belowState.method_26227().method_15769()
                && !belowState.method_26220(level, below).method_1110();
    }

    private static boolean isBuiltSurface(class_2680 state) {
        return state.method_26164(class_3481.field_15471)
                || state.method_26164(class_3481.field_15502)
                || state.method_26164(class_3481.field_15468)
                || state.method_26164(class_3481.field_17619)
                || state.method_27852(class_2246.field_10445)
                || state.method_27852(class_2246.field_9989);
    }

    private static boolean hasNearbyWater(class_1937 level, class_2338 pos) {
        // Checks the block below each spot 1 to 3 steps away in every direction of field_11062 for
        // class_3486.field_15517 fluid.
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            for (int distance = 1; distance <= 3; ++distance) {
                class_2338 check = pos.method_10079(direction, distance).method_10074();
                if (level.method_8316(check).method_15767(class_3486.field_15517)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasNearbyHouseMaterial(class_1937 level, class_2338 center) {
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Scans a 9 by 9 box over four layers, y from -1 to 2, and stops at the first built or
        // field_15475 block.
        for (int y = -1; y <= 2; ++y) {
            for (int x = -4; x <= 4; ++x) {
                for (int z = -4; z <= 4; ++z) {
                    cursor.method_25504(center, x, y, z);
                    class_2680 state = level.method_8320(cursor);
                    if (isBuiltSurface(state) || state.method_26164(class_3481.field_15475)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * speed goes to method_6337 along with the coordinates, and scavenge marks a target where
     * arriving starts eating.
     */
    private record Target(class_243 position, double speed, boolean scavenge) {
    }
}
