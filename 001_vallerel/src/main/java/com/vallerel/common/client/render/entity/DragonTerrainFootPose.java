package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonRigAssets;
import com.vallerel.common.entity.dragon.DragonSwingClearance;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.GronckleEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.cache.model.BoneCache;

/** Poses the terrain control bones of a dragon rig so its feet follow the ground. */
public final class DragonTerrainFootPose {
   /**
    * Static, so one switch covers every pose instance and every rig; apply and PlanningFrame.find
    * read it to decide whether to build report objects at all.
    */
   private static boolean diagnosticsEnabled;
   /**
    * Holds the latest report for each dragon, shared across all rigs; weak keys let entries go
    * once the entity itself is collected.
    */
   private static final Map<class_1309, DragonTerrainFootPose.Diagnostic> DIAGNOSTICS = new WeakHashMap<>();

   /**
    * Switching off also empties the stored reports, so diagnostic() returns null for every dragon
    * until it is switched on and apply runs again.
    */
   public static void setDiagnosticsEnabled(boolean enabled) {
      diagnosticsEnabled = enabled;
      if (!enabled) {
         DIAGNOSTICS.clear();
      }
   }

   /**
    * Returns null when diagnostics are off or no apply call has stored a report for this entity
    * yet.
    */
   public static Diagnostic diagnostic(class_1309 dragon) {
      return DIAGNOSTICS.get(dragon);
   }

   /**
    * Picks the foot names and, for NADDER only, adds a knee joint between the upper and lower leg
    * controls of each foot.
    */
   private final DragonTerrainFootPose.Rig rig;
   private final DragonTerrainFootPose.Foot[] feet;
   private final BoneCache body;
   /**
    * Chain ending at the terrain_support control; when that bone is missing the chain has a null
    * tip and reports invalid.
    */
   private final DragonTerrainFootPose.Chain bodyCenter;
   private final BoneCache neck;
   private final BoneCache tail;
   /**
    * Locator chains are built even when lookup returns null, because Chain accepts a null tip and
    * simply reports itself invalid.
    */
   private final DragonTerrainFootPose.Chain frontProbe;
   private final DragonTerrainFootPose.Chain rearProbe;
   private final DragonTerrainFootPose.Chain[] tailProbes;
   /**
    * Every non-null terrain control bone, in the order the constructor looked them up; that order
    * fixes the layout of the pose arrays, four floats per bone at index i * 4.
    */
   private final List<BoneCache> controls = new ArrayList<>();
   /**
    * Planner state per dragon; weak keys mean a dragon that is no longer referenced elsewhere
    * takes its planning history with it.
    */
   private final Map<class_1309, DragonTerrainFootPose.State> states = new WeakHashMap<>();
   /**
    * Per-dragon memory of the last frame's sole snapshot, time, origin, yaw, scale and the pose
    * that reapply replays.
    */
   private final Map<class_1309, DragonTerrainFootPose.AnimationSupportState> animationStates = new WeakHashMap<>();
   /**
    * One cached centre-support ray result per dragon, reused only while the tick and the base
    * point are unchanged.
    */
   private final Map<class_1309, DragonTerrainFootPose.SupportProbe> supportProbes = new WeakHashMap<>();

   /**
    * lookup may return null for any name; control() registers only bones that exist, and
    * Foot.valid later rejects a foot whose sole chain or joints are missing. For "hind_left" the
    * joints become terrain_hind_upper_leg_left, then terrain_hind_knee_left on NADDER only,
    * terrain_hind_lower_leg_left and terrain_hind_foot_left.
    */
   DragonTerrainFootPose(Function<String, BoneCache> lookup, DragonTerrainFootPose.Rig rig) {
      this.rig = rig;
      this.body = this.control(lookup, "terrain_support");
      this.bodyCenter = new DragonTerrainFootPose.Chain(this.body);
      this.neck = this.control(lookup, "terrain_neck");
      this.tail = this.control(lookup, "terrain_tail");
      this.frontProbe = new DragonTerrainFootPose.Chain(lookup.apply("locator_support_front"));
      this.rearProbe = new DragonTerrainFootPose.Chain(lookup.apply("locator_support_rear"));
      this.tailProbes = new DragonTerrainFootPose.Chain[]{
         new DragonTerrainFootPose.Chain(lookup.apply("locator_tail_clearance_0")),
         new DragonTerrainFootPose.Chain(lookup.apply("locator_tail_clearance_1"))
      };
      this.feet = new DragonTerrainFootPose.Foot[rig.feet.length];

      for (int i = 0; i < this.feet.length; i++) {
         String name = rig.feet[i];
         // Each Rig foot name has exactly one underscore, so coordinates always has two parts: the
         // leg group and the side.
         String[] coordinates = name.split("_");
         List<BoneCache> joints = new ArrayList<>();
         joints.add(this.control(lookup, "terrain_" + coordinates[0] + "_upper_leg_" + coordinates[1]));
         if (rig == DragonTerrainFootPose.Rig.NADDER) {
            joints.add(this.control(lookup, "terrain_hind_knee_" + coordinates[1]));
         }

         joints.add(this.control(lookup, "terrain_" + coordinates[0] + "_lower_leg_" + coordinates[1]));
         joints.add(this.control(lookup, "terrain_" + coordinates[0] + "_foot_" + coordinates[1]));
         String contact = "locator_contact_" + name;
         // The hip chain ends at the first joint, the upper leg control; neutralY is the contact
         // locator's body offset height plus 0.01.
         this.feet[i] = new DragonTerrainFootPose.Foot(
            name,
            new DragonTerrainFootPose.Chain(lookup.apply(contact)),
            new DragonTerrainFootPose.Chain(joints.getFirst()),
            joints.toArray(BoneCache[]::new),
            DragonRigAssets.locatorBodyOffset(rig.species, contact).y() + 0.01
         );
      }
   }

   /**
    * Looks a bone up and adds it to controls only when found, so restore, reapply and the pose
    * arrays cover exactly the bones the model has.
    */
   private BoneCache control(Function<String, BoneCache> lookup, String name) {
      BoneCache bone = lookup.apply(name);
      if (bone != null) {
         this.controls.add(bone);
      }

      return bone;
   }

   /**
    * Runs once per rendered frame per dragon. It must start from a clean rig, so it calls restore
    * itself; after it returns the control bones hold this frame's corrections and animationStates
    * holds a copy for reapply. A dragon that is neither a DragonEntity nor a GronckleEntity fails
    * the cast in the scale line, so callers pass only those two types.
    */
   void apply(class_1309 dragon, float partial, boolean moving) {
      // Zeroing first makes every sole point measured below come from the authored animation
      // alone, not from corrections left over from the previous frame.
      this.restore();
      boolean centerSupport = this.centerSupport(dragon);
      // Without a terrain_support bone the gate is skipped and the allowance is "missing_rig";
      // DragonFootSupportRules.active decides what each allowance string means.
      String allowance = this.body != null ? this.activeGate(dragon, centerSupport) : "missing_rig";
      // Terrain support also needs method_24828() true and method_5740() false; when it is off,
      // feet still go through DragonAuthoredFootSupport with a null surface.
      boolean useTerrain = DragonFootSupportRules.active(allowance) && dragon.method_24828() && !dragon.method_5740();
      // The world scale is the entity's method_55693() multiplied by the life stage's
      // renderWidthScale, so a half-width young stage at base scale 1 gives 0.5.
      float scale = dragon.method_55693()
         * (dragon instanceof DragonEntity authored
            ? authored.getDragonLifeStage().renderWidthScale()
            : ((GronckleEntity)dragon).getDragonLifeStage().renderWidthScale());
      // Zero, negative, NaN and infinite scales all fail here; the bones then stay zeroed by
      // restore and neither the stored pose nor the diagnostic is touched.
      if (!(scale <= 0.0F) && Float.isFinite(scale)) {
         // Continuous time in ticks: field_6012 of 100 with a partial of 0.25 gives 100.25; the
         // clamp keeps an out-of-range partial from running past the tick.
         double time = dragon.field_6012 + class_3532.method_15363(partial, 0.0F, 1.0F);
         // Position interpolated between the previous and current tick values, so feet are
         // measured where the dragon is drawn this frame.
         class_243 serverOrigin = new class_243(
            class_3532.method_16436(partial, dragon.field_6014, dragon.method_23317()),
            class_3532.method_16436(partial, dragon.field_6036, dragon.method_23318()),
            class_3532.method_16436(partial, dragon.field_5969, dragon.method_23321())
         );
         // Body yaw interpolated for this frame; it drives both the model rotation and the angular
         // velocity below.
         float origin = class_3532.method_17821(partial, dragon.field_6220, dragon.field_6283);
         DragonTerrainFootPose.AnimationSupportState animation = this.animationStates
            .computeIfAbsent(dragon, ignored -> new DragonTerrainFootPose.AnimationSupportState(this.feet.length));
         // Memory is discarded when the dragon moved more than 4 blocks (squared distance above
         // 16), time went backwards, more than 2 ticks passed, or the scale changed. A jump from
         // (0, 64, 0) to (3, 64, 3) has squared distance 18 and resets.
         if (animation.origin != null
            && (
               serverOrigin.method_1025(animation.origin) > 16.0
                  || time < animation.time
                  || time - animation.time > 2.0
                  || animation.scale != scale
            )) {
            // A fresh state has NaN time, so the next lines find no elapsed time and no reference,
            // and velocities come out as zero for this frame.
            animation = new DragonTerrainFootPose.AnimationSupportState(this.feet.length);
            this.animationStates.put(dragon, animation);
         }

         // Only a frame at a later time shifts current into previous; a second frame at the same
         // time keeps the older reference, so frameTime never collapses to zero between repeated
         // renders.
         double elapsed = Double.isNaN(animation.time) ? 0.0 : time - animation.time;
         if (elapsed > 0.0) {
            animation.previous = animation.current;
            animation.referenceTime = animation.time;
            animation.referenceYaw = animation.yaw;
         }

         // Yaw change per tick since the reference frame, wrapped by method_15393: a reference of
         // 170 and a yaw of -170 wrap to 20, and over 0.5 ticks give 40 per tick.
         double frameTime = Double.isNaN(animation.referenceTime) ? 0.0 : time - animation.referenceTime;
         double angularVelocity = frameTime > 0.0 ? class_3532.method_15393(origin - animation.referenceYaw) / frameTime : 0.0;
         // Scale, then a Y rotation of 180 minus yaw, converts model-space offsets into world
         // offsets around the origin; the inverse maps world targets back for the solver.
         class_4587 scaled = new class_4587();
         scaled.method_22905(scale, scale, scale);
         scaled.method_22907(class_7833.field_40716.rotationDegrees(180.0F - origin));
         Matrix4f transform = new Matrix4f(scaled.method_23760().method_23761());
         Matrix4f inverse = new Matrix4f(transform).invert();
         FlightVector[] snapshot = new FlightVector[this.feet.length];
         // Report lists exist only while diagnostics are on; the counters feed the Diagnostic
         // record stored at the end.
         List<DragonTerrainFootPose.FootDiagnostic> report = diagnosticsEnabled ? new ArrayList<>() : null;
         int probes = 0;
         int solves = 0;
         int calls = 0;
         int planted = 0;
         int active = 0;

         // A foot whose sole chain or joints are missing is skipped entirely, leaving its snapshot
         // entry null for the next frame's previous array.
         for (int i = 0; i < this.feet.length; i++) {
            DragonTerrainFootPose.Foot foot = this.feet[i];
            if (foot.valid()) {
               // Sole position in model space from forward kinematics through every ancestor bone,
               // read after restore so it reflects the authored animation only.
               FlightVector local = foot.sole.point();
               snapshot[i] = local;
               class_243 authored = world(transform, serverOrigin, local);
               List<DragonTerrainFootPose.AuthoredBoneDiagnostic> chain = diagnosticsEnabled ? new ArrayList<>() : null;
               if (chain != null) {
                  for (BoneCache bone : foot.sole.bones) {
                     chain.add(
                        new DragonTerrainFootPose.AuthoredBoneDiagnostic(
                           bone.getName(),
                           new class_243(bone.getRotX(), bone.getRotY(), bone.getRotZ()),
                           new class_243(bone.getPosX(), bone.getPosY(), bone.getPosZ()),
                           new class_243(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                        )
                     );
                  }
               }

               Double surface = null;
               // The short probe runs only under terrain support and when method_22340 accepts the
               // sole's block position, the same check the planner reports as unloaded when it
               // fails.
               if (useTerrain && dragon.method_37908().method_22340(class_2338.method_49638(authored))) {
                  // The probe reaches 0.12 above and below the authored sole at scale 1 or more
                  // and shrinks with smaller scales: at scale 0.5 it spans only 0.06 each way.
                  double span = Math.min(0.12, 0.12 * scale);
                  probes++;
                  class_3965 probe = dragon.method_37908()
                     .method_17742(
                        new class_3959(
                           authored.method_1031(0.0, span, 0.0),
                           authored.method_1031(0.0, -span, 0.0),
                           class_3959.class_3960.field_17558,
                           class_3959.class_242.field_1348,
                           dragon
                        )
                     );
                  // A surface counts only when the ray hit a block on face field_11036, did not
                  // start inside it, and the states from method_8316 at the hit block and the
                  // block above both pass method_15769.
                  if (probe.method_17783() == class_239.class_240.field_1332
                     && probe.method_17780() == class_2350.field_11036
                     && !probe.method_17781()
                     && dragon.method_37908().method_8316(probe.method_17777()).method_15769()
                     && dragon.method_37908().method_8316(probe.method_17777().method_10084()).method_15769()) {
                     // The surface sits 0.008 × scale above the hit point: a hit at y 64.0 with
                     // scale 2 gives 64.016.
                     surface = probe.method_17784().field_1351 + 0.008 * scale;
                  }
               }

               // DragonAuthoredFootSupport combines the authored sole, its previous local
               // position, the neutral height, yaw speed, scale and any probed surface into a
               // target and a weight.
               DragonAuthoredFootSupport.Response support = DragonAuthoredFootSupport.sample(
                  flight(authored), local, animation.previous[i], foot.neutralY, frameTime, angularVelocity, scale, moving, useTerrain, surface
               );
               // Without terrain support the phase records which gate blocked it, prefixed with
               // "authored_".
               String phase = useTerrain ? support.reason() : "authored_" + allowance;
               // Two angles per joint, applied by Foot.rotate as the X and Z rotations; this stays
               // all zero when no solve is accepted.
               double[] correction = new double[foot.joints.length * 2];
               double correctionError = 0.0;
               boolean applied = false;
               class_243 target = vec(support.target());
               // A solve runs only when the foot has weight and the target is more than 1.0E-5
               // away from the authored sole, the square root of the 1.0E-10 bound.
               if (support.weight() > 0.0 && target.method_1025(authored) > 1.0E-10) {
                  double[] maximum = new double[correction.length];

                  // This quick correction allows at most 0.2 on each joint's X angle and 0.1 on
                  // its Z angle, far less than the planner's limits in Foot.solve.
                  for (int joint = 0; joint < foot.joints.length; joint++) {
                     maximum[joint * 2] = 0.2;
                     maximum[joint * 2 + 1] = 0.1;
                  }

                  // The forward-kinematics callback rotates the real joints for every candidate,
                  // so after solve returns the bones hold the last candidate; the branches below
                  // either apply the chosen angles or clear them.
                  DragonLimbIk.Result solution = DragonLimbIk.solve(
                     new double[correction.length],
                     maximum,
                     local(inverse, serverOrigin, target),
                     candidate -> {
                        foot.rotate(candidate, 1.0);
                        return foot.sole.point();
                     },
                     4
                  );
                  calls++;
                  solves += solution.evaluations();
                  // Both the error and its limit are multiplied by scale, so acceptance means a
                  // raw model-space error of at most 0.012 at any scale.
                  correctionError = solution.error() * scale;
                  if (correctionError <= 0.012 * scale) {
                     correction = solution.angles();
                     foot.rotate(correction, 1.0);
                     applied = true;
                  } else {
                     // Clearing removes the last trial rotation, leaving the authored pose for a
                     // foot whose target cannot be reached.
                     foot.clear();
                     phase = "local_support_unreachable";
                  }
               } else if (support.weight() > 0.0) {
                  applied = true;
               }

               // World position of the sole after any correction, which is what the planted test
               // and the report measure.
               class_243 landed = world(transform, serverOrigin, foot.sole.point());
               // Planted means applied and within 0.02 × scale of the probed surface: at scale 1 a
               // surface of 64.008 and a sole at 64.02 differ by 0.012 and count.
               boolean onSurface = applied && surface != null && Math.abs(landed.field_1351 - surface) <= 0.02 * scale;
               if (onSurface) {
                  planted++;
               } else {
                  // Every valid foot that does not pass the planted test is counted here,
                  // including feet with no weight or no surface.
                  active++;
               }

               if (report != null) {
                  List<Double> correctionValues = new ArrayList<>();

                  for (double value : correction) {
                     correctionValues.add(value);
                  }

                  // This per-frame path does no step planning, so the corrective swing flag, step
                  // attempts and clearance receipt are filled with false, an empty list and null.
                  report.add(
                     new DragonTerrainFootPose.FootDiagnostic(
                        foot.name,
                        landed,
                        target,
                        surface,
                        onSurface,
                        support.weight(),
                        landed.method_1022(target),
                        foot.reach() * scale,
                        authored,
                        world(transform, serverOrigin, foot.hip.point()),
                        List.copyOf(correctionValues),
                        false,
                        List.copyOf(chain),
                        phase,
                        correctionError,
                        List.of(),
                        null
                     )
                  );
               }
            }
         }

         // Becomes the reference for the next frame; the reset test above compares the next
         // origin, time and scale with these values.
         animation.current = snapshot;
         animation.time = time;
         animation.origin = serverOrigin;
         animation.yaw = origin;
         animation.scale = scale;
         // Allocated once per state; the controls list is only filled by the constructor, so its
         // size cannot change later.
         if (animation.pose == null) {
            animation.pose = new float[this.controls.size() * 4];
         }

         // Saves each control's X, Y and Z rotation and Y position, the only channels that reapply
         // writes back; resetStateChanges clears the change flags after the read.
         for (int i = 0; i < this.controls.size(); i++) {
            BoneCache bone = this.controls.get(i);
            animation.pose[i * 4] = bone.getRotX();
            animation.pose[i * 4 + 1] = bone.getRotY();
            animation.pose[i * 4 + 2] = bone.getRotZ();
            animation.pose[i * 4 + 3] = bone.getPosY();
            bone.resetStateChanges();
         }

         // The body height, pitch and roll fields and the planning counters are zero here because
         // this path moves no body control and plans no steps.
         if (report != null) {
            DIAGNOSTICS.put(
               dragon,
               new DragonTerrainFootPose.Diagnostic(
                  time,
                  dragon.method_24828(),
                  0.0,
                  0.0,
                  0.0,
                  probes,
                  List.copyOf(report),
                  useTerrain,
                  centerSupport,
                  useTerrain ? "animation_led_support" : allowance,
                  dragon.method_5740(),
                  reportedFlying(dragon),
                  active,
                  0,
                  planted,
                  dragon.field_6012,
                  0,
                  0,
                  calls,
                  solves,
                  false
               )
            );
         } else {
            // Removing the entry while diagnostics are off keeps an earlier report from outliving
            // the switch.
            DIAGNOSTICS.remove(dragon);
         }
      }
   }

   /**
    * Returns a reason string: "ineligible_entity" when any of the four entity state checks fail,
    * "authored_rest" when the dragon is downed, sitting, sleeping or, for a Gronckle, in its rest
    * pose, "unsupported_species" for any other type, otherwise whatever
    * DragonFootSupportRules.gate returns from the ground flag, centre support, mounted flight,
    * method_5740(), vertical velocity and the height change since the last tick.
    */
   private static String activeGate(class_1309 dragon, boolean centerSupport) {
      if (!dragon.method_5805() || dragon.method_5816() || dragon.method_5771() || dragon.method_5765()) {
         return "ineligible_entity";
      } else {
         boolean mounted;
         if (dragon instanceof DragonEntity authored) {
            if (authored.isVisuallyDowned()
               || authored.getBehavior() == DragonEntity.BehaviorState.SITTING
               || authored.getBehavior() == DragonEntity.BehaviorState.SLEEPING) {
               return "authored_rest";
            }

            mounted = authored.isMountedFlightActive();
         } else {
            if (!(dragon instanceof GronckleEntity gronckle)) {
               return "unsupported_species";
            }

            if (gronckle.isRestPoseSelected()) {
               return "authored_rest";
            }

            mounted = gronckle.isMountedFlightActive();
         }

         return DragonFootSupportRules.gate(
            dragon.method_24828(),
            centerSupport,
            mounted,
            dragon.method_5740(),
            dragon.method_18798().field_1351,
            dragon.method_23318() - dragon.field_6036
         );
      }
   }

   /**
    * Flying as each entity type reports it through method_6581(); any other type reports false.
    */
   private static boolean reportedFlying(class_1309 dragon) {
      return dragon instanceof DragonEntity authored ? authored.method_6581() : dragon instanceof GronckleEntity gronckle && gronckle.method_6581();
   }

   /**
    * Probes straight down at the bottom centre of the bounding box and caches the answer per
    * dragon; a second call in the same tick with the exact same base point reuses it without a new
    * ray.
    */
   private boolean centerSupport(class_1309 dragon) {
      class_238 bounds = dragon.method_5829();
      double x = (bounds.field_1323 + bounds.field_1320) * 0.5;
      double y = bounds.field_1322;
      double z = (bounds.field_1321 + bounds.field_1324) * 0.5;
      DragonTerrainFootPose.SupportProbe cached = this.supportProbes.get(dragon);
      if (cached != null && cached.tick == dragon.field_6012 && cached.x == x && cached.y == y && cached.z == z) {
         return cached.supported;
      } else {
         boolean supported = false;
         // Where method_22340 rejects the base position the result is false, and that false is
         // cached like a real probe.
         if (dragon.method_37908().method_22340(class_2338.method_49637(x, y, z))) {
            class_3965 probe = dragon.method_37908()
               .method_17742(
                  new class_3959(
                     new class_243(x, y + 0.035, z),
                     new class_243(x, y - 0.035, z),
                     class_3959.class_3960.field_17558,
                     class_3959.class_242.field_1348,
                     dragon
                  )
               );
            // Supported means a hit on face field_11036 within 0.035 of the box bottom and a
            // method_15769 state at the base block: a base at 64.0 and a hit at 63.98 are 0.02
            // apart and count.
            supported = probe.method_17783() == class_239.class_240.field_1332
               && probe.method_17780() == class_2350.field_11036
               && Math.abs(probe.method_17784().field_1351 - y) <= 0.035
               && dragon.method_37908().method_8316(class_2338.method_49637(x, y, z)).method_15769();
         }

         this.supportProbes.put(dragon, new DragonTerrainFootPose.SupportProbe(dragon.field_6012, x, y, z, supported));
         return supported;
      }
   }

   /**
    * Finds the landing surface for a planned step with one vertical ray at the desired x and z,
    * counting it in state.rays; it returns null when the area is not accepted by method_22340, the
    * range is empty or no suitable top face is hit.
    */
   private static FlightVector surface(
      class_1309 dragon, class_243 desired, float scale, DragonTerrainFootPose.State state
   ) {
      if (!dragon.method_37908().method_22340(class_2338.method_49638(desired))) {
         return null;
      } else {
         // The ray starts no higher than 1.1 above the dragon but at least 1.05 × scale above it,
         // raised to 0.25 × scale over the desired point when that is higher. At y 64, scale 1 and
         // a desired height of 64.3: top is min(65.1, max(65.05, 64.55)) = 65.05, and bottom is 64
         // − min(1.2, 1.4) = 62.8.
         double top = Math.min(dragon.method_23318() + 1.1, Math.max(dragon.method_23318() + 1.05 * scale, desired.field_1351 + 0.25 * scale));
         double bottom = dragon.method_23318() - Math.min(1.2, 1.4 * scale);
         if (top <= bottom
            || !dragon.method_37908()
               .method_22340(class_2338.method_49637(desired.field_1352, bottom, desired.field_1350))) {
            return null;
         } else {
            state.rays++;
            class_3965 hit = dragon.method_37908()
               .method_17742(
                  new class_3959(
                     new class_243(desired.field_1352, top, desired.field_1350),
                     new class_243(desired.field_1352, bottom, desired.field_1350),
                     class_3959.class_3960.field_17558,
                     class_3959.class_242.field_1348,
                     dragon
                  )
               );
            return hit.method_17783() == class_239.class_240.field_1332
                  && hit.method_17780() == class_2350.field_11036
                  && dragon.method_37908().method_8316(hit.method_17777().method_10084()).method_15769()
               ? flight(hit.method_17784().method_1031(0.0, 0.008 * scale, 0.0))
               : null;
         }
      }
   }

   /**
    * Zeroes rotation and position on every registered control, leaving only the authored
    * animation; apply depends on this before it measures anything.
    */
   void restore() {
      for (BoneCache bone : this.controls) {
         bone.updateRotation(0.0F, 0.0F, 0.0F);
         bone.updatePosition(0.0F, 0.0F, 0.0F);
         bone.resetStateChanges();
      }
   }

   /**
    * Replays the pose apply stored for this dragon without solving again; only the Y position is
    * restored, matching the four channels apply saved. A dragon with no stored pose, for example
    * one whose scale was invalid on every frame so far, is left untouched.
    */
   void reapply(class_1309 dragon) {
      DragonTerrainFootPose.AnimationSupportState state = this.animationStates.get(dragon);
      if (state != null && state.pose != null) {
         for (int i = 0; i < this.controls.size(); i++) {
            BoneCache bone = this.controls.get(i);
            bone.updateRotation(state.pose[i * 4], state.pose[i * 4 + 1], state.pose[i * 4 + 2]);
            bone.updatePosition(0.0F, state.pose[i * 4 + 3], 0.0F);
            bone.resetStateChanges();
         }
      }
   }

   /**
    * Clears the control bones only; the per-dragon maps and stored poses are kept for later
    * frames.
    */
   void discard() {
      this.restore();
   }

   /**
    * Saves the controls into the planner State with the same four-float layout as
    * AnimationSupportState.pose, creating the array on first use.
    */
   private void capture(DragonTerrainFootPose.State state) {
      if (state.pose == null) {
         state.pose = new float[this.controls.size() * 4];
      }

      for (int i = 0; i < this.controls.size(); i++) {
         BoneCache bone = this.controls.get(i);
         state.pose[i * 4] = bone.getRotX();
         state.pose[i * 4 + 1] = bone.getRotY();
         state.pose[i * 4 + 2] = bone.getRotZ();
         state.pose[i * 4 + 3] = bone.getPosY();
         bone.resetStateChanges();
      }
   }

   /**
    * Runs only on NIGHT_FURY rigs. For each foot that is moving, not planted and not mid-step, it
    * keeps or rebuilds a clearance envelope around the foot's predicted swing, at most once per
    * tick per foot; other feet lose their envelope and status. The tick's clearance budget also
    * supplies the planning budget used by the step planner.
    */
   private void prepareSwingClearance(
      class_1309 dragon,
      DragonTerrainFootPose.State state,
      DragonFootContact.Contact[] contacts,
      DragonTerrainFootPose.AuthoredFrame[] current,
      double time,
      double dt,
      double duration,
      double scale,
      class_243 origin,
      class_243 velocity,
      Matrix4f transform,
      double yawOffset,
      double bankTicks,
      boolean moving
   ) {
      if (this.rig == DragonTerrainFootPose.Rig.NIGHT_FURY) {
         state.clearanceBudget = DragonSwingClearance.budgetFor(dragon, dragon.field_6012);
         state.budget = state.clearanceBudget.planning();

         for (int i = 0; i < this.feet.length; i++) {
            state.clearanceActive[i] = moving && !contacts[i].planted() && !state.contacts[i].stepping();
            if (!state.clearanceActive[i]) {
               state.clearance[i] = null;
               state.clearanceStatus[i] = null;
            } else {
               // An envelope that no longer reports current for this tick is dropped and labelled,
               // so a stale one is never used for a new swing.
               if (state.clearance[i] != null && !state.clearance[i].current(dragon, dragon.field_6012)) {
                  state.clearance[i] = null;
                  state.clearanceStatus[i] = "clearance_expired_or_changed_chunk";
               }

               if (state.clearanceTick[i] != dragon.field_6012) {
                  state.clearanceTick[i] = dragon.field_6012;
                  class_238 box = this.swingFootprint(
                     state, i, current, dt, duration, scale, origin, velocity, transform, yawOffset, bankTicks, dragon.method_23318()
                  );
                  state.clearanceBounds[i] = box;
                  // A null footprint together with an exhausted budget means the forecast ran out
                  // of budget, so no envelope is sampled for this foot this tick.
                  if (box == null && state.clearanceBudget.exhausted()) {
                     state.clearance[i] = null;
                     state.clearanceStatus[i] = "clearance_forecast_budget";
                  } else {
                     DragonSwingClearance.Result result = DragonSwingClearance.sample(dragon, dragon.field_6012, box, state.clearanceBudget);
                     state.clearance[i] = result.envelope();
                     state.clearanceStatus[i] = result.envelope() == null ? result.failure() : "clearance_prepared";
                  }
               }
            }
         }
      }
   }

   /**
    * Gathers the world sole points a swinging foot may pass through: its current sole, its last
    * actual sole when known, and four predicted soles at a quarter, half, three quarters and all
    * of the step duration. Predictions write extrapolated authored values into the bones, and the
    * finally block restores the sole chain from a snapshot on every exit, including the null
    * return when the forecast budget runs out.
    */
   private class_238 swingFootprint(
      DragonTerrainFootPose.State state,
      int foot,
      DragonTerrainFootPose.AuthoredFrame[] current,
      double dt,
      double duration,
      double scale,
      class_243 origin,
      class_243 velocity,
      Matrix4f transform,
      double yawOffset,
      double bankTicks,
      double floor
   ) {
      DragonTerrainFootPose.Foot controlledFoot = this.feet[foot];
      DragonTerrainFootPose.AuthoredFrame restore = new DragonTerrainFootPose.AuthoredFrame(controlledFoot.sole.bones);
      List<FlightVector> points = new ArrayList<>(6);
      points.add(flight(world(transform, origin, controlledFoot.sole.point())));
      if (state.actualSoles[foot] != null) {
         points.add(state.actualSoles[foot]);
      }

      try {
         for (int sample = 1; sample <= 4; sample++) {
            if (!state.clearanceBudget.forecast()) {
               return null;
            }

            // With a duration of 8 ticks the four samples look 2, 4, 6 and 8 ticks ahead.
            double future = duration * sample * 0.25;
            // Extrapolation needs an earlier authored frame and a positive time step; without them
            // the sample uses the bones as they already are.
            if (state.authoredFrames != null && dt > 1.0E-6) {
               current[foot].predict(state.authoredFrames[foot], dt, future);
            }

            // The predicted body height is multiplied by 16, the same factor reach() divides pivot
            // distances by, so body heights are in blocks and bone positions in sixteenths.
            this.body
               .updatePosition(
                  0.0F,
                  (float)(
                     DragonTerrainBodySupport.predictedHeight(
                        state.height, 0.0, future / duration, velocity.field_1351 * future / scale, state.minimumCrouch
                     )
                     * 16.0
                  ),
                  0.0F
               );
            this.body.updateRotation((float)state.pitch, 0.0F, (float)state.roll);
            Matrix4f predictedTransform = new Matrix4f(transform)
               .rotateY((float)Math.toRadians(DragonTerrainBodySupport.yawOffset(yawOffset, bankTicks, state.yawContinuation, future)));
            class_243 predictedOrigin = origin.method_1019(velocity.method_1021(future));
            points.add(flight(world(predictedTransform, predictedOrigin, controlledFoot.sole.point())));
         }
      } finally {
         restore.restore();
      }

      // The box spans from the floor range used by surface() up to a ceiling derived from the
      // highest sample: floor 64, scale 1 and a highest sample of 64.5 give min(65.1, max(65.05,
      // 64.75)) = 65.05 and a minimum of 62.8.
      double highest = points.stream().mapToDouble(FlightVector::y).max().orElse(origin.field_1351);
      double ceiling = Math.min(floor + 1.1, Math.max(floor + 1.05 * scale, highest + 0.25 * scale));
      double minimum = floor - Math.min(1.2, 1.4 * scale);
      return DragonSwingClearance.footprint(points, scale, ceiling, minimum);
   }

   /**
    * Returns the swing target DragonFootContact picks from the planned point, the foot's surface
    * and its landing weight; while clearance is active the planned point must lie inside the
    * envelope, which then adjusts the target, and null means no acceptable target.
    */
   private static FlightVector swingTarget(DragonTerrainFootPose.State state, int foot, FlightVector planned, double scale) {
      FlightVector sound = DragonFootContact.swingTarget(planned, state.surface[foot], state.contacts[foot].landingWeight());
      if (!state.clearanceActive[foot]) {
         return sound;
      } else {
         DragonSwingClearance.Envelope envelope = state.clearance[foot];
         return envelope != null && envelope.contains(planned) ? envelope.target(sound, scale) : null;
      }
   }

   /**
    * Checks a solved swing foot against its clearance envelope and, when it fails, tries a raised
    * target and then holding at the resting sole, each costing one IK from the planning budget.
    * Rejection reasons come from the stored status, a solve error above 0.045, or
    * envelope.validate, where null means accepted. A replacement contact is not planted and has
    * weight 1.0; every path leaves a status string in clearanceStatus.
    */
   private DragonTerrainFootPose.ClearanceSolve validateSwingClearance(
      DragonTerrainFootPose.State state,
      int foot,
      DragonFootContact.Contact contact,
      DragonLimbIk.Result solution,
      Matrix4f transform,
      Matrix4f inverse,
      class_243 origin,
      double scale
   ) {
      if (!state.clearanceActive[foot]) {
         return new DragonTerrainFootPose.ClearanceSolve(contact, solution);
      } else {
         DragonTerrainFootPose.Foot controlledFoot = this.feet[foot];
         DragonSwingClearance.Envelope envelope = state.clearance[foot];
         FlightVector restingSole = state.actualSoles[foot];
         FlightVector solvedSole = flight(world(transform, origin, controlledFoot.sole.point()));
         String rejectedAs = envelope == null
            ? Objects.requireNonNullElse(state.clearanceStatus[foot], "clearance_unavailable")
            : (
               solution.error() > 0.045 ? "clearance_current_reach" : envelope.validate(restingSole, solvedSole, state.clearanceBudget)
            );
         if (rejectedAs == null) {
            state.clearanceStatus[foot] = "clearance_follow";
            return new DragonTerrainFootPose.ClearanceSolve(contact, solution);
         } else {
            state.clearanceStatus[foot] = rejectedAs;
            // Without a resting sole neither retry has a target, so the original solution is kept
            // with the rejection recorded.
            if (restingSole == null) {
               return new DragonTerrainFootPose.ClearanceSolve(contact, solution);
            } else {
               for (int attempt = 0; attempt < 2; attempt++) {
                  // The raised attempt needs an envelope to compute its target, so with no
                  // envelope only the hold attempt runs.
                  if (attempt != 0 || envelope != null) {
                     if (!state.budget.ik()) {
                        state.clearanceStatus[foot] = "clearance_impossible_budget_after_" + rejectedAs;
                        break;
                     }

                     state.clearanceBudget.extraCurrentIk();
                     FlightVector accepted = attempt == 0 ? envelope.target(restingSole, scale) : restingSole;
                     // Clearing before the solve keeps the previous trial's rotations from leaking
                     // into the new solution.
                     controlledFoot.clear();
                     DragonLimbIk.Result alternative = controlledFoot.solve(
                        local(inverse, origin, vec(accepted)), state.previousAngles[foot]
                     );
                     state.budget.evaluated(alternative.evaluations());
                     controlledFoot.rotate(alternative.angles(), 1.0);
                     FlightVector alternativeSole = flight(world(transform, origin, controlledFoot.sole.point()));
                     String hold = envelope == null
                        ? "clearance_terrain_unavailable"
                        : (
                           attempt == 0
                              ? envelope.validate(restingSole, alternativeSole, state.clearanceBudget)
                              : envelope.validateHold(restingSole, alternativeSole, state.clearanceBudget)
                        );
                     if (alternative.error() <= 0.045 && hold == null) {
                        state.clearanceStatus[foot] = (attempt == 0 ? "clearance_raise_after_" : "clearance_hold_after_") + rejectedAs;
                        return new DragonTerrainFootPose.ClearanceSolve(new DragonFootContact.Contact(accepted, false, 1.0), alternative);
                     }

                     // A reachable hold is used even when the envelope rejects it, labelled
                     // unverified when no envelope exists and impossible otherwise, so the foot is
                     // not left on a rejected solution.
                     if (attempt == 1 && alternative.error() <= 0.045) {
                        state.clearanceStatus[foot] = (envelope == null ? "clearance_unverified_hold_" : "clearance_impossible_hold_") + hold;
                        return new DragonTerrainFootPose.ClearanceSolve(new DragonFootContact.Contact(accepted, false, 1.0), alternative);
                     }
                  }
               }

               // When both retries fail, the original solution goes back on, blended by the
               // contact's weight.
               controlledFoot.rotate(solution.angles(), contact.weight());
               // Budget failures already carry "impossible" in their label, so this keeps them
               // from gaining a second prefix.
               if (!state.clearanceStatus[foot].contains("impossible")) {
                  state.clearanceStatus[foot] = "clearance_impossible_" + rejectedAs;
               }

               return new DragonTerrainFootPose.ClearanceSolve(contact, solution);
            }
         }
      }
   }

   /**
    * True as soon as any contact has a shared clock, meaning some pair of feet is stepping
    * together.
    */
   private static boolean hasPairedStep(DragonFootContact[] contacts) {
      for (DragonFootContact contact : contacts) {
         if (contact.sharedClock() != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * Tries to start a step for the selected foot. support() returns -1 when every loaded foot can
    * hold the body through the step, a blocking foot's index, or -2 when planning failed without
    * naming one. Only four-footed rigs then try the blocker: if the blocker can step alone it goes
    * first and the selected foot waits, and if the blocker is itself blocked the two are tried as
    * a pair.
    */
   private boolean planTransfer(DragonTerrainFootPose.PlanningFrame frame, int selected) {
      DragonTerrainFootPose.TransferCandidate primary = frame.find(selected);
      if (primary == null) {
         return false;
      } else {
         int blockingFoot = frame.support(primary);
         if (blockingFoot == -1) {
            frame.commit(primary);
            return true;
         } else {
            frame.record(primary);
            if (this.feet.length != 4 || blockingFoot < 0 || !frame.canMove(blockingFoot)) {
               return false;
            } else {
               DragonTerrainFootPose.TransferCandidate companion = frame.find(blockingFoot);
               if (companion == null) {
                  return false;
               } else {
                  int companionBlocker = frame.support(companion);
                  if (companionBlocker == -1) {
                     frame.commit(companion);
                     return true;
                  } else {
                     frame.record(companion);
                     if (companionBlocker < 0 || !frame.canMove(companionBlocker)) {
                        return false;
                     } else {
                        // find() marks each foot searched and returns null on a second call, so
                        // the primary candidate is reused when it is the one blocking the
                        // companion.
                        DragonTerrainFootPose.TransferCandidate second = companionBlocker == primary.foot
                           ? primary
                           : frame.find(companionBlocker);
                        return second == null ? false : this.planPairedTransfer(frame, companion, second);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Starts two feet stepping together when their rising phases match, trying up to two body
    * lifts. For rigs other than NIGHT_FURY the lift is max(minimumCrouch − height, first.lift −
    * 0.12 × fallback): with a lift of 0.2, height 0.05 and minimumCrouch 0 that is 0.2, then 0.08.
    */
   private boolean planPairedTransfer(
      DragonTerrainFootPose.PlanningFrame frame,
      DragonTerrainFootPose.TransferCandidate first,
      DragonTerrainFootPose.TransferCandidate second
   ) {
      DragonTerrainFootPose.State state = frame.state;
      if (second.rising != first.rising) {
         state.stepReasons[first.foot] = "pair_phase_mismatch";
         frame.record(first);
         return false;
      } else {
         for (int fallback = 0; fallback < 2; fallback++) {
            double pairedLift = this.rig == DragonTerrainFootPose.Rig.NIGHT_FURY
               ? DragonTerrainBodySupport.pairedLift(
                  first.lift, second.lift, fallback, state.minimumCrouch - state.height
               )
               : Math.max(state.minimumCrouch - state.height, first.lift - fallback * 0.12);
            if (frame.pairReachable(first, second, pairedLift)) {
               // Body heights passed to the contacts are world heights: origin y plus height ×
               // scale at rest, and plus (height + lift) × scale at the top of the step.
               if (!DragonFootContact.beginPairedStep(
                  state.contacts[first.foot],
                  state.contacts[second.foot],
                  flight(first.start),
                  first.target,
                  flight(second.start),
                  second.target,
                  frame.time,
                  frame.duration,
                  frame.scale,
                  frame.origin.field_1351 + state.height * frame.scale,
                  frame.origin.field_1351 + (state.height + pairedLift) * frame.scale
               )) {
                  return false;
               }

               // Each attempt record names its partner and the worst reach error found while
               // checking the pair, for the diagnostics.
               if (first.attempt != null) {
                  first.attempt.pairedFoot = this.feet[second.foot].name;
                  first.attempt.pairedError = frame.pairError;
               }

               if (second.attempt != null) {
                  second.attempt.pairedFoot = this.feet[first.foot].name;
                  second.attempt.pairedError = frame.pairError;
               }

               frame.committed(first, "accepted_pair", pairedLift);
               frame.committed(second, "accepted_pair", pairedLift);
               return true;
            }

            // Stops the fallback loop once the planning budget is spent, leaving both candidates
            // recorded as failed.
            if (state.budget.exhausted()) {
               break;
            }
         }

         frame.record(first);
         frame.record(second);
         return false;
      }
   }

   /**
    * Proves that every other loaded foot can still reach its planned or swing target at four
    * phases of the proposed step, with the body predicted at each phase. It returns false on the
    * first unreachable target (error above 0.045) or missing target, setting supportFailureFoot to
    * that foot; a budget failure leaves it at -2.
    */
   private boolean supportsTransfer(
      DragonTerrainFootPose.State state,
      DragonFootContact.Contact[] contacts,
      DragonTerrainFootPose.AuthoredFrame[] current,
      int selected,
      double time,
      double dt,
      double bodyLift,
      boolean risingStep,
      double duration,
      double scale,
      class_243 origin,
      class_243 velocity,
      Matrix4f transform,
      double yawOffset,
      double bankTicks,
      DragonTerrainFootPose.StepAttempt attempt
   ) {
      // Reset first so a false return caused by the budget can be told apart from a failure of a
      // particular foot.
      state.supportFailureFoot = -2;

      for (int i = 0; i < this.feet.length; i++) {
         // A foot needs proving when it is planted, stepping, still landing, fully weighted, or
         // under swing clearance, the same test as PlanningFrame.loaded.
         if (i != selected && (contacts[i].planted() || state.contacts[i].stepping() || state.contacts[i].landingWeight() > 0.0 || contacts[i].weight() >= 0.99 || state.clearanceActive[i])) {
            DragonTerrainFootPose.Foot supported = this.feet[i];
            DragonTerrainFootPose.AuthoredFrame restore = new DragonTerrainFootPose.AuthoredFrame(supported.sole.bones);

            for (int sample = 1; sample <= 4; sample++) {
               if (!state.budget.ik()) {
                  state.stepReasons[selected] = "planning_budget_exhausted";
                  return false;
               }

               double progress = DragonFootContact.movingStepPhase(risingStep, sample);
               double future = duration * progress;
               // Requires state.authoredFrames to be set, since prediction compares against the
               // previous frame.
               current[i].predict(state.authoredFrames[i], dt, future);
               this.body
                  .updatePosition(
                     0.0F,
                     (float)(
                        DragonTerrainBodySupport.predictedHeight(
                           state.height, bodyLift, progress, velocity.field_1351 * future / scale, state.minimumCrouch, risingStep
                        )
                        * 16.0
                     ),
                     0.0F
                  );
               this.body.updateRotation((float)state.pitch, 0.0F, (float)state.roll);
               Matrix4f predictedTransform = new Matrix4f(transform)
                  .rotateY((float)Math.toRadians(DragonTerrainBodySupport.yawOffset(yawOffset, bankTicks, state.yawContinuation, future)));
               class_243 predictedOrigin = origin.method_1019(velocity.method_1021(future));
               FlightVector target = state.contacts[i].plannedTarget(time + future);
               if (target == null) {
                  target = swingTarget(state, i, flight(world(predictedTransform, predictedOrigin, supported.sole.point())), scale);
               }

               if (target == null) {
                  restore.restore();
                  state.supportFailureFoot = i;
                  state.stepReasons[selected] = "clearance_forecast_footprint_" + supported.name + "_" + sample;
                  return false;
               }

               // invert() changes predictedTransform itself, which is acceptable here because the
               // forward transform is not used again in this sample.
               DragonLimbIk.Result support = supported.solve(
                  local(predictedTransform.invert(), predictedOrigin, vec(target)), null
               );
               // Restoring right after the solve undoes both the predicted authored values and the
               // solver's trial rotations before the next sample.
               restore.restore();
               state.budget.evaluated(support.evaluations());
               if (attempt != null) {
                  attempt.supportCalls++;
                  attempt.supportEvaluations = attempt.supportEvaluations + support.evaluations();
                  if (support.error() > attempt.supportError) {
                     attempt.supportError = support.error();
                     attempt.supportFoot = supported.name;
                  }
               }

               if (support.error() > 0.045) {
                  state.supportFailureFoot = i;
                  state.stepReasons[selected] = "support_reach_" + supported.name + "_" + sample;
                  if (attempt != null) {
                     attempt.supportPhase = sample;
                  }

                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Keeps at most four step attempts per foot for the diagnostics, replacing an entry with the
    * same time and attempt number. StepAttempt objects exist only while diagnostics are on, and
    * find() creates the per-foot lists in that case.
    */
   private static void recordAttempt(DragonTerrainFootPose.State state, int foot, DragonTerrainFootPose.StepAttempt attempt) {
      if (attempt != null) {
         class_3965 hit = attempt.hit;
         // The ray count is fixed on the first recording as the rise of state.rays since the
         // attempt started; later recordings of the same attempt keep it.
         if (attempt.terrainRays < 0) {
            attempt.terrainRays = state.rays - attempt.startRays;
         }

         List<DragonTerrainFootPose.StepAttemptDiagnostic> problems = state.stepAttempts.get(foot);
         problems.removeIf(candidate -> candidate.time() == attempt.time && candidate.attempt() == attempt.attempt);
         // With four entries already stored, the oldest goes: entries at attempts 0 to 3 followed
         // by a new one leave 1, 2, 3 and the new one.
         if (problems.size() == 4) {
            problems.removeFirst();
         }

         state.stepAttempts
            .get(foot)
            .add(
               new DragonTerrainFootPose.StepAttemptDiagnostic(
                  attempt.time,
                  attempt.attempt,
                  attempt.start,
                  attempt.endpoint,
                  attempt.lift,
                  attempt.rising,
                  state.stepReasons[foot],
                  attempt.phase,
                  attempt.progress,
                  attempt.segmentStart,
                  attempt.segmentEnd,
                  hit == null ? null : hit.method_17777(),
                  hit == null ? null : hit.method_17780(),
                  hit == null ? null : hit.method_17784(),
                  hit != null && hit.method_17781(),
                  state.plannedErrors[foot],
                  attempt.supportError,
                  attempt.supportFoot,
                  attempt.supportPhase,
                  attempt.selectedCalls,
                  attempt.selectedEvaluations,
                  attempt.supportCalls,
                  attempt.supportEvaluations,
                  attempt.terrainRays,
                  attempt.pairedFoot,
                  attempt.pairedError
               )
            );
      }
   }

   /**
    * A foot whose step failed on the tick before this one normally waits a tick; any older failure
    * allows a retry. Only NIGHT_FURY with a saved failure origin may retry at once, when
    * DragonTerrainBodySupport.retryAfterMovement accepts the distance moved, the wrapped yaw
    * change in radians and the leg's scaled reach. A failure at tick 99 checked at tick 100 goes
    * through this test; one at tick 98 retries.
    */
   private boolean canRetryStep(DragonTerrainFootPose.State state, int foot, int tick, class_243 origin, float yaw, double scale) {
      if (state.failedStepTick[foot] != tick - 1) {
         return true;
      } else {
         return this.rig != DragonTerrainFootPose.Rig.NIGHT_FURY || state.failedStepOrigins[foot] == null
            ? false
            : DragonTerrainBodySupport.retryAfterMovement(
               origin.method_1022(state.failedStepOrigins[foot]),
               Math.toRadians(class_3532.method_15393(yaw - state.failedStepYaws[foot])),
               this.feet[foot].reach() * scale,
               scale
            );
      }
   }

   private static FlightVector flight(class_243 value) {
      return new FlightVector(value.field_1352, value.field_1351, value.field_1350);
   }

   private static class_243 vec(FlightVector value) {
      return new class_243(value.x(), value.y(), value.z());
   }

   /**
    * Maps a model-space point to world space: the matrix applies scale and yaw in float precision,
    * and the origin is added in double precision.
    */
   private static class_243 world(Matrix4f frame, class_243 origin, FlightVector value) {
      Vector3f offset = frame.transformPosition(new Vector3f((float)value.x(), (float)value.y(), (float)value.z()));
      return origin.method_1031(offset.x, offset.y, offset.z);
   }

   /**
    * Inverse of world(): subtracts the origin in double, then applies the inverse matrix in float.
    */
   private static FlightVector local(Matrix4f inverse, class_243 origin, class_243 point) {
      class_243 offset = point.method_1020(origin);
      Vector3f local = inverse.transformPosition(new Vector3f((float)offset.field_1352, (float)offset.field_1351, (float)offset.field_1350));
      return new FlightVector(local.x, local.y, local.z);
   }

   /**
    * Snapshot of six values per bone (X, Y and Z rotation, then X, Y and Z position) used both to
    * undo predictions and as the earlier sample for extrapolation.
    */
   static final class AuthoredFrame {
      final List<BoneCache> bones;
      final float[] values;

      AuthoredFrame(List<BoneCache> bones) {
         this.bones = bones;
         this.values = new float[bones.size() * 6];

         for (int i = 0; i < bones.size(); i++) {
            BoneCache bone = bones.get(i);
            int index = i * 6;
            this.values[index] = bone.getRotX();
            this.values[index + 1] = bone.getRotY();
            this.values[index + 2] = bone.getRotZ();
            this.values[index + 3] = bone.getPosX();
            this.values[index + 4] = bone.getPosY();
            this.values[index + 5] = bone.getPosZ();
         }
      }

      /**
       * Writes an extrapolated pose into the bones: each value moves along its change per tick
       * since the previous frame, capped at 0.2 for rotations and 2.0 for positions. The previous
       * frame must list the same bones in the same order.
       */
      void predict(DragonTerrainFootPose.AuthoredFrame previous, double dt, double futureTicks) {
         for (int i = 0; i < this.bones.size(); i++) {
            BoneCache bone = this.bones.get(i);
            int index = i * 6;
            bone.updateRotation(this.predict(index, previous, dt, futureTicks, 0.2), this.predict(index + 1, previous, dt, futureTicks, 0.2), this.predict(index + 2, previous, dt, futureTicks, 0.2));
            bone.updatePosition(this.predict(index + 3, previous, dt, futureTicks, 2.0), this.predict(index + 4, previous, dt, futureTicks, 2.0), this.predict(index + 5, previous, dt, futureTicks, 2.0));
         }
      }

      /**
       * Velocity is clamped and the look-ahead is capped at 2 ticks: a value of 0.5 that was 0.3,
       * with dt 0.5, gives 0.4 clamped to 0.2, and a 6-tick look-ahead uses 2, predicting 0.9. The
       * dt floor of 1.0E-6 prevents a division by zero.
       */
      private float predict(int index, DragonTerrainFootPose.AuthoredFrame previous, double dt, double futureTicks, double limit) {
         double velocity = Math.clamp(
            (this.values[index] - previous.values[index]) / Math.max(1.0E-6, dt), -limit, limit
         );
         return (float)(this.values[index] + velocity * Math.min(2.0, futureTicks));
      }

      /**
       * Writes all six stored values back, undoing any prediction or solver rotation applied to
       * these bones since the snapshot.
       */
      void restore() {
         for (int i = 0; i < this.bones.size(); i++) {
            BoneCache bone = this.bones.get(i);
            int index = i * 6;
            bone.updateRotation(this.values[index], this.values[index + 1], this.values[index + 2]);
            bone.updatePosition(this.values[index + 3], this.values[index + 4], this.values[index + 5]);
         }
      }
   }

   /**
    * Foot names are the leg group and the side joined by an underscore; the constructor turns them
    * into control bone names.
    */
   public static enum Rig {
      NIGHT_FURY(DragonRigAssets.Species.NIGHT_FURY, "front_left", "front_right", "hind_left", "hind_right"),
      NADDER(DragonRigAssets.Species.DEADLY_NADDER, "hind_left", "hind_right"),
      GRONCKLE(DragonRigAssets.Species.GRONCKLE, "front_left", "front_right", "hind_left", "hind_right");

      final DragonRigAssets.Species species;
      final String[] feet;

      private Rig(DragonRigAssets.Species species, String... feet) {
         this.species = species;
         this.feet = feet;
      }
   }

   /**
    * Created with empty arrays sized to the rig's foot count; current and previous hold
    * model-space sole snapshots, with null for skipped feet.
    */
   private static final class AnimationSupportState {
      FlightVector[] previous;
      FlightVector[] current;
      /**
       * NaN marks a state that has not seen a frame yet, which apply turns into zero elapsed time
       * and zero angular velocity.
       */
      double time = Double.NaN;
      double referenceTime = Double.NaN;
      float yaw;
      float referenceYaw;
      float scale;
      class_243 origin;
      float[] pose;

      AnimationSupportState(int feet) {
         this.previous = new FlightVector[feet];
         this.current = new FlightVector[feet];
      }
   }

   /**
    * Holds the tip bone and all its ancestors, root first, because push adds each parent to the
    * front of the deque. A null tip gives an empty chain, and a chain that reaches 48 bones is
    * treated as invalid.
    */
   private static final class Chain {
      final BoneCache tip;
      final List<BoneCache> bones;

      Chain(BoneCache tip) {
         this.tip = tip;
         ArrayDeque<BoneCache> chain = new ArrayDeque<>();

         for (BoneCache bone = tip; bone != null && chain.size() < 48; bone = bone.getParent()) {
            chain.push(bone);
         }

         this.bones = List.copyOf(chain);
      }

      boolean valid() {
         return this.tip != null && this.bones.size() < 48;
      }

      /**
       * Forward kinematics: starts 0.01 up, applies every bone from root to tip, moves to the
       * tip's pivot and returns where the local origin ends up. An invalid chain returns
       * FlightVector.ZERO.
       */
      FlightVector point() {
         if (!this.valid()) {
            return FlightVector.ZERO;
         } else {
            class_4587 pose = new class_4587();
            pose.method_22904(0.0, 0.01, 0.0);

            for (BoneCache bone : this.bones) {
               RenderUtils.prepMatrixForBone(pose, bone);
            }

            RenderUtils.translateToPivotPoint(pose, this.tip);
            Vector3f translation = pose.method_23760().method_23761().transformPosition(new Vector3f());
            return new FlightVector(translation.x, translation.y, translation.z);
         }
      }
   }

   private record ClearanceSolve(DragonFootContact.Contact contact, DragonLimbIk.Result solution) {
   }

   /**
    * Frame report for one dragon; apply fills the body and planning fields with zeros and false.
    */
   public record Diagnostic(
      double time,
      boolean grounded,
      double bodyHeight,
      double bodyPitch,
      double bodyRoll,
      int terrainRays,
      List<DragonTerrainFootPose.FootDiagnostic> feet,
      boolean active,
      boolean physicalCenterSupport,
      String gateReason,
      boolean noGravity,
      boolean reportedFlying,
      int movingSoleCount,
      int correctiveMovingSoleCount,
      int supportedSoleCount,
      int planningTick,
      int plannedEndpointProbes,
      int plannedPathRays,
      int plannedIkCalls,
      int plannedFkEvaluations,
      boolean planningBudgetExhausted
   ) {
   }

   public record FootDiagnostic(
      String name,
      class_243 sole,
      class_243 target,
      Double supportHeight,
      boolean planted,
      double weight,
      double reachError,
      double chainLength,
      class_243 authoredSole,
      class_243 hip,
      List<Double> jointCorrections,
      boolean correctiveSwing,
      List<DragonTerrainFootPose.AuthoredBoneDiagnostic> authoredChain,
      String stepPlan,
      Double plannedReachError,
      List<DragonTerrainFootPose.StepAttemptDiagnostic> stepAttempts,
      DragonSwingClearance.Receipt swingClearance
   ) {
      /**
       * Non-finite planned errors, such as the infinite error of an unreachable trial, are stored
       * as null.
       */
      public FootDiagnostic {
         plannedReachError = DragonTerrainFootPose.diagnosticError(plannedReachError);
      }
   }

   public record StepAttemptDiagnostic(
      double time,
      int attempt,
      class_243 start,
      class_243 endpoint,
      double bodyLift,
      boolean rising,
      String reason,
      int phase,
      double progress,
      class_243 segmentStart,
      class_243 segmentEnd,
      class_2338 hitBlock,
      class_2350 hitFace,
      class_243 hitPoint,
      boolean startInside,
      Double selectedError,
      Double supportError,
      String supportFoot,
      int supportPhase,
      int selectedIkCalls,
      int selectedFkEvaluations,
      int supportIkCalls,
      int supportFkEvaluations,
      int terrainRays,
      String pairedFoot,
      Double pairedReachError
   ) {
      public StepAttemptDiagnostic {
         selectedError = DragonTerrainFootPose.diagnosticError(selectedError);
         supportError = DragonTerrainFootPose.diagnosticError(supportError);
         pairedReachError = DragonTerrainFootPose.diagnosticError(pairedReachError);
      }
   }

   /**
    * Turns null, NaN and either infinity into null, so reports hold only finite numbers.
    */
   private static Double diagnosticError(Double value) {
      return value != null && Double.isFinite(value) ? value : null;
   }

   public record AuthoredBoneDiagnostic(String name, class_243 rotation, class_243 position, class_243 scale) {
   }

   /**
    * One leg: a sole locator chain, a hip chain ending at the first control joint, the ordered
    * control joints, and the neutral sole height from the rig assets.
    */
   private static final class Foot {
      private final String name;
      private final DragonTerrainFootPose.Chain sole;
      private final DragonTerrainFootPose.Chain hip;
      private final BoneCache[] joints;
      private final double neutralY;

      Foot(String name, DragonTerrainFootPose.Chain sole, DragonTerrainFootPose.Chain hip, BoneCache[] joints, double neutralY) {
         this.name = name;
         this.sole = sole;
         this.hip = hip;
         this.joints = joints;
         this.neutralY = neutralY;
      }

      /**
       * Resets joint rotations only; positions are left as they are.
       */
      void clear() {
         for (BoneCache bone : this.joints) {
            bone.updateRotation(0.0F, 0.0F, 0.0F);
         }
      }

      /**
       * Solves for joint angles that put the sole on a model-space target, continuing from
       * continuity when it is given. X limits are 0.9 except 0.65 on the last joint; Z limits are
       * 0.24 on the first joint and 0.16 on the rest, so a three-joint leg gets [0.9, 0.24, 0.9,
       * 0.16, 0.65, 0.16]. The callback leaves the joints at the last trial, so callers restore or
       * rotate afterwards.
       */
      DragonLimbIk.Result solve(FlightVector target, double[] continuity) {
         double[] maximum = new double[this.joints.length * 2];

         for (int i = 0; i < this.joints.length; i++) {
            maximum[i * 2] = i == this.joints.length - 1 ? 0.65 : 0.9;
            maximum[i * 2 + 1] = i == 0 ? 0.24 : 0.16;
         }

         return DragonLimbIk.solveTerrain(maximum, continuity, target, angles -> {
            this.rotate(angles, 1.0);
            return this.sole.point();
         }, 5);
      }

      /**
       * A foot is usable only when its sole chain is valid and every control joint was found.
       */
      boolean valid() {
         if (!this.sole.valid()) {
            return false;
         } else {
            for (BoneCache bone : this.joints) {
               if (bone == null) {
                  return false;
               }
            }

            return true;
         }
      }

      /**
       * Sets absolute X and Z rotations scaled by weight and zeroes Y; a weight of 0.5 applies
       * half of each angle, and calling it twice does not add up.
       */
      void rotate(double[] angles, double weight) {
         for (int i = 0; i < this.joints.length; i++) {
            this.joints[i].updateRotation((float)(angles[i * 2] * weight), 0.0F, (float)(angles[i * 2 + 1] * weight));
         }
      }

      /**
       * Leg length in blocks: the pivot distances from each joint to the next and from the last
       * joint to the sole tip, each divided by 16. Pivots 8 apart at each of two links give 1.0;
       * the result never drops below 0.1.
       */
      double reach() {
         double length = 0.0;

         for (int i = 0; i < this.joints.length; i++) {
            BoneCache start = this.joints[i];
            BoneCache end = i + 1 < this.joints.length ? this.joints[i + 1] : this.sole.tip;
            double dx = start.getPivotX() - end.getPivotX();
            double dy = start.getPivotY() - end.getPivotY();
            double dz = start.getPivotZ() - end.getPivotZ();
            length += Math.sqrt(dx * dx + dy * dy + dz * dz) / 16.0;
         }

         return Math.max(0.1, length);
      }
   }

   /**
    * One planning pass over all feet at a fixed time, origin and velocity. searched keeps find()
    * from trying a foot twice, live holds snapshots of each sole chain for rolling back trials,
    * and pairError carries the worst error of the last pair check.
    */
   private final class PlanningFrame {
      final class_1309 dragon;
      final DragonTerrainFootPose.State state;
      final DragonFootContact.Contact[] contacts;
      final DragonTerrainFootPose.AuthoredFrame[] current;
      final DragonTerrainFootPose.AuthoredFrame[] live;
      final double time;
      final double dt;
      final double duration;
      final double scale;
      final double pendingYaw;
      final double settleTicks;
      final class_243 origin;
      final class_243 velocity;
      final class_243 direction;
      final Matrix4f worldFrame;
      final boolean[] searched;
      double pairError;

      PlanningFrame(
         class_1309 dragon,
         DragonTerrainFootPose.State state,
         DragonFootContact.Contact[] contacts,
         DragonTerrainFootPose.AuthoredFrame[] current,
         double time,
         double dt,
         double duration,
         double scale,
         class_243 origin,
         class_243 velocity,
         Matrix4f worldFrame,
         double pendingYaw,
         double settleTicks
      ) {
         this.dragon = dragon;
         this.state = state;
         this.contacts = contacts;
         this.current = current;
         this.time = time;
         this.dt = dt;
         this.duration = duration;
         this.scale = scale;
         this.origin = origin;
         this.velocity = velocity;
         this.worldFrame = worldFrame;
         this.pendingYaw = pendingYaw;
         this.settleTicks = settleTicks;
         // Steps follow the horizontal velocity; when that is below 1.0E-4 in length, the model's
         // -Z axis mapped through the world frame is used instead, and either direction is
         // normalized.
         class_243 planned = velocity.method_18805(1.0, 0.0, 1.0);
         if (planned.method_1027() < 1.0E-8) {
            planned = DragonTerrainFootPose.world(worldFrame, class_243.field_1353, new FlightVector(0.0, 0.0, -1.0));
         }

         this.direction = planned.method_1029();
         this.live = new DragonTerrainFootPose.AuthoredFrame[DragonTerrainFootPose.this.feet.length];
         this.searched = new boolean[DragonTerrainFootPose.this.feet.length];

         for (int i = 0; i < DragonTerrainFootPose.this.feet.length; i++) {
            this.live[i] = new DragonTerrainFootPose.AuthoredFrame(DragonTerrainFootPose.this.feet[i].sole.bones);
         }
      }

      /**
       * Only a planted foot that is not already stepping may start a new step.
       */
      boolean canMove(int foot) {
         return this.contacts[foot].planted() && !this.state.contacts[foot].stepping();
      }

      void budgetFailure(int foot) {
         this.state.stepReasons[foot] = "planning_budget_exhausted";
      }

      /**
       * World frame turned by the yaw the body is expected to add over futureTicks.
       */
      Matrix4f futureFrame(double futureTicks) {
         return new Matrix4f(this.worldFrame)
            .rotateY(
               (float)Math.toRadians(
                  DragonTerrainBodySupport.yawOffset(this.pendingYaw, this.settleTicks, this.state.yawContinuation, futureTicks)
               )
            );
      }

      /**
       * Predicts the moving foot's authored bones and sets the body control's height and tilt for
       * that moment; the caller rolls the foot back afterwards, and the body control stays where
       * it was set.
       */
      void pose(int moving, double futureTicks, double bodyLift, boolean risingStep) {
         this.current[moving].predict(this.state.authoredFrames[moving], this.dt, futureTicks);
         DragonTerrainFootPose.this.body
            .updatePosition(
               0.0F,
               (float)(
                  DragonTerrainBodySupport.predictedHeight(
                     this.state.height, bodyLift, futureTicks / this.duration, this.velocity.field_1351 * futureTicks / this.scale, this.state.minimumCrouch, risingStep
                  )
                  * 16.0
               ),
               0.0F
            );
         DragonTerrainFootPose.this.body.updateRotation((float)this.state.pitch, 0.0F, (float)this.state.roll);
      }

      /**
       * Returns null when the IK budget is spent, a solved result otherwise, or an unreachable
       * result with infinite error and zero evaluations when no swing target exists. The finally
       * block restores the foot from its live snapshot, undoing both the prediction and the
       * solver's trial rotations.
       */
      DragonLimbIk.Result trial(
         int foot,
         FlightVector supplied,
         double futureTicks,
         double bodyLift,
         boolean risingStep,
         DragonTerrainFootPose.StepAttempt stepAttempt,
         boolean supportProof
      ) {
         if (!this.state.budget.ik()) {
            return null;
         } else {
            this.pose(foot, futureTicks, bodyLift, risingStep);

            DragonLimbIk.Result unreachable;
            try {
               class_243 origin = this.origin.method_1019(this.velocity.method_1021(futureTicks));
               FlightVector target = supplied;
               if (supplied == null) {
                  FlightVector planned = DragonTerrainFootPose.flight(
                     DragonTerrainFootPose.world(this.futureFrame(futureTicks), origin, DragonTerrainFootPose.this.feet[foot].sole.point())
                  );
                  target = DragonTerrainFootPose.swingTarget(this.state, foot, planned, this.scale);
               }

               if (target != null) {
                  DragonLimbIk.Result result = DragonTerrainFootPose.this.feet[foot]
                     .solve(DragonTerrainFootPose.local(this.futureFrame(futureTicks).invert(), origin, DragonTerrainFootPose.vec(target)), null);
                  this.state.budget.evaluated(result.evaluations());
                  if (stepAttempt != null) {
                     if (supportProof) {
                        stepAttempt.supportCalls++;
                        stepAttempt.supportEvaluations = stepAttempt.supportEvaluations + result.evaluations();
                     } else {
                        stepAttempt.selectedCalls++;
                        stepAttempt.selectedEvaluations = stepAttempt.selectedEvaluations + result.evaluations();
                     }
                  }

                  return result;
               }

               unreachable = new DragonLimbIk.Result(new double[DragonTerrainFootPose.this.feet[foot].joints.length * 2], Double.POSITIVE_INFINITY, 0);
            } finally {
               this.live[foot].restore();
            }

            return unreachable;
         }
      }

      /**
       * Looks for a landing spot for one planted foot, trying up to four candidates from
       * DragonTerrainBodySupport.stepCandidate and returning the first whose landing surface
       * exists, differs from the current plant and whose swing is unobstructed and reachable at
       * four phases. A null return leaves the reason in stepReasons. Each foot can be searched
       * only once per frame.
       */
      DragonTerrainFootPose.TransferCandidate find(int foot) {
         if (!this.canMove(foot)) {
            return null;
         } else if (this.searched[foot]) {
            return null;
         } else {
            this.searched[foot] = true;
            if (DragonTerrainFootPose.diagnosticsEnabled) {
               if (this.state.stepAttempts == null) {
                  this.state.stepAttempts = new ArrayList<>();

                  for (int footIndex = 0; footIndex < DragonTerrainFootPose.this.feet.length; footIndex++) {
                     this.state.stepAttempts.add(new ArrayList<>(4));
                  }
               }

               this.state.stepAttempts.get(foot).clear();
            }

            if (!this.state.budget.ik()) {
               this.budgetFailure(foot);
               return null;
            } else {
               // The step starts from where the foot is actually drawn: the solver places the sole
               // on its contact target, blended by the contact weight, and the snapshot then rolls
               // the bones back.
               DragonLimbIk.Result currentSoleSolution = DragonTerrainFootPose.this.feet[foot]
                  .solve(
                     DragonTerrainFootPose.local(
                        new Matrix4f(this.worldFrame).invert(),
                        this.origin,
                        DragonTerrainFootPose.vec(this.contacts[foot].target())
                     ),
                     this.state.previousAngles[foot]
                  );
               this.state.budget.evaluated(currentSoleSolution.evaluations());
               DragonTerrainFootPose.this.feet[foot].rotate(currentSoleSolution.angles(), this.contacts[foot].weight());
               class_243 liveStartPoint = DragonTerrainFootPose.world(
                  this.worldFrame, this.origin, DragonTerrainFootPose.this.feet[foot].sole.point()
               );
               this.live[foot].restore();
               // For NIGHT_FURY only, the hind-leg option counts as verified when the front or
               // rear support point sits more than 0.12 × scale above this foot's target: at scale
               // 1 a target at 64.0 and a front point at 64.2 qualify.
               boolean hindLegStanceVerified = DragonTerrainFootPose.this.rig == DragonTerrainFootPose.Rig.NIGHT_FURY
                  && (
                     this.state.front != null && this.state.front.y() > this.contacts[foot].target().y() + 0.12 * this.scale
                        || this.state.rear != null && this.state.rear.y() > this.contacts[foot].target().y() + 0.12 * this.scale
                  );

               for (int attempt = 0; attempt < 4; attempt++) {
                  if (!this.state.budget.endpoint()) {
                     this.budgetFailure(foot);
                     return null;
                  }

                  DragonTerrainBodySupport.StepCandidate candidate = DragonTerrainBodySupport.stepCandidate(attempt, hindLegStanceVerified);
                  // The lift is capped so height plus lift stays at or below 0.28: a height of 0.1
                  // and a candidate lift of 0.3 give 0.18.
                  double bodyLift = Math.min(candidate.bodyLift(), 0.28 - this.state.height);
                  DragonTerrainFootPose.StepAttempt stepAttempt = DragonTerrainFootPose.diagnosticsEnabled
                     ? new DragonTerrainFootPose.StepAttempt(this.time, attempt, liveStartPoint, this.state.rays)
                     : null;
                  if (stepAttempt != null) {
                     stepAttempt.lift = bodyLift;
                  }

                  // Reset per candidate so the recorded planned error belongs to this attempt
                  // only.
                  this.state.plannedErrors[foot] = 0.0;
                  this.pose(foot, this.duration, bodyLift, false);
                  class_243 futureSolePoint = DragonTerrainFootPose.world(
                     this.futureFrame(this.duration),
                     this.origin.method_1019(this.velocity.method_1021(this.duration)),
                     DragonTerrainFootPose.this.feet[foot].sole.point()
                  );
                  this.live[foot].restore();
                  // Aims ahead of where the authored sole will be when the step ends, along the
                  // travel direction by the candidate's forward offset times scale.
                  class_243 desired = futureSolePoint.method_1019(this.direction.method_1021(candidate.forwardOffset() * this.scale));
                  FlightVector landingSurfacePoint = DragonTerrainFootPose.surface(this.dragon, desired, (float)this.scale, this.state);
                  if (stepAttempt != null) {
                     stepAttempt.endpoint = landingSurfacePoint == null ? null : DragonTerrainFootPose.vec(landingSurfacePoint);
                  }

                  if (landingSurfacePoint == null) {
                     this.state.stepReasons[foot] = "no_loaded_surface";
                     DragonTerrainFootPose.recordAttempt(this.state, foot, stepAttempt);
                  } else {
                     // A landing within 0.12 × scale of the current target would not move the
                     // foot, so the next candidate is tried.
                     if (landingSurfacePoint.subtract(this.contacts[foot].target()).length() < 0.12 * this.scale) {
                        this.state.stepReasons[foot] = "same_plant";
                        DragonTerrainFootPose.recordAttempt(this.state, foot, stepAttempt);
                        continue;
                     }

                     boolean risingStep = DragonFootContact.risingStep(DragonTerrainFootPose.flight(liveStartPoint), landingSurfacePoint, this.scale);
                     if (stepAttempt != null) {
                        stepAttempt.rising = risingStep;
                     }

                     class_243 previousSweepSample = liveStartPoint;
                     boolean clearPath = true;

                     // The swing is checked as four straight segments, each from the previous
                     // sample, with a ray per segment and a reach check at that moment of the
                     // step.
                     for (int sample = 1; sample <= 4; sample++) {
                        double sampleProgress = DragonFootContact.movingStepPhase(risingStep, sample);
                        double sampleTime = this.duration * sampleProgress;
                        FlightVector sampleTarget = DragonFootContact.movingStepPoint(
                           DragonTerrainFootPose.flight(liveStartPoint), landingSurfacePoint, this.scale, sampleProgress
                        );
                        if (stepAttempt != null) {
                           stepAttempt.phase = sample;
                           stepAttempt.progress = sampleProgress;
                           stepAttempt.segmentStart = previousSweepSample;
                           stepAttempt.segmentEnd = DragonTerrainFootPose.vec(sampleTarget);
                        }

                        if (!this.dragon.method_37908().method_22340(class_2338.method_49638(DragonTerrainFootPose.vec(sampleTarget)))) {
                           this.state.stepReasons[foot] = "unloaded_swing";
                           clearPath = false;
                           break;
                        }

                        if (!this.state.budget.ray()) {
                           this.budgetFailure(foot);
                           clearPath = false;
                           break;
                        }

                        this.state.rays++;
                        class_3965 blockers = this.dragon
                           .method_37908()
                           .method_17742(
                              new class_3959(
                                 previousSweepSample, DragonTerrainFootPose.vec(sampleTarget), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this.dragon
                              )
                           );
                        // Any result type other than field_1333 counts as something in the way.
                        if (blockers.method_17783() != class_239.class_240.field_1333) {
                           if (stepAttempt != null) {
                              stepAttempt.hit = blockers;
                           }

                           this.state.stepReasons[foot] = "blocked_swing_" + sample;
                           clearPath = false;
                           break;
                        }

                        DragonLimbIk.Result swingSolve = this.trial(foot, sampleTarget, sampleTime, bodyLift, risingStep, stepAttempt, false);
                        if (swingSolve == null) {
                           this.budgetFailure(foot);
                           clearPath = false;
                           break;
                        }

                        this.state.plannedErrors[foot] = Math.max(this.state.plannedErrors[foot], swingSolve.error());
                        // Any sample farther than 0.045 from reach rejects the candidate.
                        if (swingSolve.error() > 0.045) {
                           this.state.stepReasons[foot] = "future_reach_" + sample;
                           clearPath = false;
                           break;
                        }

                        previousSweepSample = DragonTerrainFootPose.vec(sampleTarget);
                     }

                     if (clearPath) {
                        return new DragonTerrainFootPose.TransferCandidate(foot, liveStartPoint, landingSurfacePoint, bodyLift, risingStep, stepAttempt);
                     }

                     DragonTerrainFootPose.recordAttempt(this.state, foot, stepAttempt);
                     // With the budget exhausted, later candidates could not be checked, so the
                     // search stops.
                     if (this.state.budget.exhausted()) {
                        return null;
                     }
                  }
               }

               return null;
            }
         }
      }

      /**
       * Same loaded test as supportsTransfer: such a foot has to keep reaching its target while
       * another foot moves.
       */
      boolean loaded(int foot) {
         return this.contacts[foot].planted()
            || this.state.contacts[foot].stepping()
            || this.state.contacts[foot].landingWeight() > 0.0
            || this.contacts[foot].weight() >= 0.99
            || this.state.clearanceActive[foot];
      }

      /**
       * Runs supportsTransfer with this frame's values; -1 means all loaded feet hold, otherwise
       * the blocking foot or -2.
       */
      int support(DragonTerrainFootPose.TransferCandidate candidate) {
         boolean supported = DragonTerrainFootPose.this.supportsTransfer(
            this.state,
            this.contacts,
            this.current,
            candidate.foot,
            this.time,
            this.dt,
            candidate.lift,
            candidate.rising,
            this.duration,
            this.scale,
            this.origin,
            this.velocity,
            this.worldFrame,
            this.pendingYaw,
            this.settleTicks,
            candidate.attempt
         );
         return supported ? -1 : this.state.supportFailureFoot;
      }

      /**
       * Keeps the worst support error and the foot that caused it on the attempt, and labels the
       * candidate when that error is beyond 0.045.
       */
      void supportResult(DragonTerrainFootPose.TransferCandidate candidate, int supportingFoot, int phase, double error) {
         DragonTerrainFootPose.StepAttempt stepAttempt = candidate.attempt;
         if (stepAttempt != null && error > stepAttempt.supportError) {
            stepAttempt.supportError = error;
            stepAttempt.supportFoot = DragonTerrainFootPose.this.feet[supportingFoot].name;
         }

         if (error > 0.045) {
            this.state.stepReasons[candidate.foot] = "support_reach_" + DragonTerrainFootPose.this.feet[supportingFoot].name + "_" + phase;
            if (stepAttempt != null) {
               stepAttempt.supportPhase = phase;
            }
         }
      }

      /**
       * Checks both moving feet along their paths and every loaded foot at its planned target, at
       * four phases timed by the first foot's rising flag. Support counts go to the first foot's
       * attempt, and the first error beyond 0.045 or a spent budget ends the check.
       */
      boolean pairReachable(DragonTerrainFootPose.TransferCandidate first, DragonTerrainFootPose.TransferCandidate second, double bodyLift) {
         this.pairError = 0.0;

         for (int foot = 0; foot < DragonTerrainFootPose.this.feet.length; foot++) {
            DragonTerrainFootPose.TransferCandidate moving = foot == first.foot ? first : (foot == second.foot ? second : null);
            if (moving != null || this.loaded(foot)) {
               for (int sample = 1; sample <= 4; sample++) {
                  double progress = DragonFootContact.movingStepPhase(first.rising, sample);
                  double futureTime = this.duration * progress;
                  FlightVector target = moving == null
                     ? this.state.contacts[foot].plannedTarget(this.time + futureTime)
                     : DragonFootContact.movingStepPoint(DragonTerrainFootPose.flight(moving.start), moving.target, this.scale, progress);
                  DragonLimbIk.Result solution = this.trial(foot, target, futureTime, bodyLift, first.rising, first.attempt, true);
                  if (solution == null) {
                     this.budgetFailure(first.foot);
                     return false;
                  }

                  this.pairError = Math.max(this.pairError, solution.error());
                  this.supportResult(first, foot, sample, solution.error());
                  if (solution.error() > 0.045) {
                     return false;
                  }
               }
            }
         }

         return true;
      }

      /**
       * Starts a single predicted step from the candidate's start to its target, with the same
       * world body heights that planPairedTransfer uses.
       */
      void commit(DragonTerrainFootPose.TransferCandidate candidate) {
         this.state
            .contacts[candidate.foot]
            .beginPredictedStep(
               this.time,
               DragonTerrainFootPose.flight(candidate.start),
               candidate.target,
               this.scale,
               this.duration,
               this.origin.field_1351 + this.state.height * this.scale,
               this.origin.field_1351 + (this.state.height + candidate.lift) * this.scale
            );
         this.committed(candidate, "accepted", candidate.lift);
      }

      /**
       * After a step is accepted, the frame's contact for that foot becomes a non-planted contact
       * at the start point, so canMove rejects it for the rest of this pass.
       */
      void committed(DragonTerrainFootPose.TransferCandidate candidate, String reason, double bodyLift) {
         int foot = candidate.foot;
         this.state.anchorSurface[foot] = candidate.target;
         this.contacts[foot] = new DragonFootContact.Contact(DragonTerrainFootPose.flight(candidate.start), false, 1.0);
         this.state.stepReasons[foot] = reason;
         if (candidate.attempt != null) {
            candidate.attempt.lift = bodyLift;
         }

         this.record(candidate);
      }

      void record(DragonTerrainFootPose.TransferCandidate candidate) {
         DragonTerrainFootPose.recordAttempt(this.state, candidate.foot, candidate.attempt);
      }
   }

   private static final class SupportProbe {
      final int tick;
      final double x;
      final double y;
      final double z;
      final boolean supported;

      SupportProbe(int tick, double x, double y, double z, boolean supported) {
         this.tick = tick;
         this.x = x;
         this.y = y;
         this.z = z;
         this.supported = supported;
      }
   }

   /**
    * Planner memory for one dragon: per-foot arrays sized by the constructor, body pose values,
    * budgets and the counters that diagnostics report.
    */
   private static final class State {
      DragonTerrainBodySupport.PlanningBudget budget = new DragonTerrainBodySupport.PlanningBudget();
      DragonSwingClearance.Budget clearanceBudget = new DragonSwingClearance.Budget();
      final DragonSwingClearance.Envelope[] clearance;
      final boolean[] clearanceActive;
      final int[] clearanceTick;
      final String[] clearanceStatus;
      final class_238[] clearanceBounds;
      final FlightVector[] actualSoles;
      final DragonFootContact[] contacts;
      final double[][] previousAngles;
      final double[] lastErrors;
      final double[] plannedErrors;
      final String[] stepReasons;
      List<List<DragonTerrainFootPose.StepAttemptDiagnostic>> stepAttempts;
      final int[] failedStepTick;
      final class_243[] failedStepOrigins;
      final float[] failedStepYaws;
      final FlightVector[] surface;
      final FlightVector[] anchorSurface;
      final FlightVector[] tailSurface = new FlightVector[2];
      FlightVector front;
      FlightVector rear;
      class_243 origin;
      double time = Double.NaN;
      double height;
      double pitch;
      double roll;
      double tailPitch;
      float scale;
      float endpointYaw;
      double yawContinuation;
      int endpointTick = Integer.MIN_VALUE;
      /**
       * -2 means no single foot is to blame; supportsTransfer sets it before each check.
       */
      int supportFailureFoot = -2;
      float[] pose;
      DragonTerrainFootPose.AuthoredFrame[] authoredFrames;
      int probeTick = Integer.MIN_VALUE;
      int supportSolveTick = Integer.MIN_VALUE;
      int stepPlanTick = Integer.MIN_VALUE;
      int rays;
      double reachableHeight;
      double supportOriginY;
      double minimumCrouch;

      /**
       * Tick fields start at Integer.MIN_VALUE so the first per-tick comparisons do not match a
       * real tick, and each foot gets its own contact tracker.
       */
      State(int feet) {
         this.clearance = new DragonSwingClearance.Envelope[feet];
         this.clearanceActive = new boolean[feet];
         this.clearanceTick = new int[feet];
         Arrays.fill(this.clearanceTick, Integer.MIN_VALUE);
         this.clearanceStatus = new String[feet];
         this.clearanceBounds = new class_238[feet];
         this.actualSoles = new FlightVector[feet];
         this.previousAngles = new double[feet][];
         this.failedStepOrigins = new class_243[feet];
         this.failedStepYaws = new float[feet];
         this.lastErrors = new double[feet];
         this.failedStepTick = new int[feet];
         Arrays.fill(this.failedStepTick, Integer.MIN_VALUE);
         this.plannedErrors = new double[feet];
         this.stepReasons = new String[feet];
         this.contacts = new DragonFootContact[feet];
         this.surface = new FlightVector[feet];
         this.anchorSurface = new FlightVector[feet];

         for (int i = 0; i < feet; i++) {
            this.contacts[i] = new DragonFootContact();
         }
      }
   }

   /**
    * Diagnostic record of one step candidate, filled in as find() and the support checks go;
    * terrainRays stays -1 until recordAttempt computes it.
    */
   private static final class StepAttempt {
      final double time;
      final int attempt;
      final int startRays;
      final class_243 start;
      class_243 endpoint;
      class_243 segmentStart;
      class_243 segmentEnd;
      class_3965 hit;
      double lift;
      double progress;
      double supportError;
      double pairedError;
      boolean rising;
      String supportFoot;
      String pairedFoot;
      int phase;
      int supportPhase;
      int selectedCalls;
      int selectedEvaluations;
      int supportCalls;
      int supportEvaluations;
      int terrainRays = -1;

      StepAttempt(double time, int attempt, class_243 start, int startRays) {
         this.time = time;
         this.attempt = attempt;
         this.start = start;
         this.startRays = startRays;
      }
   }

   /**
    * A landing found by find(): start in world space, surface target, body lift, rising flag, and
    * the attempt record when diagnostics are on.
    */
   private record TransferCandidate(
      int foot, class_243 start, FlightVector target, double lift, boolean rising, DragonTerrainFootPose.StepAttempt attempt
   ) {
   }
}
