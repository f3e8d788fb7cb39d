/*
 * Holds a parsed geometry file and converts its first geometry entry into a class_5607. from
 * parses JSON with the lenient GSON instance and returns null on failure. createWithUvOverride
 * then expands locators into extra bones and walks the bones in list order, placing each bone
 * relative to its parent's pivot. Unrotated cubes go into the bone's own part, and each rotated
 * cube gets a child part of its own. Built parts are tracked by name, so a parent bone has to come
 * before its children in the bone list.
 */
package com.vallerel.common.client.client.blockbench.model.format;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;

import org.jetbrains.annotations.Nullable;

public record BedrockEntityGeometry(@SerializedName("format_version") String formatVersion, @SerializedName("minecraft:geometry") List<ModelGeometry> geometry) {
    /**
     * Prefix for the synthetic bones built from locators and for the one extra root bone.
     */
    private static final String LOCATOR_PREFIX = "internal_locator__";
    public static final Gson GSON = new GsonBuilder()
            .setLenient()
            .registerTypeAdapter(LocatorBone.class, new LocatorBone.Adapter())
            .create();

    public class_5607 create() {
        return createWithUvOverride(0, 0, null, null);
    }

    /**
     * u and v are added to every cube's texture offset, and a null width or height falls back to
     * the description. Every failure comes out as an IllegalArgumentException.
     */
    public class_5607 createWithUvOverride(int u, int v, @Nullable Integer textureWidth, @Nullable Integer textureHeight) {
        class_5609 mesh = new class_5609();
        Map<String, class_5610> parts = new HashMap<>();
        Map<String, ModelBone> bones = new HashMap<>();

        try {
            // This is thrown inside the try, so the catch below wraps it again with the generic
            // message.
            if (geometry == null || geometry.isEmpty()) {
                throw new IllegalArgumentException("Geometry list cannot be null or empty");
            }

            // Only the first geometry entry is built; any further entries are ignored.
            ModelGeometry geo = geometry.getFirst();
            List<ModelBone> allBones = buildBoneList(geo);

            for (ModelBone bone : allBones) {
                // The bone is registered before computeTransform runs, because that method reads
                // the parent's pivot from this map.
                bones.put(bone.name(), bone);
                class_5610 parent = resolveParent(mesh, parts, bone);
                class_5603 transform = computeTransform(bone, bones);

                class_5606 mainPart = class_5606.method_32108();
                List<class_5606> subParts = new ArrayList<>();
                List<class_5603> subTransforms = new ArrayList<>();

                buildCubes(bone, u, v, mainPart, subParts, subTransforms);

                // Storing the part right away lets any later bone in the list name this one as its
                // parent.
                class_5610 created = parent.method_32117(bone.name(), mainPart, transform);
                parts.put(bone.name(), created);
                attachSubParts(created, bone.name(), subParts, subTransforms);
            }

            return class_5607.method_32110(mesh,
                    textureWidth != null ? textureWidth : geo.description().textureWidth(),
                    textureHeight != null ? textureHeight : geo.description().textureHeight()
            );
        } catch (Exception exception) {
            // Names the first geometry's identifier when one exists, keeping the original
            // exception as the cause.
            if (geometry != null && !geometry.isEmpty())
                throw new IllegalArgumentException("Error creating LayerDefinition with identifier " + geometry.getFirst().description().identifier(), exception);
            throw new IllegalArgumentException("Error creating LayerDefinition", exception);
        }
    }

    private List<ModelBone> buildBoneList(ModelGeometry geo) {
        // The parsed list may be immutable, so it is copied before synthetic bones are appended.
        // They go after every real bone, so their parents are already built.
        List<ModelBone> bones = new ArrayList<>(geo.bones());
        for (ModelBone bone : geo.bones()) {
            Map<String, LocatorBone> locators = bone.locators();
            if (locators == null || locators.isEmpty()) continue;

            for (Map.Entry<String, LocatorBone> entry : locators.entrySet()) {
                // A locator "hand" on bone "arm" becomes a cube-less bone "internal_locator__hand"
                // parented to "arm". The locator's offset sits in the pivot slot, so
                // computeTransform treats it like any other absolute pivot.
                bones.add(new ModelBone(
                        LOCATOR_PREFIX + entry.getKey(),
                        bone.name(),
                        entry.getValue().offset(),
                        entry.getValue().rotation(),
                        List.of(),
                        Map.of()
                ));
            }
        }
        // Parentless bone with an empty pivot: it hangs off the mesh root, and computeTransform
        // returns before it would index that pivot.
        bones.add(new ModelBone(LOCATOR_PREFIX + "root", null, List.of(), null, List.of(), Map.of()));
        return bones;
    }

    private class_5610 resolveParent(class_5609 mesh, Map<String, class_5610> parts, ModelBone bone) {
        // The named parent must already be built; otherwise requireNonNull throws with that name,
        // and the caller wraps the error.
        return bone.parent() == null
                ? mesh.method_32111()
                : Objects.requireNonNull(parts.get(bone.parent()), "Missing parent: " + bone.parent());
    }

    private class_5603 computeTransform(ModelBone bone, Map<String, ModelBone> bones) {
        // A parentless bone gets a zero offset and no rotation, whatever pivot and rotation it
        // declares.
        if (bone.parent() == null) {
            return class_5603.method_32090(0.0F, 0.0F, 0.0F);
        }

        ModelBone parent = bones.get(bone.parent());
        List<Float> pivot = bone.pivot();
        List<Float> parentPivot = parent.pivot();
        // The offset from the parent's pivot has Y negated relative to X and Z. For example,
        // parent pivot [0, 24, 0] and bone pivot [2, 20, -1] give (2, 4, -1).
        float x = -(parentPivot.get(0) - pivot.get(0));
        float y = (parentPivot.get(1) - pivot.get(1));
        float z = -(parentPivot.get(2) - pivot.get(2));

        if (bone.rotation() != null) {
            List<Float> rot = bone.rotation();
            return class_5603.method_32091(x, y, z,
                    (float) Math.toRadians(rot.get(0)),
                    (float) Math.toRadians(rot.get(1)),
                    (float) Math.toRadians(rot.get(2)));
        }

        return class_5603.method_32090(x, y, z);
    }

    private void buildCubes(ModelBone bone, int u, int v, class_5606 mainPart,
                            List<class_5606> subParts, List<class_5603> subTransforms) {
        if (bone.cubes() == null) return;

        for (Cube cube : bone.cubes()) {
            // Rotated cubes get their own child part so they can carry their own pose
            class_5606 target = cube.rotation() != null ? class_5606.method_32108() : mainPart;
            // Box coordinates are measured from the cube's own pivot when it has one, else from
            // the bone's pivot.
            List<Float> pivot = cube.pivot() != null ? cube.pivot() : bone.pivot();

            // Mirroring is switched on only around this cube's box and then switched off again, so
            // later cubes that share mainPart are not mirrored.
            applyUv(cube, target, u, v);
            applyMirror(cube, target, true);
            applyBox(cube, pivot, target);
            applyMirror(cube, target, false);

            // This identity check differs from mainPart only for rotated cubes. Their transforms
            // stay aligned with subParts by index.
            if (target != mainPart) {
                subParts.add(target);
                subTransforms.add(createSubTransform(bone, cube));
            }
        }
    }

    private void applyUv(Cube cube, class_5606 builder, int u, int v) {
        if (cube.uv() != null) {
            // For example, uv [16, 0] with u = 32 and v = 0 sets the offset (48, 0). A cube
            // without uv makes no call.
            builder.method_32101(cube.uv().get(0) + u, cube.uv().get(1) + v);
        }
    }

    private void applyMirror(Cube cube, class_5606 builder, boolean enable) {
        // Cube's constructor turns a null mirror into false, so only cubes marked true reach the
        // builder.
        if (Boolean.TRUE.equals(cube.mirror())) {
            if (enable) builder.method_32096();
            else builder.method_32106(false);
        }
    }

    private void applyBox(Cube cube, List<Float> pivot, class_5606 builder) {
        // A cube missing origin or size adds no box, although its uv and mirror calls have already
        // run.
        if (cube.size() == null || cube.origin() == null) return;

        // For example, origin [-4, 24, -4], size [8, 8, 8] and pivot [0, 24, 0] give corner (-4,
        // -8, -4). Y is flipped, so the box's top edge becomes its minimum corner. A missing
        // inflate counts as 0.
        builder.method_32098(
                cube.origin().get(0) - pivot.get(0),
                -(cube.origin().get(1) - pivot.get(1) + cube.size().get(1)),
                cube.origin().get(2) - pivot.get(2),
                cube.size().get(0), cube.size().get(1), cube.size().get(2),
                new class_5605(cube.inflate() != null ? cube.inflate() : 0.0F)
        );
    }

    private class_5603 createSubTransform(ModelBone bone, Cube cube) {
        List<Float> bp = bone.pivot();
        List<Float> cp = cube.pivot() != null ? cube.pivot() : bp;
        List<Float> rot = cube.rotation();

        // Places the cube's part at its pivot relative to the bone's pivot, using the same sign
        // rule as computeTransform. For example, bone pivot [0, 24, 0] and cube pivot [1, 20, 0]
        // give (1, 4, 0).
        return class_5603.method_32091(
                -(bp.get(0) - cp.get(0)),
                (bp.get(1) - cp.get(1)),
                -(bp.get(2) - cp.get(2)),
                (float) Math.toRadians(rot.get(0)),
                (float) Math.toRadians(rot.get(1)),
                (float) Math.toRadians(rot.get(2))
        );
    }

    private void attachSubParts(class_5610 parent, String boneName,
                                List<class_5606> subParts, List<class_5603> transforms) {
        for (int i = 0; i < subParts.size(); i++) {
            // Parts get names such as "%head%0" and "%head%1", and index i pairs each part with
            // the transform built for it.
            parent.method_32117("%" + boneName + "%" + i, subParts.get(i), transforms.get(i));
        }
    }

    public static BedrockEntityGeometry from(String json) {
        try {
            // Any parse exception becomes null, which BedrockModelFactory reports as an invalid
            // model.
            return GSON.fromJson(json, BedrockEntityGeometry.class);
        } catch (Exception e) {
            return null;
        }
    }

    @SerializedName("format_version")
    public String formatVersion() {
        return this.formatVersion;
    }

    @SerializedName("minecraft:geometry")
    public List<ModelGeometry> geometry() {
        return this.geometry;
    }

    public static class Adapter implements JsonSerializer<BedrockEntityGeometry>, JsonDeserializer<BedrockEntityGeometry> {
        @Override
        public JsonElement serialize(BedrockEntityGeometry bedrockEntityGeometry, Type typeOfSrc, JsonSerializationContext context) {
            return null;
        }

        @Override
        public BedrockEntityGeometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return null;
        }
    }
}
