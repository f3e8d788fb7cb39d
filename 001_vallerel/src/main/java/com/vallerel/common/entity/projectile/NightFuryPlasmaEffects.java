/*
 * Spawns the particles and dynamic light for a plasma shot at three moments: the muzzle flash, the
 * per-tick trail and the impact burst. Each entry point turns a charge strength into an effect
 * scale through NightFuryMountedPlasmaRules. It then multiplies its authored particle counts, and
 * most of its speeds and spreads, by that scale. The overloads without a charge pass 0.0F.
 * Particle counts are also cut by the configured density percent. A density or scale of 0
 * therefore removes the scaled particles, while the light calls still run.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.entity.dragon.NightFuryMountedPlasmaRules;

import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Particle and light effects for Night Fury plasma shots, scaled by charge and particle density. */
public final class NightFuryPlasmaEffects {
    /**
     * Violet dust is drawn slightly larger (1.2F) than pink (1.0F). Most dust is violet, with pink
     * mixed in at fixed index intervals in each loop.
     */
    private static final class_2390 VIOLET_DUST =
            new class_2390(new Vector3f(0.58F, 0.23F, 0.88F), 1.2F);
    private static final class_2390 PINK_DUST =
            new class_2390(new Vector3f(0.95F, 0.17F, 0.74F), 1.0F);

    private NightFuryPlasmaEffects() {}

    public static void spawnMuzzle(class_1937 level, class_243 position, class_243 direction, class_5819 random) {
        spawnMuzzle(level, position, direction, random, 0.0F);
    }

    public static void spawnMuzzle(
            class_1937 level,
            class_243 position,
            class_243 direction,
            class_5819 random,
            float pChargeStrength) {
        // The muzzle uses the travel scale, not the impact scale, so its size follows the same
        // curve as the trail.
        float scale = NightFuryMountedPlasmaRules.travelEffectScale(pChargeStrength);
        DragonBreathVisuals.light(new DragonBreathVisuals.LevelSource(level, position, 6, 1));
        // A near-zero direction falls back to (0, 1, 0) instead of producing an unusable axis.
        class_243 axis = normalizedOrUp(direction);
        for (int i = 0; i < scaledCount(18, scale); i++) {
            // Forward speed is the axis times 0.18 plus 0.42 times a random draw, so it is not
            // scaled by charge. Only the three sideways jitters of 0.08 grow with the scale.
            class_243 spray = axis.method_1021(0.18 + random.method_43058() * 0.42)
                    .method_1031(random.method_43059() * 0.08 * scale, random.method_43059() * 0.08 * scale,
                            random.method_43059() * 0.08 * scale);
            // Indices 0, 3, 6 and so on are pink. With 18 particles at full density and scale 1,
            // that gives 6 pink and 12 violet.
            level.method_8466(i % 3 == 0 ? PINK_DUST : VIOLET_DUST, true,
                    position.field_1352, position.field_1351, position.field_1350,
                    spray.field_1352, spray.field_1351, spray.field_1350);
        }
        // These particles all leave along the axis at a quarter of its unit length, with no random
        // spread.
        for (int i = 0; i < scaledCount(4, scale); i++) {
            level.method_8466(class_2398.field_29644, true,
                    position.field_1352, position.field_1351, position.field_1350,
                    axis.field_1352 * 0.25, axis.field_1351 * 0.25, axis.field_1350 * 0.25);
        }
    }

    public static void spawnTrail(class_1937 level, class_243 position, class_243 velocity, class_5819 random) {
        spawnTrail(level, position, velocity, random, 0.0F);
    }

    public static void spawnTrail(
            class_1937 level,
            class_243 position,
            class_243 velocity,
            class_5819 random,
            float pChargeStrength) {
        // Without a muzzle position each trail light uses the fixed distance 4.0, which gives the
        // strongest trail light, 14.
        spawnTrail(level, position, velocity, random, pChargeStrength, null);
    }

    public static void spawnTrail(
            class_1937 level,
            class_243 position,
            class_243 velocity,
            class_5819 random,
            float pChargeStrength,
            @Nullable class_243 muzzle) {
        float scale = NightFuryMountedPlasmaRules.travelEffectScale(pChargeStrength);
        // Trail points run backwards from the current position by up to one velocity length, so
        // the wake covers the segment just travelled.
        class_243 backwardPath = velocity.method_1021(-1.0);
        for (int sample = 0; sample < 3; sample++) {
            // Lights sit at fractions 0, 0.5 and 1 of that backward path. Their strength grows
            // with each point's distance from the muzzle.
            class_243 point = position.method_1019(backwardPath.method_1021(sample / 2.0));
            DragonBreathVisuals.light(new DragonBreathVisuals.LevelSource(
                    level,
                    point,
                    trailLightStrength(muzzle == null ? 4.0 : point.method_1022(muzzle)),
                    2));
        }
        // A compact blue-violet plasma wake, with one restrained pink ember at the front.
        int coreCount = scaledCount(3, scale);
        for (int i = 0; i < coreCount; i++) {
            // Index 0 has progress 0, the front of the bolt, which is why it alone gets the pink
            // dust.
            class_243 sample = position.method_1019(backwardPath.method_1021(trailSampleProgress(i, coreCount)));
            level.method_8466(i == 0 ? PINK_DUST : VIOLET_DUST, true,
                    sample.field_1352 + random.method_43059() * 0.025,
                    sample.field_1351 + random.method_43059() * 0.025,
                    sample.field_1350 + random.method_43059() * 0.025, 0.0, 0.0, 0.0);
        }
        // Smoke appears only when a draw from method_43048(200) falls below the density percent,
        // so lowering the density makes it rarer.
        if (random.method_43048(200) < particleDensityPercent()) {
            // The smoke drifts backwards at 0.28 × 0.08 of the velocity.
            class_243 smokyWake = velocity.method_1021(-0.28);
            level.method_8466(class_2398.field_11216, true,
                    position.field_1352, position.field_1351, position.field_1350,
                    smokyWake.field_1352 * 0.08, smokyWake.field_1351 * 0.08, smokyWake.field_1350 * 0.08);
        }
    }

    /**
     * Count 1 gives 0.0, and count 3 gives 0.0, 0.5 and 1.0. A count of zero or less throws, so
     * callers must not call this when scaledCount returns 0. The loop in spawnTrail then simply
     * never runs.
     */
    static double trailSampleProgress(int pIndex, int pCount) {
        if (pCount <= 0 || pIndex < 0 || pIndex >= pCount) {
            throw new IllegalArgumentException("Trail samples require a valid index and positive count");
        }
        return pCount == 1 ? 0.0 : (double) pIndex / (pCount - 1);
    }

    static int trailLightStrength(double distanceFromMuzzle) {
        // Strength rises from 6 by 2 per unit of distance and stops at 14 from 4 onward. For
        // example, 1.3 gives 6 + floor(2.6) = 8; negative distances clamp to 6.
        return 6 + (int) Math.floor(Math.clamp(distanceFromMuzzle, 0.0, 4.0) * 2.0);
    }

    public static void spawnImpact(class_1937 level, class_243 position, class_5819 random) {
        spawnImpact(level, position, random, 0.0F);
    }

    public static void spawnImpact(
            class_1937 level,
            class_243 position,
            class_5819 random,
            float pChargeStrength) {
        // The impact scale also multiplies speeds and spread below, so a larger scale gives both
        // more and faster particles.
        float scale = NightFuryMountedPlasmaRules.impactEffectScale(pChargeStrength);
        DragonBreathVisuals.light(new DragonBreathVisuals.LevelSource(level, position, 15, 7));
        // A localized violet detonation with a short, restrained pink surge.
        for (int i = 0; i < scaledCount(42, scale); i++) {
            class_243 direction = randomDirection(random);
            // Speed is 0.08 plus 0.72 times a random draw, all times the scale. Every fourth
            // particle, starting at index 0, is pink.
            double speed = (0.08 + random.method_43058() * 0.72) * scale;
            level.method_8466(i % 4 == 0 ? PINK_DUST : VIOLET_DUST, true,
                    position.field_1352, position.field_1351, position.field_1350,
                    direction.field_1352 * speed, direction.field_1351 * speed, direction.field_1350 * speed);
        }
        // Every third puff uses field_29644 and the rest use field_11216. Each leaves at 0.12 plus
        // 0.28 times a random draw, times the scale.
        for (int i = 0; i < scaledCount(14, scale); i++) {
            class_243 direction = randomDirection(random)
                    .method_1021((0.12 + random.method_43058() * 0.28) * scale);
            level.method_8466(i % 3 == 0 ? class_2398.field_29644 : class_2398.field_11216, true,
                    position.field_1352, position.field_1351, position.field_1350,
                    direction.field_1352, direction.field_1351, direction.field_1350);
        }
        // These start in a small cluster jittered by 0.12 × scale. Their vertical speed is 0.035
        // plus 0.06 times a random draw, while their horizontal drift is random.
        for (int i = 0; i < scaledCount(7, scale); i++) {
            level.method_8466(class_2398.field_11251, true,
                    position.field_1352 + random.method_43059() * 0.12 * scale,
                    position.field_1351 + random.method_43059() * 0.12 * scale,
                    position.field_1350 + random.method_43059() * 0.12 * scale,
                    random.method_43059() * 0.035 * scale,
                    (0.035 + random.method_43058() * 0.06) * scale,
                    random.method_43059() * 0.035 * scale);
        }
    }

    /**
     * Returns (0, 1, 0) when method_1027 is below 1.0E-7; randomDirection relies on this for
     * near-zero draws.
     */
    private static class_243 normalizedOrUp(class_243 direction) {
        return direction.method_1027() < 1.0E-7 ? new class_243(0.0, 1.0, 0.0) : direction.method_1029();
    }

    private static class_243 randomDirection(class_5819 random) {
        return normalizedOrUp(new class_243(random.method_43059(), random.method_43059(), random.method_43059()));
    }

    static int scaledCount(int pAuthoredCount) {
        // Rounds count × percent / 100. For example, 42 at 50% gives 21, and 7 at 50% gives
        // round(3.5) = 4.
        return Math.round(pAuthoredCount * particleDensityPercent() / 100.0F);
    }

    private static int scaledCount(int pAuthoredCount, float pEffectScale) {
        // Density is applied and rounded first, then the scale, and a negative scale counts as 0.
        // For example, 18 at 50% density and scale 1.5 gives 9 × 1.5 = 13.5, which rounds to 14.
        return Math.round(scaledCount(pAuthoredCount) * Math.max(0.0F, pEffectScale));
    }

    private static int particleDensityPercent() {
        // With no config loaded, 100 is used. Configured values are clamped into 0..100, so this
        // setting can only lower the authored counts.
        return BDAConstants.config == null
                ? 100
                : Math.clamp(BDAConstants.config.particleDensityPercent, 0, 100);
    }
}
