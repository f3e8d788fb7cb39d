package com.vallerel.common.server.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3620;

/**
 * Samples map colors, heights and fluid depths from loaded chunks.
 *
 * <p>The sampler follows Minecraft's map-color rules: it descends past map-transparent blocks,
 * measures fluid depth below a fluid surface, and selects one representative color per tile.
 * Relief shading compares each tile with its northern neighbor.</p>
 */
public final class IslandMapTerrainSampler {
    private IslandMapTerrainSampler() { }

    /** The dominant map color plus column averages for one map tile. */
    public record Pixel(int colorId, float height, int fluidDepth) {
        public Pixel(final int colorId, final float height, final int fluidDepth) {
            // 0..63 is the range of map color ids.
            if (colorId < 0 || colorId > 63 || !Float.isFinite(height) || fluidDepth < 0) {
                throw new IllegalArgumentException(
                        "Map samples require a valid color, finite height, and nonnegative depth");
            }
            this.colorId = colorId;
            this.height = height;
            this.fluidDepth = fluidDepth;
        }
    }

    /**
     * Samples one map tile inside one chunk.
     *
     * @param level level that supplied the chunk
     * @param chunk chunk containing every sampled column
     * @param minX inclusive world X
     * @param minZ inclusive world Z
     * @param blocksPerPixel 1, 2, 4, 8, or 16 horizontal columns per rendered pixel
     */
    public static Pixel sample(final class_3218 level, final class_2818 chunk, final int minX, final int minZ,
            final int blocksPerPixel) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunk, "chunk");
        validateScale(blocksPerPixel);
        // Heightmap and block reads go through the chunk, so a chunk from another level would give
        // unrelated data.
        if (chunk.method_12200() != level) {
            throw new IllegalArgumentException("The sampled chunk must belong to the supplied level");
        }
        // Computed as long so that a minX near Integer.MAX_VALUE cannot wrap.
        final long maxX = (long) minX + blocksPerPixel - 1L;
        final long maxZ = (long) minZ + blocksPerPixel - 1L;
        if (minX < chunk.method_12004().method_8326() || maxX > chunk.method_12004().method_8327()
                || minZ < chunk.method_12004().method_8328() || maxZ > chunk.method_12004().method_8329()) {
            throw new IllegalArgumentException("A map pixel must fit entirely inside its sampled chunk");
        }

        final int chunkFloor = chunk.method_31607();
        final int columns = blocksPerPixel * blocksPerPixel;
        long heightSum = 0L;
        int fluidDepthSum = 0;
        // Insertion order makes ties go to the color seen first, in the x-then-z scan order.
        final Map<class_3620, Integer> colorCounts = new LinkedHashMap<>();
        final class_2338.class_2339 cursor = new class_2338.class_2339();
        final class_2338.class_2339 seabed = new class_2338.class_2339();
        for (int blockX = 0; blockX < blocksPerPixel; blockX++) {
            for (int blockZ = 0; blockZ < blocksPerPixel; blockZ++) {
                final int x = minX + blockX;
                final int z = minZ + blockZ;
                // Start just above the world-surface heightmap and descend past blocks without a
                // map color.
                int y = chunk.method_12005(class_2902.class_2903.field_13202, x, z) + 1;
                cursor.method_10103(x, y, z);
                final class_2680 surface;
                final int waterDepth;
                // Columns whose heightmap sits at or near the chunk floor are treated as bedrock
                // at that height.
                if (y > chunkFloor + 1) {
                    y--;
                    cursor.method_33098(y);
                    class_2680 state = chunk.method_8320(cursor);
                    // Descends while the block has no map color, but never below the floor, so a
                    // column with no color ends on the floor block.
                    while (state.method_26205(chunk, cursor) == class_3620.field_16008 && y > chunkFloor) {
                        cursor.method_33098(--y);
                        state = chunk.method_8320(cursor);
                    }
                    // Depth is counted downward from the block below the fluid surface until the
                    // first fluid-free block or the floor; 3 fluid blocks below the surface gives
                    // depth 4.
                    if (y > chunkFloor && !state.method_26227().method_15769()) {
                        int seabedY = y - 1;
                        int depth = 0;
                        seabed.method_10101(cursor);
                        class_2680 below;
                        do {
                            seabed.method_33098(seabedY--);
                            below = chunk.method_8320(seabed);
                            depth++;
                        } while (seabedY > chunkFloor && !below.method_26227().method_15769());
                        waterDepth = depth;
                        // Fluid-holding blocks without a sturdy top face are shown as their fluid.
                        surface = state.method_26206(chunk, cursor, class_2350.field_11036)
                                ? state : state.method_26227().method_15759();
                    } else {
                        surface = state;
                        waterDepth = 0;
                    }
                } else {
                    surface = class_2246.field_9987.method_9564();
                    waterDepth = 0;
                }
                heightSum += y;
                fluidDepthSum += waterDepth;
                colorCounts.merge(surface.method_26205(chunk, cursor), 1, Integer::sum);
            }
        }

        class_3620 dominant = class_3620.field_16008;
        int dominantCount = 0;
        for (final Map.Entry<class_3620, Integer> entry : colorCounts.entrySet()) {
            if (entry.getValue() > dominantCount) {
                dominant = entry.getKey();
                dominantCount = entry.getValue();
            }
        }
        // Depth uses integer division, so a 16-column tile with a total depth of 15 yields 0.
        return new Pixel(dominant.field_16021, (float) heightSum / columns, fluidDepthSum / columns);
    }

    /**
     * Applies deterministic vanilla map shading to one sample.
     *
     * @param pixel current map sample
     * @param northHeight height of the pixel one tile toward decreasing Z
     */
    public static byte shade(final Pixel pixel, final float northHeight, final int pixelX,
            final int pixelY, final int blocksPerPixel) {
        Objects.requireNonNull(pixel, "pixel");
        validateScale(blocksPerPixel);
        if (!Float.isFinite(northHeight)) {
            throw new IllegalArgumentException("The neighboring height must be finite");
        }
        final class_3620 base = class_3620.method_38479(pixel.colorId());
        final int checker = ((pixelX + pixelY) & 1);
        class_3620.class_6594 shade;
        if (base == class_3620.field_16019) {
            // Shallow water is bright, deep water is dark, with a subtle checker.
            final double depthShade = pixel.fluidDepth() * 0.1 + checker * 0.2;
            shade = depthShade < 0.5D ? class_3620.class_6594.field_34761
                    : depthShade > 0.9D ? class_3620.class_6594.field_34759 : class_3620.class_6594.field_34760;
        } else {
            // The height difference is damped more at larger scales; at 8 blocks per pixel, a
            // 1-block rise gives 0.33±0.2, still the middle tone, while 2 blocks rising gives 0.67
            // or 0.87.
            final double relief = ((double) pixel.height() - northHeight) * 4.0D / (blocksPerPixel + 4) + (checker - 0.5D) * 0.4D;
            shade = relief > 0.6D ? class_3620.class_6594.field_34761
                    : relief < -0.6D ? class_3620.class_6594.field_34759 : class_3620.class_6594.field_34760;
        }
        return base.method_38481(shade);
    }

    private static void validateScale(final int blocksPerPixel) {
        // The bit test accepts only powers of two.
        if (blocksPerPixel < 1 || blocksPerPixel > 16 || (blocksPerPixel & (blocksPerPixel - 1)) != 0) {
            throw new IllegalArgumentException("Map sampling requires 1, 2, 4, 8, or 16 blocks per pixel");
        }
    }
}
