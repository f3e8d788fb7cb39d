// Stand-in for BlueLib's BlueEntityRenderer: runs the pose, animation and layer steps of an animated entity; draws nothing.
package software.bluelib.loader.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.geckolib.data.EntityModelData;
import software.bluelib.loader.model.BlueModel;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.base.BlueRenderer;
import software.bluelib.loader.renderer.context.BaseRenderContext;
import software.bluelib.loader.renderer.context.IRenderContext;

public class BlueEntityRenderer<T extends class_1297 & BlueAnimatable> extends class_897<T> implements BlueRenderer<T> {
    protected final BlueModel<T> model;
    protected final List<BlueRenderLayer<T>> renderLayers = new ArrayList<>();
    /** The pose at the entity's origin, captured by preRender before any scaling. */
    protected Matrix4f entityRenderTranslations = new Matrix4f();

    public BlueEntityRenderer(class_5617.class_5618 context, BlueModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public BlueModel<T> getBlueModel() {
        return model;
    }

    public BlueEntityRenderer<T> addRenderLayer(BlueRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public class_2960 method_3931(T entity) {
        return getTextureResource(entity);
    }

    @Override
    public class_2960 getTextureResource(T animatable) {
        return model.getTextureResource(animatable, this);
    }

    @Override
    public class_1921 getRenderType(class_2960 texture, IRenderContext<T> context) {
        return model.getRenderType(context.animatable(), texture);
    }

    public float getMotionAnimThreshold(IRenderContext<T> context) {
        return 0.015F;
    }

    public long getInstanceId(IRenderContext<T> context) {
        return context.animatable().method_5628();
    }

    public void preRender(IRenderContext<T> context) {
        if (!context.isReRender()) entityRenderTranslations = new Matrix4f(context.poseStack().method_23760().method_23761());
    }

    /** Turns the model to face the body yaw. */
    protected void applyRotations(T animatable, class_4587 poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        poseStack.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0F - rotationYaw)));
    }

    /** Pre-render, scale, rotations, animation, then every bone and layer, on the given pose stack. */
    public void method_3936(T entity, float entityYaw, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        ModelCache baked = model.getBakedModel(model.getModelResource(entity, this));
        BaseRenderContext<T> context = new BaseRenderContext<>(poseStack, entity, baked, bufferSource, false, partialTick, packedLight, 0, -1);
        poseStack.method_22903();
        preRender(context);
        for (BlueRenderLayer<T> layer : renderLayers) layer.preRender(context);
        class_1309 living = entity instanceof class_1309 l ? l : null;
        float scale = living != null ? living.method_55693() : 1.0F;
        poseStack.method_22905(scale, scale, scale);
        boolean riding = entity.method_5765();
        float[] rotations = living != null ? EntityRenderUtils.adjustSittingRotations(riding, living,
                EntityRenderUtils.getLerpHeadRot(living, partialTick), EntityRenderUtils.getLerpBodyRot(living, partialTick), partialTick)
                : new float[] {entityYaw, 0.0F};
        applyRotations(entity, poseStack, entity.field_6012 + partialTick, rotations[0], partialTick, scale);
        float[] limbSwing = living != null ? EntityRenderUtils.computeLimbSwing(living, riding, partialTick) : new float[2];
        boolean moving = living != null && EntityRenderUtils.isEntityMoving(living, getMotionAnimThreshold(context), limbSwing[1]);
        AnimationState<T> state = new AnimationState<>(entity, limbSwing[0], limbSwing[1], partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(riding, living != null && living.method_6109(),
                -rotations[1], -entity.method_36455()));
        long instanceId = getInstanceId(context);
        model.addAdditionalStateData(entity, instanceId, state::setData);
        model.handleAnimations(entity, instanceId, state, partialTick);
        if (baked != null) for (BoneCache bone : baked.topLevelBones()) renderRecursively(bone, context);
        for (BlueRenderLayer<T> layer : renderLayers) layer.render(context);
        poseStack.method_22909();
    }

    @Override
    public void renderRecursively(BoneCache bone, IRenderContext<T> context) {
        if (bone.isHidden() && bone.isHidingChildren()) return;
        class_4587 pose = context.poseStack();
        pose.method_22903();
        RenderUtils.prepMatrixForBone(pose, bone);
        for (BlueRenderLayer<T> layer : renderLayers) layer.renderForBone(bone, context);
        if (!bone.isHidingChildren()) for (BoneCache child : bone.getChildBones()) renderRecursively(child, context);
        pose.method_22909();
    }

    @Override
    public void reRender(IRenderContext<T> context) {
        if (context.model() != null) for (BoneCache bone : context.model().topLevelBones()) renderRecursively(bone, context);
    }
}
