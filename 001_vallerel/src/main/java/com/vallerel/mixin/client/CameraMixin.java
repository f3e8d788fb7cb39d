/*
 * Hooks the camera's setup to lengthen the distance passed to getMaxZoom while the camera entity
 * rides a mounted dragon.
 */
package com.vallerel.mixin.client;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_4184.class)
public abstract class CameraMixin {
    @ModifyArg(
            method = "setup",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"),
            index = 0
    )
    private float bda$extendMountedDragonCamera(float distance) {
        class_1297 cameraEntity = ((class_4184) (Object) this).method_19331();
        // With a null camera entity or a null host, the distance passes through unchanged.
        MountedDragonHost dragon = cameraEntity == null ? null : MountedDragonHost.fromVehicle(cameraEntity.method_5854());
        if (dragon != null) {
            // Entities that are not class_1309 use a scale of 1.
            float cameraScale = cameraEntity instanceof class_1309 livingEntity ? livingEntity.method_55693() : 1.0F;
            // Falls back to 10 when no config is loaded.
            float configuredDistance = BDAConstants.config == null ? 10.0F : BDAConstants.config.thirdPersonCameraDistance;
            // Max only lengthens the distance: for example, 10 × 1 × 1.5 gives 15, so an incoming
            // 4 becomes 15 while 20 stays 20.
            return Math.max(distance, configuredDistance * cameraScale * dragon.boundedMountedThirdPersonCameraDistanceScale());
        }
        return distance;
    }
}
