package com.vallerel.fabric.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.client.dragon.DragonRosterClientState;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: a client request crosses to the server and the server's answer comes back to the client state. */
class DragonNetworkJobTest {
    @BeforeAll
    static void boot() throws Exception {
        FabricClientLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    @Test
    void rosterRequestReturnsTheOwnersDragonToTheClient() {
        class_3218 level = FabricClientLauncher.server().method_30002();
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(level);
        dragon.method_5814(3.0, 0.0, 3.0);
        level.method_8649(dragon);
        assertTrue(dragon.tameWithStaff(player));
        // The client has played a tick on this connection before it asks.
        FabricClientLauncher.tickClient(1);

        DragonRosterClientState.requestRefresh();
        FabricClientLauncher.tickClient(2);

        List<DragonRosterSnapshotPayload.Entry> roster = DragonRosterClientState.entries();
        assertEquals(1, roster.size());
        assertEquals(dragon.method_5667(), roster.get(0).dragonId());
        assertEquals(dragon.method_5628(), roster.get(0).entityId());
        assertEquals(class_2960.method_60655("bda", "dragon"), roster.get(0).entityTypeId());
        assertTrue(roster.get(0).loaded());
    }
}
