/*
 * Holds three per-thread values that tell the player render path whether it is inside a world
 * render pass and inside the dragon layer's own rider draw. Callers bracket world rendering with
 * beginWorldRenderPass and endWorldRenderPass, which nest by counting. runAnimatedRiderPass sets
 * the flag and pose for one draw and restores the earlier values afterwards.
 * shouldSuppressVanillaRender combines these values with the player's vehicle and passes the
 * result to the suppression rules.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/// Tracks, per thread, the world render pass depth, whether an animated rider pass is running,
/// and the mounted rider pose of that pass. Used to decide when the ordinary player render of a
/// seated dragon rider is suppressed.
public final class DragonRiderRenderState {

    private static final ThreadLocal<Integer> WORLD_RENDER_DEPTH =
            ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> ANIMATED_RIDER_PASS =
            ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<DragonMountedRiderPose.Plan> MOUNTED_RIDER_POSE =
            new ThreadLocal<>();

    private DragonRiderRenderState() {
    }

    public static void beginWorldRenderPass() {
        WORLD_RENDER_DEPTH.set(WORLD_RENDER_DEPTH.get() + 1);
    }

    public static void endWorldRenderPass() {
        int depth = WORLD_RENDER_DEPTH.get();
        // Removes the value at depth 1 or below, so an end without a matching begin leaves the
        // count at 0 rather than negative; begin, begin, end leaves 1.
        if (depth <= 1) {
            WORLD_RENDER_DEPTH.remove();
        } else {
            WORLD_RENDER_DEPTH.set(depth - 1);
        }
    }

    public static boolean shouldSuppressVanillaRender(class_1657 pPlayer) {
        class_1297 vehicle = pPlayer.method_5854();
        MountedDragonHost host = MountedDragonHost.fromVehicle(vehicle);
        boolean firstPassenger = vehicle != null
                && vehicle.method_31483() == pPlayer;
        // The seat renderer counts as established only when the dispatcher's renderer for the
        // vehicle is an AnimatedDragonRiderRenderer.
        boolean establishedSeatRenderer = host != null
                && class_310.method_1551().method_1561()
                .method_3953(vehicle) instanceof AnimatedDragonRiderRenderer;
        return DragonRiderSuppressionRules.shouldSuppressOrdinaryPass(
                isWorldRenderPass(),
                isAnimatedRiderPass(),
                host != null,
                firstPassenger,
                establishedSeatRenderer);
    }

    public static void runAnimatedRiderPass(Runnable pRender) {
        runAnimatedRiderPass(null, pRender);
    }

    public static void runAnimatedRiderPass(
            DragonMountedRiderPose.Plan pPose,
            Runnable pRender) {
        // The previous flag and pose are saved so a nested pass restores the outer pass's state
        // instead of clearing it.
        boolean previous = isAnimatedRiderPass();
        DragonMountedRiderPose.Plan previousPose = MOUNTED_RIDER_POSE.get();
        ANIMATED_RIDER_PASS.set(Boolean.TRUE);
        if (pPose == null) {
            MOUNTED_RIDER_POSE.remove();
        } else {
            MOUNTED_RIDER_POSE.set(pPose);
        }
        try {
            DragonMountedRiderPose.render(pPose, pRender);
        } finally {
            if (previousPose == null) {
                MOUNTED_RIDER_POSE.remove();
            } else {
                MOUNTED_RIDER_POSE.set(previousPose);
            }
            if (previous) {
                ANIMATED_RIDER_PASS.set(Boolean.TRUE);
            } else {
                // With no outer pass, the flag is removed rather than set to false, leaving no
                // per-thread entry behind.
                ANIMATED_RIDER_PASS.remove();
            }
        }
    }

    public static DragonMountedRiderPose.Plan mountedRiderPose() {
        return MOUNTED_RIDER_POSE.get();
    }

    private static boolean isAnimatedRiderPass() {
        return ANIMATED_RIDER_PASS.get();
    }

    private static boolean isWorldRenderPass() {
        return WORLD_RENDER_DEPTH.get() > 0;
    }
}
