// Stand-in for Minecraft's ScreenHandlerFactory (class_3913): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface class_3913 {
    @Nullable
    class_1703 method_17357(int syncId, class_1661 playerInventory, class_1657 player);
}
