/*
 * Loads two JSON resources at class initialisation, the foot and Jaw contact boxes and a list of
 * column ceilings, and builds a grid describing how high natural terrain may rise under and around
 * the resting model. Each occupied column stores a ceiling relative to a root Y. spread then
 * carries both the ceiling and the distance to the nearest occupied column outward across a
 * FEATHER-wide margin. surface uses those two values to cap natural terrain, blending smoothly
 * back to natural ground by distance 24. minimumRootForDryContacts reads the same grid to find the
 * lowest root that keeps every contact column at or above a water level.
 */
package com.vallerel.common.worldgen.volcano;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Ground-relative support data for the authored resting Red Death model. */
final class RedDeathRestingFootprint {
    static final int MAXIMUM_BEACH_ROOT_Y = 70;

    /** The shallow shelf varies into natural ground instead of ending on a hard ring. */
    private static final int FEATHER = 24;
    /**
     * Must stay above GRID, because load() reads CONTACTS and static initialisers run in textual
     * order.
     */
    private static final List<Contact> CONTACTS = loadContacts();
    private static final Grid GRID = load();

    private RedDeathRestingFootprint() {}

    /**
     * The envelope is every grid cell, which includes the FEATHER margin padded around the
     * outermost columns.
     */
    static boolean containsEnvelope(final int x, final int z) { return GRID.index(x, z) >= 0; }

    /**
     * Distance 0 marks a column listed in the surface file or a cell under an expanded paw box.
     */
    static boolean containsOccupiedColumn(final int x, final int z) {
        final int index = GRID.index(x, z);
        return index >= 0 && GRID.distance[index] == 0.0D;
    }

    /**
     * Returns natural outside the grid or at distance ≥ 24. Otherwise the cap is rootY plus the
     * spread ceiling, and the result is never above natural. Example: with cap 64, natural 80,
     * distance 15 and rim 0, the raw blend is 9/18 = 0.5, smoothstep keeps it at 0.5, and the
     * result is floor(64 + 16 × 0.5) = 72.
     */
    static int surface(final int x, final int z, final int natural, final int rootY) {
        final int index = GRID.index(x, z);
        if (index < 0 || GRID.distance[index] >= FEATHER) return natural;
        final double distance = GRID.distance[index];
        // Past distance 6 a low-amplitude sine wobble of up to ±0.45 is faded in over 8 blocks, so
        // the edge of the blend does not follow a clean contour.
        final double rim = distance > 6.0D
                ? Math.sin(x * 0.081D + z * 0.037D) * 0.45D * Math.min(1.0D, (distance - 6.0D) / 8.0D)
                : 0.0D;
        double blend = Math.clamp((distance + rim - 6.0D) / (FEATHER - 6.0D), 0.0D, 1.0D);
        // Smoothstep, so the ceiling meets the flat inner shelf and natural ground with no slope
        // jump.
        blend = blend * blend * (3.0D - 2.0D * blend);
        final double cap = rootY + GRID.ceiling[index];
        final double ceiling = cap + Math.max(0.0D, natural - cap) * blend;
        return (int) Math.floor(Math.min(natural, ceiling));
    }

    private static Grid load() {
        try (final InputStream input = RedDeathRestingFootprint.class
                .getResourceAsStream("/data/bda/red_death_sleep_surface.json")) {
            if (input == null) throw new IllegalStateException("Missing authored Red Death sleep surface");
            final List<Column> columns = new ArrayList<>();
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final JsonElement entry : data.getAsJsonArray("columns")) {
                final JsonArray c = entry.getAsJsonArray();
                // Each stored ceiling is the file value lowered by 1.05.
                columns.add(new Column(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsDouble() - 1.05D));
            }
            for (final Contact contact : CONTACTS) {
                if (!contact.paw()) continue;
                // Paw boxes are widened by one block on each side in X and Z and given a ceiling
                // 1.05 below the paw's minimum Y.
                for (int x = contact.minX() - 1; x <= contact.maxX() + 1; x++)
                    for (int z = contact.minZ() - 1; z <= contact.maxZ() + 1; z++)
                        columns.add(new Column(x, z, contact.minY() - 1.05D));
            }
            // Padding the bounds by FEATHER gives the blend room to reach distance 24 inside the
            // grid. An empty column list makes orElseThrow throw NoSuchElementException.
            final int minX = columns.stream().mapToInt(Column::x).min().orElseThrow() - FEATHER;
            final int maxX = columns.stream().mapToInt(Column::x).max().orElseThrow() + FEATHER;
            final int minZ = columns.stream().mapToInt(Column::z).min().orElseThrow() - FEATHER;
            final int maxZ = columns.stream().mapToInt(Column::z).max().orElseThrow() + FEATHER;
            final Grid grid = new Grid(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
            for (final Column column : columns) {
                final int i = grid.index(column.x, column.z);
                // When a column appears more than once, the lowest ceiling wins.
                grid.ceiling[i] = Math.min(grid.ceiling[i], column.ceiling);
                grid.distance[i] = 0.0D;
            }
            grid.spread();
            return grid;
        } catch (final IOException error) {
            throw new IllegalStateException("Cannot read sleeping surface", error);
        }
    }

    /**
     * For each contact cell inside the grid, root + ceiling must be at least waterSurface, and the
     * maximum requirement is kept. Example: water 63 and ceiling -2.3 give ceil(65.3) = 66.
     * Returns Integer.MIN_VALUE when no contact cell falls in the grid.
     */
    static int minimumRootForDryContacts(final int waterSurface) {
        int root = Integer.MIN_VALUE;
        for (final Contact contact : CONTACTS) for (int x = contact.minX(); x <= contact.maxX(); x++)
            for (int z = contact.minZ(); z <= contact.maxZ(); z++) {
                final int i = GRID.index(x, z);
                if (i >= 0) root = Math.max(root, (int) Math.ceil(waterSurface - GRID.ceiling[i]));
            }
        return root;
    }

    static List<Contact> contacts() { return CONTACTS; }

    record Contact(int minX, int maxX, int minZ, int maxZ, double minY, boolean paw) {}

    private static List<Contact> loadContacts() {
        try (final InputStream input = RedDeathRestingFootprint.class
                .getResourceAsStream("/data/bda/red_death_sleep_footprint.json")) {
            if (input == null) throw new IllegalStateException("Missing sleep contact bounds");
            final List<Contact> contacts = new ArrayList<>();
            for (final JsonElement entry : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("bones")) {
                final JsonObject b = entry.getAsJsonObject();
                final String name = b.get("bone").getAsString();
                // Only bones whose lower-cased name contains "foot" (paws) or whose name is
                // exactly "Jaw" are kept.
                final boolean paw = name.toLowerCase(Locale.ROOT).contains("foot");
                if (!paw && !name.equals("Jaw")) continue;
                final JsonArray min = b.getAsJsonArray("min");
                final JsonArray max = b.getAsJsonArray("max");
                // Contact X comes from the negated model Z, and contact Z from model X. Bounds are
                // rounded outward with floor on the low side and ceil on the high side.
                contacts.add(new Contact((int) Math.floor(-max.get(2).getAsDouble()),
                        (int) Math.ceil(-min.get(2).getAsDouble()), (int) Math.floor(min.get(0).getAsDouble()),
                        (int) Math.ceil(max.get(0).getAsDouble()), min.get(1).getAsDouble(), paw));
            }
            // Returned unmodifiable, so contacts() can hand the list out directly.
            return List.copyOf(contacts);
        } catch (final IOException error) {
            throw new IllegalStateException("Cannot read sleep contacts", error);
        }
    }

    private record Column(int x, int z, double ceiling) {}

    /**
     * Flat column-major arrays indexed by localX × height + localZ. Cells start at positive
     * infinity until load() seeds the occupied columns or spread reaches them.
     */
    private static final class Grid {
        private final int minX;
        private final int minZ;
        private final int width;
        private final int height;
        private final double[] ceiling;
        private final double[] distance;

        private Grid(final int minX, final int minZ, final int width, final int height) {
            this.minX = minX;
            this.minZ = minZ;
            this.width = width;
            this.height = height;
            ceiling = new double[width * height];
            distance = new double[width * height];
            Arrays.fill(ceiling, Double.POSITIVE_INFINITY);
            Arrays.fill(distance, Double.POSITIVE_INFINITY);
        }

        private int index(final int x, final int z) {
            final int localX = x - minX;
            final int localZ = z - minZ;
            // Returns -1 for any point outside the grid, which every caller checks before
            // indexing.
            return localX < 0 || localZ < 0 || localX >= width || localZ >= height ? -1 : localX * height + localZ;
        }

        /**
         * Two-pass chamfer transform, approximating Euclidean distance with orthogonal steps of 1
         * and diagonal steps of √2. The forward pass pulls from the previous X column and the
         * previous Z cell, and the backward pass mirrors it. Ceilings rise by the same path
         * length, so a cell 3 blocks from a column with ceiling 2.0 gets ceiling ≤ 5.0.
         */
        private void spread() {
            for (int pass = 0; pass < 2; pass++) {
                final int direction = pass == 0 ? 1 : -1;
                for (int xi = 0; xi < width; xi++) for (int zi = 0; zi < height; zi++) {
                    final int x = pass == 0 ? xi : width - xi - 1;
                    final int z = pass == 0 ? zi : height - zi - 1;
                    final int i = x * height + z;
                    for (int dz = -1; dz <= 1; dz++) relax(i, x - direction, z + dz, dz == 0 ? 1.0D : Math.sqrt(2.0D));
                    relax(i, x, z - direction, 1.0D);
                }
            }
        }

        private void relax(final int i, final int x, final int z, final double length) {
            // Neighbours outside the grid are skipped. An infinite neighbour plus a length stays
            // infinite and never lowers a value.
            if (x < 0 || z < 0 || x >= width || z >= height) return;
            final int other = x * height + z;
            ceiling[i] = Math.min(ceiling[i], ceiling[other] + length);
            distance[i] = Math.min(distance[i], distance[other] + length);
        }
    }
}
