/*
 * Adds an optional circular biome overlay to every biome source. Configuring stores a centre and
 * two squared radii. A lookup then returns the island biome inside the inner circle, the gate
 * biome in the ring out to the outer circle, and nothing beyond it. possibleBiomes is widened to
 * include both biomes. The biome search methods ask the overlay for each sample before the normal
 * lookup, and a chunk test reports whether the outer circle reaches a chunk.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.volcano.RedDeathVolcanoBiomeOverlay;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2338;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1966.class)
public abstract class BiomeSourceMixin implements RedDeathVolcanoBiomeOverlay.OverlayAccess {
	/**
	 * One volatile reference to an immutable record, so reconfiguring swaps all six values at
	 * once. Each reader copies it to a local first, so its null check and later reads see the same
	 * snapshot.
	 */
	@Unique private volatile RedDeathVolcanoOverlayState bda$redDeathVolcanoOverlay;

	@Override
	public void bda$configureRedDeathVolcano(
		class_6880<class_1959> pIslandBiome,
		class_6880<class_1959> pGateBiome,
		class_2338 pCenter,
		int pIslandRadiusBlocks,
		int pOuterRadiusBlocks
	) {
		// Rejects a zero or negative island radius and an outer radius below it. Equal radii are
		// allowed and leave the gate ring empty.
		if (pIslandRadiusBlocks <= 0 || pOuterRadiusBlocks < pIslandRadiusBlocks) {
			throw new IllegalArgumentException("Red Death biome radii must be positive and ordered");
		}

		// The radii are stored squared as long, so distance tests need no square root and cannot
		// overflow: 50000 squared is 2,500,000,000, which is past the int limit.
		bda$redDeathVolcanoOverlay = new RedDeathVolcanoOverlayState(
			pIslandBiome, pGateBiome, pCenter.method_10263(), pCenter.method_10260(),
			(long)pIslandRadiusBlocks * pIslandRadiusBlocks, (long)pOuterRadiusBlocks * pOuterRadiusBlocks
		);
	}

	@Override
	public Optional<class_6880<class_1959>> bda$redDeathVolcanoBiomeAt(int pQuartX, int pQuartZ) {
		RedDeathVolcanoOverlayState overlay = bda$redDeathVolcanoOverlay;
		if (overlay == null) {
			return Optional.empty();
		}

		// Both coordinates pass through class_5742.method_33101 before the stored centre is
		// subtracted. The deltas are long, so their squares cannot overflow.
		long deltaX = (long)class_5742.method_33101(pQuartX) - overlay.centerX();
		long deltaZ = (long)class_5742.method_33101(pQuartZ) - overlay.centerZ();
		long distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
		if (distanceSquared > overlay.outerRadiusSquared()) {
			return Optional.empty();
		}

		// Both bounds are inclusive. With radii 64 and 96 (4096 and 9216 squared), a distance
		// squared of 4096 gives the island biome, 5000 gives the gate biome, and 9217 was already
		// rejected above.
		return Optional.of(distanceSquared <= overlay.islandRadiusSquared()
			? overlay.islandBiome()
			: overlay.gateBiome()
		);
	}

	@Override
	public Set<class_6880<class_1959>> bda$redDeathVolcanoBiomes() {
		RedDeathVolcanoOverlayState overlay = bda$redDeathVolcanoOverlay;
		// Set.copyOf over a list, not Set.of, so an island biome equal to the gate biome collapses
		// to one entry instead of throwing.
		return overlay == null ? Set.of() : Set.copyOf(List.of(overlay.islandBiome(), overlay.gateBiome()));
	}

	@Override
	public boolean bda$redDeathVolcanoIntersectsChunk(class_1923 pChunk) {
		RedDeathVolcanoOverlayState overlay = bda$redDeathVolcanoOverlay;
		if (overlay == null) {
			return false;
		}

		// Clamping the centre into the span from the chunk's start to start plus 12 gives the
		// point of that span nearest the centre. For example, centre x 100 and chunk start 80 give
		// 92, a delta of -8.
		long nearestX = Math.clamp(overlay.centerX(), pChunk.method_8326(), pChunk.method_8326() + 12L);
		long nearestZ = Math.clamp(overlay.centerZ(), pChunk.method_8328(), pChunk.method_8328() + 12L);
		long dx = nearestX - overlay.centerX();
		long dz = nearestZ - overlay.centerZ();
		return dx * dx + dz * dz <= overlay.outerRadiusSquared();
	}

	@Inject(method = "possibleBiomes", at = @At("RETURN"), cancellable = true)
	private void bda$includeFiniteVolcanoBiome(CallbackInfoReturnable<Set<class_6880<class_1959>>> pCallback) {
		Set<class_6880<class_1959>> volcanoBiomes = bda$redDeathVolcanoBiomes();
		if (volcanoBiomes.isEmpty() || pCallback.getReturnValue().containsAll(volcanoBiomes)) {
			return;
		}

		// Copied into a mutable set because the returned set may be unmodifiable; the result is
		// then wrapped as an unmodifiable copy.
		Set<class_6880<class_1959>> possible = new LinkedHashSet<>(pCallback.getReturnValue());
		possible.addAll(volcanoBiomes);
		pCallback.setReturnValue(Set.copyOf(possible));
	}

	@WrapOperation(
		method = {"getBiomesWithin", "findBiomeHorizontal", "findClosestBiome3d"},
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/BiomeSource;getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;")
	)
	private class_6880<class_1959> bda$locateFiniteIsland(class_1966 pSource, int pX, int pY, int pZ, class_6544.class_6552 pSampler, Operation<class_6880<class_1959>> pOriginal) {
		// Only the column is tested, and pY reaches just the original getNoiseBiome call. That
		// call runs only when the overlay has no biome for the column.
		return ((RedDeathVolcanoBiomeOverlay.OverlayAccess)pSource).bda$redDeathVolcanoBiomeAt(pX, pZ)
			.orElseGet(() -> pOriginal.call(pSource, pX, pY, pZ, pSampler));
	}

	@Unique
	private record RedDeathVolcanoOverlayState(
		class_6880<class_1959> islandBiome,
		class_6880<class_1959> gateBiome,
		int centerX,
		int centerZ,
		long islandRadiusSquared,
		long outerRadiusSquared
	) {}
}
