package com.vallerel.common.client.render.entity;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Engine particles driven by the authored Nadder snowstorm data: projectile
 * trails and impact bursts.
 */
public final class NadderNativeEffects {
    /**
     * Per-projectile emission clocks; weak keys let the entry go with the projectile if no impact
     * removes it.
     */
    private static final Map<Projectile, NadderSnowstormSpec.TrailClock> TRAILS =
            new WeakHashMap<>();

    private NadderNativeEffects() {
    }

    public static void trail(Projectile projectile, Vec3 previous) {
        // Particles exist only on the client, so server-side calls do nothing.
        if (!(projectile.level() instanceof ClientLevel level)) {
            return;
        }
        Vec3 step = projectile.position().subtract(previous);
        // A nearly stationary projectile emits nothing, which also keeps the reversed step usable
        // as an orientation.
        if (step.lengthSqr() < 1.0E-9) {
            return;
        }
        NadderSnowstormSpec emitter = NadderSnowstormSpec.get("nadder_trail");
        NadderSnowstormSpec sample = NadderSnowstormSpec.get("nadder_trail_sample");
        NadderSnowstormSpec.TrailClock clock = TRAILS.computeIfAbsent(
                projectile, ignored -> new NadderSnowstormSpec.TrailClock());
        // The clock turns the emitter rate into fractions along this step, so spawn spacing stays
        // even regardless of speed.
        for (double fraction : clock.tick(emitter.rate)) {
            // Trail sprites are spread along the last step and oriented against the direction of travel.
            add(level, sample, previous.lerp(projectile.position(), fraction),
                    Vec3.ZERO, step.scale(-1.0));
        }
    }

    public static void impact(Projectile projectile, Vec3 position, Vec3 normal) {
        if (!(projectile.level() instanceof ClientLevel level)) {
            return;
        }
        // The trail clock ends on impact; a later trail call for the same projectile starts a
        // fresh clock.
        TRAILS.remove(projectile);
        impact(level, position, normal);
    }

    public static void impact(ClientLevel level, Vec3 position, Vec3 normal) {
        NadderSnowstormSpec emitter = NadderSnowstormSpec.get("nadder_impact");
        for (int i = 0; i < emitter.count; i++) {
            add(level, emitter, position, Vec3.ZERO, null);
        }
        for (String childName : emitter.children) {
            NadderSnowstormSpec child = NadderSnowstormSpec.get(childName);
            for (int i = 0; i < child.count; i++) {
                // Children spawn slightly off the surface along the normal, keeping them out of
                // the hit block.
                add(level, child, position.add(normal.scale(0.015)),
                        child.initialVelocity(level.random, normal), null);
            }
        }
    }

    private static void add(
            ClientLevel level,
            NadderSnowstormSpec spec,
            Vec3 position,
            Vec3 velocity,
            Vec3 direction) {
        Minecraft.getInstance().particleEngine.add(
                new Sprite(level, spec, position, velocity, direction));
    }

    private static final class Sprite extends TextureSheetParticle {
        private final NadderSnowstormSpec spec;
        private final Vec3 direction;
        private final double seconds;
        private final double randomOne;
        private final double initialSpin;
        private final double spinRate;

        Sprite(ClientLevel level, NadderSnowstormSpec spec,
               Vec3 position, Vec3 velocity, Vec3 direction) {
            super(level, position.x, position.y, position.z);
            this.spec = spec;
            this.direction = direction;
            String textureName = spec.texture;
            AbstractTexture particles = Minecraft.getInstance().getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_PARTICLES, null);
            if (!(particles instanceof TextureAtlas atlas)) {
                throw new IllegalStateException("ParticleEngine particle atlas is not registered");
            }
            setSprite(atlas.getSprite(ResourceLocation.fromNamespaceAndPath(
                    "bda", textureName)));
            xd = velocity.x;
            yd = velocity.y;
            zd = velocity.z;
            seconds = spec.lifetime.sample(random);
            // Lifetime in seconds becomes whole ticks, rounded up: 0.42 s gives 9 ticks.
            lifetime = (int) Math.ceil(seconds * 20.0);
            // One random value per particle, reused each frame so width and height curves stay
            // consistent for that particle.
            randomOne = random.nextDouble();
            initialSpin = spec.spin.sample(random);
            spinRate = spec.spinRate.sample(random);
            // Motion is integrated in tick() without block collision.
            hasPhysics = false;
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (++age >= lifetime) {
                remove();
                return;
            }
            // One tick is 0.05 s at 20 ticks per second.
            double dt = 0.05;
            double drag = spec.drag;
            double decay = Math.exp(-drag * dt);
            Vec3 velocity = new Vec3(xd, yd, zd);
            Vec3 force = spec.acceleration;
            Vec3 displacement;
            Vec3 next;
            // With linear drag, velocity decays exactly toward terminal velocity force/drag; the
            // displacement is the closed-form integral over the tick, so results do not depend on
            // step size.
            if (drag > 0.0) {
                Vec3 terminal = force.scale(1.0 / drag);
                Vec3 offset = velocity.subtract(terminal);
                displacement = terminal.scale(dt).add(offset.scale((1.0 - decay) / drag));
                next = terminal.add(offset.scale(decay));
            } else {
                // Without drag this is exact constant-acceleration motion: v·dt + a·dt²/2.
                displacement = velocity.scale(dt).add(force.scale(0.5 * dt * dt));
                next = velocity.add(force.scale(dt));
            }
            move(displacement.x, displacement.y, displacement.z);
            xd = next.x;
            yd = next.y;
            zd = next.z;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partial) {
            double elapsed = ((double) age + partial) / 20.0;
            float alpha = NadderSnowstormSpec.opacity(elapsed, seconds);
            // Fully transparent frames emit no vertices.
            if (alpha <= 0.0F) {
                return;
            }
            Vec3 cameraPosition = camera.getPosition();
            Vector3f position = new Vector3f(
                    (float) (Mth.lerp(partial, xo, x) - cameraPosition.x),
                    (float) (Mth.lerp(partial, yo, y) - cameraPosition.y),
                    (float) (Mth.lerp(partial, zo, z) - cameraPosition.z));
            Vector3f horizontal;
            Vector3f vertical;
            // Trail sprites stretch along travel and face the camera by crossing travel with the
            // direction to the camera.
            if (direction != null) {
                Vector3f projectileZ = direction.normalize().toVector3f();
                horizontal = new Vector3f(projectileZ).cross(new Vector3f(position).negate());
                // When travel points almost at the camera the cross product vanishes, so a world
                // axis not parallel to travel is used instead.
                if (horizontal.lengthSquared() < 1.0E-8) {
                    horizontal = new Vector3f(projectileZ).cross(Math.abs(projectileZ.y) < 0.9F
                            ? new Vector3f(0.0F, 1.0F, 0.0F)
                            : new Vector3f(1.0F, 0.0F, 0.0F));
                }
                horizontal.normalize();
                vertical = projectileZ;
            } else {
                // Impact sprites are camera-facing billboards spun about the view axis by initial
                // spin plus spin rate times elapsed seconds.
                Quaternionf spin = new Quaternionf(camera.rotation())
                        .rotateZ((float) Math.toRadians(initialSpin + spinRate * elapsed));
                horizontal = new Vector3f(1.0F, 0.0F, 0.0F).rotate(spin);
                vertical = new Vector3f(0.0F, 1.0F, 0.0F).rotate(spin);
            }
            horizontal.mul((float) spec.width.at(elapsed, randomOne));
            vertical.mul((float) spec.height.at(elapsed, randomOne));
            // Width and height act as half-extents, since the corners sit at ±1 times each axis;
            // corners go in counter-clockwise order.
            vertex(buffer, position, horizontal, vertical, -1.0F, -1.0F, getU0(), getV1(), alpha, partial);
            vertex(buffer, position, horizontal, vertical, 1.0F, -1.0F, getU1(), getV1(), alpha, partial);
            vertex(buffer, position, horizontal, vertical, 1.0F, 1.0F, getU1(), getV0(), alpha, partial);
            vertex(buffer, position, horizontal, vertical, -1.0F, 1.0F, getU0(), getV0(), alpha, partial);
        }

        private void vertex(VertexConsumer buffer, Vector3f origin,
                            Vector3f right, Vector3f up,
                            float sideSign, float verticalSign, float u, float v,
                            float alpha, float partial) {
            Vector3f point = new Vector3f(origin).fma(sideSign, right).fma(verticalSign, up);
            buffer.addVertex(point.x, point.y, point.z)
                    .setUv(u, v)
                    .setColor(1.0F, 1.0F, 1.0F, alpha)
                    .setLight(getLightColor(partial));
        }
    }
}
