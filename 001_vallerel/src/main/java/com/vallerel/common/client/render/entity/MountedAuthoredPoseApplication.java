package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.MountedAuthoredPose;
import com.vallerel.common.entity.dragon.MountedAuthoredRig;

import java.util.function.Function;

import software.bluelib.loader.cache.model.BoneCache;

/// Applies one shared-hierarchy authored pose and can restore every target bone afterwards.
///
/// Only one mounted pose may be applied at a time; `restore` returns the shared hierarchy to the
/// baseline captured when the pose was applied.
final class MountedAuthoredPoseApplication
{
	private final BoneCache[] bones;
	private final float[] baseline;
	private MountedAuthoredPose applied;
	private boolean drawn;

	MountedAuthoredPoseApplication(Function<String, BoneCache> lookup)
	{
		MountedAuthoredRig rig = MountedAuthoredRig.nightFury();
		// Nine floats per bone: rotation XYZ, position XYZ, then scale XYZ, in the order apply
		// stores and write reads them.
		this.bones = new BoneCache[rig.boneCount()];
		this.baseline = new float[this.bones.length * 9];
		for (int index = 0; index < this.bones.length; ++index)
		{
			this.bones[index] = lookup.apply(rig.boneNames().get(index));
			// Fails at construction so a rig that does not match the model is caught before any
			// pose is written.
			if (this.bones[index] == null)
			{
				throw new IllegalStateException("Mounted rig is missing " + rig.boneNames().get(index));
			}
		}
	}

	void restore()
	{
		// Restores only while a pose is on the bones, so a discarded pose never overwrites the
		// hierarchy with a stale baseline.
		if (!this.drawn)
		{
			return;
		}
		for (int index = 0; index < this.bones.length; ++index)
		{
			BoneCache bone = this.bones[index];
			write(bone, this.baseline, index * 9);
		}
		this.drawn = false;
	}

	/// Forgets the applied pose without touching the bones.
	void discard()
	{
		this.applied = null;
		this.drawn = false;
	}

	void apply(MountedAuthoredPose pose)
	{
		// Restoring first makes the new baseline capture the unposed bones, not the previous pose.
		if (this.drawn)
		{
			this.restore();
		}
		for (int index = 0; index < this.bones.length; ++index)
		{
			BoneCache bone = this.bones[index];
			int offset = index * 9;
			this.baseline[offset] = bone.getRotX();
			this.baseline[offset + 1] = bone.getRotY();
			this.baseline[offset + 2] = bone.getRotZ();
			this.baseline[offset + 3] = bone.getPosX();
			this.baseline[offset + 4] = bone.getPosY();
			this.baseline[offset + 5] = bone.getPosZ();
			this.baseline[offset + 6] = bone.getScaleX();
			this.baseline[offset + 7] = bone.getScaleY();
			this.baseline[offset + 8] = bone.getScaleZ();
		}
		this.applied = pose;
		this.reapply();
	}

	/// Reapplies already-derived values. Baseline capture occurs only in `apply`.
	void reapply()
	{
		if (this.applied == null)
		{
			return;
		}
		for (int index = 0; index < this.bones.length; ++index)
		{
			BoneCache bone = this.bones[index];
			int offset = index * 9;
			// The pose stores values with the same nine-per-bone layout as the baseline.
			bone.updateRotation((float) this.applied.value(offset),
				(float) this.applied.value(offset + 1), (float) this.applied.value(offset + 2));
			bone.updatePosition((float) this.applied.value(offset + 3),
				(float) this.applied.value(offset + 4), (float) this.applied.value(offset + 5));
			bone.updateScale((float) this.applied.value(offset + 6),
				(float) this.applied.value(offset + 7), (float) this.applied.value(offset + 8));
			// Clears state changes so the animation pass does not treat these values as its own.
			bone.resetStateChanges();
		}
		this.drawn = true;
	}

	/// A `null` pose discards the applied one; a new pose replaces the previous baseline.
	/// Otherwise the current pose is written to the bones again.
	void reapply(MountedAuthoredPose pose)
	{
		if (pose == null)
		{
			this.discard();
			return;
		}
		// Compared by identity: an equal but separate pose object triggers a new baseline capture.
		if (this.applied != pose)
		{
			this.apply(pose);
			return;
		}
		this.reapply();
	}

	private static void write(BoneCache bone, float[] values, int offset)
	{
		bone.updateRotation(values[offset], values[offset + 1], values[offset + 2]);
		bone.updatePosition(values[offset + 3], values[offset + 4], values[offset + 5]);
		bone.updateScale(values[offset + 6], values[offset + 7], values[offset + 8]);
		bone.resetStateChanges();
	}

}
