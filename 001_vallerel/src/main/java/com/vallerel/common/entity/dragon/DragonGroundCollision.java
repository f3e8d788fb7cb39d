/*
 * Resolves a grounded dragon's walking collision against a smaller "lower body": four rotated foot
 * boxes and a torso box, each clipped to the entity box. Upward motion still uses the full box.
 * The dragon-taking entry points first check applies; when it fails, clearHeading returns the
 * desired yaw unchanged and the overlap checks return false. collide resolves a movement axis by
 * axis against world shapes, and step and stepAtRise build step-up on top of it. The overlap
 * checks accept tiny cardinal nudges that shrink the full box's overlap with blocks it already
 * intrudes into, while keeping the lower body clear of every obstacle. Package-private overloads
 * take plain boxes, shapes and flags instead of a dragon.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.DoublePredicate;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;

/**
 * Ground collision for a dragon. Walking uses four foot boxes and a torso box, each clipped to
 * the entity box, instead of the full entity box.
 */
public final class DragonGroundCollision {
    /**
     * Torso half extents in body space, before width scaling: half width along the body's right
     * axis and half length along its forward axis.
     */
    private static final double TORSO_HALF_WIDTH = 0.625;
    private static final double TORSO_HALF_LENGTH = 1.25;
    /**
     * Suffixes of the contact locators. The order matters: indices 0 and 1 are the front feet and
     * get a 3.5/16 half length; the hind feet get 3.0/16.
     */
    private static final String[] FEET = {"front_left", "front_right", "hind_left", "hind_right"};

    private DragonGroundCollision() {}

    /** Chooses the furthest complete solid-free heading along the shortest turn. */
    public static float clearHeading(DragonEntity dragon, float desired) {
        if (!applies(dragon)) {
            return desired;
        }
        // Each sampled heading rebuilds the lower body at that yaw around the dragon's current
        // box. The heading counts as clear only if every part, shrunk by 1.0E-6, passes the
        // world's space check.
        return clearHeading(dragon.field_6283, desired, heading -> {
            for (class_238 part : lowerBody(dragon.method_5829(), heading,
                    dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
                    dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale())) {
                if (!dragon.method_37908().method_52569(dragon, part.method_1011(1.0E-6D))) {
                    return false;
                }
            }
            return true;
        });
    }

    static float clearHeading(float currentYaw, float desired, DoublePredicate clearAtHeading) {
        // Samples one heading per degree of turn, rounded up, with at least one. Example: yaw 10
        // and turn 2.5 give 3 samples at 10.833, 11.667 and 12.5.
        float turn = NightFuryMountedLook.wrap(desired - currentYaw);
        int samples = Math.max(1, (int) Math.ceil(Math.abs(turn)));
        float clear = currentYaw;
        for (int index = 1; index <= samples; index++) {
            float heading = currentYaw + turn * index / samples;
            // Stops at the first blocked sample, so a clear heading beyond it is never reached. If
            // the first sample is blocked, the current yaw comes back.
            if (!clearAtHeading.test(heading)) {
                return clear;
            }
            clear = heading;
        }
        return clear;
    }

    public static boolean applies(class_1297 pEntity) {
        // Every condition must hold. This covers only the DRAGON entity type, and never mounted
        // flight or any of the other negated states.
        return pEntity instanceof DragonEntity dragon && dragon.method_5864() == BDAEntities.DRAGON.get()
            && !dragon.field_5960 && !dragon.isMountedFlightActive() && !dragon.method_5740()
            && !dragon.method_5869() && !dragon.method_5771();
    }

    /**
     * Accepts a small horizontal step that the lower body can take without touching any obstacle,
     * that grows no obstacle overlap of the full body and shrinks at least one.
     */
    public static boolean canReleaseOuterOverlap(DragonEntity dragon, class_243 step) {
        if (!applies(dragon)) {
            return false;
        }
        class_238 body = dragon.method_5829();
        // The colliders are gathered over the box swept by the step. The world's entity and fluid
        // queries over the same swept box become the entitiesClear and dry flags.
        class_238 swept = body.method_18804(step);
        List<class_265> colliders = new ArrayList<>();
        dragon.method_37908().method_20812(dragon, swept).forEach(colliders::add);
        return canReleaseOuterOverlap(body, lowerBody(body, dragon.field_6283,
                dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
                dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale()),
                colliders, step, dragon.method_37908().method_20743(dragon, swept).isEmpty(),
                !dragon.method_37908().method_22345(swept));
    }

    static boolean canReleaseOuterOverlap(class_238 body, List<class_238> occupied, List<class_265> colliders,
            class_243 step, boolean entitiesClear, boolean dry) {
        // Accepts only finite, horizontal steps (y within 1.0E-9) whose squared length stays under
        // the cap. A 0.12 cardinal step has a squared length of 0.0144 and passes.
        if (!entitiesClear || !dry || !Double.isFinite(step.method_1027())
                || Math.abs(step.field_1351) > 1.0E-9D || step.method_1027() > 0.014400240000999999D) {
            return false;
        }
        // The lower body must be able to take the whole step. Any shortening by collide beyond
        // 1.0E-12 squared rejects the step.
        if (collide(step, body, occupied, colliders).method_1025(step) > 1.0E-12D) {
            return false;
        }
        class_238 end = body.method_997(step);
        boolean reduced = false;
        for (class_265 shape : colliders) {
            for (class_238 obstacle : shape.method_1090()) {
                for (class_238 part : occupied) {
                    // A part's swept path that even touches an obstacle rejects the step, although
                    // collide allowed it.
                    if (part.method_18804(step).method_1011(1.0E-6D).method_994(obstacle)) {
                        return false;
                    }
                }
                // Only the start and end positions are compared here, unlike the plateau check. A
                // zero step passes the guards but never sets reduced, so it returns false.
                double before = overlapVolume(body, obstacle);
                double after = overlapVolume(end, obstacle);
                if (after > before + 1.0E-9D) {
                    return false;
                }
                // Any one obstacle shrinking by more than 1.0E-9 is enough to accept the step,
                // provided none grew.
                reduced |= after < before - 1.0E-9D;
            }
        }
        return reduced;
    }

    /**
     * Tries two and three times a small cardinal step. A multiple is accepted when the lower body
     * touches no obstacle, no obstacle overlap grows along the way and at least one shrinks.
     */
    public static boolean canTraverseOuterOverlapPlateau(DragonEntity dragon, class_243 step) {
        if (!applies(dragon)) {
            return false;
        }
        class_238 body = dragon.method_5829();
        // The corridor spans three steps, the largest multiple tried, so the colliders cover both
        // the double and the triple segment.
        class_238 corridor = body.method_18804(step.method_1021(3.0D));
        if (!DragonBodyPassage.loaded(dragon, corridor)) {
            return false;
        }
        List<class_265> colliders = new ArrayList<>();
        dragon.method_37908().method_20812(dragon, corridor).forEach(colliders::add);
        return canTraverseOuterOverlapPlateau(body, lowerBody(body, dragon.field_6283,
                dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
                dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale()), colliders, step,
                dragon.method_37908().method_20743(dragon, corridor).isEmpty(),
                !dragon.method_37908().method_22345(corridor));
    }

    static boolean canTraverseOuterOverlapPlateau(class_238 body, List<class_238> occupied, List<class_265> colliders,
            class_243 step, boolean entitiesClear, boolean dry) {
        // Unlike canReleaseOuterOverlap, this check rejects a zero step and any step that moves on
        // both x and z. For example, (0.12, 0, 0.05) fails.
        if (!entitiesClear || !dry || !Double.isFinite(step.method_1027())
                || Math.abs(step.field_1351) > 1.0E-9D || step.method_1027() < 1.0E-12D
                || step.method_1027() > 0.014400240000999999D
                || Math.abs(step.field_1352) > 1.0E-9D && Math.abs(step.field_1350) > 1.0E-9D) {
            return false;
        }
        // The double step is tried before the triple step, and the first multiple that passes
        // wins. The single step itself is not tried here.
        for (int count = 2; count <= 3; count++) {
            class_243 segment = step.method_1021(count);
            // A blocked multiple moves on to the next count instead of failing the whole check.
            if (collide(segment, body, occupied, colliders).method_1025(segment) > 1.0E-12D) {
                continue;
            }
            boolean clear = true;
            boolean reduced = false;
            for (class_265 shape : colliders) {
                for (class_238 obstacle : shape.method_1090()) {
                    for (class_238 part : occupied) {
                        if (part.method_18804(segment).method_1011(1.0E-6D).method_994(obstacle)) {
                            clear = false;
                        }
                    }
                    // Checks every breakpoint along the segment, because an overlap can grow
                    // midway and still end smaller.
                    if (!overlapNeverIncreases(body, obstacle, segment)) {
                        clear = false;
                    }
                    reduced |= overlapVolume(body.method_997(segment), obstacle)
                            < overlapVolume(body, obstacle) - 1.0E-9D;
                }
            }
            if (clear && reduced) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overlap length along the travel axis is piecewise linear in the travel fraction, bending
     * only where a body face crosses an obstacle edge. Testing the fractions 0, 1 and those
     * crossings in order is therefore enough. Example: body x 0..2, obstacle x 2.1..3, travel 0.3.
     * The only crossing inside (0, 1) is 0.333, and the overlap goes 0, 0, 0.2, so the method
     * returns false.
     */
    private static boolean overlapNeverIncreases(class_238 body, class_238 obstacle, class_243 segment) {
        // The caller's guards leave exactly one nonzero axis, so a zero x movement means z.
        boolean xAxis = Math.abs(segment.field_1352) > 1.0E-9D;
        double travel = xAxis ? segment.field_1352 : segment.field_1350;
        double low = xAxis ? body.field_1323 : body.field_1321;
        double high = xAxis ? body.field_1320 : body.field_1324;
        double obstacleLow = xAxis ? obstacle.field_1323 : obstacle.field_1321;
        double obstacleHigh = xAxis ? obstacle.field_1320 : obstacle.field_1324;
        // The TreeSet sorts the fractions ascending and drops duplicate crossings.
        TreeSet<Double> fractions = new TreeSet<>();
        fractions.add(0.0D);
        fractions.add(1.0D);
        for (double edge : new double[] {obstacleLow, obstacleHigh}) {
            for (double face : new double[] {low, high}) {
                double fraction = (edge - face) / travel;
                if (fraction > 0.0D && fraction < 1.0D) {
                    fractions.add(fraction);
                }
            }
        }
        double previous = overlapVolume(body, obstacle);
        for (double fraction : fractions) {
            double volume = overlapVolume(body.method_997(segment.method_1021(fraction)), obstacle);
            if (volume > previous + 1.0E-9D) {
                return false;
            }
            previous = volume;
        }
        return true;
    }

    private static double overlapVolume(class_238 body, class_238 obstacle) {
        // Multiplies the clamped overlap length on each axis. A gap or merely touching faces on
        // any axis give 0.
        return Math.max(0.0D, Math.min(body.field_1320, obstacle.field_1320) - Math.max(body.field_1323, obstacle.field_1323))
                * Math.max(0.0D, Math.min(body.field_1325, obstacle.field_1325) - Math.max(body.field_1322, obstacle.field_1322))
                * Math.max(0.0D, Math.min(body.field_1324, obstacle.field_1324) - Math.max(body.field_1321, obstacle.field_1321));
    }

    /**
     * Converts a blocked two-axis correction into a clear cardinal axis, larger axis first.
     * Returns null when neither axis is clear.
     */
    public static class_243 rimRecoveryStep(class_243 desired, Predicate<class_243> clear) {
        if (clear.test(desired)) {
            return desired;
        }
        // A single-axis desired step has no split left to try, so a blocked one yields null.
        if (Math.abs(desired.field_1352) < 1.0E-9D || Math.abs(desired.field_1350) < 1.0E-9D) {
            return null;
        }
        class_243 x = new class_243(desired.field_1352, 0.0D, 0.0D);
        class_243 z = new class_243(0.0D, 0.0D, desired.field_1350);
        // The larger magnitude is tried first, and equal magnitudes try z first. Example: (0.3, 0,
        // -0.1) tries (0.3, 0, 0) and then (0, 0, -0.1). Any y component is dropped from both
        // split steps.
        class_243 first = Math.abs(desired.field_1352) > Math.abs(desired.field_1350) ? x : z;
        class_243 second = first == x ? z : x;
        if (clear.test(first)) {
            return first;
        }
        return clear.test(second) ? second : null;
    }

    /**
     * Tries the four cardinal 0.12-block steps, most aligned with the preferred direction first,
     * and returns the first that releases the overlap, or null.
     */
    public static class_243 outerOverlapRecoveryStep(class_243 preferred, Predicate<class_243> releasesOverlap) {
        // The finite check covers the full length, but a vector with no horizontal length also
        // returns null.
        if (!Double.isFinite(preferred.method_1027()) || preferred.method_37268() < 1.0E-12D) {
            return null;
        }
        List<class_243> candidates = new ArrayList<>(List.of(new class_243(0.12D, 0.0D, 0.0D),
                new class_243(-0.12D, 0.0D, 0.0D), new class_243(0.0D, 0.0D, 0.12D),
                new class_243(0.0D, 0.0D, -0.12D)));
        // Sorted by dot product, highest first; ties keep the listed order. Example: preferred
        // (-1, 0, 0.5) orders the candidates -x, +z, -z, +x.
        candidates.sort(Comparator.<class_243>comparingDouble(step -> step.method_1026(preferred)).reversed());
        for (class_243 candidate : candidates) {
            if (releasesOverlap.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the four foot boxes and a torso box, each clipped to the body box and spanning its
     * full height, or the body box alone when no foot box remains.
     */
    public static List<class_238> lowerBody(class_238 pBody, double pHeading, double pWidthScale, double pHeightScale) {
        // Rejects a null body, non-finite values and non-positive scales by throwing instead of
        // returning a fallback.
        if (pBody == null || !Double.isFinite(pHeading) || !Double.isFinite(pWidthScale)
                || !Double.isFinite(pHeightScale) || pWidthScale <= 0.0D || pHeightScale <= 0.0D) {
            throw new IllegalArgumentException("Finite body and positive anatomical scale required");
        }
        FlightQuaternion body = FlightQuaternion.fromHeadingDegrees(pHeading);
        double centerX = (pBody.field_1323 + pBody.field_1320) * 0.5D;
        double centerZ = (pBody.field_1321 + pBody.field_1324) * 0.5D;
        List<class_238> result = new ArrayList<>(5);
        for (int index = 0; index < FEET.length; index++) {
            // The foot offsets come from the NIGHT_FURY contact locators, scaled by width, rotated
            // by the heading and added to the body's horizontal center.
            FlightVector offset = body.rotate(DragonRigAssets.locatorBodyOffset(
                    DragonRigAssets.Species.NIGHT_FURY, "locator_contact_" + FEET[index])
                    .scale(pWidthScale));
            double halfX = 5.0D / 32.0D * pWidthScale;
            double halfZ = (index < 2 ? 3.5D : 3.0D) / 16.0D * pWidthScale;
            // Projects the rotated foot rectangle onto the world axes to get an axis-aligned half
            // extent. When right lies along world x and forward along z, extentX = halfX = 0.15625
            // at scale 1, and extentZ = 0.21875 for a front foot.
            double extentX = Math.abs(body.right().x()) * halfX
                    + Math.abs(body.forward().x()) * halfZ;
            double extentZ = Math.abs(body.right().z()) * halfX
                    + Math.abs(body.forward().z()) * halfZ;
            double x = centerX + offset.x();
            double z = centerZ + offset.z();
            // Clips each foot to the body box. A foot lying fully outside the body, or a flat
            // body, drops out instead of producing an inverted box.
            double minX = Math.max(pBody.field_1323, x - extentX);
            double maxX = Math.min(pBody.field_1320, x + extentX);
            double minZ = Math.max(pBody.field_1321, z - extentZ);
            double maxZ = Math.min(pBody.field_1324, z + extentZ);
            if (minX < maxX && minZ < maxZ && pBody.field_1325 > pBody.field_1322) {
                result.add(new class_238(minX, pBody.field_1322, minZ, maxX, pBody.field_1325, maxZ));
            }
        }
        // Without any foot box, the torso is not added either, and the whole body box is used.
        if (result.isEmpty()) {
            return List.of(pBody);
        }
        // The torso uses the same rotated-rectangle projection and clipping, and spans the body's
        // full height.
        double torsoX = (Math.abs(body.right().x()) * TORSO_HALF_WIDTH
                + Math.abs(body.forward().x()) * TORSO_HALF_LENGTH) * pWidthScale;
        double torsoZ = (Math.abs(body.right().z()) * TORSO_HALF_WIDTH
                + Math.abs(body.forward().z()) * TORSO_HALF_LENGTH) * pWidthScale;
        result.add(new class_238(Math.max(pBody.field_1323, centerX - torsoX), pBody.field_1322,
                Math.max(pBody.field_1321, centerZ - torsoZ), Math.min(pBody.field_1320, centerX + torsoX),
                pBody.field_1325, Math.min(pBody.field_1324, centerZ + torsoZ)));
        return List.copyOf(result);
    }

    /**
     * Keeps only the parts that intersect pQuery and returns each one cut down to that
     * intersection. The result is empty when none meet it.
     */
    public static List<class_238> vehicleValidationParts(class_238 pBody, class_238 pQuery, double pHeading,
                                                         double pWidthScale, double pHeightScale) {
        List<class_238> result = new ArrayList<>(5);
        for (class_238 part : lowerBody(pBody, pHeading, pWidthScale, pHeightScale)) {
            if (part.method_994(pQuery)) {
                result.add(part.method_999(pQuery));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Vanilla axis ordering. Downward motion is checked against the lower body only, upward motion
     * against the full body, and horizontal motion against both.
     */
    public static class_243 collide(class_243 pMovement, class_238 pBody, List<class_238> pLowerBody,
                                    List<class_265> pShapes) {
        double y = pMovement.field_1351;
        // Descending motion is clipped by each lower-body part in turn. Each call starts from the
        // already reduced y, so the result is the smallest allowed drop.
        if (y < 0.0D) {
            for (class_238 part : pLowerBody) {
                y = class_259.method_1085(class_2350.class_2351.field_11052, part, pShapes, y);
            }
        } else if (y > 0.0D) {
            y = class_259.method_1085(class_2350.class_2351.field_11052, pBody, pShapes, y);
        }
        class_238 moved = pBody.method_989(0.0D, y, 0.0D);
        double x = pMovement.field_1352;
        double z = pMovement.field_1350;
        // The larger horizontal axis is resolved first; equal magnitudes resolve x first. Each
        // horizontal axis is clipped by the full box and then by every lower part.
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0D) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, moved, pShapes, z);
            for (class_238 part : pLowerBody) {
                // Each part is moved by the settled y, so it is tested at the height the body
                // actually reached.
                z = class_259.method_1085(class_2350.class_2351.field_11051, part.method_989(0.0D, y, 0.0D), pShapes, z);
            }
            moved = moved.method_989(0.0D, 0.0D, z);
        }
        if (x != 0.0D) {
            x = class_259.method_1085(class_2350.class_2351.field_11048, moved, pShapes, x);
            for (class_238 part : pLowerBody) {
                // The parts carry the settled y, plus z when z was resolved first, so x is tested
                // from the position already reached.
                x = class_259.method_1085(class_2350.class_2351.field_11048, part.method_989(0.0D, y, zFirst ? z : 0.0D),
                        pShapes, x);
            }
            // The moved box only needs x when z still follows. In the z-first order it is not read
            // again.
            if (!zFirst) {
                moved = moved.method_989(x, 0.0D, 0.0D);
            }
        }
        if (!zFirst && z != 0.0D) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, moved, pShapes, z);
            for (class_238 part : pLowerBody) {
                // The parts are offset by the settled x and y before z is resolved last.
                z = class_259.method_1085(class_2350.class_2351.field_11051, part.method_989(x, y, 0.0D), pShapes, z);
            }
        }
        return new class_243(x, y, z);
    }

    /**
     * Tries each obstacle top within reach of the corridor, plus the maximum rise, and keeps the
     * step that moves furthest horizontally, or direct when none beats it.
     */
    public static class_243 step(class_243 movement, class_238 body, List<class_238> lower,
                                 List<class_265> shapes, double maximumRise, class_243 direct) {
        TreeSet<Double> rises = new TreeSet<>();
        // The corridor is the body extended by the horizontal movement. Only obstacles overlapping
        // it horizontally offer candidate rises.
        class_238 corridor = body.method_1012(movement.field_1352, 0.0D, movement.field_1350);
        for (class_265 shape : shapes) {
            for (class_238 obstacle : shape.method_1090()) {
                double rise = obstacle.field_1325 - body.field_1322;
                // A rise is the obstacle's top measured from the body's bottom. Example: body minY
                // 64, tops at 64.5 and 65.2, maximumRise 0.6 give rises {0.5, 0.6}, while 1.2 is
                // excluded.
                if (rise > 1.0E-7D && rise <= maximumRise && obstacle.field_1320 > corridor.field_1323
                        && obstacle.field_1323 < corridor.field_1320 && obstacle.field_1324 > corridor.field_1321
                        && obstacle.field_1321 < corridor.field_1324) {
                    rises.add(rise);
                }
            }
        }
        rises.add(maximumRise);
        class_243 best = direct;
        for (double rise : rises) {
            class_243 candidate = stepAtRise(movement, body, lower, shapes, rise, direct);
            // A candidate must beat the best horizontal squared length by more than 1.0E-10. On a
            // tie, the lower rise tried earlier is kept.
            if (candidate.method_37268() > best.method_37268() + 1.0E-10D) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Raises by one height, moves horizontally, then settles the lower body back down; returns
     * direct when this gains nothing or finds no support.
     */
    private static class_243 stepAtRise(class_243 movement, class_238 body, List<class_238> lower,
                                        List<class_265> shapes, double maximumRise, class_243 direct) {
        // Rising uses collide's upward branch against the full body. A ceiling that allows no rise
        // returns direct.
        class_243 rise = collide(new class_243(0.0D, maximumRise, 0.0D), body, lower, shapes);
        if (rise.field_1351 <= 0.0D) {
            return direct;
        }
        class_238 raised = body.method_989(0.0D, rise.field_1351, 0.0D);
        List<class_238> raisedLower = lower.stream().map(part -> part.method_989(0.0D, rise.field_1351, 0.0D)).toList();
        class_243 forward = collide(new class_243(movement.field_1352, 0.0D, movement.field_1350), raised, raisedLower, shapes);
        // Climbing is only worth it if the raised horizontal move goes further than the unraised
        // one.
        if (forward.method_37268() <= direct.method_37268() + 1.0E-10D) {
            return direct;
        }
        class_243 offset = new class_243(forward.field_1352, rise.field_1351, forward.field_1350);
        // Tries to drop by the rise plus any downward movement. Example: movement y -0.08 and rise
        // 0.5 give -0.58. A zero or upward result means there is nothing to settle, so direct is
        // returned.
        double downward = movement.field_1351 - rise.field_1351;
        if (downward >= 0.0D) {
            return direct;
        }
        double settle = downward;
        for (class_238 part : lower) {
            // Each lower part is placed at the stepped offset and clips the drop, so the deepest
            // support found wins.
            settle = class_259.method_1085(class_2350.class_2351.field_11052, part.method_997(offset), shapes, settle);
        }
        // An unchanged settle means no part found support within the drop, so the step is
        // abandoned.
        return settle == downward ? direct : offset.method_1031(0.0D, settle, 0.0D);
    }

}
