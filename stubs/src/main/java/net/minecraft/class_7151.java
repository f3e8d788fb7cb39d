// Stand-in for Minecraft's StructureType (class_7151): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface class_7151<S extends class_3195> {
    MapCodec<S> codec();
}
