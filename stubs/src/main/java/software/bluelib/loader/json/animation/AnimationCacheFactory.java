// Stand-in for BlueLib's reading of a .animation.json file: its clips, each bone's channels as keyframes from one value to the next.
package software.bluelib.loader.json.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.animations.AnimationLibraryCache;
import software.bluelib.loader.cache.animations.keyframe.BoneAnimationCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeStackCache;
import software.bluelib.loader.geckolib.math.MathValue;

public final class AnimationCacheFactory {
    private AnimationCacheFactory() {}

    /** Every clip under "animations"; values stay as written (rotations in degrees), keyframe lengths are in ticks. */
    public static AnimationLibraryCache bake(JsonObject file) {
        Map<String, AnimationCache> animations = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> clip : file.getAsJsonObject("animations").entrySet()) {
            JsonObject source = clip.getValue().getAsJsonObject();
            JsonObject bones = source.has("bones") ? source.getAsJsonObject("bones") : new JsonObject();
            List<BoneAnimationCache> boneAnimations = new ArrayList<>();
            double end = 0.0D;
            for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
                JsonObject channels = bone.getValue().getAsJsonObject();
                boneAnimations.add(new BoneAnimationCache(bone.getKey(), channel(channels.get("rotation")),
                        channel(channels.get("position")), channel(channels.get("scale"))));
                for (String name : new String[] {"rotation", "position", "scale"}) {
                    if (channels.get(name) instanceof JsonObject keys) {
                        for (String time : keys.keySet()) end = Math.max(end, Double.parseDouble(time));
                    }
                }
            }
            double length = source.has("animation_length") ? source.get("animation_length").getAsDouble() : end;
            animations.put(clip.getKey(), new AnimationCache(clip.getKey(), length, List.copyOf(boneAnimations)));
        }
        return new AnimationLibraryCache(Map.copyOf(animations));
    }

    /**
     * A constant value is one keyframe of length 0; timed values (seconds, in any order) become a
     * hold up to the first time, then one keyframe from each value to the next. A keyframe written as
     * {"pre": ..., "post": ...} ends the keyframe before it at "pre" and starts the next from "post".
     */
    private static KeyframeStackCache<KeyframeCache<MathValue>> channel(JsonElement element) {
        List<List<KeyframeCache<MathValue>>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        if (element == null) return new KeyframeStackCache<>(axes.get(0), axes.get(1), axes.get(2));
        Map<Double, JsonElement> frames = new TreeMap<>();
        if (element instanceof JsonObject keys && !keys.has("vector") && !keys.has("post")) {
            keys.entrySet().forEach(key -> frames.put(Double.parseDouble(key.getKey()), key.getValue()));
        } else {
            frames.put(0.0D, element);
        }
        double previousTime = 0.0D;
        double[] previous = null;
        for (Map.Entry<Double, JsonElement> frame : frames.entrySet()) {
            JsonElement value = frame.getValue();
            JsonObject prePost = value instanceof JsonObject object && (object.has("pre") || object.has("post")) ? object : null;
            double[] pre = values(prePost == null ? value : prePost.has("pre") ? prePost.get("pre") : prePost.get("post"));
            double[] post = prePost == null ? pre : values(prePost.has("post") ? prePost.get("post") : prePost.get("pre"));
            double[] start = previous == null ? pre : previous;
            for (int axis = 0; axis < 3; axis++) {
                double from = start[axis], to = pre[axis];
                axes.get(axis).add(new KeyframeCache<>(() -> from, () -> to, (frame.getKey() - previousTime) * 20.0D));
            }
            previousTime = frame.getKey();
            previous = post;
        }
        return new KeyframeStackCache<>(List.copyOf(axes.get(0)), List.copyOf(axes.get(1)), List.copyOf(axes.get(2)));
    }

    /** [x, y, z], {"vector": [x, y, z]}, or one number for all three. */
    private static double[] values(JsonElement element) {
        if (element instanceof JsonObject object) element = object.get("vector");
        if (element.isJsonArray()) {
            return new double[] {element.getAsJsonArray().get(0).getAsDouble(), element.getAsJsonArray().get(1).getAsDouble(),
                    element.getAsJsonArray().get(2).getAsDouble()};
        }
        double value = element.getAsDouble();
        return new double[] {value, value, value};
    }
}
