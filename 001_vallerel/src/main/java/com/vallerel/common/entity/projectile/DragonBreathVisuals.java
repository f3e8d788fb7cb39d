/*
 * Routes projectile visual events to a single static set of client hooks. install stores the
 * hooks, and each forwarding method calls them only when the world has field_9236 set and hooks
 * are present. In every other case the calls do nothing, except position, which falls back to the
 * projectile's own interpolated position. The light and spine hooks default to no-ops, so an
 * implementation must supply only beforeTick, afterTick and position.
 */
package com.vallerel.common.entity.projectile;

import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_243;

/** Client visual hooks for dragon projectiles; no-op on logical servers. */
public final class DragonBreathVisuals {
    public interface ClientHooks {
        void beforeTick(class_1676 projectile);
        void afterTick(class_1676 projectile);
        class_243 position(class_1676 projectile, float partialTick);
        default void light(LevelSource source) {}
        default void spineTrail(class_1676 projectile, class_243 previousContact) {}

        default void spineImpact(class_1676 projectile, class_243 contact, class_243 normal) {}

    }

    /** Inputs for a client light source at a position in a level. */
    public record LevelSource(
            class_1937 level,
            class_243 position,
            int strength,
            int ticks) {}

    /**
     * Holds one set of hooks only; a later install replaces the earlier one, and installing null
     * makes every forwarding call a no-op again.
     */
    private static ClientHooks hooks;

    private DragonBreathVisuals() {}

    public static void install(ClientHooks pHooks) { hooks = pHooks; }

    /** Whether installed client hooks handle this projectile's visuals. */
    public static boolean handlesParticles(class_1676 pProjectile) {
        return pProjectile.method_37908().field_9236 && hooks != null;
    }

    public static void beforeTick(class_1676 pProjectile) {
        if (handlesParticles(pProjectile)) hooks.beforeTick(pProjectile);
    }

    public static void afterTick(class_1676 pProjectile) {
        if (handlesParticles(pProjectile)) hooks.afterTick(pProjectile);
    }

    public static class_243 position(class_1676 pProjectile, float pPartialTick) {
        return handlesParticles(pProjectile)
                ? hooks.position(pProjectile, pPartialTick) : pProjectile.method_30950(pPartialTick);
    }

    public static void light(LevelSource source) {
        // Gated on the source's own level, since no projectile is involved.
        if (source.level().field_9236 && hooks != null) hooks.light(source);
    }

    public static void spineTrail(class_1676 projectile, class_243 previousContact) {
        if (handlesParticles(projectile)) hooks.spineTrail(projectile, previousContact);
    }

    public static void spineImpact(class_1676 projectile, class_243 contact, class_243 normal) {
        if (handlesParticles(projectile)) hooks.spineImpact(projectile, contact, normal);
    }

}
