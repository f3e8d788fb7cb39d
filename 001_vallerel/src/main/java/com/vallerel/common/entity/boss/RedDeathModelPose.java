/*
 * Loads a bone hierarchy and keyframed animation clips from bundled JSON when the class loads,
 * then computes per-bone transforms and model-space matrices for a given animation state and time.
 * sample layers a base clip, cross-faded from the previous base, with an action clip, cross-faded
 * from the previous action. For the breath action it then overrides root, neck, head and jaw so
 * the head aims. The resulting Snapshot lazily builds combat colliders and their bounds through
 * RedDeathCombatMesh. WorldFrame places a snapshot in the world using root, yaw, SCALE and
 * RENDER_LIFT. Keyframe values are small arithmetic expressions compiled once into functions of
 * clip seconds.
 */
package com.vallerel.common.entity.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RedDeathModelPose {
    /**
     * Model units are multiplied by SCALE before body rotation, and RENDER_LIFT is added to the
     * root's y, in WorldFrame.point, WorldFrame.local and worldPoint alike.
     */
    public static final double SCALE = 0.71875D;
    public static final double RENDER_LIFT = 0.11499999999999999D;

    /**
     * Bones keep the geometry file's order; frames() walks this order and reads each parent's
     * matrix, so every parent must appear before its children.
     */
    private static final Map<String, Bone> BONES = readBones();
    /**
     * Maps clip name, with its prefix stripped, to bone name, then to that bone's channel tracks;
     * both levels are immutable copies.
     */
    private static final Map<String, Map<String, Channels>> CLIPS = readClips();

    private RedDeathModelPose() {
    }

    /**
     * pivot has x negated, and rotation is in radians with x and y negated, as readBones builds
     * them.
     */
    public record Bone(String name, String parent, class_243 pivot, class_243 rotation) {
    }

    public record Transform(class_243 rotation, class_243 position, class_243 scale) {
        /**
         * Blends each of the three vectors separately by the same weight; sample passes the
         * outgoing pose as a and the incoming pose as b.
         */
        private static Transform blend(Transform a, Transform b, double weight) {
            return new Transform(a.rotation.method_35590(b.rotation, weight),
                    a.position.method_35590(b.position, weight), a.scale.method_35590(b.scale, weight));
        }
    }

    /**
     * All start values are game ticks and an empty action name means no action layer; the previous
     * fields let the outgoing clip be held at the time it had reached while the new one fades in.
     */
    public record State(String base, String previousBase, long baseStarted, String action,
            String previousAction, long actionStarted, long previousActionStarted,
            long previousBaseStarted) {
        /**
         * Leaves previousBaseStarted at 0, so the previous base is held at baseStarted minus its
         * own transition ticks, converted to seconds.
         */
        public State(String base, String previousBase, long baseStarted, String action,
                String previousAction, long actionStarted, long previousActionStarted) {
            this(base, previousBase, baseStarted, action, previousAction, actionStarted,
                    previousActionStarted, 0L);
        }
    }

    public static final class Snapshot {
        private final Map<String, Transform> transforms;
        private final Map<String, Matrix4f> frames;
        private final State state;
        private final double time;
        private final class_243 localAim;
        private final boolean releasing;
        /**
         * Colliders and envelope are computed on first request and then cached for this snapshot.
         */
        private List<RedDeathCombatMesh.PreparedCube> colliders;
        private class_238 envelope;

        private Snapshot(Map<String, Transform> transforms, Map<String, Matrix4f> frames,
                State state, double time, class_243 localAim, boolean releasing) {
            this.transforms = transforms;
            this.frames = frames;
            this.state = state;
            this.time = time;
            this.localAim = localAim;
            this.releasing = releasing;
        }

        public Map<String, Transform> transforms() {
            return transforms;
        }

        public class_243 point(String bone, class_243 bakedPoint) {
            return vector(frames.get(bone).transformPosition(bakedPoint.method_46409()));
        }

        /**
         * Returns a copy, so callers can transform it without altering the cached frame.
         */
        public Matrix4f frame(String bone) {
            return new Matrix4f(frames.get(bone));
        }

        public List<RedDeathCombatMesh.PreparedCube> colliders() {
            if (colliders == null) colliders = RedDeathCombatMesh.prepare(this);
            return colliders;
        }

        public class_238 envelope() {
            if (envelope == null) {
                // Unions every collider's bounds; with no colliders the envelope stays null and
                // the loop runs again on the next call.
                for (var collider : colliders()) envelope = envelope == null ? collider.bounds() : envelope.method_991(collider.bounds());
            }
            return envelope;
        }
    }

    public record WorldFrame(long tick, class_243 root, float yaw, Snapshot pose) {
        /**
         * Model point to world: scale by SCALE, rotate by yaw, then add the root shifted by
         * RENDER_LIFT on y.
         */
        public class_243 point(class_243 modelPoint) {
            return root.method_1031(0.0D, RENDER_LIFT, 0.0D)
                    .method_1019(rotateBody(modelPoint.method_1021(SCALE), yaw));
        }

        /**
         * Inverse of point: subtract the lifted root, undo the yaw rotation, then divide by SCALE.
         */
        public class_243 local(class_243 worldPoint) {
            return unrotateBody(worldPoint.method_1020(root.method_1031(0.0D, RENDER_LIFT, 0.0D)), yaw)
                    .method_1021(1.0D / SCALE);
        }

        /**
         * World bounds of one combat cube: its bounds pushed through the cube's world frame, then
         * offset by root.
         */
        public class_238 cubeBounds(int id) {
            var cube = RedDeathCombatMesh.cube(id);
            Matrix4f frame = RedDeathCombatMesh.worldFrame(yaw, cube, pose);
            return RedDeathCombatMesh.transformBounds(frame, cube.bounds()).method_997(root);
        }

        /**
         * Builds an in-between frame by resampling current's state at an interpolated time rather
         * than blending bone transforms, so this frame's state is not used.
         */
        public WorldFrame interpolateTo(WorldFrame current, double amount) {
            if (amount <= 0.0D) return this;
            if (amount >= 1.0D) return current;
            float yaw = class_3532.method_17821((float) amount, this.yaw, current.yaw);
            // The aim is stored relative to current's body; rotating it out with current's yaw and
            // back in with the blended yaw keeps the same world direction.
            class_243 aim = current.pose.localAim;
            if (aim != null)
                aim = unrotateBody(rotateBody(aim, current.yaw), yaw);
            // Example: pose times 100 and 104 with amount 0.25 resample at 101.
            double time = pose.time + (current.pose.time - pose.time) * amount;
            var pose = sample(current.pose.state, time, aim, current.pose.releasing);
            return new WorldFrame(current.tick, root.method_35590(current.root, amount), yaw, pose);
        }
    }

    public static List<Bone> bones() { return List.copyOf(BONES.values()); }

    public static JsonObject geometry() {
        return read("/assets/bda/model/red_death.geo.json").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
    }

    public static Snapshot sample(State state, double gameTicks, class_243 localAim, boolean releasing) {
        // Base clip time starts only after its transition ends; e.g. base started at tick 100 with
        // 3 transition ticks gives baseSeconds 0.35 and baseBlend 1 at tick 110, while at tick 101
        // baseBlend is 1/3 and the new clip sits at time 0.
        double transition = transitionTicks(state.base);
        double baseSeconds = Math.max(0, gameTicks - state.baseStarted - transition) / 20D;
        // The previous base is frozen at the clip time it had reached when it was replaced.
        double previousSeconds = Math.max(0, state.baseStarted - state.previousBaseStarted
                - transitionTicks(state.previousBase)) / 20D;
        double baseBlend = Math.clamp((gameTicks - state.baseStarted) / transition, 0D, 1D);
        // Actions use a fixed 2-tick cross-fade, and their clip time starts only after it.
        double actionAge = Math.max(0D, gameTicks - state.actionStarted);
        double actionSeconds = Math.max(0D, actionAge - 2D) / 20D;
        double actionBlend = Math.clamp(actionAge / 2D, 0D, 1D);
        Map<String, Transform> transforms = new LinkedHashMap<>();
        for (Bone bone : BONES.values()) {
            // The base layer has no fallback, so channels it does not animate take the bone's rest
            // values.
            Transform current = transform(bone, state.base, baseSeconds, null);
            if (baseBlend < 1.0D)
                current = Transform.blend(transform(bone, state.previousBase, previousSeconds, null), current, baseBlend);
            // Action clips fall back to the blended base pose for channels they don't animate; the
            // previous action is held at the time it had reached when the new one started.
            Transform previousAction = state.previousAction.isEmpty() ? current
                    : transform(bone, state.previousAction,
                    Math.max(0, state.actionStarted - state.previousActionStarted - 2) / 20D, current);
            Transform action = state.action.isEmpty() ? current
                    : transform(bone, state.action, actionSeconds, current);
            // Once actionBlend reaches 1 only the new action remains, or the base alone when the
            // action name is empty.
            current = Transform.blend(previousAction, action, actionBlend);
            transforms.put(bone.name, current);
        }
        // Only breath gets the fire-aiming overrides; a fly_up base selects the climbing variant
        // of the fire pose.
        if (state.action.equals("breath")) {
            applyFire(transforms, actionSeconds, state.base.equals("fly_up"), localAim, releasing);
        }
        return new Snapshot(Map.copyOf(transforms), frames(transforms), state, gameTicks,
                localAim, releasing);
    }

    public static class_243 worldPoint(RedDeathEntity entity, String bone, class_243 bakedPoint, float partialTick) {
        // When the level's field_9236 flag is set, yaw is blended by partialTick between
        // field_6220 and field_6283 and the root comes from method_30950(partialTick); otherwise
        // the current values are used.
        float yaw = entity.method_37908().field_9236
                ? class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283) : entity.field_6283;
        class_243 root = entity.method_37908().field_9236 ? entity.method_30950(partialTick)
                : entity.method_19538();
        return root.method_1031(0.0D, RENDER_LIFT, 0.0D)
                .method_1019(rotateBody(entity.hitboxPose(partialTick).point(bone, bakedPoint)
                        .method_1021(SCALE), yaw));
    }

    public static Matrix4f bodyRotation(float yaw) {
        return new Matrix4f().rotation(class_7833.field_40716.rotationDegrees(180F - yaw));
    }

    public static class_243 rotateBody(class_243 point, float yaw) {
        // Only the m00, m02, m20 and m22 entries feed x and z and only m11 feeds y; the matrix's
        // other entries are not read.
        Matrix4f rotation = bodyRotation(yaw);
        return new class_243(rotation.m00() * point.field_1352 + rotation.m20() * point.field_1350,
                rotation.m11() * point.field_1351,
                rotation.m02() * point.field_1352 + rotation.m22() * point.field_1350);
    }

    public static class_243 unrotateBody(class_243 point, float yaw) {
        Matrix4f rotation = bodyRotation(yaw);
        // Inverts the x/z 2x2 block through its determinant, which is 1 up to rounding for a pure
        // rotation, and divides y by m11, undoing rotateBody for the same yaw.
        double determinant = (double) rotation.m00() * rotation.m22() - (double) rotation.m20() * rotation.m02();
        return new class_243((rotation.m22() * point.field_1352 - rotation.m20() * point.field_1350) / determinant,
                point.field_1351 / rotation.m11(),
                (rotation.m00() * point.field_1350 - rotation.m02() * point.field_1352) / determinant);
    }

    public static Snapshot fixed(String clip, double seconds) {
        // Setting baseStarted to minus the transition makes baseSeconds equal seconds and
        // baseBlend 1 for any non-negative time; the empty action names skip both action layers.
        return sample(new State(clip, clip, -transitionTicks(clip), "", "", 0L, 0L),
                seconds * 20D, null, false);
    }

    private static int transitionTicks(String clip) {
        // fly and fly_up cross-fade over 8 ticks, every other clip over 3.
        return clip.equals("fly") || clip.equals("fly_up") ? 8 : 3;
    }

    private static Transform transform(Bone bone, String clip, double seconds, Transform fallback) {
        // Default fallback is the rest pose: the bone's rotation, field_1353 as position and unit
        // scale.
        if (fallback == null) fallback = new Transform(bone.rotation, class_243.field_1353, new class_243(1.0D, 1.0D, 1.0D));
        var channels = CLIPS.getOrDefault(clip, Map.of()).get(bone.name);
        if (channels == null) return fallback;
        // bite, roar and breath are held at 2.5, 4.5 and 5.375 seconds; other clips get the
        // unclamped time.
        double time = clip.equals("bite") ? Math.min(seconds, 2.5D)
                : clip.equals("roar") ? Math.min(seconds, 4.5D)
                : clip.equals("breath") ? Math.min(seconds, 5.375D) : seconds;
        // Keyframe degrees get the same sign flip and radian conversion as bone rotations and are
        // added to the rest rotation; a missing channel keeps the fallback's value.
        var rotation = channels.rotation == null ? fallback.rotation
                : bone.rotation.method_1019(channels.rotation.value(time)
                .method_18805(-Math.PI / 180D, -Math.PI / 180D, Math.PI / 180D));
        var position = channels.position == null ? fallback.position : channels.position.value(time);
        var scale = channels.scale == null ? fallback.scale : channels.scale.value(time);
        return new Transform(rotation, position, scale);
    }

    private static Map<String, Matrix4f> frames(Map<String, Transform> transforms) {
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        for (Bone bone : BONES.values()) {
            var t = transforms.get(bone.name);
            // Bones without a parent start from the identity; the others start from the parent
            // matrix built earlier in this loop.
            var parent = bone.parent == null ? new Matrix4f() : result.get(bone.parent);
            var r = t.rotation.method_46409();
            var p = bone.pivot.method_46409();
            // Applied in order: parent, keyframe offset with x mirrored, then rotation and scale
            // about the pivot by translating to it and back.
            result.put(bone.name, new Matrix4f(parent)
                    .translate(t.position.method_18805(-1D, 1D, 1D).method_46409())
                    .translate(p)
                    .rotateZYX(r.z, r.y, r.x)
                    .scale(t.scale.method_46409())
                    .translate(-p.x, -p.y, -p.z));
        }
        return result;
    }

    private static void applyFire(Map<String, Transform> transforms, double seconds, boolean climb,
            class_243 localAim, boolean releasing) {
        var firing = RedDeathFirePose.sample(climb, seconds);
        var root = transforms.get("root");
        // Ramps from 0 to 0.75 over the first 0.5 s; e.g. at 0.25 s it is 0.375, moving root pitch
        // 37.5% toward the fire pitch and shrinking the root offset to 62.5%.
        double steady = 0.75D * Math.clamp(seconds / 0.5D, 0D, 1D);
        transforms.put("root", new Transform(
                new class_243(root.rotation.field_1352 + (firing.rootPitch() - root.rotation.field_1352) * steady,
                        root.rotation.field_1351, root.rotation.field_1350), root.position.method_1021(1.0D - steady),
                root.scale));
        // These bones are overwritten outright rather than blended, keeping only their animated
        // scale.
        replace(transforms, "neck", new class_243(firing.neckPitch(), 0, 0), new class_243(0, -4, 0));
        replace(transforms, "neck2", new class_243(Math.toRadians(-2.5D), 0, 0), class_243.field_1353);
        replace(transforms, "Head", new class_243(firing.headPitch(), 0, 0), new class_243(0, 0, firing.headZ()));
        // Aiming runs only when localAim's squared length is finite and above 1e-8, so it can be
        // normalized.
        if (localAim != null && localAim.method_1027() > 1.0E-8D && Double.isFinite(localAim.method_1027())) {
            // neck2 takes 35% of the correction first; Head then corrects the error that remains,
            // because correctAim rebuilds all frames from the updated map.
            correctAim(transforms, "neck2", localAim.method_1029(), 0.35F);
            correctAim(transforms, "Head", localAim.method_1029(), 1.0F);
        }
        // While releasing, the jaw is forced to -47.5 degrees on x.
        if (releasing)
            replace(transforms, "Jaw", new class_243(Math.toRadians(-47.5D), 0, 0), transforms.get("Jaw").position);
    }

    private static void replace(Map<String, Transform> t, String name, class_243 rotation, class_243 position) {
        t.put(name, new Transform(rotation, position, t.get(name).scale));
    }

    /**
     * Turns joint so the Head's -Z axis moves toward direction by the given fraction, working in
     * the joint parent's space; joint must have a parent bone.
     */
    private static void correctAim(Map<String, Transform> transforms, String joint, class_243 direction,
            float amount) {
        // Frames are rebuilt on every call so they include corrections already applied.
        var f = frames(transforms);
        var inverse = new Matrix4f(f.get(BONES.get(joint).parent)).invert();
        Vector3f forward = f.get("Head").transformDirection(new Vector3f(0, 0, -1)).normalize();
        // Shortest-arc rotation from the head's current forward to the target, both expressed in
        // the parent's space.
        var correction = new Quaternionf().rotationTo(inverse.transformDirection(forward).normalize(),
                inverse.transformDirection(direction.method_46409()).normalize());
        Transform t = transforms.get(joint);
        // Slerp from identity takes the given fraction of the correction, which is then applied on
        // top of the joint's existing ZYX rotation.
        var rotated = new Quaternionf().slerp(correction, amount)
                .mul(new Quaternionf().rotationZYX((float) t.rotation.field_1350,
                        (float) t.rotation.field_1351, (float) t.rotation.field_1352));
        var m = new Matrix3f().rotation(rotated.normalize());
        // Converts back to x, y, z angles for rotateZYX; when |m02| is near 1 the y angle is ±90
        // degrees and x and z can't be separated, so x is set to 0.
        class_243 angles = Math.abs(m.m02()) >= 0.999999F
                ? new class_243(0D, Math.copySign(Math.PI / 2D, -m.m02()), Math.atan2(-m.m10(), m.m11()))
                : new class_243(Math.atan2(m.m12(), m.m22()), Math.asin(Math.clamp(-m.m02(), -1F, 1F)),
                        Math.atan2(m.m01(), m.m00()));
        replace(transforms, joint, angles, t.position);
    }

    static class_243 vector(Vector3f v) { return new class_243(v.x, v.y, v.z); }

    /**
     * Reads the first three numbers of a JSON array; a missing element yields fallback.
     */
    static class_243 array(JsonElement e, class_243 fallback) {
        if (e == null) return fallback;
        JsonArray a = e.getAsJsonArray();
        return new class_243(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    static JsonObject read(String resource) {
        // A missing resource or read failure becomes IllegalStateException, which makes the static
        // initializers fail.
        try (InputStream stream = RedDeathModelPose.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IllegalStateException("Missing Red Death resource " + resource);
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new IllegalStateException("Cannot read " + resource, e); }
    }

    private static Map<String, Bone> readBones() {
        Map<String, Bone> result = new LinkedHashMap<>();
        for (JsonElement element : geometry().getAsJsonArray("bones")) {
            var b = element.getAsJsonObject();
            String name = b.get("name").getAsString();

            // Pivot x and rotation signs are mirrored here to match the conversion transform
            // applies to keyframes.
            result.put(name, new Bone(name, b.has("parent") ? b.get("parent").getAsString() : null,
                    array(b.get("pivot"), class_243.field_1353).method_18805(-1, 1, 1),
                    array(b.get("rotation"), class_243.field_1353).method_18805(-Math.PI / 180D, -Math.PI / 180D, Math.PI / 180D)));
        }
        return result;
    }

    private static final class Channels {
        private final Track rotation;
        private final Track position;
        private final Track scale;

        private Channels(Track rotation, Track position, Track scale) {
            this.rotation = rotation; this.position = position; this.scale = scale;
        }
    }

    private static Map<String, Map<String, Channels>> readClips() {
        Map<String, Map<String, Channels>> result = new LinkedHashMap<>();
        for (var entry : read("/assets/bda/animation/red_death.animation.json")
                .getAsJsonObject("animations").entrySet()) {
            Map<String, Channels> bones = new LinkedHashMap<>();
            for (var bone : entry.getValue().getAsJsonObject().getAsJsonObject("bones").entrySet()) {
                var b = bone.getValue().getAsJsonObject();
                bones.put(bone.getKey(), new Channels(Track.read(b.get("rotation")),
                        Track.read(b.get("position")), Track.read(b.get("scale"))));
            }
            // Drops as many leading characters as the prefix has, without checking that they match
            // it.
            result.put(entry.getKey().substring("animation.bda.red_death.".length()), Map.copyOf(bones));
        }
        return Map.copyOf(result);
    }

    /**
     * Each axis has its own compiled expression of clip seconds.
     */
    private record Frame(double time, DoubleUnaryOperator[] values) {
        class_243 value(double time) {
            return new class_243(values[0].applyAsDouble(time), values[1].applyAsDouble(time), values[2].applyAsDouble(time));
        }
    }

    private record Track(List<Frame> frames) {
        /**
         * An object maps time strings to keyframes; any other value is a single keyframe at time
         * 0. Frames are sorted by time afterwards.
         */
        static Track read(JsonElement e) {
            if (e == null) return null;
            List<Frame> result = new ArrayList<>();
            if (e.isJsonObject()) {
                for (var f : e.getAsJsonObject().entrySet()) result.add(frame(Double.parseDouble(f.getKey()), f.getValue()));
            } else result.add(frame(0D, e));
            result.sort(Comparator.comparingDouble(Frame::time));
            return new Track(List.copyOf(result));
        }

        static Frame frame(double time, JsonElement e) {
            DoubleUnaryOperator[] values = new DoubleUnaryOperator[3];
            // Object-shaped keyframes are rejected; an array gives one expression per axis, and a
            // single value is used for all three.
            if (e.isJsonObject())
                throw new IllegalArgumentException("Unsupported Red Death keyframe shape: " + e);
            for (int i = 0; i < 3; i++)
                values[i] = Expression.compile(e.isJsonArray()
                        ? e.getAsJsonArray().get(i).getAsString() : e.getAsString());
            return new Frame(time, values);
        }

        /**
         * Before the first key the first frame is used and after the last key the last; between
         * keys prev and next are evaluated at the same time and blended linearly, e.g. keys at 0
         * and 1 with time 0.25 give weight 0.25. Equal-time keys never reach the division because
         * the earlier one matches first.
         */
        class_243 value(double time) {
            Frame first = frames.getFirst();
            if (time <= first.time) return first.value(time);
            for (int i = 1; i < frames.size(); i++) {
                Frame next = frames.get(i), prev = frames.get(i - 1);
                if (time <= next.time)
                    return prev.value(time).method_35590(next.value(time), (time - prev.time) / (next.time - prev.time));
            }
            return frames.getLast().value(time);
        }
    }

    /** Parses the small subset of keyframe expressions used by the animation clips. */
    private static final class Expression {
        private final String text;
        private int at;

        /**
         * Spaces are stripped before parsing, so at indexes the compacted text.
         */
        private Expression(String text) { this.text = text.replace(" ", ""); }

        static DoubleUnaryOperator compile(String text) {
            var parser = new Expression(text);
            var result = parser.sum();
            // Rejects trailing text that the grammar did not consume.
            if (parser.at != parser.text.length())
                throw new IllegalArgumentException("Unsupported Red Death expression: " + text);
            return result;
        }

        private boolean take(char c) {
            if (at < text.length() && text.charAt(at) == c) { at++; return true; }
            return false;
        }

        /**
         * Left-associative: 1-2-3 parses as (1-2)-3.
         */
        private DoubleUnaryOperator sum() {
            DoubleUnaryOperator left = product();
            while (at < text.length()) {
                char op = text.charAt(at);
                if (op != '+' && op != '-') break;
                at++;
                var a = left; var b = product();
                left = op == '+' ? t -> a.applyAsDouble(t) + b.applyAsDouble(t)
                        : t -> a.applyAsDouble(t) - b.applyAsDouble(t);
            }
            return left;
        }

        /**
         * Binds tighter than sum, so 1+2*3 evaluates to 7.
         */
        private DoubleUnaryOperator product() {
            DoubleUnaryOperator left = atom();
            while (at < text.length()) {
                char op = text.charAt(at);
                if (op != '*' && op != '/') break;
                at++;
                var a = left; var b = atom();
                left = op == '*' ? t -> a.applyAsDouble(t) * b.applyAsDouble(t)
                        : t -> a.applyAsDouble(t) / b.applyAsDouble(t);
            }
            return left;
        }

        /**
         * An atom is a unary sign, a parenthesised sum, q.anim_time (clip seconds), math.sin or
         * math.cos of an angle in degrees, or a plain decimal number.
         */
        private DoubleUnaryOperator atom() {
            if (take('+')) return atom();
            if (take('-')) { var v = atom(); return t -> -v.applyAsDouble(t); }
            if (take('(')) { var v = sum(); if (!take(')')) throw new IllegalArgumentException(text); return v; }
            if (text.startsWith("q.anim_time", at)) { at += 11; return t -> t; }
            for (String name : List.of("math.sin", "math.cos")) {
                if (text.startsWith(name, at)) {
                    at += name.length();
                    if (!take('(')) throw new IllegalArgumentException(text);
                    var v = sum();
                    if (!take(')')) throw new IllegalArgumentException(text);
                    return name.equals("math.sin") ? t -> Math.sin(Math.toRadians(v.applyAsDouble(t)))
                            : t -> Math.cos(Math.toRadians(v.applyAsDouble(t)));
                }
            }
            // Only digits and dots count, so an unrecognised character leaves no number and
            // parseDouble throws.
            int start = at;
            while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
            double number = Double.parseDouble(text.substring(start, at));
            return t -> number;
        }
    }
}
