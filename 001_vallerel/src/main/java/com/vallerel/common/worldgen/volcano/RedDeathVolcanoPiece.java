/*
 * Reshapes a disc of terrain around an island centre. Each column, addressed as an offset from the
 * centre, is classified by distance fields into a TerrainColumn: an angle-driven coastline, a
 * beach band, a volcano with a lava caldera, an underwater shelf, a sea-stack belt, and an outer
 * ocean feathered into existing terrain by radius 850. Chunk placement then turns that column into
 * blocks, water and lava. Sea stacks are per-column 256-bit occupancy masks merged from slabs,
 * towers and boulders at seeded, conflict-resolved placements. Two copy-on-write static caches,
 * keyed by seed, hold the stack fields and the resting site whose footprint lowers the beach.
 * Placement also writes block markers that encode the generation version.
 */
package com.vallerel.common.worldgen.volcano;

import com.vallerel.common.entity.boss.RedDeathHitboxLayout;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1922;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_2902;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_6625;

/**
 * Structure piece that shapes the Red Death volcano island, its surrounding sea and
 * the resting site on its beach. It also holds the sea-stack shape builders that combine several
 * sampled slabs, towers and arches into composite stack samples, plus the archetype dispatcher
 * that picks one of them.
 */
public final class RedDeathVolcanoPiece extends class_3443 {

    /**
     * Slice profiles for slicedTowerSample. Each one fixes, through that method's switch, how a
     * tower's slice footprints shrink or wobble with height. SLAB shrinks least on both axes (0.14
     * and 0.18 over the full height), so its sides stay nearly vertical; CROOKED adds sine and
     * cosine wobble.
     */
    private enum TowerProfile {
        TAPERED,
        CROOKED,
        SLAB
    }

	/**
	 * Accepted stack placements for one seed plus a bucket index. Each key packs a 128-block
	 * bucket's X and Z through seaStackBucketKey. Its list holds every placement whose query
	 * square reaches into that bucket, so sampling a point only tests the few placements that can
	 * cover it.
	 */
	private record SeaStackField(
			List<StackPlacement> placements,
			Map<Long, List<StackPlacement>> placementsByBucket) {
		/**
		 * Files each placement under every bucket touched by its square of half-side queryMargin.
		 * Flooring the low edge and ceiling the high edge keeps every integer point of the square
		 * inside the bucket range. Example: centre X 500.4 with margin 60 spans X 440 to 561,
		 * which is buckets 3 and 4 on that axis.
		 */
		private static SeaStackField create(List<StackPlacement> pPlacements) {
			Map<Long, List<StackPlacement>> mutableBuckets = new HashMap<>();
			for (StackPlacement placement : pPlacements) {
				int minimumBucketX = Math.floorDiv((int) Math.floor(placement.centerX() - placement.queryMargin()), SEA_STACK_QUERY_BUCKET_SIZE);
				int maximumBucketX = Math.floorDiv((int) Math.ceil(placement.centerX() + placement.queryMargin()), SEA_STACK_QUERY_BUCKET_SIZE);
				int minimumBucketZ = Math.floorDiv((int) Math.floor(placement.centerZ() - placement.queryMargin()), SEA_STACK_QUERY_BUCKET_SIZE);
				int maximumBucketZ = Math.floorDiv((int) Math.ceil(placement.centerZ() + placement.queryMargin()), SEA_STACK_QUERY_BUCKET_SIZE);
				for (int bucketX = minimumBucketX; bucketX <= maximumBucketX; bucketX++) {
					for (int bucketZ = minimumBucketZ; bucketZ <= maximumBucketZ; bucketZ++) {
						mutableBuckets.computeIfAbsent(seaStackBucketKey(bucketX, bucketZ), pIgnored -> new ArrayList<>()).add(placement);
					}
				}
			}
			// Copies each bucket list and both outer collections into unmodifiable forms, so a
			// field shared through the cache cannot change after it is created.
			Map<Long, List<StackPlacement>> immutableBuckets = new HashMap<>();
			mutableBuckets.forEach((pKey, pValue) -> immutableBuckets.put(pKey, List.copyOf(pValue)));
			return new SeaStackField(List.copyOf(pPlacements), Map.copyOf(immutableBuckets));
		}

		/**
		 * Merges the masks of all placements whose square covers the point, or returns null if
		 * none does. Reading only the point's own bucket gives the same answer as sampleAll:
		 * create filed each placement in every bucket its square touches, and merging is a bitwise
		 * OR, so order does not matter.
		 */
		private RedDeathVolcanoPiece.SeaStackSample sample(int pDeltaX, int pDeltaZ) {
			int bucketX = Math.floorDiv(pDeltaX, SEA_STACK_QUERY_BUCKET_SIZE);
			int bucketZ = Math.floorDiv(pDeltaZ, SEA_STACK_QUERY_BUCKET_SIZE);
			List<StackPlacement> nearby = this.placementsByBucket.get(seaStackBucketKey(bucketX, bucketZ));
			// No placement's square touches this bucket, so nothing can cover the point.
			if (nearby == null) {
				return null;
			}

			RedDeathVolcanoPiece.SeaStackSample best = null;
			for (StackPlacement placement : nearby) {
				// A bucket also lists placements whose square misses this particular point, so the
				// same square test as sampleAll still runs here.
				if (Math.abs(pDeltaX - placement.centerX()) > placement.queryMargin()
						|| Math.abs(pDeltaZ - placement.centerZ()) > placement.queryMargin()) {
					continue;
				}
				// sampleUniform may return null; mergeSeaStackSamples then keeps the result
				// gathered so far.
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
		 * Full scan over every placement, with the same square test and merging as sample but
		 * without the index. bruteForceSeaStackSample exposes it.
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

	/**
	 * Packs signed bucket coordinates into one long. X goes into the upper 32 bits, and Z's
	 * two's-complement bits are masked into the lower 32 so a negative Z does not spill into X.
	 * Example: (1, -1) gives 0x00000001FFFFFFFF.
	 */
	private static long seaStackBucketKey(int pBucketX, int pBucketZ) {
		return ((long) pBucketX << 32) ^ (pBucketZ & 0xFFFFFFFFL);
	}

    /**
     * A forked pillar: two crooked lobes standing side by side over a low
     * shared shoulder. The second lobe is shorter by a random amount.
     */
    private static SeaStackSample splitStackSample(int x, int z,
                                                   double cx, double cz,
                                                   double length, double width,
                                                   double rotation,
                                                   double height,
                                                   long seed,
                                                   boolean broad) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Lobe spacing from the centre line: 0.43 of the width for broad stacks, 0.34 otherwise.
        // The perpendicular to the long axis is (-sin, cos), so the two lobes stand on opposite
        // sides at this distance.
        double side = width * (broad ? 0.43D : 0.34D);
        // Both lobes use CROOKED slices (8 for broad stacks, 6 otherwise) and are turned slightly
        // apart. Each takes its own derived seed, so their leans and bends differ.
        SeaStackSample leftLobe = slicedTowerSample(x, z,
                cx - sin * side, cz + cos * side,
                length * 0.74D, width * 0.68D, rotation - 0.18D, height,
                mix(seed ^ 0x37d51L), TowerProfile.CROOKED, broad ? 8 : 6);
        // The right lobe's height is 0.66 to 0.88 of the full height, drawn from a separately
        // salted hash. Example: height 80 gives 53 to 70 blocks of slices.
        SeaStackSample rightLobe = slicedTowerSample(x, z,
                cx + sin * side, cz - cos * side,
                length * 0.66D, width * 0.64D, rotation + 0.23D,
                height * (0.66D + unitDouble(mix(seed ^ 0x51ca7L)) * 0.22D),
                mix(seed ^ 0x79b31L), TowerProfile.CROOKED, broad ? 8 : 6);
        // Low waist tying the halves together.
        SeaStackSample waist = slicedTowerSample(x, z, cx, cz,
                length * 0.92D, width * 0.82D, rotation, height * 0.29D,
                mix(seed ^ 0x14e73L), TowerProfile.SLAB, 4);
        // The waist is a four-slice SLAB only 0.29 of the height tall. The nested merges OR all
        // three masks and skip any that is null or empty.
        return mergeSeaStackSamples(mergeSeaStackSamples(leftLobe, rightLobe), waist);
    }

    /**
     * A thick trunk that throws a slanted slab out to one side, with a
     * buttress on the opposite side.
     */
    private static SeaStackSample cantileverStackSample(int x, int z,
                                                        double cx, double cz,
                                                        double length, double width,
                                                        double rotation,
                                                        double height,
                                                        long seed,
                                                        boolean broad) {
        // Picks the arm side, -1 or +1. slicedTowerSample draws its lean direction from the same
        // salted hash, and the trunk below gets this same seed. The trunk therefore always leans
        // along the axis toward the arm.
        double side = unitDouble(mix(seed ^ 0x4d821L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Gnarled trunk anchoring the slab.
        SeaStackSample trunk = slicedTowerSample(x, z, cx, cz,
                length * 0.68D, width * 0.80D, rotation, height * 0.80D,
                seed, TowerProfile.CROOKED, 9);
        // The arm: a slanted slab offset along the axis to one side.
        double armOffset = length * (broad ? 0.54D : 0.58D) * side;
        // Arm centre: shifted along the axis toward the chosen side by 0.54 (broad) or 0.58
        // (narrow) of the length. It also moves a fixed 0.15 or 0.18 of the width along the
        // positive perpendicular, and that part does not flip with the side.
        double armX = cx + cos * armOffset - sin * width * (broad ? 0.15D : 0.18D);
        double armZ = cz + sin * armOffset + cos * width * (broad ? 0.15D : 0.18D);
        // The arm's base bounds are 42 + 0.45 × height and 42 + 0.68 × height; height 60 gives 69
        // and 83. Its rise of 19 × side makes the slab climb toward the end farther from the trunk
        // on either side.
        SeaStackSample arm = slantedSlabSample(x, z, armX, armZ,
                length * (broad ? 0.82D : 0.76D), width * (broad ? 0.92D : 0.88D),
                rotation + side * 0.20D,
                42 + (int) Math.round(height * 0.45D),
                42 + (int) Math.round(height * 0.68D),
                mix(seed ^ 0x63a91L),
                19.0D * side);
        // Buttress on the side of the trunk opposite the arm.
        SeaStackSample plinth = slicedTowerSample(x, z,
                cx - cos * length * 0.28D * side,
                cz - sin * length * 0.28D * side,
                length * 0.50D, width * 0.66D, rotation - side * 0.36D, height * 0.55D,
                mix(seed ^ 0x28cb1L), TowerProfile.CROOKED, 6);
        // Trunk, arm and buttress masks are ORed together; parts that miss this column are null
        // and drop out in mergeSeaStackSamples.
        return mergeSeaStackSamples(mergeSeaStackSamples(trunk, arm), plinth);
    }

    /**
     * Two crooked pillars along the axis joined by a lower and an upper
     * slanted slab, forming an arch.
     */
    private static SeaStackSample bridgeStackSample(int x, int z,
                                                    double cx, double cz,
                                                    double length, double width,
                                                    double rotation,
                                                    double height,
                                                    long seed,
                                                    boolean broadFeet) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // The legs stand 0.48 of the length on either side of the centre along the axis. The lower
        // slab has a long radius of 0.91 of the length and the upper shelf 0.82, so both reach
        // past the two leg centres.
        double legGap = length * 0.48D;
        // The right leg is taller than the left (0.92 against 0.78 of the height). The legs are
        // turned by small opposite rotations, -0.16 and +0.19 rad.
        SeaStackSample leftLeg = slicedTowerSample(x, z,
                cx - cos * legGap, cz - sin * legGap,
                length * 0.44D, width * 0.72D, rotation - 0.16D, height * 0.78D,
                mix(seed ^ 0x18b51L), TowerProfile.CROOKED, 8);
        SeaStackSample rightLeg = slicedTowerSample(x, z,
                cx + cos * legGap, cz + sin * legGap,
                length * 0.47D, width * 0.76D, rotation + 0.19D, height * 0.92D,
                mix(seed ^ 0x55c73L), TowerProfile.CROOKED, 8);
        // Lower bridge slab, wider for broad bridges.
        SeaStackSample bridge = slantedSlabSample(x, z, cx, cz,
                length * 0.91D, width * (broadFeet ? 0.70D : 0.56D),
                rotation - 0.08D,
                42 + (int) Math.round(height * 0.56D),
                42 + (int) Math.round(height * 0.66D),
                mix(seed ^ 0x6b512dL), 8.0D);
        // Broad bridges also get a continuous slab across the same span.
        SeaStackSample faceConnector = broadFeet
                ? continuousSlantedSlabSample(x, z, cx, cz,
                length * 0.98D, width * 0.62D, rotation - 0.08D,
                42 + (int) Math.round(height * 0.56D),
                42 + (int) Math.round(height * 0.65D), 8.0D)
                : null;
        // Upper shelf above the lower bridge.
        SeaStackSample upperShelf = slantedSlabSample(x, z,
                cx + cos * length * 0.08D, cz + sin * length * 0.08D,
                length * 0.82D, width * 0.50D, rotation + 0.11D,
                42 + (int) Math.round(height * 0.63D),
                42 + (int) Math.round(height * 0.74D),
                mix(seed ^ 0x39a7d1L), -9.0D);
        // The connector is null for narrow bridges; mergeSeaStackSamples passes the other operand
        // through in that case.
        return mergeSeaStackSamples(mergeSeaStackSamples(leftLeg, rightLeg),
                mergeSeaStackSamples(mergeSeaStackSamples(bridge, faceConnector), upperShelf));
    }

    /**
     * A kinked gnarled tower with one slanted branch and a short tip off the
     * branch end.
     */
    private static SeaStackSample crookedBranchSample(int x, int z,
                                                      double cx, double cz,
                                                      double length, double width,
                                                      double rotation,
                                                      double height,
                                                      long seed) {
        // Branch side, -1 or +1, drawn from the seed. Trunk and branch sit on opposite halves
        // along the axis.
        double side = unitDouble(mix(seed ^ 0x4bd211L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // The trunk centre is moved 0.22 of the length away from the branch side. The branch
        // centre goes 0.35 toward it, the buttress 0.30 and the tip 0.78, so the parts step
        // outward from the trunk. The tip's bottom bound gets one extra block.
        SeaStackSample trunk = slicedTowerSample(x, z,
                cx - cos * length * 0.22D * side, cz - sin * length * 0.22D * side,
                length * 0.56D, width * 0.78D, rotation, height * 0.88D, seed,
                TowerProfile.CROOKED, 9);
        // The branch rises with 11 × side, so it climbs outward whichever side is chosen. Its base
        // bounds are 42 + 0.43 × height to 42 + 0.62 × height.
        SeaStackSample branch = slantedSlabSample(x, z,
                cx + cos * length * 0.35D * side, cz + sin * length * 0.35D * side,
                length * 0.64D, width * 0.62D, rotation + side * 0.18D,
                42 + (int) Math.round(height * 0.43D),
                42 + (int) Math.round(height * 0.62D),
                mix(seed ^ 0x61a29L), 11.0D * side);
        // Gnarl tip: a short kinked stub off the branch end.
        SeaStackSample gnarl = slantedSlabSample(x, z,
                cx + cos * length * 0.78D * side, cz + sin * length * 0.78D * side,
                length * 0.28D, width * 0.44D, rotation + side * 0.32D,
                42 + (int) Math.round(height * 0.54D) + 1,
                42 + (int) Math.round(height * 0.72D),
                mix(seed ^ 0x39c7d1L), 7.0D * side);
        // Low buttress under the branch.
        SeaStackSample plinth = slicedTowerSample(x, z,
                cx + cos * length * 0.30D * side, cz + sin * length * 0.30D * side,
                length * 0.26D, width * 0.48D, rotation - side * 0.12D,
                height * 0.46D, mix(seed ^ 0x72bd31L), TowerProfile.SLAB, 5);
        return mergeSeaStackSamples(mergeSeaStackSamples(trunk, plinth),
                mergeSeaStackSamples(branch, gnarl));
    }

    /**
     * A low rounded base with a slanted fin leaning off one side.
     */
    private static SeaStackSample tableStackSample(int x, int z,
                                                   double cx, double cz,
                                                   double length, double width,
                                                   double rotation,
                                                   double height,
                                                   long seed) {
        // The base boulder is only 0.42 of the height tall; the leaning slab carries the shape up
        // to 0.64.
        SeaStackSample base = boulderSample(x, z, cx, cz, length, width,
                rotation, height * 0.42D, seed);
        // Slanted slab leaning off the base, so it is not a plain cap.
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // This salted seed serves both the tilt draw and the slab's footprint noise.
        long fostHash = mix(seed ^ 0x35e91L);
        // Tilt, -1 or +1, flips which end of the long axis the slab shifts toward, the direction
        // of its turn and the sign of its rise.
        double tilt = unitDouble(mix(fostHash ^ 0x4f2a91L)) < 0.5D ? -1.0D : 1.0D;
        // The bottom bound of 24 lies below the floor. With rise 9, slant plus undercut add at
        // most about 12 + 5 inside the footprint, and 24 + 17 is still under 42.
        // slantedSlabSample's clamp therefore grounds this slab at Y 42 everywhere, while its top
        // follows 42 + 0.64 × height.
        SeaStackSample mass = slantedSlabSample(x, z,
                cx + cos * length * 0.24D * tilt + sin * width * 0.12D,
                cz + sin * length * 0.24D * tilt - cos * width * 0.12D,
                length * 0.58D, width * 0.62D, rotation + tilt * 0.31D,
                24,
                42 + (int) Math.round(height * 0.64D),
                fostHash, 9.0D * tilt);
        return mergeSeaStackSamples(base, mass);
    }

    /**
     * Asymmetric rounded boulder: an elliptical footprint whose outline is
     * eroded by noise, domed in the middle and sloping up along its long axis.
     */
    private static SeaStackSample boulderSample(int x, int z,
                                                double cx, double cz,
                                                double length, double width,
                                                double rotation,
                                                double height,
                                                long seed) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double dx = x - cx;
        double dz = z - cz;
        // Rotates the offset into the stack's frame: along runs down the long axis, across runs
        // down the short axis.
        double along = dx * cos + dz * sin;
        double across = -dx * sin + dz * cos;
        // The metric is 0 at the centre and 1 on the noise-eroded outline; values above 1 lie
        // outside the footprint.
        double metric = erodedFootprintMetric(x, z, along, across, length, width, seed);
        if (metric > 1.0D) {
            return null;
        }
        // Dome profile. The 0.42 power keeps the top flat near the middle and makes it fall
        // steeply near the rim: metric 0.5 still gives 0.75, while 0.9 gives 0.38.
        double dome = Math.pow(Math.max(0.0D, 1.0D - metric), 0.42D);
        // Tilts the top along the long axis by 0.12 × height per long-axis radius, higher toward
        // positive along.
        double slope = along / Math.max(1.0D, length) * height * 0.12D;
        // Example: height 50 gives a top of 92 at the centre (dome 1) and 58 on the rim (dome 0),
        // before the slope term.
        int top = 42 + (int) Math.round(height * (0.32D + dome * 0.68D) + slope);
        // With a positive height, the dome term (at least 0.32 × height) outweighs the slope
        // (about 0.14 × height at most in size), so only zero or negative heights are dropped
        // here.
        if (top < 42) {
            return null;
        }
        // The boulder is solid from the floor at 42 up to its top, capped at 294 so it stays
        // inside the mask's range.
        return SeaStackSample.span(42, Math.min(294, top));
    }

    /**
     * One landmark rendered as several overlapping boulders merged together
     * rather than one reused ellipse.
     */
    private static SeaStackSample fusedBoulderClusterSample(int x, int z,
                                                            double cx, double cz,
                                                            double length, double width,
                                                            double rotation,
                                                            double height,
                                                            long seed) {
        // Lobe side, -1 or +1. It is shared by the front lobe and the buttress, so both sit and
        // turn on matching sides of the core.
        double side = unitDouble(mix(seed ^ 0x438d21L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // The core boulder uses the full size. The two lobes are smaller and lower, and are turned
        // by side × 0.19 and −side × 0.27 rad.
        SeaStackSample core = boulderSample(x, z, cx, cz, length, width, rotation, height, seed);
        // Front lobe: centred 0.31 of the length along the axis toward the side, 0.78 of the
        // height.
        SeaStackSample frontLobe = boulderSample(x, z,
                cx + cos * length * 0.31D * side,
                cz + sin * length * 0.31D * side,
                length * 0.72D, width * 0.80D, rotation + side * 0.19D,
                height * 0.78D, mix(seed ^ 0x19c7b3L));
        // Buttress: centred 0.29 of the width off the axis along the perpendicular, 0.64 of the
        // height.
        SeaStackSample buttress = boulderSample(x, z,
                cx - sin * width * 0.29D * side,
                cz + cos * width * 0.29D * side,
                length * 0.61D, width * 0.66D, rotation - side * 0.27D,
                height * 0.64D, mix(seed ^ 0x6b31d9L));
        return mergeSeaStackSamples(core, mergeSeaStackSamples(frontLobe, buttress));
    }

    /**
     * Low but planar: a reduced fused rock base under two overlapping slanted
     * shelves.
     */
    private static SeaStackSample lowWideShelfClusterSample(int x, int z,
                                                            double cx, double cz,
                                                            double length, double width,
                                                            double rotation,
                                                            double height,
                                                            long seed) {
        // Shelf side, -1 or +1. It mirrors both shelf offsets and flips both rises.
        double side = unitDouble(mix(seed ^ 0x5b29d1L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // The base is a fused boulder cluster at 0.72 of the height.
        SeaStackSample base = fusedBoulderClusterSample(x, z, cx, cz, length, width,
                rotation, height * 0.72D, seed);
        // The bottom bound of 38 lies below the floor. After slantedSlabSample clamps to 42, the
        // low shelf touches the floor wherever its slant and undercut round to 4 or less. Its top
        // bound is 42 + 0.48 × height.
        SeaStackSample lowShelf = slantedSlabSample(x, z,
                cx + cos * length * 0.12D * side,
                cz + sin * length * 0.12D * side,
                length * 0.80D, width * 0.74D, rotation + side * 0.14D,
                38,
                42 + (int) Math.round(height * 0.48D),
                mix(seed ^ 0x2d71c9L), 7.0D * side);
        // The high shelf is shifted the other way along the axis and 0.08 of the width sideways.
        // Its rise of −8 × side is opposite to the low shelf's, so the two shelves slope against
        // each other.
        SeaStackSample highShelf = slantedSlabSample(x, z,
                cx - cos * length * 0.15D * side - sin * width * 0.08D,
                cz - sin * length * 0.15D * side + cos * width * 0.08D,
                length * 0.68D, width * 0.64D, rotation - side * 0.21D,
                42 + (int) Math.round(height * 0.27D),
                42 + (int) Math.round(height * 0.66D),
                mix(seed ^ 0x74cb31L), -8.0D * side);
        return mergeSeaStackSamples(base, mergeSeaStackSamples(lowShelf, highShelf));
    }

    /**
     * Narrow-top form of shelvedMassSample: no continuous connector is added under the upper
     * shelf.
     */
    private static SeaStackSample shelvedMassSample(int x, int z,
                                                    double cx, double cz,
                                                    double length, double width,
                                                    double rotation,
                                                    double height,
                                                    long seed) {
        return shelvedMassSample(x, z, cx, cz, length, width, rotation, height, seed, false);
    }

    /**
     * Multi-level tower mass: fused base, a tall crooked body, a lower and an
     * upper slanted shelf, and a buttress.
     */
    private static SeaStackSample shelvedMassSample(int x, int z,
                                                    double cx, double cz,
                                                    double length, double width,
                                                    double rotation,
                                                    double height,
                                                    long seed,
                                                    boolean broadUpperShelf) {
        // Side, -1 or +1. It mirrors the offsets of every part except the base, which stays
        // centred.
        double side = unitDouble(mix(seed ^ 0x62a7d1L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Base: fused boulders over 0.86 × 0.94 of the footprint and 0.45 of the height, with
        // their own derived seed.
        SeaStackSample base = fusedBoulderClusterSample(x, z, cx, cz,
                length * 0.86D, width * 0.94D, rotation, height * 0.45D,
                mix(seed ^ 0x71d39bL));
        // Main body: a 9-slice crooked tower at 0.80 of the height, set 0.10 of the length away
        // from the side.
        SeaStackSample tower = slicedTowerSample(x, z,
                cx - cos * length * 0.10D * side,
                cz - sin * length * 0.10D * side,
                length * 0.68D, width * 0.82D, rotation + side * 0.07D,
                height * 0.80D, mix(seed ^ 0x3a95d1L),
                TowerProfile.CROOKED, 9);
        // The lower shelf sits toward the side at 0.24 of the length. Its base bounds are 42 +
        // 0.34 × height to 42 + 0.63 × height; height 100 gives 76 to 105.
        SeaStackSample lowerShelf = slantedSlabSample(x, z,
                cx + cos * length * 0.24D * side,
                cz + sin * length * 0.24D * side,
                length * 0.78D, width * 0.78D, rotation + side * 0.13D,
                42 + (int) Math.round(height * 0.34D),
                42 + (int) Math.round(height * 0.63D),
                mix(seed ^ 0x5c2ab1L), 13.0D * side);
        // The upper shelf sits near the middle, 0.16 of the width sideways. Its bounds are 0.58 to
        // 0.86 of the height, and its rise is opposite to the lower shelf's, so the two slope
        // against each other.
        SeaStackSample upperShelf = slantedSlabSample(x, z,
                cx - cos * length * 0.06D * side - sin * width * 0.16D,
                cz - sin * length * 0.06D * side + cos * width * 0.16D,
                length * (broadUpperShelf ? 0.82D : 0.69D),
                width * (broadUpperShelf ? 0.86D : 0.73D),
                rotation - side * 0.17D,
                42 + (int) Math.round(height * 0.58D),
                42 + (int) Math.round(height * 0.86D),
                mix(seed ^ 0x2e7d91L), -16.0D * side);
        // Broad tops also get a continuous slab under the upper shelf.
        SeaStackSample upperShelfConnector = broadUpperShelf
                ? continuousSlantedSlabSample(x, z,
                cx - cos * length * 0.06D * side - sin * width * 0.16D,
                cz - sin * length * 0.06D * side + cos * width * 0.16D,
                length * 0.82D, width * 0.86D, rotation - side * 0.17D,
                42 + (int) Math.round(height * 0.58D),
                42 + (int) Math.round(height * 0.84D),
                -16.0D * side)
                : null;
        // Low slab buttress 0.39 of the length out toward the side, at 0.58 of the height.
        SeaStackSample buttress = slicedTowerSample(x, z,
                cx + cos * length * 0.39D * side,
                cz + sin * length * 0.39D * side,
                length * 0.43D, width * 0.62D, rotation - side * 0.24D,
                height * 0.58D, mix(seed ^ 0x4bd231L),
                TowerProfile.SLAB, 7);
        return mergeSeaStackSamples(mergeSeaStackSamples(base, tower),
                mergeSeaStackSamples(lowerShelf,
                        mergeSeaStackSamples(mergeSeaStackSamples(upperShelf, upperShelfConnector), buttress)));
    }

    /**
     * A crooked trunk set back from the hook side, then a lower crown, an upper hook and a hook
     * tip stepping farther out and higher along the axis, plus a low slab buttress. Example with
     * peak 100: the three slab tops sit at 104, 121 and 126. Their centres are 0.12, 0.54 and 0.86
     * of the long axis toward the hook.
     */
    private static SeaStackSample hookedCrownComplexSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        // Hook direction, -1 or +1. It mirrors every part along the axis and sets the sign of each
        // rise.
        double direction = unitDouble(mix(pHash ^ 0x27d13L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        // The trunk is set 0.28 of the long axis back from the hook and reaches 0.88 of the peak.
        SeaStackSample trunk = slicedTowerSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.28D * direction,
                pCenterZ - sin * pLongAxis * 0.28D * direction,
                pLongAxis * 0.68D,
                pShortAxis * 0.82D,
                pRotation,
                pPeakHeight * 0.88D,
                mix(pHash ^ 0x4a83c1L),
                TowerProfile.CROOKED,
                9);
        SeaStackSample lowerCrown = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.12D * direction,
                pCenterZ + sin * pLongAxis * 0.12D * direction,
                pLongAxis * 0.76D,
                pShortAxis * 0.74D,
                pRotation + direction * 0.07D,
                42 + (int) Math.round(pPeakHeight * 0.42D),
                42 + (int) Math.round(pPeakHeight * 0.62D),
                mix(pHash ^ 0x35b971L),
                18.0D * direction);
        SeaStackSample upperHook = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.54D * direction - sin * pShortAxis * 0.12D,
                pCenterZ + sin * pLongAxis * 0.54D * direction + cos * pShortAxis * 0.12D,
                pLongAxis * 0.68D,
                pShortAxis * 0.7D,
                pRotation + direction * 0.15D,
                42 + (int) Math.round(pPeakHeight * 0.52D),
                42 + (int) Math.round(pPeakHeight * 0.79D),
                mix(pHash ^ 0x714bc9L),
                14.0D * direction);
        // The tip overhangs farthest, centred 0.86 of the long axis out with 0.4 × 0.5 axes; it is
        // the highest slab.
        SeaStackSample hookTip = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.86D * direction - sin * pShortAxis * 0.18D,
                pCenterZ + sin * pLongAxis * 0.86D * direction + cos * pShortAxis * 0.18D,
                pLongAxis * 0.4D,
                pShortAxis * 0.5D,
                pRotation + direction * 0.26D,
                42 + (int) Math.round(pPeakHeight * 0.64D),
                42 + (int) Math.round(pPeakHeight * 0.84D),
                mix(pHash ^ 0x5dc12bL),
                8.0D * direction);
        // Slab buttress under the crown, 0.35 of the long axis toward the hook, 0.6 of the peak.
        SeaStackSample buttress = slicedTowerSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.35D * direction,
                pCenterZ + sin * pLongAxis * 0.35D * direction,
                pLongAxis * 0.46D,
                pShortAxis * 0.62D,
                pRotation - direction * 0.2D,
                pPeakHeight * 0.6D,
                mix(pHash ^ 0x2e69d1L),
                TowerProfile.SLAB,
                6);
        return mergeSeaStackSamples(
                mergeSeaStackSamples(trunk, buttress),
                mergeSeaStackSamples(lowerCrown, mergeSeaStackSamples(upperHook, hookTip)));
    }

    /**
     * A broad slab mass on a grounded apron, pierced by two arched windows along its axis, then
     * roofed by slanted slabs and a shelved fin. Low fragments near the far ends of the footprint
     * are dropped.
     */
    private static SeaStackSample doubleWindowMassSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        // Main mass: a 9-slice SLAB tower over 0.94 × 0.88 of the footprint at 0.9 of the peak.
        // Outside it the method returns null, so the apron, roofs and fin only apply inside the
        // mass footprint.
        SeaStackSample mass = slicedTowerSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 0.94D,
                pShortAxis * 0.88D,
                pRotation,
                pPeakHeight * 0.9D,
                mix(pHash ^ 0x6a2d31L),
                TowerProfile.SLAB,
                9);
        if (mass == null) {
            return null;
        }
        // The apron top sits two blocks above the mass's first slice: 42 + ceil(0.9 × peak / 9) +
        // 2. Peak 90 gives 53.
        SeaStackSample apron = continuousGroundedApronSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 1.02D,
                pShortAxis * 0.97D,
                pRotation,
                42 + (int) Math.ceil(pPeakHeight * 0.9D / 9.0D) + 2,
                pHash ^ 0x5c7ab31dL);
        mass = mergeSeaStackSamples(mass, apron);
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        // Rotated frame: rotatedX runs along the long axis, rotatedZ across it.
        double localX = pDeltaX - pCenterX;
        double localZ = pDeltaZ - pCenterZ;
        double rotatedX = localX * cos + localZ * sin;
        double rotatedZ = -localX * sin + localZ * cos;
        // Distance across the axis relative to 0.56 of the short axis; the windows only cut where
        // this is at most 1.
        double cross = Math.abs(rotatedZ) / Math.max(1.0D, pShortAxis * 0.56D);
        if (cross <= 1.0D) {
            // Semicircular arch profile: 1 on the axis, falling to 0 at the window's side edge.
            double archCurve = Math.sqrt(Math.max(0.0D, 1.0D - cross * cross));
            double firstDistance = Math.abs(rotatedX + pLongAxis * 0.38D);
            double secondDistance = Math.abs(rotatedX - pLongAxis * 0.34D);
            // Front window: within 0.24 of the long axis around −0.38. It is cut from Y 40, below
            // the stack floor, so it opens at the base. Its top rises with the arch curve from
            // 0.48 of the peak at the sides to 0.70 on the axis.
            if (firstDistance <= pLongAxis * 0.24D) {
                int openingTop = 42
                        + (int) Math.round(pPeakHeight * (0.48D + archCurve * 0.22D));
                mass = mass.without(SeaStackSample.span(40, openingTop));
            } else if (secondDistance <= pLongAxis * 0.21D) {
                int openingBottom = 42 + (int) Math.round(pPeakHeight * 0.08D);
                int openingTop = 42
                        + (int) Math.round(pPeakHeight * (0.5D + archCurve * 0.2D));
                mass = mass.without(SeaStackSample.span(openingBottom, openingTop));
            }
        }
        // Drops runs of up to 6 blocks that start at or above 42 + 0.54 × peak with a gap beneath,
        // removing thin fragments left hanging after the windows were cut.
        mass = removeShortDetachedIntervals(mass,
                42 + (int) Math.round(pPeakHeight * 0.54D), 6);
        // The left roof and its continuous connector share a centre 0.3 of the length behind the
        // middle. The connector's smooth footprint fills the core under the roof without the
        // eroded outline's noise.
        double roofLeftCenterX = pCenterX - cos * pLongAxis * 0.3D;
        double roofLeftCenterZ = pCenterZ - sin * pLongAxis * 0.3D;
        SeaStackSample roofLeft = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                roofLeftCenterX,
                roofLeftCenterZ,
                pLongAxis * 0.58D,
                pShortAxis * 0.94D,
                pRotation - 0.12D,
                42 + (int) Math.round(pPeakHeight * 0.69D),
                42 + (int) Math.round(pPeakHeight * 0.84D),
                mix(pHash ^ 0x41c7d9L),
                15.0D);
        SeaStackSample roofConnector = continuousSlantedSlabSample(
                pDeltaX,
                pDeltaZ,
                roofLeftCenterX,
                roofLeftCenterZ,
                pLongAxis * 0.56D,
                pShortAxis * 0.88D,
                pRotation - 0.12D,
                42 + (int) Math.round(pPeakHeight * 0.68D),
                42 + (int) Math.round(pPeakHeight * 0.82D),
                15.0D);
        // The right roof sits 0.34 of the length ahead and slopes the other way, with rise −18.
        SeaStackSample roofRight = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.34D,
                pCenterZ + sin * pLongAxis * 0.34D,
                pLongAxis * 0.56D,
                pShortAxis * 0.88D,
                pRotation + 0.14D,
                42 + (int) Math.round(pPeakHeight * 0.65D),
                42 + (int) Math.round(pPeakHeight * 0.81D),
                mix(pHash ^ 0x26ba51L),
                -18.0D);
        // A shelved mass, offset back and sideways, forms a fin over the left end.
        SeaStackSample brokenFin = shelvedMassSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.34D + sin * pShortAxis * 0.12D,
                pCenterZ - sin * pLongAxis * 0.34D - cos * pShortAxis * 0.12D,
                pLongAxis * 0.52D,
                pShortAxis * 0.58D,
                pRotation + 0.22D,
                pPeakHeight * 0.82D,
                mix(pHash ^ 0x783ab1L));
        SeaStackSample result = mergeSeaStackSamples(
                mass,
                mergeSeaStackSamples(
                        mergeSeaStackSamples(
                                mergeSeaStackSamples(roofLeft, roofConnector),
                                roofRight),
                        brokenFin));
        // Height at which a floor-standing column must still be solid to count as joined to the
        // mass above.
        int firstSliceJoinY = 42 + (int) Math.ceil(pPeakHeight * 0.14D);
        // Highest top that a low edge remnant may have.
        int lowEdgeCapY = 42 + (int) Math.ceil(pPeakHeight * 0.22D);
        // Smooth footprint at 0.9 × 0.78 of the axes; columns whose metric exceeds 1 lie outside
        // this inner shape.
        double detachedEdgeMetric = continuousFootprintMetric(rotatedX, rotatedZ, pLongAxis * 0.9D,
                pShortAxis * 0.78D);
        // Drop low, isolated remnants at the far ends of the footprint.
        boolean lowExtremeEdgeRemnant = result != null
                && result.solidAt(42)
                && result.surfaceY() <= lowEdgeCapY
                && detachedEdgeMetric > 1.0D
                && (rotatedX < -pLongAxis * 0.86D
                || rotatedX > pLongAxis * 0.82D && rotatedZ < -pShortAxis * 0.68D);
        if (lowExtremeEdgeRemnant) {
            return null;
        }
        // Also drops columns on the rear part, beyond −0.30 of the long axis and outside the inner
        // shape, that are solid at the floor but open at firstSliceJoinY. These are floor stubs
        // with a gap above them.
        if (result != null
                && result.solidAt(42)
                && !result.solidAt(firstSliceJoinY)
                && rotatedX < -pLongAxis * 0.30D
                && detachedEdgeMetric > 1.0D) {
            return null;
        }
        return result;
    }

    /**
     * A broad bridge shifted back along the axis, a broad cantilever crown 0.63 of the length
     * ahead and off to one side, and a shelved backplate behind the bridge, all merged into one
     * complex.
     */
    private static SeaStackSample fusedBridgeComplexSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        SeaStackSample bridge = bridgeStackSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.14D,
                pCenterZ - sin * pLongAxis * 0.14D,
                pLongAxis * 0.88D,
                pShortAxis * 0.94D,
                pRotation - 0.05D,
                pPeakHeight * 0.92D,
                mix(pHash ^ 0x283fd1L),
                true);
        SeaStackSample crown = cantileverStackSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.63D - sin * pShortAxis * 0.16D,
                pCenterZ + sin * pLongAxis * 0.63D + cos * pShortAxis * 0.16D,
                pLongAxis * 0.56D,
                pShortAxis * 0.72D,
                pRotation + 0.24D,
                pPeakHeight * 0.72D,
                mix(pHash ^ 0x6d15b9L),
                true);
        SeaStackSample backplate = shelvedMassSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.22D + sin * pShortAxis * 0.24D,
                pCenterZ - sin * pLongAxis * 0.22D - cos * pShortAxis * 0.24D,
                pLongAxis * 0.66D,
                pShortAxis * 0.76D,
                pRotation - 0.18D,
                pPeakHeight * 0.90D,
                mix(pHash ^ 0x3b92e1L));
        return mergeSeaStackSamples(mergeSeaStackSamples(bridge, crown), backplate);
    }

    /**
     * A leaning blade with a smaller companion blade and slab buttress behind it, a table-shaped
     * shelf ahead, an upper connecting slab, and an arched opening through the middle down to the
     * floor.
     */
    private static SeaStackSample leaningBladeComplexSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        // The main blade uses 11 slices at 0.94 of the peak.
        SeaStackSample blade = leaningBladeSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 0.82D,
                pShortAxis * 0.82D,
                pRotation,
                pPeakHeight * 0.94D,
                mix(pHash ^ 0x52a9d1L),
                11);
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        // The companion centre lies half the long axis behind the middle and 0.16 of the short
        // axis to one side; the companion blade and its buttress share it.
        double companionCenterX = pCenterX - cos * pLongAxis * 0.50D - sin * pShortAxis * 0.16D;
        double companionCenterZ = pCenterZ - sin * pLongAxis * 0.50D + cos * pShortAxis * 0.16D;
        SeaStackSample companion = leaningBladeSample(
                pDeltaX,
                pDeltaZ,
                companionCenterX,
                companionCenterZ,
                pLongAxis * 0.56D,
                pShortAxis * 0.72D,
                pRotation - 0.31D,
                pPeakHeight * 0.64D,
                mix(pHash ^ 0x19c7b3L),
                8);
        // Bottom of the blade's top slice. leaningBladeSample starts slice 10 of 11 at 42 +
        // floor(height × 10 / 11), with height 0.94 × peak. Removing single-block runs from there
        // trims one-block pieces of the slanted top that have air beneath them.
        int bladeCrownBottom = 42
                + (int) Math.floor(pPeakHeight * 0.94D * 10.0D / 11.0D);
        blade = removeShortDetachedIntervals(blade, bladeCrownBottom, 1);
        // The buttress's bottom bound of 38 lies below the floor, so it reaches the floor wherever
        // its slant and undercut are small. Its top bound is 42 + 0.47 × peak.
        SeaStackSample companionButtress = continuousSlantedSlabSample(
                pDeltaX,
                pDeltaZ,
                companionCenterX,
                companionCenterZ,
                pLongAxis * 0.59D,
                pShortAxis * 0.68D,
                pRotation - 0.31D,
                38,
                42 + (int) Math.round(pPeakHeight * 0.47D),
                7.0D);
        // Table-shaped shelf 0.42 of the long axis ahead, 0.52 of the peak.
        SeaStackSample lowShelf = tableStackSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.42D,
                pCenterZ + sin * pLongAxis * 0.42D,
                pLongAxis * 0.62D,
                pShortAxis * 0.80D,
                pRotation + 0.17D,
                pPeakHeight * 0.52D,
                mix(pHash ^ 0x7482d1L));
        // Upper connector spanning the middle between 0.50 and 0.79 of the peak, sloping down
        // forward with rise −13.
        SeaStackSample upperConnector = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.10D + sin * pShortAxis * 0.10D,
                pCenterZ - sin * pLongAxis * 0.10D - cos * pShortAxis * 0.10D,
                pLongAxis * 0.78D,
                pShortAxis * 0.72D,
                pRotation - 0.11D,
                42 + (int) Math.round(pPeakHeight * 0.50D),
                42 + (int) Math.round(pPeakHeight * 0.79D),
                mix(pHash ^ 0x43bd21L),
                -13.0D);
        SeaStackSample mass = mergeSeaStackSamples(
                mergeSeaStackSamples(blade, mergeSeaStackSamples(companion, companionButtress)),
                mergeSeaStackSamples(lowShelf, upperConnector));
        // Every part missed this column.
        if (mass == null) {
            return null;
        }
        double localX = pDeltaX - pCenterX;
        double localZ = pDeltaZ - pCenterZ;
        double rotatedX = localX * cos + localZ * sin;
        double rotatedZ = -localX * sin + localZ * cos;
        // The opening's half-width across the axis is 0.36 of the short axis.
        double openingHalfWidth = pShortAxis * 0.36D;
        // The opening box runs along the axis from −0.24 to +0.30 of the long axis.
        if (rotatedX >= -pLongAxis * 0.24D
                && rotatedX <= pLongAxis * 0.30D
                && Math.abs(rotatedZ) <= openingHalfWidth) {
            double cross = Math.abs(rotatedZ) / openingHalfWidth;
            double archCurve = Math.sqrt(Math.max(0.0D, 1.0D - cross * cross));
            // The arch top runs from 0.43 of the peak at the side edges to 0.61 on the axis. The
            // cut starts at Y 40, so the opening reaches the floor. Example with peak 100: 85 at
            // the edge, 103 at the centre.
            int openingTop = 42
                    + (int) Math.round(pPeakHeight * (0.43D + archCurve * 0.18D));
            mass = mass.without(SeaStackSample.span(
                    40,
                    openingTop));
        }
        // The opening can empty the column; an empty result becomes null, as in the other
        // builders.
        return mass.isEmpty() ? null : mass;
    }

    // Picks one of seven major stack shapes; the split, cantilever, branch and table shapes get an extra shoulder.
    static SeaStackSample majorStackArchetypeSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash,
            int pArchetype) {
        // floorMod keeps any index, negative ones included, in 0 to 6; for example −1 selects the
        // table shape.
        int archetype = Math.floorMod(pArchetype, 7);
        SeaStackSample sample = switch (archetype) {
            case 0 -> archedMassSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, true);
            case 1 -> archedMassSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, false);
            case 2 -> splitStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, true);
            case 3 -> cantileverStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, false);
            case 4 -> bridgeStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, false);
            case 5 -> crookedBranchSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash);
            default -> tableStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash);
        };
        SeaStackSample mass = sample;
        // These four shapes gain a shelved shoulder at 0.88 of the peak. It is set 0.15 of the
        // length along the axis in a seeded direction and 0.20 of the width sideways.
        if (archetype == 2 || archetype == 3 || archetype == 5 || archetype == 6) {
            double direction = unitDouble(mix(pHash ^ 0x6c31d9L)) < 0.5D ? -1.0D : 1.0D;
            double cos = Math.cos(pRotation);
            double sin = Math.sin(pRotation);
            SeaStackSample shoulder = shelvedMassSample(
                    pDeltaX,
                    pDeltaZ,
                    pCenterX + cos * pLongAxis * 0.15D * direction - sin * pShortAxis * 0.20D,
                    pCenterZ + sin * pLongAxis * 0.15D * direction + cos * pShortAxis * 0.20D,
                    pLongAxis * 0.72D,
                    pShortAxis * 0.82D,
                    pRotation + direction * 0.16D,
                    pPeakHeight * 0.88D,
                    mix(pHash ^ 0x24bd71L));
            mass = mergeSeaStackSamples(mass, shoulder);
        }
        return mass;
    }

    /**
     * A slab mass on a wider apron with a tunnel along its long axis. A water arch cuts from Y 40
     * so the tunnel opens at the floor; a dry arch leaves a floor at 0.17 of the peak. Abutment
     * walls then line the tunnel sides and a crown beam spans above it.
     */
    private static SeaStackSample archedMassSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash,
            boolean pWaterArch) {
        // Full-footprint SLAB tower. If it misses the column, the method returns null, so the
        // apron alone is never produced here.
        SeaStackSample mass = slicedTowerSample(
                pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                pRotation, pPeakHeight, pHash, TowerProfile.SLAB, 9);
        if (mass == null) {
            return null;
        }
        // The apron reaches 1.12 × 1.10 of the axes, with a top about one slice above the floor:
        // 42 + ceil(peak / 9) + 2. Peak 72 gives 52.
        SeaStackSample apron = groundedApronSample(
                pDeltaX, pDeltaZ, pCenterX, pCenterZ,
                pLongAxis * 1.12D, pShortAxis * 1.10D, pRotation,
                42 + (int) Math.ceil(pPeakHeight / 9.0D) + 2,
                pHash ^ 0x632be59bd9b4e019L);
        mass = mergeSeaStackSamples(mass, apron);
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        double localX = pDeltaX - pCenterX;
        double localZ = pDeltaZ - pCenterZ;
        double rotatedX = localX * cos + localZ * sin;
        double rotatedZ = -localX * sin + localZ * cos;
        // Tunnel half-width across the axis: 0.38 of the short axis for water arches, 0.27 for dry
        // ones.
        double tunnelHalfWidth = pShortAxis * (pWaterArch ? 0.38D : 0.27D);
        // The 1.18 length bound reaches past the slab tower's outline (at most 1.14 of the long
        // axis), so the tunnel runs through the mass from end to end.
        if (Math.abs(rotatedX) <= pLongAxis * 1.18D && Math.abs(rotatedZ) <= tunnelHalfWidth) {
            double cross = Math.abs(rotatedZ) / tunnelHalfWidth;
            double archCurve = Math.sqrt(Math.max(0.0D, 1.0D - cross * cross));
            int openingBottom = pWaterArch
                    ? 40
                    : 42 + (int) Math.round(pPeakHeight * 0.17D);
            // Example water arch with peak 100: the cut spans Y 40 to 112 on the axis and 40 to 82
            // at the tunnel side.
            int openingTop = 42 + (int) Math.round(
                    pPeakHeight * (pWaterArch ? 0.40D : 0.42D)
                            + pPeakHeight * (pWaterArch ? 0.30D : 0.23D) * archCurve);
            mass = mass.without(SeaStackSample.span(openingBottom, openingTop));
        }
        double abutmentDistance = Math.abs(rotatedZ) / tunnelHalfWidth;
        // The abutment band, from 0.84 to 1.30 of the half-width, refills the tunnel's outer edge
        // and the rock just beyond it. It runs from the floor up to 0.52 (water) or 0.62 (dry) of
        // the peak, which narrows the lower tunnel.
        if (Math.abs(rotatedX) <= pLongAxis * 1.12D && abutmentDistance >= 0.84D && abutmentDistance <= 1.30D) {
            int abutmentTop = 42
                    + (int) Math.round(pPeakHeight * (pWaterArch ? 0.52D : 0.62D));
            mass = mass.merge(SeaStackSample.span(
                    42,
                    abutmentTop));
        }
        // The crown beam starts at 0.48 (water) or 0.56 (dry) of the peak. Where its footprint
        // covers the tunnel, the opening ends at the beam bottom instead of the arch curve: a
        // water arch with peak 100 keeps Y 40 to 89 open on the axis.
        int beamBottom = 42
                + (int) Math.round(pPeakHeight * (pWaterArch ? 0.48D : 0.56D));
        int beamTop = 42
                + (int) Math.round(pPeakHeight * (pWaterArch ? 0.72D : 0.67D));
        SeaStackSample crownBeam = elevatedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 1.01D,
                pShortAxis * 0.96D,
                pRotation,
                beamBottom,
                beamTop,
                pHash ^ 0x71db3L);
        mass = mergeSeaStackSamples(mass, crownBeam);
        return mass != null && !mass.isEmpty() ? mass : null;
    }

    /**
     * Same value as the fixed outer limit of authored terrain: naturalTerrainColumn returns null
     * beyond radius 850 unless a stack is present.
     */
    public static final int INFLUENCE_RADIUS = 850;
    public static final int BIOME_RADIUS = 850;
    /**
     * Starting coastline radius before angular waves, noise, the eastern shoulder and cove cuts;
     * coastlineRadius then keeps the result within 278 to 390.
     */
    private static final double ISLAND_BASE_RADIUS = 290.0;

    /**
     * The simple beachSpawn overload puts the spawn one block above this, at Y 66.
     */
    public static final int BEACH_PLATFORM_SURFACE_Y = 65;

    public static final int HELHEIMS_GATE_INNER_RADIUS = 330;

    /**
     * Stored with each new piece and encoded in the markers. It must stay within 0 to 255, because
     * the marker carries eight version bits and generationReadinessMarkerStates rejects anything
     * else.
     */
    public static final int GENERATION_VERSION = 5;

    private static final int SEA_STACK_FLOOR_Y = 42;
    /**
     * Y of bit 0 in a SeaStackSample; the four words then cover Y 40 to 295.
     */
    private static final int SEA_STACK_MASK_BASE_Y = 40;
    /**
     * Cell sizes of the jittered placement grids, one per StackScale. Each cell yields at most one
     * candidate, so smaller cells give denser, smaller stacks.
     */
    private static final int HERO_STACK_CELL_SIZE = 245;
    private static final int MAJOR_STACK_CELL_SIZE = 108;
    private static final int MINOR_STACK_CELL_SIZE = 38;
    private static final int REEF_CELL_SIZE = 32;
    /**
     * Largest hero dimension that stackPlacementCandidateForCell can roll: 115 + 1 × 115.
     */
    static final double MAX_AUTHORED_STACK_DIMENSION = 230.0;
    /**
     * X offset from the centre used by the simple beach spawn and as the first offset tried by
     * resolveRestingSite. It is also the preferred point when resting candidates are ordered.
     */
    public static final int BEACH_SPAWN_OFFSET_X = 300;

    /**
     * How far a stack footprint may reach inside the coastline. It is also the depth inside the
     * coast beyond which naturalTerrainColumn no longer samples stacks.
     */
    private static final double COASTAL_STACK_OVERLAP_DEPTH = 20.0;
    /**
     * Stacks at or above this maximum dimension count as large and go through the greedy
     * separation pass; it equals the smallest MAJOR size.
     */
    private static final double SILHOUETTE_STACK_DIMENSION = 68.0;
    /**
     * Accepted large stacks at or above this size remove small stacks that would sit over their
     * core.
     */
    private static final double PROTECTED_STACK_DIMENSION = 90.0;
    /**
     * Least allowed ratio of centre distance to the sum of two large stacks' footprint radii.
     */
    private static final double LARGE_STACK_MINIMUM_SEPARATION = 0.72;
    /**
     * Fraction of a protected stack's footprint radius that a small stack's footprint must stay
     * out of.
     */
    private static final double SMALL_STACK_CORE_CLEARANCE = 0.62;
    /**
     * Edge length of the square buckets in SeaStackField's index; a placement wider than a bucket
     * is filed in several.
     */
    private static final int SEA_STACK_QUERY_BUCKET_SIZE = 128;
    /**
     * Most seeds whose stack fields are kept at once; a new seed beyond that evicts the oldest one
     * stored.
     */
    private static final int SEA_STACK_FIELD_CACHE_LIMIT = 8;

    /**
     * Most resting sites kept at once; at the limit one existing entry is removed before a new one
     * is added.
     */
    private static final int RESTING_SITE_CACHE_LIMIT = 256;
    private static final int RESTING_SITE_MINIMUM_RADIUS = 300;
    private static final int RESTING_SITE_MAXIMUM_RADIUS = 385;
    private static final int RESTING_SITE_RADIUS_STEP = 5;
    private static final int RESTING_SITE_MAXIMUM_ANGLE_STEP = 12;
    private static final double RESTING_SITE_ANGLE_STEP = 0.05;
    private static final double SLEEPING_TERRAIN_TOLERANCE = 0.25;
    /**
     * Mean width of the shoal shelf beyond the coast; underwaterShelfWidth adds up to ±8 blocks of
     * noise.
     */
    private static final double UNDERWATER_SHELF_WIDTH = 48.0;
    /**
     * Width of the rim band in which oceanClearingBlendAt ramps from 0 to 1. The ramp ends at
     * radius 850, so it starts at 796.
     */
    private static final double OCEAN_CLEARING_FEATHER_WIDTH = 54.0;
    /**
     * Blend above which outer ocean columns over native land begin easing toward the existing
     * surface.
     */
    private static final double LAND_TRANSITION_START = 0.18;
    /**
     * usesNativeLandMaterialAt keeps native blocks from a blend of 0.42, shifted by up to ±0.16 of
     * noise.
     */
    private static final double NATIVE_MATERIAL_BLEND_CENTER = 0.42;
    private static final double NATIVE_MATERIAL_BLEND_NOISE = 0.16;
    /**
     * preservesNativeLandColumnAt skips a column entirely from a blend of 0.945, shifted by up to
     * ±0.025.
     */
    private static final double NATIVE_COLUMN_PRESERVE_CENTER = 0.945;
    private static final double NATIVE_COLUMN_PRESERVE_NOISE = 0.025;
    /**
     * Least depth below the new surface of a water-holding column that placement rewrites.
     */
    private static final int SEA_BED_SEAL_DEPTH = 14;
    /**
     * Width of the rising rock toe between the beach's inner edge and the mountain.
     */
    private static final double MOUNTAIN_TOE_WIDTH = 18.0;
    /**
     * Top Y of the crater lava. Caldera floors lie at 240 to 248, so the lava is 4 to 12 blocks
     * deep.
     */
    static final int CRATER_LAVA_TOP = 252;

    private static final double TWO_PI = Math.PI * 2.0;

    /**
     * Marker layout: 4 magic blocks, then 8 version bits with the least significant first, 12
     * blocks in all.
     */
    private static final int GENERATION_MARKER_VERSION_BITS = 8;
    private static final int GENERATION_MARKER_MAGIC_LENGTH = 4;
    private static final int GENERATION_MARKER_LENGTH = 12;
    /**
     * Tag keys written by method_14943 and read back by the tag constructor.
     */
    private static final String CENTER_X_TAG = "CenterX";
    private static final String CENTER_Z_TAG = "CenterZ";
    private static final String SHAPE_SEED_TAG = "ShapeSeed";
    private static final String GENERATION_VERSION_TAG = "GenerationVersion";

    // Both caches are copy-on-write: readers see immutable snapshots, writers hold the lock.
    private static final Object SEA_STACK_FIELD_CACHE_LOCK = new Object();
    private static final Object RESTING_SITE_CACHE_LOCK = new Object();
    /**
     * The map is replaced as a whole under the lock and read without it; volatile makes each newly
     * published map visible to other threads.
     */
    private static volatile Map<Long, SeaStackField> seaStackFieldCache = Map.of();
    /**
     * Number of field builds; written and read only under SEA_STACK_FIELD_CACHE_LOCK.
     */
    private static long seaStackFieldBuildCount;
    // Candidate offsets ordered by closeness to the minimum radius, then to the +X beach spawn.
    private static final List<RestingCandidate> RESTING_SITE_CANDIDATES = createRestingSiteCandidates();
    /**
     * Resting-site cache, published the same way as the stack field cache.
     */
    private static volatile Map<RestingSiteKey, RestingSite> restingSiteCache = Map.of();

    /** Per-column variation of strata and veins, sampled once for the whole column. */
    private record RockColumnPalette(double macro, double vein, double strataPhase) {}

    /**
     * World X of the island centre. Placement subtracts it to get the offsets that every terrain
     * function takes.
     */
    private final int centerX;

    private final int centerZ;

        /**
         * Reports the topmost visible state of one world column and its height. Lava is reported
         * over a caldera and water over columns that hold water; otherwise it is the authored top
         * block. fluidDepth is how far the fluid surface sits above the solid top, and null means
         * the column is outside the authored area.
         */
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

                // Both heights are capped one below the build limit so they name real block
                // positions.
                int sourceY = Math.min(column.surfaceY(), pMaxBuildHeight - 1);
                int lavaY = Math.min(CRATER_LAVA_TOP, pMaxBuildHeight - 1);
                // Lava shows only when the lava top is above the floor. Example: floor 244 with
                // build height 320 gives lava at 252, depth 8.
                if (column.lava() && lavaY > sourceY) {
                        return new CartographySurface(class_2246.field_10164.method_9564(), lavaY, lavaY - sourceY);
                }

                int waterY = Math.min(waterSurfaceY(pSeaLevel), pMaxBuildHeight - 1);
                // Uses the same kind test as placement's ownsWaterColumn: a shoal, ocean floor,
                // beach or stack column below the water surface shows water.
                if (sourceY < waterY
                                && (column.clearsToWater()
                                || column.kind() == SurfaceKind.BEACH
                                || column.kind() == SurfaceKind.SEA_STACK)) {
                        return new CartographySurface(class_2246.field_10382.method_9564(), waterY, waterY - sourceY);
                }

                // The palette comes from world coordinates, as it does in placement.
                RockColumnPalette rockPalette = rockColumnPaletteAt(pWorldX, pWorldZ, pShapeSeed);
                return new CartographySurface(
                                blockFor(column, rockPalette, pWorldX, sourceY, pWorldZ, sourceY, pShapeSeed),
                                sourceY,
                                0);
        }

	/**
	 * These predicates classify the final column, including resting-site reshaping, at an offset;
	 * each is false where no column exists.
	 */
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

	/**
	 * The authored block at an offset and height, taken from the column alone, without the
	 * blending into the existing world that placement does. Above the surface it gives lava up to
	 * CRATER_LAVA_TOP on lava columns and air everywhere else, water included.
	 */
	static class_2680 authoredVolcanoBlockStateAt(int pDeltaX, int pY, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
		TerrainColumn column = terrainColumnAt(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
		if (column == null) {
			return class_2246.field_10124.method_9564();
		}
		if (pY > column.surfaceY()) {
			return column.lava() && pY <= CRATER_LAVA_TOP ? class_2246.field_10164.method_9564() : class_2246.field_10124.method_9564();
		}
		// Holes carved inside a sea stack column hold water up to the water surface and air above
		// it, matching what generation places there.
		if (column.seaStack() != null && !column.seaStack().solidAt(pY)) {
			// Uses a fixed sea level of 63, so water stands up to Y 62 rather than at the
			// generator's level.
			return pY <= waterSurfaceY(63) ? class_2246.field_10382.method_9564() : class_2246.field_10124.method_9564();
		}

		// The palette here comes from offsets, not world coordinates.
		return blockFor(column, rockColumnPaletteAt(pDeltaX, pDeltaZ, pShapeSeed), pDeltaX, pY, pDeltaZ, column.surfaceY(), pShapeSeed);
	}

	/**
	 * Picks one block from the column kind and the depth below the surface. Each kind has a thin
	 * top layer chosen by its own noise patch, and everything deeper falls through to the strata
	 * palette. Kinds are exclusive, so at most one layer rule applies.
	 */
	private static class_2680 blockFor(
			TerrainColumn pColumn,
			RockColumnPalette pRockPalette,
			int pX,
			int pY,
			int pZ,
			int pSurfaceY,
			long pShapeSeed) {
		int depthBelowSurface = pSurfaceY - pY;
		// Beaches get four layers (depths 0 to 3): a noise-chosen top, then field_23869.
		if (pColumn.kind() == SurfaceKind.BEACH && depthBelowSurface <= 3) {
			if (depthBelowSurface == 0) {
				return beachSurfaceStateAt(pX, pZ, pShapeSeed);
			}
			return class_2246.field_23869.method_9564();
		}

		// Shoals: the top three blocks use field_22091 where the scale-28 noise reaches 0.10,
		// field_23869 elsewhere.
		if (pColumn.kind() == SurfaceKind.SHOAL && depthBelowSurface <= 2) {
			double shelfPatch = coherentNoise(pX, pZ, pShapeSeed ^ 0x4A891L, 28.0);
			return shelfPatch >= 0.10 ? class_2246.field_22091.method_9564() : class_2246.field_23869.method_9564();
		}

		// Ocean floor: the top three blocks use field_28888 where the scale-37 noise reaches 0.18.
		if (pColumn.kind() == SurfaceKind.OCEAN_FLOOR && depthBelowSurface <= 2) {
			double seaBedPatch = coherentNoise(pX, pZ, pShapeSeed ^ 0x6C2B19L, 37.0);
			return seaBedPatch >= 0.18 ? class_2246.field_28888.method_9564() : class_2246.field_22091.method_9564();
		}

		// Fissures: the top three blocks follow a fine scale-17 patch at threshold 0.05.
		if (pColumn.kind() == SurfaceKind.FISSURE && depthBelowSurface <= 2) {
			double cooledFlow = coherentNoise(pX, pZ, pShapeSeed ^ 0x6E2C19L, 17.0);
			return cooledFlow >= 0.05 ? class_2246.field_28888.method_9564() : class_2246.field_23869.method_9564();
		}
		// Gullies: the threshold of −0.12 favours field_29031 over field_22091 in the top three
		// blocks.
		if (pColumn.kind() == SurfaceKind.GULLY && depthBelowSurface <= 2) {
			double talusPatch = coherentNoise(pX, pZ, pShapeSeed ^ 0x7C4D3L, 19.0);
			return talusPatch >= -0.12 ? class_2246.field_29031.method_9564() : class_2246.field_22091.method_9564();
		}
		// Ridges and stacks get two blocks (depths 0 and 1) of field_22091.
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

	/**
	 * Blends two noise scales at 80 : 20 and picks field_22091 where the blend reaches 0.46,
	 * field_23869 elsewhere.
	 */
	static class_2680 beachSurfaceStateAt(int pWorldX, int pWorldZ, long pShapeSeed) {
		double darkPatch = coherentNoise(pWorldX, pWorldZ, pShapeSeed ^ 0x2AD17L, 34.0) * 0.80
				+ coherentNoise(pWorldX, pWorldZ, pShapeSeed ^ 0x44BC91L, 14.0) * 0.20;
		return darkPatch >= 0.46 ? class_2246.field_22091.method_9564() : class_2246.field_23869.method_9564();
	}

	static int rockMaterialAt(int pX, int pY, int pZ, long pShapeSeed) {
		return rockMaterialAt(rockColumnPaletteAt(pX, pZ, pShapeSeed), pY);
	}

	/**
	 * The three noises depend only on X and Z, so the palette is built once per column and reused
	 * for every Y in it.
	 */
	private static RockColumnPalette rockColumnPaletteAt(int pX, int pZ, long pShapeSeed) {
		double macro = coherentNoise(pX, pZ, pShapeSeed ^ 0x173AC9L, 42.0);
		double vein = coherentNoise(pX, pZ, pShapeSeed ^ 0x5D119L, 16.0);
		double strataPhase = coherentNoise(pX, pZ, pShapeSeed ^ 0x91CA5L, 31.0) * 3.2;
		return new RockColumnPalette(macro, vein, strataPhase);
	}

	/**
	 * Material codes: 0 default, 1 above 0.34, 3 at or below −0.43 up to Y 190, and 2 below Y 27 +
	 * 10 × macro (somewhere from 17 to 37) regardless of the blend. The sine term bands the
	 * material with height. Example: macro 0.5, vein 0.2 and strata 0 give 0.36, so code 1 from Y
	 * 32 up.
	 */
	private static int rockMaterialAt(RockColumnPalette pPalette, int pY) {
		double strata = Math.sin(pY * 0.17 + pPalette.strataPhase());
		double material = pPalette.macro() * 0.62 + pPalette.vein() * 0.25 + strata * 0.13;
		if (pY < 27 + pPalette.macro() * 10.0) {
			return 2;
		}
		if (material >= 0.34) {
			return 1;
		}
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
	 * Sums three Gaussian dips over angle. Each has a seeded centre in [−π, π), a width of 0.20 to
	 * 0.42 rad and a depth of 12 to 29 blocks. coastlineRadius subtracts the sum, and beachWidth
	 * widens the beach by 0.65 of it, up to 18 blocks.
	 */
	private static double coveCut(double pAngle, long pSeed) {
		double cut = 0.0;
		for (int index = 0; index < 3; index++) {
			long hash = mix(pSeed + index * 7146057691288625177L + 269611L);
			double center = unitDouble(hash) * TWO_PI - Math.PI;
			double width = 0.20 + unitDouble(mix(hash ^ 0x52A71L)) * 0.22;
			double depth = 12.0 + unitDouble(mix(hash ^ 0x7BC19L)) * 17.0;
			// angleDifference wraps across ±π, so a dip near the seam still reaches both sides.
			double delta = angleDifference(pAngle, center) / width;
			cut += depth * Math.exp(-0.50 * delta * delta);
		}
		return cut;
	}

	private static double coherentNoise(int pX, int pZ, long pSeed, double pScale) {
		return valueNoise(pX / pScale, pZ / pScale, pSeed);
	}

	/**
	 * Seeded value noise: the lattice values at (x0, z0), (x0 + 1, z0), (x0, z0 + 1) and (x0 + 1,
	 * z0 + 1) are interpolated bilinearly. The weights come from fade applied to the offsets from
	 * (x0, z0).
	 */
	private static double valueNoise(double pX, double pZ, long pSeed) {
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

	/**
	 * Hashes the seed with each lattice coordinate times a large constant, then maps the hash into
	 * [−1, 1).
	 */
	private static double latticeValue(int pX, int pZ, long pSeed) {
		return unitDouble(mix(pSeed ^ (pX * 341873128712L) ^ (pZ * 132897987541L))) * 2.0 - 1.0;
	}

	/**
	 * Quintic 6t⁵ − 15t⁴ + 10t³: 0 at 0 and 1 at 1, with zero slope and curvature at both ends, so
	 * the noise stays smooth across lattice lines.
	 */
	private static double fade(double pValue) {
		return pValue * pValue * pValue * (pValue * (pValue * 6.0 - 15.0) + 10.0);
	}

	/**
	 * Clamps to [0, 1], then applies the cubic ease 3t² − 2t³. Example: 0.25 gives 0.15625, 0.5
	 * gives 0.5.
	 */
	private static double smoothStep(double pValue) {
		double value = Math.clamp(pValue, 0.0, 1.0);
		return value * value * (3.0 - 2.0 * value);
	}

	private static double lerp(double pStart, double pEnd, double pProgress) {
		return pStart + (pEnd - pStart) * pProgress;
	}

	/**
	 * Seeded angle in [0, 2π); the salt picks an independent phase for each wave.
	 */
	private static double phase(long pSeed, long pSalt) {
		return unitDouble(mix(pSeed ^ pSalt)) * TWO_PI;
	}

	/**
	 * Signed shortest difference, wrapped into [−π, π). Example: 3.0 minus −3.0 gives about −0.28,
	 * going the short way round instead of 6.0.
	 */
	private static double angleDifference(double pFirst, double pSecond) {
		double difference = (pFirst - pSecond + Math.PI) % TWO_PI;
		if (difference < 0.0) {
			difference += TWO_PI;
		}
		return difference - Math.PI;
	}

	/**
	 * Gaussian bump over angle: 1 at the centre, about 0.61 one width away and 0.14 at two widths.
	 */
	private static double angularPeak(double pAngle, double pCenter, double pWidth) {
		double normalized = angleDifference(pAngle, pCenter) / pWidth;
		return Math.exp(-0.50 * normalized * normalized);
	}

	/**
	 * Scrambles the bits with xor-shifts and two multiplications, so nearby inputs give unrelated
	 * outputs; every seeded draw in this class goes through it.
	 */
	private static long mix(long pValue) {
		long value = pValue;
		value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
		value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
		return value ^ (value >>> 31);
	}

	/**
	 * Keeps the top 53 bits and scales them by 2⁻⁵³, giving a double in [0, 1).
	 */
	private static double unitDouble(long pValue) {
		return (pValue >>> 11) * (1.0 / 9_007_199_254_740_992.0);
	}

/**
 * Top state of a column, the Y it sits at, and how many blocks of fluid lie above the solid ground
 * (0 for solid tops).
 */
public record CartographySurface(class_2680 state, int height, int fluidDepth) {}

    /**
     * Seed for every noise field, stack placement and resting site. With the same seed and build
     * height, every terrain function returns the same result for the same offset.
     */
    private final long shapeSeed;

    /**
     * Version written to the tag and into the markers. New pieces use GENERATION_VERSION; loaded
     * ones take the tag value through generationVersionFromTag, or 0 when it is absent.
     */
    private final int generationVersion;

    /**
     * pRegionalBounds goes to the base piece; method_14931 only writes where field_15315 meets
     * each chunk's bounds.
     */
    RedDeathVolcanoPiece(int pCenterX, int pCenterZ, long pShapeSeed, class_3341 pRegionalBounds) {
        super(BDAWorldgenTypes.RED_DEATH_VOLCANO_PIECE.get(), 0, pRegionalBounds);
        this.centerX = pCenterX;
        this.centerZ = pCenterZ;
        this.shapeSeed = pShapeSeed;
        this.generationVersion = GENERATION_VERSION;
    }

    /**
     * Restores a saved piece from the keys method_14943 writes; a tag without an int version loads
     * as version 0.
     */
    public RedDeathVolcanoPiece(class_2487 pTag) {
        super(BDAWorldgenTypes.RED_DEATH_VOLCANO_PIECE.get(), pTag);
        this.centerX = pTag.method_10550(CENTER_X_TAG);
        this.centerZ = pTag.method_10550(CENTER_Z_TAG);
        this.shapeSeed = pTag.method_10537(SHAPE_SEED_TAG);
        this.generationVersion = generationVersionFromTag(pTag);
    }

    /**
     * Fixed spawn 300 blocks along +X from the centre at Y 66, without looking at terrain.
     */
    public static class_2338 beachSpawn(class_2338 pCenter) {
        return new class_2338(pCenter.method_10263() + BEACH_SPAWN_OFFSET_X,
                BEACH_PLATFORM_SURFACE_Y + 1, pCenter.method_10260());
    }

    /**
     * Terrain-aware spawn at the resolved resting site; its Y is the site's root height.
     */
    public static class_2338 beachSpawn(class_2338 pCenter, long pShapeSeed, int pMaxBuildHeight) {
        RestingSite site = restingSite(pShapeSeed, pMaxBuildHeight);
        return new class_2338(pCenter.method_10263() + site.offsetX(), site.rootY(),
                pCenter.method_10260() + site.offsetZ());
    }

    /**
     * Double-checked lookup. The volatile read serves hits without locking; a miss resolves under
     * the lock and publishes a new map, so each key is resolved at most once while it stays
     * cached.
     */
    static RestingSite restingSite(long pShapeSeed, int pMaxBuildHeight) {
        RestingSiteKey key = new RestingSiteKey(pShapeSeed, pMaxBuildHeight);
        RestingSite cached = restingSiteCache.get(key);
        if (cached != null) {
            return cached;
        }
        synchronized (RESTING_SITE_CACHE_LOCK) {
            cached = restingSiteCache.get(key);
            if (cached != null) {
                return cached;
            }
            RestingSite resolved = resolveRestingSite(pShapeSeed, pMaxBuildHeight);
            LinkedHashMap<RestingSiteKey, RestingSite> updated = new LinkedHashMap<>(restingSiteCache);
            if (updated.size() >= RESTING_SITE_CACHE_LIMIT) {
                updated.remove(updated.keySet().iterator().next());
            }
            updated.put(key, resolved);
            restingSiteCache = Map.copyOf(updated);
            return resolved;
        }
    }

    /**
     * Tries offsets from X 300 down to 284 on the Z = 0 line, 17 positions. It takes the first
     * where every column under every contact of RedDeathRestingFootprint is dry island ground,
     * then sets the root height from the lowest paw.
     */
    private static RestingSite resolveRestingSite(long pShapeSeed, int pMaxBuildHeight) {
        // Walk inward from the preferred beach offset until every resting contact lies on
        // dry island ground.
        for (int offsetX = BEACH_SPAWN_OFFSET_X; offsetX >= BEACH_SPAWN_OFFSET_X - 16; offsetX--) {
            boolean dry = true;
            double lowestPaw = Double.POSITIVE_INFINITY;
            int anchorSurface = Integer.MAX_VALUE;
            // Contact boxes are shifted along X by the offset only; their Z range is used as
            // given.
            for (RedDeathRestingFootprint.Contact contact : RedDeathRestingFootprint.contacts()) {
                int minimumNatural = Integer.MAX_VALUE;
                for (int x = contact.minX(); x <= contact.maxX(); x++) {
                    for (int z = contact.minZ(); z <= contact.maxZ(); z++) {
                        TerrainColumn natural =
                                naturalTerrainColumn(offsetX + x, z, pShapeSeed, pMaxBuildHeight);
                        // A column fails if it is missing, is lava, tops out below the water
                        // surface at Y 62, or lies off island land.
                        if (natural == null || natural.lava() || natural.surfaceY() < waterSurfaceY(63)
                                || !isIslandLandAt(offsetX + x, z, pShapeSeed)) {
                            dry = false;
                        } else {
                            minimumNatural = Math.min(minimumNatural, natural.surfaceY());
                        }
                    }
                }
                // The paw contact with the lowest minY anchors the height, using the lowest
                // natural surface under that contact.
                if (contact.paw() && contact.minY() < lowestPaw) {
                    lowestPaw = contact.minY();
                    anchorSurface = minimumNatural;
                }
            }
            if (dry) {
                // Example: anchor surface 64 with the lowest paw bottom at 0.5 gives ceil(64.55) =
                // 65, unless the footprint's dry-contact minimum for water level 62 is higher.
                // With no paw contact, the first term casts negative infinity to Integer.MIN_VALUE
                // and the minimum decides.
                return new RestingSite(offsetX,
                        // Rest the lowest paw just above the ground under it.
                        Math.max((int) Math.ceil(anchorSurface + 1.05 - lowestPaw),
                                RedDeathRestingFootprint.minimumRootForDryContacts(
                                        waterSurfaceY(63))), 0);
            }
        }
        // Reached when all 17 offsets have at least one wet, lava, off-island or missing contact
        // column.
        throw new IllegalStateException("No existing dry Red Death paw and jaw footprint for seed "
                + pShapeSeed);
    }

    private static int requiredSleepingRootY(RestingCandidate pCandidate, int pRootSurfaceY,
            long pShapeSeed, int pMaxBuildHeight, int pMaximumUsefulY) {
        int requiredY = Math.max(pRootSurfaceY + 1, BEACH_PLATFORM_SURFACE_Y + 1);
        float yaw = restingYawFromOffsets(pCandidate.offsetX(), pCandidate.offsetZ());
        class_243 root = new class_243(pCandidate.offsetX() + 0.5, 0.0, pCandidate.offsetZ() + 0.5);
        for (RedDeathHitboxLayout.Node node : RedDeathHitboxLayout.nodes()) {
            class_243 part = RedDeathHitboxLayout.worldPosition(root, yaw, node, true);
            double halfWidth = node.width() * 0.5;
            double localPhysicalBottom = part.field_1351 - node.height() * 0.5;
            for (int xStep = -1; xStep <= 1; xStep++) {
                for (int zStep = -1; zStep <= 1; zStep++) {
                    int relativeX = (int) Math.floor(part.field_1352 + halfWidth * xStep);
                    int relativeZ = (int) Math.floor(part.field_1350 + halfWidth * zStep);
                    TerrainColumn terrain =
                            naturalTerrainColumn(relativeX, relativeZ, pShapeSeed, pMaxBuildHeight);
                    if (terrain != null) {
                        requiredY = Math.max(requiredY,
                                (int) Math.ceil(terrain.surfaceY() + 1.0 - localPhysicalBottom
                                        - SLEEPING_TERRAIN_TOLERANCE));
                        if (requiredY > pMaximumUsefulY) {
                            return requiredY;
                        }
                    }
                }
            }
        }
        return requiredY;
    }

    private static float restingYawFromOffsets(int pOffsetX, int pOffsetZ) {
        return (float) (class_3532.method_15349(-pOffsetX, pOffsetZ) * 57.2957763671875);
    }

    /**
     * Builds candidate offsets on rings from radius 300 to 385 in steps of 5, at angles out to ±12
     * × 0.05 rad around +X. Example: radius 300 at the first step gives (300, 15) and (300, −15).
     */
    private static List<RestingCandidate> createRestingSiteCandidates() {
        List<RestingCandidate> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int radius = RESTING_SITE_MINIMUM_RADIUS; radius <= RESTING_SITE_MAXIMUM_RADIUS;
                radius += RESTING_SITE_RADIUS_STEP) {
            for (int angleStep = 0; angleStep <= RESTING_SITE_MAXIMUM_ANGLE_STEP; angleStep++) {
                // Angle 0 has no mirror, so it is visited once.
                for (int sign : (angleStep == 0) ? new int[]{1} : new int[]{1, -1}) {
                    double angle = sign * angleStep * RESTING_SITE_ANGLE_STEP;
                    int offsetX = (int) Math.round(Math.cos(angle) * radius);
                    int offsetZ = (int) Math.round(Math.sin(angle) * radius);
                    // Rounding can map neighbouring angles to the same offset; keep each once.
                    long packed = ((long) offsetX << 32) ^ (offsetZ & 0xFFFFFFFFL);
                    if (seen.add(packed)) {
                        candidates.add(new RestingCandidate(offsetX, offsetZ));
                    }
                }
            }
        }
        // Ties left by the first two keys fall to |Z|, then X, then Z, so the order does not
        // depend on insertion.
        candidates.sort(Comparator.comparingLong((RestingCandidate candidate) ->
                        Math.abs((long) candidate.offsetX() * candidate.offsetX()
                                + (long) candidate.offsetZ() * candidate.offsetZ()
                                - (long) RESTING_SITE_MINIMUM_RADIUS
                                        * RESTING_SITE_MINIMUM_RADIUS))
                .thenComparingLong(RestingCandidate::distanceFromPreferredSqr)
                .thenComparingInt(candidate -> Math.abs(candidate.offsetZ()))
                .thenComparingInt(RestingCandidate::offsetX)
                .thenComparingInt(RestingCandidate::offsetZ));
        return List.copyOf(candidates);
    }

    /**
     * Saves the centre, shape seed and version under the tag keys the tag constructor reads back.
     */
    @Override
    protected void method_14943(class_6625 pContext, class_2487 pTag) {
        pTag.method_10569(CENTER_X_TAG, this.centerX);
        pTag.method_10569(CENTER_Z_TAG, this.centerZ);
        pTag.method_10544(SHAPE_SEED_TAG, this.shapeSeed);
        pTag.method_10569(GENERATION_VERSION_TAG, this.generationVersion);
    }

    /**
     * Rewrites every column of this chunk inside the piece bounds. For each one it builds the
     * authored column, decides whether to keep native ocean or land, blends outer ocean columns
     * toward the existing terrain, and fills solid blocks from below. It then adds lava and water
     * and clears old blocks above. Last, it writes the markers whose columns fall in this chunk.
     */
    @Override
    public void method_14931(class_5281 pLevel, class_5138 pStructureManager, class_2794 pGenerator,
            class_5819 pRandom, class_3341 pChunkBounds, class_1923 pChunkPos, class_2338 pPosition) {
        // Intersects the piece bounds with the chunk so only this chunk's columns are touched.
        int minX = Math.max(this.field_15315.method_35415(), pChunkBounds.method_35415());
        int maxX = Math.min(this.field_15315.method_35418(), pChunkBounds.method_35418());
        int minZ = Math.max(this.field_15315.method_35417(), pChunkBounds.method_35417());
        int maxZ = Math.min(this.field_15315.method_35420(), pChunkBounds.method_35420());
        int minBuildHeight = pLevel.method_31607();
        int maxBuildHeight = pLevel.method_31600();
        int seaLevel = pGenerator.method_16398();
        // The water surface is one below the generator's sea level.
        int waterSurface = waterSurfaceY(seaLevel);
        // One mutable position, reused for every read and write in the loop.
        class_2338.class_2339 cursor = new class_2338.class_2339();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int deltaX = x - this.centerX;
                int deltaZ = z - this.centerZ;
                TerrainColumn column = terrainColumnAt(deltaX, deltaZ, this.shapeSeed, maxBuildHeight);
                // existingSurface and existingFloor are the tops reported by two heightmaps, each
                // minus one so it points at the top block itself.
                int existingSurface = pLevel.method_8624(class_2902.class_2903.field_13194, x, z) - 1;
                // Beyond the authored area the world is left unchanged.
                if (column == null) continue;

                int existingFloor = pLevel.method_8624(class_2902.class_2903.field_13195, x, z) - 1;
                // Keeps a native ocean column that is already underwater, at least 8 blocks deep,
                // and no more than 6 blocks above the authored floor.
                if (column.kind() == SurfaceKind.OCEAN_FLOOR
                        && shouldPreserveNativeOcean(existingSurface, existingFloor, waterSurface,
                        column.surfaceY())) {
                    continue;
                }

                // Refilling starts just above the existing floor but never higher than Y 48. An
                // existing floor at 70 gives 48; one at 30 gives 31.
                int fillFrom = Math.max(minBuildHeight, Math.min(existingFloor + 1, 48));
                // The authored height is clamped into the build range.
                int surfaceY = Math.clamp(column.surfaceY(), minBuildHeight, maxBuildHeight - 1);
                boolean useNativeLandMaterial = false;
                double nativeBlend = 0.0;
                boolean nativeLand = false;
                int existingGroundSurface = existingSurface;
                // Only ocean-floor columns blend with what is already there; island, beach and
                // stack columns are placed as authored.
                if (column.kind() == SurfaceKind.OCEAN_FLOOR) {
                    nativeBlend = oceanClearingBlendAt(deltaX, deltaZ, this.shapeSeed);
                    // Native land means the existing ground stands above water and the column is
                    // past the start of the land transition.
                    nativeLand = existingSurface > waterSurface
                            && nativeBlend > LAND_TRANSITION_START;
                    // Outer ocean columns over native land blend toward the existing terrain.
                    if (nativeLand) {
                        // Measures native land from the ground under any tree canopy rather than
                        // from the heightmap top.
                        existingGroundSurface = nativeGroundSurfaceY(pLevel, x, z,
                                minBuildHeight, cursor);
                        // Near the outer rim the whole native column is kept untouched.
                        if (preservesNativeLandColumnAt(deltaX, deltaZ, this.shapeSeed,
                                nativeBlend)) {
                            continue;
                        }
                        useNativeLandMaterial = usesNativeLandMaterialAt(deltaX, deltaZ,
                                this.shapeSeed, nativeBlend);
                    }
                    // The result stays clamped to the build range. See blendedOuterTerrainY for a
                    // worked example.
                    surfaceY = Math.clamp(blendedOuterTerrainY(surfaceY, existingGroundSurface,
                            existingFloor, waterSurface, nativeBlend), minBuildHeight,
                            maxBuildHeight - 1);
                }

                // A column owns its water when its new top is below the water surface and its kind
                // can carry water above it.
                boolean ownsWaterColumn = surfaceY < waterSurface
                        && (column.clearsToWater()
                        || column.kind() == SurfaceKind.BEACH
                        || column.kind() == SurfaceKind.SEA_STACK);
                // Water-owning columns rewrite at least SEA_BED_SEAL_DEPTH blocks below the new
                // surface. Surface 45 with fillFrom 48 starts at 31.
                int solidFrom = ownsWaterColumn
                        ? sealedFoundationBottomY(fillFrom, surfaceY, minBuildHeight) : fillFrom;
                // The palette is sampled once per column; only the strata term varies with Y.
                RockColumnPalette rockPalette = rockColumnPaletteAt(x, z, this.shapeSeed);
                for (int y = solidFrom; y <= surfaceY; y++) {
                    cursor.method_10103(x, y, z);
                    // Stack holes become water up to the water surface and air above it, so arches
                    // through stacks open to the sea.
                    if (column.seaStack() != null && !column.seaStack().solidAt(y)) {
                        pLevel.method_8652(cursor, y <= waterSurface
                                ? class_2246.field_10382.method_9564()
                                : class_2246.field_10124.method_9564(), 2);
                        continue;
                    }
                    class_2680 authored = blockFor(column, rockPalette, x, y, z,
                            surfaceY, this.shapeSeed);
                    // Native ground blocks listed in nativeTransitionState are kept; anything else
                    // takes the authored block.
                    if (useNativeLandMaterial) {
                        authored = nativeTransitionState(pLevel.method_8320(cursor), authored);
                    }
                    pLevel.method_8652(cursor, authored, 2);
                }

                // Highest Y this column now fills; the lava fill raises it.
                int occupiedTop = surfaceY;
                // A surface at or above the lava top adds no lava.
                if (column.lava()) {
                    // Lava columns are filled up to the fixed crater lava top.
                    occupiedTop = Math.min(CRATER_LAVA_TOP, maxBuildHeight - 1);
                    for (int y = surfaceY + 1; y <= occupiedTop; y++) {
                        cursor.method_10103(x, y, z);
                        pLevel.method_8652(cursor, class_2246.field_10164.method_9564(), 2);
                    }
                }
                // The clearing reaches up to the old surface or the water surface, whichever is
                // higher.
                if (ownsWaterColumn) {
                    // Clear the old column above the new surface, then refill it with water.
                    int replaceTop = Math.min(Math.max(existingSurface, waterSurface),
                            maxBuildHeight - 1);
                    for (int y = surfaceY + 1; y <= replaceTop; y++) {
                        cursor.method_10103(x, y, z);
                        pLevel.method_8652(cursor, class_2246.field_10124.method_9564(), 2);
                    }
                    // Water then refills from just above the new surface up to the water surface.
                    for (int y = surfaceY + 1; y <= Math.min(waterSurface, maxBuildHeight - 1); y++) {
                        cursor.method_10103(x, y, z);
                        pLevel.method_8652(cursor, class_2246.field_10382.method_9564(), 2);
                    }
                }
                // Remove leftover blocks between the new top and the old surface.
                int clearTop = existingSurface;
                // Water-owning columns are already settled up to the water surface, so clearing
                // starts above it.
                int clearFrom = ownsWaterColumn ? Math.max(waterSurface + 1, occupiedTop + 1)
                        : occupiedTop + 1;
                // Runs only when old blocks reach above the new top or the column holds water.
                if (existingSurface > occupiedTop || ownsWaterColumn) {
                    for (int y = clearFrom; y <= Math.min(clearTop, maxBuildHeight - 1); y++) {
                        cursor.method_10103(x, y, z);
                        // Positions whose current state passes method_26215 are not written again.
                        if (!pLevel.method_8320(cursor).method_26215()) {
                            pLevel.method_8652(cursor, class_2246.field_10124.method_9564(), 2);
                        }
                    }
                }
            }
        }
        // Markers are placed after the terrain, so they overwrite whatever terrain occupies their
        // blocks.
        placeGenerationReadinessMarkers(pLevel, pChunkBounds, minBuildHeight,
                maxBuildHeight);
    }

    /**
     * Writes one marker under the centre column and one under the terrain-aware beach spawn; each
     * is written only by the chunk holding that column.
     */
    private void placeGenerationReadinessMarkers(class_5281 pLevel,
            class_3341 pChunkBounds, int pMinBuildHeight, int pMaxBuildHeight) {
        // The Y here is a placeholder; generationReadinessMarkerBase sets the real one.
        class_2338 center = new class_2338(this.centerX, 0, this.centerZ);
        placeGenerationReadinessMarker(pLevel, pChunkBounds, center, pMinBuildHeight,
                pMaxBuildHeight);

        class_2338 beach = beachSpawn(center, this.shapeSeed, pMaxBuildHeight);
        placeGenerationReadinessMarker(pLevel, pChunkBounds, beach, pMinBuildHeight,
                pMaxBuildHeight);
    }

    private void placeGenerationReadinessMarker(class_5281 pLevel, class_3341 pChunkBounds,
            class_2338 pAnchor, int pMinBuildHeight, int pMaxBuildHeight) {
        // Only the chunk containing the anchor's column writes the marker.
        if (pAnchor.method_10263() < pChunkBounds.method_35415()
                || pAnchor.method_10263() > pChunkBounds.method_35418()
                || pAnchor.method_10260() < pChunkBounds.method_35417()
                || pAnchor.method_10260() > pChunkBounds.method_35420()) {
            return;
        }
        class_2338 base = generationReadinessMarkerBase(pAnchor, pMinBuildHeight,
                pMaxBuildHeight);
        // Marker contents depend only on the version. For version 5 (binary 101), offsets 4 and 6
        // hold field_23151 and the other six version blocks hold field_29032.
        List<class_2680> states = generationReadinessMarkerStates(this.generationVersion);
        for (int offset = 0; offset < states.size(); offset++) {
            pLevel.method_8652(base.method_10086(offset), states.get(offset), 2);
        }
    }

    /**
     * Base Y is 16 above the build bottom, lowered if needed so all 12 blocks fit below the top,
     * but never below the bottom. Example: bottom −64 and top 320 give blocks −48 to −37.
     */
    static class_2338 generationReadinessMarkerBase(class_2338 pAnchor, int pMinBuildHeight,
            int pMaxBuildHeight) {
        int maximumBaseY = pMaxBuildHeight - GENERATION_MARKER_LENGTH;
        int baseY = Math.clamp(pMinBuildHeight + 16, pMinBuildHeight, Math.max(pMinBuildHeight,
                maximumBaseY));
        return new class_2338(pAnchor.method_10263(), baseY, pAnchor.method_10260());
    }

    /**
     * Offsets from the centre and the root Y of the resting site; resolveRestingSite always
     * returns offsetZ 0.
     */
    record RestingSite(int offsetX, int rootY, int offsetZ) {}

    /**
     * Mountain height, surface kind, and whether the column is a lava caldera.
     */
    private record MountainSample(int height, SurfaceKind kind, boolean lava) {
    }

	// Four 64-bit words hold one bit per block for Y 40 through 295.
	record SeaStackSample(long low, long lowerMiddle, long upperMiddle, long high) {
		/**
		 * A solid run from pFromY to pToY inclusive, or null when the ends are reversed; rangeMask
		 * drops anything outside Y 40 to 295. Example: span(42, 100) sets bits 2 to 60 of low and
		 * leaves the other words 0.
		 */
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
		 * Clips the range to one word (word w covers Y 40 + 64w to 103 + 64w), then sets bits from
		 * 'from' through 'to'. The case for 'to' = 63 exists because Java reduces a shift by 64 to
		 * a shift by 0, which would make the mask 0.
		 */
		private static long rangeMask(int pFromY, int pToY, int pWord) {
			int wordStart = SEA_STACK_MASK_BASE_Y + pWord * Long.SIZE;
			int from = Math.max(pFromY, wordStart) - wordStart;
			int to = Math.min(pToY, wordStart + Long.SIZE - 1) - wordStart;
			// The range misses this word entirely.
			if (from > to || to < 0 || from >= Long.SIZE) {
				return 0L;
			}
			long below = -1L << Math.max(0, from);
			long through = to >= Long.SIZE - 1 ? -1L : (1L << (to + 1)) - 1L;
			return below & through;
		}

		/**
		 * Union: solid where either mask is solid.
		 */
		SeaStackSample merge(SeaStackSample pOther) {
			return new SeaStackSample(
					this.low | pOther.low,
					this.lowerMiddle | pOther.lowerMiddle,
					this.upperMiddle | pOther.upperMiddle,
					this.high | pOther.high);
		}

		/**
		 * Removes the mask's solid blocks; a null mask removes nothing.
		 */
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

		/**
		 * Y of the highest solid block, searched from the top word down; Integer.MIN_VALUE when
		 * empty. Example: high == 1 gives 40 + 192 = 232.
		 */
		int surfaceY() {
			if (this.high != 0L) {
				return SEA_STACK_MASK_BASE_Y + Long.SIZE * 3 + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.high);
			}
			if (this.upperMiddle != 0L) {
				return SEA_STACK_MASK_BASE_Y + Long.SIZE * 2 + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.upperMiddle);
			}
			if (this.lowerMiddle != 0L) {
				return SEA_STACK_MASK_BASE_Y + Long.SIZE + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.lowerMiddle);
			}
			if (this.low != 0L) {
				return SEA_STACK_MASK_BASE_Y + Long.SIZE - 1 - Long.numberOfLeadingZeros(this.low);
			}
			return Integer.MIN_VALUE;
		}

		/**
		 * Below Y 42 every query answers with Y 42's bit, so a stack on the floor counts as
		 * continuing downward and a run that starts at 42 always has solid beneath it. Nothing
		 * above 295 is solid.
		 */
		boolean solidAt(int pY) {
			if (pY < SEA_STACK_MASK_BASE_Y + 2) {
				return bitAt(SEA_STACK_MASK_BASE_Y + 2);
			}
			int bit = pY - SEA_STACK_MASK_BASE_Y;
			if (bit >= Long.SIZE * 4) {
				return false;
			}
			return bitAt(pY);
		}

		/**
		 * Reads one raw bit, with no mirroring below 42; out-of-range heights are false.
		 */
		private boolean bitAt(int pY) {
			int bit = pY - SEA_STACK_MASK_BASE_Y;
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

		/**
		 * True when any solid block lies above pY.
		 */
		boolean hasRockAbove(int pY) {
			return surfaceY() > pY;
		}
	}

    /**
     * Cache key. The site also depends on build height, because mountain heights are capped one
     * below it.
     */
    private record RestingSiteKey(long shapeSeed, int maxBuildHeight) {}

    private record RestingCandidate(int offsetX, int offsetZ) {
        /**
         * Squared distance from the preferred point (300, 0); the sort uses it as a tiebreak.
         */
        private long distanceFromPreferredSqr() {
            long deltaX = offsetX - BEACH_SPAWN_OFFSET_X;
            return deltaX * deltaX + (long) offsetZ * offsetZ;
        }
    }

    /**
     * Surface classes. Each drives the top layers in blockFor. SHOAL, OCEAN_FLOOR, BEACH and
     * SEA_STACK columns below the water surface also get water above them during placement.
     */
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

	/**
	 * Placement tiers. Each has its own cell size, salt, density, size range and jitter in
	 * stackPlacementCandidateForCell.
	 */
	private enum StackScale {
		HERO,
		MAJOR,
		MINOR,
		REEF
	}

	/**
	 * One placed stack. longAxis and shortAxis are radii from the template, and rotation is in [0,
	 * 2π). footprintRadius is the hypot of the two radii, and queryMargin adds 10 (hero) or 5
	 * blocks to it as the half-side of the lookup square. templateIndex is the archetype, 0 to 5.
	 */
	private record StackPlacement(double centerX, double centerZ, double longAxis, double shortAxis,
			double maximumDimension, double rotation, double peakHeight, double footprintRadius, double queryMargin,
			long hash, int templateIndex) {
	}

    /**
     * Geometry of each placement, in the field's order, for reading outside this class.
     */
    record SeaStackPlacementProbe(
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double maximumDimension,
            double footprintRadius,
            double queryMargin
    ) {
    }

    /**
     * Summary of one seed's placements, computed by seaStackPlacementStats.
     */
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
            int[] angularSectors
    ) {
        /**
         * Defensive copies so the stats stay immutable.
         * Arrays are cloned on the way in and out so the record's counts cannot be changed through
         * a shared reference.
         */
        SeaStackPlacementStats {
            templateCounts = (int[]) templateCounts.clone();
            radialBands = (int[]) radialBands.clone();
            angularSectors = (int[]) angularSectors.clone();
        }

        public int[] templateCounts() {
            return (int[]) templateCounts.clone();
        }

        public int[] radialBands() {
            return (int[]) radialBands.clone();
        }

        public int[] angularSectors() {
            return (int[]) angularSectors.clone();
        }
    }

    /**
     * Orders by maximum dimension, breaking ties with an unsigned hashed priority so equal sizes
     * still get a fixed, seed-dependent order. resolveStackConflicts passes the arguments reversed
     * so the largest come first.
     */
    private static int compareLargeStackPriority(StackPlacement first, StackPlacement second) {
        int maximumDimensionOrder = Double.compare(first.maximumDimension(), second.maximumDimension());
        if (maximumDimensionOrder != 0) {
            return maximumDimensionOrder;
        }

        long firstPriority = mix(first.hash() ^ 0x63D8F2AL);
        long secondPriority = mix(second.hash() ^ 0x63D8F2AL);
        return Long.compareUnsigned(firstPriority, secondPriority);
    }

    /**
     * Decides whether one grid cell of a scale holds a stack and builds it. A seeded density roll
     * and, for heroes, a neighbour contest come first; then a jittered centre, archetype and size.
     * The stack is kept only if its footprint clears the coastline and its query square stays
     * inside the outer boundary.
     */
    private static StackPlacement stackPlacementCandidateForCell(int cellX, int cellZ, long shapeSeed, int cellSize, StackScale scale) {
        // Per-scale salt, so the four grids draw independent hashes for the same cell.
        long scaleSalt = switch (scale) {
            case HERO -> 79598289L;
            case MAJOR -> 108778129L;
            case MINOR -> 52086231L;
            case REEF -> 94969011L;
        };

        long hash = mix(shapeSeed ^ scaleSalt ^ cellX * 341873128712L ^ cellZ * 132897987541L);
        // Noise is sampled at the cell's middle, so density varies smoothly from cell to cell.
        int probeX = cellX * cellSize + cellSize / 2;
        int probeZ = cellZ * cellSize + cellSize / 2;

        double localDensity = coherentNoise(
                probeX,
                probeZ,
                shapeSeed ^ 0x21F8B3L,
                scale == StackScale.HERO ? 430.0D : 285.0D
        );
        // Base chance of a stack per cell, moved by broad noise and clamped per scale.
        double density = switch (scale) {
            case HERO -> Math.clamp(0.68D + localDensity * 0.10D, 0.52D, 0.78D);
            case MAJOR -> Math.clamp(0.78D + localDensity * 0.12D, 0.62D, 0.90D);
            case MINOR -> Math.clamp(0.84D + localDensity * 0.10D, 0.70D, 0.96D);
            case REEF -> Math.clamp(0.72D + localDensity * 0.12D, 0.54D, 0.90D);
        };

        // Minor and reef cells within 96 blocks of either axis line get extra density. Example: a
        // reef cell at probe (496, 16) has fade (1 − 16/96)² ≈ 0.69, which adds 0.17.
        double distanceFromNorthSouthAxis = Math.min(Math.abs(probeX), Math.abs(probeZ));
        double axisFade = 1.0D - Math.clamp(distanceFromNorthSouthAxis / 96.0D, 0.0D, 1.0D);
        axisFade *= axisFade;
        density += switch (scale) {
            case HERO -> 0.0D;
            case MAJOR -> 0.0D;
            case MINOR -> axisFade * 0.10D;
            case REEF -> axisFade * 0.24D;
        };
        // Capped at 0.985, so every cell still has a small chance to stay empty.
        density = Math.clamp(density, 0.0D, 0.985D);
        // The cell is kept when its own hash roll does not exceed the density.
        if (unitDouble(hash) > density) {
            return null;
        }

        // Neighbouring hero cells side by side around the ring compete, so only the higher rank
        // keeps its stack.
        if (scale == StackScale.HERO
                && !winsTangentialHeroSpacing(cellX, cellZ, shapeSeed, hash)) {
            return null;
        }

        // Centre jitter is ±0.40 (hero, minor), ±0.38 (major) or ±0.42 (reef) of the cell size
        // around the cell middle. Hero cells of 245 move up to 98 blocks.
        double jitterRadius = cellSize * switch (scale) {
            case HERO -> 0.40D;
            case MAJOR -> 0.38D;
            case MINOR -> 0.40D;
            case REEF -> 0.42D;
        };
        double centerX = cellX * (double) cellSize + cellSize * 0.50D
                + (unitDouble(mix(hash ^ 0x52B91L)) * 2.0D - 1.0D) * jitterRadius;
        double centerZ = cellZ * (double) cellSize + cellSize * 0.50D
                + (unitDouble(mix(hash ^ 0x7DA31L)) * 2.0D - 1.0D) * jitterRadius;

        // unitDouble is below 1, so the archetype is 0 to 5.
        int archetype = (int) Math.floor(unitDouble(mix(hash ^ 0x7C21A9L)) * 6.0D);
        double sizeRoll = unitDouble(mix(hash ^ 0x7CB219L));
        // An exponent under 1 pushes rolls up, making larger stacks a little more common; reefs
        // use 1.15 to favour small ones.
        double skewedSizeRoll = Math.pow(sizeRoll, scale == StackScale.REEF ? 1.15D : 0.92D);
        // Size ranges: hero 115 to 230, major 68 to 145, minor 44 to 92, reef 18 to 52.
        double maximumDimension = switch (scale) {
            case HERO -> 115.0D + skewedSizeRoll * 115.0D;
            case MAJOR -> 68.0D + skewedSizeRoll * 77.0D;
            case MINOR -> 44.0D + skewedSizeRoll * 48.0D;
            case REEF -> 18.0D + skewedSizeRoll * 34.0D;
        };

        HeroSeaStackTemplates.ScaledDimensions dimensions =
                HeroSeaStackTemplates.scaledDimensions(archetype, maximumDimension);
        double footprintRadius = Math.hypot(dimensions.longAxisRadius(), dimensions.shortAxisRadius());
        double queryMargin = footprintRadius + (scale == StackScale.HERO ? 10.0D : 5.0D);

        double centerRadius = Math.hypot(centerX, centerZ);
        double innerCoast = coastlineRadius((int) Math.round(centerX), (int) Math.round(centerZ), shapeSeed);
        // The centre must lie beyond the coast in its own direction by the footprint radius less
        // the allowed overlap, at least 4 blocks. Example: radius 70 needs 50; any radius under 24
        // needs 4.
        double clearance = Math.max(4.0D, footprintRadius - COASTAL_STACK_OVERLAP_DEPTH);
        if (centerRadius < innerCoast + clearance) {
            return null;
        }
        if (!placementRespectsCoastline(centerX, centerZ, footprintRadius, shapeSeed)) {
            return null;
        }
        if (!placementFitsOuterBoundary(centerX, centerZ, queryMargin, shapeSeed)) {
            return null;
        }

        // Rotation in [0, 2π) from its own salt.
        double rotation = phase(hash, 185631L);
        return new StackPlacement(
                centerX,
                centerZ,
                dimensions.longAxisRadius(),
                dimensions.shortAxisRadius(),
                maximumDimension,
                rotation,
                dimensions.height(),
            footprintRadius,
            queryMargin,
                hash,
                archetype
        );
    }

    /**
     * Checks 32 points on the footprint circle; each must lie outside the coastline less the
     * 20-block overlap, measured in that point's own direction.
     */
    private static boolean placementRespectsCoastline(double centerX, double centerZ, double footprintRadius, long shapeSeed) {
        for (int sample = 0; sample < 32; sample++) {
            double theta = sample * TWO_PI / 32.0D;
            double sampleX = centerX + Math.cos(theta) * footprintRadius;
            double sampleZ = centerZ + Math.sin(theta) * footprintRadius;
            double radius = Math.hypot(sampleX, sampleZ);
            double coast = coastlineRadius((int) Math.round(sampleX), (int) Math.round(sampleZ), shapeSeed);
            if (radius < coast - COASTAL_STACK_OVERLAP_DEPTH) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks 32 points on the circle of radius queryMargin; each must lie within the wavy outer
     * boundary of the stack belt.
     */
    private static boolean placementFitsOuterBoundary(double centerX, double centerZ, double queryMargin, long shapeSeed) {
        for (int sample = 0; sample < 32; sample++) {
            double theta = sample * TWO_PI / 32.0D;
            double sampleX = centerX + Math.cos(theta) * queryMargin;
            double sampleZ = centerZ + Math.sin(theta) * queryMargin;
            double distance = Math.hypot(sampleX, sampleZ);
            double outerBoundary = seaStackOuterBoundary((int) Math.round(sampleX), (int) Math.round(sampleZ), shapeSeed);
            if (distance > outerBoundary) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers per-placement tallies, then pair and overlap checks over the cached field for one
     * seed.
     */
    static SeaStackPlacementStats seaStackPlacementStats(long shapeSeed) {
        int total = 0;
        int visible = 0;
        int submerged = 0;
        int shallow = 0;
        int readable = 0;
        int towering = 0;
        int giant = 0;
        int protectedSilhouette = 0;
        int[] templateCounts = new int[6];
        int[] radialBands = new int[4];
        int[] angularSectors = new int[8];
        boolean[] rotationBuckets = new boolean[24];
        double minimumDimension = Double.POSITIVE_INFINITY;
        double maximumDimension = Double.NEGATIVE_INFINITY;
        double minimumRelief = Double.POSITIVE_INFINITY;
        double maximumRelief = Double.NEGATIVE_INFINITY;
        long fingerprint = 7640891576956012809L;

        List<StackPlacement> placements = seaStackField(shapeSeed).placements();
        for (StackPlacement placement : placements) {
            total++;
            templateCounts[placement.templateIndex()]++;
            // Top Y is taken as 42 + peakHeight: under 63 counts as submerged, under 75 shallow,
            // under 100 readable, and higher towering.
            double surfaceY = 42.0D + placement.peakHeight();
            if (surfaceY < 63.0D) {
                submerged++;
            } else {
                visible++;
                if (surfaceY < 75.0D) {
                    shallow++;
                } else if (surfaceY < 100.0D) {
                    readable++;
                } else {
                    towering++;
                }
            }

            if (placement.maximumDimension() >= 190.0D) {
                giant++;
            }
            if (placement.maximumDimension() >= PROTECTED_STACK_DIMENSION) {
                protectedSilhouette++;
            }

            minimumDimension = Math.min(minimumDimension, placement.maximumDimension());
            maximumDimension = Math.max(maximumDimension, placement.maximumDimension());
            minimumRelief = Math.min(minimumRelief, placement.peakHeight());
            maximumRelief = Math.max(maximumRelief, placement.peakHeight());

            double radialDistance = Math.hypot(placement.centerX(), placement.centerZ());
            // Radial bands split at 455, 580 and 705 blocks from the centre.
            int radialBand = radialDistance < 455.0D ? 0
                    : radialDistance < 580.0D ? 1
                    : radialDistance < 705.0D ? 2
                    : 3;
            radialBands[radialBand]++;

            // atan2 + π maps angles into [0, 2π]; the clamp puts exactly 2π into the last sector.
            int angularSector = (int) Math.floor((Math.atan2(placement.centerZ(), placement.centerX()) + Math.PI)
                    / TWO_PI * angularSectors.length);
            angularSectors[Math.clamp(angularSector, 0, angularSectors.length - 1)]++;

            // 24 rotation buckets of 15° each; the count of occupied ones shows how varied the
            // headings are.
            int rotationBucket = (int) Math.floor(placement.rotation() / TWO_PI * rotationBuckets.length);
            rotationBuckets[Math.clamp(rotationBucket, 0, rotationBuckets.length - 1)] = true;

            long placementBits = placement.hash()
                    ^ Double.doubleToLongBits(placement.centerX())
                    ^ Long.rotateLeft(Double.doubleToLongBits(placement.centerZ()), 11)
                    ^ Long.rotateLeft(Double.doubleToLongBits(placement.maximumDimension()), 23)
                    ^ Long.rotateLeft(Double.doubleToLongBits(placement.peakHeight()), 37)
                    ^ ((long) placement.templateIndex() * -7046029254386353131L);
            // Rotating before each multiply makes the fingerprint depend on the order of the
            // placements, not only on their set.
            fingerprint = Long.rotateLeft(fingerprint ^ mix(placementBits), 9) * -7723592293110705685L;
        }

        int islandCentered = 0;
        int deepLargeOverlap = 0;
        int occludingSmall = 0;
        double minimumLargeSeparation = Double.POSITIVE_INFINITY;
        // resolveStackConflicts applies the same separation and core tests with the same
        // thresholds, so the overlap and occlusion counts report pairs that the conflict pass let
        // through.
        for (int leftIndex = 0; leftIndex < placements.size(); leftIndex++) {
            StackPlacement left = placements.get(leftIndex);
            if (isIslandLandAt((int) Math.round(left.centerX()), (int) Math.round(left.centerZ()), shapeSeed)) {
                islandCentered++;
            }
            if (left.maximumDimension() < SILHOUETTE_STACK_DIMENSION) {
                continue;
            }
            for (int rightIndex = leftIndex + 1; rightIndex < placements.size(); rightIndex++) {
                StackPlacement right = placements.get(rightIndex);
                if (right.maximumDimension() < SILHOUETTE_STACK_DIMENSION) {
                    continue;
                }
                double separation = largeStackSeparationRatio(left, right);
                minimumLargeSeparation = Math.min(minimumLargeSeparation, separation);
                if (separation < LARGE_STACK_MINIMUM_SEPARATION) {
                    deepLargeOverlap++;
                }
            }
        }

        // A small stack is counted once, however many protected stacks it covers.
        for (StackPlacement small : placements) {
            if (small.maximumDimension() >= SILHOUETTE_STACK_DIMENSION) {
                continue;
            }
            for (StackPlacement large : placements) {
                if (large.maximumDimension() < PROTECTED_STACK_DIMENSION) {
                    continue;
                }
                if (smallStackObscuresProtectedCore(small, large)) {
                    occludingSmall++;
                    break;
                }
            }
        }

        int distinctRotationBuckets = 0;
        for (boolean occupied : rotationBuckets) {
            if (occupied) {
                distinctRotationBuckets++;
            }
        }

        return new SeaStackPlacementStats(
                total,
                visible,
                submerged,
                shallow,
                readable,
                towering,
                giant,
                protectedSilhouette,
                islandCentered,
                deepLargeOverlap,
                occludingSmall,
                minimumLargeSeparation,
                distinctRotationBuckets,
                minimumDimension,
                maximumDimension,
                minimumRelief,
                maximumRelief,
                fingerprint,
                templateCounts,
                radialBands,
                angularSectors
        );
    }

    /**
     * Maps each cached placement to a probe, in the field's order.
     */
    static List<SeaStackPlacementProbe> seaStackPlacementProbes(long shapeSeed) {
        return seaStackField(shapeSeed).placements().stream()
                .map(placement -> new SeaStackPlacementProbe(
                        placement.centerX(),
                        placement.centerZ(),
                        placement.longAxis(),
                        placement.shortAxis(),
                        placement.maximumDimension(),
                        placement.footprintRadius(),
                        placement.queryMargin()
                ))
                .toList();
    }

    private static int cellSize(StackScale scale) {
        return switch (scale) {
            case HERO -> HERO_STACK_CELL_SIZE;
            case MAJOR -> MAJOR_STACK_CELL_SIZE;
            case MINOR -> MINOR_STACK_CELL_SIZE;
            case REEF -> REEF_CELL_SIZE;
        };
    }

    /**
     * A hero cell survives only if it outranks every tangential neighbour among its four edge
     * neighbours.
     */
    private static boolean winsTangentialHeroSpacing(int cellX, int cellZ, long shapeSeed, long hash) {
        final double rank = unitDouble(mix(hash ^ 0x592CB1L));
        return winsTangentialHeroPair(cellX, cellZ, -1, 0, shapeSeed, rank)
                && winsTangentialHeroPair(cellX, cellZ, 1, 0, shapeSeed, rank)
                && winsTangentialHeroPair(cellX, cellZ, 0, -1, shapeSeed, rank)
                && winsTangentialHeroPair(cellX, cellZ, 0, 1, shapeSeed, rank);
    }

    /**
     * A pair is tangential when the midpoint of the two cell middles lies more across the step
     * than along it. Example: cells (0, 2) and (1, 2) have midpoint (245, 612.5), so they compete.
     * Cells (2, 0) and (3, 0) have midpoint (735, 122.5), which lies radially, so they do not.
     */
    private static boolean winsTangentialHeroPair(
            int cellX,
            int cellZ,
            int offsetX,
            int offsetZ,
            long shapeSeed,
            double rank
    ) {
        // 245 and 122.5 are the hero cell size and half of it, giving the midpoint of the two cell
        // middles.
        final double midpointX = (cellX + offsetX * 0.50D) * 245.0D + 122.5D;
        final double midpointZ = (cellZ + offsetZ * 0.50D) * 245.0D + 122.5D;
        final boolean tangentialPair = offsetX != 0
                ? Math.abs(midpointZ) >= Math.abs(midpointX)
                : Math.abs(midpointX) >= Math.abs(midpointZ);
        if (!tangentialPair) {
            return true;
        }

        final int neighborX = cellX + offsetX;
        final int neighborZ = cellZ + offsetZ;
        // The opposing rank comes from the neighbour cell's coordinates under its own salt.
        final long neighborHash = mix(shapeSeed ^ 0x4BE92D1L
                ^ neighborX * 341873128712L ^ neighborZ * 132897987541L);
        // Strictly greater wins; equal ranks keep neither side.
        return rank > unitDouble(mix(neighborHash ^ 0x592CB1L));
    }

    /**
     * Passes straight through to HeroSeaStackTemplates.sample with the same arguments.
     */
    static SeaStackSample heroStackArchetypeSample(
            int x,
            int z,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash,
            int archetype
    ) {
        return HeroSeaStackTemplates.sample(
                x,
                z,
                centerX,
                centerZ,
                longAxis,
                shortAxis,
                rotation,
                peakHeight,
                hash,
                archetype
        );
    }

    /**
     * Cuts a cove through the whole base of a stack on one face. Its mouth is near the middle of
     * the long axis and reaches from Y 40 up to an arched top.
     */
    private static SeaStackSample carveExteriorHeroCove(
            SeaStackSample source,
            int x,
            int z,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash
    ) {
        if (source == null) {
            return null;
        }

        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double originX = x - centerX;
        double originZ = z - centerZ;
        double alongAxis = originX * cos + originZ * sin;
        double shortAxisLocal = -originX * sin + originZ * cos;
        // The mouth centre lies within ±0.16 of the long axis.
        double mouthCenter = (unitDouble(mix(hash ^ 0x2F8B1L)) * 2.0D - 1.0D) * longAxis * 0.16D;
        // Mouth half-width is 0.095 to 0.125 of the long axis, clamped to 8 to 15 blocks. Long
        // axis 100 gives 9.5 to 12.5.
        double mouthHalf = Math.clamp(
                longAxis * (0.095D + unitDouble(mix(hash ^ 0x63D19L)) * 0.030D),
                8.0D,
                15.0D
        );

        if (Math.abs(alongAxis - mouthCenter) > mouthHalf) {
            return source;
        }
        // Across the axis the cove runs from 1.30 of the short axis on the negative side to 0.22
        // on the positive side, so it opens through the negative face.
        if (shortAxisLocal < -shortAxis * 1.30D || shortAxisLocal > shortAxis * 0.22D) {
            return source;
        }

        double mouthArc = (alongAxis - mouthCenter) / mouthHalf;
        double arc = Math.sqrt(Math.max(0.0D, 1.0D - mouthArc * mouthArc));
        // floorTop is 47 to 54, and the sum below is capped at 50, so for non-negative peaks
        // mouthTop is always between 89 and 92. It is 92 near the mouth centre, where the arc term
        // pushes past the cap.
        int floorTop = 47 + (int) Math.floor(unitDouble(mix(hash ^ 0x4C731L)) * 8.0D);
        int mouthRise = 8 + (int) Math.floor(unitDouble(mix(hash ^ 0x1AD59L)) * 9.0D);
        int mouthTop = 42 + Math.min(50, (int) Math.round(
                floorTop + mouthRise * arc + Math.min(3.0D, peakHeight * 0.012D)
        ));

        // Cut the cove opening from y 40 up to the arch top; a fully cut column yields no sample.
        SeaStackSample carved = source.without(SeaStackSample.span(40, mouthTop));
        return carved.isEmpty() ? null : carved;
    }

    private static SeaStackSample doubleArchComplexSample(
            int x,
            int z,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash
    ) {
        // Two offset arched masses joined by two slanted roof slabs.
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // The front arch is a water arch. The rear one is dry and smaller, turned 0.28 rad and
        // pushed 0.56 of the length along the axis.
        SeaStackSample leftArch = archedMassSample(
                x,
                z,
                centerX - cos * longAxis * 0.18D,
                centerZ - sin * longAxis * 0.18D,
                longAxis * 0.78D,
                shortAxis * 0.94D,
                rotation - 0.09D,
                peakHeight * 0.88D,
                mix(hash ^ 0x3A71D9L),
                true
        );
        SeaStackSample rearArch = archedMassSample(
                x,
                z,
                centerX + cos * longAxis * 0.56D,
                centerZ + sin * longAxis * 0.56D,
                longAxis * 0.60D,
                shortAxis * 0.72D,
                rotation + 0.28D,
                peakHeight * 0.67D,
                mix(hash ^ 0x62CB51L),
                false
        );
        SeaStackSample leftRoof = slantedSlabSample(
                x,
                z,
                centerX - cos * longAxis * 0.24D,
                centerZ - sin * longAxis * 0.24D,
                longAxis * 0.56D,
                shortAxis * 0.82D,
                rotation - 0.13D,
                42 + (int) Math.round(peakHeight * 0.65D),
                42 + (int) Math.round(peakHeight * 0.78D),
                mix(hash ^ 0x19D7B3L),
                12.0D
        );
        SeaStackSample rightRoof = slantedSlabSample(
                x,
                z,
                centerX + cos * longAxis * 0.33D,
                centerZ + sin * longAxis * 0.33D,
                longAxis * 0.59D,
                shortAxis * 0.76D,
                rotation + 0.16D,
                42 + (int) Math.round(peakHeight * 0.61D),
                42 + (int) Math.round(peakHeight * 0.75D),
                mix(hash ^ 0x74C2A1L),
                -15.0D
        );
        return mergeSeaStackSamples(
                mergeSeaStackSamples(leftArch, rearArch),
                mergeSeaStackSamples(leftRoof, rightRoof)
        );
    }

    /**
     * surfaceY is the top solid Y. seaStack, when set, is the column's occupancy mask, and its
     * gaps become water or air during placement.
     */
    record TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava, SeaStackSample seaStack) {
        private TerrainColumn(int pSurfaceY, SurfaceKind pKind, boolean pLava) {
            this(pSurfaceY, pKind, pLava, null);
        }

        /**
         * Only shoal and ocean-floor columns count here; beaches and stacks are added to the water
         * test separately.
         */
        private boolean clearsToWater() {
            return this.kind == SurfaceKind.SHOAL || this.kind == SurfaceKind.OCEAN_FLOOR;
        }
    }

    /**
     * A spur pointing from the stack toward the island centre: fused boulders and a grounded ridge
     * slab pushed 0.47 of the long axis inward, plus a basin shelf 0.24 inward. reinforced widens
     * each part.
     */
    private static SeaStackSample groundedInwardSpurSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            double height,
            long seed,
            boolean reinforced
    ) {
        double radialLength = Math.hypot(centerX, centerZ);
        // Unit vector toward the centre. For a stack within one block of the origin, the vector is
        // (−sin, cos) of the given angle.
        double inwardX = radialLength > 1.0 ? -centerX / radialLength : -Math.sin(radians);
        double inwardZ = radialLength > 1.0 ? -centerZ / radialLength : Math.cos(radians);
        double spurCenterX = centerX + inwardX * longAxis * 0.47;
        double spurCenterZ = centerZ + inwardZ * longAxis * 0.47;
        double spurRadians = Math.atan2(inwardZ, inwardX);
        SeaStackSample body = fusedBoulderClusterSample(
                deltaX,
                deltaZ,
                spurCenterX,
                spurCenterZ,
                longAxis * (reinforced ? 0.52 : 0.47),
                shortAxis * (reinforced ? 0.72 : 0.66),
                spurRadians,
                height * 0.48,
                mix(seed ^ 0x19e7b3L)
        );
        // The bottom bound of 36 lies below the floor, so the ridge reaches the floor wherever its
        // slant and undercut are small.
        SeaStackSample upperRidge = slantedSlabSample(
                deltaX,
                deltaZ,
                spurCenterX,
                spurCenterZ,
                longAxis * (reinforced ? 0.59 : 0.53),
                shortAxis * (reinforced ? 0.67 : 0.61),
                spurRadians + 0.18,
                36,
                42 + (int) Math.round(height * 0.61),
                mix(seed ^ 0x63ba21L),
                10.0
        );
        SeaStackSample basinShelf = slantedSlabSample(
                deltaX,
                deltaZ,
                centerX + inwardX * longAxis * 0.24,
                centerZ + inwardZ * longAxis * 0.24,
                longAxis * (reinforced ? 0.58 : 0.52),
                shortAxis * (reinforced ? 0.74 : 0.68),
                radians - 0.13,
                42 + (int) Math.round(height * 0.30),
                42 + (int) Math.round(height * 0.58),
                mix(seed ^ 0x4c71d9L),
                -9.0
        );
        return mergeSeaStackSamples(body, mergeSeaStackSamples(upperRidge, basinShelf));
    }

    /**
     * Floor-standing skirt inside the eroded footprint. Its top is the support height, lowered by
     * up to 2 toward the rim and moved by rounded noise of −1 to +1.
     */
    private static SeaStackSample groundedApronSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int supportY,
            long seed
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = erodedFootprintMetric(deltaX, deltaZ, localX, localZ, longAxis, shortAxis, seed);
        if (distance > 1.0) {
            return null;
        }
        // Example: support 55 at metric 0.8 gives 53, then ±1 from the noise.
        int maximumY = supportY - (int) Math.round(distance * 2.0)
                + (int) Math.round(coherentNoise(deltaX, deltaZ, seed ^ 0x4ab71L, 9.0));
        return SeaStackSample.span(42, Math.max(42, Math.min(294, maximumY)));
    }

    /**
     * Same as groundedApronSample but with the smooth footprint and coarser noise, so its outline
     * has no erosion.
     */
    private static SeaStackSample continuousGroundedApronSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int supportY,
            long seed
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = continuousFootprintMetric(localX, localZ, longAxis, shortAxis);
        if (distance > 1.0) {
            return null;
        }
        int maximumY = supportY - (int) Math.round(distance * 2.0)
                + (int) Math.round(coherentNoise(deltaX, deltaZ, seed ^ 0x4ab71L, 16.0));
        return SeaStackSample.span(42, Math.max(42, Math.min(294, maximumY)));
    }

    /**
     * A tower of stacked elliptical slices that leans along the axis, mostly in its upper half,
     * with a pinched waist and a swollen head; the top slice gets a slanted, noisy cap.
     */
    private static SeaStackSample leaningBladeSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            double height,
            long seed,
            int slices
    ) {
        long low = 0L;
        long lowerMiddle = 0L;
        long upperMiddle = 0L;
        long high = 0L;
        // Lean direction, −1 or +1.
        double leanDirection = unitDouble(mix(seed ^ 0x4f2a91L)) < 0.5 ? -1.0 : 1.0;
        double curvePhase = phase(seed, 2784657L);
        double phaseOffset = Math.sin(curvePhase);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        for (int slice = 0; slice < slices; slice++) {
            double bottom = (double) slice / slices;
            double top = (slice + 1.0) / slices;
            double center = (bottom + top) * 0.5;
            // The smooth-stepped lean moves the slices up to about 0.58 of the long axis, plus a
            // bow of up to 0.10 at mid-height.
            double leanProgress = smoothStep(center);
            double forwardOffset = longAxis * leanDirection * (leanProgress * 0.58
                    + Math.sin(center * Math.PI) * 0.10);
            // Sideways wander; subtracting the phase's sine keeps it near zero at the base.
            double crossOffset = shortAxis * 0.18 * (Math.sin(curvePhase + center * Math.PI * 1.35) - phaseOffset);
            double sliceCenterX = centerX + cosine * forwardOffset - sine * crossOffset;
            double sliceCenterZ = centerZ + sine * forwardOffset + cosine * crossOffset;
            double notch = Math.exp(-Math.pow((center - 0.53) / 0.21, 2.0));
            double terminalSwell = smoothStep((center - 0.63) / 0.31);
            // The notch narrows slices around 0.53 of the height, and the swell widens them above
            // 0.63. Example: at 0.5 the scales are about 0.65 × 0.57; the top slice of 11 is about
            // 1.03 × 0.89.
            double forwardScale = 0.88 - center * 0.16 - notch * 0.15 + terminalSwell * 0.30;
            double crossScale = 0.84 - center * 0.20 - notch * 0.17 + terminalSwell * 0.24;
            double relativeX = deltaX - sliceCenterX;
            double relativeZ = deltaZ - sliceCenterZ;
            double localX = relativeX * cosine + relativeZ * sine;
            double localZ = -relativeX * sine + relativeZ * cosine;
            double distance = erodedFootprintMetric(
                    deltaX,
                    deltaZ,
                    localX,
                    localZ,
                    longAxis * forwardScale,
                    shortAxis * crossScale,
                    seed ^ 0x5d72be19c4a3f061L
            );
            if (distance > 1.0) {
                continue;
            }
            // Consecutive slices meet with no gap, since each bottom floor(h × t) is at most the
            // previous top plus one. Example: h = 55 with 11 slices gives 42 to 46, then 47 to 51.
            int minimumY = 42 + (int) Math.floor(height * bottom);
            int maximumY = 42 + (int) Math.ceil(height * top) - 1;
            // The top slice is slanted along the lean and down at the sides, then noised, but
            // never drops below its own bottom.
            if (slice == slices - 1) {
                double forwardFromCenter = localX / Math.max(1.0, longAxis * forwardScale);
                double crossFromCenter = localZ / Math.max(1.0, shortAxis * crossScale);
                double noise = coherentNoise(deltaX, deltaZ, seed ^ 0x31da71L, 11.0) * 5.0;
                double slant = forwardFromCenter * height * 0.10 * leanDirection
                        - Math.abs(crossFromCenter) * height * 0.035;
                maximumY = Math.max(minimumY, maximumY + (int) Math.round(slant + noise));
            }
            maximumY = Math.min(294, maximumY);
            low |= SeaStackSample.rangeMask(minimumY, maximumY, 0);
            lowerMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 1);
            upperMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 2);
            high |= SeaStackSample.rangeMask(minimumY, maximumY, 3);
        }
        SeaStackSample result = new SeaStackSample(low, lowerMiddle, upperMiddle, high);
        return result.isEmpty() ? null : result;
    }

    /**
     * A tower of stacked slices leaning linearly with height and bending sideways, shaped by the
     * profile; the top slice is slanted and noised.
     */
    private static SeaStackSample slicedTowerSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            double height,
            long seed,
            TowerProfile profile,
            int slices
    ) {
        long low = 0L;
        long lowerMiddle = 0L;
        long upperMiddle = 0L;
        long high = 0L;
        // Lean direction, −1 or +1; cantileverStackSample reads the same salted hash to place its
        // arm.
        double leanDirection = unitDouble(mix(seed ^ 0x4d821L)) < 0.5 ? -1.0 : 1.0;
        // Lean reaches 0.10 to 0.28 of the long axis at the top; the sideways bend reaches 0.08 to
        // 0.25 of the short axis.
        double maximumLean = longAxis * (0.10 + unitDouble(mix(seed ^ 0x28cb1L)) * 0.18);
        double maximumBend = shortAxis * (0.08 + unitDouble(mix(seed ^ 0x63a91L)) * 0.17);
        double curvePhase = phase(seed, 228689L);
        double phaseOffset = Math.sin(curvePhase);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        for (int slice = 0; slice < slices; slice++) {
            double bottom = (double) slice / slices;
            double top = (slice + 1.0) / slices;
            double center = (bottom + top) * 0.5;
            double forwardOffset = maximumLean * leanDirection * center;
            double crossOffset = maximumBend
                    * (Math.sin(curvePhase + center * Math.PI * 1.35) - phaseOffset);
            double sliceCenterX = centerX + cosine * forwardOffset - sine * crossOffset;
            double sliceCenterZ = centerZ + sine * forwardOffset + cosine * crossOffset;
            double forwardScale;
            double crossScale;
            // Profile scale factors over the slice centre height from 0 to 1: TAPERED narrows
            // steadily, CROOKED wobbles, and SLAB stays widest.
            switch (profile) {
                case TAPERED -> {
                    forwardScale = 0.98 - center * 0.33;
                    crossScale = 0.98 - center * 0.27;
                }
                case CROOKED -> {
                    forwardScale = 0.84 - center * 0.20 + Math.sin(center * Math.PI * 2.0) * 0.06;
                    crossScale = 0.88 - center * 0.23 + Math.cos(center * Math.PI * 1.5) * 0.05;
                }
                case SLAB -> {
                    forwardScale = 1.0 - center * 0.14;
                    crossScale = 0.94 - center * 0.18;
                }
                default -> throw new IllegalStateException("Unhandled tower profile " + profile);
            }
            double relativeX = deltaX - sliceCenterX;
            double relativeZ = deltaZ - sliceCenterZ;
            double localX = relativeX * cosine + relativeZ * sine;
            double localZ = -relativeX * sine + relativeZ * cosine;
            double distance = erodedFootprintMetric(
                    deltaX,
                    deltaZ,
                    localX,
                    localZ,
                    longAxis * forwardScale,
                    shortAxis * crossScale,
                    seed ^ 0x632be59bd9b4e019L
            );
            if (distance > 1.0) {
                continue;
            }
            // Slice heights follow the same no-gap rule as leaningBladeSample.
            int minimumY = 42 + (int) Math.floor(height * bottom);
            int maximumY = 42 + (int) Math.ceil(height * top) - 1;
            // The top slice slants along the lean by up to 0.055 of the height and falls at the
            // sides, with up to ±4 blocks of noise.
            if (slice == slices - 1) {
                double forwardFromCenter = localX / Math.max(1.0, longAxis * forwardScale);
                double crossFromCenter = localZ / Math.max(1.0, shortAxis * crossScale);
                double noise = coherentNoise(deltaX, deltaZ, seed ^ 0x73bc1L, 8.0) * 4.0;
                double slant = forwardFromCenter * height * 0.055 * leanDirection
                        - Math.abs(crossFromCenter) * height * 0.025;
                maximumY = Math.max(minimumY, maximumY + (int) Math.round(slant + noise));
            }
            // Capped at 294 to stay in the mask's range.
            maximumY = Math.min(294, maximumY);
            low |= SeaStackSample.rangeMask(minimumY, maximumY, 0);
            lowerMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 1);
            upperMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 2);
            high |= SeaStackSample.rangeMask(minimumY, maximumY, 3);
        }
        SeaStackSample result = new SeaStackSample(low, lowerMiddle, upperMiddle, high);
        return result.isEmpty() ? null : result;
    }

    /**
     * A floating slab from bottomY up to a top tilted up to 7 blocks along the axis and down 3 at
     * the sides. Its bottom is not clamped to the floor.
     */
    private static SeaStackSample elevatedSlabSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int bottomY,
            int topY,
            long seed
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = erodedFootprintMetric(deltaX, deltaZ, localX, localZ, longAxis, shortAxis, seed);
        if (distance > 1.0) {
            return null;
        }
        double slant = localX / Math.max(1.0, longAxis) * 7.0
                - Math.abs(localZ / Math.max(1.0, shortAxis)) * 3.0;
        // The top never falls below the bottom, so every column inside the footprint gets at least
        // one block.
        int maximumY = Math.min(294, Math.max(bottomY, topY + (int) Math.round(slant)));
        return SeaStackSample.span(bottomY, maximumY);
    }

    /**
     * A slab tilted along its axis by rise and slightly across it. Its underside lifts toward the
     * sides, its top gets noise, and its bottom never goes below the floor at 42.
     */
    private static SeaStackSample slantedSlabSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int bottomY,
            int topY,
            long seed,
            double rise
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = erodedFootprintMetric(deltaX, deltaZ, localX, localZ, longAxis, shortAxis, seed);
        if (distance > 1.0) {
            return null;
        }
        double forward = localX / Math.max(1.0, longAxis);
        double crossfall = localZ / Math.max(1.0, shortAxis);
        // Example: rise 12, forward 0.5 and crossfall 0.5 give slant 6.96 and undercut 1.32, so
        // the bottom moves up 8. The top moves up about 6 before noise of up to ±3.
        double slant = forward * rise + crossfall * rise * 0.16;
        double undercut = Math.pow(Math.abs(crossfall), 1.6) * 4.0;
        int minimumY = Math.max(42, bottomY + (int) Math.round(slant + undercut));
        double noise = coherentNoise(deltaX, deltaZ, seed ^ 0x7a31c9L, 12.0) * 3.0;
        // The top never falls below the bottom, so every column inside the footprint keeps at
        // least one block.
        int maximumY = Math.min(294,
                Math.max(minimumY, topY + (int) Math.round(slant + noise - Math.abs(crossfall) * 2.0)));
        return SeaStackSample.span(minimumY, maximumY);
    }

    /**
     * Same shape as slantedSlabSample with the smooth footprint and no top noise; it is used to
     * close gaps under eroded slabs.
     */
    private static SeaStackSample continuousSlantedSlabSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int bottomY,
            int topY,
            double rise
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = continuousFootprintMetric(localX, localZ, longAxis, shortAxis);
        if (distance > 1.0) {
            return null;
        }
        double forward = localX / Math.max(1.0, longAxis);
        double crossfall = localZ / Math.max(1.0, shortAxis);
        double slant = forward * rise + crossfall * rise * 0.16;
        double undercut = Math.pow(Math.abs(crossfall), 1.6) * 4.0;
        int minimumY = Math.max(42, bottomY + (int) Math.round(slant + undercut));
        int maximumY = Math.min(294,
                Math.max(minimumY, topY + (int) Math.round(slant - Math.abs(crossfall) * 2.0)));
        return SeaStackSample.span(minimumY, maximumY);
    }

    /**
     * Blends 66 % box with 34 % ellipse, giving a rounded rectangle that is 1 at the axis ends.
     * Example: forward 0.8 and side 0.6 give 0.868, inside. Axes of 0.5 or less give infinity, so
     * such a footprint covers nothing.
     */
    private static double continuousFootprintMetric(double localX, double localZ, double longAxis, double shortAxis) {
        if (longAxis <= 0.5 || shortAxis <= 0.5) {
            return Double.POSITIVE_INFINITY;
        }
        double forward = Math.abs(localX) / longAxis;
        double side = Math.abs(localZ) / shortAxis;
        return Math.max(forward, side) * 0.66 + Math.hypot(forward, side) * 0.34;
    }

    // Like continuousFootprintMetric, but with the outline warped by noise and an angular ripple.
    private static double erodedFootprintMetric(int deltaX, int deltaZ, double localX, double localZ,
            double longAxis, double shortAxis, long seed) {
        // The divisor, clamped to 0.84 to 1.14, shrinks or grows the outline by up to 16 % or 14 %
        // with noise and a three-lobed ripple.
        if (longAxis <= 0.5 || shortAxis <= 0.5) {
            return Double.POSITIVE_INFINITY;
        }
        double forward = Math.abs(localX) / longAxis;
        double side = Math.abs(localZ) / shortAxis;
        double footprint = Math.max(forward, side) * 0.66 + Math.hypot(forward, side) * 0.34;
        double angle = Math.atan2(localZ, localX);
        double orientationBreak = 1.0 + coherentNoise(deltaX, deltaZ, seed ^ 0x52c7dL, 8.0) * 0.10
                + Math.sin(angle * 3.0 + phase(seed, 101201L)) * 0.045;
        return footprint / Math.clamp(orientationBreak, 0.84, 1.14);
    }

    /**
     * Removes solid runs of at most maxLength blocks whose bottom is at or above groundedMinimumY
     * and which have a gap beneath. Runs that begin lower are kept whole. A run starting at 42
     * never counts, since solidAt mirrors Y 42 below it. Example: with minimum 60 and length 6, Y
     * 70 to 74 goes and 80 to 90 stays.
     */
    private static SeaStackSample removeShortDetachedIntervals(
            SeaStackSample column, int groundedMinimumY, int maxLength) {
        if (column == null || column.isEmpty()) {
            return column;
        }
        SeaStackSample result = column;
        int minimumY = Math.max(42, groundedMinimumY);
        for (int y = minimumY; y <= 294; y++) {
            // Only the bottom of a run starts a check.
            if (!result.solidAt(y) || result.solidAt(y - 1)) {
                continue;
            }
            int top = y;
            while (top < 294 && result.solidAt(top + 1)) {
                top++;
            }
            if (top - y + 1 <= maxLength) {
                result = result.without(SeaStackSample.span(y, top));
                if (result.isEmpty()) {
                    return null;
                }
            }
            // Continues above this run.
            y = top;
        }
        return result;
    }

    /**
     * Returns the other operand when one is null or empty, so the result can be null only when
     * both are null or empty.
     */
    private static SeaStackSample mergeSeaStackSamples(SeaStackSample first, SeaStackSample second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        return second == null || second.isEmpty() ? first : first.merge(second);
    }

    /**
     * Integer.MIN_VALUE marks offsets outside the authored area.
     */
    static int surfaceHeightAt(int deltaX, int deltaZ, long shapeSeed, int maxBuildHeight) {
        TerrainColumn column = terrainColumnAt(deltaX, deltaZ, shapeSeed, maxBuildHeight);
        return column == null ? Integer.MIN_VALUE : column.surfaceY();
    }

	static double beachWidthAt(int dx, int dz, long seed) {
		double angle = Math.atan2(dz, dx);
		return beachWidth(dx, dz, angle, coveCut(angle, seed), seed);
	}

	/**
	 * Gives the same height as the mountain branch of naturalTerrainColumn, because mountainEdge
	 * repeats the edge formula used there.
	 */
	static int mountainHeight(double radius, int dx, int dz, long seed, int maxBuildHeight) {
		return mountainSample(radius, dx, dz, seed, maxBuildHeight, mountainEdge(dx, dz, seed)).height();
	}

	/**
	 * Height and kind of one mountain column at radius from the centre. Inside the seeded caldera
	 * it gives a lava floor. Outside, a slope falls from the crater to the edge, topped by a rim
	 * lip and crown peaks and carved by ridges, gullies and noise; a basin bowl joins the rim to
	 * the lava shore.
	 */
	private static MountainSample mountainSample(
			double radius,
			int dx,
			int dz,
			long seed,
			int maxBuildHeight,
			double edge) {
		double angle = Math.atan2(dz, dx);
		// Caldera radius wobbles with three angular waves and two noises, clamped to 32 to 56.
		double caldera = Math.clamp(43.0
				+ Math.sin(angle * 3.0 + phase(seed, 220817L)) * 5.4
				+ Math.sin(angle * 5.0 + phase(seed, 465571L)) * 3.3
				+ Math.sin(angle * 9.0 + phase(seed, 343249L)) * 1.5
				+ coherentNoise(dx, dz, seed ^ 0x55C73L, 22.0) * 3.6
				+ coherentNoise(dx, dz, seed ^ 0x18A79L, 8.0) * 1.2,
				32.0, 56.0);
		if (radius <= caldera) {
			double bowl = Math.clamp(radius / caldera, 0.0, 1.0);
			double floorNoise = coherentNoise(dx, dz, seed ^ 0x19F1DL, 11.0) * 1.6
					+ coherentNoise(dx, dz, seed ^ 0x2B77FL, 5.5) * 0.7;
			// Floor 240 to 248, rising by up to 4 toward the caldera edge.
			int floor = Math.clamp((int)Math.round(242.0 + bowl * 4.0 + floorNoise), 240, 248);
			return new MountainSample(floor, SurfaceKind.HOT_ROCK, true);
		}

		// Lip width from the caldera to the rim, 11 to 27 blocks.
		double lip = Math.clamp(18.0
				+ Math.sin(angle * 4.0 + phase(seed, 400825L)) * 4.2
				+ Math.sin(angle * 7.0 + phase(seed, 174033L)) * 2.2
				+ coherentNoise(dx, dz, seed ^ 0x771C3L, 25.0) * 3.2,
				11.0, 27.0);
		double rim = caldera + lip;
		double rimWidth = 8.5 + coherentNoise(dx, dz, seed ^ 0x2C511L, 31.0) * 1.5;
		// The slope spans at least 80 blocks, so a small edge radius does not make the flank a
		// cliff.
		double slopeSpan = Math.max(80.0, edge - caldera);
		double slopeT = Math.clamp(1.0 - (radius - caldera) / slopeSpan, 0.0, 1.0);
		// Base falls from 277 at the caldera to 73 at the edge. Example: halfway gives 73 + 204 ×
		// 0.447 ≈ 164.
		double base = 73.0 + 204.0 * Math.pow(slopeT, 1.16);
		double rimDistance = (radius - rim) / rimWidth;
		// Gaussian rim lip: 34 on the rim, about 21 one rim-width away.
		double lipHeight = 34.0 * Math.exp(-0.5 * rimDistance * rimDistance);

		// The rim carries two tall crown peaks and two lesser ones, split by two clefts.
		double crownYaw = (unitDouble(mix(seed ^ 0x6D2A91L)) - 0.5) * 0.24;
		double crownRadius = rim + 1.5 + Math.sin(angle * 5.0 + phase(seed, 238877L)) * 1.4;
		double crownProfile = Math.exp(-0.5 * Math.pow((radius - crownRadius) / 4.2, 2.0));
		// Tall peaks toward ±Z, lesser ones near +X and −X, all turned by crownYaw.
		double twinPeaks = Math.max(
				angularPeak(angle, Math.PI / 2.0 + crownYaw, 0.09),
				angularPeak(angle, -Math.PI / 2.0 + crownYaw, 0.09));
		double secondaryPeaks = Math.max(
				angularPeak(angle, 0.22 + crownYaw, 0.20),
				angularPeak(angle, Math.PI + 0.28 + crownYaw, 0.19));
		double crownBoost = crownProfile * (26.0 * twinPeaks + 15.0 * secondaryPeaks);
		// Two clefts up to 18 deep sit near +X and −X, between the peaks.
		double crownNotch = crownProfile * 18.0
				* Math.max(
						angularPeak(angle, crownYaw - 0.03, 0.11),
						angularPeak(angle, Math.PI + crownYaw + 0.04, 0.12));
		double breach = coherentNoise(dx, dz, seed ^ 0x4BD29L, 6.5) * 5.5 * crownProfile;

		// The ridge envelope is 0 at the rim and at the edge and peaks midway, so the carving
		// fades out at both ends.
		double slopeWorkT = Math.clamp((radius - rim) / Math.max(1.0, edge - rim), 0.0, 1.0);
		double ridgeEnvelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * slopeWorkT)), 0.78);
		// Noise warps the angle so the ridges and gullies snake down the flank.
		double slopeAngle = angle + (coherentNoise(dx, dz, seed ^ 0x5A2D7L, 62.0) * 0.30
				+ coherentNoise(dx, dz, seed ^ 0x31CC9L, 24.0) * 0.08);
		// Five- and eight-lobed ridges, sharpened by high powers, add up to 28 blocks.
		double ridges = (18.0 * Math.pow(Math.max(0.0, Math.cos(slopeAngle * 5.0 + phase(seed, 297617L))), 6.0)
				+ 10.0 * Math.pow(Math.max(0.0, Math.cos(slopeAngle * 8.0 + phase(seed, 163091L))), 8.0))
				* ridgeEnvelope * (0.76 + slopeT * 0.24);
		// Seven narrow channels cut up to 16 blocks, deepest lower on the slope.
		double gullyChannels = Math.pow(Math.max(0.0, Math.cos(slopeAngle * 7.0 + phase(seed, 432945L))), 12.0);
		double gullies = 16.0 * gullyChannels * ridgeEnvelope * (0.68 + (1.0 - slopeT) * 0.32);
		double broadTerrain = coherentNoise(dx, dz, seed ^ 0x91CA5L, 58.0) * 9.5 * ridgeEnvelope;
		double brokenSlope = (coherentNoise(dx, dz, seed ^ 0x3E7B1L, 19.0) * 4.8
				+ coherentNoise(dx, dz, seed ^ 0x5D119L, 7.0) * 2.0) * ridgeEnvelope;
		double terraceWave = Math.sin((base + ridges) * 0.20
				+ coherentNoise(dx, dz, seed ^ 0x7C4D3L, 29.0) * 2.4) * 2.4 * ridgeEnvelope;
		double height = base + lipHeight + crownBoost - crownNotch + breach + ridges - gullies
				+ broadTerrain + brokenSlope + terraceWave;

		// basinT runs from 0 at the caldera to 1 at the rim.
		double basinT = Math.clamp((radius - caldera) / lip, 0.0, 1.0);
		double basinWeight = Math.sin(Math.PI * basinT);
		double basinBowl = Math.pow(smoothStep(basinT), 0.72);
		// The lava shore line sits near 253.8 with about ±1.45 of noise.
		double lavaLine = 253.8 + coherentNoise(dx, dz, seed ^ 0x5BD31L, 8.5) * 1.0
				+ coherentNoise(dx, dz, seed ^ 0x2D8A1L, 3.8) * 0.45;
		double basinRibs = basinWeight * (
				Math.pow(Math.max(0.0, Math.cos(angle * 6.0 + phase(seed, 477985L))), 5.0) * 5.5
				- Math.pow(Math.max(0.0, Math.cos(angle * 8.0 + phase(seed, 302103L))), 7.0) * 3.8
				+ coherentNoise(dx, dz, seed ^ 0x39A71L, 7.5) * 2.8);
		double basinHeight = height;
		if (basinT < 1.0) {
			// Inside the basin, method_16436 combines basinBowl, lavaLine and height, and the ribs
			// are added on top.
			basinHeight = class_3532.method_16436(basinBowl, lavaLine, height) + basinRibs;
		}
		int roundedHeight = (int)Math.round(basinHeight);
		if (basinT < 1.0) {
			// The inner wall never dips below the lava shore line.
			roundedHeight = Math.max(253, roundedHeight);
		}
		// Outside the caldera, heights are kept between 64 and one below the build limit.
		int finalHeight = Math.clamp(roundedHeight, 64, maxBuildHeight - 1);

		// A permanent lava channel leaves the crater and feeds two downward branches.
		double channelT = Math.clamp((radius - caldera) / Math.max(1.0, 182.0 - caldera), 0.0, 1.0);
		double channelWarp = Math.sin(channelT * 2.7 + phase(seed, 167089L)) * 0.075
				+ Math.sin(channelT * 5.2 + phase(seed, 408209L)) * 0.025;
		// The channel mask is full inside radius 154 and gone beyond 188.
		double channelMouth = 1.0 - smoothStep((radius - 154.0) / 34.0);
		// Two main channels leave the crater near +X (crownYaw + 0.18) and near −X.
		double mainChannel = Math.max(
				angularPeak(angle, crownYaw + 0.18 + channelWarp, 0.07),
				angularPeak(angle, Math.PI + crownYaw - 0.16 - channelWarp, 0.074));
		// Branch weight is 0 inside radius 82, 1 at 124 and 0 again from 166.
		double branchGrowth = Math.sin(Math.PI * smoothStep((radius - 82.0) / 84.0));
		// Branches drift away from the main channels by up to 0.17 rad as they run outward.
		double branchChannel = branchGrowth * Math.max(
				angularPeak(angle, crownYaw + 0.18 + channelWarp + 0.17 * channelT, 0.047),
				angularPeak(angle, Math.PI + crownYaw - 0.16 - channelWarp - 0.15 * channelT, 0.050));
		double channelMask = channelMouth * Math.max(mainChannel, branchChannel);
		SurfaceKind kind;
		// Order decides overlaps: fissure, then hot rock near the rim, then gully, then ridge,
		// then plain rock.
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

	/**
	 * −1 marks no stack at this offset.
	 */
	static int seaStackHeight(int dx, int dz, long seed) {
		SeaStackSample stack = seaStackSample(dx, dz, seed);
		return stack == null ? -1 : stack.surfaceY();
	}

	static int generatedSeaStackHeight(int dx, int dz, long seed) {
		SeaStackSample stack = generatedSeaStackSample(dx, dz, seed);
		return stack == null ? -1 : stack.surfaceY();
	}

	static SeaStackSample generatedSeaStackSample(int dx, int dz, long seed) {
		// Uses the final terrain column with a build height of 320.
		TerrainColumn terrain = terrainColumnAt(dx, dz, seed, 320);
		return terrain != null && terrain.kind() == SurfaceKind.SEA_STACK ? terrain.seaStack() : null;
	}

	static int naturalSurfaceHeightAt(int x, int z, long seed, int maxBuildHeight) {
		TerrainColumn terrain = naturalTerrainColumn(x, z, seed, maxBuildHeight);
		return terrain == null ? Integer.MIN_VALUE : terrain.surfaceY();
	}

	/**
	 * Terrain without sea stacks, because the stack argument is null.
	 */
	static int baseSurfaceHeightAt(int dx, int dz, long seed, int maxBuildHeight) {
		TerrainColumn terrain = naturalTerrainColumn(dx, dz, seed, maxBuildHeight, null);
		return terrain == null ? Integer.MIN_VALUE : terrain.surfaceY();
	}

	/**
	 * Same value as the ocean-clearing outer boundary.
	 */
	static double maximumSeaStackReach() {
		return 850.0;
	}

	static double underwaterShelfWidth(int dx, int dz, long seed) {
		return UNDERWATER_SHELF_WIDTH + coherentNoise(dx, dz, seed ^ 0x2F681L, 74.0) * 8.0;
	}

	static boolean seaStackSolidAt(int dx, int dy, int dz, long seed) {
		SeaStackSample stack = seaStackSample(dx, dz, seed);
		return stack != null && stack.solidAt(dy);
	}

	/**
	 * An opening is an air gap above the floor with rock still above it.
	 */
	static boolean seaStackOpeningAt(int dx, int dy, int dz, long seed) {
		SeaStackSample stack = seaStackSample(dx, dz, seed);
		return stack != null && dy > 42 && dy < stack.surfaceY()
				&& !stack.solidAt(dy) && stack.hasRockAbove(dy);
	}

	/**
	 * Nothing within 240 blocks of the centre or beyond the wavy outer boundary counts as a stack.
	 */
	static SeaStackSample seaStackSample(int x, int z, long seed) {
		double radialDistance = Math.hypot(x, z);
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
		// Raw values run from 774 to 834 before clamping.
		double boundary = 804.0
				+ Math.sin(angle * 2.0 + phase(seed, 512282L)) * 13.0
				+ Math.sin(angle * 5.0 + phase(seed, 203753L)) * 8.0
				+ coherentNoise(dx, dz, seed ^ 0x69F21L, 145.0) * 9.0;
		return Math.clamp(boundary, 778.0, 830.0);
	}

	/**
	 * Fixed circle; the arguments do not affect it.
	 */
	static double oceanClearingOuterBoundary(int dx, int dz, long seed) {
		return 850.0;
	}

	/** Blend real terrain through the stack belt into the featureless default ocean. */
	static double oceanClearingBlendAt(int dx, int dz, long seed) {
		// 0 inside radius 796, rising to 1 at 850. Example: radius 823 gives 0.5.
		double radialDistance = Math.hypot(dx, dz);
		double outerBoundary = oceanClearingOuterBoundary(dx, dz, seed);
		return Math.clamp((radialDistance - (outerBoundary - OCEAN_CLEARING_FEATHER_WIDTH)) / OCEAN_CLEARING_FEATHER_WIDTH, 0.0, 1.0);
	}

	/**
	 * Double-checked cache: a volatile read serves hits; a miss builds under the lock, so each
	 * seed is built at most once while it stays cached.
	 */
	private static SeaStackField seaStackField(long seed) {
		var cached = seaStackFieldCache.get(seed);
		if (cached != null) {
			return cached;
		}
		synchronized (SEA_STACK_FIELD_CACHE_LOCK) {
			cached = seaStackFieldCache.get(seed);
			if (cached != null) {
				return cached;
			}
			var built = buildSeaStackField(seed);
			seaStackFieldBuildCount++;
			// The copy is a LinkedHashMap, so its first key is the oldest seed stored.
			var cache = new LinkedHashMap<>(seaStackFieldCache);
			if (cache.size() >= SEA_STACK_FIELD_CACHE_LIMIT) {
				long oldest = cache.keySet().iterator().next();
				cache.remove(oldest);
			}
			cache.put(seed, built);
			// Publishes the new map only after the new field is in it.
			seaStackFieldCache = cache;
			return built;
		}
	}

	/**
	 * Clears the cache and the build count together under the lock.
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

	/**
	 * Collects candidates from every cell of all four grids over ±850 blocks plus two cells of
	 * margin, then resolves conflicts. Example: 245-block hero cells run from −6 to 5, 144 cells;
	 * 32-block reef cells run from −29 to 28, 3364 cells.
	 */
	private static SeaStackField buildSeaStackField(long seed) {
		var placements = new ArrayList<StackPlacement>();
		for (StackScale scale : StackScale.values()) {
			int cellSize = cellSize(scale);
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

	private static List<StackPlacement> resolveStackConflicts(List<StackPlacement> candidates) {
		// Large stacks are accepted greedily in priority order; small ones are only
		// dropped when they would hide the core of a very large accepted stack.
		var largeCandidates = candidates.stream()
				.filter(candidate -> candidate.maximumDimension() >= SILHOUETTE_STACK_DIMENSION)
				.sorted((first, second) -> compareLargeStackPriority(second, first))
				.toList();
		var acceptedLarge = new ArrayList<StackPlacement>();
		// Greedy pass: a candidate is accepted only if it keeps the minimum separation ratio
		// against every stack already accepted.
		for (StackPlacement candidate : largeCandidates) {
			boolean conflicts = acceptedLarge.stream().anyMatch(
					accepted -> largeStacksConflict(candidate, accepted));
			if (!conflicts) {
				acceptedLarge.add(candidate);
			}
		}

		Set<StackPlacement> accepted = new HashSet<>(acceptedLarge);
		var protectedSilhouettes = acceptedLarge.stream()
				.filter(candidate -> candidate.maximumDimension() >= PROTECTED_STACK_DIMENSION)
				.toList();
		var result = new ArrayList<StackPlacement>(candidates.size());
		// The result keeps the candidates' original order.
		for (StackPlacement candidate : candidates) {
			if (candidate.maximumDimension() >= SILHOUETTE_STACK_DIMENSION) {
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

	/**
	 * True when the small footprint circle reaches into the inner 62 % of the large one. Example:
	 * large radius 80 and small 20 conflict within 69.6 blocks.
	 */
	private static boolean smallStackObscuresProtectedCore(
			StackPlacement smaller, StackPlacement larger) {
		double centerDistance = Math.hypot(
				smaller.centerX() - larger.centerX(), smaller.centerZ() - larger.centerZ());
		return centerDistance < larger.footprintRadius() * SMALL_STACK_CORE_CLEARANCE + smaller.footprintRadius();
	}

	private static boolean largeStacksConflict(StackPlacement first, StackPlacement second) {
		return largeStackSeparationRatio(first, second) < LARGE_STACK_MINIMUM_SEPARATION;
	}

	/**
	 * Centre distance over the sum of radii. Example: radii 60 and 50 at 70 blocks give 0.64, a
	 * conflict below 0.72.
	 */
	private static double largeStackSeparationRatio(StackPlacement first, StackPlacement second) {
		double centerDistance = Math.hypot(
				first.centerX() - second.centerX(), first.centerZ() - second.centerZ());
		return centerDistance / (first.footprintRadius() + second.footprintRadius());
	}

    /**
     * Builds the 12 marker states: four fixed magic blocks, then one block per version bit.
     */
    static List<class_2680> generationReadinessMarkerStates(int pVersion) {
        if (pVersion < 0 || pVersion >= 256) {
            throw new IllegalArgumentException("Helheim generation version does not fit its marker");
        }
        List<class_2680> states = new ArrayList<>(GENERATION_MARKER_LENGTH);
        states.add(class_2246.field_23874.method_9564());
        states.add(class_2246.field_23876.method_9564());
        states.add(class_2246.field_23875.method_9564());
        states.add(class_2246.field_23880.method_9564());
        for (int bit = 0; bit < GENERATION_MARKER_VERSION_BITS; bit++) {
            // Bit 0 goes first; field_23151 means 1 and field_29032 means 0.
            states.add((pVersion >>> bit & 1) == 0
                    ? class_2246.field_29032.method_9564()
                    : class_2246.field_23151.method_9564());
        }
        return List.copyOf(states);
    }

    /**
     * Maps negatives and anything from 255 up to 255, so every loaded version fits the eight
     * marker bits.
     */
    private static int markerSafeGenerationVersion(int pVersion) {
        return pVersion >= 0 && pVersion < 255 ? pVersion : 255;
    }

    static int generationVersionFromTag(class_2487 pTag) {
        // Type 3 is the int tag, so a missing key or a key of another type yields 0.
        return pTag.method_10573("GenerationVersion", 3)
                ? markerSafeGenerationVersion(pTag.method_10550("GenerationVersion"))
                : 0;
    }

    /**
     * Reads the 12 blocks at the marker base above the anchor column and decodes them.
     */
    static GenerationReadinessMarker inspectGenerationReadinessMarker(class_1922 pLevel, class_2338 pAnchor,
            int pMinBuildHeight, int pMaxBuildHeight) {
        class_2338 base = generationReadinessMarkerBase(pAnchor, pMinBuildHeight, pMaxBuildHeight);
        List<class_2680> states = new ArrayList<>(GENERATION_MARKER_LENGTH);
        for (int offset = 0; offset < GENERATION_MARKER_LENGTH; offset++) {
            states.add(pLevel.method_8320(base.method_10086(offset)));
        }
        return decodeGenerationReadinessMarker(states);
    }

    /**
     * No magic block gives ABSENT. Partial magic, a wrong length or a version block of any other
     * kind gives CORRUPT. Otherwise the eight bits are read back least significant first into
     * VERSIONED.
     */
    static GenerationReadinessMarker decodeGenerationReadinessMarker(List<class_2680> pStates) {
        if (pStates.size() != GENERATION_MARKER_LENGTH) {
            return GenerationReadinessMarker.corrupt();
        }

        class_2680[] magic = new class_2680[]{
                class_2246.field_23874.method_9564(),
                class_2246.field_23876.method_9564(),
                class_2246.field_23875.method_9564(),
                class_2246.field_23880.method_9564()
        };

        int matchingMagic = 0;
        for (int index = 0; index < magic.length; index++) {
            // Only the block is compared, through method_27852.
            if (pStates.get(index).method_27852(magic[index].method_26204())) {
                matchingMagic++;
            }
        }
        if (matchingMagic == 0) {
            return GenerationReadinessMarker.absent();
        }
        if (matchingMagic != magic.length) {
            return GenerationReadinessMarker.corrupt();
        }

        int version = 0;
        for (int bit = 0; bit < GENERATION_MARKER_VERSION_BITS; bit++) {
            class_2680 state = pStates.get(GENERATION_MARKER_MAGIC_LENGTH + bit);
            if (state.method_27852(class_2246.field_23151)) {
                version |= 1 << bit;
            } else if (!state.method_27852(class_2246.field_29032)) {
                return GenerationReadinessMarker.corrupt();
            }
        }
        return GenerationReadinessMarker.versioned(version);
    }

    record GenerationReadinessMarker(GenerationReadinessMarkerKind kind, int version) {
        private static GenerationReadinessMarker absent() {
            return new GenerationReadinessMarker(GenerationReadinessMarkerKind.ABSENT, -1);
        }

        private static GenerationReadinessMarker corrupt() {
            return new GenerationReadinessMarker(GenerationReadinessMarkerKind.CORRUPT, -1);
        }

        private static GenerationReadinessMarker versioned(int pVersion) {
            return new GenerationReadinessMarker(GenerationReadinessMarkerKind.VERSIONED, pVersion);
        }
    }

    enum GenerationReadinessMarkerKind {
        ABSENT,
        CORRUPT,
        VERSIONED
    }

    /**
     * Example: sea level 63 gives 62.
     */
    static int waterSurfaceY(int pSeaLevel) {
        return pSeaLevel - 1;
    }

    /**
     * Example with water 62: existing floor 50 and authored floor 46 is preserved, since 50 ≤ 54
     * and 50 ≤ 52.
     */
    static boolean shouldPreserveNativeOcean(int pExistingSurface, int pExistingFloor, int pWaterSurface,
            int pAuthoredFloor) {
        return pExistingSurface <= pWaterSurface
                && pExistingFloor <= pWaterSurface - 8
                && pExistingFloor <= pAuthoredFloor + 6;
    }

    /**
     * Eases from the authored floor toward the native floor, held at least 4 below water. Example:
     * authored 45, native floor 30 and blend 0.5 give round(37.5) = 38.
     */
    static int blendedOceanFloorY(int pAuthoredFloor, int pExistingFloor, int pWaterSurface,
            double pNativeBlend) {
        int submergedNativeFloor = Math.min(pExistingFloor, pWaterSurface - 4);
        return (int) Math.round(lerp(pAuthoredFloor, submergedNativeFloor, smoothStep(pNativeBlend)));
    }

    /**
     * Where native land stands above water, eases from the blended floor up to the native surface.
     * Example: authored 45, floor 70, water 62, surface 72 and blend 0.5 give floor 52, then about
     * 59.
     */
    static int blendedOuterTerrainY(int pAuthoredFloor, int pExistingSurface, int pExistingFloor,
            int pWaterSurface, double pNativeBlend) {
        int submergedFloor = blendedOceanFloorY(pAuthoredFloor, pExistingFloor, pWaterSurface, pNativeBlend);
        if (pExistingSurface <= pWaterSurface) {
            return submergedFloor;
        }

        double landProgress = smoothStep(Math.clamp((pNativeBlend - LAND_TRANSITION_START) / (1.0 - LAND_TRANSITION_START), 0.0, 1.0));
        return (int) Math.round(lerp(submergedFloor, pExistingSurface, landProgress));
    }

    /**
     * Example: fillFrom 48 and surface 45 give 31, clamped to the build bottom.
     */
    static int sealedFoundationBottomY(int pFillFrom, int pSurfaceY, int pMinBuildHeight) {
        return Math.max(pMinBuildHeight, Math.min(pFillFrom, pSurfaceY - SEA_BED_SEAL_DEPTH));
    }

    static boolean usesNativeLandMaterialAt(int pDeltaX, int pDeltaZ, long pShapeSeed, double pNativeBlend) {
        double threshold = NATIVE_MATERIAL_BLEND_CENTER + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x5C81DL, 21.0) * NATIVE_MATERIAL_BLEND_NOISE;
        return pNativeBlend >= threshold;
    }

    static boolean preservesNativeLandColumnAt(int pDeltaX, int pDeltaZ, long pShapeSeed, double pNativeBlend) {
        double threshold = NATIVE_COLUMN_PRESERVE_CENTER + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x1AF39L, 29.0) * NATIVE_COLUMN_PRESERVE_NOISE;
        return pNativeBlend >= threshold;
    }

    // Natural ground blocks are kept as they are; anything else takes the authored state.
    static class_2680 nativeTransitionState(class_2680 pExisting, class_2680 pAuthored) {
        return pExisting.method_27852(class_2246.field_10219)
                || pExisting.method_27852(class_2246.field_10566)
                || pExisting.method_27852(class_2246.field_10253)
                || pExisting.method_27852(class_2246.field_10520)
                || pExisting.method_27852(class_2246.field_28685)
                || pExisting.method_27852(class_2246.field_10402)
                || pExisting.method_26164(class_3481.field_29822)
                || pExisting.method_26164(class_3481.field_15466)
                || pExisting.method_26164(class_3481.field_25806)
                || pExisting.method_26164(class_3481.field_29823)
                || pExisting.method_27852(class_2246.field_10255)
                || pExisting.method_27852(class_2246.field_10460)
                || pExisting.method_27852(class_2246.field_10295)
                || pExisting.method_27852(class_2246.field_10225)
                || pExisting.method_27852(class_2246.field_10384)
                ? pExisting
                : pAuthored;
    }

    /**
     * Ground height under any tree canopy at a world column.
     */
    private static int nativeGroundSurfaceY(class_5281 pLevel, int pX, int pZ, int pMinBuildHeight,
            class_2338.class_2339 pCursor) {
        int surface = pLevel.method_8624(class_2902.class_2903.field_13203, pX, pZ) - 1;
        pCursor.method_10103(pX, surface, pZ);
        class_2680 top = pLevel.method_8320(pCursor);
        if (!top.method_26164(class_3481.field_15475) && !top.method_26164(class_3481.field_15503)) {
            return surface;
        }
        // A leaf canopy is not the ground the rooted base should sit on. Find the first
        // non-canopy, non-log block beneath the tree stack before settling.
        int minimumProbeY = Math.max(pMinBuildHeight, surface - 64);
        for (int y = surface - 1; y >= minimumProbeY; y--) {
            pCursor.method_10103(pX, y, pZ);
            class_2680 state = pLevel.method_8320(pCursor);
            if (!state.method_26215()
                    && !state.method_26164(class_3481.field_15475)
                    && !state.method_26164(class_3481.field_15503)) {
                return y;
            }
        }
        return surface;
    }

    /**
     * Natural terrain, then lowered where island land or the resting footprint asks for a
     * different surface.
     */
    private static TerrainColumn terrainColumnAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
        TerrainColumn natural = naturalTerrainColumn(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
        if (natural == null) {
            return null;
        }
        RestingSite site = restingSite(pShapeSeed, pMaxBuildHeight);
        // Only island land and columns of the resting footprint are reshaped.
        if (!isIslandLandAt(pDeltaX, pDeltaZ, pShapeSeed)
                && !RedDeathRestingFootprint.containsOccupiedColumn(pDeltaX - site.offsetX(), pDeltaZ - site.offsetZ())) {
            return natural;
        }
        // RedDeathRestingFootprint.surface gives this column's footprint surface from the natural
        // surface and the site's root Y.
        int surface = RedDeathRestingFootprint.surface(pDeltaX - site.offsetX(), pDeltaZ - site.offsetZ(),
                natural.surfaceY(), site.rootY());
        // Close to the shoreline the surface never rises above the natural terrain and is not dug
        // below the water surface.
        if (coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed) - Math.hypot(pDeltaX, pDeltaZ) < 8.0) {
            // Example near the shore: natural 64 with a footprint surface of 60 becomes 62.
            surface = Math.min(natural.surfaceY(), Math.max(waterSurfaceY(63), surface));
        }
        // An unchanged surface keeps the natural column, stack mask included.
        return surface == natural.surfaceY() ? natural : excavateRestingColumn(natural, surface);
    }

    /**
     * Lowers a column to pSurfaceY, never raising it, and removes stack rock above the new top.
     * Kind becomes SEA_STACK with a stack, BEACH for tops from 62 to 65, else ROCK; lava is always
     * cleared.
     */
    static TerrainColumn excavateRestingColumn(TerrainColumn pNatural, int pSurfaceY) {
        int surface = Math.min(pNatural.surfaceY(), pSurfaceY);
        SeaStackSample stack = pNatural.seaStack();
        if (stack != null) {
            stack = stack.without(SeaStackSample.span(surface + 1, 295));
            if (!stack.isEmpty()) {
                surface = Math.min(surface, stack.surfaceY());
            }
        }
        return new TerrainColumn(surface,
                stack != null ? SurfaceKind.SEA_STACK
                        : surface >= waterSurfaceY(63) && surface <= 65 ? SurfaceKind.BEACH : SurfaceKind.ROCK,
                false, stack);
    }

    private static TerrainColumn naturalTerrainColumn(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
        double radius = Math.hypot(pDeltaX, pDeltaZ);
        double coast = coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
        // Stacks are not sampled more than 20 blocks inside the coast.
        SeaStackSample stack = radius < coast - COASTAL_STACK_OVERLAP_DEPTH ? null : seaStackSample(pDeltaX, pDeltaZ, pShapeSeed);
        return naturalTerrainColumn(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight, stack);
    }

    /**
     * Classifies a column by its radius against the coastline for its direction. Inside: beach
     * band, then rock toe, then mountain. Just outside: the underwater shelf. Beyond that: a
     * stack, or ocean floor up to radius 850, else null. Inside the shelf, the stack is overlaid
     * on the base column.
     */
    private static TerrainColumn naturalTerrainColumn(int pDeltaX, int pDeltaZ, long pShapeSeed,
            int pMaxBuildHeight, SeaStackSample pStack) {
        double radius = Math.hypot(pDeltaX, pDeltaZ);
        // Land and water are decided by a two-dimensional distance field before any height is computed.
        double coast = coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
        SeaStackSample stack = pStack;
        if (radius <= coast) {
            double angle = Math.atan2(pDeltaZ, pDeltaX);
            double cove = coveCut(angle, pShapeSeed);
            double beachWidth = beachWidth(pDeltaX, pDeltaZ, angle, cove, pShapeSeed);
            double coastalDepth = coast - radius;

            // Beach band: from the waterline inward by the local beach width.
            if (coastalDepth <= beachWidth) {
                double beachProgress = Math.clamp(coastalDepth / beachWidth, 0.0, 1.0);
                double beachNoise = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x44BC91L, 29.0) * 0.78
                        + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x2AD17L, 9.0) * 0.30;
                // The noise fades to zero both at the waterline and at the rock toe, so the beach
                // meets its neighbours level.
                double edgeSafeNoise = beachNoise * Math.sin(Math.PI * beachProgress);
                // The height climbs from 62 at the waterline to 65 at the toe. Example: halfway
                // gives 63.4 plus up to about ±1.1 of noise, clamped to 62 to 65.
                int beachHeight = Math.clamp(
                        (int) Math.round(62.0 + smoothStep(beachProgress) * 2.8 + edgeSafeNoise),
                        62,
                        65
                );
                return overlayCoastalSeaStack(new TerrainColumn(beachHeight, SurfaceKind.BEACH, false), stack);
            }

            double toeProgress = Math.clamp((coastalDepth - beachWidth) / MOUNTAIN_TOE_WIDTH, 0.0, 1.0);
            // Where this edge is not clamped to 135, the mountain's base of 73 at the edge meets
            // the toe's top of 73.
            double mountainEdge = Math.max(135.0, coast - beachWidth - MOUNTAIN_TOE_WIDTH);
            if (toeProgress < 1.0) {
                // The toe climbs from 65 to 73 over 18 blocks.
                int toeHeight = (int) Math.round(lerp(65.0, 73.0, smoothStep(toeProgress)));
                return overlayCoastalSeaStack(new TerrainColumn(toeHeight, SurfaceKind.ROCK, false), stack);
            }

            MountainSample mountain = mountainSample(radius, pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight,
                    mountainEdge);
            return overlayCoastalSeaStack(
                    new TerrainColumn(mountain.height(), mountain.kind(), mountain.lava()), stack);
        }

        double shelfWidth = underwaterShelfWidth(pDeltaX, pDeltaZ, pShapeSeed);
        if (radius <= coast + shelfWidth) {
            double shelfProgress = Math.clamp((radius - coast) / shelfWidth, 0.0, 1.0);
            double shelfNoise = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x7B391L, 17.0) * 1.3;
            // Slopes from 61 at the coast to about 44 at the shelf edge, with ±1.3 of noise,
            // clamped to 43 to 61.
            int shelfHeight = Math.clamp(
                    (int) Math.round(61.0 - 17.0 * Math.pow(shelfProgress, 1.15) + shelfNoise),
                    43,
                    61
            );
            return overlayCoastalSeaStack(new TerrainColumn(shelfHeight, SurfaceKind.SHOAL, false), stack);
        }

        // Past the shelf a stack stands on its own mask, with nothing below to merge.
        if (stack != null) {
            return new TerrainColumn(stack.surfaceY(), SurfaceKind.SEA_STACK, false, stack);
        }

        double oceanBoundary = oceanClearingOuterBoundary(pDeltaX, pDeltaZ, pShapeSeed);
        if (radius > oceanBoundary) {
            return null;
        }

        double feather = oceanClearingBlendAt(pDeltaX, pDeltaZ, pShapeSeed);
        double bedNoise = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x4E2A71L, 54.0) * 3.2
                + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x17CC9L, 19.0) * 1.1;
        // The floor rises from about 43 toward 57 across the rim feather so it meets the outer
        // ocean, clamped to 38 to 60.
        int oceanFloor = Math.clamp(
                (int) Math.round(43.0 + bedNoise + smoothStep(feather) * 14.0),
                38,
                60
        );
        return new TerrainColumn(oceanFloor, SurfaceKind.OCEAN_FLOOR, false);
    }

    /**
     * Applies a stack only where it rises above the base column.
     */
    private static TerrainColumn overlayCoastalSeaStack(TerrainColumn pBase, SeaStackSample pStack) {
        if (pStack == null || pStack.surfaceY() <= pBase.surfaceY()) {
            return pBase;
        }
        // Fills the stack's mask solid up to the base surface, so stack holes never cut into the
        // ground beneath it.
        SeaStackSample combined = pStack.merge(SeaStackSample.span(42, pBase.surfaceY()));
        return new TerrainColumn(combined.surfaceY(), SurfaceKind.SEA_STACK, false, combined);
    }

    static double coastlineRadius(int pDeltaX, int pDeltaZ, long pShapeSeed) {
        double angle = Math.atan2(pDeltaZ, pDeltaX);
        // Noise is read on the radius-290 ring in the column's direction. Every point along a ray
        // therefore shares one coastline radius, and the land test is one comparison per
        // direction.
        int noiseX = (int) Math.round(Math.cos(angle) * 290.0);
        int noiseZ = (int) Math.round(Math.sin(angle) * 290.0);
        double phaseA = phase(pShapeSeed, 0x4C11DB7L);
        double phaseB = phase(pShapeSeed, 128269201L);
        double angularShape = Math.sin(angle * 3.0 + phaseA) * 13.5
                + Math.sin(angle * 5.0 + phaseB) * 8.5;
        double broadNoise = coherentNoise(noiseX, noiseZ, pShapeSeed ^ 0x173AC9L, 105.0) * 13.0;
        double detailNoise = coherentNoise(noiseX, noiseZ, pShapeSeed ^ 0x6B512DL, 39.0) * 5.5;
        // A broad shoulder pushes the coast outward toward the east.
        double easternBeachShoulder = 16.0 * Math.exp(-Math.pow(angleDifference(angle, 0.0) / 0.62, 2.0));
        double coast = ISLAND_BASE_RADIUS + angularShape + broadNoise + detailNoise + easternBeachShoulder
                - coveCut(angle, pShapeSeed);
        // The eastern beach radius is a lower bound for the coastline; the result stays within fixed limits.
        return Math.clamp(Math.max(coast, easternBeachCoastRadius(angle, pShapeSeed)), 278.0, 390.0);
    }

    /**
     * True for offsets at or inside the coastline radius for their direction.
     */
    public static boolean isIslandLandAt(int pDeltaX, int pDeltaZ, long pShapeSeed) {
        return Math.hypot(pDeltaX, pDeltaZ) <= coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
    }

    /**
     * An eastern coastline lower bound: a Gaussian bulge around +X broken up by harmonics, with
     * two narrow cove cuts, that cannot fall below a protected nose due east.
     */
    private static double easternBeachCoastRadius(double pAngle, long pShapeSeed) {
        double easternDifference = angleDifference(pAngle, 0.0);
        double easternEnvelope = Math.exp(-0.5 * Math.pow(easternDifference / 0.43, 2.0));
        double seventhPhase = phase(pShapeSeed, 334893L);
        double eleventhPhase = phase(pShapeSeed, 473745L);
        // Subtracting each phase's sine makes the harmonic term exactly 0 at due east.
        double harmonicBreakup = easternEnvelope
                * ((Math.sin(easternDifference * 7.0 + seventhPhase) - Math.sin(seventhPhase)) * 10.0
                + (Math.sin(easternDifference * 11.0 + eleventhPhase) - Math.sin(eleventhPhase)) * 6.0);

        // Two narrow coves cut into the eastern shoulder at slightly seeded angles.
        double firstCoveCenter = 0.28 + (unitDouble(mix(pShapeSeed ^ 0x391CDL)) * 2.0 - 1.0) * 0.035;
        double secondCoveCenter = -0.38 + (unitDouble(mix(pShapeSeed ^ 0x5A12FL)) * 2.0 - 1.0) * 0.045;
        double coveCuts = 22.0 * angularPeak(pAngle, firstCoveCenter, 0.09)
                + 19.0 * angularPeak(pAngle, secondCoveCenter, 0.11);

        double shapedCoast = 285.0 + 100.0 * easternEnvelope + harmonicBreakup - coveCuts;
        // A narrow nose due east that the harmonics and coves cannot cut below.
        double protectedNose = 285.0
                + 80.0 * easternEnvelope
                + 20.0 * Math.exp(-0.5 * Math.pow(easternDifference / 0.12, 2.0));
        // Due east the nose alone is 285 + 80 + 20 = 385, so coastlineRadius is at least 385
        // there.
        return Math.max(shapedCoast, protectedNose);
    }

    /**
     * Radius where the rock toe ends and the mountain begins, at least 135.
     */
    private static double mountainEdge(int pDeltaX, int pDeltaZ, long pShapeSeed) {
        double angle = Math.atan2(pDeltaZ, pDeltaX);
        double coast = coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
        return Math.max(135.0, coast - beachWidth(pDeltaX, pDeltaZ, angle, coveCut(angle, pShapeSeed), pShapeSeed) - MOUNTAIN_TOE_WIDTH);
    }

    /**
     * Beach width for a column: a base of 62 blocks plus angular waves, eastern widening, noise
     * and the cove boost, minus rock tongues on eight lobes. It is clamped to 28 to 165.
     */
    private static double beachWidth(int pDeltaX, int pDeltaZ, double pAngle, double pCove, long pShapeSeed) {
        double easternDifference = angleDifference(pAngle, 0.0);
        double easternEnvelope = Math.exp(-Math.pow(easternDifference / 0.38, 2.0));
        // A narrow apron due east widens the beach further.
        double protectedSpawnApron = Math.exp(-Math.pow(easternDifference / 0.14, 2.0));
        double globalAngularShape = Math.sin(pAngle * 2.0 + phase(pShapeSeed, 400355L)) * 11.0
                + Math.sin(pAngle * 4.0 + phase(pShapeSeed, 182225L)) * 8.0
                + Math.sin(pAngle * 7.0 + phase(pShapeSeed, 324241L)) * 6.0;
        double tongueWave = Math.max(0.0, Math.cos(pAngle * 8.0 + phase(pShapeSeed, 380209L)));
        double rockTongues = 34.0 * Math.pow(tongueWave, 7.0);
        double broadBreakup = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x68DB3L, 83.0) * 12.0;
        double shapedWidth = 62.0
                + Math.min(18.0, pCove * 0.65)
                + globalAngularShape
                + easternEnvelope * 52.0
                + protectedSpawnApron * 92.0
                - rockTongues
                + broadBreakup
                + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x2D91A7L, 31.0) * 5.0;
        // Toward the east the beach never narrows below this width.
        double spawnSafetyWidth = 164.0 * Math.exp(-Math.pow(easternDifference / 0.24, 2.0));
        // Due east the floor term is 164, so at offset (300, 0) the coastline is at least 385 and
        // the beach reaches inward to at most radius 226. That column is therefore always beach in
        // the natural terrain.
        return Math.clamp(Math.max(shapedWidth, spawnSafetyWidth), 28.0, 165.0);
    }

}
