/*
 * Loads six sea-stack templates once, from a binary resource, when the class initialises, and
 * samples them as vertical solid spans at a horizontal offset. The loader checks the header, the
 * template order and every column's runs. Each column's runs are stored in a flat array indexed
 * through per-column offsets. `sample` rotates and optionally mirrors the offset into the
 * template's axes, normalises it to -1..1, picks a column, and turns its 0..255 level runs into Y
 * spans above `FLOOR_Y` scaled by the peak height. Every lookup wraps the template index with
 * `floorMod`, so -1 selects template 5.
 */
package com.vallerel.common.worldgen.volcano;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HexFormat;

final class HeroSeaStackTemplates {
    static final int COUNT = 6;
    private static final int MAGIC = 0x42445354;
    private static final int VERSION = 1;
    /**
     * Run bounds are stored as single unsigned bytes, and the loader rejects any file declaring a
     * different level count.
     */
    private static final int MASK_LEVELS = 256;
    private static final int FLOOR_Y = 42;
    private static final int MAXIMUM_Y = 294;
    private static final double REFERENCE_ASPECT_RATIO = 0.58D;
    private static final String RESOURCE =
            "/data/bda/worldgen/volcano/hero_sea_stacks.bsv";
    /**
     * The loader requires the ids in exactly this order, so a given index means the same template
     * everywhere.
     */
    private static final String[] EXPECTED_IDS = {
            "sentinel_of_the_sea",
            "shadowed_embrace",
            "stone_arch",
            "solitary_sea_spire",
            "the_sea_spire",
            "sunlit_sea_stack"
    };
    /**
     * Built during static initialisation. Any load failure becomes an
     * `ExceptionInInitializerError`, which leaves the class unusable instead of returning partial
     * data.
     */
    private static final Library LIBRARY = load();

    private HeroSeaStackTemplates() {
    }

    /**
     * Passes `longAxisRadius × 0.58` as the short axis. `sample` then multiplies by the template's
     * own short/long ratio and divides by 0.58, so the short extent becomes long radius × that
     * ratio, within the clamp.
     */
    static RedDeathVolcanoPiece.SeaStackSample sampleUniform(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double rotation,
            double maximumDimension,
            long hash,
            int templateIndex
    ) {
        ScaledDimensions dimensions = scaledDimensions(
                templateIndex,
                maximumDimension
        );
        return sample(
                deltaX,
                deltaZ,
                centerX,
                centerZ,
                dimensions.longAxisRadius(),
                dimensions.longAxisRadius() * REFERENCE_ASPECT_RATIO,
                rotation,
                dimensions.height(),
                hash,
                templateIndex
        );
    }

    /**
     * Scales so the largest of the three source dimensions equals `maximumDimension`. The long and
     * short dimensions are halved into radii, while height is kept whole. For example, long 40,
     * short 20, height 80 and a maximum of 32 give a scale of 0.4, radii 8 and 4, and a height of
     * 32.
     */
    static ScaledDimensions scaledDimensions(
            int templateIndex,
            double maximumDimension
    ) {
        Template template =
                LIBRARY.templates()[Math.floorMod(templateIndex, COUNT)];
        double sourceMaximum = Math.max(
                template.sourceHeight(),
                Math.max(
                        template.sourceLongDimension(),
                        template.sourceShortDimension()
                )
        );
        double scale = maximumDimension / sourceMaximum;
        return new ScaledDimensions(
                template.sourceLongDimension() * scale * 0.5D,
                template.sourceShortDimension() * scale * 0.5D,
                template.sourceHeight() * scale
        );
    }

    static RedDeathVolcanoPiece.SeaStackSample sample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash,
            int templateIndex
    ) {
        Template template =
                LIBRARY.templates()[Math.floorMod(templateIndex, COUNT)];
        double cosine = Math.cos(rotation);
        double sine = Math.sin(rotation);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        // Projects the offset onto the template's long axis and the perpendicular axis, which
        // rotates by minus `rotation`.
        double along = relativeX * cosine + relativeZ * sine;
        double across = -relativeX * sine + relativeZ * cosine;
        // Hash bits 0 and 1 each mirror one axis when clear, giving four mirror variants of every
        // template.
        if ((hash & 1L) == 0L) {
            along = -along;
        }
        if ((hash & 2L) == 0L) {
            across = -across;
        }

        double authoredAspect =
                template.sourceShortDimension() / template.sourceLongDimension();
        // Keeps the short extent between 32% and 92% of the long radius. With an authored ratio of
        // 0.5 and the short axis from `sampleUniform`, the short extent is half the long radius.
        double shortExtent = Math.clamp(
                shortAxis * authoredAspect / REFERENCE_ASPECT_RATIO,
                longAxis * 0.32D,
                longAxis * 0.92D
        );
        // The divisors are floored at 1 so small or zero radii cannot blow up the normalised
        // value. Points outside the -1..1 box return null, meaning the stack has nothing in that
        // column.
        double normalizedX = along / Math.max(1.0D, longAxis);
        double normalizedZ = across / Math.max(1.0D, shortExtent);
        if (normalizedX < -1.0D || normalizedX > 1.0D
                || normalizedZ < -1.0D || normalizedZ > 1.0D) {
            return null;
        }

        // Maps -1..1 onto 0..width. With a width of 64, a normalised 0 gives column 32, and
        // exactly 1 gives 64, which `min` pulls back to 63.
        int columnX = Math.min(LIBRARY.width() - 1,
                (int) Math.floor((normalizedX + 1.0D) * 0.5D * LIBRARY.width()));
        int columnZ = Math.min(LIBRARY.depth() - 1,
                (int) Math.floor((normalizedZ + 1.0D) * 0.5D * LIBRARY.depth()));
        // Columns are stored row by row along z. The runs for a column lie between its offset and
        // the next one, which is why the offsets array has one extra entry.
        int column = columnZ * LIBRARY.width() + columnX;
        int fromRun = template.columnOffsets()[column];
        int toRun = template.columnOffsets()[column + 1];
        RedDeathVolcanoPiece.SeaStackSample result = null;
        for (int runIndex = fromRun; runIndex < toRun; runIndex++) {
            // The unsigned conversion is required because a run starting at level 128 or above is
            // stored as a negative short.
            int run = Short.toUnsignedInt(template.runs()[runIndex]);
            int normalizedFrom = run >>> 8;
            int normalizedTo = run & 0xFF;
            // The lower bound floors and the upper bound covers the whole top level, rounding up.
            // With a peak height of 128, levels 0..255 map to Y 42..169, because ceil(256 × 128 /
            // 256) − 1 = 127.
            int fromY = FLOOR_Y + (int) Math.floor(
                    normalizedFrom * peakHeight / (double) MASK_LEVELS
            );
            int toY = FLOOR_Y + (int) Math.ceil(
                    (normalizedTo + 1.0D) * peakHeight / (double) MASK_LEVELS
            ) - 1;
            // Keeps every span within `FLOOR_Y`..`MAXIMUM_Y`, however large the peak height.
            int clampedFromY = Math.clamp(fromY, FLOOR_Y, MAXIMUM_Y);
            int clampedToY = Math.clamp(toY, FLOOR_Y, MAXIMUM_Y);
            // Tall stacks skip single-block runs that float above the floor.
            if (peakHeight >= 64.0D && clampedFromY > FLOOR_Y
                    && clampedFromY == clampedToY) {
                continue;
            }
            RedDeathVolcanoPiece.SeaStackSample interval =
                    RedDeathVolcanoPiece.SeaStackSample.span(
                            clampedFromY,
                            clampedToY
                    );
            // Runs accumulate into one sample through `merge`, starting from the first span kept.
            result = result == null ? interval : result.merge(interval);
        }
        // A result touching the floor is kept as it is. Otherwise the set bits across its four
        // long fields are counted, and a floating result with at most one set bit is discarded.
        if (result == null || result.solidAt(FLOOR_Y)) {
            return result;
        }
        int contiguousFromWater = Long.bitCount(result.low())
                + Long.bitCount(result.lowerMiddle())
                + Long.bitCount(result.upperMiddle())
                + Long.bitCount(result.high());
        return contiguousFromWater <= 1 ? null : result;
    }

    static String id(int templateIndex) {
        return LIBRARY.templates()[Math.floorMod(templateIndex, COUNT)].id();
    }

    /**
     * Renders the stored 32-byte hash as lowercase hex through `HexFormat.of()`.
     */
    static String sourceSha256(int templateIndex) {
        return HexFormat.of().formatHex(
                LIBRARY.templates()[Math.floorMod(templateIndex, COUNT)]
                        .sourceSha256()
        );
    }

    static double sourceAspectRatio(int templateIndex) {
        Template template =
                LIBRARY.templates()[Math.floorMod(templateIndex, COUNT)];
        return template.sourceShortDimension()
                / template.sourceLongDimension();
    }

    /**
     * Reads big-endian fields in this order: the magic and version ints, then width, depth, level
     * count and template count. Each template follows as a UTF id, a 32-byte hash, three doubles
     * (long, height, short), and then, for each of width×depth columns, an unsigned byte run count
     * followed by from/to byte pairs. Any byte left after the last template is an error.
     */
    private static Library load() {
        InputStream resource = HeroSeaStackTemplates.class
                .getResourceAsStream(RESOURCE);
        if (resource == null) {
            throw new ExceptionInInitializerError(
                    "Missing hero sea-stack templates: " + RESOURCE
            );
        }
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(resource)
        )) {
            if (input.readInt() != MAGIC) {
                throw new IOException("bad template magic");
            }
            if (input.readInt() != VERSION) {
                throw new IOException("bad template version");
            }
            int width = input.readInt();
            int depth = input.readInt();
            int levels = input.readInt();
            int count = input.readInt();
            if (width <= 0 || depth <= 0 || width > 512 || depth > 512) {
                throw new IOException("invalid template dimensions");
            }
            if (levels != MASK_LEVELS) {
                throw new IOException("invalid vertical resolution");
            }
            if (count != COUNT) {
                throw new IOException("expected exactly six templates");
            }
            Template[] templates = new Template[count];
            // The 1..512 limits cap this at 262,144 columns. The offsets array holds one more
            // entry, whose final value is the total run count.
            int columnCount = Math.multiplyExact(width, depth);
            for (int templateIndex = 0; templateIndex < count; templateIndex++) {
                String id = input.readUTF();
                if (!EXPECTED_IDS[templateIndex].equals(id)) {
                    throw new IOException(
                            "unexpected template order: " + id
                    );
                }
                // `readNBytes` returns a shorter array at end of stream rather than throwing, so
                // the length is checked here.
                byte[] sourceSha256 = input.readNBytes(32);
                if (sourceSha256.length != 32) {
                    throw new EOFException("short source hash");
                }
                double sourceLongDimension =
                        positiveFinite(input.readDouble(), "long dimension");
                double sourceHeight =
                        positiveFinite(input.readDouble(), "height");
                double sourceShortDimension =
                        positiveFinite(input.readDouble(), "short dimension");
                int[] columnOffsets = new int[columnCount + 1];
                ShortBuilder runs = new ShortBuilder();
                for (int column = 0; column < columnCount; column++) {
                    columnOffsets[column] = runs.size();
                    int runCount = input.readUnsignedByte();
                    int previousEnd = -1;
                    for (int runIndex = 0; runIndex < runCount; runIndex++) {
                        int from = input.readUnsignedByte();
                        int to = input.readUnsignedByte();
                        // Runs must be ascending and disjoint within a column. For example,
                        // (0,10),(11,20) is accepted, but (0,10),(10,20) fails because 10 does not
                        // exceed the previous end.
                        if (from > to || from <= previousEnd) {
                            throw new IOException(
                                    "invalid or overlapping vertical run"
                            );
                        }
                        runs.add((short) ((from << 8) | to));
                        previousEnd = to;
                    }
                }
                columnOffsets[columnCount] = runs.size();
                templates[templateIndex] = new Template(
                        id,
                        sourceSha256,
                        sourceLongDimension,
                        sourceHeight,
                        sourceShortDimension,
                        columnOffsets,
                        runs.toArray()
                );
            }
            if (input.read() != -1) {
                throw new IOException("trailing template bytes");
            }
            return new Library(width, depth, templates);
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Rejects NaN, infinities, zero and negatives. This keeps the later divisions by source
     * dimensions finite.
     */
    private static double positiveFinite(double value, String description)
            throws IOException {
        if (!Double.isFinite(value) || value <= 0.0D) {
            throw new IOException("invalid source " + description);
        }
        return value;
    }

    private record Library(
            int width,
            int depth,
            Template[] templates
    ) {
    }

    record ScaledDimensions(
            double longAxisRadius,
            double shortAxisRadius,
            double height
    ) {
    }

    private record Template(
            String id,
            byte[] sourceSha256,
            double sourceLongDimension,
            double sourceHeight,
            double sourceShortDimension,
            int[] columnOffsets,
            short[] runs
    ) {
    }

    /**
     * A growable short array that starts at 1024 entries and doubles when full. `toArray` returns
     * a copy trimmed to the used size.
     */
    private static final class ShortBuilder {
        private short[] values = new short[1024];
        private int size;

        void add(short value) {
            if (size == values.length) {
                short[] expanded = new short[values.length * 2];
                System.arraycopy(values, 0, expanded, 0, values.length);
                values = expanded;
            }
            values[size++] = value;
        }

        int size() {
            return size;
        }

        short[] toArray() {
            short[] result = new short[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }
}
