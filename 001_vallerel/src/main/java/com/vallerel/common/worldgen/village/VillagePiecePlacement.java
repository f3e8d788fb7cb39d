/*
 * Places a footprint at a relative position with zero to three quarter turns, derives its rotated
 * size and its front door position, and tests overlap with another placement. In the collision
 * test, relativeX and relativeZ act as the rectangle's center, and the door position is measured
 * from the same point.
 */
package com.vallerel.common.worldgen.village;

import java.util.Objects;

/**
 * A rotated horizontal footprint.
 * Collision uses rotated half-open rectangles, allowing zero-distance edge contact
 * while rejecting any intersection of interiors.
 */
public record VillagePiecePlacement(String templateId,VillagePieceRole role,VillageCollisionRole collisionRole,
        int relativeX,int relativeY,int relativeZ,int quarterTurns,int footprintWidth,int footprintDepth,
        int nativeDoorOffsetX,int nativeDoorOffsetZ) {

    /**
     * Uses the same default door offset as the short constructor of VillagePieceDefinition.
     */
    public VillagePiecePlacement(String templateId,VillagePieceRole role,VillageCollisionRole collisionRole,
            int relativeX,int relativeY,int relativeZ,int quarterTurns,int footprintWidth,int footprintDepth){
        this(templateId,role,collisionRole,relativeX,relativeY,relativeZ,quarterTurns,footprintWidth,footprintDepth,0,
                -Math.max(1,footprintDepth/2));}

    /** Constructs a placement with a relative Y of zero. */
    public VillagePiecePlacement(String templateId,VillagePieceRole role,VillageCollisionRole collisionRole,int relativeX,int relativeZ,
                                 int quarterTurns,int footprintWidth,int footprintDepth) {
        this(templateId,role,collisionRole,relativeX,0,relativeZ,quarterTurns,footprintWidth,footprintDepth,
                0,-Math.max(1,footprintDepth/2));
    }

    public VillagePiecePlacement {
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(collisionRole, "collisionRole");
        if (quarterTurns < 0 || quarterTurns > 3) throw new IllegalArgumentException("Quarter turns must be between zero and three");
        if (footprintWidth <= 0 || footprintDepth <= 0) throw new IllegalArgumentException("Placed footprint must be positive");
    }

    /**
     * An odd number of turns swaps width and depth.
     */
    public int rotatedWidth() { return (quarterTurns & 1) == 0 ? footprintWidth : footprintDepth; }
    public int rotatedDepth() { return (quarterTurns & 1) == 0 ? footprintDepth : footprintWidth; }

    /**
     * Example: width 5, depth 7 and door (0, -3) give an offset of (0, -3) at turn 0 and (3, 0) at
     * turn 1.
     */
    public int frontDoorX(){return relativeX+rotatedDoorOffset().x();}
    public int frontDoorZ(){return relativeZ+rotatedDoorOffset().z();}
    /**
     * Rotates the door's cell inside the footprint and subtracts the rotated center cell. For odd
     * sizes this equals the native offset turned by rotate. For even sizes it can differ by one
     * cell: a 4 by 4 piece with door (0, -2) at turn 1 gives (3, 0), not (2, 0).
     */
    private HorizontalOffset rotatedDoorOffset(){int centerX=Math.floorDiv(footprintWidth-1,2),centerZ=Math.floorDiv(footprintDepth-1,2);
        int localX=centerX+nativeDoorOffsetX,localZ=centerZ+nativeDoorOffsetZ;HorizontalOffset door=rotate(localX,localZ,quarterTurns);
        HorizontalOffset center=switch(quarterTurns){case 0->new HorizontalOffset(centerX,centerZ);case 1->new HorizontalOffset(-Math.floorDiv(footprintDepth,2),centerX);
            case 2->new HorizontalOffset(-Math.floorDiv(footprintWidth,2),-Math.floorDiv(footprintDepth,2));case 3->new HorizontalOffset(centerZ,-Math.floorDiv(footprintWidth,2));
            default->throw new IllegalStateException("Quarter turns must be between zero and three");};return new HorizontalOffset(door.x()-center.x(),door.z()-center.z());}
    /**
     * One turn maps (x, z) to (-z, x), two turns negate both, and three give (z, -x).
     */
    private static HorizontalOffset rotate(int x,int z,int quarterTurns){return switch(quarterTurns){case 0->new HorizontalOffset(x,z);case 1->new HorizontalOffset(-z,x);
        case 2->new HorizontalOffset(-x,-z);case 3->new HorizontalOffset(z,-x);default->throw new IllegalStateException("Quarter turns must be between zero and three");};}

    public boolean collidesWith(VillagePiecePlacement other) { return collidesWith(other, 0); }

    /**
     * Distances are doubled so that half-sizes stay whole, and long math avoids overflow. Both
     * axes must overlap strictly. Example: 4-wide pieces at x 0 and 4 give 8 < 8, which is false,
     * so they touch without colliding; with clearance 1 the limit is 10 and they collide.
     */
    public boolean collidesWith(VillagePiecePlacement other, int clearance) {
        Objects.requireNonNull(other, "other");
        if (clearance < 0) throw new IllegalArgumentException("Collision clearance cannot be negative");
        // A ground overlay never collides, whatever the clearance.
        if (collisionRole == VillageCollisionRole.GROUND_OVERLAY || other.collisionRole == VillageCollisionRole.GROUND_OVERLAY) return false;
        long doubledDx = Math.abs((long) relativeX - other.relativeX) * 2L;
        long doubledDz = Math.abs((long) relativeZ - other.relativeZ) * 2L;
        long doubledClearance = (long) clearance * 2L;
        return doubledDx < (long) rotatedWidth() + other.rotatedWidth() + doubledClearance
                && doubledDz < (long) rotatedDepth() + other.rotatedDepth() + doubledClearance;
    }

    private record HorizontalOffset(int x,int z){}
}
