package com.vallerel.common.entity.dragon;

/** Evaluates center-plus-ring ground support over a 5x5 contact grid. */
public final class DragonGroundSupport {
    private DragonGroundSupport() {
    }

    /** True when there is horizontal input, an active ground route or integrated motion. */
    public static boolean hasDirectedGroundMotion(double horizontalInputSquared,
                                                  boolean groundRouteActive,
                                                  boolean integratedFaceFollowing) {
        // A non-finite input is treated as directed motion, so a corrupt value never reads as
        // standing still.
        return !Double.isFinite(horizontalInputSquared)
                || horizontalInputSquared > 1.0E-8
                || groundRouteActive
                || integratedFaceFollowing;
    }

    /**
     * Requires exactly 25 contacts in row-major 5x5 order, index = x * 5 + z, with index 12 as the
     * center.
     */
    public static Snapshot measure(boolean[] contacts) {
        if (contacts == null || contacts.length != 25) {
            throw new IllegalArgumentException("25 contacts required");
        }
        int supported = 0;
        double descentX = 0;
        double descentZ = 0;
        for (int index = 0; index < 25; index++) {
            if (contacts[index]) {
                supported++;
                continue;
            }
            // Each unsupported contact pulls the descent vector toward its offset from the center,
            // so the result points toward the missing side; cells on opposite sides cancel out.
            descentX += index / 5 - 2;
            descentZ += index % 5 - 2;
        }
        // Full support or symmetric gaps give zero length, and the direction is then reported as
        // 0, 0 rather than divided by zero.
        double length = Math.hypot(descentX, descentZ);
        return new Snapshot(contacts[12], supported, length > 0 ? descentX / length : 0,
                length > 0 ? descentZ / length : 0);
    }

    public record Snapshot(boolean centerSupported,
                           int supportedContacts,
                           double descentX,
                           double descentZ) {
        /** Requires the center and at least 15 of the 25 contacts to be supported. */
        public boolean stable() {
            return centerSupported && supportedContacts >= 15;
        }

        /**
         * True when only ring contacts touch ground, for example a body hanging over a ledge.
         */
        public boolean edgeOnly() {
            return !centerSupported && supportedContacts > 0;
        }

        /** Touchdown needs a downward collision, no upward request and a supported center. */
        public boolean touchdown(boolean movementY, double requestedY) {
            return movementY
                    && requestedY <= 0
                    && centerSupported;
        }
    }
}
