/*
 * Finds where a dragon's mouth sits in the world for a given species, life stage, body attitude
 * and look. Each Profile reads its species' geometry JSON into a Rig on first use. A Rig is the
 * chain of bones from the locator bone up to the root. Posing that chain turns the locator's pivot
 * about each ancestor's pivot, with the head_ai and neck_ai bones driven by the look instead of
 * their authored angles. The posed model point is then flipped on x and z and divided by 16 into
 * blocks, rotated by the body attitude, stretched by the life stage's width and height scales and
 * multiplied by the entity scale. canReachContact and neutralLocatorBodyOffset reuse the same
 * geometry reading for reach tests and other locators.
 */
package com.vallerel.common.entity.dragon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_243;

/** Locates the posed mouth of a dragon model from its Blockbench geometry. */
public final class DragonMouthLocator {
    /**
     * Bone whose pivot is treated as the mouth; read and load without a locator argument walk the
     * hierarchy up from this bone.
     */
    public static final String MOUTH_BONE = "locator_mouth";
    /**
     * Given in model units: with the 1/16 conversion used in this class, 16 along z is one block
     * before stage and entity scaling.
     */
    public static final FlightVector NADDER_FIRE_THROAT_MODEL_OFFSET =
            new FlightVector(0.0D, 0.0D, 16.0D);
    /**
     * Added in body space, in blocks, after posing and before rotation, so it lifts the mouth 0.01
     * along body up and is then scaled with everything else.
     */
    private static final FlightVector RENDER_ORIGIN_OFFSET =
            new FlightVector(0.0D, 0.01D, 0.0D);

    private DragonMouthLocator() {
    }

    /**
     * Returns the body-space mouth offset with the stage's width scale on x and z and height scale
     * on y, but not rotated into the world and not multiplied by entity scale; a null lifeStage
     * throws.
     */
    public static FlightVector bodyOffset(Profile profile, DragonLifeStage lifeStage,
                                                   float headYaw, float headPitch) {
        return scales(profile, lifeStage).apply(posedBodyOffset(profile, headYaw, headPitch));
    }

    /** Splits the species-limited total look into head and neck before posing the mouth. */
    private static FlightVector posedBodyOffset(Profile profile, float headYaw, float headPitch) {
        if (profile == null || !Float.isFinite(headYaw) || !Float.isFinite(headPitch)) {
            throw new IllegalArgumentException("A species and finite look are required");
        }
        // Each axis is multiplied by the species response, then limited to plus or minus the
        // species maximum. For example, a Gronckle yaw of 60 gives 34.8, which is clamped to 28,
        // while a Night Fury yaw of 40 stays 40.
        DragonLookPose pose = DragonLookPose.fromTotal(
                Math.clamp(headYaw * profile.yawResponse, -profile.maximumYaw, profile.maximumYaw),
                Math.clamp(headPitch * profile.pitchResponse, -profile.maximumPitch, profile.maximumPitch));
        // The split angles are clamped again by the five-argument overload to its own head and
        // neck limits.
        return posedBodyOffset(profile, pose.headYaw(), pose.headPitch(), pose.neckYaw(), pose.neckPitch());
    }

    /** Converts a model-space offset from the posed mouth into a scaled world-space delta. */
    public static class_243 worldOffsetFromMouth(Profile profile, DragonLifeStage lifeStage,
                                                    FlightQuaternion bodyToWorld,
                                                    float headYaw, float headPitch,
                                                    float entityScale,
                                                    FlightVector mouthOffset) {
        if (profile == null || bodyToWorld == null || !Float.isFinite(headYaw)
                || !Float.isFinite(headPitch) || !Float.isFinite(entityScale)
                || entityScale <= 0.0F || mouthOffset == null) {
            throw new IllegalArgumentException("A rig, body attitude, finite look and positive scale are required");
        }
        // Applies the same species response and limits as posedBodyOffset; the split angles then
        // pose the rig directly.
        DragonLookPose pose = DragonLookPose.fromTotal(
                Math.clamp(headYaw * profile.yawResponse, -profile.maximumYaw, profile.maximumYaw),
                Math.clamp(headPitch * profile.pitchResponse, -profile.maximumPitch, profile.maximumPitch));
        Rig rig = profile.rig();
        // Negating x takes the caller's offset into the rig's authored frame, matching the x flip
        // applied to pivots when the geometry is read.
        FlightVector authoredOffset = new FlightVector(-mouthOffset.x(), mouthOffset.y(), mouthOffset.z());
        // Posing the chain once with the offset and once without, then subtracting, leaves only
        // the offset as turned by every bone on the chain. For example, if every bone has zero
        // rotation, an offset of (0, 0, 16) stays (0, 0, 16).
        FlightVector modelDelta = rig.posed(pose.headYaw(), pose.headPitch(), pose.neckYaw(), pose.neckPitch(),
                        authoredOffset)
                .subtract(rig.posed(pose.headYaw(), pose.headPitch(), pose.neckYaw(), pose.neckPitch()));
        // Uses the same flip and 1/16 conversion as the posed offset, so the example above becomes
        // (0, 0, -1) blocks; no render-origin lift is added here.
        FlightVector bodyDelta = new FlightVector(-modelDelta.x(), modelDelta.y(), -modelDelta.z())
                .scale(0.0625D);
        // Rotated into world axes first, then stretched by stage width and height and by entity
        // scale.
        FlightVector worldDelta = scales(profile, lifeStage)
                .apply(bodyToWorld.rotate(bodyDelta)).scale(entityScale);
        return new net.minecraft.class_243(worldDelta.x(), worldDelta.y(), worldDelta.z());
    }

    /**
     * One geometry bone: the pivot has x negated and the rotation has x and y negated relative to
     * the JSON. The rotation is in degrees, with x as pitch, y as yaw and z as roll.
     */
    record Bone(String name, String parent, FlightVector pivot, FlightVector rotation) {
    }

    public static net.minecraft.class_243 worldPosition(
            Profile profile, DragonLifeStage lifeStage, net.minecraft.class_243 root,
            FlightQuaternion bodyToWorld, float headYaw, float headPitch) {
        return worldPosition(profile, lifeStage, root, bodyToWorld, headYaw, headPitch, 1.0F);
    }

    /** World position of the posed mouth at the given entity scale. */
    public static net.minecraft.class_243 worldPosition(
            Profile profile, DragonLifeStage lifeStage, net.minecraft.class_243 root,
            FlightQuaternion bodyToWorld, float headYaw, float headPitch, float entityScale) {
        return worldPosition(profile, lifeStage, root, bodyToWorld, entityScale,
                posedBodyOffset(profile, headYaw, headPitch));
    }

    /** World position of the mouth with an explicit head and upper-neck pose. */
    public static net.minecraft.class_243 worldPosition(
            Profile profile, DragonLifeStage lifeStage, net.minecraft.class_243 root,
            FlightQuaternion bodyToWorld, float headYaw, float headPitch,
            float entityScale, float neckYaw, float neckPitch) {
        return worldPosition(profile, lifeStage, root, bodyToWorld, entityScale,
                posedBodyOffset(profile, headYaw, headPitch, neckYaw, neckPitch));
    }

    /**
     * Shared by the public overloads after they pose the offset; it rejects a null root or
     * attitude and a scale that is non-finite, zero or negative.
     */
    private static net.minecraft.class_243 worldPosition(
            Profile profile, DragonLifeStage lifeStage, net.minecraft.class_243 root,
            FlightQuaternion bodyToWorld, float entityScale, FlightVector posedOffset) {
        if (root == null || bodyToWorld == null || !Float.isFinite(entityScale)
                || entityScale <= 0.0F) {
            throw new IllegalArgumentException(
                    "Mouth position, attitude and positive finite entity scale are required");
        }
        FlightVector bodyOffset = bodyToWorld
                .rotate(posedOffset.add(RENDER_ORIGIN_OFFSET));
        FlightVector worldOffset = scales(profile, lifeStage)
                .apply(bodyOffset).scale(entityScale);
        return root.method_1031(worldOffset.x(), worldOffset.y(), worldOffset.z());
    }

    /** Mouth offset in body space, in blocks, for a clamped head and neck pose. */
    private static FlightVector posedBodyOffset(Profile profile, float headYaw, float headPitch,
                                                float neckYaw, float neckPitch) {
        if (profile == null || !Float.isFinite(headYaw) || !Float.isFinite(headPitch)) {
            throw new IllegalArgumentException("A species, stage and finite head look are required");
        }
        // These head limits apply to already split angles, so callers of the nine-argument
        // worldPosition are bounded too: a head yaw of 90 poses as 60.
        headYaw = Math.clamp(headYaw, -60.0F, 60.0F);
        headPitch = Math.clamp(headPitch, -35.0F, 35.0F);
        if (!Float.isFinite(neckYaw) || !Float.isFinite(neckPitch)) {
            throw new IllegalArgumentException("Finite upper-neck aim is required");
        }
        neckYaw = Math.clamp(neckYaw, -35.0F, 35.0F);
        neckPitch = Math.clamp(neckPitch, -20.0F, 20.0F);
        FlightVector posed = profile.rig().posed(headYaw, headPitch, neckYaw, neckPitch);
        // Model space to body space: x and z flip sign and 16 model units make one block, so a
        // posed point (8, 24, -32) becomes (-0.5, 1.5, 2.0).
        return new FlightVector(-posed.x(), posed.y(), -posed.z()).scale(0.0625D);
    }

    /**
     * Both arguments must be non-null; only the stage's render width and height scales go into the
     * result.
     */
    private static Scale scales(Profile profile, DragonLifeStage lifeStage) {
        if (profile == null || lifeStage == null) {
            throw new IllegalArgumentException("A species and biological stage are required");
        }
        double width = lifeStage.renderWidthScale();
        double height = lifeStage.renderHeightScale();
        return new Scale(width, height);
    }

    /** Whether the palm lies within the neck-to-mouth reach measured from the neck pivot. */
    static boolean canReachContact(Profile profile, DragonLifeStage lifeStage, class_243 root, float bodyYaw,
                                   float entityScale, class_243 palm) {
        Rig rig = profile.rig();
        FlightVector neck = rig.pivotPosition("neck_ai");
        FlightVector head = rig.pivotPosition("head_ai");
        FlightVector mouth = rig.posed(0.0F, 0.0F);
        // The width scale is used for every axis here, including height, unlike Scale.apply.
        double scale = lifeStage.renderWidthScale() * entityScale / 16.0D;
        // Reach is the neck-to-head length plus the head-to-neutral-mouth length, minus 1.2 model
        // units and floored at 0, then converted to blocks. For example, lengths 10 and 14 at
        // width scale 1 and entity scale 1 give (24 - 1.2) / 16 = 1.425 blocks.
        double reach = Math.max(0.0D, head.subtract(neck).length() + mouth.subtract(head).length() - 1.2D) * scale;
        // The neck pivot gets the same x and z flip as other body offsets and is raised 0.16 model
        // units before scaling; it is turned only by the body heading, not by a full attitude.
        FlightVector bodyNeck = new FlightVector(-neck.x(), neck.y() + 0.16D, -neck.z()).scale(scale);
        FlightVector worldNeck = FlightQuaternion.fromHeadingDegrees(bodyYaw).rotate(bodyNeck);
        // Compared with reach squared, and a palm exactly at the boundary counts as reachable.
        return palm.method_1025(root.method_1031(worldNeck.x(), worldNeck.y(), worldNeck.z())) <= reach * reach;
    }

    private record Scale(double width, double height) {
        FlightVector apply(FlightVector point) {
            return new FlightVector(point.x() * this.width,
                    point.y() * this.height, point.z() * this.width);
        }
    }

    private static Rig load(String model) {
        return load(model, MOUTH_BONE);
    }

    /** Neutral-pose body offset, in blocks, of any named locator. */
    static FlightVector neutralLocatorBodyOffset(String model, String locator) {
        // Reads the geometry again on each call instead of using a Profile's stored rig. Neutral
        // angles pose head_ai and neck_ai at zero pitch and yaw rather than their authored angles,
        // followed by the usual flip and 1/16 conversion.
        FlightVector baked = load(model, locator).posed(0.0F, 0.0F);
        return new FlightVector(-baked.x(), baked.y(), -baked.z()).scale(0.0625D);
    }

    static Rig load(String model, String locator) {
        // Resolved from the classpath root; model nightfury maps to
        // /assets/bda/model/nightfury.geo.json.
        String path = "/assets/bda/model/" + model + ".geo.json";
        try (var stream = DragonMouthLocator.class.getResourceAsStream(path)) {
            if (stream == null) {
                // This is thrown inside the try but not caught by its handler, so a missing
                // resource keeps this message rather than the invalid-geometry one.
                throw new IllegalStateException("Missing dragon mouth geometry: " + path);
            }
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return read(reader, locator);
            }
        } catch (IOException | IllegalArgumentException exception) {
            // I/O failures and read's argument failures, such as missing bones, cycles and
            // wrong-sized vectors, are rethrown with the path attached.
            throw new IllegalStateException("Invalid dragon mouth geometry: " + path, exception);
        }
    }

    static Rig read(Reader reader) {
        return read(reader, MOUTH_BONE);
    }

    static Rig read(Reader reader, String locator) {
        // The top-level object must hold a minecraft:geometry array with exactly one entry, and
        // only that entry's bones array is read.
        var root = JsonParser.parseReader(reader).getAsJsonObject();
        var geometry = root.getAsJsonArray("minecraft:geometry");
        if (geometry == null || geometry.size() != 1) {
            throw new IllegalArgumentException("One dragon geometry is required");
        }
        Map<String, Bone> bones = new HashMap<>();
        for (JsonElement element : geometry.get(0).getAsJsonObject().getAsJsonArray("bones")) {
            JsonObject object = element.getAsJsonObject();
            String name = object.get("name").getAsString();
            String parent = object.has("parent") ? object.get("parent").getAsString() : null;
            FlightVector pivot = vector(object, "pivot");
            FlightVector rotation = vector(object, "rotation");
            Bone bone = new Bone(name, parent,
                    new FlightVector(-pivot.x(), pivot.y(), pivot.z()),
                    new FlightVector(-rotation.x(), -rotation.y(), rotation.z()));
            // Names must be unique because parents are resolved by name.
            if (bones.put(name, bone) != null) {
                throw new IllegalArgumentException("Duplicate dragon bone: " + name);
            }
        }
        List<Bone> chain = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // Walks parent links from the locator to a bone with no parent, so chain.get(0) is the
        // locator and the last entry is the root; bones off this path are left out.
        for (String name = locator; name != null;) {
            // A name seen twice means the parent links loop, which would otherwise walk forever.
            if (!names.add(name)) {
                throw new IllegalArgumentException("Cyclic mouth hierarchy");
            }
            Bone bone = bones.get(name);
            // This case catches both a missing locator and a parent that names no bone.
            if (bone == null) {
                throw new IllegalArgumentException("Missing mouth ancestor: " + name);
            }
            chain.add(bone);
            name = bone.parent();
        }
        return new Rig(List.copyOf(chain));
    }

    private static FlightVector vector(JsonObject object, String field) {
        // An absent field becomes zero, so a bone without a pivot turns about the origin and one
        // without a rotation is not turned.
        if (!object.has(field)) {
            return FlightVector.ZERO;
        }
        JsonArray array = object.getAsJsonArray(field);
        if (array.size() != 3) {
            throw new IllegalArgumentException("Bone vectors require three coordinates");
        }
        return new FlightVector(array.get(0).getAsDouble(),
                array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    /**
     * Each species holds its geometry name, look limits in degrees and response multipliers, plus
     * a lazily loaded rig shared by all callers.
     */
    public enum Profile {
        // Look response and limits per species.
        NIGHT_FURY("nightfury", 48.0F, 28.0F, 1.0F, 1.0F),
        DEADLY_NADDER("deadly_nadder", 52.0F, 32.0F, 1.0F, 0.95F),
        GRONCKLE("gronckle", 28.0F, 20.0F, 0.58F, 0.52F);

        private final String model;
        private final float maximumYaw;
        private final float maximumPitch;
        private final float yawResponse;
        private final float pitchResponse;
        /**
         * Volatile, so a rig stored by one thread under the lock is seen fully built by threads
         * that read it without the lock.
         */
        private volatile Rig rig;

        Profile(String model, float maximumYaw, float maximumPitch,
                float yawResponse, float pitchResponse) {
            this.model = model;
            this.maximumYaw = maximumYaw;
            this.maximumPitch = maximumPitch;
            this.yawResponse = yawResponse;
            this.pitchResponse = pitchResponse;
        }

        private Rig rig() {
            // The fast path reads the field once into a local. Under the lock, the re-check lets
            // only one racing thread load while the others reuse its result; a failed load leaves
            // the field null, so the next call tries again.
            var loaded = this.rig;
            if (loaded != null) {
                return loaded;
            }
            synchronized (this) {
                if (this.rig == null) {
                    this.rig = load(this.model);
                }
                return this.rig;
            }
        }
    }

    /**
     * The chain runs from the locator bone to the root, as built by read.
     */
    record Rig(List<Bone> chain) {
        /** Neutral position of the named joint's pivot, posed only by its ancestors. */
        FlightVector pivotPosition(String name) {
            for (int index = 0; index < chain.size(); index++) {
                if (chain.get(index).name().equals(name)) {
                    // The subchain starts at the named bone, so its pivot is the start point and
                    // only its ancestors move it; turning a point about its own pivot leaves the
                    // point in place.
                    return new Rig(chain.subList(index, chain.size()))
                            .posed(0.0F, 0.0F);
                }
            }
            throw new IllegalArgumentException("Missing contact joint: " + name);
        }

        FlightVector posed(float headYaw, float headPitch) {
            return posed(headYaw, headPitch, 0.0F, 0.0F);
        }

        FlightVector posed(float headYaw, float headPitch,
                           float neckYaw, float neckPitch) {
            return posed(headYaw, headPitch, neckYaw, neckPitch, FlightVector.ZERO);
        }

        FlightVector posed(float headYaw, float headPitch,
                           float neckYaw, float neckPitch, FlightVector localOffset) {
            // Starts at the first bone's pivot plus an offset in authored model space, so the
            // first bone's own rotation turns only that offset.
            FlightVector point = this.chain.getFirst().pivot().add(localOffset);
            // Rotate about each pivot from the locator up to the root bone.
            for (Bone bone : this.chain) {
                // Look angles replace the authored pitch and yaw of head_ai and neck_ai but keep
                // their authored roll; every other bone uses its authored rotation.
                FlightVector rotation = bone.name().equals("head_ai")
                        ? new FlightVector(headPitch, headYaw, bone.rotation().z())
                        : bone.name().equals("neck_ai")
                        ? new FlightVector(neckPitch, neckYaw, bone.rotation().z())
                        : bone.rotation();
                // Composed as roll about BODY_FORWARD, times yaw about BODY_UP, times pitch about
                // BODY_RIGHT, each converted from degrees.
                FlightQuaternion rotation_ = FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_FORWARD, Math.toRadians(rotation.z()))
                .multiply(FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_UP, Math.toRadians(rotation.y())))
                .multiply(FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_RIGHT, Math.toRadians(rotation.x())));
                // Subtracting the pivot, rotating and adding it back turns the point about this
                // bone's pivot rather than the origin.
                point = bone.pivot().add(rotation_.rotate(point.subtract(bone.pivot())));
            }
            return point;
        }
    }
}
