package com.vallerel.common;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.platform.PlatformRegistry;
import com.vallerel.core.api.range.datatype.IntRange;

import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9331;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registers the data component types the mod uses.
 */
@ApiStatus.Internal
public class BDADataComponents extends PlatformRegistry<class_2378<class_9331<?>>, class_5321<class_2378<class_9331<?>>>, class_9331<?>> {
    /**
     * The {@link BDADataComponents data component registry} instance.
     */
    public static final BDADataComponents INSTANCE = new BDADataComponents();

    /**
     * The data component used for the range type.
     */
    public static final class_9331<IntRange> INT_RANGE = INSTANCE.create(BDAResource.resource("int_range"), IntRange.INT_RANGE_DATA);

    /**
     * Creates a new data component registry instance.
     */
    private BDADataComponents() {
        // Binds this registry to the vanilla data component type registry and its key.
        super(class_7923.field_49658, class_7924.field_49659);
    }
}
