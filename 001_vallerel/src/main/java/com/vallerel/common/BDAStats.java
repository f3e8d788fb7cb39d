/*
 * A registry singleton for class_2960 values, bound to class_7923.field_41183 with key
 * class_7924.field_41263; it declares no entries of its own, only the shared INSTANCE.
 */
package com.vallerel.common;

import com.vallerel.common.platform.PlatformRegistry;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class BDAStats extends PlatformRegistry<class_2378<class_2960>, class_5321<class_2378<class_2960>>, class_2960> {
    public static final BDAStats INSTANCE = new BDAStats();

    private BDAStats() {
        super(class_7923.field_41183, class_7924.field_41263);
    }
}
