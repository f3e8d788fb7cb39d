/*
 * Holds the plain-number checks shared by the settlement goals. Radii are compared squared, so no
 * square roots are taken, and the sheep checks reject non-finite distances, so such a distance
 * neither triggers a return nor counts as settled.
 */
package com.vallerel.common.entity.animal;

final class SettlementAnimalRules {
    static final int BIRD_HOME_RADIUS = 28;
    static final int SHEEP_HOME_RADIUS = 12;
    /**
     * Evaluates to 9: a sheep farther than 9 blocks is sent back, but it only counts as settled
     * within 4, which leaves a band in between.
     */
    static final int SHEEP_RETURN_DISTANCE = SHEEP_HOME_RADIUS - 3;
    static final int SHEEP_SETTLED_DISTANCE = 4;

    private SettlementAnimalRules() {
    }

    static boolean isSettlementBirdRole(SettlementAnimalRole role) {
        return role == SettlementAnimalRole.SEAGULL || role == SettlementAnimalRole.CROW;
    }

    static boolean isWithinHorizontalRadius(double x, double z, int centerX, int centerZ, double radius) {
        // Measures from the middle of the center cell, so x 10.5 against centerX 10 gives deltaX
        // 0.
        double deltaX = x - (centerX + 0.5D);
        double deltaZ = z - (centerZ + 0.5D);
        return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
    }

    static boolean isOutdoorCandidate(
            boolean chunkLoaded,
            boolean insideWorldBorder,
            boolean canSeeSky,
            boolean feetAreEmptySky,
            boolean headAreEmptySky
    ) {
        return chunkLoaded && insideWorldBorder && canSeeSky && feetAreEmptySky && headAreEmptySky;
    }

    static boolean shouldReturnSheep(double horizontalDistanceSquared) {
        return Double.isFinite(horizontalDistanceSquared)
                && horizontalDistanceSquared > SHEEP_RETURN_DISTANCE * SHEEP_RETURN_DISTANCE;
    }

    static boolean sheepHasSettled(double horizontalDistanceSquared) {
        return Double.isFinite(horizontalDistanceSquared)
                && horizontalDistanceSquared <= SHEEP_SETTLED_DISTANCE * SHEEP_SETTLED_DISTANCE;
    }

    static boolean isStartlingThreat(ThreatKind kind, double distanceSquared) {
        if (kind == null || !Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
            return false;
        }

        // The switch covers every ThreatKind, so no default is needed; for example, a sprinting
        // player at squared distance 20 counts, because 4.5 squared is 20.25.
        double radius = switch (kind) {
            case HOSTILE_MOB -> 8.0D;
            case DRAGON -> 10.0D;
            case EXPLOSIVE -> 12.0D;
            case FAST_PROJECTILE -> 6.0D;
            case SPRINTING_PLAYER -> 4.5D;
        };
        return distanceSquared <= radius * radius;
    }

    enum ThreatKind {
        HOSTILE_MOB,
        DRAGON,
        EXPLOSIVE,
        FAST_PROJECTILE,
        SPRINTING_PLAYER
    }
}
