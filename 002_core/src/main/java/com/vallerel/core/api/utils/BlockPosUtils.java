package com.vallerel.core.api.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class BlockPosUtils {
    @NotNull
    @Contract(pure = true)
    public static Vec3 toVec3(@NotNull BlockPos pBlockPos) {
        // Integer coordinates become the block's minimum corner, not its centre.
        return new Vec3(pBlockPos.getX(), pBlockPos.getY(), pBlockPos.getZ());
    }
}
