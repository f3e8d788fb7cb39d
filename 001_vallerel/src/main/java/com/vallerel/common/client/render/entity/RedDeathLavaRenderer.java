/*
 * Renders a lava projectile as a wall of flame sprites. It first shifts everything by the mouth
 * layer's launch offset and emits that layer's release trail. Then, for each of 15 cells the
 * projectile reports alive, it draws four rotated quads stepping back along the velocity
 * direction. RedDeathFlameWallRules sizes and places these quads from the projectile's
 * flameDistance. When the bda.clientAudit system property is true, static counters record the
 * largest distance drawn and how many cells were drawn.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.projectile.RedDeathFlameWallRules;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Quaternionf;

public final class RedDeathLavaRenderer extends class_897<RedDeathLavaProjectile> {
    /**
     * Read once, when the class loads, from a JVM system property. The audit counters change only
     * when it is true.
     */
    private static final boolean AUDIT = Boolean.getBoolean("bda.clientAudit");

    /**
     * Static and never reset in this class, so it holds the maximum over all projectiles drawn
     * since the class loaded.
     */
    private static double auditMaximumDrawnDistance;

    /**
     * Counts every live cell drawn, summed over all frames and projectiles.
     */
    private static long auditDrawnCells;

    public static double auditMaximumDrawnDistance() {
        return auditMaximumDrawnDistance;
    }

    public static long auditDrawnCells() {
        return auditDrawnCells;
    }

    private static final class_2960 TEXTURE =
            class_2960.method_60655("bda",
                    "textures/particle/dragon_fire/flame_atlas.png");

    private static final class_1921 RENDER_TYPE = class_1921.method_23580(TEXTURE);

    public RedDeathLavaRenderer(class_5617.class_5618 pContext) {
        super(pContext);
        field_4673 = 0.0F;
    }

    @Override
    public class_2960 method_3931(RedDeathLavaProjectile pEntity) {
        return TEXTURE;
    }

    @Override
    protected int method_24087(RedDeathLavaProjectile pEntity, class_2338 pPos) {
        return 15;
    }

    @Override
    public void method_3936(
            RedDeathLavaProjectile pEntity,
            float pYaw,
            float pPartialTick,
            class_4587 pPoseStack,
            class_4597 pBuffer,
            int pLight
    ) {
        pPoseStack.method_22903();
        // The offset is taken before the translate so the trail and every sprite share the same
        // shifted origin. It fades to nothing once the shot is four ticks old.
        class_243 releaseOffset = RedDeathMouthLayer.launchOffset(pEntity, pPartialTick);
        RedDeathMouthLayer.emitReleaseTrail(pEntity, pPartialTick, releaseOffset);
        pPoseStack.method_22904(releaseOffset.field_1352, releaseOffset.field_1351, releaseOffset.field_1350);
        class_4588 consumer = pBuffer.getBuffer(RENDER_TYPE);

        class_243 direction = pEntity.method_18798().method_1029();
        double distance = pEntity.flameDistance();
        float radius = (float) RedDeathFlameWallRules.radius(distance);
        double tail = RedDeathFlameWallRules.tail(distance);
        for (int cell = 0; cell < 15; cell++) {
            if (!pEntity.flameCellAlive(cell)) {
                continue;
            }
            if (AUDIT) {
                auditMaximumDrawnDistance = Math.max(auditMaximumDrawnDistance, distance);
                auditDrawnCells++;
            }
            class_243 offset = RedDeathFlameWallRules.offset(direction, cell, distance);
            // Four camera-facing sprites per cell, trailing back along the flight direction
            for (int depth = 0; depth < 4; depth++) {
                // Depth 0 sits at the cell offset and depth 3 sits a full tail length behind it.
                // For example, a tail of 1.5 places the sprites 0, 0.5, 1.0 and 1.5 back.
                class_243 center = offset.method_1020(direction.method_1021(tail * depth / 3.0));
                pPoseStack.method_22903();
                pPoseStack.method_22904(center.field_1352, center.field_1351, center.field_1350);
                // After the field_4676 rotation, each sprite gets a fixed roll of (cell*0.71 +
                // depth*0.43) mod 6.28 so neighbouring sprites do not line up. Cell 2 at depth 1
                // gives 1.85.
                pPoseStack.method_22907(field_4676.method_24197());
                pPoseStack.method_22907(new Quaternionf().rotationZ((cell * 0.71f + depth * 0.43f) % 6.28f));
                // Picks one of 32 vertical strips of the atlas. Because & binds looser than +, the
                // whole sum is masked to 0..31. At age 10 with partial 0, cell 1 and depth 2, the
                // sum is 16 + 7 + 6 = 29, giving v0 = 29/32 and v1 = 30/32.
                int frame = (int) ((pEntity.field_6012 + pPartialTick) * 1.6F) + cell * 7 + depth * 3 & 31;
                float v0 = frame / 32.0F;
                float v1 = (frame + 1) / 32.0F;
                class_4587.class_4665 pose = pPoseStack.method_23760();
                vertex(consumer, pose, -radius, -radius, 0.0f, v1);
                vertex(consumer, pose, radius, -radius, 1.0f, v1);
                vertex(consumer, pose, radius, radius, 1.0f, v0);
                vertex(consumer, pose, -radius, radius, 0.0f, v0);
                pPoseStack.method_22909();
            }
        }
        pPoseStack.method_22909();
        // The superclass draw runs after the outer pop, so it sees the pose as it was passed in.
        super.method_3936(pEntity, pYaw, pPartialTick, pPoseStack, pBuffer, pLight);
    }

    private static void vertex(
            class_4588 pConsumer,
            class_4587.class_4665 pPose,
            float pX,
            float pY,
            float pU,
            float pV
    ) {
        // Every vertex uses the same warm tint with alpha 235 and the constant light value
        // 15728880, never the pLight passed to the renderer.
        pConsumer.method_56824(pPose, pX, pY, 0.0F)
                .method_1336(255, 218, 140, 235)
                .method_22913(pU, pV)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_60831(pPose, 0.0F, 1.0F, 0.0F);
    }
}
