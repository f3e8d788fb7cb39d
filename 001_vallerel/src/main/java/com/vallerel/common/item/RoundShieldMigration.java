package com.vallerel.common.item;

import com.mojang.serialization.Codec;

import net.minecraft.class_1799;

/**
 * Wraps an item stack codec so generic round shields are migrated to their
 * fixed-design item whenever a stack is decoded or encoded.
 */
public final class RoundShieldMigration {
    private RoundShieldMigration() {}

    public static Codec<class_1799> wrap(Codec<class_1799> codec) {
        // The same migration runs in both directions, so an unmigrated stack is converted whether
        // it is being read or written.
        return codec.xmap(RoundShieldVariants::migrate, RoundShieldVariants::migrate);
    }
}
