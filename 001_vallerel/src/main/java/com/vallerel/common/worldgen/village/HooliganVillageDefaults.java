/*
 * Defines the fixed Hooligan village pieces, each built by solid from a path under the shared
 * template prefix, a role, a native width and depth and a door offset, all with the SOLID
 * collision role. The supplied list fixes catalog order with the great hall first. The dock
 * overloads build a dock definition of a caller-given size and splice it in right after the hall,
 * so the hall keeps index 0 and the dock takes index 1.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Canonical pieces and native door offsets of the Hooligan village. */
public final class HooliganVillageDefaults {
    public static final String TEMPLATE_PREFIX = "bda:hooligan_village/";
    /**
     * The dock has no fixed size, so it is not built through solid and gets no door offsets;
     * catalogWithDock accepts a dock only when it carries exactly this id.
     */
    public static final String DOCK_TEMPLATE_ID = TEMPLATE_PREFIX + "dock";

    /**
     * The arguments after the role are native width, depth, door offset X and door offset Z; here
     * a 23 by 23 hall with its door 15 blocks toward negative X.
     */
    public static final VillagePieceDefinition GREAT_HALL = solid(
            "great_hall", VillagePieceRole.GREAT_HALL, 23, 23, -15, 0);
    public static final VillagePieceDefinition HOUSE_1 = solid("house_1", VillagePieceRole.HOUSE, 13, 19, 0, -12);
    public static final VillagePieceDefinition HOUSE_2 = solid("house_2", VillagePieceRole.HOUSE, 11, 14, 0, -11);
    public static final VillagePieceDefinition HOUSE_3 = solid("house_3", VillagePieceRole.HOUSE, 12, 16, 0, -8);
    public static final VillagePieceDefinition HOUSE_4 = solid("house_4", VillagePieceRole.HOUSE, 13, 17, 0, -12);
    public static final VillagePieceDefinition HOUSE_5 = solid("house_5", VillagePieceRole.HOUSE, 13, 18, 0, -12);
    public static final VillagePieceDefinition HOUSE_6 = solid("house_6", VillagePieceRole.HOUSE, 14, 14, 0, -10);
    public static final VillagePieceDefinition HOUSE_7 = solid("house_7", VillagePieceRole.HOUSE, 12, 16, 0, -8);
    public static final VillagePieceDefinition HOUSE_8 = solid("house_8", VillagePieceRole.HOUSE, 12, 15, 0, -10);
    // Legacy building ids; they are not part of the supplied catalog.
    public static final VillagePieceDefinition LEGACY_HOUSE_1 = solid("bda_village_var1", VillagePieceRole.HOUSE, 11, 14, 0, -11);
    public static final VillagePieceDefinition LEGACY_HOUSE_2 = solid("bda_village_var2", VillagePieceRole.HOUSE, 13, 17, 0, -12);
    public static final VillagePieceDefinition LEGACY_LODGE = solid("bda_village_var3", VillagePieceRole.SUPPLIED_EXTRA, 23, 23, -15, -1);
    public static final VillagePieceDefinition LEGACY_WORKSHOP = solid("bda_village_var4", VillagePieceRole.SUPPLIED_EXTRA, 12, 16, 0, -8);

    public static final VillagePieceDefinition SUPPLIES = solid("supplies", VillagePieceRole.SUPPLIED_EXTRA, 16, 18, 0, 8);
    public static final VillagePieceDefinition TARGETS = solid("targets", VillagePieceRole.SUPPLIED_EXTRA, 18, 7, 1, 3);
    public static final VillagePieceDefinition WELL = solid("well", VillagePieceRole.SUPPLIED_EXTRA, 4, 4, 0, 3);
    public static final VillagePieceDefinition ANIMAL_PEN = solid("animal_pen_true", VillagePieceRole.SUPPLIED_EXTRA, 16, 16, -3, -6);

    /**
     * Order matters: catalogWithDock assumes the great hall sits at index 0 and copies everything
     * from index 1 onward after the dock. List.of makes this list unmodifiable.
     */
    public static final List<VillagePieceDefinition> SUPPLIED_DEFINITIONS = List.of(
            GREAT_HALL, HOUSE_1, HOUSE_2, HOUSE_4, HOUSE_5, HOUSE_6, HOUSE_7, HOUSE_8,
            SUPPLIES, TARGETS, WELL, ANIMAL_PEN);

    private HooliganVillageDefaults() {
    }

    public static VillagePieceCatalog suppliedCatalog() {
        return new VillagePieceCatalog(SUPPLIED_DEFINITIONS);
    }

    /**
     * Supplied catalog with the dock inserted right after the great hall.
     */
    public static VillagePieceCatalog catalogWithDock(VillagePieceDefinition dock) {
        Objects.requireNonNull(dock, "dock");
        // Rejects a definition whose role or id differs, so no other piece can take the dock slot.
        if (dock.role() != VillagePieceRole.DOCK || !dock.templateId().equals(DOCK_TEMPLATE_ID)) {
            throw new IllegalArgumentException("Dock definition must use the canonical dock id and role");
        }
        // Sized for the twelve supplied entries plus the dock, giving thirteen: the hall, the
        // dock, houses 1, 2 and 4 to 8, then the four extras.
        List<VillagePieceDefinition> definitions = new ArrayList<>(SUPPLIED_DEFINITIONS.size() + 1);
        definitions.add(GREAT_HALL);
        definitions.add(dock);
        definitions.addAll(SUPPLIED_DEFINITIONS.subList(1, SUPPLIED_DEFINITIONS.size()));
        return new VillagePieceCatalog(definitions);
    }

    /** Dock definition with the canonical dock id and the given native size. */
    public static VillagePieceDefinition dockDefinition(int nativeWidth, int nativeDepth) {
        // Uses the five-argument constructor without door offsets, unlike every piece built by
        // solid.
        return new VillagePieceDefinition(
                DOCK_TEMPLATE_ID, VillagePieceRole.DOCK, nativeWidth, nativeDepth,
                VillageCollisionRole.SOLID);
    }

    /** Supplied catalog with a dock of the given native size. */
    public static VillagePieceCatalog catalogWithDock(int nativeWidth, int nativeDepth) {
        return catalogWithDock(dockDefinition(nativeWidth, nativeDepth));
    }

    /**
     * Prepends the shared prefix and fixes the collision role to SOLID, so the constants above
     * differ only in path, role, size and door offset.
     */
    private static VillagePieceDefinition solid(String path, VillagePieceRole role,
            int width, int depth, int doorOffsetX, int doorOffsetZ) {
        return new VillagePieceDefinition(TEMPLATE_PREFIX + path, role, width, depth,
                VillageCollisionRole.SOLID, doorOffsetX, doorOffsetZ);
    }

}
