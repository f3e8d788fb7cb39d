/*
 * Tracks one player's flight across consecutive ticks. observe checks each sample against the
 * previous one, rejects breaks and implausible jumps, and adds up continuous distance. It also
 * sums the roll component between attitudes to detect one full turn made under roll input. Any
 * break in continuity resets both the distance and the roll.
 */
package com.vallerel.common.server.advancement;

import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;

import java.util.UUID;

final class DragonFlightJourney {
   private Sample previous;
   private double continuousDistance;
   private double signedRoll;
   private long rollStarted;
   private FlightVector rollForward;
   private int releasedRollTicks;

   Result observe(Sample pSample) {
      Sample before = this.previous;
      // previous is replaced before the checks, so a rejected sample still becomes the base for
      // the next tick.
      this.previous = pSample;
      // A change of vehicle, species, dimension or pose epoch, or a gap other than exactly one
      // tick, starts over with a zero result.
      if (before == null || !before.vehicle().equals(pSample.vehicle()) || !before.species().equals(pSample.species())
         || !before.dimension().equals(pSample.dimension()) || before.epoch() != pSample.epoch()
         || pSample.tick() - before.tick() != 1L) {
         return this.reset();
      }
      double distance = pSample.position().subtract(before.position()).length();
      // The cap is the lower of maximumSpeed + 0.25 and the faster speed × 1.25 + 0.25. For
      // example, speeds 1.0 and 1.2 with a maximum of 2.0 give min(2.25, 1.75) = 1.75.
      double plausibleStep = Math.min(pSample.maximumSpeed() + 0.25, Math.max(before.speed(), pSample.speed()) * 1.25 + 0.25);
      if (distance > plausibleStep || !Double.isFinite(distance)) {
         return this.reset();
      }
      this.continuousDistance += distance;

      // roll is the signed rotation about the local z axis, and angularStep is the full rotation
      // between the two attitudes.
      double roll = localRoll(before.attitude(), pSample.attitude());
      double angularStep = before.attitude().angularDistance(pSample.attitude());
      boolean completedRoll = false;
      // Counts ticks since roll input last exceeded 0.1, capped at 6. Six such ticks in a row
      // abandon the roll.
      this.releasedRollTicks = Math.abs(pSample.rollIntent()) > 0.1 ? 0 : Math.min(6, this.releasedRollTicks + 1);
      // The roll is abandoned on a rotation over 90 degrees in one tick, or a roll step above 1.25
      // × maximumRollRate + 0.01. Released input, or a forward dot product below 0.5 against the
      // start direction, also abandons it.
      if (angularStep > Math.PI / 2.0 || Math.abs(roll) > pSample.maximumRollRate() * 1.25 + 0.01
            || this.releasedRollTicks > 5
            || this.rollForward != null && this.rollForward.dot(pSample.attitude().forward()) < 0.5) {
         this.clearRoll();
      } else if (Math.abs(roll) > 1.0e-6) {
         // A new roll starts when none is running, the direction flips, or more than 200 ticks
         // have passed. Without roll input above 0.1 this step's roll is discarded.
         if (this.signedRoll == 0.0 || Math.signum(roll) != Math.signum(this.signedRoll)
            || pSample.tick() - this.rollStarted > 200L) {
            this.clearRoll();
            if (Math.abs(pSample.rollIntent()) <= 0.1) {
               return new Result(distance, this.continuousDistance, false);
            }
            this.rollStarted = pSample.tick();
            // The forward direction at the start is kept for the drift check on later ticks.
            this.rollForward = before.attitude().forward();
         }
         this.signedRoll += roll;
         // A summed roll of at least about 2π, one full turn, completes the roll and clears it for
         // the next.
         if (Math.abs(this.signedRoll) >= 6.283185297179586) {
            completedRoll = true;
            this.clearRoll();
         }
      }
      return new Result(distance, this.continuousDistance, completedRoll);
   }

   /**
    * Zeroes continuous distance and roll state, and reports no distance.
    */
   private Result reset() {
      this.continuousDistance = 0.0;
      this.clearRoll();
      this.releasedRollTicks = 0;
      return new Result(0.0, 0.0, false);
   }

   private void clearRoll() {
      this.signedRoll = 0.0;
      this.rollForward = null;
   }

   /**
    * Takes the relative rotation conjugate(before) × after and negates it when w < 0 for the
    * shorter arc. It returns the angle 2·atan2(|xyz|, w) scaled by the z share of the axis. For
    * example, a pure z rotation of 0.1 rad returns 0.1, and -0.1 returns -0.1.
    */
   static double localRoll(FlightQuaternion pBefore, FlightQuaternion pAfter) {
      FlightQuaternion delta = pBefore.conjugate().multiply(pAfter);
      if (delta.w() < 0.0) {
         delta = delta.negated();
      }
      double imaginary = Math.sqrt(delta.x() * delta.x() + delta.y() * delta.y() + delta.z() * delta.z());
      // Near-identity deltas return 0 rather than dividing by a tiny length.
      return imaginary < 1.0e-12 ? 0.0 : 2.0 * Math.atan2(imaginary, delta.w()) * delta.z() / imaginary;
   }

   record Result(double distance, double continuousDistance, boolean completedRoll) {
   }

   record Sample(UUID vehicle, String species, String dimension, long tick, long epoch, FlightVector position, FlightQuaternion attitude,
                 double speed, double maximumSpeed, double maximumRollRate, double rollIntent) {
   }
}
