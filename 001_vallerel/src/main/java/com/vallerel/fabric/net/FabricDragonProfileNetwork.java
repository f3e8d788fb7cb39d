/*
 * Declares the dragon, map and boss payload types with Fabric and routes every client-to-server
 * one to a shared server service. Sixteen types are registered client-to-server and nine
 * server-to-client, and each client-to-server type gets exactly one global receiver below. Every
 * receiver works the same way: it hands a task to pContext.player().field_13995.execute, and that
 * task makes the service call with the sending player. The task passes either fields read from the
 * payload or the payload itself. initialize registers all types before it registers any receiver.
 */
package com.vallerel.fabric.net;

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

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class FabricDragonProfileNetwork {
   public static final String PROTOCOL_VERSION = "23";

   private FabricDragonProfileNetwork() {
   }

   public static void initialize() {
      // Each type in this block is paired with one receiver further down. A type added here
      // without a receiver is registered but not handled by this class.
      PayloadTypeRegistry.playC2S().register(RequestDragonProfilePayload.TYPE, RequestDragonProfilePayload.CODEC);
      PayloadTypeRegistry.playC2S().register(RequestDragonRosterPayload.TYPE, RequestDragonRosterPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MoveDragonRosterPayload.TYPE, MoveDragonRosterPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(CallDragonPayload.TYPE, CallDragonPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(SetDragonCommandPayload.TYPE, SetDragonCommandPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(OpenDragonCargoPayload.TYPE, OpenDragonCargoPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(OpenDragonSaddlePayload.TYPE, OpenDragonSaddlePayload.CODEC);
      PayloadTypeRegistry.playC2S().register(NaturalTamingInvitationPayload.TYPE, NaturalTamingInvitationPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedBitePayload.TYPE, MountedBitePayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedCameraAimPayload.TYPE, MountedCameraAimPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedPlasmaBlastPayload.TYPE, MountedPlasmaBlastPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedPlasmaChargePayload.TYPE, MountedPlasmaChargePayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedSecondaryRangedAttackPayload.TYPE, MountedSecondaryRangedAttackPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedTakeoffPayload.TYPE, MountedTakeoffPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(MountedFlightIntentPayload.TYPE, MountedFlightIntentPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(RequestRedDeathMapPayload.TYPE, RequestRedDeathMapPayload.CODEC);
      // These nine server-to-client types get no receiver in this class. They are registered with
      // their codecs so the server side can send them.
      PayloadTypeRegistry.playS2C().register(DragonProfileSnapshotPayload.TYPE, DragonProfileSnapshotPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(DragonRecallStatusPayload.TYPE, DragonRecallStatusPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(DragonRosterSnapshotPayload.TYPE, DragonRosterSnapshotPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(TamingDiagnosticsPayload.TYPE, TamingDiagnosticsPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(MountedFlightSnapshotPayload.TYPE, MountedFlightSnapshotPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(RedDeathCreditsPayload.TYPE, RedDeathCreditsPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(RedDeathFlapPayload.TYPE, RedDeathFlapPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(DragonImpactPayload.TYPE, DragonImpactPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(RedDeathMapSnapshotPayload.TYPE, RedDeathMapSnapshotPayload.CODEC);

      // dragonId and purpose are both forwarded. In every receiver the player comes from pContext,
      // never from a payload field.
      ServerPlayNetworking.registerGlobalReceiver(RequestDragonProfilePayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.requestProfile(pContext.player(), pPayload.dragonId(), pPayload.purpose())));
      // The roster request uses no payload field; only the sending player is passed to
      // requestRoster.
      ServerPlayNetworking.registerGlobalReceiver(RequestDragonRosterPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.requestRoster(pContext.player())));
      // dragonId and beforeId are forwarded unchanged, and any ordering rule is left to
      // moveRosterEntry.
      ServerPlayNetworking.registerGlobalReceiver(MoveDragonRosterPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.moveRosterEntry(pContext.player(), pPayload.dragonId(), pPayload.beforeId())));
      // This receiver and the next three identify a dragon by profileId, not by the dragonId used
      // by the profile and roster-move requests.
      ServerPlayNetworking.registerGlobalReceiver(CallDragonPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.callDragon(pContext.player(), pPayload.profileId())));
      ServerPlayNetworking.registerGlobalReceiver(SetDragonCommandPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.updateCommand(pContext.player(), pPayload.profileId(), pPayload.command())));
      ServerPlayNetworking.registerGlobalReceiver(OpenDragonCargoPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.handleOpenCargoRequest(pContext.player(), pPayload.profileId())));
      ServerPlayNetworking.registerGlobalReceiver(OpenDragonSaddlePayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.handleOpenSaddleRequest(pContext.player(), pPayload.profileId())));
      // This is the only receiver that calls into the payload itself: the player is handed to
      // pPayload.handle inside the task.
      ServerPlayNetworking.registerGlobalReceiver(NaturalTamingInvitationPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() -> pPayload.handle(pContext.player())));
      // The bite, plasma blast and secondary ranged attack receivers forward only inputSequence,
      // each to its own MountedDragonCombatServerService method.
      ServerPlayNetworking.registerGlobalReceiver(MountedBitePayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedDragonCombatServerService.requestBite(pContext.player(), pPayload.inputSequence())));
      // Camera aim, plasma charge and flight intent pass the whole payload object, so those
      // services read its fields themselves.
      ServerPlayNetworking.registerGlobalReceiver(MountedCameraAimPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedCameraAimServerService.request(pContext.player(), pPayload)));
      ServerPlayNetworking.registerGlobalReceiver(MountedPlasmaBlastPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedDragonCombatServerService.requestRangedAttack(pContext.player(), pPayload.inputSequence())));
      // Unlike the other combat receivers, setPlasmaCharge gets the full payload rather than just
      // an inputSequence.
      ServerPlayNetworking.registerGlobalReceiver(MountedPlasmaChargePayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedDragonCombatServerService.setPlasmaCharge(pContext.player(), pPayload)));
      ServerPlayNetworking.registerGlobalReceiver(MountedSecondaryRangedAttackPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedDragonCombatServerService.requestSecondaryRangedAttack(pContext.player(), pPayload.inputSequence())));
      // Takeoff forwards only newIntent, whereas the flight-intent receiver after it passes the
      // full payload.
      ServerPlayNetworking.registerGlobalReceiver(MountedTakeoffPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedDragonFlightServerService.requestTakeoff(pContext.player(), pPayload.newIntent())));
      ServerPlayNetworking.registerGlobalReceiver(MountedFlightIntentPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            MountedDragonFlightServerService.requestIntent(pContext.player(), pPayload)));
      // No payload field is used here; only the sending player reaches requestRedDeathMap.
      ServerPlayNetworking.registerGlobalReceiver(RequestRedDeathMapPayload.TYPE, (pPayload, pContext) ->
         pContext.player().field_13995.execute(() ->
            DragonProfileServerService.requestRedDeathMap(pContext.player())));
   }
}
