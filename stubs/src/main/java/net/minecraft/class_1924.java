// Stand-in for Minecraft's EntityView (class_1924): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

public interface class_1924 {
    List<? extends class_1657> method_18456();

    List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, Predicate<? super class_1297> predicate);

    <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate);

    default <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, entity -> !entity.method_7325());
    }

    /**
     * Minecraft also drops spectators and returns no shapes for a box whose average side is below
     * 1.0E-7; this code does neither.
     */
    default List<class_265> method_20743(@Nullable class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        for (class_1297 other : method_8333(entity, box.method_1014(1.0E-7), e -> e.method_30948())) {
            if (entity == null || entity.method_30949(other)) shapes.add(class_259.method_1078(other.method_5829()));
        }
        return shapes;
    }

    @Nullable
    default class_1657 method_8604(double x, double y, double z, double maxDistance, @Nullable Predicate<class_1297> predicate) {
        class_1657 closest = null;
        double best = -1.0;
        for (class_1657 player : method_18456()) {
            if (predicate != null && !predicate.test(player)) continue;
            double dx = player.method_23317() - x, dy = player.method_23318() - y, dz = player.method_23321() - z;
            double distance = dx * dx + dy * dy + dz * dz;
            if ((maxDistance < 0.0 || distance < maxDistance * maxDistance) && (best < 0.0 || distance < best)) {
                best = distance;
                closest = player;
            }
        }
        return closest;
    }

    @Nullable
    default class_1657 method_18460(class_1297 entity, double maxDistance) {
        return method_8604(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, null);
    }

    @Nullable
    default class_1657 method_18470(UUID uuid) {
        for (class_1657 player : method_18456()) {
            if (uuid.equals(player.method_5667())) return player;
        }
        return null;
    }
}
