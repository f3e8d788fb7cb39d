/*
 * Declares a registry holding two lazily built entries: one made from DragonEggBlockEntity's
 * constructor and the three dragon egg blocks, and one from RedDeathWreckAnchorBlockEntity's
 * constructor and the wreck anchor block. Each supplier calls get() on BDABlocks entries, so it
 * can only run once those blocks resolve. BDACommon.preInitialize calls registerBlocks before
 * registerBlockEntityTypes, and these suppliers rely on that order.
 */
package com.vallerel.common;

import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.block.entity.RedDeathWreckAnchorBlockEntity;
import com.vallerel.common.platform.PlatformRegistry;

import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.ApiStatus;

/**
 * INSTANCE must stay declared above the entry fields, because static fields initialize top to
 * bottom and each entry calls INSTANCE.createLazy; if the order were swapped, INSTANCE would still
 * be null.
 */
@ApiStatus.Internal
public final class BDABlockEntities extends PlatformRegistry<class_2378<class_2591<?>>, class_5321<class_2378<class_2591<?>>>, class_2591<?>> {
    /**
     * The {@link BDABlockEntities block entity registry} instance.
     */
    public static final BDABlockEntities INSTANCE = new BDABlockEntities();

    /**
     * Dragon egg block entity registry.
     */
    public static final Entry<class_2591<DragonEggBlockEntity>> DRAGON_EGG = INSTANCE.createLazy(BDAContentDefinitions.DRAGON_EGG_BLOCK_ENTITY_ID, () -> class_2591.class_2592.method_20528(DragonEggBlockEntity::new,
        BDABlocks.NIGHT_FURY_EGG.get(),
        BDABlocks.DEADLY_NADDER_EGG.get(),
        BDABlocks.GRONCKLE_EGG.get()
    ).method_11034(null));

    /**
     * Red Death wreck anchor block entity registry.
     */
    public static final Entry<class_2591<RedDeathWreckAnchorBlockEntity>> RED_DEATH_WRECK_ANCHOR = INSTANCE.createLazy(
        BDAContentDefinitions.RED_DEATH_WRECK_ANCHOR_BLOCK_ENTITY_ID,
        () -> class_2591.class_2592.method_20528(RedDeathWreckAnchorBlockEntity::new, BDABlocks.RED_DEATH_WRECK_ANCHOR.get()).method_11034(null)
    );

    /**
     * Creates a new block entity type registry instance.
     */
    private BDABlockEntities() {
        // Passes the registry object and its key, in the order of PlatformRegistry's first two
        // type parameters.
        super(class_7923.field_41181, class_7924.field_41255);
    }
}
