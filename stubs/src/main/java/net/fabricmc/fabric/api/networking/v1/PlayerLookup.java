// Stand-in for Fabric API's PlayerLookup: here every player of the world counts as tracking (no view-distance tracking).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** Players of the entity's world, the entity itself left out. */
    public static Collection<class_3222> tracking(class_1297 entity) {
        return entity.method_37908() instanceof class_3218 world
                ? players(world).stream().filter(p -> p != entity).toList() : List.of();
    }

    public static Collection<class_3222> tracking(class_3218 world, class_2338 pos) {
        return players(world);
    }

    private static List<class_3222> players(class_3218 world) {
        return world.method_18456().stream().filter(class_3222.class::isInstance).map(class_3222.class::cast).toList();
    }
}
