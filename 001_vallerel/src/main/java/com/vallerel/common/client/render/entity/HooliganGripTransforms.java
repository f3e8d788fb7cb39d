package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.hooligan.HooliganArchetype;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Pure model-bone transforms used by the Bluelib item layer.
///
/// Handles follow the selected model's authored in-hand orientation: texels run along `-Y` to the
/// model origin. The texel-to-block factor is `1 / 16`.
final class HooliganGripTransforms
{
	static final float SPRITE_HANDLE_PIXEL = 2.5F;
	/// Handle position within the round shield item model.
	static final Vector3f SHIELD_HANDLE = new Vector3f(0.54484F, 0.5625F, 0.4936325F);

	private static final float HALF_PI = (float) (Math.PI / 2.0D);

	private HooliganGripTransforms()
	{
	}

	/// Returns the local grip point on the selected visible hand bone.
	static Vector3f socket(HooliganArchetype archetype, boolean left)
	{
		// The grip sits one texel down the hand bone, so (0, -1, 0) / 16 = (0, -0.0625, 0);
		// archetype and side do not change it.
		return new Vector3f(0.0F, -1.0F, 0.0F).div(16.0F);
	}

	/// Bluelib hands a model bone's already-scaled pixel frame to the item layer, so this is a pure
	/// model-space transform that places the weapon's handle at the socket.
	static Matrix4f sprite(HooliganArchetype archetype, boolean left)
	{
		// Each call is post-multiplied, so the last translate and scale act first on the item and
		// the socket translation acts last.
		return new Matrix4f()
			.translation(socket(archetype, left))
			.rotateX(-HALF_PI)
			.rotateY(left ? HALF_PI : -HALF_PI)
			.rotateZ(HALF_PI / 2.0F)
			.scale(0.85F)
			// `translate` is post-rotation, so this offset is along the final item axes.
			.translate(0.34375F, 0.34375F, 0.0F);
	}

	/// Places the shield handle at the hand, turning it outward as the blocking blend rises.
	static Matrix4f shield(HooliganArchetype archetype, boolean left, float blockingBlend)
	{
		Vector3f socket = shieldSocket(archetype, left, blockingBlend);
		// The rotation before the handle offset must match shieldSocket exactly, or the pushed-out
		// socket would point away from the turned shield.
		return new Matrix4f()
			.translation(socket)
			.rotateX(-HALF_PI)
			.rotateY((left ? (float) Math.PI : 0.0F) + HALF_PI * blockingBlend)
			.translate(0.5F - SHIELD_HANDLE.x, 0.5F - SHIELD_HANDLE.y, 0.5F - SHIELD_HANDLE.z)
			.rotateY(HALF_PI)
			.translate(0.0F, 0.0F, 0.5F / 16.0F);
	}

	/// Pushes the shield socket outward to the edge of the visible hand box.
	///
	/// Adult male limbs are wider, and adult limbs are deeper than child limbs.
	static Vector3f shieldSocket(HooliganArchetype archetype, boolean left, float blockingBlend)
	{
		// Direction the hand's outer face points after the same guard rotation, used to push the
		// shield clear of the hand box.
		Vector3f outward = new Matrix4f()
			.rotateX(-HALF_PI)
			.rotateY((left ? (float) Math.PI : 0.0F) + HALF_PI * blockingBlend)
			.transformDirection(new Vector3f(-1.0F, 0.0F, 0.0F));
		float halfWidth = archetype == HooliganArchetype.ADULT_MALE ? 2.0F : 1.5F;
		float halfDepth = archetype.isChild() ? 1.5F : 2.0F;
		// Projects the outward direction onto the hand box half-extents in texels; a straight x
		// axis on an adult male gives 2 / 16 = 0.125 blocks.
		float edge = (Math.abs(outward.x) * halfWidth + Math.abs(outward.y) + Math.abs(outward.z) * halfDepth) / 16.0F;
		return socket(archetype, left).add(outward.mul(edge));
	}

	static boolean showHeldItem(boolean resting, boolean greeting, boolean mainHand)
	{
		// A resting hooligan shows nothing, and a greeting one hides only its main-hand item.
		return !resting
			&& !(greeting && mainHand);
	}

	/// Eases guard entry and release, restarting from the current value when the target reverses.
	static final class ShieldBlend
	{
		private boolean initialized;
		private float start;
		private float target;
		private double changedAt;

		/**
		 * Returns the value before any retarget in this call, so a reversal shows up one sample
		 * later and always starts from the shown value.
		 */
		float sample(boolean blocking, double renderTick)
		{
			float requested = blocking ? 1.0F : 0.0F;
			// The first sample jumps straight to the requested state instead of easing in from
			// zero.
			if (!this.initialized)
			{
				this.initialized = true;
				this.target = requested;
				this.start = requested;
				this.changedAt = renderTick;
			}

			float current = this.value(renderTick);
			if (this.target != requested)
			{
				this.start = current;
				this.target = requested;
				this.changedAt = renderTick;
			}

			return current;
		}

		private float value(double renderTick)
		{
			// The ease lasts 3 ticks; the clamp keeps earlier or later ticks inside 0..1.
			float progress = (float) Math.clamp((renderTick - this.changedAt) / 3.0D, 0.0D, 1.0D);
			return this.start + (this.target - this.start) * progress;
		}
	}
}
