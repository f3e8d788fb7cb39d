// Stand-in for Minecraft's Explosion (class_1927): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_1927 {
    private final class_1937 world;
    @Nullable private final class_1297 entity;
    @Nullable private final class_1282 damageSource;
    private final class_5362 behavior;
    private final double x, y, z;
    private final float power;
    private final List<class_2338> affectedBlocks = new ArrayList<>();

    public class_1927(class_1937 world, @Nullable class_1297 entity, @Nullable class_1282 damageSource, @Nullable class_5362 behavior,
                      double x, double y, double z, float power, boolean createFire, class_1937.class_7867 sourceType) {
        this.world = world;
        this.entity = entity;
        this.damageSource = damageSource;
        this.behavior = behavior != null ? behavior : new class_5362();
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
    }

    void explode() {
        int r = (int) Math.ceil(power);
        class_2338 center = class_2338.method_49637(x, y, z);
        for (class_2338 pos : class_2338.method_10094(center.method_10263() - r, center.method_10264() - r, center.method_10260() - r,
                center.method_10263() + r, center.method_10264() + r, center.method_10260() + r)) {
            double dx = pos.method_10263() + 0.5 - x, dy = pos.method_10264() + 0.5 - y, dz = pos.method_10260() + 0.5 - z;
            // Each non-air block within power of the centre that the behaviour allows is removed,
            // with no rays and no blast resistance, unlike Minecraft, whose blast traces rays that
            // block resistance wears down.
            if (dx * dx + dy * dy + dz * dz > power * power) continue;
            class_2680 state = world.method_8320(pos);
            if (!state.method_26215() && behavior.method_29554(this, world, pos, state, power)) affectedBlocks.add(pos.method_10062());
        }
        for (class_2338 pos : affectedBlocks) world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        double reach = power * 2.0;
        class_238 area = new class_238(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (class_1297 target : world.method_8333(entity, area, e -> true)) {
            if (!behavior.method_55504(this, target)) continue;
            double dx = target.method_23317() - x, dy = target.method_23318() - y, dz = target.method_23321() - z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance > reach) continue;
            // No exposure factor scales the damage or the push here, unlike Minecraft.
            double impact = 1.0 - distance / reach;
            target.method_5643(damageSource != null ? damageSource : new class_8109(world.method_30349()).method_48830(),
                    (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            if (distance > 0.0) {
                double push = impact * behavior.method_57007(target) / distance;
                target.method_5762(dx * push, dy * push, dz * push);
            }
        }
    }
}
