/*
 * Finds the Red Death's throat in the world by replaying the fire animation. sample reads the
 * keyframe curves at a clamped time. worldOrigin chains bone matrices from the yawed, scaled body
 * through the root, neck, second neck and head. It can bend the upper two bones toward an aim,
 * then transforms the throat point through the head.
 */
package com.vallerel.common.entity.boss;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RedDeathFirePose {
    public static final class_243 THROAT_MODEL_POINT = new class_243(0.0D, 60.0D, -74.0D);

    private RedDeathFirePose() {
    }

    public record FiringPose(float rootPitch, float neckPitch, float headPitch, float headZ) {
    }

    /// Samples the root, neck and head keyframes of the fire animation at the given time, clamped to
    /// the clip's 5.375 seconds.
    public static FiringPose sample(boolean climbing, double actionSeconds) {
        double time = Math.max(0.0D, Math.min(5.375D, actionSeconds));
        // Curve values are subtracted from the rest angle. At 0.75 s the neck curve reads -25,
        // giving 2.5 - (-25) = 27.5 degrees; past 5.375 s it reads 0, giving 2.5.
        float neckPitch = (float) (2.5D - sample(time,
                new double[] {0.0D, 0.5D, 1.0D, 1.5833333333D, 4.25D, 5.375D},
                new double[] {0.0D, -25.0D, -25.0D, 2.5D, 2.5D, 0.0D}));
        float headPitch = (float) (-25.0D - sample(time,
                new double[] {0.0D, 0.4166666667D, 0.8333333333D, 1.5D,
                        1.9583333333D, 2.25D, 4.25D, 5.375D},
                new double[] {0.0D, 27.5D, 27.5D, -12.5D, -12.5D, -25.0D, -25.0D, 0.0D}));
        // Ramps linearly from 0 to -3 over the first 0.8333 s (it is -1.5 at 0.4167 s), then holds
        // at -3.
        float headZ = (float) (-3.0D * Math.min(1.0D, time / 0.8333333333D));
        return new FiringPose((float) Math.toRadians(climbing ? 37.5D : -5.0D),
                (float) Math.toRadians(neckPitch), (float) Math.toRadians(headPitch), headZ);
    }

    /// World position of the throat point, with the second neck bone and the head turned toward
    /// `aim` when one is given.
    public static class_243 worldOrigin(class_243 root, float bodyYaw, class_243 aim, boolean climbing,
                                   double actionSeconds) {
        var pose = sample(climbing, actionSeconds);
        // The body matrix has no translation, so the transformed point is an offset that is added
        // to root.
        var body = new Matrix4f().rotateY((float) Math.toRadians(180.0F - bodyYaw))
                .scale(0.71875F);
        var rootFrame = bone(body, 0.1F, 0.76252F, -18.43992F,
                new Quaternionf().rotationX(pose.rootPitch()), 0.0F, 0.0F, 0.0F);
        var neck = bone(rootFrame, -0.052F, 61.32307F, -24.09404F,
                new Quaternionf().rotationX(pose.neckPitch()), 0.0F, -4.0F, 0.0F);
        var neck2Rotation = new Quaternionf().rotationX((float) Math.toRadians(-2.5D));
        var headRotation = new Quaternionf().rotationX(pose.headPitch());
        float headZ = pose.headZ();
        var neck2 = bone(neck, -0.052F, 65.002F, -37.37184F, neck2Rotation, 0.0F, 0.0F, 0.0F);
        var head = bone(neck2, -0.052F, 69.38297F, -61.90119F, headRotation, 0.0F, 0.0F, headZ);
        // A null, non-finite or near-zero aim leaves the animated pose as sampled.
        if (aim != null && Double.isFinite(aim.method_1027()) && aim.method_1027() > 1.0e-8D) {
            var desired = aim.method_1029().method_46409();
            // The second neck bone takes part of the turn, then the head turns the rest of the way.
            neck2Rotation = corrected(neck, head, neck2Rotation, desired, 0.35F);
            // The head is rebuilt on the corrected neck2 before its own correction, so it measures
            // only the remaining error.
            neck2 = bone(neck, -0.052F, 65.002F, -37.37184F, neck2Rotation, 0.0F, 0.0F, 0.0F);
            head = bone(neck2, -0.052F, 69.38297F, -61.90119F, headRotation, 0.0F, 0.0F, headZ);
            headRotation = corrected(neck2, head, headRotation, desired, 1.0F);
            head = bone(neck2, -0.052F, 69.38297F, -61.90119F, headRotation, 0.0F, 0.0F, headZ);
        }
        var point = head.transformPosition(new Vector3f(0.0F, 60.0F, -74.0F));
        return root.method_1031(point.x, point.y, point.z);
    }

    /// Expresses a rendered world direction in `parent`, then rotates a child from current to desired.
    private static Quaternionf corrected(Matrix4f parent, Matrix4f head, Quaternionf rotation,
                                         Vector3f desired, float amount) {
        // The head's forward is its -Z axis. Both that axis and the desired direction are
        // expressed in the parent's frame, so the correction composes as a child rotation.
        var forward = head.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        var inverse = new Matrix4f(parent).invert();
        var correction = new Quaternionf().rotationTo(
                inverse.transformDirection(forward).normalize(),
                inverse.transformDirection(new Vector3f(desired)).normalize());
        // Slerping from identity takes that fraction of the correction (0.35 for neck2, all of it
        // for the head) and applies it on top of the existing rotation.
        return new Quaternionf().slerp(correction, amount).mul(rotation).normalize();
    }

    /**
     * Offsets the bone by dx, dy, dz, then rotates it about its pivot (x, y, z).
     */
    private static Matrix4f bone(Matrix4f parent, float x, float y, float z, Quaternionf rotation,
                                 float dx, float dy, float dz) {
        return new Matrix4f(parent).translate(dx, dy, dz).translate(x, y, z).rotate(rotation)
                .translate(-x, -y, -z);
    }

    /**
     * Linear interpolation over ascending key times, where adjacent times must differ. Time 0.2 on
     * the head curve falls between 0 and 0.4167, giving weight 0.48 and value 13.2. A time past
     * the last key returns the last value.
     */
    private static double sample(double time, double[] times, double[] values) {
        for (int i = 1; i < times.length; ++i) {
            if (time <= times[i]) {
                double weight = (time - times[i - 1]) / (times[i] - times[i - 1]);
                return values[i - 1] + (values[i] - values[i - 1]) * weight;
            }
        }
        return values[values.length - 1];
    }
}
