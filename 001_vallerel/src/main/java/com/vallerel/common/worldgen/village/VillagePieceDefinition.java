/*
 * Describes a piece template by id, role, unrotated footprint, collision kind and door offset. The
 * constructor only rejects nulls; isValid reports whether the id, the footprint and the
 * role-collision pairing are consistent.
 */
package com.vallerel.common.worldgen.village;

import java.util.Objects;
import java.util.regex.Pattern;

public record VillagePieceDefinition(
        String templateId,VillagePieceRole role,int footprintWidth,int footprintDepth,
        VillageCollisionRole collisionRole,int nativeDoorOffsetX,int nativeDoorOffsetZ) {
    /**
     * The form is namespace:path in lowercase letters, digits and a few symbols, and the path may
     * contain slashes.
     */
    private static final Pattern TEMPLATE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public VillagePieceDefinition {
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(collisionRole, "collisionRole");
    }

    /**
     * The default door offset is x 0 and z -max(1, depth/2), for example -2 for depth 5 and -1 for
     * depth 1.
     */
    public VillagePieceDefinition(String templateId,VillagePieceRole role,int footprintWidth,
            int footprintDepth,VillageCollisionRole collisionRole){this(templateId,role,footprintWidth,
            footprintDepth,collisionRole,0,-Math.max(1,footprintDepth/2));}

    public boolean isValid() {
        final boolean validIdentifier = TEMPLATE_ID.matcher(templateId).matches();
        final boolean validFootprint = footprintWidth > 0 && footprintDepth > 0;
        // Path overlays must be ground overlays, and every other role must be solid.
        final boolean validRoleAndFootprint = switch (role) {
            case PATH_OVERLAY -> collisionRole == VillageCollisionRole.GROUND_OVERLAY;
            default -> collisionRole == VillageCollisionRole.SOLID;
        };
        return validIdentifier && validFootprint && validRoleAndFootprint;
    }
}
