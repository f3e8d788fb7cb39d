/*
 * Turns the entity's flags and vertical motion into a named support gate, and only the ground flag
 * or a nearly still center contact counts as active foot support.
 */
package com.vallerel.common.client.render.entity;

/** Classifies whether ground support for the feet is active. */
final class DragonFootSupportRules {
    private DragonFootSupportRules() {}

    static String gate(boolean onGround, boolean centerContact, boolean poweredFlight,
            boolean noGravity, double verticalVelocity, double verticalDisplacement) {
        // Powered flight or no gravity is checked before any ground signal, so such an entity on
        // the ground still reports powered flight.
        if (poweredFlight || noGravity) return "powered_flight";
        if (onGround) return "ground_flag";
        if (!centerContact) return "no_center_contact";
        // Small vertical motion still counts as stationary.
        return Double.isFinite(verticalVelocity) && Double.isFinite(verticalDisplacement)
                && Math.abs(verticalVelocity) <= 0.025
                && Math.abs(verticalDisplacement) <= 0.025 ? "stationary_center_contact" : "vertical_motion";
    }

    static boolean active(String gate) {
        return gate.equals("ground_flag") || gate.equals("stationary_center_contact");
    }
}
