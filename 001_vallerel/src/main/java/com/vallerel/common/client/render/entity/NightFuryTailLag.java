/*
 * Simulates lagging yaw for seven tail joints per entity and returns their offsets on each sample.
 * Per-entity state lives in a weak map keyed by the entity. That state is rebuilt with a straight
 * tail whenever the epoch changes, time runs backwards or more than 10 ticks pass. sample derives
 * a yaw rate from the change in body heading, while sampleAngularVelocityAndGaze takes a given
 * rate and subtracts a quarter of the gaze rate. Both feed the same spring step.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.NightFuryMountedLook;

import java.util.Map;
import java.util.WeakHashMap;

final class NightFuryTailLag {
   static final int JOINTS = 7;
   static final float GAZE_RESPONSE_WEIGHT = 0.25F;
   static final double MAX_TOTAL_YAW = 0.9;
   static final double MAX_JOINT_YAW = 0.25;
   /**
    * Weak keys let an entry go once nothing else holds the entity, and reset and clear drop
    * entries explicitly.
    */
   private final Map<Object, NightFuryTailLag.State> states = new WeakHashMap<>();

   float[] sample(Object pEntity, long pEpoch, double pTicks, float pBodyHeading) {
      // A null entity or non-finite input returns a zero pose and leaves the stored state
      // untouched.
      if (pEntity != null && Double.isFinite(pTicks) && Float.isFinite(pBodyHeading)) {
         State state = this.states.computeIfAbsent(pEntity, pKey -> new NightFuryTailLag.State());
         double ticks = pTicks - state.ticks;
         if (state.ready && state.epoch == pEpoch && !(ticks < 0.0) && !(ticks > 10.0)) {
            // A zero tick gap returns the current pose unchanged, which avoids dividing by zero.
            if (ticks <= 0.0) {
               return state.pose();
            } else {
               // The wrapped heading change in degrees becomes radians per second, with 20 ticks
               // to a second. A turn of 10 degrees over 2 ticks is about 1.745 rad/s, which step
               // turns into a total bend of about 0.733.
               double rate = Math.toRadians(NightFuryMountedLook.wrap(pBodyHeading - state.heading)) / (ticks / 20.0);
               step(state, ticks, rate);
               state.ticks = pTicks;
               state.heading = pBodyHeading;
               return state.pose();
            }
         } else {
            // New epoch, time going backwards or a long gap: restart from a straight tail.
            state = new NightFuryTailLag.State();
            state.ready = true;
            state.epoch = pEpoch;
            state.ticks = pTicks;
            state.heading = pBodyHeading;
            this.states.put(pEntity, state);
            return state.pose();
         }
      } else {
         return new float[JOINTS];
      }
   }

   float[] sampleAngularVelocity(Object pEntity, long pEpoch, double pTicks, double pMinecraftYawRate) {
      return this.sampleAngularVelocityAndGaze(pEntity, pEpoch, pTicks, pMinecraftYawRate, 0.0F);
   }

   float[] sampleAngularVelocityAndGaze(Object pEntity, long pEpoch, double pTicks, double pMinecraftYawRate, float pLocalGazeYaw) {
      if (pEntity != null && Double.isFinite(pTicks) && Double.isFinite(pMinecraftYawRate) && Float.isFinite(pLocalGazeYaw)) {
         State state = this.states.computeIfAbsent(pEntity, pKey -> new NightFuryTailLag.State());
         double ticks = pTicks - state.ticks;
         if (state.ready && state.epoch == pEpoch && !(ticks < 0.0) && !(ticks > 10.0)) {
            if (ticks <= 0.0) {
               return state.pose();
            } else {
               double gazeRate = Math.toRadians(NightFuryMountedLook.wrap(pLocalGazeYaw - state.gazeYaw)) / (ticks / 20.0);
               // Gaze turning is weighted by 0.25, the GAZE_RESPONSE_WEIGHT value, against the
               // given yaw rate. sampleAngularVelocity always passes a gaze of 0, so after its
               // first call the gaze term is zero.
               step(state, ticks, pMinecraftYawRate - 0.25 * gazeRate);
               state.ticks = pTicks;
               state.gazeYaw = pLocalGazeYaw;
               return state.pose();
            }
         } else {
            state = new NightFuryTailLag.State();
            state.ready = true;
            state.epoch = pEpoch;
            state.ticks = pTicks;
            state.gazeYaw = pLocalGazeYaw;
            this.states.put(pEntity, state);
            return state.pose();
         }
      } else {
         return new float[JOINTS];
      }
   }

   // Critically damped spring per joint; joints nearer the base respond faster.
   private static void step(NightFuryTailLag.State pState, double pTicks, double pRate) {
      double dt = pTicks / 20.0;
      // The total bend is 0.42 times the rate, capped at ±0.9. Joint targets take 1/28 to 7/28 of
      // it, and these fractions sum to 1, so at the cap the last joint aims at 0.225, which is
      // inside the 0.25 joint cap.
      double total = Math.clamp(pRate * 0.42, -MAX_TOTAL_YAW, MAX_TOTAL_YAW);

      for (int i = 0; i < JOINTS; i++) {
         double target = total * (i + 1) / 28.0;
         // Response runs from 15 at the base joint down to 6.6 at the last joint.
         double response = 15.0 - i * 1.4;
         double offset = pState.value[i] - target;
         double impulse = pState.velocity[i] + response * offset;
         double decay = Math.exp(-response * dt);
         double value = target + (offset + impulse * dt) * decay;
         pState.value[i] = Math.clamp(value, -MAX_JOINT_YAW, MAX_JOINT_YAW);
         // A joint that hits the clamp loses its velocity, so it stops pushing past the limit.
         pState.velocity[i] = pState.value[i] == value ? (pState.velocity[i] - response * impulse * dt) * decay : 0.0;
      }
   }

   void reset(Object pEntity) {
      this.states.remove(pEntity);
   }

   void clear() {
      this.states.clear();
   }

   private static final class State {
      boolean ready;
      long epoch;
      double ticks;
      float heading;
      float gazeYaw;
      final double[] value = new double[JOINTS];
      final double[] velocity = new double[JOINTS];

      /**
       * Copies the values into a fresh float array, so callers cannot change the stored state.
       */
      float[] pose() {
         float[] pose = new float[JOINTS];

         for (int i = 0; i < JOINTS; i++) {
            pose[i] = (float)this.value[i];
         }

         return pose;
      }
   }
}
