package com.vallerel.common.worldgen.village;

/**
 * A path of positive width joining two different points through a bend point.
 */
public record VillagePathConnection(
        int startX,
        int startZ,
        int bendX,
        int bendZ,
        int endX,
        int endZ,
        int width) {
    /**
     * Width must be positive and the start must differ from the end; the bend may equal either
     * endpoint.
     */
    public VillagePathConnection {
        if (width <= 0) {
            throw new IllegalArgumentException("Path width must be positive");
        }
        if (startX == endX && startZ == endZ) {
            throw new IllegalArgumentException("A path connection must join two different points");
        }
    }
}
