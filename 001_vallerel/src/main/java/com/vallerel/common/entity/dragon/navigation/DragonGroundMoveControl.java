/*
 * Drives a dragon's ground movement each time method_6240 runs. It measures how far the body moved
 * since the last call, claims the navigation for GROUND_ROUTE under the current autonomous owner
 * and restores the requested target. It then adjusts the speed and probes the straight step to the
 * target before the base class moves. When a turn stalls against an obstacle, it backs the dragon
 * up for a bounded time instead. The distance moved feeds method_6238, which shapes the heading.
 * DragonGroundPeerMotion marks held-back steps through recordBlockedPeerStep, so a taming dragon
 * uses a contact heading for that tick and the next.
 */
package com.vallerel.common.entity.dragon.navigation;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonFollowRules;
import com.vallerel.common.entity.dragon.DragonGroundCollision;
import com.vallerel.common.entity.dragon.DragonGroundTurning;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;

import net.minecraft.class_1308;
import net.minecraft.class_1335;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

public final class DragonGroundMoveControl extends class_1335
{
    /**
     * NaN until the first method_6240 call, so the first measured distance is NaN and the
     * stalled-turn test, which requires a finite value, cannot fire on it.
     */
    private double lastSteeringX = Double.NaN;
    private double lastSteeringZ = Double.NaN;
    /**
     * Horizontal distance moved between the last two method_6240 calls; method_6238 reads it once
     * and zeroes it, so any later call before the next method_6240 sees zero.
     */
    private double steeringDistance;
    /**
     * Consecutive stalled, blocked-corner checks; starting a reverse needs six in a row.
     */
    private int blockedTurnTicks;
    private int reverseTicks;
    /**
     * Tick (field_6012) before which no new reverse may start; it is pushed 40 ticks ahead
     * whenever a reverse is attempted or ends, and cancelReverse leaves it alone.
     */
    private int nextReverseTick;
    /**
     * Non-null only while a reverse is under way; reverseRequest and reverseOwner record the
     * target and owner it was started for, so a change of either ends it.
     */
    private class_243 reverseDestination;
    private class_243 reverseRequest;
    private DragonNavigationSnapshot.Owner reverseOwner;
    /**
     * Sentinel meaning no blocked peer step has been recorded.
     */
    private int lastBlockedPeerStep = Integer.MIN_VALUE;

    public DragonGroundMoveControl(class_1308 mob)
    {
        super(mob);
    }

    void recordBlockedPeerStep()
    {
        // Called by DragonGroundPeerMotion after it held a step back; stores the mob's current
        // field_6012 tick.
        this.lastBlockedPeerStep = this.field_6371.field_6012;
    }

    static boolean recentBlockedPeerStep(int currentTick, int blockedTick)
    {
        // True when the blocked step is in this tick or the previous one: current 100 with blocked
        // 100 or 99 gives true, 98 or 101 gives false; the long subtraction keeps values near the
        // int limits from wrapping.
        return blockedTick != Integer.MIN_VALUE && currentTick >= blockedTick
            && (long) currentTick - (long) blockedTick <= 1L;
    }

    @Override
    protected float method_6238(float source, float target, float maximum)
    {
        // Only the TAMING owner gets the contact and approach headings; every other owner uses the
        // plain heading.
        boolean taming = this.field_6371 instanceof DragonNavigationAccess access
            && access.autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.TAMING;
        float desired = taming
            && recentBlockedPeerStep(this.field_6371.field_6012, this.lastBlockedPeerStep)
            ? DragonGroundTurning.contactHeading(source, target)
            : taming
            ? DragonGroundTurning.approachHeading(source, target, this.steeringDistance, this.field_6371.method_17681())
            : DragonGroundTurning.heading(source, target, this.steeringDistance, this.field_6371.method_17681());
        // Consumed here so one measured distance shapes only one heading.
        this.steeringDistance = 0.0;
        // The chosen heading is passed through clearHeading before the base class limits the
        // change by maximum.
        if (this.field_6371 instanceof DragonEntity dragon)
            desired = DragonGroundCollision.clearHeading(dragon, desired);
        return super.method_6238(source, desired, maximum);
    }

    @Override
    public void method_6240()
    {
        this.steeringDistance = Math.hypot(
            this.field_6371.method_23317() - this.lastSteeringX,
            this.field_6371.method_23321() - this.lastSteeringZ);
        this.lastSteeringX = this.field_6371.method_23317();
        this.lastSteeringZ = this.field_6371.method_23321();
        // When the navigation has already integrated motion this tick, the control stands down: it
        // cancels any reverse, sets field_6377 and zeroes all four inputs.
        if (this.field_6371 instanceof DragonNavigationAccess access
            && access.dragonNavigation().hasIntegratedMotionThisTick())
        {
            cancelReverse();
            this.field_6374 = class_1335.class_1336.field_6377;
            this.field_6371.method_6125(0.0F);
            this.field_6371.method_5938(0.0F);
            this.field_6371.method_5976(0.0F);
            this.field_6371.method_5930(0.0F);
            return;
        }
        // With field_6377 already set no claim is made, and the base class handles the update.
        if (this.field_6374 == class_1335.class_1336.field_6377)
        {
            cancelReverse();
            super.method_6240();
            return;
        }

        // The request is captured before claim and written back once claim succeeds, so the step
        // continues with the original operation, target and speed whatever claim does to these
        // fields.
        class_1335.class_1336 requestedOperation = this.field_6374;
        double requestedX = this.field_6370, requestedY = this.field_6369;
        double requestedZ = this.field_6367;
        double requestedSpeed = this.field_6372;
        // Without navigation access, or if claim refuses GROUND_ROUTE for the current owner, the
        // control stops and clears its inputs.
        if (!(this.field_6371 instanceof DragonNavigationAccess access)
            || !access.dragonNavigation().claim(
                access.autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.GROUND_ROUTE))
        {
            cancelReverse();
            this.field_6374 = class_1335.class_1336.field_6377;
            this.field_6371.method_6125(0.0F);
            this.field_6371.method_5938(0.0F);
            this.field_6371.method_5976(0.0F);
            this.field_6371.method_5930(0.0F);
            return;
        }
        this.field_6374 = requestedOperation;
        this.field_6370 = requestedX;
        this.field_6369 = requestedY;
        this.field_6367 = requestedZ;
        this.field_6372 = requestedSpeed;
        // For the BDAEntities.DRAGON type with positive speed and neither method_5816 nor
        // method_5771 true, speed becomes a runtime modifier from base 0.92 when method_5624 holds
        // and 0.1125 otherwise.
        if (this.field_6372 > 0.0 && this.field_6371.method_5864() == BDAEntities.DRAGON.get()
            && !this.field_6371.method_5816()
            && !this.field_6371.method_5771())
        {
            this.field_6372 = DragonFollowRules.runtimeGroundMoveModifier(
                this.field_6371.method_5624() ? 0.92 : 0.11249999999999999,
                this.field_6371.method_5624());
        }
        if (this.field_6374 == class_1335.class_1336.field_6378)
        {
            class_243 wanted = new class_243(this.field_6370, this.field_6369, this.field_6367);
            // An ongoing or newly started reverse takes over this tick and skips the passage
            // probe.
            if (reverseForBlockedTurn(wanted, access))
                return;
            DragonNavigationSnapshot.Rejection rejection = DragonGroundNavigation.groundPassage(
                this.field_6371,
                this.field_6371.method_19538(),
                wanted,
                new DragonBodyPassage.ProbeBudget(8192L));
            // A rejected passage stops the move and records the failure; if method_6357 of the
            // navigation is true, method_6337 is re-issued with the same target and speed.
            if (rejection != null)
            {
                this.field_6374 = class_1335.class_1336.field_6377;
                this.field_6371.method_6125(0.0F);
                this.field_6371.method_5930(0.0F);
                this.field_6371.method_5938(0.0F);
                access.dragonNavigation().recordGroundFailure(rejection);
                if (this.field_6371.method_5942().method_6357())
                    this.field_6371.method_5942().method_6337(this.field_6370, this.field_6369, this.field_6367, this.field_6372);
                return;
            }
            access.dragonNavigation().recordGroundSteering(wanted, this.field_6372);
        }
        else
            cancelReverse();
        super.method_6240();
        // After the base update, a non-method_5624 DRAGON with positive field_6250 that asked for
        // field_6378 or field_6379 has method_5930 set to 1.0.
        if (this.field_6371.method_5864() == BDAEntities.DRAGON.get() && !this.field_6371.method_5624()
            && !this.field_6371.method_5816()
            && !this.field_6371.method_5771()
            && this.field_6371.field_6250 > 0.0F && (requestedOperation == class_1335.class_1336.field_6378
            || requestedOperation == class_1335.class_1336.field_6379))
            this.field_6371.method_5930(1.0F);
    }

    /**
     * Returns true when it has set the reverse inputs itself, in which case method_6240 returns
     * without probing or calling the base class.
     */
    private boolean reverseForBlockedTurn(class_243 wanted, DragonNavigationAccess access)
    {
        // Any of these conditions cancels a reverse and lets normal steering run, including a
        // target offset whose method_37268 is under 0.0025 (0.05 squared).
        if (!(this.field_6371 instanceof DragonEntity dragon) || dragon.method_5782() || !dragon.method_24828()
            || dragon.method_5740() || dragon.method_5816() || dragon.method_5771() || this.field_6372 <= 0.0
            || dragon.isExclusiveTamingPresentationActive()
            || dragon.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
            || wanted.method_1020(dragon.method_19538()).method_37268() < 0.0025000000000000005)
        {
            cancelReverse();
            return false;
        }
        if (this.reverseDestination != null)
        {
            this.reverseTicks++;
            // An active reverse ends on any of five conditions: more than 40 calls, an owner
            // change, method_1025 from the original request above 4, being within 0.0225 (0.15
            // squared) of the destination, or a way back that is no longer clear. Each ending
            // starts a 40-tick cooldown.
            if (this.reverseTicks > 40
                || this.reverseOwner != access.autonomousNavigationOwner()
                || wanted.method_1025(this.reverseRequest) > 4.0
                || dragon.method_19538().method_1020(this.reverseDestination).method_37268() <= 0.0225
                || !clearReverse(dragon.method_19538(), this.reverseDestination))
            {
                cancelReverse();
                this.nextReverseTick = dragon.field_6012 + 40;
                return false;
            }
        }
        else
        {
            // Yaw toward the target: method_15349 of the z and x offsets times 57.2957763671875
            // (degrees per radian), minus 90.
            float target = (float) (class_3532.method_15349(wanted.field_1350 - dragon.method_23321(), wanted.field_1352 - dragon.method_23317()) * 57.2957763671875) - 90.0F;
            // A stalled turn means the body moved less than 0.005 since the last call while the
            // wrapped gap to method_36454 is at least 35 degrees.
            boolean stoppedTurn = Double.isFinite(this.steeringDistance) && this.steeringDistance < 0.005
                && Math.abs(class_3532.method_15393(target - dragon.method_36454())) >= 35.0F;
            // Point 0.15 ahead along the current yaw for the forward body sweep.
            class_243 forward = class_243.method_1030(0.0F, dragon.method_36454()).method_1021(0.15);
            // The forward sweep is only probed once the turn has stalled.
            boolean cornerBlocked = stoppedTurn && (dragon.field_5976 || DragonBodyPassage.sweep(
                dragon,
                DragonBodyPassage.localBody(dragon),
                dragon.method_19538(),
                dragon.method_19538().method_1019(forward),
                new DragonBodyPassage.ProbeBudget(8192L)) == DragonNavigationSnapshot.Rejection.BLOCKED_BODY);
            // Any unblocked check resets the streak.
            this.blockedTurnTicks = cornerBlocked ? this.blockedTurnTicks + 1 : 0;
            if (this.blockedTurnTicks < 6 || dragon.field_6012 < this.nextReverseTick)
                return false;
            this.blockedTurnTicks = 0;
            // The cooldown is set before clearReverse, so a failed attempt also waits 40 ticks.
            this.nextReverseTick = dragon.field_6012 + 40;

            class_243 backward = class_243.method_1030(0.0F, dragon.method_36454()).method_1021(-1.0);
            // Backs off by half of method_17681 clamped to 0.8–1.6: 2.4 gives 1.2, 1.0 gives 0.8,
            // 5.0 gives 1.6.
            class_243 destination = dragon.method_19538().method_1019(backward.method_1021(
                Math.clamp(dragon.method_17681() * 0.5, 0.8, 1.6)));
            if (!clearReverse(dragon.method_19538(), destination))
                return false;
            this.reverseDestination = destination;
            this.reverseRequest = wanted;
            this.reverseOwner = access.autonomousNavigationOwner();
            this.reverseTicks = 0;
        }

        // The reverse runs with field_6377, method_6125 set to speed times the field_23719
        // attribute, and a negative method_5930: -1 for a non-method_5624 DRAGON, else minus
        // method_6029.
        this.field_6374 = class_1335.class_1336.field_6377;
        dragon.method_6125((float) (this.field_6372
            * dragon.method_45325(class_5134.field_23719)));
        dragon.method_5938(0.0F);
        dragon.method_5930(dragon.method_5864() == BDAEntities.DRAGON.get()
            && !dragon.method_5624() ? -1.0F : -dragon.method_6029());
        // The reverse destination, not the original target, is recorded as the steering goal.
        access.dragonNavigation().recordGroundSteering(this.reverseDestination, this.field_6372);
        return true;
    }

    /**
     * A reverse is clear only if the ground passage is accepted and support holds every 0.25 along
     * the way, all on one 8192 budget. For example, length 1.2 gives ceil(4.8) = 5 samples at 0.2,
     * 0.4 … 1.0, and the start itself is not sampled.
     */
    private boolean clearReverse(class_243 from, class_243 to)
    {
        DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(8192L);
        if (DragonGroundNavigation.groundPassage(this.field_6371, from, to, budget) != null)
            return false;
        int samples = Math.max(1, (int) Math.ceil(from.method_1022(to) / 0.25));
        for (int i = 1; i <= samples; i++)
            if (DragonBodyPassage.support(this.field_6371, DragonBodyPassage.localBody(this.field_6371),
                from.method_35590(to, i / (double) samples), 1.05, budget) != null)
                return false;
        return true;
    }

    /**
     * Leaves nextReverseTick untouched, so the cooldown survives cancellation.
     */
    private void cancelReverse()
    {
        this.reverseDestination = null;
        this.reverseRequest = null;
        this.reverseOwner = null;
        this.reverseTicks = 0;
        this.blockedTurnTicks = 0;
    }
}
