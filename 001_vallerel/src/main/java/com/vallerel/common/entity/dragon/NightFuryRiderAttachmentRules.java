/*
 * Supplies rider seat and first-person camera anchors for mounted dragons, using per-species
 * profiles copied from the shared DragonRiderAttachmentRules profiles when the class is
 * initialized. A profile's camera offset is rotated in one of two ways: about the vertical axis by
 * the dragon's yaw, or by the full body-to-world quaternion. The world anchor is that rotated
 * offset added to the dragon's root position. Overloads without a profile use the Night Fury
 * profile, and the stable seat accessors return its seat values directly.
 */
package com.vallerel.common.entity.dragon;

/** Mounted-rider seat and first-person camera anchors. */
@Deprecated(forRemoval = false)
public final class NightFuryRiderAttachmentRules {
    /** The dragon model is authored in 16-units-per-block space. */
    public static final double MODEL_UNITS_PER_BLOCK = 16.0D;

    /** Rider seat position in model units. */
    public static final double SEAT_X_MODEL_UNITS = 0.0D;
    public static final double SEAT_Y_MODEL_UNITS = 28.0D;
    public static final double SEAT_Z_MODEL_UNITS = -7.0D;
    public static final double FIRST_PERSON_ANCHOR_X = 0.0D;
    public static final double FIRST_PERSON_ANCHOR_Y = 2.3D;
    public static final double FIRST_PERSON_ANCHOR_Z = -0.2D;

    private NightFuryRiderAttachmentRules() {
    }

    /**
     * Returns the Night Fury profile's seat X, so a change to the shared profile shows up here
     * without editing this class.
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

    /**
     * Offset of the first-person anchor from the dragon's root position.
     */
    public record SeatOffset(double x, double y, double z) {
    }

    public record WorldAnchor(double x, double y, double z) {
    }

    /** Per-species rider seat and first-person camera offsets. */
    public record AttachmentProfile(double seatX,
                                   double seatY,
                                   double seatZ,
                                   double cameraX,
                                   double cameraY,
                                   double cameraZ) {
    }

    /** Night Fury camera offset rotated by the dragon's yaw. */
    public static SeatOffset firstPersonAnchorOffset(float dragonYawDegrees) {
        return firstPersonAnchorOffset(NIGHT_FURY, dragonYawDegrees);
    }

    /** Rotates the profile's camera offset about the vertical axis by the dragon's yaw. */
    public static SeatOffset firstPersonAnchorOffset(AttachmentProfile pProfile, float dragonYawDegrees) {
        // Both checks throw before any trigonometry, so a null profile or a NaN or infinite yaw
        // raises IllegalArgumentException instead of producing a NaN offset.
        if (pProfile == null) {
            throw new IllegalArgumentException("Camera-anchor profile is required");
        }
        if (!Float.isFinite(dragonYawDegrees)) {
            throw new IllegalArgumentException("Camera-anchor yaw must be finite");
        }
        // Negating the yaw sets the rotation direction. For a camera offset of (0, y, 1), yaw 0
        // leaves it unchanged. Yaw 90 gives cos 0 and sin -1, so x = -1 and z = 0.
        double angle = Math.toRadians(-dragonYawDegrees);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Only the horizontal components are rotated, so the camera height is passed through
        // unchanged.
        return new SeatOffset(
                pProfile.cameraX * cos + pProfile.cameraZ * sin,
                pProfile.cameraY,
                pProfile.cameraZ * cos - pProfile.cameraX * sin);
    }

    /** Rotates the profile's camera offset by the full body attitude. */
    public static SeatOffset firstPersonAnchorOffset(
            AttachmentProfile pProfile, FlightQuaternion pBodyToWorld) {
        if (pProfile == null || pBodyToWorld == null) {
            throw new IllegalArgumentException("Camera-anchor profile and attitude are required");
        }
        // Unlike the yaw overload, the whole offset is rotated, height included, so body pitch and
        // roll also move the camera vertically.
        FlightVector anchor = pBodyToWorld.rotate(new FlightVector(
                pProfile.cameraX, pProfile.cameraY, pProfile.cameraZ));
        return new SeatOffset(anchor.x(), anchor.y(), anchor.z());
    }

    public static SeatOffset firstPersonAnchorOffset(FlightQuaternion pBodyToWorld) {
        return firstPersonAnchorOffset(NIGHT_FURY, pBodyToWorld);
    }

    public static WorldAnchor firstPersonAnchor(double dragonX, double dragonY, double dragonZ, float dragonYawDegrees) {
        return firstPersonAnchor(NIGHT_FURY, dragonX, dragonY, dragonZ, dragonYawDegrees);
    }

    public static WorldAnchor firstPersonAnchor(AttachmentProfile pProfile,
                                               double dragonX, double dragonY, double dragonZ,
                                               FlightQuaternion pBodyToWorld) {
        // The position is checked first, so a bad coordinate fails before any offset work; the
        // offset call then checks the profile and attitude.
        if (!Double.isFinite(dragonX) || !Double.isFinite(dragonY) || !Double.isFinite(dragonZ)) {
            throw new IllegalArgumentException("Camera-anchor position must be finite");
        }
        SeatOffset offset = firstPersonAnchorOffset(pProfile, pBodyToWorld);
        return new WorldAnchor(dragonX + offset.x, dragonY + offset.y, dragonZ + offset.z);
    }

    public static WorldAnchor firstPersonAnchor(AttachmentProfile pProfile,
                                               double dragonX, double dragonY, double dragonZ,
                                               float dragonYawDegrees) {
        if (!Double.isFinite(dragonX) || !Double.isFinite(dragonY) || !Double.isFinite(dragonZ)) {
            throw new IllegalArgumentException("Camera-anchor position must be finite");
        }
        SeatOffset offset = firstPersonAnchorOffset(pProfile, dragonYawDegrees);
        return new WorldAnchor(dragonX + offset.x, dragonY + offset.y, dragonZ + offset.z);
    }

    /**
     * Copies the six seat and camera components one by one into this class's own record type.
     */
    private static AttachmentProfile fromShared(DragonRiderAttachmentRules.AttachmentProfile pProfile) {
        return new AttachmentProfile(pProfile.seatX(), pProfile.seatY(), pProfile.seatZ(),
                pProfile.cameraX(), pProfile.cameraY(), pProfile.cameraZ());
    }

    /**
     * These profiles are built once at class initialization, and the methods above read them only
     * when called, so declaring them last does not leave them null when used.
     */
    public static final AttachmentProfile NIGHT_FURY = fromShared(
            DragonRiderAttachmentRules.NIGHT_FURY);
    public static final AttachmentProfile DEADLY_NADDER = fromShared(
            DragonRiderAttachmentRules.DEADLY_NADDER);
    public static final AttachmentProfile GRONCKLE = fromShared(
            DragonRiderAttachmentRules.GRONCKLE);
}
