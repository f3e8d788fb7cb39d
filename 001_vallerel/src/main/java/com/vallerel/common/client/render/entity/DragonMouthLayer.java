/*
 * Works on a dragon's mouth locator, its jaw, and, while auditing, its contact locator bones. It
 * draws the eaten item on the jaw of a DragonEntity or GronckleEntity and on the mouth locator of
 * any other dragon. For the mouth locator it converts the bone pose into an offset from the entity
 * and records it in DragonBreathClientState for breath effects. On a Deadly Nadder it also records
 * the throat and drives the rendered fire from throat to mouth. Audit captures store these points
 * in world space with DragonRenderedRigAudit.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonBreathSource;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;

import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

/**
 * renderForBone is called per bone; bone names decide which bones do any work.
 */
final class DragonMouthLayer<T extends class_1309 & BlueAnimatable>
        extends BlueRenderLayer<T> {
    private final BlueEntityRenderer<T> renderer;
    /**
     * Supplies the frame that bone matrices are measured against to get offsets relative to the
     * entity; it is read again on each use.
     */
    private final Supplier<Matrix4f> entityFrame;

    DragonMouthLayer(BlueEntityRenderer<T> renderer, Supplier<Matrix4f> entityFrame) {
        super(renderer);
        this.renderer = renderer;
        this.entityFrame = entityFrame;
    }

    @Override
    public void renderForBone(BoneCache bone, IRenderContext<T> context) {
        T dragon = context.animatable();
        // Skips re-render passes and any dragon that is not the exact instance the client's
        // current world holds under its id, so such a copy records nothing.
        if (bone == null || context.isReRender()
                || dragon.method_37908() != class_310.method_1551().field_1687
                || dragon.method_37908().method_8469(dragon.method_5628()) != dragon) {
            return;
        }
        // The mouth locator feeds breath data, while the jaw only carries food and only on the two
        // jaw types. Contact locators get through only while auditing.
        boolean mountedHead = "locator_mouth".equals(bone.getName());
        boolean vanillaJaw = dragon instanceof DragonEntity
                || dragon instanceof GronckleEntity;
        boolean drawFood = vanillaJaw && "jaw".equals(bone.getName());
        if (!mountedHead && !drawFood && (!DragonRenderedRigAudit.ENABLED
                || !bone.getName().startsWith("locator_contact_"))) {
            return;
        }
        class_4587 stack = context.poseStack();
        stack.method_22903();
        try {
            RenderUtils.translateToPivotPoint(stack, bone);
            // Food is drawn once per dragon: on the jaw for the jaw types and on the mouth locator
            // for all others, and only while the eating item is not empty.
            if ((drawFood || mountedHead && !vanillaJaw)
                    && dragon instanceof NaturalDragonTamingHost host
                    && !host.getEatingItem().method_7960()) {
                // The inner push keeps the food placement out of the matrix used for the mouth
                // position below.
                stack.method_22903();
                try {
                    if (drawFood && dragon instanceof GronckleEntity) {
                        GronckleJawFoodAttachment.apply(stack, bone);
                    } else if (drawFood) {
                        DragonJawFoodAttachment.apply(stack, bone,
                                dragon instanceof DeadlyNadderEntity);
                    } else {
                        // The mouth-locator placement moves the item back 0.125 along z, tilts it
                        // 45° and -20° about two axes, and shrinks it to 65%.
                        stack.method_22904(0.0D, 0.0D, -0.125D);
                        stack.method_22907(class_7833.field_40716.rotationDegrees(45.0F));
                        stack.method_22907(class_7833.field_40718.rotationDegrees(-20.0F));
                        stack.method_22905(0.65F, 0.65F, 0.65F);
                    }
                    if (DragonRenderedRigAudit.ENABLED) {
                        // The world point is the interpolated entity position plus the offset plus
                        // the renderer's method_23169 offset, the same sum used for every captured
                        // point in this method.
                        class_243 foodOffset =
                                DragonMouthPoseCache.relativeToEntity(this.entityFrame.get(),
                                        stack.method_23760().method_23761());
                        if (foodOffset != null) {
                            DragonRenderedRigAudit.capture(dragon, context.partialTick(),
                                    "eating_food", dragon.method_30950(context.partialTick())
                                            .method_1019(foodOffset)
                                            .method_1019(this.renderer
                                                    .method_23169(dragon, context.partialTick())));
                        }
                    }
                    class_310.method_1551().method_1480().method_23178(host.getEatingItem(),
                            class_811.field_4315, context.packedLight(), class_4608.field_21444,
                            stack, context.bufferSource(), dragon.method_37908(),
                            dragon.method_5628());
                } finally {
                    stack.method_22909();
                }
            }
            // The jaw bone only carries food, so it stops here; the outer finally still pops the
            // pose.
            if (drawFood) {
                return;
            }
            class_243 localMouth = DragonMouthPoseCache.relativeToEntity(
                    this.entityFrame.get(), stack.method_23760().method_23761());
            if (localMouth == null) {
                return;
            }
            // The renderer's offset is added to the frame-relative mouth point, matching the
            // world-position sum used throughout.
            class_243 currentLocal = localMouth.method_1019(
                    this.renderer.method_23169(dragon, context.partialTick()));
            if (mountedHead) DragonBreathClientState.capture(
                    dragon, context.partialTick(), currentLocal);
            // For a Deadly Nadder, the throat offset is stored and the fire is drawn between the
            // world throat point and the world mouth point.
            if (mountedHead && dragon instanceof DeadlyNadderEntity nadder) {
                class_243 neck = DeadlyNadderFireThroat.offset(
                        this.entityFrame.get(), stack.method_23760().method_23761());
                if (neck != null) {
                    class_243 currentNeck = neck.method_1019(
                            this.renderer.method_23169(dragon, context.partialTick()));
                    DragonBreathClientState.captureNadderThroat(
                            nadder, context.partialTick(), currentNeck);
                    DragonFireNativeEffects.renderedNadderFire(nadder, context.partialTick(),
                            nadder.method_30950(context.partialTick())
                                    .method_1019(currentNeck),
                            nadder.method_30950(context.partialTick())
                                    .method_1019(currentLocal));
                    DragonRenderedRigAudit.capture(dragon, context.partialTick(),
                            "fire_throat", dragon.method_30950(context.partialTick())
                                    .method_1019(currentNeck));
                }
            }
            DragonRenderedRigAudit.capture(dragon, context.partialTick(), bone.getName(),
                    dragon.method_30950(context.partialTick()).method_1019(currentLocal));
            if (mountedHead && DragonRenderedRigAudit.ENABLED) {
                Matrix4f world = stack.method_23760().method_23761();
                Matrix4f relative = new Matrix4f(this.entityFrame.get()).invert().mul(world);
                // Forward is the bone's -z axis expressed in the entity frame, and the captured
                // point sits one unit ahead of the mouth.
                Vector3f forward = relative.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F))
                        .normalize();
                DragonRenderedRigAudit.capture(dragon, context.partialTick(), "mouth_forward",
                        dragon.method_30950(context.partialTick()).method_1019(currentLocal)
                                .method_1031(forward.x, forward.y, forward.z));
                if (dragon instanceof DragonBreathSource source) {
                    class_243 firingDirection = source.firingAimDirection().method_1029();
                    // While a Nadder breathes fire and a rendered throat is stored, the aim runs
                    // from that throat to the fire endpoint instead of using firingAimDirection.
                    if (dragon instanceof DeadlyNadderEntity nadder
                            && nadder.isBreathingFire()) {
                        class_243 currentNeck = DragonBreathClientState.renderedNadderThroat(
                                nadder, context.partialTick());
                        if (currentNeck != null) {
                            firingDirection = DeadlyNadderFireThroat.endpoint(nadder)
                                    .method_1020(currentNeck).method_1029();
                        }
                    }
                    DragonRenderedRigAudit.capture(dragon, context.partialTick(),
                            "mouth_firing_target", dragon.method_30950(context.partialTick())
                                    .method_1019(currentLocal).method_1019(firingDirection));
                }
            }
        } finally {
            // This pops the outer push on every path, including the early returns above.
            stack.method_22909();
        }
    }
}
