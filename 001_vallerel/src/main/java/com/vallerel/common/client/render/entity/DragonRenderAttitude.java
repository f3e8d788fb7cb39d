package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.NightFuryCombatRoll;

import net.minecraft.class_3532;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/// Applies the body-to-world attitude plus the model forward correction to a pose stack. Only a
/// rotation is applied; translation and scale are left untouched.
final class DragonRenderAttitude {

    /// Half turn about Y, applied after the flight attitude.
    private static final Quaternionf MODEL_FORWARD_CORRECTION =
            new Quaternionf().rotationY((float) Math.PI);

    private DragonRenderAttitude() {
    }

    /**
     * Returns true only when a rotation was pushed onto the pose stack; false for null inputs or
     * when the dragon is neither in mounted flight nor holding a mounted landing frame.
     */
    static boolean applyMountedBodyToWorld(
            class_4587 pPoseStack,
            MountedDragonHost pDragon,
            float pPartialTick
                                          ) {
        if (pPoseStack == null
                || pDragon == null) {
            return false;
        }

        // A landing frame keeps the flight attitude applied after mounted flight ends, so the body
        // does not snap level on touchdown.
        boolean landingRecovery = pDragon instanceof DragonEntity dragonEntity && dragonEntity.hasMountedLandingFrame();
        if (!pDragon.isMountedFlightActive() && !landingRecovery) {
            return false;
        }

        FlightQuaternion bodyToWorld = pDragon.mountedBodyToWorld(pPartialTick);
        pPoseStack.method_22907(modelToWorld(bodyToWorld));
        return true;
    }

    /**
     * The correction is multiplied on the right, so it rotates model space first and the flight
     * attitude is applied on top of it.
     */
    static Quaternionf modelToWorld(FlightQuaternion pBodyToWorld) {
        // A null or non-unit quaternion (tolerance 1e-5) falls back to identity, leaving only the
        // half turn.
        FlightQuaternion attitude = pBodyToWorld != null && pBodyToWorld.isNormalized(1.0e-5)
                ? pBodyToWorld
                : FlightQuaternion.IDENTITY;
        return new Quaternionf(
                (float) attitude.x(),
                (float) attitude.y(),
                (float) attitude.z(),
                (float) attitude.w()
        ).mul(MODEL_FORWARD_CORRECTION);
    }

    /// Rolls the whole model by the autonomous combat roll, built from the interpolated body yaw
    /// and the flight presentation pitch. Skipped while riding, for negligible rolls, and when
    /// reduced motion is enabled.
    static boolean applyAutonomousCombatRoll(
            class_4587 pPoseStack,
            DragonEntity pDragon,
            float pPartialTick
                                            ) {
        // The roll is read before the guards so its magnitude can take part in the skip test;
        // rolls under 0.001 degrees are treated as none.
        float roll = pDragon.autonomousCombatRollDegrees(pPartialTick);
        if (!pDragon.method_6581()
                || pDragon.method_5782()
                || Math.abs(roll) < 0.001F
                || DragonConfigValues.reducedMotion()) {
            return false;
        }
        // Yaw is interpolated between the previous and current body yaw by the partial tick, e.g.
        // 10 and 20 at 0.25 give 12.5.
        FlightQuaternion body = NightFuryCombatRoll.attitude(
                class_3532.method_17821(pPartialTick, pDragon.field_6220, pDragon.field_6283),
                pDragon.getFlightPresentationPitchDegrees(pPartialTick),
                roll
        );
        pPoseStack.method_22907(modelToWorld(body));
        return true;
    }
}
