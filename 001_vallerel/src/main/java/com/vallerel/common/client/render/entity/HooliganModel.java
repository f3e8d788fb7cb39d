/*
 * Resolves model, animation and texture for each Hooligan from its archetype and method_5667
 * through HooliganVisualVariants.select, so all three lookups land on the same variant for one
 * entity. After the base animation pass it turns the head_ai bone toward the entity's look data,
 * except when fallback resources are in use.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.hooligan.HooliganAnimations;
import com.vallerel.common.entity.hooligan.HooliganArchetype;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.hooligan.HooliganVisualVariants;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.geckolib.data.EntityModelData;

/// Selects the visual variant resources for each Hooligan and drives its head look.
final class HooliganModel extends BDAAnimalModel<HooliganEntity>
{
	private final HooliganArchetype archetype;

	HooliganModel(HooliganArchetype archetype)
	{
		super(HooliganAnimations.modelKey(archetype), 1);
		this.archetype = archetype;
	}

	@Override
	protected class_2960 modelResource(HooliganEntity entity)
	{
		return HooliganVisualVariants.select(this.archetype, entity.method_5667()).model();
	}

	@Override
	protected class_2960 animationResource(HooliganEntity entity)
	{
		return HooliganVisualVariants.select(this.archetype, entity.method_5667()).animation();
	}

	@Override
	protected class_2960 textureResource(HooliganEntity entity)
	{
		return HooliganVisualVariants.select(this.archetype, entity.method_5667()).texture();
	}

	@Override
	public void setCustomAnimations(HooliganEntity entity, long instanceId, AnimationState<HooliganEntity> state)
	{
		super.setCustomAnimations(entity, instanceId, state);
		if (this.isUsingFallbackResources(entity))
		{
			return;
		}

		EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
		this.getBone("head_ai").ifPresent(head -> {
			// Without model data, or while visually resting, the head is set to zero rotation
			// rather than left at its last angle.
			boolean look = data != null && !entity.isVisuallyResting();
			// Yaw is clamped to ±60 degrees and pitch to ±30 before conversion to radians; e.g. a
			// yaw of 90 becomes 60, about 1.047 radians.
			head.setRotY(look ? class_3532.method_15363(data.netHeadYaw(), -60.0F, 60.0F) * (float) (Math.PI / 180.0D) : 0.0F);
			head.setRotX(look ? class_3532.method_15363(data.headPitch(), -30.0F, 30.0F) * (float) (Math.PI / 180.0D) : 0.0F);
			// Clears the bone's change flags after the manual rotation.
			head.resetStateChanges();
		});
	}
}
