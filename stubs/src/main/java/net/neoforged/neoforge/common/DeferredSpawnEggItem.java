// Stand-in for NeoForge's DeferredSpawnEggItem: a spawn egg whose entity type is read from a supplier when used.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;

public class DeferredSpawnEggItem extends class_1826 {
    private final Supplier<? extends class_1299<? extends class_1308>> typeSupplier;

    public DeferredSpawnEggItem(Supplier<? extends class_1299<? extends class_1308>> type, int backgroundColor, int highlightColor,
                                class_1792.class_1793 properties) {
        super(null, backgroundColor, highlightColor, properties);
        this.typeSupplier = type;
    }

    @Override
    public class_1299<?> method_8015(class_1799 stack) {
        return typeSupplier.get();
    }
}
