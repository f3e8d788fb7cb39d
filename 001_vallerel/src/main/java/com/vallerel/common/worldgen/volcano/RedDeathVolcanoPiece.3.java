package com.vallerel.common.worldgen.volcano;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_3443;
import net.minecraft.class_3532;

public final class RedDeathVolcanoPiece extends class_3443 {
	private static final Object SEA_STACK_FIELD_CACHE_LOCK = new Object();
	private static volatile Map<Long, SeaStackField> seaStackFieldCache = Map.of();
	private static long seaStackFieldBuildCount;

	enum SurfaceKind {
		BEACH,
		SHOAL,
		OCEAN_FLOOR,
		ROCK,
		HOT_ROCK,
		FISSURE,
		RIDGE,
		GULLY,
		SEA_STACK
	}

	private enum StackScale {
		HERO,
		MAJOR,
		MINOR,
		REEF
	}

	private record StackPlacement(double centerX, double centerZ, double longAxis, double shortAxis,
			double maximumDimension, double rotation, double peakHeight, double footprintRadius, double queryMargin,
			long hash, int templateIndex) {
	}

	private record MountainSample(int height, SurfaceKind kind, boolean lava) {
	}

	record TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava, SeaStackSample seaStack) {
		private TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava) {
			this(surfaceY, kind, lava, null);
		}

		/**
		 * Shallow and deep sea floor columns are the ones that get water above their surface.
		 */
		private boolean clearsToWater() {
			return this.kind == SurfaceKind.SHOAL || this.kind == SurfaceKind.OCEAN_FLOOR;
		}
	}

	static double beachWidthAt(int dx, int dz, long seed) {
		double angle = Math.atan2(dz, dx);
		return beachWidth(dx, dz, angle, coveCut(angle, seed), seed);
	}

	static int mountainHeight(double radius, int dx, int dz, long seed, int maxBuildHeight) {
		return mountainSample(radius, dx, dz, seed, maxBuildHeight, mountainEdge(dx, dz, seed)).height();
	}

	private static MountainSample mountainSample(
			double radius,
			int dx,
			int dz,
			long seed,
			int maxBuildHeight,
			double edge) {
		double angle = Math.atan2(dz, dx);
		double caldera = Math.clamp(43.0
				+ Math.sin(angle * 3.0 + phase(seed, 220817L)) * 5.4
				+ Math.sin(angle * 5.0 + phase(seed, 465571L)) * 3.3
				+ Math.sin(angle * 9.0 + phase(seed, 343249L)) * 1.5
				+ coherentNoise(dx, dz, seed ^ 0x55C73L, 22.0) * 3.6
				+ coherentNoise(dx, dz, seed ^ 0x18A79L, 8.0) * 1.2,
				32.0, 56.0);
		// Inside the caldera the surface is always a lava-covered HOT_ROCK floor, held between y
		// 240 and 248.
		if (radius <= caldera) {
			double bowl = Math.clamp(radius / caldera, 0.0, 1.0);
			double floorNoise = coherentNoise(dx, dz, seed ^ 0x19F1DL, 11.0) * 1.6
					+ coherentNoise(dx, dz, seed ^ 0x2B77FL, 5.5) * 0.7;
			int floor = Math.clamp((int)Math.round(242.0 + bowl * 4.0 + floorNoise), 240, 248);
			return new MountainSample(floor, SurfaceKind.HOT_ROCK, true);
		}

		double lip = Math.clamp(18.0
				+ Math.sin(angle * 4.0 + phase(seed, 400825L)) * 4.2
				+ Math.sin(angle * 7.0 + phase(seed, 174033L)) * 2.2
				+ coherentNoise(dx, dz, seed ^ 0x771C3L, 25.0) * 3.2,
				11.0, 27.0);
		double rim = caldera + lip;
		double rimWidth = 8.5 + coherentNoise(dx, dz, seed ^ 0x2C511L, 31.0) * 1.5;
		// The slope spans at least 80 blocks. This keeps slopeT from falling off too steeply, or
		// dividing by zero, when the edge sits close to the caldera.
		double slopeSpan = Math.max(80.0, edge - caldera);
		double slopeT = Math.clamp(1.0 - (radius - caldera) / slopeSpan, 0.0, 1.0);
		double base = 73.0 + 204.0 * Math.pow(slopeT, 1.16);
		double rimDistance = (radius - rim) / rimWidth;
		double lipHeight = 34.0 * Math.exp(-0.5 * rimDistance * rimDistance);

		// The rim carries two tall crown peaks and two lesser ones, split by two clefts.
		double crownYaw = (unitDouble(mix(seed ^ 0x6D2A91L)) - 0.5) * 0.24;
		double crownRadius = rim + 1.5 + Math.sin(angle * 5.0 + phase(seed, 238877L)) * 1.4;
		double crownProfile = Math.exp(-0.5 * Math.pow((radius - crownRadius) / 4.2, 2.0));
		double twinPeaks = Math.max(
				angularPeak(angle, Math.PI / 2.0 + crownYaw, 0.09),
				angularPeak(angle, -Math.PI / 2.0 + crownYaw, 0.09));
		double secondaryPeaks = Math.max(
				angularPeak(angle, 0.22 + crownYaw, 0.20),
				angularPeak(angle, Math.PI + 0.28 + crownYaw, 0.19));
		double crownBoost = crownProfile * (26.0 * twinPeaks + 15.0 * secondaryPeaks);
		double crownNotch = crownProfile * 18.0
				* Math.max(
						angularPeak(angle, crownYaw - 0.03, 0.11),
						angularPeak(angle, Math.PI + crownYaw + 0.04, 0.12));
		double breach = coherentNoise(dx, dz, seed ^ 0x4BD29L, 6.5) * 5.5 * crownProfile;

		double slopeWorkT = Math.clamp((radius - rim) / Math.max(1.0, edge - rim), 0.0, 1.0);
		// The envelope is zero at the rim and at the edge and peaks halfway between them. This
		// fades ridges, gullies and noise in and out smoothly.
		double ridgeEnvelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * slopeWorkT)), 0.78);
		double slopeAngle = angle + (coherentNoise(dx, dz, seed ^ 0x5A2D7L, 62.0) * 0.30
				+ coherentNoise(dx, dz, seed ^ 0x31CC9L, 24.0) * 0.08);
		double ridges = (18.0 * Math.pow(Math.max(0.0, Math.cos(slopeAngle * 5.0 + phase(seed, 297617L))), 6.0)
				+ 10.0 * Math.pow(Math.max(0.0, Math.cos(slopeAngle * 8.0 + phase(seed, 163091L))), 8.0))
				* ridgeEnvelope * (0.76 + slopeT * 0.24);
		double gullyChannels = Math.pow(Math.max(0.0, Math.cos(slopeAngle * 7.0 + phase(seed, 432945L))), 12.0);
		double gullies = 16.0 * gullyChannels * ridgeEnvelope * (0.68 + (1.0 - slopeT) * 0.32);
		double broadTerrain = coherentNoise(dx, dz, seed ^ 0x91CA5L, 58.0) * 9.5 * ridgeEnvelope;
		double brokenSlope = (coherentNoise(dx, dz, seed ^ 0x3E7B1L, 19.0) * 4.8
				+ coherentNoise(dx, dz, seed ^ 0x5D119L, 7.0) * 2.0) * ridgeEnvelope;
		double terraceWave = Math.sin((base + ridges) * 0.20
				+ coherentNoise(dx, dz, seed ^ 0x7C4D3L, 29.0) * 2.4) * 2.4 * ridgeEnvelope;
		double height = base + lipHeight + crownBoost - crownNotch + breach + ridges - gullies
				+ broadTerrain + brokenSlope + terraceWave;

		// basinT runs from 0 at the caldera wall to 1 at the rim. Below 1, the height blends from
		// the lava shore line out to the slope height.
		double basinT = Math.clamp((radius - caldera) / lip, 0.0, 1.0);
		double basinWeight = Math.sin(Math.PI * basinT);
		double basinBowl = Math.pow(smoothStep(basinT), 0.72);
		double lavaLine = 253.8 + coherentNoise(dx, dz, seed ^ 0x5BD31L, 8.5) * 1.0
				+ coherentNoise(dx, dz, seed ^ 0x2D8A1L, 3.8) * 0.45;
		double basinRibs = basinWeight * (
				Math.pow(Math.max(0.0, Math.cos(angle * 6.0 + phase(seed, 477985L))), 5.0) * 5.5
				- Math.pow(Math.max(0.0, Math.cos(angle * 8.0 + phase(seed, 302103L))), 7.0) * 3.8
				+ coherentNoise(dx, dz, seed ^ 0x39A71L, 7.5) * 2.8);
		double basinHeight = height;
		if (basinT < 1.0) {
			// class_3532.method_16436 interpolates from lavaLine toward height, weighted by
			// basinBowl.
			basinHeight = class_3532.method_16436(basinBowl, lavaLine, height) + basinRibs;
		}
		int roundedHeight = (int)Math.round(basinHeight);
		if (basinT < 1.0) {
			// The inner wall never dips below the lava shore line.
			roundedHeight = Math.max(253, roundedHeight);
		}
		// Heights are always clamped to a range from 64 to one below the build limit.
		int finalHeight = Math.clamp(roundedHeight, 64, maxBuildHeight - 1);

		// A permanent lava channel leaves the crater and feeds two downward branches.
		double channelT = Math.clamp((radius - caldera) / Math.max(1.0, 182.0 - caldera), 0.0, 1.0);
		double channelWarp = Math.sin(channelT * 2.7 + phase(seed, 167089L)) * 0.075
				+ Math.sin(channelT * 5.2 + phase(seed, 408209L)) * 0.025;
		double channelMouth = 1.0 - smoothStep((radius - 154.0) / 34.0);
		double mainChannel = Math.max(
				angularPeak(angle, crownYaw + 0.18 + channelWarp, 0.07),
				angularPeak(angle, Math.PI + crownYaw - 0.16 - channelWarp, 0.074));
		double branchGrowth = Math.sin(Math.PI * smoothStep((radius - 82.0) / 84.0));
		double branchChannel = branchGrowth * Math.max(
				angularPeak(angle, crownYaw + 0.18 + channelWarp + 0.17 * channelT, 0.047),
				angularPeak(angle, Math.PI + crownYaw - 0.16 - channelWarp - 0.15 * channelT, 0.050));
		double channelMask = channelMouth * Math.max(mainChannel, branchChannel);
		SurfaceKind kind;
		// Columns inside or at the caldera edge are skipped, so the channel starts just outside
		// the crater. FISSURE wins over every other surface kind.
		if (radius > caldera + 0.5 && channelMask >= 0.28) {
			kind = SurfaceKind.FISSURE;
		} else if (radius <= rim + 7.0) {
			kind = SurfaceKind.HOT_ROCK;
		} else if (gullies >= 7.0) {
			kind = SurfaceKind.GULLY;
		} else if (ridges >= 9.0) {
			kind = SurfaceKind.RIDGE;
		} else {
			kind = SurfaceKind.ROCK;
		}
		return new MountainSample(finalHeight, kind, false);
	}

	static int seaStackHeight(int dx, int dz, long seed) {
		SeaStackSample stack = seaStackSample(dx, dz, seed);
		// -1 means there is no stack at this column.
		return stack == null ? -1 : stack.surfaceY();
	}

	static int generatedSeaStackHeight(int dx, int dz, long seed) {
		SeaStackSample stack = generatedSeaStackSample(dx, dz, seed);
		return stack == null ? -1 : stack.surfaceY();
	}

	static SeaStackSample generatedSeaStackSample(int dx, int dz, long seed) {
		// A fixed build height of 320 is used, so this lookup does not depend on the caller's
		// world height.
		TerrainColumn terrain = terrainColumnAt(dx, dz, seed, 320);
		return terrain != null && terrain.kind() == SurfaceKind.SEA_STACK ? terrain.seaStack() : null;
	}

	static int naturalSurfaceHeightAt(int x, int z, long seed, int maxBuildHeight) {
		TerrainColumn terrain = naturalTerrainColumn(x, z, seed, maxBuildHeight);
		// Integer.MIN_VALUE signals that there is no terrain column at this position.
		return terrain == null ? Integer.MIN_VALUE : terrain.surfaceY();
	}

	static int baseSurfaceHeightAt(int dx, int dz, long seed, int maxBuildHeight) {
		TerrainColumn terrain = naturalTerrainColumn(dx, dz, seed, maxBuildHeight, null);
		return terrain == null ? Integer.MIN_VALUE : terrain.surfaceY();
	}

	static double maximumSeaStackReach() {
		return 850.0;
	}

	static double underwaterShelfWidth(int dx, int dz, long seed) {
		return 48.0 + coherentNoise(dx, dz, seed ^ 0x2F681L, 74.0) * 8.0;
	}

	static boolean seaStackSolidAt(int dx, int dy, int dz, long seed) {
		SeaStackSample stack = seaStackSample(dx, dz, seed);
		return stack != null && stack.solidAt(dy);
	}

	static boolean seaStackOpeningAt(int dx, int dy, int dz, long seed) {
		SeaStackSample stack = seaStackSample(dx, dz, seed);
		// An opening is an air gap above y 42 and below the stack's top, with rock still above it.
		// This gives arches and overhangs, not open sky.
		return stack != null && dy > 42 && dy < stack.surfaceY()
				&& !stack.solidAt(dy) && stack.hasRockAbove(dy);
	}

	static SeaStackSample seaStackSample(int x, int z, long seed) {
		double radialDistance = Math.hypot(x, z);
		// Columns inside a 240-block radius or beyond the wavy outer belt never carry a stack, so
		// the field lookup is skipped there.
		if (radialDistance < 240.0
				|| radialDistance > seaStackOuterBoundary(x, z, seed)) {
			return null;
		}
		return rawSeaStackSample(x, z, seed);
	}

	static SeaStackSample rawSeaStackSample(int x, int z, long seed) {
		return seaStackField(seed).sample(x, z);
	}

	static SeaStackSample bruteForceSeaStackSample(int x, int z, long seed) {
		return seaStackField(seed).sampleAll(x, z);
	}

	/** Wavy outer radius of the sea stack belt, kept between 778 and 830 blocks. */
	static double seaStackOuterBoundary(int dx, int dz, long seed) {
		double angle = Math.atan2(dz, dx);
		double boundary = 804.0
				+ Math.sin(angle * 2.0 + phase(seed, 512282L)) * 13.0
				+ Math.sin(angle * 5.0 + phase(seed, 203753L)) * 8.0
				+ coherentNoise(dx, dz, seed ^ 0x69F21L, 145.0) * 9.0;
		return Math.clamp(boundary, 778.0, 830.0);
	}

	static double oceanClearingOuterBoundary(int dx, int dz, long seed) {
		return 850.0;
	}

	/** Blend real terrain through the stack belt into the featureless default ocean. */
	static double oceanClearingBlendAt(int dx, int dz, long seed) {
		double radialDistance = Math.hypot(dx, dz);
		double outerBoundary = oceanClearingOuterBoundary(dx, dz, seed);
		// The blend runs from 0 at 54 blocks inside the outer boundary up to 1 at the boundary.
		// With the boundary at 850, that is from 796 to 850.
		return Math.clamp((radialDistance - (outerBoundary - 54.0)) / 54.0, 0.0, 1.0);
	}

	private static SeaStackField seaStackField(long seed) {
		// Lock-free fast path: the cache map is never mutated after it is published, so reading
		// the volatile reference without the lock sees a complete map.
		var cached = seaStackFieldCache.get(seed);
		if (cached != null) {
			return cached;
		}
		synchronized (SEA_STACK_FIELD_CACHE_LOCK) {
			// Checked again under the lock because another thread may have built this seed's field
			// between the first lookup and acquiring the lock; without this a field could be built
			// twice.
			cached = seaStackFieldCache.get(seed);
			if (cached != null) {
				return cached;
			}
			var built = buildSeaStackField(seed);
			seaStackFieldBuildCount++;
			// Copy-on-write: a fresh map is filled and then published in one volatile write, so
			// readers on the fast path never see a map that is half updated.
			var cache = new LinkedHashMap<>(seaStackFieldCache);
			// At most eight seeds stay cached. LinkedHashMap keeps insertion order, so the first
			// key is the one inserted earliest and is evicted first.
			if (cache.size() >= 8) {
				long oldest = cache.keySet().iterator().next();
				cache.remove(oldest);
			}
			cache.put(seed, built);
			seaStackFieldCache = cache;
			return built;
		}
	}

	/**
	 * Takes the same lock as the build step, so a reset cannot interleave with a build that is in
	 * progress.
	 */
	static void resetSeaStackFieldCacheForTests() {
		synchronized (SEA_STACK_FIELD_CACHE_LOCK) {
			seaStackFieldCache = Map.of();
			seaStackFieldBuildCount = 0L;
		}
	}

	static long seaStackFieldBuildCountForTests() {
		synchronized (SEA_STACK_FIELD_CACHE_LOCK) {
			return seaStackFieldBuildCount;
		}
	}

	private static SeaStackField buildSeaStackField(long seed) {
		var placements = new ArrayList<StackPlacement>();
		for (StackScale scale : StackScale.values()) {
			int cellSize = cellSize(scale);
			// The cell range covers the whole 850-block reach plus two extra cells on each side.
			// For example, with a cell size of 100, floorDiv(-850, 100) is -9, so the range runs
			// from -11 to 10.
			int minimumCell = Math.floorDiv(-850, cellSize) - 2;
			int maximumCell = Math.floorDiv(850, cellSize) + 2;
			for (int cellX = minimumCell; cellX <= maximumCell; cellX++) {
				for (int cellZ = minimumCell; cellZ <= maximumCell; cellZ++) {
					StackPlacement placement = stackPlacementCandidateForCell(
							cellX, cellZ, seed, cellSize, scale);
					if (placement != null) {
						placements.add(placement);
					}
				}
			}
		}
		return SeaStackField.create(resolveStackConflicts(placements));
	}

	/**
	 * Every candidate of at least 68 blocks is decided by the greedy pass, and only the accepted
	 * ones are kept. A smaller candidate is kept unless it overlaps the core of an accepted stack
	 * of at least 90 blocks. The output keeps the input order.
	 */
	private static List<StackPlacement> resolveStackConflicts(List<StackPlacement> candidates) {
		// Large stacks are accepted greedily in priority order; small ones are only
		// dropped when they would hide the core of a very large accepted stack.
		var largeCandidates = candidates.stream()
				.filter(candidate -> candidate.maximumDimension() >= 68.0)
				.sorted((first, second) -> compareLargeStackPriority(second, first))
				.toList();
		var acceptedLarge = new ArrayList<StackPlacement>();
		for (StackPlacement candidate : largeCandidates) {
			boolean conflicts = acceptedLarge.stream().anyMatch(
					accepted -> largeStacksConflict(candidate, accepted));
			if (!conflicts) {
				acceptedLarge.add(candidate);
			}
		}

		// A HashSet gives constant-time membership checks. Records compare by all of their
		// components, so two identical placements count as one.
		Set<StackPlacement> accepted = new HashSet<>(acceptedLarge);
		var protectedSilhouettes = acceptedLarge.stream()
				.filter(candidate -> candidate.maximumDimension() >= 90.0)
				.toList();
		var result = new ArrayList<StackPlacement>(candidates.size());
		for (StackPlacement candidate : candidates) {
			if (candidate.maximumDimension() >= 68.0) {
				if (accepted.contains(candidate)) {
					result.add(candidate);
				}
			} else if (protectedSilhouettes.stream()
					.noneMatch(large -> smallStackObscuresProtectedCore(candidate, large))) {
				result.add(candidate);
			}
		}
		return List.copyOf(result);
	}

	private static boolean smallStackObscuresProtectedCore(
			StackPlacement smaller, StackPlacement larger) {
		double centerDistance = Math.hypot(
				smaller.centerX() - larger.centerX(), smaller.centerZ() - larger.centerZ());
		// Only about 62% of the large stack's radius counts as its protected core. For example,
		// with radii of 50 and 10, a small stack is dropped when its center is closer than 31 + 10
		// = 41 blocks.
		return centerDistance < larger.footprintRadius() * 0.62 + smaller.footprintRadius();
	}

	private static boolean largeStacksConflict(StackPlacement first, StackPlacement second) {
		// Two large stacks conflict when the distance between their centers is under 72% of their
		// summed radii. With radii of 40 and 30, that means closer than 50.4 blocks.
		return largeStackSeparationRatio(first, second) < 0.72;
	}

	private static double largeStackSeparationRatio(StackPlacement first, StackPlacement second) {
		double centerDistance = Math.hypot(
				first.centerX() - second.centerX(), first.centerZ() - second.centerZ());
		return centerDistance / (first.footprintRadius() + second.footprintRadius());
	}
}
