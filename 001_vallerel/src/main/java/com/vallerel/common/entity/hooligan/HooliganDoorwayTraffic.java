package com.vallerel.common.entity.hooligan;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_9;

import org.jetbrains.annotations.Nullable;

/**
 * Per-hooligan traffic reservation for doors in its current navigation route.
 *
 * <p>A reservation consists of the claimed door, an expiry time, and the side from which the owner
 * approached the doorway.  Among residents heading for the same door one becomes the owner; the
 * others step aside to a nearby waiting point until the claim lapses.  Only doors that can be
 * opened by hand are considered.
 */
final class HooliganDoorwayTraffic {
    private final HooliganEntity human;
    @Nullable private class_2338 ownedDoor;
    private long claimExpires;
    private int entrySide;
    @Nullable private HooliganEntity yieldingTo;
    @Nullable private class_2338 waitingDoor;
    @Nullable private class_243 waitingPoint;

    HooliganDoorwayTraffic(final HooliganEntity human) {
        this.human = human;
    }

    /**
     * @return the point at which this entity should wait outside a controlled doorway, or {@code null}
     * when it owns the claim or no door needs coordinating.
     */
    @Nullable class_243 yieldPosition() {
        // Dead, sleeping, passenger or climbing hooligans neither claim nor yield.
        if (!this.human.method_5805() || this.human.method_6113() || this.human.method_18009()
                || this.human.method_6101()) {
            this.clear();
            return null;
        }
        final class_2338 door = this.routeDoor();
        if (door == null) {
            this.clear();
            return null;
        }

        final class_2680 state = this.human.method_37908().method_8320(door);
        final class_2350.class_2351 axis = state.method_11654(class_2323.field_10938).method_10166();
        final long now = this.human.method_37908().method_8510();

        final List<HooliganEntity> residents = this.human.method_37908().method_8390(
                HooliganEntity.class,
                new class_238(door).method_1009(3.0D, 0.5D, 3.0D),
                h -> h.method_5805() && !h.method_6113() && !h.method_18009()
        );

        HooliganDoorwayTraffic owner = null;
        for (final HooliganEntity resident : residents) {
            final HooliganDoorwayTraffic traffic = traffic(resident);
            // The first valid existing claim wins, so at most one owner is used per door per call.
            if (traffic != null && traffic.validClaim(door, axis, now)) {
                owner = traffic;
                break;
            }
        }

        if (owner == null) {
            final HooliganEntity first = residents.stream()
                    .filter(h -> {
                        final HooliganDoorwayTraffic candidate = traffic(h);
                        // Only residents still moving along a route through this same door compete for it.
                        return candidate != null && !h.method_5942().method_6357()
                                && door.equals(candidate.routeDoor());
                    })
                    .min(Comparator
                            .comparingDouble((HooliganEntity h) ->
                                    h.method_5707(class_243.method_24955(door)))
                            .thenComparingInt(class_1297::method_5628))
                    .orElse(null);

            // A lone resident has nobody to coordinate with; leave its movement alone.
            if (first == null || residents.size() < 2) {
                this.clear();
                return null;
            }
            owner = traffic(first);
            owner.ownedDoor = door.method_10062();
            // A claim lasts 80 ticks unless renewed by a later election.
            owner.claimExpires = now + 80L;
            owner.entrySide = owner.approachSide(door, axis);
        }

        if (owner == this) {
            this.yieldingTo = null;
            this.waitingPoint = null;
            return null;
        }

        // Keep the waiting point while yielding to the same owner at the same door; pick a new one
        // when there is none or it has been reached.
        if (this.yieldingTo != owner.human || !door.equals(this.waitingDoor)
                || this.waitingPoint == null
                || this.waitingPoint.method_1025(this.human.method_19538()) < 0.04D) {
            this.yieldingTo = owner.human;
            this.waitingDoor = door.method_10062();
            this.waitingPoint = chooseWaitingPoint(door, axis);
        }
        // With no usable spot the hooligan holds its current position.
        return this.waitingPoint == null ? this.human.method_19538() : this.waitingPoint;
    }

    private boolean validClaim(final class_2338 door, final class_2350.class_2351 axis, final long now) {
        return door.equals(this.ownedDoor) && now < this.claimExpires
                && this.human.method_5707(class_243.method_24955(door)) < 16.0D
                // The claim lapses once the owner is more than a block past the door centre.
                && signedDistance(this.human.method_19538(), door, axis) * this.entrySide > -1.0D
                && !this.human.method_5942().method_6357();
    }

    @Nullable
    private class_2338 routeDoor() {
        final class_2338 feet = this.human.method_24515();
        final class_2338 current = doorAt(feet);
        if (current != null) return current;

        final class_11 path = this.human.method_5942().method_6345();
        if (path == null || path.method_46()) return null;

        // Scans from one node before the current index to three ahead, clamped to the path.
        for (int i = Math.max(0, path.method_39() - 1);
             i < Math.min(path.method_38(), path.method_39() + 4); i++) {
            final class_9 node = path.method_40(i);
            final class_2338 door = doorAt(new class_2338(node.field_40, node.field_39, node.field_38));
            // Doors more than three blocks away are ignored for now.
            if (door == null || this.human.method_5707(class_243.method_24955(door)) > 9.0D) continue;

            final class_2350.class_2351 axis = this.human.method_37908().method_8320(door)
                    .method_11654(class_2323.field_10938).method_10166();
            final double signedCurrent = signedDistance(this.human.method_19538(), door, axis);
            final class_9 end = path.method_45();

            // A door that is not right here is skipped when the route ends on the side the human is
            // already on, since the route does not pass through it.
            if (Math.abs(signedCurrent) > 0.8D && end != null) {
                final double signedEnd = signedDistance(
                        class_243.method_24955(new class_2338(end.field_40, end.field_39, end.field_38)), door, axis);
                // Same sign on both sides means start and end are on one side of the door.
                if (signedCurrent * signedEnd > 0.0D) continue;
            }
            return door;
        }
        return null;
    }

    @Nullable
    private class_2338 doorAt(final class_2338 pos) {
        final class_2680 state = this.human.method_37908().method_8320(pos);
        if (!(state.method_26204() instanceof class_2323 door) || !door.method_51169().comp_1471()) return null;
        // The upper half of a door maps to the block below, so both halves name the same door.
        return state.method_11654(class_2323.field_10946) == class_2756.field_12609 ? pos.method_10074() : pos;
    }

    private int approachSide(final class_2338 door, final class_2350.class_2351 axis) {
        final double current = signedDistance(this.human.method_19538(), door, axis);
        // Within 0.05 blocks of the centre the side is ambiguous, so the route decides.
        if (Math.abs(current) > 0.05D) return current > 0.0D ? 1 : -1;

        // Right at the doorway centre, take the side opposite the route's end.
        final class_11 path = this.human.method_5942().method_6345();
        // Side 1 is a default for a missing or finished path.
        if (path == null || path.method_46()) return 1;
        final class_9 end = path.method_45();
        if (end == null) return 1;
        return signedDistance(class_243.method_24955(new class_2338(end.field_40, end.field_39, end.field_38)),
                door, axis) > 0.0D
                ? -1 : 1;
    }

    @Nullable
    private class_243 chooseWaitingPoint(final class_2338 door, final class_2350.class_2351 axis) {
        final int side = this.approachSide(door, axis);
        // The lateral offset is measured along the door's own axis, the other horizontal axis from
        // the crossing one.
        final double currentLateral = axis == class_2350.class_2351.field_11051
                ? this.human.method_23317() - door.method_10263() - 0.5D
                : this.human.method_23321() - door.method_10260() - 0.5D;
        final int lateralSide = currentLateral >= 0.0D ? 1 : -1;

        // Try the human's own side first, then the opposite side, and finally the doorway centre,
        // at a setback of 1.6 blocks and then 2.2 blocks.
        for (final double setback : new double[] {1.6D, 2.2D}) {
            for (final double lateral : new double[] {1.0D * lateralSide, -1.0D * lateralSide, 0.0D}) {
                final class_243 candidate = class_243.method_24955(door).method_1031(
                        axis == class_2350.class_2351.field_11048 ? side * setback : lateral,
                        this.human.method_23318() - door.method_10264(),
                        axis == class_2350.class_2351.field_11051 ? side * setback : lateral);
                final class_2338 below = class_2338.method_49638(candidate).method_10074();
                // Skips spots whose floor is not loaded.
                if (!this.human.method_37908().method_22340(below)) continue;
                final class_2680 floor = this.human.method_37908().method_8320(below);
                // The spot needs solid ground, room for the body, and a clear sweep from here to it.
                if (!floor.method_26206(this.human.method_37908(), below, class_2350.field_11036)) continue;
                final class_243 move = candidate.method_1020(this.human.method_19538());
                final class_238 destination = this.human.method_5829();
                if (!this.human.method_37908().method_8587(this.human,
                        destination.method_997(move).method_1009(0.05D, 0.0D, 0.05D))) continue;
                if (this.human.method_37908().method_20812(this.human,
                        destination.method_18804(move).method_1011(0.01D)).iterator().hasNext()) continue;
                return candidate;
            }
        }
        return null;
    }

    private static double signedDistance(final class_243 position, final class_2338 door,
            final class_2350.class_2351 axis) {
        // Crossing is measured from the doorway centre rather than the near block edge.
        return axis == class_2350.class_2351.field_11048
                ? position.field_1352 - door.method_10263() - 0.5D
                : position.field_1350 - door.method_10260() - 0.5D;
    }

    @Nullable
    private static HooliganDoorwayTraffic traffic(final HooliganEntity human) {
        // Null for hooligans whose move control is a different type; they take no part in
        // coordination.
        return human.method_5962() instanceof HooliganMoveControl control
                ? control.doorwayTraffic : null;
    }

    private void clear() {
        this.ownedDoor = null;
        this.yieldingTo = null;
        this.waitingDoor = null;
        this.waitingPoint = null;
    }
}
