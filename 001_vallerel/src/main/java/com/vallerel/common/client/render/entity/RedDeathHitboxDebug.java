/*
 * Draws debug outlines of the boss's combat mesh. render walks every cube from
 * RedDeathCombatMesh.cubes(), applies that cube's world frame, and then does one of two things. A
 * cube with no mask gets its whole bounds drawn through class_761.method_22982. A cube with a
 * membrane or flat mask instead gets line segments from a cached edge list. flatContour and
 * contour both sample a grid of cell centres for opacity and keep only cell sides that face a
 * non-opaque neighbour or the grid border, so the lines trace the rim of the opaque region. Edge
 * lists are cached statically by cube id, so each id is outlined once for the life of the class.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.boss.RedDeathCombatMesh;
import com.vallerel.common.entity.boss.RedDeathEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_761;

public final class RedDeathHitboxDebug {
    /**
     * Filled lazily by render's computeIfAbsent and never cleared, so a cube whose mask changes
     * under the same id keeps its first outline.
     */
    private static final Map<Integer, List<Edge>> MEMBRANE_EDGES = new HashMap<>();

    private RedDeathHitboxDebug() {
    }

    public static void render(RedDeathEntity boss, class_4587 stack, class_4588 lines, float partialTick) {
        for (RedDeathCombatMesh.Cube cube : RedDeathCombatMesh.cubes()) {
            // Each cube's frame is applied between its own push and pop, so frames never
            // accumulate from one cube to the next.
            stack.method_22903();
            stack.method_34425(RedDeathCombatMesh.worldFrame(boss, cube, partialTick));
            // If either mask is present the outline replaces the box. When both are present the
            // flat mask wins, because the cache lambda calls contour only when flatMask is null.
            if (cube.membrane() == null && cube.flatMask() == null) {
                class_761.method_22982(stack, lines, cube.bounds(), 1f, 1f, 1f, 1f);
            } else {
                // Outline edges are computed once per cube and cached
                for (Edge edge : MEMBRANE_EDGES.computeIfAbsent(cube.id(), id -> cube.flatMask() == null
                        ? contour(cube) : flatContour(cube.flatMask()))) {
                    // Each edge becomes one two-vertex segment, and both vertices carry the same
                    // direction value built from the two endpoints.
                    class_243 direction = edge.b.method_1020(edge.a).method_1029();
                    lines.method_56824(stack.method_23760(), (float) edge.a.field_1352, (float) edge.a.field_1351,
                                    (float) edge.a.field_1350)
                            .method_22915(1f, 1f, 1f, 1f)
                            .method_60831(stack.method_23760(), (float) direction.field_1352,
                                    (float) direction.field_1351, (float) direction.field_1350);
                    lines.method_56824(stack.method_23760(), (float) edge.b.field_1352, (float) edge.b.field_1351,
                                    (float) edge.b.field_1350)
                            .method_22915(1f, 1f, 1f, 1f)
                            .method_60831(stack.method_23760(), (float) direction.field_1352,
                                    (float) direction.field_1351, (float) direction.field_1350);
                }
            }
            stack.method_22909();
        }
    }

    /**
     * Outlines every face of a flat mask on its own grid of columns() by rows() cells. Cell
     * boundaries are read from columnEdges and rowEdges at indices a and a + 1, so each array must
     * hold one more entry than its cell count. face.point turns a face coordinate pair into the
     * point type that Edge stores and that opaque() accepts.
     */
    private static List<Edge> flatContour(RedDeathCombatMesh.FlatMask mask) {
        List<Edge> edges = new ArrayList<>();
        for (RedDeathCombatMesh.FaceMask face : mask.faces()) {
            int width = face.columns();
            int height = face.rows();
            double[] columns = face.columnEdges();
            double[] rows = face.rowEdges();
            boolean[][] opaque = new boolean[width][height];
            for (int a = 0; a < width; a++) {
                for (int b = 0; b < height; b++) {
                    // Opacity is sampled at each cell's midpoint. For example, columnEdges {0,
                    // 0.5, 1} gives column 0 a sample at 0.25 and column 1 a sample at 0.75.
                    opaque[a][b] = face.opaque(face.point(
                            (columns[a] + columns[a + 1]) * 0.5,
                            (rows[b] + rows[b + 1]) * 0.5));
                }
            }
            for (int a = 0; a < width; a++) {
                for (int b = 0; b < height; b++) {
                    if (!opaque[a][b]) {
                        continue;
                    }
                    double a0 = columns[a];
                    double a1 = columns[a + 1];
                    double b0 = rows[b];
                    double b1 = rows[b + 1];
                    // A side is added only where the neighbour lies past the grid edge or is not
                    // opaque, so interior sides shared by two opaque cells are skipped. Two
                    // adjacent opaque cells in a one-row grid give 6 segments, not 8. Segments
                    // stay one cell long and are never merged.
                    if (a == 0 || !opaque[a - 1][b]) {
                        edges.add(new Edge(face.point(a0, b0), face.point(a0, b1)));
                    }
                    if (a == width - 1 || !opaque[a + 1][b]) {
                        edges.add(new Edge(face.point(a1, b0), face.point(a1, b1)));
                    }
                    if (b == 0 || !opaque[a][b - 1]) {
                        edges.add(new Edge(face.point(a0, b0), face.point(a1, b0)));
                    }
                    if (b == height - 1 || !opaque[a][b + 1]) {
                        edges.add(new Edge(face.point(a0, b1), face.point(a1, b1)));
                    }
                }
            }
        }
        // Copied into an unmodifiable list because the result is stored in the shared static
        // cache.
        return List.copyOf(edges);
    }

    /**
     * Outlines a membrane cube in the single plane y = field_1325 of the cube's bounds. The grid
     * size is the absolute value of up()[2] by up()[3], truncated to int. If either is zero
     * nothing can be sampled, and an empty list is returned and cached.
     */
    private static List<Edge> contour(RedDeathCombatMesh.Cube cube) {
        RedDeathCombatMesh.Membrane mask = cube.membrane();
        class_238 box = cube.bounds();
        int width = (int) Math.abs(mask.up()[2]);
        int height = (int) Math.abs(mask.up()[3]);
        if (width == 0 || height == 0) {
            return List.of();
        }
        // Cell size is the bounds extent divided by the cell count. For example, an extent of 3.0
        // over 6 cells gives 0.5, so cell 2 is sampled at field_1323 + 1.25.
        double dx = box.method_17939() / width;
        double dz = box.method_17941() / height;
        double y = box.field_1325;
        boolean[][] opaque = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < height; z++) {
                opaque[x][z] = mask.opaque(new class_243(
                        box.field_1323 + (x + 0.5) * dx,
                        y,
                        box.field_1321 + (z + 0.5) * dz), true);
            }
        }
        List<Edge> edges = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < height; z++) {
                if (!opaque[x][z]) {
                    continue;
                }
                double a = box.field_1323 + x * dx;
                double b = box.field_1321 + z * dz;
                // Uses the same neighbour test as flatContour, with x and z as the grid axes. Each
                // segment starts at the cell corner (a, b) and spans one cell size.
                if (x == 0 || !opaque[x - 1][z]) {
                    edges.add(new Edge(new class_243(a, y, b), new class_243(a, y, b + dz)));
                }
                if (x == width - 1 || !opaque[x + 1][z]) {
                    edges.add(new Edge(new class_243(a + dx, y, b), new class_243(a + dx, y, b + dz)));
                }
                if (z == 0 || !opaque[x][z - 1]) {
                    edges.add(new Edge(new class_243(a, y, b), new class_243(a + dx, y, b)));
                }
                if (z == height - 1 || !opaque[x][z + 1]) {
                    edges.add(new Edge(new class_243(a, y, b + dz), new class_243(a + dx, y, b + dz)));
                }
            }
        }
        return List.copyOf(edges);
    }

    /**
     * Endpoints are in the cube's frame coordinates, because render applies the cube's world frame
     * to the stack before drawing them.
     */
    private record Edge(class_243 a, class_243 b) {
    }
}
