/*
 * Compares a fingerprint of the loaded nightfury geometry and animation files with the fingerprint
 * from MountedAuthoredRig, and stores the outcome for requireCompatible to rethrow. The comparison
 * runs before the reload barrier, and the result is published on the apply executor into a
 * volatile field. Until the first reload completes, the stored outcome is a not-yet-validated
 * failure, so callers fail rather than proceed unchecked.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.MountedAuthoredRig;
import com.vallerel.common.internal.BDAResource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;

/// On each resource reload, checks that the loaded Night Fury geometry and animation match the
/// authoritative mounted rig. Preparation runs on the reload's prepare executor.
public final class MountedRigResourceValidation implements class_3302
{
	/**
	 * Wires the real resource reader to the rig's own fingerprint; the package-private constructor
	 * accepts any pair of fingerprint sources.
	 */
	public static final MountedRigResourceValidation INSTANCE =
		new MountedRigResourceValidation(MountedRigResourceValidation::resourceFingerprint,
			() -> MountedAuthoredRig.nightFury().fingerprint());

	private final Function<class_3300, String> loadedFingerprint;
	private final Supplier<String> authoritativeFingerprint;
	/**
	 * Written from the apply executor and read by whichever thread calls requireCompatible, hence
	 * volatile.
	 */
	private volatile Validation validation = new Validation(
		new IllegalStateException("Mounted Night Fury resources have not completed validation"));

	MountedRigResourceValidation(Function<class_3300, String> loadedFingerprint,
		Supplier<String> authoritativeFingerprint)
	{
		this.loadedFingerprint = loadedFingerprint;
		this.authoritativeFingerprint = authoritativeFingerprint;
	}

	@Override
	public CompletableFuture<Void> method_25931(class_3302.class_4045 barrier,
		class_3300 manager, class_3695 prepareProfiler, class_3695 applyProfiler,
		Executor prepareExecutor, Executor applyExecutor)
	{
		// The result is swapped in only after the barrier, on the apply executor, never during
		// preparation.
		return CompletableFuture.supplyAsync(() -> this.prepare(manager), prepareExecutor)
			.thenCompose(barrier::method_18352)
			.thenAcceptAsync(result -> this.validation = result, applyExecutor);
	}

	public void requireCompatible()
	{
		// A null failure means the last reload matched; otherwise the same exception instance is
		// thrown on every call.
		RuntimeException failure = this.validation.failure();
		if (failure != null)
		{
			throw failure;
		}
	}

	private Validation prepare(class_3300 manager)
	{
		try
		{
			// Any inequality between the two strings yields the mismatch failure.
			if (!this.loadedFingerprint.apply(manager).equals(this.authoritativeFingerprint.get()))
			{
				return new Validation(new IllegalStateException("Mounted Night Fury "
					+ "resource geometry/animation differs from the authoritative rig"));
			}
			return new Validation(null);
		}
		catch (RuntimeException failure)
		{
			// Runtime failures from either fingerprint source, including the wrapped IO error
			// below, are stored instead of failing the reload.
			return new Validation(failure);
		}
	}

	private static String resourceFingerprint(class_3300 manager)
	{
		// Both readers decode UTF-8 and are closed by try-with-resources; an IOException from
		// opening or reading either file is rewrapped so prepare records it.
		try
		(
			InputStreamReader geometry = new InputStreamReader(
				manager.getResourceOrThrow(BDAResource.resource("model/nightfury.geo.json"))
					.method_14482(), StandardCharsets.UTF_8);
			InputStreamReader animation = new InputStreamReader(
				manager.getResourceOrThrow(BDAResource.resource("animation/nightfury.animation.json"))
					.method_14482(), StandardCharsets.UTF_8)
		)
		{
			return MountedAuthoredRig.resourceFingerprint(geometry, animation);
		}
		catch (IOException failure)
		{
			throw new IllegalStateException("Cannot verify mounted Night Fury resources", failure);
		}
	}

	private record Validation(RuntimeException failure)
	{
	}
}
