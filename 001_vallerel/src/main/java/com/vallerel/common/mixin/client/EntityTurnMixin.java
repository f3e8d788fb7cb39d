/*
 * Intercepts entity turning, but only for the local player while controlling a dragon mount. At
 * the start of a turn, any nonzero mouse movement notifies the controls. In flight the turn is fed
 * to the accumulator, and unless free look applies, the normal turn is cancelled so the player's
 * own rotation stays put. After a turn on the ground, the player's yaw is pulled back to within 90
 * degrees of the dragon's body yaw.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.client.dragon.MountedDragonClientControls;
import com.vallerel.common.client.dragon.MountedFlightMouseAccumulator;
import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the local player's mouse turns into the mounted flight accumulator
 * while flying (suppressing the vanilla turn unless free look is active), and
 * keeps grounded mounted look within 90 degrees of the dragon's body yaw.
 */
@Mixin(class_1297.class)
public abstract class EntityTurnMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void bda$captureMountedFlightTurn(double pYawTurn,
                                              double pPitchTurn,
                                              CallbackInfo pCallback) {
        class_310 minecraft = class_310.method_1551();
        class_1297 entity = (class_1297) (Object) this;
        MountedDragonHost host = entity == minecraft.field_1724
                ? MountedDragonHost.controlledMount(minecraft.field_1724) : null;
        // Any nonzero turn counts as ordinary mouse look, on the ground as well as in flight.
        if (host != null && (pYawTurn != 0.0D || pPitchTurn != 0.0D)) {
            MountedDragonClientControls.onOrdinaryMouseLook();
        }
        if (host == null || !host.isMountedFlightActive()) {
            return;
        }
        // Free look holds while hovering, while a game option key or the free-look mapping is
        // held, or while a launch view is retained; the accumulator receives the flag either way.
        boolean freeLook = host.isMountedHoverActive()
                || minecraft.field_1690.field_1903.method_1434()
                || MountedDragonClientControls.retainsLaunchView()
                || BDAKeyMappings.MOUNTED_FREE_LOOK.method_1434();
        MountedFlightMouseAccumulator.accumulate(
                pYawTurn, pPitchTurn, freeLook,
                DragonConfigValues.flightSensitivityPercent());
        // Cancelling the turn skips the normal rotation, so steering comes only from the
        // accumulator.
        if (!freeLook) {
            pCallback.cancel();
        }
    }

    @Inject(method = "turn", at = @At("RETURN"))
    private void bda$boundGroundedMountedLook(double pYaw,
                                              double pPitch,
                                              CallbackInfo pCallback) {
        class_310 client = class_310.method_1551();
        class_1297 entity = (class_1297) (Object) this;
        MountedDragonHost host = entity == client.field_1724
                ? MountedDragonHost.controlledMount(client.field_1724) : null;
        if (host == null || host.isMountedFlightActive()) {
            return;
        }
        float bodyYaw = host.mountedCameraPose(1.0F).bodyYawDegrees();
        // Relative yaw against the body: a relative value of 120 clamps to 90, giving a correction
        // of -30 that turns a yaw of 200 into 170.
        float relative = class_3532.method_15393(entity.method_36454() - bodyYaw);
        float bounded = Math.clamp(relative, -90.0F, 90.0F);
        float correction = bounded - relative;
        entity.method_36456(entity.method_36454() + correction);
        // The previous yaw shifts by the same amount, so interpolation between the two values, as
        // in the camera's lerp, does not swing back across the clamped range.
        entity.field_5982 += correction;
    }
}
