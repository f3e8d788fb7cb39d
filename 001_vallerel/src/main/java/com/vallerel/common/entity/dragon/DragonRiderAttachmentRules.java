/*
 * Builds rider seat and first-person eye positions for each species from the locator_seat offset
 * in its rig manifest. It then turns a profile's camera point into a world position by rotating it
 * with the dragon's yaw or with a full attitude quaternion. The profiles are built in static
 * initializers, so loading this class reads manifests through DragonRigAssets and fails if a
 * locator or component is invalid. Overloads without a profile, and null profiles, use NIGHT_FURY.
 * The records validate on construction, so each returned offset and anchor is finite.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;

/** Rider seat and first-person camera geometry derived from authored rig locators. */
public final class DragonRiderAttachmentRules {
    /**
     * This divisor turns model units into blocks: 28 units is 1.75 blocks and -7 units is -0.4375.
     */
    public static final double MODEL_UNITS_PER_BLOCK = 16.0;
    /** Model locator translations are recorded in Blockbench's 16-pixel-per-block units. */
    public static final double SEAT_X_MODEL_UNITS = 0.0;
    public static final double SEAT_Y_MODEL_UNITS = 28.0;
    public static final double SEAT_Z_MODEL_UNITS = -7.0;
    /** The first-person anchor is body-relative; animation motion must not move the viewpoint. */
    public static final double FIRST_PERSON_ANCHOR_X = 0.0;
    public static final double FIRST_PERSON_ANCHOR_Y = 2.3;
    public static final double FIRST_PERSON_ANCHOR_Z = -0.2;
    /**
     * Shared eye rise above the seat for Deadly Nadder and Gronckle; their forward offsets are
     * given inline.
     */
    private static final double RIDER_CAMERA_RISE = 0.87;
    /**
     * Absolute bound on each local component, checked by AttachmentProfile. A seat or camera more
     * than 16 blocks from the body origin fails construction.
     */
    private static final double MAXIMUM_LOCAL_COMPONENT = 16.0;

    /**
     * Night Fury offsets are relative to the seat: eye height 2.3 - 1.75 = 0.55 and forward
     * -0.2 - (-0.4375) = 0.2375.
     */
    public static final AttachmentProfile NIGHT_FURY = fromAuthoredLocator(
            DragonRigAssets.Species.NIGHT_FURY,
            FIRST_PERSON_ANCHOR_Y
                    - SEAT_Y_MODEL_UNITS / MODEL_UNITS_PER_BLOCK,
            FIRST_PERSON_ANCHOR_Z - SEAT_Z_MODEL_UNITS / MODEL_UNITS_PER_BLOCK);
    /**
     * The eye sits RIDER_CAMERA_RISE above the seat and 1.375 blocks ahead of it along local Z.
     */
    public static final AttachmentProfile DEADLY_NADDER = fromAuthoredLocator(
            DragonRigAssets.Species.DEADLY_NADDER, RIDER_CAMERA_RISE, 1.375);
    public static final AttachmentProfile GRONCKLE = fromAuthoredLocator(
            DragonRigAssets.Species.GRONCKLE, RIDER_CAMERA_RISE, 0.37);

    private DragonRiderAttachmentRules() {
    }

    /**
     * Camera X copies seat X, while eye height and forward offset are added to seat Y and Z, so
     * the camera stays directly above and ahead of the seat. The result must pass
     * AttachmentProfile's range and non-negative-height checks.
     */
    private static AttachmentProfile fromAuthoredLocator(
            DragonRigAssets.Species species,
            double eyeHeight,
            double eyeForward
    ) {
        FlightVector seat = DragonRigAssets.locatorBodyOffset(species, "locator_seat");
        return new AttachmentProfile(
                seat.x(),
                seat.y(),
                seat.z(),
                seat.x(),
                seat.y() + eyeHeight,
                seat.z() + eyeForward);
    }
    /**
     * These three accessors always return Night Fury seat values, whatever the species.
     */
    public static double stableSeatX() {
        return NIGHT_FURY.seatX();
    }
    public static double stableSeatHeight() {
        return NIGHT_FURY.seatY();
    }
    public static double stableSeatZ() {
        return NIGHT_FURY.seatZ();
    }

    /** Returns the candidate, or the fallback when the candidate is missing. */
    public static AttachmentProfile validatedOrFallback(
            AttachmentProfile candidate,
            AttachmentProfile fallback
    ) {
        // The fallback is checked for null only when the candidate is null.
        return candidate == null ? Objects.requireNonNull(fallback, "pFallback") : candidate;
    }

    /** Rotates the body-local Night Fury camera anchor about the dragon's vertical axis. */
    public static SeatOffset firstPersonAnchorOffset(float dragonYawDegrees) {
        return firstPersonAnchorOffset(NIGHT_FURY, dragonYawDegrees);
    }

    /** Rotates a profile's stable camera anchor about the dragon's vertical axis. */
    public static SeatOffset firstPersonAnchorOffset(AttachmentProfile profile, float dragonYawDegrees) {
        AttachmentProfile safeProfile = validatedOrFallback(profile, NIGHT_FURY);
        if (!Float.isFinite(dragonYawDegrees)) {
            throw new IllegalArgumentException("Camera-anchor yaw must be finite");
        }
        double noseX = safeProfile.cameraX();
        double noseZ = safeProfile.cameraZ();
        // This rotates (x, z) by the negated yaw. At yaw 90, anchor (0, y, 0.5) gives cos 0 and
        // sin -1, so x = -0.5 and z = 0. That matches Minecraft's forward vector (-1, 0) at 90
        // degrees. Y is left unchanged.
        double yawRadians = Math.toRadians(-dragonYawDegrees);
        double cos = Math.cos(yawRadians);
        double sin = Math.sin(yawRadians);
        return new SeatOffset(
                noseX * cos + noseZ * sin,
                safeProfile.cameraY(),
                noseZ * cos - noseX * sin);
    }

    /** Rotates the stable camera anchor through the dragon's full body attitude. */
    public static SeatOffset firstPersonAnchorOffset(
            AttachmentProfile profile,
            FlightQuaternion bodyToWorld
    ) {
        AttachmentProfile safeProfile = validatedOrFallback(profile, NIGHT_FURY);
        // Unlike the profile, a missing attitude throws instead of falling back.
        if (bodyToWorld == null) {
            throw new IllegalArgumentException("Camera attitude is required");
        }
        // The full attitude applies pitch and roll as well as yaw, so the camera height can change
        // here, unlike in the yaw-only overload.
        FlightVector rotated = bodyToWorld.rotate(new FlightVector(
                safeProfile.cameraX(), safeProfile.cameraY(), safeProfile.cameraZ()));
        return new SeatOffset(rotated.x(), rotated.y(), rotated.z());
    }

    /** Rotates the Night Fury camera anchor through the dragon's full body attitude. */
    public static SeatOffset firstPersonAnchorOffset(FlightQuaternion bodyToWorld) {
        return firstPersonAnchorOffset(NIGHT_FURY, bodyToWorld);
    }

    /** World-space eye position for the stable first-person camera anchor. */
    public static WorldAnchor firstPersonAnchor(
            double dragonX,
            double dragonY,
            double dragonZ,
            float dragonYawDegrees
    ) {
        return firstPersonAnchor(NIGHT_FURY, dragonX, dragonY, dragonZ, dragonYawDegrees);
    }

    /** World-space eye position for a profile's stable first-person camera anchor. */
    public static WorldAnchor firstPersonAnchor(
            AttachmentProfile profile,
            double dragonX,
            double dragonY,
            double dragonZ,
            FlightQuaternion bodyToWorld
    ) {
        // Position is checked before the offset is built, so bad coordinates fail with the
        // position message.
        requireFinitePosition(dragonX, dragonY, dragonZ);
        SeatOffset offset = firstPersonAnchorOffset(profile, bodyToWorld);
        return new WorldAnchor(
                dragonX + offset.x(), dragonY + offset.y(), dragonZ + offset.z());
    }

    /** World-space eye position for a profile's stable first-person camera anchor. */
    public static WorldAnchor firstPersonAnchor(
            AttachmentProfile profile,
            double dragonX,
            double dragonY,
            double dragonZ,
            float dragonYawDegrees
    ) {
        requireFinitePosition(dragonX, dragonY, dragonZ);
        SeatOffset offset = firstPersonAnchorOffset(profile, dragonYawDegrees);
        return new WorldAnchor(
                dragonX + offset.x(), dragonY + offset.y(), dragonZ + offset.z());
    }

    private static void requireFinitePosition(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Camera-anchor position must be finite");
        }
    }

    /** Player seat and eye geometry in the dragon's neutral local space. */
    public record AttachmentProfile(
            double seatX,
            double seatY,
            double seatZ,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        /**
         * The compact constructor runs for every profile, including the static species profiles,
         * so each instance is finite, within ±16 and has non-negative heights.
         */
        public AttachmentProfile {
            requireSafeComponent(seatX, "seatX");
            requireSafeComponent(seatY, "seatY");
            requireSafeComponent(seatZ, "seatZ");
            requireSafeComponent(cameraX, "cameraX");
            requireSafeComponent(cameraY, "cameraY");
            requireSafeComponent(cameraZ, "cameraZ");
            // Heights are measured up from the body origin, and a seat or eye below it is
            // rejected.
            if (seatY < 0.0 || cameraY < 0.0) {
                throw new IllegalArgumentException(
                        "Dragon rider seat and camera heights cannot be negative");
            }
        }

        private static void requireSafeComponent(double value, String name) {
            if (!Double.isFinite(value) || Math.abs(value) > MAXIMUM_LOCAL_COMPONENT) {
                throw new IllegalArgumentException(
                        name + " must be finite and within conservative dragon geometry");
            }
        }
    }

    public record SeatOffset(double x, double y, double z) {
        public SeatOffset {
            // Any non-finite component throws here, so an offset handed to callers is always
            // finite.
            requireFinitePosition(x, y, z);
        }
    }

    public record WorldAnchor(double x, double y, double z) {
        public WorldAnchor {
            // The same check guards world anchors, so adding a finite offset that overflows to
            // infinity is caught.
            requireFinitePosition(x, y, z);
        }
    }
}
