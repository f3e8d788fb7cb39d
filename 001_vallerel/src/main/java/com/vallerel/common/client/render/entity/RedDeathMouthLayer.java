/*
 * Tracks the boss's throat in world space and uses it to make lava shots appear to leave the
 * mouth. renderForBone runs on the Head bone, stores one throat Sample per boss, and spawns throat
 * particles once per world tick while a fire aim direction exists. RedDeathLavaRenderer calls
 * launchOffset, which captures a shot's offset from the throat path once and fades it out by age 4
 * ticks. It also calls emitReleaseTrail, which spawns one particle per tick over the same window.
 * All three maps are weak-keyed, so they do not hold entities in memory.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.context.IRenderContext;

final class RedDeathMouthLayer extends BlueRenderLayer<RedDeathEntity> {
    private static final Map<RedDeathEntity, Sample> THROATS = new WeakHashMap<>();

    private static final Map<RedDeathLavaProjectile, Launch> LAUNCHES = new WeakHashMap<>();

    private static final Map<RedDeathLavaProjectile, Integer> TRAIL_TICKS = new WeakHashMap<>();

    private final RedDeathRenderer renderer;

    private final Supplier<Matrix4f> entityFrame;

    RedDeathMouthLayer(RedDeathRenderer renderer, Supplier<Matrix4f> frame) {
        super(renderer);
        this.renderer = renderer;
        this.entityFrame = frame;
    }

    public void renderForBone(BoneCache bone, IRenderContext<RedDeathEntity> context) {
        // Re-render passes and every bone other than Head return immediately, so sampling happens
        // only on the normal pass.
        if (context.isReRender() || !"Head".equals(bone.getName())) {
            return;
        }
        RedDeathEntity boss;
        long tick;
        Sample previous;
        class_243 point;
        class_4587 stack = context.poseStack();
        stack.method_22903();
        try {
            RenderUtils.translateToPivotPoint(stack, bone);
            // Adds a fixed offset from the Head pivot to the point being sampled.
            stack.method_22904(0.00325, -0.586435625, -0.756175625);
            // Throat position relative to the entity frame, then moved into world space
            Vector3f local = new Matrix4f(this.entityFrame.get())
                    .invert()
                    .mul(stack.method_23760().method_23761())
                    .transformPosition(new Vector3f());
            boss = context.animatable();
            point = boss.method_30950(context.partialTick())
                    .method_1031(local.x, local.y, local.z)
                    .method_1019(renderer.method_23169(boss, context.partialTick()));
            tick = boss.method_37908().method_8510();
            // put returns the prior sample, which is used below to spawn particles only on the
            // first render in each world tick. The try/finally pops the pose even if sampling
            // throws.
            previous = THROATS.put(boss, new Sample(tick, point));
        } finally {
            stack.method_22909();
        }
        // No particles are spawned without an aim direction, and none are spawned again within the
        // same tick. Otherwise the layer spawns 8 particles of one type while fire is being
        // released, or 3 when it is not, each randomly offset with a 0.6 scale, plus one particle
        // of a second type.
        if (boss.activeFireAimDirection() == null || previous != null && previous.tick == tick) {
            return;
        }
        class_5819 random = boss.method_59922();
        int count = boss.isReleasingFire() ? 8 : 3;
        for (int i = 0; i < count; i++) {
            boss.method_37908().method_8466(class_2398.field_11240, true,
                    point.field_1352 + random.method_43059() * 0.6,
                    point.field_1351 + random.method_43059() * 0.6,
                    point.field_1350 + random.method_43059() * 0.6,
                    0, 0.025, 0);
        }
        boss.method_37908().method_8466(class_2398.field_11237, true,
                point.field_1352, point.field_1351, point.field_1350, 0, 0.035, 0);
    }

    /**
     * Returns class_243.field_1353 once the shot is 4 or more ticks old or when its owner is not a
     * RedDeathEntity.
     */
    static class_243 launchOffset(RedDeathLavaProjectile shot, float partial) {
        float age = shot.field_6012 + partial;
        if (age >= 4.0F || !(shot.method_24921() instanceof RedDeathEntity boss)) {
            return class_243.field_1353;
        }
        Launch launch = LAUNCHES.get(shot);
        // An offset is captured only if the boss's throat sample is within one world tick of now
        // and the shot is at most 2 ticks old. Otherwise nothing is stored, and later frames retry
        // until the shot passes age 2.
        if (launch == null) {
            Sample throat = THROATS.get(boss);
            if (throat == null
                    || Math.abs(shot.method_37908().method_8510() - throat.tick) > 1
                    || age > 2.0F) {
                return class_243.field_1353;
            }
            // The target is the throat point plus the velocity scaled by max(0, age - 0.5). The
            // offset runs from the shot's interpolated position to that target.
            class_243 desired = throat.point.method_1019(shot.method_18798().method_1021(Math.max(
                    0.0, age - 0.5)));
            class_243 offset = desired.method_1020(shot.method_30950(partial));
            // A non-finite method_1027 value, or one above 100, discards the capture for this
            // frame without storing anything.
            if (!Double.isFinite(offset.method_1027()) || offset.method_1027() > 100.0) {
                return class_243.field_1353;
            }
            // capturedAge makes the fade run from full strength at capture to zero at age 4. For
            // example, if the offset is captured at age 1.0, then at age 2.5 its scale is 1.5 / 3
            // = 0.5.
            launch = new Launch(offset, age);
            LAUNCHES.put(shot, launch);
        }
        // The captured offset fades out linearly until the shot is four ticks old
        return launch.offset.method_1021(Math.max(
                0f,
                (4.0F - age) / (4.0F - launch.capturedAge)));
    }

    /**
     * Spawns one particle per shot per game tick during the shot's first four ticks. TRAIL_TICKS
     * stores the last age seen, so extra frames in the same tick return early. The particle sits
     * at the offset-shifted interpolated position, raised by 0.5.
     */
    static void emitReleaseTrail(RedDeathLavaProjectile shot, float partial, class_243 offset) {
        if (shot.field_6012 >= 4) {
            return;
        }
        Integer previous = TRAIL_TICKS.put(shot, shot.field_6012);
        if (previous != null && previous == shot.field_6012) {
            return;
        }
        class_243 point = shot.method_30950(partial).method_1019(offset);
        shot.method_37908().method_8466(class_2398.field_11239, true, point.field_1352, point.field_1351 + 0.5,
                point.field_1350, 0, 0, 0);
    }

    private record Sample(long tick, class_243 point) {
    }

    private record Launch(class_243 offset, float capturedAge) {
    }
}
