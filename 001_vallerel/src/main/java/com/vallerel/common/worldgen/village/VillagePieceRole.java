package com.vallerel.common.worldgen.village;

/**
 * Only PATH_OVERLAY pieces may use the ground overlay collision role.
 */
public enum VillagePieceRole {
    GREAT_HALL,
    DOCK,
    HOUSE,
    SUPPLIED_EXTRA,
    /** A non-solid ground overlay, such as path material. */
    PATH_OVERLAY
}
