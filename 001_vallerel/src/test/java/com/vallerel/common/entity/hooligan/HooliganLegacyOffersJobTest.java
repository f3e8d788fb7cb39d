/*
 * Builds an old-format Hooligan save and loads it to check trade-row migration. A freshly created
 * adult female is saved, then its Offers tag is replaced with one row encoded through the
 * registry-aware codec, and BdaTradeSchema is set to 1. After loading, spawning and one player
 * interaction, the row must be a bda:dragon_saddle priced at 15 emeralds with its 3 uses and
 * maximum of 4 kept. A new save must then carry schema 9.
 */
package com.vallerel.common.entity.hooligan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_9306;
import org.junit.jupiter.api.Test;

/** A Hooligan saved before the dragon saddle existed still sells its saddle row, migrated. */
class HooliganLegacyOffersJobTest {

    @Test
    void aLegacyVanillaSaddleRowBecomesAFifteenEmeraldDragonSaddleKeepingItsUses() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60655("bda", "hooligan_adult_female"));
        // An old save: trade schema 1, one row selling a vanilla saddle for 20 emeralds, used 3 of 4 times.
        class_2487 save = new class_2487();
        // Starting from a real entity's save keeps every other tag valid, so only Offers and the
        // schema number differ from a current save.
        type.method_5883(world).method_5662(save);
        class_1916 legacy = new class_1916();
        // Arguments are the 20-emerald cost, no second cost, the sold item, 3 uses, a maximum of
        // 4, 5 experience, a 0.05 price multiplier and zero demand.
        legacy.add(new class_1914(new class_9306(class_1802.field_8687, 20), java.util.Optional.empty(),
                new class_1799(class_1802.field_8175), 3, 4, 5, 0.05F, 0));
        // Encoding goes through the world's registry access wrapped around NBT ops, which the
        // codec needs to write item references.
        save.method_10566("Offers", class_1916.field_48850.encodeStart(
                world.method_30349().method_57093(class_2509.field_11560), legacy).getOrThrow());
        save.method_10569("BdaTradeSchema", 1);
        class_1297 loaded = class_1299.method_5892(save, world).orElseThrow();
        loaded.method_5814(2.5, 0.0, 0.5);
        world.method_8649(loaded);

        // Offers are read only after this interaction, so the assertions hold whether migration
        // runs at load or when trading begins.
        loaded.method_5688(FabricServerLauncher.player(), class_1268.field_5808);

        List<class_1914> offers = List.copyOf(((HooliganEntity) loaded).method_8264());
        class_1914 saddle = offers.getFirst();
        assertEquals(class_2960.method_60655("bda", "dragon_saddle"), class_7923.field_41178.method_10221(saddle.method_8250().method_7909()));
        assertEquals(15, saddle.method_57556().comp_2425());
        assertEquals(3, saddle.method_8249());
        assertEquals(4, saddle.method_8248());
        // Saved again under the current schema, so nothing migrates twice.
        assertEquals(9, loaded.method_5647(new class_2487()).method_10550("BdaTradeSchema"));
        FabricServerLauncher.shutdown();
    }
}
