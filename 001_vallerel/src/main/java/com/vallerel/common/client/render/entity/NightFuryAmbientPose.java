/*
 * Layers short ambient clips onto eleven named bones of a Night Fury model, then writes the bones
 * back afterwards. The constructor resolves each name in the caller's lookup and in the shared
 * rig, and fails if either is missing. apply() restores the previous frame, then asks a per-key
 * NightFuryAmbientMotion schedule for a frame at the given time and context. applyFrame captures
 * each bone's current values as the baseline and writes the baseline plus a weighted clip delta.
 * eligibility() picks the context from entity state and the current base animation, and restore()
 * must run before the bones are used again.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.entity.dragon.NightFuryAmbientAssets;
import com.vallerel.common.entity.dragon.NightFuryAmbientMotion;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import software.bluelib.loader.cache.model.BoneCache;

/**
 * Applies Night Fury ambient clips to BlueLib's bone caches. Rotation and
 * position blend additively; scale blends multiplicatively, and restore()
 * writes each bone's captured baseline back.
 */
final class NightFuryAmbientPose {
    /**
     * The order here fixes the slot order: slot i lives at bones[i], indices[i] and baseline[i*9
     * .. i*9+8].
     */
    private static final String[] NAMES = {
            "neck_upper", "head_pose", "nose", "nub_left", "nub_right",
            "side_nubs_left", "side_nubs_right", "stomach",
            "tail_5", "tail_6", "tail_7"
    };
    private final BoneCache[] bones;
    private final int[] indices;
    /**
     * Nine floats per bone in write() order: rotation xyz, position xyz, scale xyz.
     */
    private final float[] baseline = new float[NAMES.length * 9];
    /**
     * Scratch row reused for each bone in turn.
     */
    private final float[] output = new float[9];
    /**
     * One schedule per key, made on first use from the identity passed then; later identities for
     * the same key are ignored.
     */
    private final Map<Object, NightFuryAmbientMotion> schedules = new WeakHashMap<>();
    private final Map<Object, NightFuryAmbientMotion.Frame> frames = new WeakHashMap<>();
    private boolean drawn;

    NightFuryAmbientPose(Function<String, BoneCache> lookup) {
        this.bones = new BoneCache[NAMES.length];
        var rig = NightFuryAmbientAssets.rig();
        indices = new int[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            bones[i] = lookup.apply(NAMES[i]);
            // The bone's position in the rig's name list, later multiplied by 9 to address pose
            // and rest values.
            indices[i] = rig.boneNames().indexOf(NAMES[i]);
            if (bones[i] == null || indices[i] < 0) {
                throw new IllegalStateException("Missing ambient bone " + NAMES[i]);
            }
        }
    }

    /** Writes the captured baseline back to the bones if an ambient frame was drawn. */
    void restore() {
        // Without a drawn frame the baseline may be stale, so nothing is written; a second restore
        // is a no-op.
        if (!drawn) return;
        for (int i = 0; i < bones.length; i++) write(bones[i], baseline, i * 9);
        drawn = false;
    }

    void apply(DragonEntity entity, float partialTick) {
        apply(entity, entity.method_5667(),
                entity.field_6012 + (double) partialTick,
                eligibility(entity).context());
    }

    /** Samples the key's ambient schedule and applies the resulting frame, if any. */
    void apply(Object key, UUID identity, double time,
               NightFuryAmbientMotion.Context context) {
        // Restores first so the bones are back at baseline even when no frame is returned below.
        restore();
        NightFuryAmbientMotion.Frame sample = schedules.computeIfAbsent(
                key, ignored -> new NightFuryAmbientMotion(identity)).sample(time, context);
        // With no frame the key's stored frame is dropped, so frame() then returns null.
        if (sample == null) {
            frames.remove(key);
            return;
        }
        frames.put(key, sample);
        applyFrame(sample);
    }

    NightFuryAmbientMotion.Frame frame(Object entity) {
        return frames.get(entity);
    }

    /**
     * NaN when this key has no schedule yet.
     */
    double nextStart(Object entity) {
        NightFuryAmbientMotion schedule = schedules.get(entity);
        return schedule == null ? Double.NaN : schedule.nextStartTick();
    }

    void applyFrame(NightFuryAmbientMotion.Frame sample) {
        restore();
        var rig = NightFuryAmbientAssets.rig();
        var rest = rig.restPose();
        var pose = rig.sample(sample.clip(), sample.clipTicks());
        for (int i = 0; i < bones.length; i++) {
            var bone = bones[i];
            int out = i * 9, index = indices[i] * 9;
            // The baseline is read after restore, so it holds whatever the base animation set this
            // frame.
            baseline[out] = bone.getRotX();
            baseline[out + 1] = bone.getRotY();
            baseline[out + 2] = bone.getRotZ();
            baseline[out + 3] = bone.getPosX();
            baseline[out + 4] = bone.getPosY();
            baseline[out + 5] = bone.getPosZ();
            baseline[out + 6] = bone.getScaleX();
            baseline[out + 7] = bone.getScaleY();
            baseline[out + 8] = bone.getScaleZ();
            for (int axis = 0; axis < 9; axis++) {
                // Rotation and position add the clip delta: baseline 0.2, pose 0.5, rest 0.3 and
                // weight 0.5 give 0.3. Scale multiplies: baseline 1, pose 1.2, rest 1.0 and weight
                // 0.5 give 1.1.
                output[axis] = (float) (axis < 6
                        ? baseline[out + axis] + (pose.value(index + axis) - rest.value(index + axis))
                        * sample.weight()
                        : baseline[out + axis] * (1.0 + (pose.value(index + axis) / rest.value(index + axis) - 1.0)
                        * sample.weight()));
            }
            write(bone, output, 0);
        }
        drawn = true;
    }

    record Eligibility(NightFuryAmbientMotion.Context context, String reason) {
    }

    /**
     * Checks run in order and the first one that fails returns BLOCKED, so the order decides which
     * reason is reported.
     */
    static Eligibility eligibility(DragonEntity entity) {
        NaturalDragonTamingHost.Phase tamingPhase = entity.getNaturalTamingPhase();
        if (!entity.method_5805() || entity.isVisuallyDowned()) {
            return blocked("downed-or-dead");
        }
        if (entity.method_5782()) return blocked("ridden");
        if (entity.isAirbornePresentationActive()) return blocked("airborne");
        if (entity.method_5816() || entity.method_5771()) return blocked("fluid");
        if (!entity.method_24828()) return blocked("unsupported");
        // 0.000225 is 0.015 squared; any method_37268 value above it, or a vertical component
        // beyond 0.08, counts as moving.
        if (entity.method_18798().method_37268() > 0.000225
                || Math.abs(entity.method_18798().field_1351) > 0.08) {
            return blocked("moving");
        }
        if (entity.method_5968() != null || entity.method_6510()) return blocked("combat");
        if (entity.exclusiveActionAnimationName() != null || entity.isEatingPresentationActive()
                || entity.isBondingPresentationActive()) {
            return blocked("action");
        }
        if (tamingPhase != NaturalDragonTamingHost.Phase.NONE
                && tamingPhase != NaturalDragonTamingHost.Phase.FRIENDLY) {
            return blocked("taming");
        }
        // After FRIENDLY begins, ambient motion waits until 100 ticks have passed in that phase.
        if (tamingPhase == NaturalDragonTamingHost.Phase.FRIENDLY
                && entity.getTamingPhaseElapsedTicks() < 100) {
            return blocked("bond-release");
        }
        boolean tameEligible = switch (entity.getBehavior()) {
            case ROAMING, TAMED, SITTING, SLEEPING -> true;
            default -> false;
        };
        if (!tameEligible) return blocked("behavior-" + entity.getBehavior().name());
        var controller = entity.getAnimatableInstanceCache()
                .getManagerForId(entity.method_5628()).getAnimationControllers().get("base");
        // A missing controller or animation becomes an empty name, which falls through to the
        // "base-" blocked reason.
        String animation = controller == null || controller.getCurrentAnimation() == null
                ? "" : controller.getCurrentAnimation().animationCache().name();
        // Only these three base animations unblock ambient motion, each mapping to its own
        // context.
        return switch (animation) {
            case "animation.bda.nightfury.idle" ->
                    new Eligibility(NightFuryAmbientMotion.Context.CALM, "idle");
            case "animation.bda.nightfury.sit" ->
                    new Eligibility(NightFuryAmbientMotion.Context.SITTING, "sit");
            case "animation.bda.nightfury.sleep" ->
                    new Eligibility(NightFuryAmbientMotion.Context.SLEEPING, "sleep");
            default -> blocked("base-" + animation);
        };
    }

    private static Eligibility blocked(String reason) {
        return new Eligibility(NightFuryAmbientMotion.Context.BLOCKED, reason);
    }

    /**
     * Rotation, position and scale are written, then resetStateChanges is called on the bone.
     */
    private static void write(BoneCache bone, float[] values, int offset) {
        bone.updateRotation(values[offset], values[offset + 1], values[offset + 2]);
        bone.updatePosition(values[offset + 3], values[offset + 4], values[offset + 5]);
        bone.updateScale(values[offset + 6], values[offset + 7], values[offset + 8]);
        bone.resetStateChanges();
    }
}
