// Stand-in for Minecraft's ProjectileUtil (class_1675): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

public final class class_1675 {
    private class_1675() { }

    public static class_239 method_49997(class_1297 entity, Predicate<class_1297> predicate) {
        class_243 from = entity.method_19538();
        class_243 to = from.method_1019(entity.method_18798());
        class_1937 world = entity.method_37908();
        class_239 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
        if (hit.method_17783() != class_239.class_240.field_1333) to = hit.method_17784();
        class_3966 entityHit = method_18077(world, entity, from, to, entity.method_5829().method_18804(entity.method_18798()).method_1014(1.0), predicate);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static class_3966 method_18077(class_1937 world, class_1297 entity, class_243 from, class_243 to, class_238 box, Predicate<class_1297> predicate) {
        return nearest(world, entity, from, to, box, predicate, 0.3, Double.MAX_VALUE);
    }

    @Nullable
    public static class_3966 method_18075(class_1297 entity, class_243 from, class_243 to, class_238 box, Predicate<class_1297> predicate, double maxDistanceSquared) {
        // Uses no margin, while Minecraft grows each hitbox by that entity's targeting margin and
        // treats the shooter's own vehicle specially.
        return nearest(entity.method_37908(), entity, from, to, box, predicate, 0.0, maxDistanceSquared);
    }

    @Nullable
    private static class_3966 nearest(class_1937 world, class_1297 entity, class_243 from, class_243 to, class_238 box, Predicate<class_1297> predicate,
            double margin, double maxDistanceSquared) {
        class_1297 best = null;
        class_243 bestPos = null;
        double bestDistance = maxDistanceSquared;
        for (class_1297 candidate : world.method_8333(entity, box, predicate)) {
            class_238 hitbox = candidate.method_5829().method_1014(margin);
            Optional<class_243> point = hitbox.method_1006(from) ? Optional.of(from) : hitbox.method_992(from, to);
            if (point.isPresent()) {
                double distance = from.method_1025(point.get());
                if (distance < bestDistance) {
                    best = candidate;
                    bestPos = point.get();
                    bestDistance = distance;
                }
            }
        }
        return best == null ? null : new class_3966(best, bestPos);
    }
}
