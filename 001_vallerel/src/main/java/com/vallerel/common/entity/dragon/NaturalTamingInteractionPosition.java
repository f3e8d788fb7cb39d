package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

/** Geometry helpers for placing a dragon relative to the player and offered food. */
public final class NaturalTamingInteractionPosition {
    private static final double FOOD_HORIZONTAL_REACH = 1.25D;
    public static final double FOOD_VERTICAL_REACH = 1.5D;

    private NaturalTamingInteractionPosition() {
    }

    /**
     * Body position at which the snout, at its current horizontal distance from
     * the body, lands on the food, approaching along the body-to-food line.
     */
    public static class_243 foodAnchor(class_243 body, class_243 food, class_243 head) {
        class_243 toFood = food.method_1020(body).method_18805(1D, 0D, 1D);
        // Only the snout's horizontal length is used; its direction is not.
        double distance = head.method_37267();
        if (toFood.method_37268() < 1.0E-6D) {
            // If the food is directly above or below the body, the snout's direction gives the
            // approach line instead.
            toFood = head.method_18805(1D, 0D, 1D);
        }
        if (toFood.method_37268() < 1.0E-6D) {
            return body;
        }
        class_243 target = food.method_1020(toFood.method_1029().method_1021(distance));
        // The height comes from the food, not the body.
        return new class_243(target.field_1352, food.field_1351, target.field_1350);
    }

    /** True when the food lies ahead of the body and within reach of the snout. */
    public static boolean foodAtSnout(class_243 body, class_243 head, class_243 food) {
        class_243 forward = head.method_1020(body).method_18805(1D, 0D, 1D);
        class_243 toFood = food.method_1020(body).method_18805(1D, 0D, 1D);
        // Food must lie ahead, with its projection onto forward over 0.55 of the snout's reach,
        // and within 1.25 horizontally of the snout.
        return forward.method_1026(toFood) > forward.method_1027() * 0.55D
            && food.method_1020(head).method_37268() <= FOOD_HORIZONTAL_REACH * FOOD_HORIZONTAL_REACH
            && Math.abs(food.field_1351 - body.field_1351) <= FOOD_VERTICAL_REACH;
    }

    /**
     * True when the food sits at about the snout's horizontal distance from the
     * body, so turning in place can bring the snout to it.
     */
    public static boolean foodReachableByTurning(class_243 body, class_243 head, class_243 food) {
        double horizontalReach = head.method_1020(body).method_37267();
        double foodDistance = food.method_1020(body).method_37267();
        // Mirrors foodAtSnout for any heading: the food distance must exceed 0.55 of the snout
        // reach and lie within 1.25 of it.
        return horizontalReach * foodDistance > horizontalReach * horizontalReach * 0.55D
            && Math.abs(foodDistance - horizontalReach) <= FOOD_HORIZONTAL_REACH
            && Math.abs(food.field_1351 - body.field_1351) <= FOOD_VERTICAL_REACH;
    }

    /** True while the current position stays within 12 blocks of where the encounter started. */
    public static boolean sameEncounter(class_243 started, class_243 current) {
        return started.method_1025(current) <= 144D;
    }

    /**
     * Closest point on the horizontal line toward the player at which the
     * required clearance is kept; the dragon's own position if already close.
     */
    public static class_243 approachAnchor(class_243 dragon, class_243 player, double dragonHalfWidth,
                                           double playerHalfWidth) {
        class_243 horizontal = player.method_1020(dragon).method_18805(1D, 0D, 1D);
        double distance = horizontal.method_37267();
        // Only half of the player's width counts, so the bodies may overlap.
        double desired = dragonHalfWidth + playerHalfWidth * 0.5D;
        if (!Double.isFinite(distance) || !Double.isFinite(desired) || desired <= 0D) {
            throw new IllegalArgumentException("Finite positive encounter clearance required");
        }
        if (distance <= desired) {
            return dragon;
        }
        return dragon.method_1019(horizontal.method_1021((distance - desired) / distance));
    }
}
