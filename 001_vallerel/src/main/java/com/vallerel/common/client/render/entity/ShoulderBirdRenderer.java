/*
 * Draws copies of the birds carried on a player's two shoulders, one per side, each built as a
 * BDAFlyingBird from that shoulder's tag. render keeps one ShoulderPair per player in a static
 * weak map. It clears the whole map when the player's method_37908 result differs from the one
 * last seen. renderSide rebuilds a side's bird only when its tag changed, then offsets, flips and
 * draws it inside a pose push that is always popped.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.animal.BDAFlyingBird;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

public final class ShoulderBirdRenderer {

    /**
     * Shoulder passengers are placed at a model Y of {@code -1.5} (standing
     * player) or {@code -1.3} (crouching player), measured from the
     * entity-renderer model origin.
     */
    private static final double ENTITY_RENDERER_MODEL_ORIGIN_Y = -1.5D;
    private static final double VANILLA_STANDING_SHOULDER_Y = -1.5D;
    private static final double VANILLA_CROUCHING_SHOULDER_Y = -1.3D;

    /**
     * Weak keys let a player's cached copies go once nothing else holds that player.
     */
    private static final Map<class_1657, ShoulderPair> BIRDS = new WeakHashMap<>();
    private static WeakReference<class_1937> lastLevel = new WeakReference<>(null);

    private ShoulderBirdRenderer() {}

    public static void render(class_1657 pPlayer, class_4587 pPose, class_4597 pBuffers,
                               int pLight, float pPartialTick) {
        // A changed method_37908 result drops every cached copy, so birds built against the
        // earlier value are not reused.
        if (lastLevel.get() != pPlayer.method_37908()) {
            BIRDS.clear();
            lastLevel = new WeakReference<>(pPlayer.method_37908());
        }

        var pair = BIRDS.computeIfAbsent(pPlayer, p -> new ShoulderPair());
        renderSide(pPlayer, pPlayer.method_7356(), pair.left, true, pPose, pBuffers, pLight, pPartialTick);
        renderSide(pPlayer, pPlayer.method_7308(), pair.right, false, pPose, pBuffers, pLight, pPartialTick);
    }

    private static void renderSide(class_1657 pPlayer, class_2487 pTag, ShoulderCopy pCopy, boolean pLeft,
                                    class_4587 pPose, class_4597 pBuffers,
                                    int pLight, float pPartialTick) {
        // Rebuilding only when the tag no longer equals the cached one keeps entity creation out
        // of most frames.
        if (!pTag.equals(pCopy.tag)) {
            pCopy.tag = pTag.method_10553();
            class_1299<?> type = class_1299.method_5898(pTag.method_10558("id")).orElse(null);
            // Only the seagull, crow and songbird types are built. Any other or unknown id (type
            // null), or a result that is not a BDAFlyingBird, leaves bird null, and that skips
            // drawing until the tag changes.
            pCopy.bird = type != BDAEntities.SEAGULL.get()
                && type != BDAEntities.CROW.get()
                && type != BDAEntities.SONGBIRD.get()
                ? null
                : class_1299.method_5892(pTag, pPlayer.method_37908())
                    .filter(BDAFlyingBird.class::isInstance)
                    .map(BDAFlyingBird.class::cast)
                    .orElse(null);
        }

        BDAFlyingBird bird = pCopy.bird;
        if (bird == null) {
            return;
        }

        // The copied bird is never added to the level, so it is prepared
        // here for presentation on the shoulder.
        bird.prepareShoulderPresentation(pPlayer.field_6012);

        pPose.method_22903();
        try {
            double shoulderModelY = pPlayer.method_18276()
                ? VANILLA_CROUCHING_SHOULDER_Y
                : VANILLA_STANDING_SHOULDER_Y;
            // X is +0.4 on the left and -0.4 on the right. Y is the shoulder height relative to
            // the origin: standing gives -1.5 - (-1.5) = 0, and crouching gives -1.3 - (-1.5) =
            // 0.2.
            pPose.method_22904(pLeft ? 0.4D : -0.4D, shoulderModelY - ENTITY_RENDERER_MODEL_ORIGIN_Y, 0D);
            // Flip the pose and turn it half around the Z axis before rendering.
            pPose.method_22905(-1.0f, -1.0f, 1.0f);
            pPose.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            class_310.method_1551().method_1561()
                .method_3953(bird)
                .method_3936(bird, 0.0F, pPartialTick, pPose, pBuffers, pLight);
        } finally {
            // Popping in finally keeps the method_22903 push balanced even when drawing throws, so
            // the caller's pose is not left shifted.
            pPose.method_22909();
        }
    }

    private static final class ShoulderPair {
        private final ShoulderCopy left = new ShoulderCopy();
        private final ShoulderCopy right = new ShoulderCopy();
    }

    private static final class ShoulderCopy {
        /**
         * Starting from a fresh class_2487 means a shoulder tag equal to it is never parsed, and
         * bird stays null.
         */
        private class_2487 tag = new class_2487();
        private BDAFlyingBird bird;
    }
}
