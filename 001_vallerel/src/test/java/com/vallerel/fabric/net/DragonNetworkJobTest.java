/*
 * Boots a client with its server once and checks that every mod payload type is registered in its
 * direction, then follows one roster request from the client through the server and back.
 * Client-to-server types are checked in Fabric's payload registry. Server-to-client types are
 * checked by whether the server can send them to the connected player, which needs a receiver on
 * the client.
 */
package com.vallerel.fabric.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.client.dragon.DragonRosterClientState;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.network.boss.RedDeathCreditsPayload;
import com.vallerel.common.network.boss.RedDeathFlapPayload;
import com.vallerel.common.network.dragon.CallDragonPayload;
import com.vallerel.common.network.dragon.DragonImpactPayload;
import com.vallerel.common.network.dragon.DragonProfileSnapshotPayload;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import com.vallerel.common.network.dragon.MountedBitePayload;
import com.vallerel.common.network.dragon.MountedCameraAimPayload;
import com.vallerel.common.network.dragon.MountedFlightIntentPayload;
import com.vallerel.common.network.dragon.MountedFlightSnapshotPayload;
import com.vallerel.common.network.dragon.MountedPlasmaBlastPayload;
import com.vallerel.common.network.dragon.MountedPlasmaChargePayload;
import com.vallerel.common.network.dragon.MountedSecondaryRangedAttackPayload;
import com.vallerel.common.network.dragon.MountedTakeoffPayload;
import com.vallerel.common.network.dragon.MoveDragonRosterPayload;
import com.vallerel.common.network.dragon.NaturalTamingInvitationPayload;
import com.vallerel.common.network.dragon.OpenDragonCargoPayload;
import com.vallerel.common.network.dragon.OpenDragonSaddlePayload;
import com.vallerel.common.network.dragon.RequestDragonProfilePayload;
import com.vallerel.common.network.dragon.RequestDragonRosterPayload;
import com.vallerel.common.network.dragon.SetDragonCommandPayload;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;
import com.vallerel.common.network.map.RedDeathMapSnapshotPayload;
import com.vallerel.common.network.map.RequestRedDeathMapPayload;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every payload type is registered with a receiver on its side; a request is answered from the server thread's next tick. */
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
    void payloadsAreRegisteredBothWaysAndTheServerAnswersOnItsOwnTick() {
        // The first player on the server is used both for the canSend checks and as the tamer.
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        List<class_8710.class_9154<?>> toServer = List.of(RequestDragonProfilePayload.TYPE, RequestDragonRosterPayload.TYPE,
                MoveDragonRosterPayload.TYPE, CallDragonPayload.TYPE, SetDragonCommandPayload.TYPE, OpenDragonCargoPayload.TYPE,
                OpenDragonSaddlePayload.TYPE, NaturalTamingInvitationPayload.TYPE, MountedBitePayload.TYPE, MountedCameraAimPayload.TYPE,
                MountedPlasmaBlastPayload.TYPE, MountedPlasmaChargePayload.TYPE, MountedSecondaryRangedAttackPayload.TYPE,
                MountedTakeoffPayload.TYPE, MountedFlightIntentPayload.TYPE, RequestRedDeathMapPayload.TYPE);
        // Each of the sixteen types is checked on its own, and a missing one fails with its name
        // as the message.
        toServer.forEach(type -> assertTrue(PayloadTypeRegistry.playC2S().contains(type), type.toString()));
        // canSend is true only once the client has announced a receiver for the type, so these
        // nine checks exercise the client side's registration over the live connection.
        List.of(DragonProfileSnapshotPayload.TYPE, DragonRecallStatusPayload.TYPE, DragonRosterSnapshotPayload.TYPE,
                TamingDiagnosticsPayload.TYPE, MountedFlightSnapshotPayload.TYPE, RedDeathCreditsPayload.TYPE, RedDeathFlapPayload.TYPE,
                DragonImpactPayload.TYPE, RedDeathMapSnapshotPayload.TYPE)
                .forEach(type -> assertTrue(ServerPlayNetworking.canSend(player, type), type.toString()));

        class_3218 level = player.method_51469();
        // A dragon is created from the bda:dragon type, placed at 3, 0, 3 and added to the
        // player's world before taming, so the roster has a dragon to report.
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(level);
        dragon.method_5814(3.0, 0.0, 3.0);
        level.method_8649(dragon);
        // tameWithStaff must report success; afterwards the roster is expected to hold exactly
        // this dragon's UUID.
        assertTrue(dragon.tameWithStaff(player));
        // The client has played a tick on this connection before it asks.
        FabricClientLauncher.tickClient(1);

        DragonRosterClientState.requestRefresh();
        // Right after the request the client state is still empty, so the answer is not applied
        // within the call.
        assertEquals(List.of(), DragonRosterClientState.entries());
        // The receiver hands the request to the server thread; its answer is applied on the client's thread.
        FabricClientLauncher.tickClient(2);
        // Entries are compared by dragon id only, in list order.
        assertEquals(List.of(dragon.method_5667()), DragonRosterClientState.entries().stream().map(DragonRosterSnapshotPayload.Entry::dragonId).toList());
    }
}
