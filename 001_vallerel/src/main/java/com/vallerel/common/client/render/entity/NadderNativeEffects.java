/*
 * Spawns client-side textured particles for projectile trails and impact bursts, with each
 * emitter's parameters looked up by name in NadderSnowstormSpec. trail() is called with a
 * projectile's previous position. It keeps a per-projectile TrailClock that decides how many
 * sprites fall along the latest step and where. impact() discards that clock and emits the impact
 * emitter's sprites plus those of each child emitter. Every sprite is a Sprite added to the client
 * particle manager, which then calls its tick() for motion and its render() to draw the quad.
 */
package com.vallerel.common.client.render.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1044;
import net.minecraft.class_1059;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3999;
import net.minecraft.class_4003;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Engine particles driven by the authored Nadder snowstorm data: projectile
 * trails and impact bursts.
 */
public final class NadderNativeEffects {
    /**
     * Trail clocks keyed weakly by projectile, so an entry can be dropped once nothing else holds
     * the projectile, even if it never hits anything.
     */
    private static final Map<class_1676, NadderSnowstormSpec.TrailClock> TRAILS =
            new WeakHashMap<>();

    private NadderNativeEffects() {
    }

    public static void trail(class_1676 projectile, class_243 previous) {
        if (!(projectile.method_37908() instanceof class_638 level)) {
            return;
        }
        class_243 step = projectile.method_19538().method_1020(previous);
        // A squared step below 1e-9 (about 3.2e-5 blocks) counts as no movement, so no sprites are
        // emitted and no clock is created or advanced.
        if (step.method_1027() < 1.0E-9) {
            return;
        }
        NadderSnowstormSpec emitter = NadderSnowstormSpec.get("nadder_trail");
        NadderSnowstormSpec sample = NadderSnowstormSpec.get("nadder_trail_sample");
        NadderSnowstormSpec.TrailClock clock = TRAILS.computeIfAbsent(
                projectile, ignored -> new NadderSnowstormSpec.TrailClock());
        // The trail emitter supplies the rate and the sample spec styles each sprite. Each
        // returned fraction places one motionless sprite between previous and current; for
        // example, 0.5 lands midway along the step.
        for (double fraction : clock.tick(emitter.rate)) {
            // Trail sprites are spread along the last step and oriented against the direction of travel.
            add(level, sample, previous.method_35590(projectile.method_19538(), fraction),
                    class_243.field_1353, step.method_1021(-1.0));
        }
    }

    public static void impact(class_1676 projectile, class_243 position, class_243 normal) {
        if (!(projectile.method_37908() instanceof class_638 level)) {
            return;
        }
        // Dropping the clock means a later trail call for the same projectile starts from a fresh
        // clock.
        TRAILS.remove(projectile);
        impact(level, position, normal);
    }

    /**
     * Parent sprites sit exactly at the hit point with zero velocity and no direction, so they
     * render camera-facing. Child sprites start 0.015 along the normal, just off the surface, with
     * a velocity the child spec derives from the level random and the normal.
     */
    public static void impact(class_638 level, class_243 position, class_243 normal) {
        NadderSnowstormSpec emitter = NadderSnowstormSpec.get("nadder_impact");
        for (int i = 0; i < emitter.count; i++) {
            add(level, emitter, position, class_243.field_1353, null);
        }
        for (String childName : emitter.children) {
            NadderSnowstormSpec child = NadderSnowstormSpec.get(childName);
            for (int i = 0; i < child.count; i++) {
                add(level, child, position.method_1019(normal.method_1021(0.015)),
                        child.initialVelocity(level.field_9229, normal), null);
            }
        }
    }

    private static void add(
            class_638 level,
            NadderSnowstormSpec spec,
            class_243 position,
            class_243 velocity,
            class_243 direction) {
        class_310.method_1551().field_1713.add(
                new Sprite(level, spec, position, velocity, direction));
    }

    /**
     * A quad particle whose motion, lifetime, size, spin and fade all come from one spec. A
     * non-null direction turns it into a travel-aligned streak.
     */
    private static final class Sprite extends class_4003 {
        private final NadderSnowstormSpec spec;
        private final class_243 direction;
        private final double seconds;
        /**
         * Drawn once per sprite so its width and height curves stay consistent over its whole
         * life.
         */
        private final double randomOne;
        private final double initialSpin;
        private final double spinRate;

        Sprite(class_638 level, NadderSnowstormSpec spec,
               class_243 position, class_243 velocity, class_243 direction) {
            super(level, position.field_1352, position.field_1351, position.field_1350);
            this.spec = spec;
            this.direction = direction;
            String textureName = spec.texture;
            class_1044 particles = class_310.method_1551().method_1531()
                    .getTexture(class_1059.LOCATION_PARTICLES, null);
            // Fails hard when the particle atlas is absent rather than creating a sprite with no
            // texture.
            if (!(particles instanceof class_1059 atlas)) {
                throw new IllegalStateException("ParticleEngine particle atlas is not registered");
            }
            setSprite(atlas.getSprite(class_2960.method_60655(
                    "bda", textureName)));
            xd = velocity.field_1352;
            yd = velocity.field_1351;
            zd = velocity.field_1350;
            seconds = spec.lifetime.sample(random);
            // Lifetime in ticks, rounded up: a 0.42 s sample gives 8.4, so 9 ticks.
            lifetime = (int) Math.ceil(seconds * 20.0);
            randomOne = random.method_43058();
            initialSpin = spec.spin.sample(random);
            spinRate = spec.spinRate.sample(random);
            // Motion is integrated in tick() without block collision.
            hasPhysics = false;
        }

        @Override
        public void tick() {
            // The previous position is kept so render() can interpolate between ticks.
            xo = x;
            yo = y;
            zo = z;
            // Age increases before the check, so a 9-tick lifetime removes the sprite on its ninth
            // tick.
            if (++age >= lifetime) {
                remove();
                return;
            }
            // One tick at 20 ticks per second.
            double dt = 0.05;
            double drag = spec.drag;
            double decay = Math.exp(-drag * dt);
            class_243 velocity = new class_243(xd, yd, zd);
            class_243 force = spec.acceleration;
            class_243 displacement;
            class_243 next;
            // Exact solution of dv/dt = a - drag*v over one tick. Velocity relaxes toward a/drag
            // by the factor exp(-drag*dt). For example, with drag 2, a = (0,-10,0) and v = 0:
            // terminal -5, decay about 0.905, next vy about -0.476, displacement about -0.012.
            if (drag > 0.0) {
                class_243 terminal = force.method_1021(1.0 / drag);
                class_243 offset = velocity.method_1020(terminal);
                displacement = terminal.method_1021(dt).method_1019(offset.method_1021((1.0 - decay) / drag));
                next = terminal.method_1019(offset.method_1021(decay));
            } else {
                // Without drag the terminal-velocity form would divide by zero, so plain
                // constant-acceleration kinematics is used.
                displacement = velocity.method_1021(dt).method_1019(force.method_1021(0.5 * dt * dt));
                next = velocity.method_1019(force.method_1021(dt));
            }
            move(displacement.field_1352, displacement.field_1351, displacement.field_1350);
            xd = next.field_1352;
            yd = next.field_1351;
            zd = next.field_1350;
        }

        @Override
        public class_3999 getRenderType() {
            return class_3999.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        public void render(class_4588 buffer, class_4184 camera, float partial) {
            double elapsed = ((double) age + partial) / 20.0;
            float alpha = NadderSnowstormSpec.opacity(elapsed, seconds);
            // Fully faded sprites emit no vertices at all.
            if (alpha <= 0.0F) {
                return;
            }
            class_243 cameraPosition = camera.method_19326();
            // Interpolated position, made relative to the camera as the vertex buffer expects.
            Vector3f position = new Vector3f(
                    (float) (class_3532.method_16436(partial, xo, x) - cameraPosition.field_1352),
                    (float) (class_3532.method_16436(partial, yo, y) - cameraPosition.field_1351),
                    (float) (class_3532.method_16436(partial, zo, z) - cameraPosition.field_1350));
            Vector3f horizontal;
            Vector3f vertical;
            // The streak runs along the travel direction. Its width axis is perpendicular to both
            // that direction and the line to the camera, so the ribbon turns toward the viewer.
            if (direction != null) {
                Vector3f projectileZ = direction.method_1029().method_46409();
                horizontal = new Vector3f(projectileZ).cross(new Vector3f(position).negate());
                // Looking straight along the travel direction makes that cross product vanish.
                // World up is used instead, or world X when travel is nearly vertical.
                if (horizontal.lengthSquared() < 1.0E-8) {
                    horizontal = new Vector3f(projectileZ).cross(Math.abs(projectileZ.y) < 0.9F
                            ? new Vector3f(0.0F, 1.0F, 0.0F)
                            : new Vector3f(1.0F, 0.0F, 0.0F));
                }
                horizontal.normalize();
                vertical = projectileZ;
            } else {
                // Billboard sprites take the camera rotation, then roll about the view axis by
                // initialSpin plus spinRate times elapsed seconds, in degrees.
                Quaternionf spin = new Quaternionf(camera.method_23767())
                        .rotateZ((float) Math.toRadians(initialSpin + spinRate * elapsed));
                horizontal = new Vector3f(1.0F, 0.0F, 0.0F).rotate(spin);
                vertical = new Vector3f(0.0F, 1.0F, 0.0F).rotate(spin);
            }
            // These are half-extents: corners sit at ±1 times each axis, so the drawn quad is
            // twice the sampled width and height.
            horizontal.mul((float) spec.width.at(elapsed, randomOne));
            vertical.mul((float) spec.height.at(elapsed, randomOne));
            // Corners go bottom-left, bottom-right, top-right, top-left, with V1 at the bottom
            // edge.
            vertex(buffer, position, horizontal, vertical, -1.0F, -1.0F, getU0(), getV1(), alpha, partial);
            vertex(buffer, position, horizontal, vertical, 1.0F, -1.0F, getU1(), getV1(), alpha, partial);
            vertex(buffer, position, horizontal, vertical, 1.0F, 1.0F, getU1(), getV0(), alpha, partial);
            vertex(buffer, position, horizontal, vertical, -1.0F, 1.0F, getU0(), getV0(), alpha, partial);
        }

        private void vertex(class_4588 buffer, Vector3f origin,
                            Vector3f right, Vector3f up,
                            float sideSign, float verticalSign, float u, float v,
                            float alpha, float partial) {
            // corner = origin + sideSign * right + verticalSign * up.
            Vector3f point = new Vector3f(origin).fma(sideSign, right).fma(verticalSign, up);
            // Untinted white with the faded alpha, lit by the light at the interpolated position.
            buffer.method_22912(point.x, point.y, point.z)
                    .method_22913(u, v)
                    .method_22915(1.0F, 1.0F, 1.0F, alpha)
                    .method_60803(getLightColor(partial));
        }
    }
}
