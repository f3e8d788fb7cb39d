package com.vallerel.common;

import com.vallerel.common.block.DragonEggBlock;
import com.vallerel.common.block.RedDeathWreckAnchorBlock;
import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.platform.PlatformRegistry;

import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_3619;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.ApiStatus;

/**
 * Egg entries are built through registerEgg, so all three share one set of block settings and
 * differ only by id and species.
 */
@ApiStatus.Internal
public final class BDABlocks extends PlatformRegistry<class_2378<class_2248>, class_5321<class_2378<class_2248>>, class_2248> {
    /**
     * The {@link BDABlocks block registry} instance.
     */
    public static final BDABlocks INSTANCE = new BDABlocks();

    /**
     * Night Fury egg registry.
     */
    public static final Entry<DragonEggBlock> NIGHT_FURY_EGG = registerEgg(BDAContentDefinitions.NIGHT_FURY_EGG_ID, DragonBreedingRules.Species.NIGHT_FURY);

    /**
     * Deadly Nadder egg registry.
     */
    public static final Entry<DragonEggBlock> DEADLY_NADDER_EGG = registerEgg(BDAContentDefinitions.DEADLY_NADDER_EGG_ID, DragonBreedingRules.Species.DEADLY_NADDER);

    /**
     * Gronckle egg registry.
     */
    public static final Entry<DragonEggBlock> GRONCKLE_EGG = registerEgg(BDAContentDefinitions.GRONCKLE_EGG_ID, DragonBreedingRules.Species.GRONCKLE);

    /**
     * Red Death wreck anchor registry.
     */
    public static final Entry<RedDeathWreckAnchorBlock> RED_DEATH_WRECK_ANCHOR = INSTANCE.createLazy(
        BDAContentDefinitions.RED_DEATH_WRECK_ANCHOR_ID,
        () -> new RedDeathWreckAnchorBlock(class_4970.class_2251
            .method_9637()
            .method_9629(-1.0F, 3_600_000.0F)
            .method_9626(class_2498.field_11547)
            .method_50012(class_3619.field_15972)
            .method_9634()
            .method_22488())
    );

    /**
     * Creates a new block registry instance.
     */
    private BDABlocks() {
        // Binds this registry to the vanilla block registry and its key.
        super(class_7923.field_41175, class_7924.field_41254);
    }

    /**
     * Returns the dragon egg block for the provided species.
     *
     * @param species the dragon species
     * @return the dragon egg block registry entry
     */
    public static Entry<DragonEggBlock> dragonEgg(DragonBreedingRules.Species species) {
        // Every Species constant must have a case here; adding a species without an egg entry
        // stops this switch from compiling.
        return switch (species) {
            case NIGHT_FURY -> NIGHT_FURY_EGG;
            case DEADLY_NADDER -> DEADLY_NADDER_EGG;
            case GRONCKLE -> GRONCKLE_EGG;
        };
    }

    /**
     * Registers a lazy dragon egg block.
     *
     * @param id the block identifier path
     * @param species the owned dragon species
     * @return the registered block entry
     */
    private static Entry<DragonEggBlock> registerEgg(String id, DragonBreedingRules.Species species) {
        // The species is captured by the supplier, so each egg block owns exactly one species from
        // the moment it is built.
        return INSTANCE.createLazy(id, () -> new DragonEggBlock(species, class_4970.class_2251
            .method_9637()
            .method_9632(0.8F)
            .method_9626(class_2498.field_22149)
            .method_50012(class_3619.field_15972)
            .method_22488()));
    }
}
