package com.vallerel.common.entity.dragon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * A dragon rig read from its Bedrock geometry and animation JSON: the bone hierarchy, the rest pose
 * and the named clips, sampled into {@link MountedAuthoredPose}s.
 *
 * <p>Conventions are those of the mod's other Bedrock readers: pivots are in model pixels with x
 * mirrored; rotations are radians with x and y negated; a clip's rotation is added to the bone's
 * rest rotation while its position and scale replace the rest values; frames are in blocks and
 * pose each bone as translate(-x, y, z position), then about its pivot rotate Z, Y, X and scale.
 */
public final class MountedAuthoredRig {
    /** Every clip the mounted Night Fury anatomy plays. */
    static final Set<String> NIGHT_FURY_CLIPS = Set.of("idle", "walk", "run", "sit", "sleep", "swim",
            "hover", "fly", "glide", "dive", "blink", "eat", "eat_overlay", "bite_overlay",
            "plasma_blast_overlay", "observe", "warning");
    /**
     * A bone's slice of pose values holds rotation at 0-2 and position at 3-5. Every index whose
     * remainder by STRIDE is 6 or more is treated as scale.
     */
    private static final int STRIDE = MountedAuthoredPose.STRIDE;

    private final List<String> names;
    private final Map<String, Integer> indices = new HashMap<>();
    private final int[] parents;
    private final FlightVector[] pivots;
    /**
     * True for every locator_ bone and every bone above one.
     */
    private final boolean[] locatorAncestors;
    private final Map<String, Clip> clips = new HashMap<>();
    private final String fingerprint;
    private final MountedAuthoredPose restPose;

    /**
     * A holder class, so the rig loads on the first nightFury() call under the JVM's
     * class-initialisation lock. If that load fails, later calls fail as well, because the class
     * never initialises.
     */
    private static final class NightFury {
        private static final MountedAuthoredRig RIG = load();

        private static MountedAuthoredRig load() {
            // Try-with-resources closes both readers even when parsing throws.
            try (Reader geometry = resource("/assets/bda/model/nightfury.geo.json");
                 Reader animation = resource("/assets/bda/animation/nightfury.animation.json")) {
                return read(geometry, animation, "animation.bda.nightfury.", NIGHT_FURY_CLIPS);
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot load the mounted Night Fury rig", failure);
            }
        }

        private static Reader resource(String path) {
            InputStream input = MountedAuthoredRig.class.getResourceAsStream(path);
            if (input == null) {
                throw new IllegalStateException("Missing mounted rig resource " + path);
            }
            return new InputStreamReader(input, StandardCharsets.UTF_8);
        }
    }

    /** The shared Night Fury rig, loaded from the classpath once. */
    public static MountedAuthoredRig nightFury() {
        return NightFury.RIG;
    }

    /**
     * Reads the geometry and the clips whose animation key is {@code prefix + name} for each
     * requested name; a missing clip, bone or parent fails.
     */
    public static MountedAuthoredRig read(Reader geometry, Reader animation, String prefix, Set<String> clipNames) {
        JsonElement geometryJson = JsonParser.parseReader(geometry);
        JsonElement animationJson = JsonParser.parseReader(animation);
        return new MountedAuthoredRig(geometryJson, animationJson, prefix, clipNames);
    }

    /** Digest of both files' JSON content (formatting ignored), the same one a rig read from them reports. */
    public static String resourceFingerprint(Reader geometry, Reader animation) {
        return fingerprint(JsonParser.parseReader(geometry), JsonParser.parseReader(animation));
    }

    private MountedAuthoredRig(JsonElement geometryJson, JsonElement animationJson, String prefix, Set<String> clipNames) {
        // The digest is taken over the parsed trees, so whitespace does not change it, but key
        // order and number spelling still do.
        fingerprint = fingerprint(geometryJson, animationJson);
        JsonArray geometries = geometryJson.getAsJsonObject().getAsJsonArray("minecraft:geometry");
        // The file must hold exactly one geometry; zero or several are rejected.
        if (geometries == null || geometries.size() != 1) {
            throw new IllegalArgumentException("One rig geometry is required");
        }
        Map<String, JsonObject> declared = new LinkedHashMap<>();
        for (JsonElement element : geometries.get(0).getAsJsonObject().getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            // LinkedHashMap keeps the file order, so the bone order is stable for a given file.
            if (declared.put(bone.get("name").getAsString(), bone) != null) {
                throw new IllegalArgumentException("Duplicate rig bone: " + bone.get("name").getAsString());
            }
        }
        // Parents are ordered before their children, whatever the file order.
        List<String> ordered = new ArrayList<>();
        for (String name : declared.keySet()) {
            // Each top-level call starts a fresh path; bones placed earlier return at once.
            order(name, declared, ordered, new ArrayList<>());
        }
        names = List.copyOf(ordered);
        int count = names.size();
        parents = new int[count];
        pivots = new FlightVector[count];
        locatorAncestors = new boolean[count];
        double[] rest = new double[count * STRIDE];
        for (int index = 0; index < count; index++) {
            JsonObject bone = declared.get(names.get(index));
            indices.put(names.get(index), index);
            // The parent is always already indexed, because ordering put it earlier.
            parents[index] = bone.has("parent") ? indices.get(bone.get("parent").getAsString()) : -1;
            double[] pivot = vector(bone.get("pivot"), 0.0D);
            // 0.0D - x mirrors x while keeping a zero pivot at +0.0 rather than -0.0.
            pivots[index] = new FlightVector(0.0D - pivot[0], pivot[1], pivot[2]);
            double[] rotation = vector(bone.get("rotation"), 0.0D);
            for (int axis = 0; axis < 3; axis++) {
                // Degrees become radians, with x and y negated. Adding 0.0D turns -0.0 into +0.0.
                // Scale starts at 1 and position stays 0.
                rest[index * STRIDE + axis] = Math.toRadians(axis < 2 ? -rotation[axis] : rotation[axis]) + 0.0D;
                rest[index * STRIDE + 6 + axis] = 1.0D;
            }
        }
        for (int index = 0; index < count; index++) {
            if (names.get(index).startsWith("locator_")) {
                // The walk stops at a bone already marked, since all of its ancestors are marked
                // too. Each bone is therefore marked only once.
                for (int bone = index; bone >= 0 && !locatorAncestors[bone]; bone = parents[bone]) {
                    locatorAncestors[bone] = true;
                }
            }
        }
        restPose = MountedAuthoredPose.owned(this, rest);
        JsonObject animations = animationJson.getAsJsonObject().getAsJsonObject("animations");
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            // Animations outside the prefix, and requested names not found, are ignored here and
            // checked below.
            String name = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : null;
            if (name != null && clipNames.contains(name)) {
                clips.put(name, new Clip(this, name, entry.getValue().getAsJsonObject()));
            }
        }
        for (String name : clipNames) {
            if (!clips.containsKey(name)) {
                throw new IllegalArgumentException("Missing rig clip: " + prefix + name);
            }
        }
    }

    private static void order(String name, Map<String, JsonObject> declared, List<String> ordered, List<String> path) {
        if (ordered.contains(name)) {
            return;
        }
        JsonObject bone = declared.get(name);
        // A name already on the current path means a parent cycle. An undeclared name means a
        // missing parent.
        if (bone == null || path.contains(name)) {
            throw new IllegalArgumentException((bone == null ? "Missing rig parent: " : "Cyclic rig bone: ") + name);
        }
        path.add(name);
        if (bone.has("parent")) {
            order(bone.get("parent").getAsString(), declared, ordered, path);
        }
        ordered.add(name);
    }

    private static String fingerprint(JsonElement geometry, JsonElement animation) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(geometry.toString().getBytes(StandardCharsets.UTF_8));
            // A separator byte, so the boundary between the two documents is part of the digest.
            digest.update((byte) 0);
            digest.update(animation.toString().getBytes(StandardCharsets.UTF_8));
            // 64 hex characters, the length the anatomy codec allows.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** Three components from an array, a single number (all three) or a numeric string; absent gives the fallback. */
    private static double[] vector(JsonElement element, double fallback) {
        if (element == null) {
            return new double[] {fallback, fallback, fallback};
        }
        if (!element.isJsonArray()) {
            double value = number(element);
            return new double[] {value, value, value};
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            throw new IllegalArgumentException("Rig vectors need three components");
        }
        return new double[] {number(array.get(0)), number(array.get(1)), number(array.get(2))};
    }

    private static double number(JsonElement element) {
        try {
            // Numeric strings are trimmed and parsed. Expressions and other text fail. "NaN" and
            // "Infinity" parse, then fail the finiteness check.
            double value = element.getAsJsonPrimitive().isNumber() ? element.getAsDouble()
                    : Double.parseDouble(element.getAsString().trim());
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Rig values must be finite");
            }
            return value;
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException unsupported) {
            throw new IllegalArgumentException("Unsupported rig keyframe value: " + element, unsupported);
        }
    }

    public int boneCount() {
        return names.size();
    }

    public List<String> boneNames() {
        return names;
    }

    public int index(String name) {
        Integer index = indices.get(name);
        if (index == null) {
            throw new IllegalArgumentException("Unknown rig bone: " + name);
        }
        return index;
    }

    /** The parent's index, or -1 for a root bone. */
    public int parentIndex(int index) {
        return parents[index];
    }

    /** The bone's pivot in model pixels, x mirrored. */
    public FlightVector pivot(int index) {
        return pivots[index];
    }

    public String fingerprint() {
        return fingerprint;
    }

    public Clip clip(String name) {
        Clip clip = clips.get(name);
        if (clip == null) {
            throw new IllegalArgumentException("Unknown rig clip: " + name);
        }
        return clip;
    }

    public MountedAuthoredPose restPose() {
        return restPose;
    }

    /** The clip at phaseTicks over the rest pose. */
    public MountedAuthoredPose sample(String clip, double phaseTicks) {
        return overlay(restPose, clip, phaseTicks);
    }

    /** The base pose with every channel the clip animates replaced by the clip's value. */
    public MountedAuthoredPose overlay(MountedAuthoredPose base, String clip, double phaseTicks) {
        return place(base, clip, phaseTicks, false);
    }

    /** Like overlay, but only on locators and the bones they hang from. */
    public MountedAuthoredPose sampleLocatorAncestors(MountedAuthoredPose base, String clip, double phaseTicks) {
        return place(base, clip, phaseTicks, true);
    }

    private MountedAuthoredPose place(MountedAuthoredPose base, String name, double phaseTicks, boolean ancestorsOnly) {
        require(base);
        // The base is copied, so the pose passed in is never changed.
        double[] values = base.copyValues();
        write(values, clip(name), phaseTicks, ancestorsOnly, this::absolute);
        return MountedAuthoredPose.owned(this, values);
    }

    /** The base pose plus what the clip changes from the rest pose (scale multiplies). */
    public MountedAuthoredPose additiveOverlay(MountedAuthoredPose base, String clip, double phaseTicks,
                                              boolean ancestorsOnly) {
        require(base);
        double[] values = base.copyValues();
        double[] delta = delta(clip(clip), phaseTicks, ancestorsOnly);
        for (int index = 0; index < values.length; index++) {
            // For example, base scale 2 with clip scale 1.5 gives 3. Base rotation 0.2 with a clip
            // change of 0.1 gives 0.3.
            values[index] = index % STRIDE >= 6 ? values[index] * delta[index] : values[index] + delta[index];
        }
        return MountedAuthoredPose.owned(this, values);
    }

    /** Cross-fades from the source pose to the clip's first frame over the base; weight 0 is the source. */
    public MountedAuthoredPose blendOwned(MountedAuthoredPose base, MountedAuthoredPose source, String clip,
                                         double weight) {
        require(source);
        double[] from = source.copyValues();
        // The target is the clip's first frame, not its frame at any phase.
        double[] to = overlay(base, clip, 0.0D).copyValues();
        double amount = Math.clamp(weight, 0.0D, 1.0D);
        for (int index = 0; index < from.length; index++) {
            // Each value, rotation angles included, is blended on its own. A weight of 0.25 moves
            // a quarter of the way.
            from[index] += (to[index] - from[index]) * amount;
        }
        return MountedAuthoredPose.owned(this, from);
    }

    /**
     * Adds onto the base a change that fades from the relative source pose (see
     * relativeActionPose) to the clip's first frame.
     */
    public MountedAuthoredPose blendAdditiveOwned(MountedAuthoredPose base, MountedAuthoredPose source, String clip,
                                                 double weight) {
        require(base);
        require(source);
        double[] values = base.copyValues();
        double[] rest = restPose.copyValues();
        double[] relative = source.copyValues();
        double[] target = delta(clip(clip), 0.0D, false);
        double amount = Math.clamp(weight, 0.0D, 1.0D);
        for (int index = 0; index < values.length; index++) {
            boolean scale = index % STRIDE >= 6;
            // Relative poses store rest plus the difference, so subtracting rest recovers the
            // difference. Scale entries already hold the ratio.
            double from = scale ? relative[index] : relative[index] - rest[index];
            double change = from + (target[index] - from) * amount;
            values[index] = scale ? values[index] * change : values[index] + change;
        }
        return MountedAuthoredPose.owned(this, values);
    }

    /**
     * What the authored pose adds to the base, stored over the rest pose: rest plus the difference
     * for rotation and position, the ratio for scale. Equal poses give the rest pose.
     */
    public MountedAuthoredPose relativeActionPose(MountedAuthoredPose authored, MountedAuthoredPose base) {
        require(authored);
        require(base);
        double[] values = restPose.copyValues();
        double[] over = authored.copyValues();
        double[] under = base.copyValues();
        for (int index = 0; index < values.length; index++) {
            values[index] = index % STRIDE >= 6
                    ? (under[index] == 0.0D ? 1.0D : over[index] / under[index])
                    : values[index] + over[index] - under[index];
        }
        return MountedAuthoredPose.owned(this, values);
    }

    /** The locator's frame in the posed model, in blocks, before the model's 180-degree turn and lift. */
    public Matrix4d locatorFrame(MountedAuthoredPose pose, String locator) {
        require(pose);
        int tip = index(locator);
        List<Integer> chain = new ArrayList<>();
        for (int bone = tip; bone >= 0; bone = parents[bone]) {
            // The chain is built root first, so parent transforms apply before their children's.
            chain.addFirst(bone);
        }
        Matrix4d frame = new Matrix4d();
        for (int bone : chain) {
            int at = bone * STRIDE;
            // Pivots and positions are in model pixels, 16 to a block.
            FlightVector pivot = pivots[bone].scale(1.0D / 16.0D);
            // Position x is negated to match the mirrored pivots. Rotation and scale happen about
            // the bone's pivot.
            frame.translate(-pose.value(at + 3) / 16.0D, pose.value(at + 4) / 16.0D, pose.value(at + 5) / 16.0D)
                    .translate(pivot.x(), pivot.y(), pivot.z())
                    .rotateZYX(pose.value(at + 2), pose.value(at + 1), pose.value(at))
                    .scale(pose.value(at + 6), pose.value(at + 7), pose.value(at + 8))
                    .translate(-pivot.x(), -pivot.y(), -pivot.z());
        }
        FlightVector pivot = pivots[tip].scale(1.0D / 16.0D);
        // Moves the origin onto the locator's own pivot.
        return frame.translate(pivot.x(), pivot.y(), pivot.z());
    }

    /** The locator's position in the posed model, in blocks. */
    public FlightVector locator(MountedAuthoredPose pose, String locator) {
        Vector3d point = locatorFrame(pose, locator).getTranslation(new Vector3d());
        return new FlightVector(point.x, point.y, point.z);
    }

    private void require(MountedAuthoredPose pose) {
        // Poses are tied to one rig instance; a pose from an equal rig loaded separately is still
        // rejected.
        if (pose == null || pose.rig != this) {
            throw new IllegalArgumentException("Pose belongs to another rig");
        }
    }

    private double absolute(int bone, int channel, int axis, double key) {
        return switch (channel) {
            // Rotation keys add onto the rest rotation, with x and y negated and degrees turned
            // into radians. Position and scale keys replace the rest values.
            case 0 -> restPose.value(bone * STRIDE + axis) + Math.toRadians(axis < 2 ? -key : key);
            default -> key;
        };
    }

    /** Per value: the clip's change from rest (rotation, position) or its scale; untouched channels give 0 or 1. */
    private double[] delta(Clip clip, double phaseTicks, boolean ancestorsOnly) {
        double[] delta = new double[names.size() * STRIDE];
        for (int index = 0; index < delta.length; index++) {
            // Starts as no change: 0 for rotation and position, 1 for scale.
            delta[index] = index % STRIDE >= 6 ? 1.0D : 0.0D;
        }
        // Rest position is 0 and rest scale 1, so the key itself is the change there.
        write(delta, clip, phaseTicks, ancestorsOnly,
                (bone, channel, axis, key) -> channel == 0 ? Math.toRadians(axis < 2 ? -key : key) : key);
        return delta;
    }

    private interface KeyValue {
        double of(int bone, int channel, int axis, double key);
    }

    /** Writes each keyed channel of the clip at the phase into values, as the given function turns it. */
    private void write(double[] values, Clip clip, double phaseTicks, boolean ancestorsOnly, KeyValue value) {
        double[] key = new double[3];
        double seconds = clip.seconds(phaseTicks);
        for (int track = 0; track < clip.bones.length; track++) {
            int bone = clip.bones[track];
            if (ancestorsOnly && !locatorAncestors[bone]) {
                continue;
            }
            for (int channel = 0; channel < 3; channel++) {
                // An unkeyed channel keeps whatever values already holds.
                if (clip.channels[track][channel] != null) {
                    clip.channels[track][channel].value(seconds, key);
                    for (int axis = 0; axis < 3; axis++) {
                        values[bone * STRIDE + channel * 3 + axis] = value.of(bone, channel, axis, key[axis]);
                    }
                }
            }
        }
    }

    /** One named clip: its length, whether it loops, and keyframe tracks per animated bone. */
    public static final class Clip {
        private final double lengthTicks;
        private final boolean looping;
        private final int[] bones;
        private final Track[][] channels;

        private Clip(MountedAuthoredRig rig, String name, JsonObject source) {
            JsonElement loop = source.get("loop");
            // "hold_on_last_frame" and false both play once and hold the last frame.
            looping = loop != null && loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean() && loop.getAsBoolean();
            JsonObject animated = source.has("bones") ? source.getAsJsonObject("bones") : new JsonObject();
            bones = new int[animated.size()];
            channels = new Track[animated.size()][];
            double end = 0.0D;
            int track = 0;
            for (Map.Entry<String, JsonElement> bone : animated.entrySet()) {
                // A clip naming a bone the rig lacks throws.
                bones[track] = rig.index(bone.getKey());
                JsonObject object = bone.getValue().getAsJsonObject();
                channels[track] = new Track[] {Track.read(object.get("rotation")),
                        Track.read(object.get("position")), Track.read(object.get("scale"))};
                for (Track channel : channels[track]) {
                    // With no animation_length, the clip lasts until its latest keyframe across
                    // all channels, or 0 when nothing is keyed.
                    end = channel == null ? end : Math.max(end, channel.times[channel.times.length - 1]);
                }
                track++;
            }
            double seconds = source.has("animation_length") ? number(source.get("animation_length")) : end;
            if (seconds < 0.0D) {
                throw new IllegalArgumentException("Negative clip length: " + name);
            }
            // For example, 1.5 s becomes 30 ticks.
            lengthTicks = seconds * 20.0D;
        }

        public double lengthTicks() {
            return lengthTicks;
        }

        public boolean looping() {
            return looping;
        }

        /** Phase in ticks to clip seconds: looping clips wrap, others hold their last frame. */
        private double seconds(double phaseTicks) {
            double ticks = Math.max(0.0D, phaseTicks);
            // Negative phases read as 0. With a 40-tick clip, phase 50 gives 10 ticks (0.5 s) when
            // looping and 40 ticks (2 s) otherwise. A zero-length clip always reads frame 0.
            ticks = lengthTicks <= 0.0D ? 0.0D : looping ? ticks % lengthTicks : Math.min(ticks, lengthTicks);
            return ticks / 20.0D;
        }
    }

    /** Keyframes of one channel, linearly interpolated; outside them the nearest keyframe holds. */
    private record Track(double[] times, double[][] values) {
        static Track read(JsonElement element) {
            if (element == null) {
                return null;
            }
            if (!element.isJsonObject()) {
                // A bare value rather than a keyframe map is a constant, keyed at time 0.
                return new Track(new double[] {0.0D}, new double[][] {vector(element, 0.0D)});
            }
            List<Map.Entry<String, JsonElement>> keys = new ArrayList<>(element.getAsJsonObject().entrySet());
            // Keys sort numerically, so "10" comes after "2". A non-numeric key throws
            // NumberFormatException.
            keys.sort((a, b) -> Double.compare(Double.parseDouble(a.getKey()), Double.parseDouble(b.getKey())));
            double[] times = new double[keys.size()];
            double[][] values = new double[keys.size()][];
            for (int index = 0; index < times.length; index++) {
                times[index] = Double.parseDouble(keys.get(index).getKey());
                JsonElement value = keys.get(index).getValue();
                // A keyframe written as {"pre": ..., "post": ...} holds its "post" value.
                if (value.isJsonObject()) {
                    JsonObject frame = value.getAsJsonObject();
                    // Falls back to "pre" when "post" is absent. With neither, the value reads as
                    // zeros.
                    value = frame.has("post") ? frame.get("post") : frame.get("pre");
                }
                values[index] = vector(value, 0.0D);
            }
            if (times.length == 0) {
                throw new IllegalArgumentException("Empty rig keyframe track");
            }
            return new Track(times, values);
        }

        void value(double seconds, double[] out) {
            int next = 0;
            // Ends with times[next - 1] < seconds <= times[next]. The divisor below is therefore
            // positive even when two keyframes share a time.
            while (next < times.length && times[next] < seconds) {
                next++;
            }
            if (next == 0 || next == times.length) {
                System.arraycopy(values[next == 0 ? 0 : times.length - 1], 0, out, 0, 3);
                return;
            }
            // For example, keys 0 → 0 and 1 → 10 give 2.5 at 0.25 s.
            double amount = (seconds - times[next - 1]) / (times[next] - times[next - 1]);
            for (int axis = 0; axis < 3; axis++) {
                out[axis] = values[next - 1][axis] + (values[next][axis] - values[next - 1][axis]) * amount;
            }
        }
    }
}
