/*
 * Runs from BDAAdvancements.tick once per call. It samples each online player piloting a bda
 * dragon in active mounted flight and feeds the sample to that player's DragonFlightJourney. The
 * journey's step distance is added to AdvancementSavedData for race_to_the_edge. Its unbroken
 * distance drives test_drive, and a completed roll grants dragon_racing. Players not sampled on a
 * call lose their journey, so they start a fresh one when next sampled.
 */
package com.vallerel.common.server.advancement;

import com.vallerel.common.entity.dragon.DragonFlightInput;
import com.vallerel.common.entity.dragon.DragonFlightTelemetry;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedFlightSessionRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class DragonFlightAdvancements {
   /**
    * Keyed weakly by server, so a discarded server's journeys can be collected. Only the map
    * lookup is synchronized.
    */
   private static final Map<MinecraftServer, Map<UUID, DragonFlightJourney>> JOURNEYS = new WeakHashMap<>();

   private DragonFlightAdvancements() {
   }

   public static void tick(MinecraftServer pServer) {
      final Map<UUID, DragonFlightJourney> journeys;
      synchronized (JOURNEYS) {
         journeys = JOURNEYS.computeIfAbsent(pServer, server -> new HashMap<>());
      }
      Set<UUID> active = new HashSet<>();
      for (class_3222 player : pServer.method_3760().method_14571()) {
         class_1297 vehicle = player.method_5854();
         MountedDragonHost host = MountedDragonHost.fromVehicle(vehicle);
         String species = vehicle == null ? null : BDAAdvancements.species(vehicle);
         // Skips players who are not in valid, airborne, piloted flight. Such players are left out
         // of active and lose their journey at the end.
         if (host == null || species == null || !host.isMountedFlightActive() || !player.method_5805()
            || player.method_7325() || !vehicle.method_5805() || vehicle.method_5642() != player || vehicle.method_24828()
            || vehicle.method_5816() || vehicle.method_5771()) {
            continue;
         }
         DragonFlightTelemetry telemetry = host.getMountedFlightTelemetry();
         // Also skipped when the host has no telemetry or no flight profile.
         if (telemetry == null || host.mountedFlightProfile() == null) {
            continue;
         }
         active.add(player.method_5667());
         DragonFlightJourney journey = journeys.computeIfAbsent(player.method_5667(), key -> new DragonFlightJourney());
         // The sample carries vehicle, species, dimension, server tick and pose epoch, so the
         // journey can detect breaks in continuity.
         DragonFlightJourney.Result result = journey.observe(new DragonFlightJourney.Sample(
            vehicle.method_5667(), species, vehicle.method_37908().method_27983().method_29177().toString(), pServer.method_3780(),
            telemetry.poseEpoch(), new FlightVector(vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321()),
            telemetry.bodyToWorld(), telemetry.speed(), host.mountedFlightProfile().absoluteSpeedCap(),
            host.mountedFlightProfile().rollRateRadians(),
            MountedFlightSessionRegistry.serverInput(host, Math.max(1L, vehicle.method_37908().method_8510()),
               DragonFlightInput.neutral(0L)).rollIntent()
         ));
         // Only distance from a continuous step is added. The stored total is capped at 5000, so
         // the award fires once the total reaches the cap, with the species as criterion.
         if (result.distance() > 0.0) {
            double cumulative = AdvancementSavedData.get(pServer).addFlight(player.method_5667(), species, result.distance());
            if (cumulative >= 5000.0) {
               BDAAdvancements.award(player, "race_to_the_edge", species);
            }
         }
         // test_drive needs 100 units flown without a reset.
         if (result.continuousDistance() >= 100.0) {
            BDAAdvancements.award(player, "test_drive");
         }
         if (result.completedRoll()) {
            BDAAdvancements.award(player, "dragon_racing");
         }
      }
      // Drops the journeys of players not sampled on this call.
      journeys.keySet().retainAll(active);
   }
}
