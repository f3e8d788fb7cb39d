package com.vallerel.common.worldgen.volcano;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3443;
import net.minecraft.class_3532;

public final class RedDeathVolcanoPiece extends class_3443 {
	private final int centerX;
	private final int centerZ;

        public static CartographySurface cartographySurfaceAt(
                int pWorldX,
                int pWorldZ,
                int pCenterX,
                int pCenterZ,
                long pShapeSeed,
                int pSeaLevel,
                int pMaxBuildHeight) {
                TerrainColumn column = terrainColumnAt(pWorldX - pCenterX, pWorldZ - pCenterZ, pShapeSeed, pMaxBuildHeight);
                if (column == null) {
                        return null;
                }

                // The column surface is clamped below the build limit so the reported height is a
                // real block.
                int sourceY = Math.min(column.surfaceY(), pMaxBuildHeight - 1);
                int lavaY = Math.min(252, pMaxBuildHeight - 1);
                // Lava fills up to 252, or one below the build limit if lower; it is reported only
                // when that level is above the rock, and the fluid depth is the gap.
                if (column.lava() && lavaY > sourceY) {
                        return new CartographySurface(class_2246.field_10164.method_9564(), lavaY, lavaY - sourceY);
                }

                int waterY = Math.min(waterSurfaceY(pSeaLevel), pMaxBuildHeight - 1);
                // Water covers only shoal, ocean floor, beach and sea stack columns whose rock is
                // below the water level; other low columns show bare rock.
                if (sourceY < waterY
                                && (column.clearsToWater()
                                || column.kind() == SurfaceKind.BEACH
                                || column.kind() == SurfaceKind.SEA_STACK)) {
                        return new CartographySurface(class_2246.field_10382.method_9564(), waterY, waterY - sourceY);
                }

                RockColumnPalette rockPalette = rockColumnPaletteAt(pWorldX, pWorldZ, pShapeSeed);
                return new CartographySurface(
                                blockFor(column, rockPalette, pWorldX, sourceY, pWorldZ, sourceY, pShapeSeed),
                                sourceY,
                                0);
        }

	static boolean lavaAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		return column != null && column.lava();
	}

	static boolean fissureAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		return column != null && column.kind() == SurfaceKind.FISSURE;
	}

	static boolean authoredOceanAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		return column != null && column.kind() == SurfaceKind.OCEAN_FLOOR;
	}

	static boolean shoalAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		return column != null && column.kind() == SurfaceKind.SHOAL;
	}

	static boolean beachAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		return column != null && column.kind() == SurfaceKind.BEACH;
	}

	static class_2680 authoredVolcanoBlockStateAt(int pDeltaX, int pY, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		if (column == null) {
			return class_2246.field_10124.method_9564();
		}
		// Above the surface a lava column holds lava up to Y 252 and air beyond it; every other
		// column is air.
		if (pY > column.surfaceY()) {
			return column.lava() && pY <= 252 ? class_2246.field_10164.method_9564() : class_2246.field_10124.method_9564();
		}

		return blockFor(column, rockColumnPaletteAt(pDeltaX, pDeltaZ, pShapeSeed), pDeltaX, pY, pDeltaZ, column.surfaceY(), pShapeSeed);
	}

	private static class_2680 blockFor(
			TerrainColumn pColumn,
			RockColumnPalette pRockPalette,
			int pX,
			int pY,
			int pZ,
			int pSurfaceY,
			long pShapeSeed) {
		// Depth 0 is the surface block itself; the kind-specific caps below apply only to these
		// shallow depths, and deeper blocks fall to the strata palette.
		int depthBelowSurface = pSurfaceY - pY;
		if (pColumn.kind() == SurfaceKind.BEACH && depthBelowSurface <= 3) {
			if (depthBelowSurface == 0) {
				return beachSurfaceStateAt(pX, pZ, pShapeSeed);
			}
			return class_2246.field_23869.method_9564();
		}

		if (pColumn.kind() == SurfaceKind.SHOAL && depthBelowSurface <= 2) {
			double shelfPatch = coherentNoise(pX, pZ, pShapeSeed ^ 0x4A891L, 28.0);
			return shelfPatch >= 0.10 ? class_2246.field_22091.method_9564() : class_2246.field_23869.method_9564();
		}

		if (pColumn.kind() == SurfaceKind.OCEAN_FLOOR && depthBelowSurface <= 2) {
			double seaBedPatch = coherentNoise(pX, pZ, pShapeSeed ^ 0x6C2B19L, 37.0);
			return seaBedPatch >= 0.18 ? class_2246.field_28888.method_9564() : class_2246.field_22091.method_9564();
		}

		if (pColumn.kind() == SurfaceKind.FISSURE && depthBelowSurface <= 2) {
			double cooledFlow = coherentNoise(pX, pZ, pShapeSeed ^ 0x6E2C19L, 17.0);
			return cooledFlow >= 0.05 ? class_2246.field_28888.method_9564() : class_2246.field_23869.method_9564();
		}
		if (pColumn.kind() == SurfaceKind.GULLY && depthBelowSurface <= 2) {
			double talusPatch = coherentNoise(pX, pZ, pShapeSeed ^ 0x7C4D3L, 19.0);
			// The threshold is negative, so the first block covers most of a gully top and the
			// second shows only in low noise patches.
			return talusPatch >= -0.12 ? class_2246.field_29031.method_9564() : class_2246.field_22091.method_9564();
		}
		if ((pColumn.kind() == SurfaceKind.RIDGE || pColumn.kind() == SurfaceKind.SEA_STACK) && depthBelowSurface <= 1) {
			return class_2246.field_22091.method_9564();
		}

		return switch (rockMaterialAt(pRockPalette, pY)) {
			case 1 -> class_2246.field_22091.method_9564();
			case 2 -> class_2246.field_28888.method_9564();
			case 3 -> class_2246.field_29031.method_9564();
			default -> class_2246.field_23869.method_9564();
		};
	}

	static class_2680 beachSurfaceStateAt(int pWorldX, int pWorldZ, long pShapeSeed) {
		// A broad 34-block pattern weighted 0.80 is roughened by a 14-block pattern weighted 0.20;
		// the sum stays within -1..1.
		double darkPatch = coherentNoise(pWorldX, pWorldZ, pShapeSeed ^ 0x2AD17L, 34.0) * 0.80
				+ coherentNoise(pWorldX, pWorldZ, pShapeSeed ^ 0x44BC91L, 14.0) * 0.20;
		return darkPatch >= 0.46 ? class_2246.field_22091.method_9564() : class_2246.field_23869.method_9564();
	}

	static int rockMaterialAt(int pX, int pY, int pZ, long pShapeSeed) {
		return rockMaterialAt(rockColumnPaletteAt(pX, pZ, pShapeSeed), pY);
	}

	private static RockColumnPalette rockColumnPaletteAt(int pX, int pZ, long pShapeSeed) {
		double macro = coherentNoise(pX, pZ, pShapeSeed ^ 0x173AC9L, 42.0);
		double vein = coherentNoise(pX, pZ, pShapeSeed ^ 0x5D119L, 16.0);
		double strataPhase = coherentNoise(pX, pZ, pShapeSeed ^ 0x91CA5L, 31.0) * 3.2;
		return new RockColumnPalette(macro, vein, strataPhase);
	}

	private static int rockMaterialAt(RockColumnPalette pPalette, int pY) {
		// Strata are a sine of height with a per-column phase, so bands repeat about every 37
		// blocks (2π / 0.17) and shift between columns.
		double strata = Math.sin(pY * 0.17 + pPalette.strataPhase());
		double material = pPalette.macro() * 0.62 + pPalette.vein() * 0.25 + strata * 0.13;
		// The bottom layer has a noisy ceiling from 17 to 37 depending on macro, and takes
		// precedence over every other material.
		if (pY < 27 + pPalette.macro() * 10.0) {
			return 2;
		}
		if (material >= 0.34) {
			return 1;
		}
		// Material 3 only appears at or below Y 190.
		if (material <= -0.43 && pY <= 190) {
			return 3;
		}
		return 0;
	}

	private static double geologicalNoise(int pX, int pY, int pZ, long pSeed, double pScale) {
		return valueNoise(pX / pScale, pZ / pScale, pSeed) * 0.50
				+ valueNoise(pX / pScale, pY / pScale, pSeed ^ 0x632BE59BD9B4E019L) * 0.25
				+ valueNoise(pZ / pScale, pY / pScale, pSeed ^ 0x9E3779B97F4A7C15L) * 0.25;
	}

	/**
	 * Three bell-shaped dents with seeded centre, width 0.20..0.42 radians and depth 12..29 are
	 * summed at this angle; dents can overlap and add up.
	 */
	private static double coveCut(double pAngle, long pSeed) {
		double cut = 0.0;
		for (int index = 0; index < 3; index++) {
			long hash = mix(pSeed + index * 7146057691288625177L + 269611L);
			double center = unitDouble(hash) * 6.283185307179586 - Math.PI;
			double width = 0.20 + unitDouble(mix(hash ^ 0x52A71L)) * 0.22;
			double depth = 12.0 + unitDouble(mix(hash ^ 0x7BC19L)) * 17.0;
			double delta = angleDifference(pAngle, center) / width;
			cut += depth * Math.exp(-0.50 * delta * delta);
		}
		return cut;
	}

	private static double coherentNoise(int pX, int pZ, long pSeed, double pScale) {
		return valueNoise(pX / pScale, pZ / pScale, pSeed);
	}

	/**
	 * The quintic fade gives smooth slopes across lattice cell edges; the result stays in -1..1
	 * because corners do.
	 */
	private static double valueNoise(double pX, double pZ, long pSeed) {
		// Flooring rather than truncating keeps cells correct for negative coordinates.
		int x0 = class_3532.method_15357(pX);
		int z0 = class_3532.method_15357(pZ);
		double tx = fade(pX - x0);
		double tz = fade(pZ - z0);
		double cornerA = latticeValue(x0, z0, pSeed);
		double cornerB = latticeValue(x0 + 1, z0, pSeed);
		double cornerC = latticeValue(x0, z0 + 1, pSeed);
		double cornerD = latticeValue(x0 + 1, z0 + 1, pSeed);
		return lerp(lerp(cornerA, cornerB, tx), lerp(cornerC, cornerD, tx), tz);
	}

	private static double latticeValue(int pX, int pZ, long pSeed) {
		// The two large multipliers spread neighbouring lattice points to unrelated hashes; the
		// result is mapped from 0..1 to -1..1.
		return unitDouble(mix(pSeed ^ (pX * 341873128712L) ^ (pZ * 132897987541L))) * 2.0 - 1.0;
	}

	private static double fade(double pValue) {
		return pValue * pValue * pValue * (pValue * (pValue * 6.0 - 15.0) + 10.0);
	}

	private static double smoothStep(double pValue) {
		double value = Math.clamp(pValue, 0.0, 1.0);
		return value * value * (3.0 - 2.0 * value);
	}

	private static double lerp(double pStart, double pEnd, double pProgress) {
		return pStart + (pEnd - pStart) * pProgress;
	}

	private static double phase(long pSeed, long pSalt) {
		return unitDouble(mix(pSeed ^ pSalt)) * 6.283185307179586;
	}

	private static double angleDifference(double pFirst, double pSecond) {
		// Java's % keeps the sign of the dividend, so negatives are wrapped up once; the result
		// lies in -π..π, giving the shorter signed turn.
		double difference = (pFirst - pSecond + Math.PI) % 6.283185307179586;
		if (difference < 0.0) {
			difference += 6.283185307179586;
		}
		return difference - Math.PI;
	}

	private static double angularPeak(double pAngle, double pCenter, double pWidth) {
		double normalized = angleDifference(pAngle, pCenter) / pWidth;
		return Math.exp(-0.50 * normalized * normalized);
	}

	private static long mix(long pValue) {
		long value = pValue;
		// A 64-bit avalanche mix: each input bit affects every output bit, so nearby seeds give
		// unrelated values.
		value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
		value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
		return value ^ (value >>> 31);
	}

	private static double unitDouble(long pValue) {
		// The top 53 bits fill a double's mantissa, giving a uniform value in [0, 1) that never
		// reaches 1.
		return (pValue >>> 11) * (1.0 / 9_007_199_254_740_992.0);
	}

public record CartographySurface(class_2680 state, int height, int fluidDepth) {}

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

	private enum TowerProfile {
		TAPERED,
		CROOKED,
		SLAB
	}

	private record SeaStackField(
			List<StackPlacement> placements,
			Map<Long, List<StackPlacement>> placementsByBucket) {
		private static SeaStackField create(List<StackPlacement> pPlacements) {
			Map<Long, List<StackPlacement>> mutableBuckets = new HashMap<>();
			for (StackPlacement placement : pPlacements) {
				// A placement is registered in every 128-block bucket its query square touches, so
				// sample() only has to look up the single bucket of the queried column.
				int minimumBucketX = Math.floorDiv((int) Math.floor(placement.centerX() - placement.queryMargin()), 128);
				int maximumBucketX = Math.floorDiv((int) Math.ceil(placement.centerX() + placement.queryMargin()), 128);
				int minimumBucketZ = Math.floorDiv((int) Math.floor(placement.centerZ() - placement.queryMargin()), 128);
				int maximumBucketZ = Math.floorDiv((int) Math.ceil(placement.centerZ() + placement.queryMargin()), 128);
				for (int bucketX = minimumBucketX; bucketX <= maximumBucketX; bucketX++) {
					for (int bucketZ = minimumBucketZ; bucketZ <= maximumBucketZ; bucketZ++) {
						mutableBuckets.computeIfAbsent(seaStackBucketKey(bucketX, bucketZ), pIgnored -> new ArrayList<>()).add(placement);
					}
				}
			}
			// Lists and the map are copied to unmodifiable forms so the finished field cannot
			// change after creation.
			Map<Long, List<StackPlacement>> immutableBuckets = new HashMap<>();
			mutableBuckets.forEach((pKey, pValue) -> immutableBuckets.put(pKey, List.copyOf(pValue)));
			return new SeaStackField(List.copyOf(pPlacements), Map.copyOf(immutableBuckets));
		}

		private RedDeathVolcanoPiece.SeaStackSample sample(int pDeltaX, int pDeltaZ) {
			int bucketX = Math.floorDiv(pDeltaX, 128);
			int bucketZ = Math.floorDiv(pDeltaZ, 128);
			// No bucket entry means no placement's query square can reach this column.
			List<StackPlacement> nearby = this.placementsByBucket.get(seaStackBucketKey(bucketX, bucketZ));
			if (nearby == null) {
				return null;
			}

			RedDeathVolcanoPiece.SeaStackSample best = null;
			for (StackPlacement placement : nearby) {
				// Placements in the same bucket whose square misses this column are skipped; the
				// rest are merged, so overlapping stacks combine their solid heights.
				if (Math.abs(pDeltaX - placement.centerX()) > placement.queryMargin()
						|| Math.abs(pDeltaZ - placement.centerZ()) > placement.queryMargin()) {
					continue;
				}
				best = mergeSeaStackSamples(best, HeroSeaStackTemplates.sampleUniform(
						pDeltaX,
						pDeltaZ,
						placement.centerX(),
						placement.centerZ(),
						placement.rotation(),
						placement.maximumDimension(),
						placement.hash(), placement.templateIndex()));
			}
			return best;
		}

		/**
		 * Gives the same result as sample() by scanning every placement instead of the bucket
		 * index.
		 */
		private RedDeathVolcanoPiece.SeaStackSample sampleAll(int pDeltaX, int pDeltaZ) {
			RedDeathVolcanoPiece.SeaStackSample best = null;
			for (StackPlacement placement : this.placements) {
				if (Math.abs(pDeltaX - placement.centerX()) > placement.queryMargin()
						|| Math.abs(pDeltaZ - placement.centerZ()) > placement.queryMargin()) {
					continue;
				}
				best = mergeSeaStackSamples(best, HeroSeaStackTemplates.sampleUniform(
						pDeltaX,
						pDeltaZ,
						placement.centerX(),
						placement.centerZ(),
						placement.rotation(),
						placement.maximumDimension(),
						placement.hash(), placement.templateIndex()));
			}
			return best;
		}
	}

	private static long seaStackBucketKey(int pBucketX, int pBucketZ) {
		// The low 32 bits hold bucketZ without sign extension, so negative Z cannot spill into the
		// X half and two distinct bucket pairs never share a key.
		return ((long) pBucketX << 32) ^ (pBucketZ & 0xFFFFFFFFL);
	}

	private record StackPlacement(
			double centerX,
			double centerZ,
			double longAxis,
			double shortAxis,
			double maximumDimension,
			double rotation,
			double peakHeight,
			double footprintRadius,
			double queryMargin,
			long hash,
			int templateIndex) {}

	record SeaStackPlacementProbe(
			double centerX,
			double centerZ,
			double longAxis,
			double shortAxis,
			double maximumDimension,
			double footprintRadius,
			double queryMargin) {}

	record SeaStackPlacementStats(
			int totalCount,
			int visibleCount,
			int submergedCount,
			int shallowCount,
			int readableCount,
			int toweringCount,
			int giantCount,
			int protectedSilhouetteCount,
			int islandCenteredCount,
			int deepLargeOverlapPairCount,
			int occludingSmallStackCount,
			double minimumLargeSeparationRatio,
			int distinctRotationBuckets,
			double minimumDimension,
			double maximumDimension,
			double minimumRelief,
			double maximumRelief,
			long fingerprint,
			int[] templateCounts,
			int[] radialBands,
		int[] angularSectors) {
		/**
		 * Arrays are cloned on the way in and out so the record's counts cannot be changed through
		 * a shared reference.
		 */
		SeaStackPlacementStats {
			templateCounts = templateCounts.clone();
			radialBands = radialBands.clone();
			angularSectors = angularSectors.clone();
		}

		@Override
		public int[] templateCounts() {
			return templateCounts.clone();
		}

		@Override
		public int[] radialBands() {
			return radialBands.clone();
		}

		@Override
		public int[] angularSectors() {
			return angularSectors.clone();
		}
	}

	record RestingSite(int offsetX, int rootY, int offsetZ) {}

	private record RestingSiteKey(long shapeSeed, int maxBuildHeight) {}

	private record RestingCandidate(int offsetX, int offsetZ) {
		/**
		 * Distance is measured from the point 300 blocks along +X; long arithmetic keeps the
		 * squares from overflowing int.
		 */
		private long distanceFromPreferredSqr() {
			long deltaX = offsetX - 300;
			return deltaX * deltaX + (long) offsetZ * offsetZ;
		}
	}

private record MountainSample(int height, SurfaceKind kind, boolean lava) {}

	// Four 64-bit words hold one bit per block for Y 40 through 295.
	record SeaStackSample(long low, long lowerMiddle, long upperMiddle, long high) {
		static SeaStackSample span(int pFromY, int pToY) {
			if (pToY < pFromY) {
				return null;
			}
			return new SeaStackSample(
					rangeMask(pFromY, pToY, 0),
					rangeMask(pFromY, pToY, 1),
					rangeMask(pFromY, pToY, 2),
					rangeMask(pFromY, pToY, 3));
		}

		/**
		 * Each word covers 64 heights starting at 40 + 64 * pWord; from and to are bit offsets
		 * clipped to that word, and a range missing the word yields 0. Example: span(100, 130)
		 * gives word 0 bits 60..63 and word 1 bits 0..26.
		 */
		private static long rangeMask(int pFromY, int pToY, int pWord) {
			int wordStart = 40 + pWord * Long.SIZE;
			int from = Math.max(pFromY, wordStart) - wordStart;
			int to = Math.min(pToY, wordStart + Long.SIZE - 1) - wordStart;
			if (from > to || to < 0 || from >= Long.SIZE) {
				return 0L;
			}
			long below = -1L << Math.max(0, from);
			// A shift by 64 in Java is a shift by 0, so a range reaching bit 63 needs the all-ones
			// mask instead of (1L << 64) - 1.
			long through = to >= Long.SIZE - 1 ? -1L : (1L << (to + 1)) - 1L;
			return below & through;
		}

		SeaStackSample merge(SeaStackSample pOther) {
			return new SeaStackSample(
					this.low | pOther.low,
					this.lowerMiddle | pOther.lowerMiddle,
					this.upperMiddle | pOther.upperMiddle,
					this.high | pOther.high);
		}

		private SeaStackSample without(SeaStackSample pMask) {
			if (pMask == null) {
				return this;
			}
			return new SeaStackSample(
					this.low & ~pMask.low,
					this.lowerMiddle & ~pMask.lowerMiddle,
					this.upperMiddle & ~pMask.upperMiddle,
					this.high & ~pMask.high);
		}

		private boolean isEmpty() {
			return (this.low | this.lowerMiddle | this.upperMiddle | this.high) == 0L;
		}

		int surfaceY() {
			if (this.high != 0L) {
				// The surface is the highest set bit: 40 plus the word's base plus 63 minus its
				// leading zeros. Example: high with only bit 5 set gives 40 + 192 + 5 = 237.
				return 40 + Long.SIZE * 3 + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.high);
			}
			if (this.upperMiddle != 0L) {
				return 40 + Long.SIZE * 2 + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.upperMiddle);
			}
			if (this.lowerMiddle != 0L) {
				return 40 + Long.SIZE + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.lowerMiddle);
			}
			if (this.low != 0L) {
				return 40 + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.low);
			}
			// An empty sample has no surface; Integer.MIN_VALUE makes hasRockAbove false for every
			// Y.
			return Integer.MIN_VALUE;
		}

		boolean solidAt(int pY) {
			// Heights below 42 reuse the bit at 42, so rock present there extends downward without
			// a bottom edge.
			if (pY < 40 + 2) {
				return bitAt(40 + 2);
			}
			int bit = pY - 40;
			// Bits run only up to Y 295; anything higher is never solid.
			if (bit >= Long.SIZE * 4) {
				return false;
			}
			return bitAt(pY);
		}

		private boolean bitAt(int pY) {
			int bit = pY - 40;
			if (bit < 0 || bit >= Long.SIZE * 4) {
				return false;
			}
			long word = switch (bit / Long.SIZE) {
				case 0 -> this.low;
				case 1 -> this.lowerMiddle;
				case 2 -> this.upperMiddle;
				default -> this.high;
			};
			return (word & (1L << (bit % Long.SIZE))) != 0L;
		}

		boolean hasRockAbove(int pY) {
			return surfaceY() > pY;
		}
	}

	record TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava, SeaStackSample seaStack) {
		private TerrainColumn(int pSurfaceY, SurfaceKind pKind, boolean pLava) {
			this(pSurfaceY, pKind, pLava, null);
		}

		/**
		 * Only shoal and ocean floor flood by kind alone; beach and sea stack are added separately
		 * by the caller.
		 */
		private boolean clearsToWater() {
			return this.kind == SurfaceKind.SHOAL
					|| this.kind == SurfaceKind.OCEAN_FLOOR;
		}
	}

	private record RockColumnPalette(double macro, double vein, double strataPhase) {}
}
