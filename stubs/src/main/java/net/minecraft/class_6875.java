// Stand-in for Minecraft's StructurePlacementType (class_6875): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface class_6875<SP extends class_6874> {
    MapCodec<SP> codec();
}
