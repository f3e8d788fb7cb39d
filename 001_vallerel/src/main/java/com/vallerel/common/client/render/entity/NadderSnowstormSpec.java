package com.vallerel.common.client.render.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_5819;

/**
 * One Nadder emitter read from its snowstorm JSON, in the format DragonFireSpec reads: rates,
 * particle lifetime, spin, billboard size curves, motion and the child emitters an impact starts.
 * Every component is optional and falls back to a still, short-lived particle.
 */
final class NadderSnowstormSpec {
    /**
     * Specs are read once per effect name and then shared. get is synchronized because HashMap is
     * not safe for concurrent use. A read that throws caches nothing, so the next get reads the
     * file again.
     */
    private static final Map<String, NadderSnowstormSpec> CACHE = new HashMap<>();
    /**
     * Age 0, lifetime 1 and every random value 0. It evaluates expressions that are read once as
     * constants.
     */
    private static final DragonFireExpression.Context START =
            new DragonFireExpression.Context(0, 0, 1, 0, 0, 0, 0);

    /** Continuous emission, in particles per second. */
    final double rate;
    /** Particles emitted at once. */
    final int count;
    final List<String> children;
    /** Sprite name in the particle atlas, under the mod's namespace. */
    final String texture;
    final double drag;
    final class_243 acceleration;
    final Curve lifetime;
    final Curve spin;
    final Curve spinRate;
    final Curve width;
    final Curve height;
    private final Curve speed;
    private final DragonFireExpression[] direction;

    static synchronized NadderSnowstormSpec get(String name) {
        return CACHE.computeIfAbsent(name, key -> new NadderSnowstormSpec(DragonFireSpec.read(key, "Nadder effect")));
    }

    NadderSnowstormSpec(JsonObject source) {
        JsonObject effect = source.getAsJsonObject("particle_effect");
        JsonObject render = effect.getAsJsonObject("description").getAsJsonObject("basic_render_parameters");
        // Strips the folder so the path becomes a sprite name, e.g. "textures/particle/spark"
        // gives "spark".
        texture = render.get("texture").getAsString().replace("textures/particle/", "");
        JsonObject components = effect.getAsJsonObject("components");
        rate = constant(field(components, "minecraft:emitter_rate_steady", "spawn_rate"), 0);
        // The cast truncates, so an instant count of 2.7 emits 2 particles.
        count = (int) constant(field(components, "minecraft:emitter_rate_instant", "num_particles"), 0);
        lifetime = new Curve(field(components, "minecraft:particle_lifetime_expression", "max_lifetime"), "1");
        spin = new Curve(field(components, "minecraft:particle_initial_spin", "rotation"), "0");
        spinRate = new Curve(field(components, "minecraft:particle_initial_spin", "rotation_rate"), "0");
        // Reads the component itself rather than a field of it, so it must be one scalar or one
        // expression string.
        speed = new Curve(components.get("minecraft:particle_initial_speed"), "0");
        drag = constant(field(components, "minecraft:particle_motion_dynamic", "linear_drag_coefficient"), 0);
        JsonElement force = field(components, "minecraft:particle_motion_dynamic", "linear_acceleration");
        // Evaluated once at START, so any random or age terms in the acceleration are frozen at
        // those values.
        acceleration = force == null ? class_243.field_1353
                : DragonFireSpec.at(DragonFireSpec.vector(force.getAsJsonArray()), START);
        JsonElement size = field(components, "minecraft:particle_appearance_billboard", "size");
        // Index 0 of the size array is the width and index 1 the height. Each falls back to 0.1
        // when the component is absent.
        width = new Curve(size == null ? null : size.getAsJsonArray().get(0), "0.1");
        height = new Curve(size == null ? null : size.getAsJsonArray().get(1), "0.1");
        JsonElement shape = field(components, "minecraft:emitter_shape_point", "direction");
        // A null direction launches straight along the surface normal (see initialVelocity).
        direction = shape == null ? null : DragonFireSpec.vector(shape.getAsJsonArray());
        // Each event names a child emitter by its identifier; "bda:nadder_impact_spark" is read
        // from nadder_impact_spark.particle.json.
        List<String> names = new ArrayList<>();
        if (effect.has("events")) {
            for (Map.Entry<String, JsonElement> event : effect.getAsJsonObject("events").entrySet()) {
                String child = event.getValue().getAsJsonObject().getAsJsonObject("particle_effect")
                        .get("effect").getAsString();
                // Drops the namespace up to the first colon. A name without a colon is kept whole,
                // since indexOf gives -1.
                names.add(child.substring(child.indexOf(':') + 1));
            }
        }
        children = List.copyOf(names);
    }

    private static JsonElement field(JsonObject components, String component, String name) {
        JsonObject object = components.getAsJsonObject(component);
        return object == null ? null : object.get(name);
    }

    private static double constant(JsonElement value, double fallback) {
        return value == null ? fallback : DragonFireSpec.expression(value).at(START);
    }

    /**
     * Alpha over a particle's life: full at birth, falling linearly to 0 at the end of its
     * lifetime (0 for a lifetime that is not positive).
     */
    static float opacity(double elapsedSeconds, double lifetimeSeconds) {
        // For example, 0.5 s into a 2 s life gives 0.75. Past the end of the lifetime the value
        // clamps at 0.
        return lifetimeSeconds <= 0.0 ? 0.0F
                : (float) Math.clamp(1.0 - elapsedSeconds / lifetimeSeconds, 0.0, 1.0);
    }

    /**
     * Launch velocity for a particle leaving a surface: the authored direction is read with its z
     * axis along the normal, normalised, and scaled by the initial speed.
     */
    class_243 initialVelocity(class_5819 random, class_243 normal) {
        // One context serves both direction and speed, so the two share the same random draws.
        DragonFireExpression.Context context = Curve.random(random);
        // A near-zero normal falls back to straight up, so there is always an axis to launch
        // along.
        class_243 forward = normal.method_1027() < 1.0E-12 ? new class_243(0, 1, 0) : normal.method_1029();
        class_243 local = direction == null ? new class_243(0, 0, 1) : DragonFireSpec.at(direction, context);
        // Picks a reference axis that is not nearly parallel to forward, so the side axis cannot
        // collapse to zero length.
        class_243 side = forward.method_1036(Math.abs(forward.field_1351) < 0.9 ? new class_243(0, 1, 0)
                : new class_243(1, 0, 0)).method_1029();
        class_243 up = forward.method_1036(side);
        // The local components map onto side, up and forward, with the local z taken along the
        // normal.
        class_243 world = side.method_1021(local.field_1352).method_1019(up.method_1021(local.field_1351))
                .method_1019(forward.method_1021(local.field_1350));
        // A direction that sums to zero gives no velocity instead of normalising a zero vector.
        return world.method_1027() < 1.0E-12 ? class_243.field_1353
                : world.method_1029().method_1021(speed.expression.at(context));
    }

    /** A numeric field of the effect, evaluated with fresh random values or along a particle's age. */
    static final class Curve {
        private final DragonFireExpression expression;

        Curve(JsonElement value, String fallback) {
            expression = DragonFireExpression.parse(value == null ? fallback : value.getAsString());
        }

        /**
         * Age 0 and lifetime 1, with four fresh random values.
         */
        private static DragonFireExpression.Context random(class_5819 random) {
            return new DragonFireExpression.Context(0, 0, 1, random.method_43058(), random.method_43058(),
                    random.method_43058(), random.method_43058());
        }

        double sample(class_5819 random) {
            return expression.at(random(random));
        }

        /** At a particle age in seconds, with the particle's one random value; the lifetime reads as 1. */
        double at(double ageSeconds, double randomOne) {
            return expression.at(new DragonFireExpression.Context(0, ageSeconds, 1, randomOne, 0, 0, 0));
        }
    }

    /**
     * Spreads a steady rate over the ticks of a moving emitter: each tick is 1/20 s, and the
     * fractions of the tick's step at which particles fall due are returned, carrying the
     * remainder to the next tick.
     */
    static final class TrailClock {
        /**
         * The fraction of a particle still owed, always in [0, 1) after a tick.
         */
        private double owed;

        double[] tick(double rate) {
            double step = Math.max(0.0, rate) / 20.0;
            // A zero or negative rate emits nothing and leaves the owed fraction as it is.
            if (step <= 0.0) {
                return new double[0];
            }
            // For example, rate 30 gives a step of 1.5. From owed 0 one particle falls due at
            // 0.667, leaving 0.5 owed. On the next tick two fall due, at 0.333 and 1.0, leaving 0.
            int due = (int) Math.floor(owed + step);
            double[] fractions = new double[due];
            for (int index = 0; index < due; index++) {
                fractions[index] = (index + 1 - owed) / step;
            }
            owed = owed + step - due;
            return fractions;
        }
    }
}
