/*
 * Splits a total look yaw and pitch between neck and head. The neck takes 45% of yaw within ±35
 * and 40% of pitch within ±20, and the head takes the rest.
 */
package com.vallerel.common.entity.dragon;

public record DragonLookPose(float neckYaw, float neckPitch, float headYaw, float headPitch) {
    public static DragonLookPose fromTotal(float pYaw, float pPitch) {
        float neckYaw = Math.clamp(pYaw * 0.45f, -35.0f, 35.0f);
        float neckPitch = Math.clamp(pPitch * 0.40f, -20.0f, 20.0f);
        return new DragonLookPose(
                neckYaw,
                neckPitch,
                pYaw - neckYaw,
                pPitch - neckPitch
        );
    }
}
