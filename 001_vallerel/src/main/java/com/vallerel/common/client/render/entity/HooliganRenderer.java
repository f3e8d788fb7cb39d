/*
 * Builds a renderer for one archetype with a HooliganModel, the held-item layer, and field_4673
 * set to 0.32 for children or 0.45 otherwise. Each frame it skips drawing when the model lacks
 * resources, scales the pose by 0.86 for children or 0.9375 otherwise, and while visually resting
 * replaces the parent rotations with a bed-aligned pose.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.hooligan.HooliganArchetype;
import com.vallerel.common.entity.hooligan.HooliganEntity;

import net.minecraft.class_2350;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

/// Renders Hooligans with an archetype-dependent scale and sleeping pose.
public final class HooliganRenderer extends BlueEntityRenderer<HooliganEntity>
{
	static final float ADULT_SCALE = 0.9375F;
	static final float CHILD_SCALE = 0.86F;

	public HooliganRenderer(class_5617.class_5618 context, HooliganArchetype archetype)
	{
		super(context, new HooliganModel(archetype));
		this.addRenderLayer(new HooliganHeldItemLayer(this, context.method_43338()));
		this.field_4673 = archetype.isChild() ? 0.32F : 0.45F;
	}

	/// Skips rendering entirely, shadow included, when the selected resources are unavailable.
	@Override
	public void method_3936(HooliganEntity entity, float yaw, float partialTick,
		class_4587 poseStack, class_4597 buffers, int light)
	{
		if (!((HooliganModel) this.getBlueModel()).hasRenderResources(entity))
		{
			return;
		}
		super.method_3936(entity, yaw, partialTick, poseStack, buffers, light);
	}

	@Override
	public void preRender(IRenderContext<HooliganEntity> context)
	{
		super.preRender(context);
		if (context.isReRender())
		{
			return;
		}

		// The scale is applied after super.preRender, and only on passes that are not re-renders.
		float scale = context.animatable().archetype().isChild() ? CHILD_SCALE : ADULT_SCALE;
		context.poseStack().method_22905(scale, scale, scale);
	}

	@Override
	protected void applyRotations(HooliganEntity entity, class_4587 poseStack, float ageInTicks,
		float rotationYaw, float partialTick, float scale)
	{
		if (entity.isVisuallyResting())
		{
			class_2350 bedDirection = entity.method_18401();
			// The shift needs both a bed direction and pose class_4050.field_18078; otherwise only
			// the rotation below applies.
			if (bedDirection != null && entity.method_18376() == class_4050.field_18078)
			{
				// Shift the sleeping body along the bed direction, derived from the standing eye
				// height, so the model lines up with the bed.
				float translation = sleepTranslationCorrection(entity.archetype().isChild(),
					entity.method_18381(class_4050.field_18076), entity.method_55693());
				poseStack.method_46416(bedDirection.method_10148() * translation,
					0.0F,
					bedDirection.method_10165() * translation);
			}
			// Without a bed direction the body faces 180 minus the render yaw; with one it uses
			// the negated method_10144. Returning skips the parent rotations entirely.
			poseStack.method_22907(class_7833.field_40716.rotationDegrees(
				bedDirection == null ? 180.0F - rotationYaw : -bedDirection.method_10144()));
			return;
		}

		super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, scale);
	}

	/**
	 * Adult with eye height 1.62 at scale 1: (1.62 - 0.1) / 1 - 1.0 = 0.52 blocks; child with eye
	 * height 0.81 at scale 0.5: 0.71 / 0.5 - 0.75 = 0.67.
	 */
	static float sleepTranslationCorrection(boolean child, float standingEyeHeight, float entityScale)
	{
		return ((standingEyeHeight - 0.1F) / entityScale) - (child ? 0.75F : 1.0F);
	}
}
