/*
 * Reasons a village plan is rejected, plus NONE for no failure.
 */
package com.vallerel.common.worldgen.village;

public enum VillagePlanFailure {
    NONE,
    MISSING_GREAT_HALL,
    INVALID_GREAT_HALL,
    MISSING_HOUSE,
    INVALID_HOUSE,
    REQUIRED_PIECE_COLLISION,
    ROUTE_OBSTRUCTED
}
