/*
 * Replaces the game renderer's pick step while the local player controls a dragon mount, and adds
 * extra field of view for that same case. The pick hook picks an eye point and look direction from
 * the seated camera frame, the flight attitude or the plain camera pose. It bounds that direction
 * against a gameplay orientation and traces blocks along the ray. It then searches entities only
 * up to the block hit, and range-filters whichever result wins. The FOV hook runs after the
 * vanilla value is computed and adds a dive offset on top of it.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.dragon.MountedDiveFov;
import com.vallerel.common.client.dragon.MountedDragonClientControls;
import com.vallerel.common.client.dragon.MountedFlightMouseAccumulator;
import com.vallerel.common.client.render.entity.DragonSeatedCamera;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonCameraPose;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * For a controlled mount this hook always sets a return value, which cancels the vanilla pick.
     * For any other camera entity, or with no level loaded, it returns early and vanilla picking
     * runs unchanged.
     */
    @Inject(
            method = "pick(Lnet/minecraft/world/entity/Entity;DDF)Lnet/minecraft/world/phys/HitResult;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void bda$pickFromMountedFlightFrame(class_1297 camera, double blockRange, double entityRange, float partialTick, CallbackInfoReturnable<class_239> cir) {
        class_310 minecraft = class_310.method_1551();
        // Only the local player as camera entity is considered; a null host means the player
        // controls no dragon.
        MountedDragonHost host = camera == minecraft.field_1724 ? MountedDragonHost.controlledMount(minecraft.field_1724) : null;
        if (host == null || minecraft.field_1687 == null) {
            return;
        }
        // Clamping partial tick to [0, 1] keeps every interpolation below between the previous and
        // current values.
        float clamped = class_3532.method_15363(partialTick, 0.0F, 1.0F);
        class_1297 mount = host.mountedDragonEntity();
        boolean anatomyFrame = host.mountedAnatomyFrame(clamped) != null;
        // A seated frame is sampled when an anatomy frame exists or when the client's camera
        // option check returns true; otherwise it stays null and the pose anchors are used.
        DragonSeatedCamera.Frame seatedFrame = anatomyFrame || minecraft.field_1690.method_31044().method_31034()
                ? DragonSeatedCamera.sample(host, minecraft.field_1724, clamped) : null;
        final class_243 from;
        final class_243 look;
        // Three cases choose the ray. An anatomy seated frame with a gaze transform uses its eye
        // and gaze forward. Active flight uses the interpolated body and flight orientation.
        // Otherwise the grounded first-person anchor and the camera entity's own view vector are
        // used.
        if (anatomyFrame && seatedFrame != null && seatedFrame.gazeToWorld() != null) {
            from = seatedFrame.eye();
            FlightVector world = seatedFrame.gazeToWorld().forward();
            look = new class_243(world.x(), world.y(), world.z());
        } else if (host.isMountedFlightActive()) {
            // Body position blends previous-tick fields with current coordinates by the clamped
            // tick, so at 0.5 it is the midpoint.
            class_243 body = new class_243(
                    class_3532.method_16436(clamped, mount.field_6014, mount.method_23317()),
                    class_3532.method_16436(clamped, mount.field_6036, mount.method_23318()),
                    class_3532.method_16436(clamped, mount.field_5969, mount.method_23321())
            );
            FlightQuaternion orientation = host.mountedBodyToWorld(clamped);
            MountedDragonCameraPose pose = host.mountedCameraPose(clamped);
            from = seatedFrame == null ? pose.fullAttitudeFirstPersonAnchor(body, orientation) : seatedFrame.eye();
            // With a seated frame, its orientation turns the mouse accumulator's local direction
            // into world space, so eye and aim share one frame.
            FlightQuaternion viewOrientation = seatedFrame == null ? orientation : seatedFrame.bodyToWorld();
            FlightVector forward = viewOrientation.rotate(
                    MountedFlightMouseAccumulator.view().localDirection()).normalizedOrZero();
            // A zero-length result from normalizedOrZero falls back to the body's forward, so the
            // ray never has a zero direction.
            if (forward.lengthSquared() < 1.0E-12) {
                forward = orientation.forward();
            }
            look = new class_243(forward.x(), forward.y(), forward.z());
        } else {
            from = seatedFrame == null ? host.mountedCameraPose(clamped).firstPersonAnchor()
                    : seatedFrame.eye();
            look = camera.method_5828(clamped);
        }
        class_243 trajectoryLook = look;
        // While flying, a retained launch view replaces the look direction.
        FlightVector retained = MountedDragonClientControls.retainedLaunchWorldView();
        if (host.isMountedFlightActive() && retained != null) {
            trajectoryLook = new class_243(retained.x(), retained.y(), retained.z());
        }

        // Flight uses the full body attitude, and otherwise a heading built only from body yaw;
        // the look, including any retained launch view, is bounded against it.
        FlightQuaternion gameplayOrientation = host.isMountedFlightActive()
                ? host.mountedBodyToWorld(clamped)
                : FlightQuaternion.fromHeadingDegrees(
                host.mountedCameraPose(clamped).bodyYawDegrees());
        FlightVector boundedLook = MountedFlightMouseAccumulator.boundedWorldLook(
                gameplayOrientation,
                new FlightVector(trajectoryLook.field_1352, trajectoryLook.field_1351, trajectoryLook.field_1350));
        trajectoryLook = new class_243(boundedLook.x(), boundedLook.y(), boundedLook.z());
        // One ray of the longer range is traced, and each result is range-checked separately at
        // the end. For example, blockRange 4.5 and entityRange 3 trace 4.5 blocks.
        double maxReach = Math.max(blockRange, entityRange);
        double blockRangeSq = class_3532.method_33723(maxReach);
        class_243 reach = from.method_1019(trajectoryLook.method_1021(maxReach));
        class_239 blockHit = minecraft.field_1687.method_17742(new class_3959(
                from,
                reach,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348,
                camera
        ));
        double clearanceSq = blockHit.method_17784().method_1025(from);
        // When a block is hit, the entity search is cut to the block's distance, so an entity
        // behind it cannot be picked.
        if (blockHit.method_17783() != class_239.class_240.field_1333) {
            blockRangeSq = clearanceSq;
            maxReach = Math.sqrt(clearanceSq);
        }
        class_243 entityEnd = from.method_1019(trajectoryLook.method_1021(maxReach));
        // The box around the ray is grown by 1.0 so entities touching the ray near its ends are
        // still found.
        class_238 searchBounds = new class_238(from, entityEnd).method_1014(1.0D);
        // Besides two per-candidate checks, the filter rejects the mount itself and any entity
        // matched by mount.method_5626, so the dragon being ridden is never the picked entity.
        class_3966 entityHit = class_1675.method_18075(
                camera,
                from,
                entityEnd,
                searchBounds,
                candidate -> !candidate.method_7325() && candidate.method_5863()
                        && candidate != mount && !mount.method_5626(candidate),
                blockRangeSq
        );
        // An entity wins only if it is strictly closer than the block clearance; with no entity,
        // or on a tie, the block result is used. Each winner is filtered against its own range.
        class_239 result = entityHit == null || entityHit.method_17784().method_1025(from) >= clearanceSq
                ? bda$filterHitResult(blockHit, from, blockRange)
                : bda$filterHitResult(entityHit, from, entityRange);
        cir.setReturnValue(result);
    }

    /**
     * Adds the dive increment, scaled by a client option value, to the vanilla FOV. This happens
     * only on the current-FOV path for the local player's camera while that player controls a
     * mount.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void bda$widenMountedDiveFov(class_4184 camera, float partialTick, boolean useCurrentFov, CallbackInfoReturnable<Double> cir) {
        class_310 minecraft = class_310.method_1551();
        if (!useCurrentFov || camera.method_19331() != minecraft.field_1724
                || MountedDragonHost.controlledMount(minecraft.field_1724) == null) {
            return;
        }
        double effectScale = minecraft.field_1690.method_42454().method_41753();
        cir.setReturnValue(cir.getReturnValueD()
                + MountedDiveFov.additionalDegrees(partialTick, effectScale));
    }

    /**
     * An in-range hit is returned unchanged. Otherwise it becomes a block result at the same
     * location, with a direction derived from the eye-to-hit vector and the block position
     * containing that point. For example, an entity 4 blocks away with entityRange 3 is replaced
     * this way.
     */
    private static class_239 bda$filterHitResult(class_239 hit, class_243 eye, double range) {
        class_243 hitLocation = hit.method_17784();
        if (hitLocation.method_24802(eye, range)) {
            return hit;
        }
        class_2350 direction = class_2350.method_10142(
                hitLocation.field_1352 - eye.field_1352,
                hitLocation.field_1351 - eye.field_1351,
                hitLocation.field_1350 - eye.field_1350);
        return class_3965.method_17778(hitLocation, direction, class_2338.method_49638(hitLocation));
    }

}
