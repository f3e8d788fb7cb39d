// Stand-in for NeoForge's ProjectileImpactEvent: a projectile about to hit something; cancelling stops the impact.
package net.neoforged.neoforge.event.entity;

import net.minecraft.class_1676;
import net.minecraft.class_239;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly, so getEntity of NeoForge's EntityEvent parent is absent.
 */
public class ProjectileImpactEvent extends Event implements ICancellableEvent {
    private final class_1676 projectile;
    private final class_239 rayTraceResult;

    public ProjectileImpactEvent(class_1676 projectile, class_239 rayTraceResult) {
        this.projectile = projectile;
        this.rayTraceResult = rayTraceResult;
    }

    public class_1676 getProjectile() {
        return projectile;
    }

    public class_239 getRayTraceResult() {
        return rayTraceResult;
    }
}
