/*
 * Draws a dragon's first passenger at the seat bone during the dragon renderer's bone pass,
 * provided that passenger is a player riding this dragon. renderForBone filters by bone name,
 * rerender, mount state and validated bone and attachment values, then works inside one pose stack
 * entry. There it moves to the bone pivot, applies the rider pose from DragonSeatedCamera, and
 * samples a mounted rider plan from the resulting seat matrix relative to the entity frame. It
 * then records the rendered seat and renders the player through DragonRiderRenderState's animated
 * rider pass, so the ordinary player path can tell the two apart.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.MountedDragonHost;

import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Matrix4f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

/// Renders the first passenger player at the dragon's seat locator bone.
///
/// The layer translates to the locator pivot, applies the rider pose, records the rendered seat,
/// and then renders the player in an animated rider pass. The local player is not drawn in
/// first person.
class DragonRiderLayer<T extends class_1309 & BlueAnimatable & MountedDragonHost>
        extends BlueRenderLayer<T> {

    private final BlueEntityRenderer<T> dragonRenderer;
    /**
     * Supplies the entity's base frame matrix. It is read twice per draw: once to build the
     * relative seat matrix and once when capturing the seat.
     */
    private final Supplier<Matrix4f> entityFrame;

    DragonRiderLayer(
            BlueEntityRenderer<T> pRenderer,
            Supplier<Matrix4f> pEntityFrame) {
        super(pRenderer);
        dragonRenderer = pRenderer;
        entityFrame = pEntityFrame;
    }

    @Override
    public void renderForBone(
            BoneCache pBone,
            IRenderContext<T> pContext
                             ) {
        if (pBone == null
                || !DragonRiderLocatorValidation.SEAT_BONE.equals(pBone.getName())
                || pContext.isReRender()) {
            return;
        }

        var dragon = pContext.animatable();
        if (MountedDragonHost.fromVehicle(dragon) == null) {
            return;
        }

        // Only a player who is the first passenger and whose vehicle is this dragon is drawn here.
        if (!(dragon.method_31483() instanceof class_1657 player)
                || player.method_5854() != dragon) {
            return;
        }
        if (!DragonRiderLocatorValidation.isSafeSeatBone(pBone)) {
            return;
        }

        var mc = class_310.method_1551();

        // The rider's attachment offset on the dragon.
        class_243 vehicleAttachment = player.method_55668(dragon);
        if (!DragonRiderLocatorValidation.isSafeVehicleAttachment(vehicleAttachment)) {
            return;
        }

        float partialTick = pContext.partialTick();
        float vehicleBodyYaw = class_3532.method_17821(partialTick, dragon.field_6220, dragon.field_6283);
        // Both values are checked after interpolation because a non-finite partial tick or body
        // yaw would carry NaN into the yaw rotation below.
        if (!Float.isFinite(partialTick)
                || !Float.isFinite(vehicleBodyYaw)) {
            return;
        }

        var riderPose = DragonSeatedCamera.riderPose((MountedDragonHost) dragon, partialTick);
        // A null pose is allowed and passed on; only a present pose that fails its
        // finite-and-bounded check cancels the draw.
        if (riderPose != null && !riderPose.allFiniteAndBounded()) {
            return;
        }
        var poseStack = pContext.poseStack();
        // Every transform below sits inside this entry, and the finally block ends it on every
        // exit, including the early first-person return.
        poseStack.method_22903();
        try {
            RenderUtils.translateToPivotPoint(poseStack, pBone);
            DragonSeatedCamera.applyRiderPose(poseStack, riderPose);

            DragonMountedRiderPose.Plan riderPlan = DragonMountedRiderPose.sampleForRendering(
                    (MountedDragonHost) dragon,
                    player,
                    partialTick,
                    DragonSeatedCamera.relativeSeatMatrix(
                            entityFrame.get(),
                            poseStack),
                    vehicleBodyYaw);
            // The seat is captured before the first-person check, so it is recorded even when the
            // local player is not drawn.
            DragonSeatedCamera.captureRenderedSeat(
                    dragon,
                    partialTick,
                    entityFrame.get(),
                    poseStack,
                    riderPlan,
                    vehicleAttachment,
                    player.method_5751(),
                    dragonRenderer.method_23169(dragon, partialTick));

            if (player == mc.field_1724 && mc.field_1690.method_31044().method_31034()) {
                return;
            }
            // Without a rider plan, the origin comes from the vehicle attachment alone.
            class_243 riderOrigin = riderPlan == null
                    ? vehicleAttachment.method_1021(-1.0)
                    : riderPlan.originVector();

            poseStack.method_22904(riderOrigin.field_1352, riderOrigin.field_1351, riderOrigin.field_1350);
            // Turns by the body yaw minus 180 degrees, so a yaw of 90 gives -90.
            poseStack.method_22907(
                    class_7833.field_40716.rotationDegrees(vehicleBodyYaw - 180.0f));

            class_897<? super class_1657> renderer = mc.method_1561().method_3953(player);
            // Drawing inside the animated rider pass makes shouldSuppressVanillaRender return
            // false for this draw, so the player rendered here is not hidden by the suppression
            // rule.
            DragonRiderRenderState.runAnimatedRiderPass(
                    riderPlan,
                    () -> renderer.method_3936(
                            player,
                            vehicleBodyYaw,
                            partialTick,
                            poseStack,
                            pContext.bufferSource(),
                            pContext.packedLight()));
        } finally {
            poseStack.method_22909();
        }
    }
}
