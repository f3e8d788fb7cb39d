/*
 * Registers the dragon, boss and map payloads under one version string, pairing each TYPE with its
 * CODEC and a handler. Server-bound handlers first check for a server player. They then forward to
 * DragonProfileServerService, to the mounted camera, combat or flight services, or to the
 * payload's own handle method. Client-bound payloads go straight to
 * NeoForgeDragonProfileClientPayloadHandler. The class keeps no state of its own, and every
 * decision is made by the services it calls.
 */
package com.vallerel.bda.net;

import com.vallerel.bda.client.NeoForgeDragonProfileClientPayloadHandler;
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
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.MountedCameraAimServerService;
import com.vallerel.common.server.dragon.MountedDragonCombatServerService;
import com.vallerel.common.server.dragon.MountedDragonFlightServerService;

import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeDragonProfileNetwork {
    /**
     * This is the registrar version that NeoForge compares between client and server for this
     * payload set. It must change together with any payload or codec registered below.
     */
    public static final String PROTOCOL_VERSION = "23";

    private NeoForgeDragonProfileNetwork() {
    }

    /**
     * The order of the calls below carries no meaning. Each TYPE is registered once, and
     * playToServer or playToClient fixes its direction.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Camera aim is the only server-bound payload registered ahead of the client-bound group.
        // Like every server-bound handler here, it acts only when context.player() is a server
        // player and otherwise drops the payload silently.
        registrar.playToServer(
                MountedCameraAimPayload.TYPE,
                MountedCameraAimPayload.CODEC,
                (payload, context) -> {
                    // The acting player comes from the connection context, not from any payload
                    // field.
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // The whole payload is passed on, so the aim service reads its fields
                        // itself.
                        MountedCameraAimServerService.request(serverPlayer, payload);
                    }
                });

        // Client-bound handlers pass the payload directly to the matching handle overload, with no
        // enqueueWork wrapper as the inspector uses. Any move to the client thread is therefore
        // left to that handler.
        registrar.playToClient(
                DragonProfileSnapshotPayload.TYPE,
                DragonProfileSnapshotPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        registrar.playToClient(
                DragonRecallStatusPayload.TYPE,
                DragonRecallStatusPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        registrar.playToClient(
                DragonRosterSnapshotPayload.TYPE,
                DragonRosterSnapshotPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        // Taming diagnostics reach the client through the same handler as profile and roster
        // snapshots.
        registrar.playToClient(
                TamingDiagnosticsPayload.TYPE,
                TamingDiagnosticsPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        registrar.playToClient(
                MountedFlightSnapshotPayload.TYPE,
                MountedFlightSnapshotPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        registrar.playToClient(
                DragonImpactPayload.TYPE,
                DragonImpactPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        // The two Red Death boss payloads and the map snapshot share the client handler used by
        // the dragon payloads.
        registrar.playToClient(
                RedDeathFlapPayload.TYPE,
                RedDeathFlapPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        registrar.playToClient(
                RedDeathCreditsPayload.TYPE,
                RedDeathCreditsPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));
        registrar.playToClient(
                RedDeathMapSnapshotPayload.TYPE,
                RedDeathMapSnapshotPayload.CODEC,
                (payload, context) -> NeoForgeDragonProfileClientPayloadHandler.handle(payload));

        // Profile requests pass the decoded dragonId and purpose fields rather than the payload
        // object.
        registrar.playToServer(
                RequestDragonProfilePayload.TYPE,
                RequestDragonProfilePayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        DragonProfileServerService.requestProfile(
                                serverPlayer,
                                payload.dragonId(),
                                payload.purpose());
                    }
                });
        // No field of the roster request is read; only the requesting player is passed on.
        registrar.playToServer(
                RequestDragonRosterPayload.TYPE,
                RequestDragonRosterPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        DragonProfileServerService.requestRoster(serverPlayer);
                    }
                });
        registrar.playToServer(
                MoveDragonRosterPayload.TYPE,
                MoveDragonRosterPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // Both ids are forwarded exactly as decoded, with no check in this
                        // handler.
                        DragonProfileServerService.moveRosterEntry(
                                serverPlayer, payload.dragonId(), payload.beforeId());
                    }
                });
        registrar.playToServer(
                CallDragonPayload.TYPE,
                CallDragonPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // The call, command, cargo and saddle requests are keyed by profileId,
                        // while the profile and roster-move requests above use dragonId.
                        DragonProfileServerService.callDragon(serverPlayer, payload.profileId());
                    }
                });
        registrar.playToServer(
                SetDragonCommandPayload.TYPE,
                SetDragonCommandPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // The command value is forwarded as decoded and is not checked here.
                        DragonProfileServerService.updateCommand(
                                serverPlayer, payload.profileId(), payload.command());
                    }
                });
        registrar.playToServer(
                OpenDragonCargoPayload.TYPE,
                OpenDragonCargoPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // Cargo and saddle open requests forward only profileId, so whether
                        // anything opens is decided by the service.
                        DragonProfileServerService.handleOpenCargoRequest(
                                serverPlayer, payload.profileId());
                    }
                });
        registrar.playToServer(
                OpenDragonSaddlePayload.TYPE,
                OpenDragonSaddlePayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        DragonProfileServerService.handleOpenSaddleRequest(
                                serverPlayer, payload.profileId());
                    }
                });
        registrar.playToServer(
                NaturalTamingInvitationPayload.TYPE,
                NaturalTamingInvitationPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // Natural taming invitations are the one server-bound payload handled by
                        // its own handle method, which receives the server player.
                        payload.handle(serverPlayer);
                    }
                });
        registrar.playToServer(
                MountedBitePayload.TYPE,
                MountedBitePayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // Bite, plasma blast and secondary ranged attack each forward only the
                        // payload's inputSequence to the combat service.
                        MountedDragonCombatServerService.requestBite(
                                serverPlayer, payload.inputSequence());
                    }
                });
        registrar.playToServer(
                MountedPlasmaBlastPayload.TYPE,
                MountedPlasmaBlastPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // A plasma blast maps to the service's general requestRangedAttack rather
                        // than to a plasma-specific entry point.
                        MountedDragonCombatServerService.requestRangedAttack(
                                serverPlayer,
                                payload.inputSequence()
                        );
                    }
                });
        registrar.playToServer(
                MountedPlasmaChargePayload.TYPE,
                MountedPlasmaChargePayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // The plasma charge payload is passed whole, unlike the other mounted
                        // attack handlers.
                        MountedDragonCombatServerService.setPlasmaCharge(serverPlayer, payload);
                    }
                });
        registrar.playToServer(
                MountedSecondaryRangedAttackPayload.TYPE,
                MountedSecondaryRangedAttackPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        MountedDragonCombatServerService.requestSecondaryRangedAttack(
                                serverPlayer,
                                payload.inputSequence()
                        );
                    }
                });
        registrar.playToServer(
                MountedTakeoffPayload.TYPE,
                MountedTakeoffPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // Takeoff forwards only newIntent, while the flight intent handler just
                        // below passes the whole payload to requestIntent.
                        MountedDragonFlightServerService.requestTakeoff(
                                serverPlayer, payload.newIntent());
                    }
                });
        registrar.playToServer(
                MountedFlightIntentPayload.TYPE,
                MountedFlightIntentPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        MountedDragonFlightServerService.requestIntent(serverPlayer, payload);
                    }
                });
        registrar.playToServer(
                RequestRedDeathMapPayload.TYPE,
                RequestRedDeathMapPayload.CODEC,
                (payload, context) -> {
                    class_1657 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        // Red Death map requests go to the profile service rather than to a
                        // map-specific service.
                        DragonProfileServerService.requestRedDeathMap(serverPlayer);
                    }
                });
    }
}
