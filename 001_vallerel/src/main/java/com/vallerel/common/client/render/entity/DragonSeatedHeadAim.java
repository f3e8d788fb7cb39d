/*
 * Finds the head and neck rotation that points a dragon's locator bone at its nearby rider, or
 * along a yaw/pitch direction, and can level the head's roll. The entity solve converts the
 * rider's position into model space and passes it to the bone solve. That solve runs a coordinate
 * descent over total yaw and pitch, posing head and neck through DragonLookPose at each trial and
 * scoring the locator's forward direction. Both levelHead and the bone solve write bone rotations
 * directly. The bone solve leaves head and neck at zero when it finishes, and zyxAngles turns
 * levelHead's quaternion back into bone angles.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonLookPose;

import java.util.List;

final class DragonSeatedHeadAim {
    /**
     * Limits in degrees on the total yaw and pitch the search may reach.
     */
    static final float MAXIMUM_YAW = 120.0F;
    static final float MAXIMUM_PITCH = 85.0F;

    private DragonSeatedHeadAim() {
    }

    record Aim(float yaw, float pitch) {
    }

    /**
     * Removes roll from the locator's view by turning the head bone. Nothing changes when either
     * bone is null, when head is not an ancestor of locator within 32 bones, or when the forward
     * direction is nearly vertical.
     */
    static void levelHead(
            software.bluelib.loader.cache.model.BoneCache head,
            software.bluelib.loader.cache.model.BoneCache locator
    ) {
        if (head == null || locator == null) {
            return;
        }
        java.util.ArrayDeque<software.bluelib.loader.cache.model.BoneCache> path = new java.util.ArrayDeque<>();
        // Capped at 32 bones. Because of push, iteration runs root first.
        for (software.bluelib.loader.cache.model.BoneCache bone = locator;
                bone != null && path.size() < 32; bone = bone.getParent()) {
            path.push(bone);
        }
        net.minecraft.class_4587 without = new net.minecraft.class_4587();
        org.joml.Quaternionf parent = null;
        for (software.bluelib.loader.cache.model.BoneCache bone : path) {
            // Captured before the head's own transform is applied, so it holds the combined
            // rotation of every bone above head.
            if (bone == head) {
                parent = without.method_23760()
                        .method_23761().getUnnormalizedRotation(new org.joml.Quaternionf())
                        .normalize();
            }
            software.bluelib.client.utils.RenderUtils.prepMatrixForBone(without, bone);
        }
        if (parent == null) {
            return;
        }
        org.joml.Vector3f forward = without.method_23760().method_23761()
                .transformDirection(new org.joml.Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        org.joml.Vector3f currentUp = without.method_23760().method_23761()
                .transformDirection(new org.joml.Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        // World up minus its component along forward. A forward of (0,0,-1) keeps (0,1,0); a
        // forward of (0,1,0) leaves zero and triggers the early return.
        org.joml.Vector3f targetUp = new org.joml.Vector3f(0.0F, 1.0F, 0.0F)
                .sub(new org.joml.Vector3f(forward).mul(forward.y));
        if (targetUp.lengthSquared() < 1.0E-6F) {
            return;
        }
        targetUp.normalize();
        // Signed angle about forward from the current up to the target up, taken as atan2 of the
        // sine and cosine terms.
        float roll = (float) Math.atan2(
                forward.dot(new org.joml.Vector3f(currentUp).cross(targetUp)),
                currentUp.dot(targetUp));
        // The world-space roll is conjugated into the head's parent frame (parent⁻¹·roll·parent)
        // and then applied on top of the head's existing ZYX rotation.
        org.joml.Quaternionf desired = new org.joml.Quaternionf(parent).invert()
                .mul(new org.joml.Quaternionf().rotationAxis(roll, forward)).mul(parent)
                .mul(new org.joml.Quaternionf().rotationZYX(
                        head.getRotZ(), head.getRotY(), head.getRotX()));
        org.joml.Vector3f angles = zyxAngles(desired.normalize());
        head.updateRotation(angles.x, angles.y, angles.z);
    }

    /**
     * Inverts the rotationZYX(z, y, x) composition, returning (x, y, z). Near gimbal lock, |m02| ≥
     * 0.999999, x is forced to 0 and all twist goes into z.
     */
    static org.joml.Vector3f zyxAngles(org.joml.Quaternionf rotation) {
        org.joml.Matrix3f matrix = new org.joml.Matrix3f().rotation(rotation);
        float y = (float) Math.asin(Math.clamp(-matrix.m02(), -1.0F, 1.0F));
        if (Math.abs(matrix.m02()) >= 0.999999F) {
            return new org.joml.Vector3f(0.0F, Math.copySign((float) Math.PI / 2.0F, -matrix.m02()),
                    (float) Math.atan2(-matrix.m10(), matrix.m11()));
        }
        return new org.joml.Vector3f(
                (float) Math.atan2(matrix.m12(), matrix.m22()), y,
                (float) Math.atan2(matrix.m01(), matrix.m00()));
    }

    /**
     * Returns the given yaw and pitch unchanged when locator or neck is missing. A target exists
     * only for a rider within 12 blocks, since the squared distance is compared with 144. The
     * rider offset from the dragon's interpolated position is carried into model space by
     * inverting the body-yaw rotation and the life-stage scale.
     */
    static Aim solve(
            DragonEntity dragon,
            software.bluelib.loader.cache.model.BoneCache head,
            software.bluelib.loader.cache.model.BoneCache neck,
            software.bluelib.loader.cache.model.BoneCache locator,
            float partialTick,
            float yaw,
            float pitch
    ) {
        if (locator == null || neck == null) {
            return new Aim(yaw, pitch);
        }
        org.joml.Vector3f target = null;
        net.minecraft.class_1309 rider = dragon.method_35057();
        if (rider != null && dragon.method_5858(rider) < 12.0D * 12.0D) {
            net.minecraft.class_243 offset = rider.method_5836(partialTick)
                    .method_1020(dragon.method_30950(partialTick));
            net.minecraft.class_4587 baseTransform = new net.minecraft.class_4587();
            baseTransform.method_22907(net.minecraft.class_7833.field_40716
                    .rotationDegrees(180.0F - net.minecraft.class_3532.method_17821(
                            partialTick, dragon.field_6220, dragon.field_6283)));
            baseTransform.method_22905(
                    dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
                    dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale(),
                    dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale());
            target = new org.joml.Matrix4f(baseTransform.method_23760().method_23761()).invert()
                    .transformPosition(new org.joml.Vector3f(
                            (float) offset.field_1352, (float) offset.field_1351,
                            (float) offset.field_1350));
        }
        // Unit direction from yaw and pitch in degrees. Yaw 0 and pitch 0 give (0, 0, -1), the
        // same -Z forward that error measures.
        org.joml.Vector3f fallback = new org.joml.Vector3f(
                -net.minecraft.class_3532.method_15374(yaw * ((float) Math.PI / 180.0F))
                        * net.minecraft.class_3532.method_15362(
                        pitch * ((float) Math.PI / 180.0F)),
                net.minecraft.class_3532.method_15374(
                        pitch * ((float) Math.PI / 180.0F)),
                -net.minecraft.class_3532.method_15362(
                        yaw * ((float) Math.PI / 180.0F))
                        * net.minecraft.class_3532.method_15362(
                        pitch * ((float) Math.PI / 180.0F)));
        return solve(head, neck, locator, target, fallback);
    }

    /**
     * Starts from zero and tries ±step on yaw, then on pitch, with each value clamped to the
     * limits. Each of eight halving steps from 48 to 0.375 degrees gets at most four passes. A
     * pass with no improvement moves straight to the next step size. The result is a total angle,
     * not a per-bone split.
     */
    static Aim solve(
            software.bluelib.loader.cache.model.BoneCache head,
            software.bluelib.loader.cache.model.BoneCache neck,
            software.bluelib.loader.cache.model.BoneCache locator,
            org.joml.Vector3f target,
            org.joml.Vector3f fallbackDirection
    ) {
        java.util.ArrayDeque<software.bluelib.loader.cache.model.BoneCache> path = new java.util.ArrayDeque<>();
        for (software.bluelib.loader.cache.model.BoneCache bone = locator;
                bone != null && path.size() < 32; bone = bone.getParent()) {
            path.push(bone);
        }
        java.util.List<software.bluelib.loader.cache.model.BoneCache> ordered = List.copyOf(path);
        float bestYaw = 0.0F;
        float bestPitch = 0.0F;
        double bestError = error(ordered, locator, head, neck, target, fallbackDirection, bestYaw, bestPitch);
        float[] steps = {48.0F, 24.0F, 12.0F, 6.0F, 3.0F, 1.5F, 0.75F, 0.375F};
        for (float step : steps) {
            for (int iteration = 0; iteration < 4; iteration++) {
                double iterationError = bestError;
                for (int axis = 0; axis < 2; axis++) {
                    for (int sign : new int[] {-1, 1}) {
                        float nextYaw = Math.clamp(
                                bestYaw + (axis == 0 ? step * sign : 0.0F),
                                -MAXIMUM_YAW, MAXIMUM_YAW);
                        float nextPitch = Math.clamp(
                                bestPitch + (axis == 1 ? step * sign : 0.0F),
                                -MAXIMUM_PITCH, MAXIMUM_PITCH);
                        double nextError = error(ordered, locator, head, neck, target, fallbackDirection,
                                nextYaw, nextPitch);
                        if (nextError < bestError) {
                            bestError = nextError;
                            bestYaw = nextYaw;
                            bestPitch = nextPitch;
                        }
                    }
                }
                // Exact comparison works because bestError changes only on a strict decrease.
                if (bestError == iterationError) {
                    break;
                }
            }
        }
        // Scoring left the bones posed at the last trial, so both are zeroed before returning.
        head.updateRotation(0.0F, 0.0F, 0.0F);
        neck.updateRotation(0.0F, 0.0F, 0.0F);
        return new Aim(bestYaw, bestPitch);
    }

    /**
     * Splits the total angle into head and neck parts with DragonLookPose, converts degrees to
     * radians, rebuilds the locator matrix from the root, and compares its -Z forward with the
     * desired direction. The desired direction is the fallback, or the vector from the locator
     * pivot to target.
     */
    static double error(
            List<software.bluelib.loader.cache.model.BoneCache> ordered,
            software.bluelib.loader.cache.model.BoneCache locator,
            software.bluelib.loader.cache.model.BoneCache head,
            software.bluelib.loader.cache.model.BoneCache neck,
            org.joml.Vector3f target,
            org.joml.Vector3f fallbackDirection,
            float yaw,
            float pitch
    ) {
        DragonLookPose look = DragonLookPose.fromTotal(yaw, pitch);
        head.updateRotation(look.headPitch() * ((float) Math.PI / 180.0F),
                look.headYaw() * ((float) Math.PI / 180.0F), 0.0F);
        neck.updateRotation(look.neckPitch() * ((float) Math.PI / 180.0F),
                look.neckYaw() * ((float) Math.PI / 180.0F), 0.0F);
        net.minecraft.class_4587 without = new net.minecraft.class_4587();
        for (software.bluelib.loader.cache.model.BoneCache bone : ordered) {
            software.bluelib.client.utils.RenderUtils.prepMatrixForBone(without, bone);
        }
        software.bluelib.client.utils.RenderUtils.translateToPivotPoint(without, locator);
        org.joml.Matrix4f pose = without.method_23760().method_23761();
        org.joml.Vector3f forward = pose.transformDirection(new org.joml.Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        org.joml.Vector3f desired = target == null ? fallbackDirection
                : new org.joml.Vector3f(target)
                .sub(pose.transformPosition(new org.joml.Vector3f())).normalize();
        double horizontal = Math.hypot(forward.x, forward.z);
        double desiredHorizontal = Math.hypot(desired.x, desired.z);
        // 1 minus the cosine of the horizontal angle, ranging from 0 when aligned to 2 when
        // opposite. It is 0 when either direction is almost vertical.
        double headingError = horizontal * desiredHorizontal < 1.0E-8
                ? 0.0
                : 1.0D - (forward.x * desired.x + forward.z * desired.z)
                / (horizontal * desiredHorizontal);
        double elevation = Math.atan2(forward.y, horizontal)
                - Math.atan2(desired.y, desiredHorizontal);
        // Elevation misses weigh four times more. A level forward against a desired direction 30°
        // up scores 0 + 4·0.5236² ≈ 1.097.
        return headingError + 4.0D * elevation * elevation;
    }
}
