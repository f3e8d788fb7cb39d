/*
 * Boots a server over noise terrain with one biome everywhere and buys the chart from a Hooligan
 * through a real merchant trade. It then requests the map over the play channel and moves the
 * player out toward the gate. The saved map data is checked at each step. The player must be
 * unlocked after the trade. After the request, the player must hold one physical chart at stage
 * CHART_REVEALED. GATE_FOUND must follow once the player stands 848 blocks east of the island and
 * 20 ticks pass.
 */
package com.vallerel.common.server.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.hooligan.HooliganTradePool;
import com.vallerel.common.map.RedDeathMapStage;
import com.vallerel.common.network.map.RequestRedDeathMapPayload;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoBiomeOverlay;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2246;
import net.minecraft.class_2863;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_6880;
import net.minecraft.class_6916;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** A player who buys the chart gets the island chart and the route stages follow the player's voyage. */
class RedDeathChartJobTest {

    @Test
    void aChartBuyerReceivesTheChartAndReachesTheGateStageWithin850Blocks() throws Exception {
        class_6880<class_1959> ocean = class_6880.method_40223(new class_1959());
        // Every biome lookup returns the same holder, so biome choice plays no part in the
        // terrain.
        class_1966 biomes = new class_1966() {
            @Override
            public class_6880<class_1959> method_38109(int x, int y, int z, net.minecraft.class_6544.class_6552 noise) {
                return ocean;
            }
        };
        // The custom generator passed to boot decides this world's terrain from the settings given
        // here.
        MinecraftServer server = FabricServerLauncher.boot(new class_3754(biomes, class_6880.method_40223(new class_5284(
                new class_5309(-64, 384, 1, 2), class_2246.field_10340.method_9564(), class_2246.field_10382.method_9564(),
                class_6916.method_40481(40, 56, 1.0, -1.0), 63))));
        class_3222 player = FabricServerLauncher.player();
        // The island is the one start of the volcano's ring placement (data); the player buys the chart from a Hooligan.
        RedDeathMapSavedData data = RedDeathMapSavedData.get(server);
        HooliganEntity hooligan = (HooliganEntity) class_7923.field_41177.method_10223(
                class_2960.method_60655("bda", "hooligan_adult_male")).method_5883(server.method_30002());
        hooligan.method_5826(new UUID(1L, 1L)); // a Hooligan whose pick includes the chart
        server.method_30002().method_8649(hooligan);
        hooligan.method_5688(player, class_1268.field_5808);
        // Takes the first offer the trade pool recognises as the chart; orElseThrow fails the test
        // if this Hooligan's offers lack it.
        class_1914 chart = hooligan.method_8264().stream().filter(HooliganTradePool::isRedDeathChartOffer).findFirst().orElseThrow();
        // Puts 64 of an item in the inventory to pay for the trade.
        player.method_31548().method_7394(new class_1799(class_1802.field_8687, 64));
        // The trade is selected by its index in the offer list, then a click on menu slot 2
        // completes the purchase. The offer's counter reading 1 shows that one trade went through.
        player.field_13987.onSelectMerchantTrade(new class_2863(hooligan.method_8264().indexOf(chart)));
        player.field_7512.method_7593(2, 0, class_1713.field_7794, player);
        assertEquals(1, chart.method_8249());
        assertTrue(data.isUnlocked(player.method_5667()));

        // The map request is handled on receive, and one server tick follows before the inventory
        // is checked.
        ServerPlayNetworking.receive(player, new RequestRedDeathMapPayload());
        FabricServerLauncher.tickServer(1);

        // Scans every inventory slot and keeps the stacks recognised as chart presentations.
        // Exactly one must be found, so a repeated hand-out fails.
        List<class_1799> charts = IntStream.range(0, player.method_31548().method_5439()).mapToObj(player.method_31548()::method_5438)
                .filter(HooliganTradePool::isRedDeathChartPresentation).toList();
        assertEquals(1, charts.size());
        assertTrue(data.hasReceivedPhysicalMap(player.method_5667()));
        assertEquals(RedDeathMapStage.CHART_REVEALED, data.player(player.method_5667()).orElseThrow().stage());

        // The gate waypoint lies 848 blocks east of the island centre; progress is checked every 20 ticks.
        class_1923 island = data.destination().orElseThrow().startChunk();
        // The saved destination and the volcano biome overlay must agree on the island's start
        // chunk.
        assertEquals(RedDeathVolcanoBiomeOverlay.context(server).orElseThrow().startChunk(), island);
        // Offsets from the chunk's start block coordinates by 848.5 along x and 0.5 along z,
        // putting the player on a block centre at the gate's distance.
        player.method_5814(island.method_33940() + 848.5, 64.0, island.method_33942() + 0.5);
        // Twenty ticks guarantee that one progress check runs while the player stands there.
        FabricServerLauncher.tickServer(20);

        assertEquals(RedDeathMapStage.GATE_FOUND, data.player(player.method_5667()).orElseThrow().stage());
        FabricServerLauncher.shutdown();
    }
}
