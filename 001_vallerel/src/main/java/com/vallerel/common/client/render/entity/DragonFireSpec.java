/*
 * Reads a particle effect's JSON from bundled resources and turns its emitter and particle
 * components into parsed expressions and plain numbers for the fire renderer. get caches one
 * instance per effect name under a lock, and read finds and parses the file. The remaining methods
 * evaluate those expressions for a particle Context: the flipbook frame, travel speed and
 * distance, launch direction, acceleration, and a lifetime that can be cut to fit a distance. The
 * effect with id "bda:deadly_nadder_trail" alone gets a fourfold speed and scaled direction and
 * acceleration.
 */
package com.vallerel.common.client.render.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_2960;

final class DragonFireSpec {
    /**
     * A plain HashMap, guarded because its only access is inside the synchronized get.
     */
    private static final Map<String, DragonFireSpec> CACHE = new HashMap<>();

    final String id;
    final class_2960 texture;
    final DragonFireExpression rate;
    final DragonFireExpression lifetime;
    final DragonFireExpression speed;
    final DragonFireExpression rotation;
    final DragonFireExpression rotationRate;
    final DragonFireExpression width;
    final DragonFireExpression height;
    final DragonFireExpression[] offset;
    final DragonFireExpression[] direction;
    final DragonFireExpression[] acceleration;
    final DragonFireExpression[] color;
    final int burst;
    final int maxParticles;
    final int frames;
    final int firstFrame;
    final int fps;
    final int atlasHeight;
    final double duration;
    final double drag;
    final boolean directional;
    final boolean loop;
    final boolean nadder;

    static synchronized DragonFireSpec get(String name) {
        // Each name is parsed once; if construction throws, computeIfAbsent records nothing, so
        // the next call tries again.
        return CACHE.computeIfAbsent(name, key -> new DragonFireSpec(read(key, "supplied fire effect")));
    }

    /** The snowstorm JSON of the named effect; {@code what} names it in the error when it is missing or unreadable. */
    static JsonObject read(String name, String what) {
        String path = "/assets/bda/snowstorm/" + name + ".particle.json";
        try (InputStream stream = DragonFireSpec.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing " + what + " " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read " + what + " " + path, error);
        }
    }

    DragonFireSpec(JsonObject source) {
        JsonObject effect = source.getAsJsonObject("particle_effect");
        JsonObject description = effect.getAsJsonObject("description");
        id = description.get("identifier").getAsString();
        // True for any id containing "deadly_nadder", which is wider than the exact trail id
        // checked by the helpers.
        nadder = id.contains("deadly_nadder");
        String textureName = description.getAsJsonObject("basic_render_parameters")
                .get("texture").getAsString().replace("textures/particle/", "");
        texture = class_2960.method_60655("bda",
                "textures/particle/dragon_fire/" + textureName + ".png");
        JsonObject components = effect.getAsJsonObject("components");
        JsonObject steady = components.getAsJsonObject("minecraft:emitter_rate_steady");
        // Without a steady-rate component, the rate is ZERO and the cap defaults to 256.
        rate = steady == null ? DragonFireExpression.ZERO : expression(steady.get("spawn_rate"));
        maxParticles = steady == null ? 256 : steady.get("max_particles").getAsInt();
        JsonObject instant = components.getAsJsonObject("minecraft:emitter_rate_instant");
        burst = instant == null ? 0 : instant.get("num_particles").getAsInt();
        JsonObject once = components.getAsJsonObject("minecraft:emitter_lifetime_once");
        // Without a one-shot lifetime component, the emitter runs forever.
        duration = once == null ? Double.POSITIVE_INFINITY : once.get("active_time").getAsDouble();
        JsonObject shape = components.getAsJsonObject("minecraft:emitter_shape_point");
        // Unlike the emitter components above, these are required: getAsJsonObject returns null
        // when a member is absent, and the next call then throws NullPointerException.
        offset = vector(shape.getAsJsonArray("offset"));
        direction = vector(shape.getAsJsonArray("direction"));
        lifetime = expression(components.getAsJsonObject("minecraft:particle_lifetime_expression")
                .get("max_lifetime"));
        // getAsString also accepts a JSON number, so 5 parses as the expression "5".
        speed = expression(components.get("minecraft:particle_initial_speed"));
        JsonObject motion = components.getAsJsonObject("minecraft:particle_motion_dynamic");
        acceleration = vector(motion.getAsJsonArray("linear_acceleration"));
        drag = motion.get("linear_drag_coefficient").getAsDouble();
        JsonObject spin = components.getAsJsonObject("minecraft:particle_initial_spin");
        rotation = expression(spin.get("rotation"));
        rotationRate = expression(spin.get("rotation_rate"));
        color = vector(components.getAsJsonObject("minecraft:particle_appearance_tinting")
                .getAsJsonArray("color"));
        JsonObject billboard = components.getAsJsonObject("minecraft:particle_appearance_billboard");
        width = expression(billboard.getAsJsonArray("size").get(0));
        height = expression(billboard.getAsJsonArray("size").get(1));
        directional = billboard.get("facing_camera_mode").getAsString().equals("lookat_direction");
        JsonObject uv = billboard.getAsJsonObject("uv");
        JsonObject flipbook = uv.getAsJsonObject("flipbook");
        atlasHeight = uv.get("texture_height").getAsInt();
        // base_UV's v coordinate is divided by 16, so [0, 32] starts at frame 2.
        firstFrame = flipbook.getAsJsonArray("base_UV").get(1).getAsInt() / 16;
        frames = flipbook.get("max_frame").getAsInt();
        fps = flipbook.get("frames_per_second").getAsInt();
        loop = flipbook.get("loop").getAsBoolean();
    }

    /**
     * Example with fps 10, frames 4 and firstFrame 2 at age 0.55: index is 5, which gives 2+1 = 3
     * when looping and 2+3 = 5 when held on the last frame. Negative ages count as 0.
     */
    int frame(double age) {
        int index = Math.max(0, (int) Math.floor(age * fps));
        return firstFrame + (loop ? index % frames : Math.min(index, frames - 1));
    }

    double travelDistance() {
        // Evaluated at age 0, lifetime 1 and all randoms 0, so any random terms contribute
        // nothing.
        DragonFireExpression.Context initial = new DragonFireExpression.Context(0, 0, 1, 0, 0, 0, 0);
        // For the trail, with lifetime 0.5 and authored speed 10, the result is 0.5 × 40 = 20.
        return lifetime.at(initial) * travelSpeed(initial);
    }

    double travelSpeed(DragonFireExpression.Context context) {
        return speed.at(context) * (id.equals("bda:deadly_nadder_trail") ? 4.0 : 1.0);
    }

    class_243 launchDirection(DragonFireExpression.Context context) {
        class_243 value = at(direction, context);
        // Only the trail effect is adjusted, with factors 0.15, 0.15 and 1.0; every other effect
        // returns the authored vector.
        return id.equals("bda:deadly_nadder_trail") ? value.method_18805(0.15, 0.15, 1.0) : value;
    }

    class_243 localAcceleration(DragonFireExpression.Context context) {
        class_243 value = at(acceleration, context);
        return id.equals("bda:deadly_nadder_trail") ? value.method_18805(0.2, 0.2, 1.0) : value;
    }

    double trailLifetime(DragonFireExpression.Context context, double distance, boolean clipped) {
        double authored = lifetime.at(context);
        // When clipped, the lifetime is the smaller of the authored value and the time to cover
        // the distance: authored 2, distance 6 and speed 4 give 1.5. A negative distance counts as
        // 0.
        return clipped ? Math.min(authored, Math.max(0.0, distance) / travelSpeed(context)) : authored;
    }

    static DragonFireExpression expression(JsonElement value) {
        return DragonFireExpression.parse(value.getAsString());
    }

    static DragonFireExpression[] vector(JsonArray values) {
        // The length follows the JSON array, but at reads only the first three entries and needs
        // at least that many.
        DragonFireExpression[] result = new DragonFireExpression[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = expression(values.get(i));
        }
        return result;
    }

    static class_243 at(DragonFireExpression[] vector, DragonFireExpression.Context context) {
        return new class_243(vector[0].at(context), vector[1].at(context), vector[2].at(context));
    }
}
