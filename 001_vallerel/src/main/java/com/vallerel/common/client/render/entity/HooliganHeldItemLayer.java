/*
 * Draws a Hooligan's held item at the hand_left or hand_right bone in one of three ways: round
 * shields through the eased shield transform, primary weapons through the sprite transform, and
 * any other item with a lowered hand grip. Each call takes the hand from the bone name, looks up
 * that hand's item, and wraps every pose change in a push/pop pair. Shield easing state is kept
 * per entity in a weak map.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.hooligan.HooliganEquipmentRules;
import com.vallerel.common.item.RoundShieldVariants;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.base.BlueRenderer;
import software.bluelib.loader.renderer.context.IRenderContext;

/// Renders held items at the authored hand bones.
final class HooliganHeldItemLayer extends BlueRenderLayer<HooliganEntity>
{
	private final class_759 items;
	/**
	 * Each entity gets its own easing timeline; weak keys let an entry go once the entity is no
	 * longer strongly referenced.
	 */
	private final Map<HooliganEntity, HooliganGripTransforms.ShieldBlend> shieldBlends =
		new WeakHashMap<>();

	HooliganHeldItemLayer(BlueRenderer<HooliganEntity> renderer, class_759 itemRenderer)
	{
		super(renderer);
		this.items = itemRenderer;
	}

	@Override
	public void renderForBone(BoneCache bone, IRenderContext<HooliganEntity> context)
	{
		HooliganEntity entity = context.animatable();
		// Re-render passes, missing bones and visually resting Hooligans draw nothing here.
		if (context.isReRender() || bone == null || entity.isVisuallyResting())
		{
			return;
		}

		boolean left;
		// Only the two hand bones carry items; every other bone returns early.
		if ("hand_left".equals(bone.getName()))
		{
			left = true;
		}
		else if ("hand_right".equals(bone.getName()))
		{
			left = false;
		}
		else
		{
			return;
		}

		class_1306 arm = left ? class_1306.field_6182 : class_1306.field_6183;
		// When this bone's arm equals method_6068, the item comes from field_5808, otherwise from
		// field_5810; showHeldItem below treats field_5808 as the main hand.
		class_1268 hand = entity.method_6068() == arm
			? class_1268.field_5808
			: class_1268.field_5810;
		class_1799 item = entity.method_5998(hand);
		if (item.method_7960())
		{
			return;
		}
		// Hides the field_5808 item while greeting; the other hand keeps showing its item.
		if (!HooliganGripTransforms.showHeldItem(entity.isVisuallyResting(),
			entity.isGreeting(), hand == class_1268.field_5808))
		{
			return;
		}

		class_4587 stack = context.poseStack();
		// Paired with the pop in finally, so a failure while drawing cannot leave this bone's
		// transforms on the shared pose stack.
		stack.method_22903();
		try
		{
			// Both grip transforms are built relative to the bone pivot, so this move must come
			// first.
			RenderUtils.translateToPivotPoint(stack, bone);
			if (RoundShieldVariants.isShield(item.method_7909()))
			{
				// Age plus partial tick gives a continuous time; the blend reaches a new target 3
				// ticks after method_6039 changes, e.g. 1.5 ticks into blocking it is 0.5.
				float blend = this.shieldBlends
					.computeIfAbsent(entity, ignored -> new HooliganGripTransforms.ShieldBlend())
					.sample(entity.method_6039(), entity.field_6012 + context.partialTick());
				stack.method_34425(HooliganGripTransforms.shield(entity.archetype(), left, blend));
				this.items.method_3233(entity, item, class_811.field_4319, false, stack,
					context.bufferSource(), context.packedLight());
			}
			else if (HooliganEquipmentRules.mayBePrimaryWeapon(item.method_7909()))
			{
				stack.method_34425(HooliganGripTransforms.sprite(entity.archetype(), left));
				this.items.method_3233(entity, item, class_811.field_4315, false, stack,
					context.bufferSource(), context.packedLight());
			}
			else
			{
				// Other items use the third-person hand grip, lowered slightly along the arm.
				stack.method_22904(0.0D, -1.5D / 16.0D, 0.0D);
				// The boolean passed to method_3233 is true only for the left hand, and the
				// display context also differs per side.
				stack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
				this.items.method_3233(entity, item,
					left ? class_811.field_4323 : class_811.field_4320, left, stack,
					context.bufferSource(), context.packedLight());
			}
		}
		finally
		{
			stack.method_22909();
		}
	}
}
