/*
 * Ray and sphere collision against the posed cubes of the Red Death model, with transparent texels
 * treated as holes. The texture, the cube list and the membrane patches are built once at class
 * load from the model geometry. Each cube is either solid, a zero-height membrane sampled on its
 * up and down faces, or a flat mask of baked faces sampled per texel. A pose is first turned into
 * per-cube frames, inverses and bounds by prepare, which intersect and contact then read by cube
 * id. Transparent areas are skipped both for segment hits and for nearest-point contacts.
 */
package com.vallerel.common.entity.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bluelib.loader.json.deserialize.model.FaceUV;
import software.bluelib.loader.json.model.ModelCacheFactory;
import software.bluelib.loader.json.object.QuadData;
import software.bluelib.loader.json.object.VertexData;

public final class RedDeathCombatMesh {
    /**
     * Field order matters: SKIN must exist before CUBES, because readCubes reaches readFlatMask,
     * which reads the texture size. MEMBRANE_PATCHES must come after CUBES, because
     * membranePatches iterates CUBES.
     */
    private static final BufferedImage SKIN = readSkin();
    private static final List<Cube> CUBES = readCubes();
    /**
     * Opaque strips of each membrane cube, keyed by cube id, in cube-local space; contact uses
     * them as its nearest-point targets.
     */
    private static final Map<Integer, List<class_238>> MEMBRANE_PATCHES = membranePatches();
    /**
     * Slack on range and bounds tests so that hits landing exactly on an edge or endpoint are not
     * lost to rounding.
     */
    private static final double NUMERIC_EPSILON = 0.0001;
    private RedDeathCombatMesh() {
    }
    /**
     * One model cube in bone space before posing; id equals its index in CUBES and in a prepared
     * pose's collider list, and at most one of membrane and flatMask is set.
     */
    public record Cube(int id, String bone, class_238 bounds, Matrix4f rotation, @Nullable Membrane membrane, @Nullable FlatMask flatMask) {
        /**
         * Returns a copy, so callers may mutate the result without disturbing the shared prepared
         * frame.
         */
        public Matrix4f frame(RedDeathModelPose.Snapshot pose) {
            return new Matrix4f(pose.colliders().get(this.id).frame);
        }
        public class_243 center(RedDeathModelPose.Snapshot pose) {
            return RedDeathCombatMesh.point(this.frame(pose), this.bounds.method_1005());
        }
        public class_238 posedBounds(RedDeathModelPose.Snapshot pose) {
            return pose.colliders().get(this.id).bounds;
        }
        /**
         * Rejects the segment cheaply against the posed bounds, then moves both endpoints into
         * cube-local space with the inverse frame. It runs exactly one test (flat mask, then
         * membrane, then solid box) and maps the local hit back with the frame.
         */
        @Nullable
        public class_243 intersect(RedDeathModelPose.Snapshot pose, class_243 start, class_243 end) {
            PreparedCube prepared = pose.colliders().get(this.id);
            if (RedDeathCombatMesh.clipClosed(prepared.bounds, start, end) == null) {
                return null;
            }
            Matrix4f frame = prepared.frame;
            Matrix4f inverse = prepared.inverse;
            class_243 a = RedDeathCombatMesh.point(inverse, start);
            class_243 b = RedDeathCombatMesh.point(inverse, end);
            if (this.flatMask != null) {
                class_243 hit = this.flatMask.intersect(a, b);
                return hit == null ? null : RedDeathCombatMesh.point(frame, hit);
            }
            if (this.membrane != null) {
                // d is the segment's local y travel; a downward segment (d < 0) meets the membrane
                // from above, so it is tested at the max-y face with the up texture.
                double d = b.field_1351 - a.field_1351;
                if (Math.abs(d) < 1.0E-10) {
                    return null;
                }
                // Example: a.y = 2, b.y = -2, membrane at y = 0: d = -4 and t = (0 - 2) / -4 =
                // 0.5, the segment midpoint.
                double t = ((d < 0.0 ? this.bounds.field_1325 : this.bounds.field_1322) - a.field_1351) / d;
                if (t < -NUMERIC_EPSILON || t > 1.0 + NUMERIC_EPSILON) {
                    return null;
                }
                class_243 hit = a.method_35590(b, t);
                // The plane hit must also lie within the x/z extent of the cube and land on an
                // opaque texel of the face it reaches.
                if (hit.field_1352 < this.bounds.field_1323 - NUMERIC_EPSILON || hit.field_1352 > this.bounds.field_1320 + NUMERIC_EPSILON
                    || hit.field_1350 < this.bounds.field_1321 - NUMERIC_EPSILON || hit.field_1350 > this.bounds.field_1324 + NUMERIC_EPSILON
                    || !this.membrane.opaque(hit, d < 0.0)) {
                    return null;
                }
                return RedDeathCombatMesh.point(frame, hit);
            }
            // Solid cube: the entry point of the segment into the local box, or the start point
            // itself if the segment starts inside.
            class_243 hit = RedDeathCombatMesh.clipClosed(this.bounds, a, b);
            return hit == null ? null : RedDeathCombatMesh.point(frame, hit);
        }
    }
    /**
     * The baked faces of a cube that is flat along x or z, plus the opaque rectangles of those
     * faces used for sphere contact.
     */
    public record FlatMask(List<FaceMask> faces, List<class_238> patches) {
        @Nullable
        public class_243 intersect(class_243 start, class_243 end) {
            class_243 closest = null;
            for (FaceMask face : this.faces) {
                double denominator = end.method_1020(start).method_1026(face.normal);
                if (denominator >= -1.0E-10) {
                    continue;
                }
                // Fraction of the way from start to end at which the face plane is crossed; values
                // outside 0..1 mean the plane lies beyond the segment.
                double fraction = face.origin.method_1020(start).method_1026(face.normal) / denominator;
                if (fraction < -NUMERIC_EPSILON || fraction > 1.0 + NUMERIC_EPSILON) {
                    continue;
                }
                class_243 hit = start.method_35590(end, fraction);
                double a = face.coordinateA(hit);
                double b = face.coordinateB(hit);
                if (a < -NUMERIC_EPSILON || a > 1.0 + NUMERIC_EPSILON || b < -NUMERIC_EPSILON || b > 1.0 + NUMERIC_EPSILON || !face.opaque(hit)) {
                    continue;
                }
                if (closest == null || start.method_1025(hit) < start.method_1025(closest)) {
                    closest = hit;
                }
            }
            return closest;
        }
    }
    /**
     * A parallelogram face: points are origin + a·edgeA + b·edgeB with a and b in 0..1. u and v
     * are the texel position at origin, and du/dv give the texel change per unit of a and b. The
     * edge arrays hold the sorted fractions where texel borders cross each edge, from 0 to 1.
     */
    public record FaceMask(class_243 origin, class_243 edgeA, class_243 edgeB, class_243 normal, double u, double v, double duA, double dvA, double duB, double dvB,
                    double[] columnEdges, double[] rowEdges) {
        public int columns() { return this.columnEdges.length - 1; }
        public int rows() { return this.rowEdges.length - 1; }
        public class_243 point(double a, double b) {
            return this.origin.method_1019(this.edgeA.method_1021(a)).method_1019(this.edgeB.method_1021(b));
        }
        /**
         * Projects onto the edge and divides by its squared length, so the origin gives 0 and the
         * far end of the edge gives 1.
         */
        public double coordinateA(class_243 p) { return p.method_1020(this.origin).method_1026(this.edgeA) / this.edgeA.method_1027(); }
        public double coordinateB(class_243 p) { return p.method_1020(this.origin).method_1026(this.edgeB) / this.edgeB.method_1027(); }
        public boolean opaque(class_243 point) {
            // Clamping a just inside 0..1 keeps a hit on the border from rounding onto the texel
            // beyond the face.
            double a = Math.clamp(this.coordinateA(point), 1.0E-7, 1.0 - 1.0E-7);
            double b = Math.clamp(this.coordinateB(point), 1.0E-7, 1.0 - 1.0E-7);
            int x = Math.clamp((int) Math.floor(this.u + this.duA * a + this.duB * b), 0, SKIN.getWidth() - 1);
            int y = Math.clamp((int) Math.floor(this.v + this.dvA * a + this.dvB * b), 0, SKIN.getHeight() - 1);
            // A texel counts as opaque when the alpha byte of its ARGB value is at least 26.
            return (SKIN.getRGB(x, y) >>> 24) >= 26;
        }
    }
    /**
     * Texture sampling for a zero-height cube: authoredX/Z and sizeX/Z are its inflated x/z origin
     * and extent as authored, and up and down are each [u, v, width, height].
     */
    public record Membrane(double authoredX, double authoredZ, double sizeX, double sizeZ, double[] up, double[] down) {
        // Samples the texture in the cube's local plane, so the result follows the cube's rotation.
        public boolean opaque(class_243 point, boolean upper) {
            // Local x is the negated authored x, so it is flipped back before normalising.
            // Example: authoredX = 2, sizeX = 4, local x = -3 gives (3 - 2) / 4 = 0.25.
            double x = Math.clamp((-point.field_1352 - this.authoredX) / this.sizeX, 1.0E-7, 1.0 - 1.0E-7);
            double z = Math.clamp((point.field_1350 - this.authoredZ) / this.sizeZ, 1.0E-7, 1.0 - 1.0E-7);
            double[] uv = upper ? this.up : this.down;
            double u = uv[0] + x * uv[2];
            // The up face reads its rows in reverse z order compared with the down face.
            double v = uv[1] + (upper ? 1.0 - z : z) * uv[3];
            int px = Math.clamp((int) Math.floor(u), 0, SKIN.getWidth() - 1);
            int py = Math.clamp((int) Math.floor(v), 0, SKIN.getHeight() - 1);
            return (SKIN.getRGB(px, py) >>> 24) >= 26;
        }
    }
    /**
     * A cube id with the world-space hit or contact point on it.
     */
    public record Hit(int cube, class_243 point) {
    }
    public static List<Cube> cubes() {
        return CUBES;
    }
    public static Cube cube(int id) {
        return CUBES.get(id);
    }
    /**
     * The whole-pose envelope rejects misses first; otherwise every cube is tested and the hit
     * with the smallest squared distance from start wins.
     */
    @Nullable
    public static Hit intersect(RedDeathModelPose.Snapshot pose, class_243 start, class_243 end) {
        if (clipClosed(pose.envelope(), start, end) == null) return null;
        Hit closest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Cube cube : CUBES) {
            class_243 point = cube.intersect(pose, start, end);
            if (point != null && point.method_1025(start) < distance) {
                closest = new Hit(cube.id, point);
                distance = point.method_1025(start);
            }
        }
        return closest;
    }
    /**
     * Nearest point on any opaque part within radius of center. distance starts at radius squared
     * and shrinks as closer candidates appear. The test is <=, so among equally close candidates
     * the last one found wins.
     */
    public static @Nullable Hit contact( RedDeathModelPose.Snapshot pose, class_243 center, double radius ) {
        Hit closest = null;
        double distance = radius * radius;
        for ( Cube cube : CUBES ) {
            PreparedCube prepared = pose.colliders().get( cube.id );
            // Skips cubes whose posed bounds are farther than the current best distance, which
            // avoids transforming them at all.
            if ( clamp( prepared.bounds, center ).method_1025( center ) > distance ) continue;
            class_243 local = point( prepared.inverse, center );
            // Flat masks use their baked patches, membranes their texel strips, and solid cubes
            // the whole local box.
            List<class_238> patches = cube.flatMask != null ? cube.flatMask.patches : cube.membrane == null
                ? List.of( cube.bounds )
                : MEMBRANE_PATCHES.get( cube.id );
            for ( class_238 patch : patches ) {
                // The center is clamped to the patch in local space and then mapped back to world
                // space for the distance check.
                class_243 candidate = point( prepared.frame, clamp( patch, local ) );
                double d = candidate.method_1025( center );
                if ( d <= distance ) {
                    distance = d;
                    closest = new Hit( cube.id, candidate );
                }
            }
        }
        return closest;
    }
    private static class_243 clamp( class_238 box, class_243 p ) {
        return new class_243(
            Math.clamp( p.field_1352, box.field_1323, box.field_1320 ),
            Math.clamp( p.field_1351, box.field_1322, box.field_1325 ),
            Math.clamp( p.field_1350, box.field_1321, box.field_1324 )
        );
    }
    /**
     * Slab test that keeps the running entry and exit fractions lo and hi across the three axes.
     * An axis the segment does not move along only checks that the start lies within its range.
     * Example: from (0,0,0) to (10,0,0) against x 2..4, y and z -1..1 gives lo = 0.2 and returns
     * (2,0,0).
     */
    @Nullable
    private static class_243 clipClosed(class_238 box, class_243 a, class_243 b) {
        double lo = 0.0;
        double hi = 1.0;
        for (int i = 0; i < 3; i++) {
            double origin = i == 0 ? a.field_1352 : i == 1 ? a.field_1351 : a.field_1350;
            double delta = (i == 0 ? b.field_1352 : i == 1 ? b.field_1351 : b.field_1350) - origin;
            double min = i == 0 ? box.field_1323 : i == 1 ? box.field_1322 : box.field_1321;
            double max = i == 0 ? box.field_1320 : i == 1 ? box.field_1325 : box.field_1324;
            if (Math.abs(delta) < 1.0E-10) {
                if (origin < min - NUMERIC_EPSILON || origin > max + NUMERIC_EPSILON) return null;
            } else {
                double near = (min - origin) / delta;
                double far = (max - origin) / delta;
                if (near > far) {
                    double t = near;
                    near = far;
                    far = t;
                }
                lo = Math.max(lo, near);
                hi = Math.min(hi, far);
                if (lo > hi + NUMERIC_EPSILON) return null;
            }
        }
        // lo is 0 when the segment starts inside, so the start point itself is returned in that
        // case.
        return a.method_35590(b, Math.clamp(lo, 0.0, 1.0));
    }

    /**
     * Turns each membrane's texture into opaque rectangles: each texel row is scanned and runs of
     * opaque texels are merged into one box per run, for both the up and down faces.
     */
    private static Map<Integer, List<class_238>> membranePatches() {
        HashMap<Integer, List<class_238>> result = new HashMap<>();
        for (Cube cube : CUBES) {
            Membrane m = cube.membrane;
            if (m == null) {
                continue;
            }
            List<class_238> patches = new ArrayList<>();

            for (boolean upper : new boolean[]{true, false}) {
                double[] uv = upper ? m.up : m.down;

                // Texel counts come from the absolute UV size truncated to whole texels; a zero
                // height gives no rows, and a zero width gives no opaque column.
                int width  = (int) Math.abs(uv[2]);
                int height = (int) Math.abs(uv[3]);

                for (int row = 0; row < height; row++) {
                    int first = -1;
                    // The extra pass at column == width is never opaque, so a run that reaches the
                    // row end is still closed and stored.
                    for (int column = 0; column <= width; column++) {
                        // Samples each texel at its center, mapped through the same local
                        // coordinates that Membrane.opaque reads back.
                        double x = (column + 0.5) / width;
                        double z = (row + 0.5) / height;

                        class_243 sample = new class_243(
                            -m.authoredX - x * m.sizeX,
                            0.0,
                            m.authoredZ +  z * m.sizeZ
                        );

                        boolean opaque = column < width && m.opaque(sample, upper);
                        if (opaque && first < 0) first = column;
                        if (!opaque && first >= 0) {
                            // Because x is negated, x1 is the larger coordinate, so x2 is passed
                            // as the minimum. The y span is taken from the cube bounds, which
                            // includes any inflate.
                            double x1 = -m.authoredX - (first  * m.sizeX) / width;
                            double x2 = -m.authoredX - (column  * m.sizeX) / width;
                            patches.add(new class_238(
                                x2,
                                cube.bounds.field_1322,
                                m.authoredZ + (row  * m.sizeZ) / height,
                                x1,
                                cube.bounds.field_1325,
                                m.authoredZ + ((row + 1) * m.sizeZ) / height
                            ));
                            first = -1;
                        }
                    }
                }
            }

            result.put(cube.id, List.copyOf(patches));
        }

        return Map.copyOf(result);
    }

    /**
     * One cube posed for a single snapshot: its full frame, the inverse of that frame, and the
     * axis-aligned bounds of the transformed cube.
     */
    public record PreparedCube(Matrix4f frame, Matrix4f inverse, class_238 bounds) {}
    /**
     * The result keeps CUBES order, so a cube id indexes its own prepared entry.
     */
    static List<PreparedCube> prepare(RedDeathModelPose.Snapshot pose) {
        List<PreparedCube> result = new ArrayList<>(CUBES.size());
        for (Cube cube : CUBES) {
            // The cube's pivot rotation is applied to points before the bone frame, so it acts in
            // bone space.
            Matrix4f frame = pose.frame(cube.bone).mul(cube.rotation);
            result.add(new PreparedCube(frame, new Matrix4f(frame).invert(), transformBounds(frame, cube.bounds)));
        }
        return List.copyOf(result);
    }
    /**
     * The yaw is interpolated with partialTick between field_6220 and field_6283 when the world's
     * field_9236 flag is set; otherwise field_6283 is used as is.
     */
    public static Matrix4f worldFrame(RedDeathEntity boss, Cube cube, float partialTick) {
        float yaw = boss.method_37908().field_9236
            ? class_3532.method_17821(partialTick, boss.field_6220, boss.field_6283)
            : boss.field_6283;
        return worldFrame(yaw, cube, boss.hitboxPose(partialTick));
    }
    /**
     * Points pass through the posed cube frame first, then the uniform scale, then the body yaw
     * rotation, then the vertical offset.
     */
    public static Matrix4f worldFrame(float yaw, Cube cube, RedDeathModelPose.Snapshot pose) {
        return new Matrix4f()
            .translate(0f, 0.115f, 0f)
            .mul(RedDeathModelPose.bodyRotation(yaw))
            .scale(0.71875f)
            .mul(cube.frame(pose));
    }
    /**
     * World-space bounds of one cube: the transformed box, combined with the root position, which
     * is taken with partialTick under the same world flag that picks the yaw.
     */
    public static class_238 worldBounds(RedDeathEntity boss, int id, float partialTick) {
        Cube cube = cube(id);
        class_243 root = boss.method_37908().field_9236 ? boss.method_30950(partialTick) : boss.method_19538();
        return transformBounds(worldFrame(boss, cube, partialTick), cube.bounds).method_997(root);
    }
    public static class_243 point(Matrix4f frame, class_243 p) {
        return RedDeathModelPose.vector(frame.transformPosition(p.method_46409()));
    }
    /**
     * Transforms all eight corners, with bits 0, 1 and 2 of i choosing min or max on x, y and z,
     * and returns their enclosing axis-aligned bounds.
     */
    public static class_238 transformBounds(Matrix4f frame, class_238 box) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < 8; i++) {
            class_243 point = point(frame, new class_243(
                (i & 1) == 0 ? box.field_1323 : box.field_1320,
                (i & 2) == 0 ? box.field_1322 : box.field_1325,
                (i & 4) == 0 ? box.field_1321 : box.field_1324
            ));
            minX = Math.min(minX, point.field_1352);
            minY = Math.min(minY, point.field_1351);
            minZ = Math.min(minZ, point.field_1350);
            maxX = Math.max(maxX, point.field_1352);
            maxY = Math.max(maxY, point.field_1351);
            maxZ = Math.max(maxZ, point.field_1350);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }
    /**
     * Reads every cube of every bone in geometry order. X is mirrored: bounds run from -origin.x -
     * size.x to -origin.x, widened by inflate on every side. Example: origin.x = 2, size.x = 3 and
     * no inflate give x from -5 to -2.
     */
    private static List<Cube> readCubes() {
        List<Cube> cubes = new ArrayList<>();
        for (JsonElement boneElement : RedDeathModelPose.geometry().getAsJsonArray("bones")) {
            JsonObject bone = boneElement.getAsJsonObject();
            if (!bone.has("cubes")) continue;
            for (JsonElement element : bone.getAsJsonArray("cubes")) {
                JsonObject c = element.getAsJsonObject();
                class_243 origin = nativeArray(c.get("origin"));
                class_243 size   = nativeArray(c.get("size"));
                double inflate   = c.has("inflate") ? c.get("inflate").getAsFloat() : 0.0;
                class_238 bounds = new class_238(
                    -origin.field_1352 - size.field_1352 - inflate,
                    origin.field_1351 - inflate,
                    origin.field_1350 - inflate,
                    -origin.field_1352 + inflate,
                    origin.field_1351 + size.field_1351 + inflate,
                    origin.field_1350 + size.field_1350 + inflate
                );
                // The pivot x and the x and y rotation angles are negated to match the mirrored x
                // axis, and angles are converted from degrees.
                class_243 pivot = nativeArray(c.get("pivot")).method_18805(-1.0, 1.0, 1.0);
                class_243 r = nativeArray(c.get("rotation"))
                    .method_18805(-Math.PI / 180.0, -Math.PI / 180.0, Math.PI / 180.0);
                // Rotation about the pivot, applying X first, then Y, then Z to a point.
                Matrix4f rotation = new Matrix4f()
                    .translate(pivot.method_46409())
                    .rotate(new Quaternionf().rotationXYZ(0f, 0f, (float) r.field_1350))
                    .rotate(new Quaternionf().rotationXYZ(0f, (float) r.field_1351, 0f))
                    .rotate(new Quaternionf().rotationXYZ((float) r.field_1352, 0f, 0f))
                    .translate(pivot.method_1021(-1.0).method_46409());
                Membrane membrane = null;
                // A membrane is a cube with zero height, positive width and depth, and per-face UV
                // given as an object.
                if (size.field_1351 == 0.0 && size.field_1352 > 0.0 && size.field_1350 > 0.0
                    && c.get("uv").isJsonObject()) {
                    JsonObject uv = c.getAsJsonObject("uv");
                    membrane = new Membrane(
                        origin.field_1352 - inflate,
                        origin.field_1350 - inflate,
                        size.field_1352 + 2.0 * inflate,
                        size.field_1350 + 2.0 * inflate,
                        uv(uv.getAsJsonObject("up")),
                        uv(uv.getAsJsonObject("down"))
                    );
                }
                // Other cubes that are flat in x or z and have per-face UV get a baked flat mask;
                // all remaining cubes are solid.
                FlatMask flatMask = membrane == null && (size.field_1352 == 0.0 || size.field_1350 == 0.0)
                    && c.get("uv").isJsonObject()
                    ? readFlatMask(c, bone, bounds)
                    : null;
                cubes.add(new Cube(cubes.size(), bone.get("name").getAsString(), bounds, rotation, membrane, flatMask));
            }
        }
        return List.copyOf(cubes);
    }
    /**
     * Bakes each face that has UV data with the library quad builder used for rendering, so
     * positions map to the same texels that are drawn. It keeps the baked parallelograms and
     * collects opaque texel runs as patch boxes.
     */
    private static FlatMask readFlatMask(JsonObject cube, JsonObject bone, class_238 bounds) {
        ModelCacheFactory.VertexSet vertices = new ModelCacheFactory.VertexSet(
            new class_243(bounds.field_1323, bounds.field_1322, bounds.field_1321),
            new class_243(bounds.method_17939(), bounds.method_17940(), bounds.method_17941()),
            0.0
        );
        boolean boneMirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
        boolean mirroredVertices = boneMirror
            || cube.has("mirror") && cube.get("mirror").getAsBoolean();
        List<FaceMask> faces = new ArrayList<>();
        List<class_238> patches = new ArrayList<>();
        for (class_2350 direction : class_2350.values()) {
            JsonObject face = cube.getAsJsonObject("uv").getAsJsonObject(direction.method_10151());
            if (face == null) continue;
            double[] uv = uv(face);
            // Bake the face with the same quad and UV transform used for rendering to map positions to texels.
            QuadData baked = QuadData.build(
                vertices.verticesForQuad(direction, false, mirroredVertices),
                (float) uv[0], (float) uv[1], (float) uv[2], (float) uv[3],
                FaceUV.Rotation.fromValue(face.has("uv_rotation") ? face.get("uv_rotation").getAsInt() : 0),
                (float) SKIN.getWidth(), (float) SKIN.getHeight(), boneMirror, direction
            );
            // Vertices 0, 1 and 3 give the origin and the two edges; vertex 2 is implied by the
            // parallelogram.
            VertexData v0 = baked.vertices().get(0), v1 = baked.vertices().get(1), v3 = baked.vertices().get(3);
            class_243 origin = RedDeathModelPose.vector(v0.position());
            class_243 a = RedDeathModelPose.vector(v1.position()).method_1020(origin);
            class_243 b = RedDeathModelPose.vector(v3.position()).method_1020(origin);
            class_243 cross = a.method_1036(b);
            // Faces that collapse to a line or a point have no area and are skipped.
            if (cross.method_1027() < 1.0E-12) continue;
            // The library texture coordinates are scaled back to texel units using the texture
            // size.
            double duA = (v1.texU() - v0.texU()) * SKIN.getWidth();
            double dvA = (v1.texV() - v0.texV()) * SKIN.getHeight();
            double duB = (v3.texU() - v0.texU()) * SKIN.getWidth();
            double dvB = (v3.texV() - v0.texV()) * SKIN.getHeight();
            double u = v0.texU() * SKIN.getWidth();
            double v = v0.texV() * SKIN.getHeight();
            // Splits each edge at texel borders, so every cell of the grid below samples a single
            // texel.
            double[] columnEdges = texelEdges(u, v, duA, dvA);
            double[] rowEdges = texelEdges(u, v, duB, dvB);
            int columns = columnEdges.length - 1;
            int rows = rowEdges.length - 1;
            // The normal is the negated unit cross product of the edges; FlatMask.intersect only
            // accepts segments moving against it.
            FaceMask mask = new FaceMask(origin, a, b, cross.method_1029().method_1021(-1.0),
                u, v, duA, dvA, duB, dvB, columnEdges, rowEdges);
            faces.add(mask);
            for (int row = 0; row < rows; row++) {
                int first = -1;
                // The same run-merging scan as the membranes, closing each open run at the
                // sentinel column.
                for (int column = 0; column <= columns; column++) {
                    boolean opaque = column < columns && mask.opaque(mask.point(
                        (columnEdges[column] + columnEdges[column + 1]) * 0.5,
                        (rowEdges[row] + rowEdges[row + 1]) * 0.5
                    ));
                    if (opaque && first < 0) first = column;
                    if (!opaque && first >= 0) {
                        patches.add(new class_238(
                            mask.point(columnEdges[first], rowEdges[row]),
                            mask.point(columnEdges[column], rowEdges[row + 1])
                        ));
                        first = -1;
                    }
                }
            }
        }
        return new FlatMask(List.copyOf(faces), List.copyOf(patches));
    }

    /**
     * Edge fractions where the texture crosses whole texels along one face edge, from either its u
     * or its v change. The TreeSet sorts them and removes duplicates, and 0 and 1 are always
     * included.
     */
    private static double[] texelEdges(double u, double v, double du, double dv) {
        TreeSet<Double> edges = new TreeSet<>();
        edges.add(0.0);
        edges.add(1.0);
        addTexelEdges(edges, u, du);
        addTexelEdges(edges, v, dv);
        return edges.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static void addTexelEdges(Set<Double> edges, double start, double span) {
        if (Math.abs(span) < 1.0E-10) {
            return;
        }
        double low = Math.min(start, start + span);
        double high = Math.max(start, start + span);
        // Example: start = 3.5, span = 2 crosses texels 4 and 5 at fractions 0.25 and 0.75.
        for (int pixel = (int) Math.floor(low) + 1; pixel < high; pixel++) {
            double fraction = (pixel - start) / span;
            if (fraction > 0.0 && fraction < 1.0) {
                edges.add(fraction);
            }
        }
    }
    private static class_243 nativeArray(JsonElement element) {
        // A missing entry, such as an absent pivot or rotation, reads as the zero vector.
        if (element == null) return class_243.field_1353;
        JsonArray values = element.getAsJsonArray();
        return new class_243(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
    /**
     * Returns [u, v, width, height] from the face's uv and uv_size arrays.
     */
    private static double[] uv(JsonObject face) {
        return new double[] {
            face.getAsJsonArray("uv").get(0).getAsDouble(),
            face.getAsJsonArray("uv").get(1).getAsDouble(),
            face.getAsJsonArray("uv_size").get(0).getAsDouble(),
            face.getAsJsonArray("uv_size").get(1).getAsDouble()
        };
    }
    /**
     * Fails at class load with IllegalStateException when the texture is missing or unreadable, so
     * this class is unusable without it.
     */
    private static BufferedImage readSkin() {
        try (InputStream stream = RedDeathCombatMesh.class.getResourceAsStream("/assets/bda/textures/entity/red_death/red_death.png")) {
            if (stream == null) throw new IllegalStateException("Missing Red Death collision skin");
            BufferedImage image = ImageIO.read(stream);
            if (image == null) throw new IllegalStateException("Invalid Red Death collision skin");
            return image;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
