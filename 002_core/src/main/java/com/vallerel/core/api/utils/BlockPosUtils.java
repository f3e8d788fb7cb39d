/*
 * Converts a class_2338 into a class_243 by widening the int results of method_10263, method_10264
 * and method_10260 to double, in that order.
 */
package com.vallerel.core.api.utils;

import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class BlockPosUtils {
    @NotNull
    @Contract(pure = true)
    public static class_243 toVec3(@NotNull class_2338 pBlockPos) {
        return new class_243(pBlockPos.method_10263(), pBlockPos.method_10264(), pBlockPos.method_10260());
    }
}
