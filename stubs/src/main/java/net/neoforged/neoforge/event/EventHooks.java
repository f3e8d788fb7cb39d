// Stand-in for NeoForge's EventHooks: the game-event hooks the mod's mixins wrap.
package net.neoforged.neoforge.event;

import net.minecraft.class_1676;
import net.minecraft.class_239;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** True when a listener cancelled the impact. */
    public static boolean onProjectileImpact(class_1676 projectile, class_239 hit) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit)).isCanceled();
    }
}
