/*
 * Builds a class_2960 from the fixed "bda" namespace and the given path, such as "weapon_reach".
 */
package com.vallerel.common.internal;

import net.minecraft.class_2960;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class BDAResource
{
    public static class_2960 resource(String pPath)
    {
        return class_2960.method_60655("bda", pPath);
    }
}
