/*
 * Builds a 128x128 map color raster centered on an island's start chunk, one 8x8 block tile per
 * texel. render checks the viewport and build height, derives the island's shape seed, then walks
 * the rows north to south and calls samplePixel for each tile. samplePixel asks
 * RedDeathVolcanoPiece for the cartography surface at four points in the tile and reduces them to
 * one color plus an average height and fluid depth. render shades each pixel against the tile to
 * its north via IslandMapTerrainSampler.shade, carrying those heights in a single row buffer.
 */
package com.vallerel.common.server.map;

import com.vallerel.common.worldgen.volcano.RedDeathVolcanoPiece;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoStructure;

import java.util.Objects;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2682;
import net.minecraft.class_3620;

/**
 * Builds an island map viewport from worldgen cartography samples.
 *
 * <p>The map center is the island's start chunk. Each of the 128x128 texels describes an 8x8
 * block tile. The published color is the dominant color of four interior samples, and each texel
 * is shaded against the height of the texel to its north.</p>
 */
public final class IslandMapPreviewRenderer {
    public static final byte SCALE = 3;
    private static final int WIDTH = 128;
    private static final int BLOCKS_PER_PIXEL = 8;
    private static final int[] SAMPLE_OFFSETS = {2, 6};

    private IslandMapPreviewRenderer() { }

    /**
     * Returns a cartography raster for one island viewport.
     *
     * @param worldSeed the server level seed
     * @param startChunk the volcano's start chunk
     * @param seaLevel generator sea level
     * @param maxBuildHeight exclusive build limit
     * @return map colors in row-major order
     */
    public static byte[] render(final long worldSeed, final class_1923 startChunk,
            final int seaLevel, final int maxBuildHeight) {
        final class_1923 start = Objects.requireNonNull(startChunk, "startChunk");
        final long centerX = start.field_9181 * 16L;
        final long centerZ = start.field_9180 * 16L;
        // The 528-block margin covers the farthest sample from the center (63 tiles * 8 + 6 = 510
        // blocks), so the int casts and offsets below stay in range.
        if (Math.abs(centerX) + 528L > 30_000_000L
                || Math.abs(centerZ) + 528L > 30_000_000L
                || maxBuildHeight <= 64 || seaLevel == Integer.MIN_VALUE
                || seaLevel >= maxBuildHeight) {
            throw new IllegalArgumentException(
                    "Island cartography requires a valid world viewport and build height");
        }
        final long shapeSeed = RedDeathVolcanoStructure.shapeSeed(
                worldSeed, start.field_9181, start.field_9180);
        final byte[] colors = new byte[WIDTH * WIDTH];
        final float[] northHeight = new float[WIDTH];
        // Row -1 is sampled only to fill northHeight, so row 0 is shaded against real terrain
        // rather than a zero height.
        for (int pixelY = -1; pixelY < WIDTH; pixelY++) {
            for (int pixelX = 0; pixelX < WIDTH; pixelX++) {
                final var pixel = samplePixel(
                        (int) centerX + (pixelX - 64) * BLOCKS_PER_PIXEL,
                        (int) centerZ + (pixelY - 64) * BLOCKS_PER_PIXEL,
                        start.method_33940(), start.method_33942(), shapeSeed, seaLevel,
                        maxBuildHeight);
                if (pixelY >= 0) {
                    colors[pixelX + pixelY * WIDTH] = IslandMapTerrainSampler.shade(
                            pixel, northHeight[pixelX], pixelX, pixelY, BLOCKS_PER_PIXEL);
                }
                northHeight[pixelX] = pixel.height();
            }
        }
        return colors;
    }

    private static IslandMapTerrainSampler.Pixel samplePixel(final int minX, final int minZ,
            final int centerX, final int centerZ, final long shapeSeed, final int seaLevel,
            final int maxBuildHeight) {
        final int[] colors = new int[SAMPLE_OFFSETS.length * SAMPLE_OFFSETS.length];
        long heightSum = 0L;
        long fluidDepthSum = 0L;
        int sampleCount = 0;
        for (final int offsetX : SAMPLE_OFFSETS) {
            for (final int offsetZ : SAMPLE_OFFSETS) {
                final int x = minX + offsetX;
                final int z = minZ + offsetZ;
                final var surface = RedDeathVolcanoPiece
                        .cartographySurfaceAt(x, z, centerX, centerZ, shapeSeed, seaLevel, maxBuildHeight);
                // With no island surface, the sample counts as water one block below sea level
                // with depth 20. That gives shade a depthShade of at least 2.0, which lands in its
                // deep-water branch.
                if (surface == null) {
                    colors[sampleCount++] = class_3620.field_16019.field_16021;
                    heightSum += seaLevel - 1L;
                    fluidDepthSum += 20L;
                } else {
                    colors[sampleCount++] = surface.state().method_26205(
                            class_2682.field_12294, new class_2338(x, surface.height(), z)).field_16021;
                    heightSum += surface.height();
                    fluidDepthSum += surface.fluidDepth();
                }
            }
        }
        // A tie keeps the first color to reach the highest count, because the comparison is
        // strict. For example, {A, B, B, A} yields A.
        int color = colors[0];
        int bestCount = 0;
        for (final int candidate : colors) {
            int count = 0;
            for (final int other : colors) {
                if (other == candidate) {
                    count++;
                }
            }
            if (count > bestCount) {
                color = candidate;
                bestCount = count;
            }
        }
        // sampleCount is always four here, so the averages divide by four, and the fluid depth
        // truncates: depths 20, 20, 0 and 1 give 41 / 4 = 10.
        return new IslandMapTerrainSampler.Pixel(
                color, (float) heightSum / sampleCount, (int) (fluidDepthSum / sampleCount));
    }
}
