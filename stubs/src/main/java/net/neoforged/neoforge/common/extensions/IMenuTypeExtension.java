// Stand-in for NeoForge's IMenuTypeExtension: a menu type whose factory also gets the opening buffer (none in memory here).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_7701;
import net.minecraft.class_9129;

public interface IMenuTypeExtension {
    static <T extends class_1703> class_3917<T> create(IContainerFactory<T> factory) {
        // Data is always null here, unlike NeoForge's opening buffer.
        return new class_3917<>((containerId, inventory) -> factory.create(containerId, inventory, null), class_7701.field_40182);
    }

    @FunctionalInterface
    interface IContainerFactory<T extends class_1703> {
        T create(int containerId, class_1661 inventory, class_9129 data);
    }
}
