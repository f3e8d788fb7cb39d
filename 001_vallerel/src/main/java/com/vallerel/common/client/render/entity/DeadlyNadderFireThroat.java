/*
 * Static geometry helpers for the Deadly Nadder's fire breath. endpoint walks from the breath
 * origin along its normalized direction for the breath's length. offset moves the mouth bone's
 * frame to the throat point and returns that point relative to the entity frame.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DeadlyNadderFireHold;
import com.vallerel.common.entity.dragon.DragonMouthLocator;
import com.vallerel.common.entity.dragon.FlightVector;

import net.minecraft.class_243;

import org.joml.Matrix4f;

final class DeadlyNadderFireThroat {
    private DeadlyNadderFireThroat() {
    }

    static class_243 endpoint(DeadlyNadderEntity dragon) {
        // While the breath is hitting something, its reported length is used, clamped so a
        // negative value becomes zero; otherwise the fixed RANGE applies.
        double length = dragon.isFireBreathImpact()
                ? Math.max(0.0F, dragon.getFireBreathLength())
                : DeadlyNadderFireHold.RANGE;
        // Normalizing first means the endpoint lies exactly length units from the origin.
        class_243 direction = dragon.getFireBreathDirection().method_1029();
        return dragon.getFireBreathOrigin().method_1019(direction.method_1021(length));
    }

    static class_243 offset(Matrix4f pEntityFrame, Matrix4f pMouthFrame) {
        // Without a mouth frame there is no throat position, and null is returned.
        if (pMouthFrame == null) return null;
        // For example, a model offset of (8, 4, 0) pixels becomes a translation of (-0.5, 0.25, 0)
        // in the mouth's frame.
        FlightVector modelOffset = DragonMouthLocator.NADDER_FIRE_THROAT_MODEL_OFFSET;
        // Model offsets are in pixels; the X axis is mirrored between model and render space.
        Matrix4f throatFrame = new Matrix4f(pMouthFrame).translate(
                (float) (-modelOffset.x() / 16.0D),
                (float) (modelOffset.y() / 16.0D),
                (float) (modelOffset.z() / 16.0D));
        return DragonMouthPoseCache.relativeToEntity(pEntityFrame, throatFrame);
    }
}
