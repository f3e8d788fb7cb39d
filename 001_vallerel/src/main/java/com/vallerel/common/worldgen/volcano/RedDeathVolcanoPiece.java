package com.vallerel.common.worldgen.volcano;

import com.vallerel.common.entity.boss.RedDeathHitboxLayout;
import com.vallerel.common.worldgen.BDAWorldgenTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.class_3532;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_6625;

/**
 * Structure piece that shapes the Red Death volcano island, its surrounding sea and
 * the resting site on its beach.
 */
public final class RedDeathVolcanoPiece extends class_3443 {

    public static final int INFLUENCE_RADIUS = 850;
    public static final int BIOME_RADIUS = 850;
    private static final double ISLAND_BASE_RADIUS = 290.0;

    public static final int BEACH_PLATFORM_SURFACE_Y = 65;

    public static final int HELHEIMS_GATE_INNER_RADIUS = 330;

    public static final int GENERATION_VERSION = 5;

    private static final int SEA_STACK_FLOOR_Y = 42;
    private static final int SEA_STACK_MASK_BASE_Y = 40;
    private static final int HERO_STACK_CELL_SIZE = 245;
    private static final int MAJOR_STACK_CELL_SIZE = 108;
    private static final int MINOR_STACK_CELL_SIZE = 38;
    private static final int REEF_CELL_SIZE = 32;
    static final double MAX_AUTHORED_STACK_DIMENSION = 230.0;
    public static final int BEACH_SPAWN_OFFSET_X = 300;

    private static final double COASTAL_STACK_OVERLAP_DEPTH = 20.0;
    private static final double SILHOUETTE_STACK_DIMENSION = 68.0;
    private static final double PROTECTED_STACK_DIMENSION = 90.0;
    private static final double LARGE_STACK_MINIMUM_SEPARATION = 0.72;
    private static final double SMALL_STACK_CORE_CLEARANCE = 0.62;
    private static final int SEA_STACK_QUERY_BUCKET_SIZE = 128;
    private static final int SEA_STACK_FIELD_CACHE_LIMIT = 8;

    private static final int RESTING_SITE_CACHE_LIMIT = 256;
    private static final int RESTING_SITE_MINIMUM_RADIUS = 300;
    private static final int RESTING_SITE_MAXIMUM_RADIUS = 385;
    private static final int RESTING_SITE_RADIUS_STEP = 5;
    private static final int RESTING_SITE_MAXIMUM_ANGLE_STEP = 12;
    private static final double RESTING_SITE_ANGLE_STEP = 0.05;
    private static final double SLEEPING_TERRAIN_TOLERANCE = 0.25;
    private static final double UNDERWATER_SHELF_WIDTH = 48.0;
    private static final double OCEAN_CLEARING_FEATHER_WIDTH = 54.0;
    private static final double LAND_TRANSITION_START = 0.18;
    private static final double NATIVE_MATERIAL_BLEND_CENTER = 0.42;
    private static final double NATIVE_MATERIAL_BLEND_NOISE = 0.16;
    private static final double NATIVE_COLUMN_PRESERVE_CENTER = 0.945;
    private static final double NATIVE_COLUMN_PRESERVE_NOISE = 0.025;
    private static final int SEA_BED_SEAL_DEPTH = 14;
    private static final double MOUNTAIN_TOE_WIDTH = 18.0;
    static final int CRATER_LAVA_TOP = 252;

    private static final double TWO_PI = Math.PI * 2.0;

    private static final int GENERATION_MARKER_VERSION_BITS = 8;
    private static final int GENERATION_MARKER_MAGIC_LENGTH = 4;
    private static final int GENERATION_MARKER_LENGTH = 12;
    private static final String CENTER_X_TAG = "CenterX";
    private static final String CENTER_Z_TAG = "CenterZ";
    private static final String SHAPE_SEED_TAG = "ShapeSeed";
    private static final String GENERATION_VERSION_TAG = "GenerationVersion";

    // Both caches are copy-on-write: readers see immutable snapshots, writers hold the lock.
    private static final Object SEA_STACK_FIELD_CACHE_LOCK = new Object();
    private static final Object RESTING_SITE_CACHE_LOCK = new Object();
    private static volatile Map<Long, SeaStackField> seaStackFieldCache = Map.of();
    private static long seaStackFieldBuildCount;
    // Candidate offsets ordered by closeness to the minimum radius, then to the +X beach spawn.
    private static final List<RestingCandidate> RESTING_SITE_CANDIDATES = createRestingSiteCandidates();
    private static volatile Map<RestingSiteKey, RestingSite> restingSiteCache = Map.of();

    /** Per-column variation of strata and veins, sampled once for the whole column. */
    private record RockColumnPalette(double macro, double vein, double strataPhase) {}

    private final int centerX;

    private final int centerZ;

    private final long shapeSeed;

    private final int generationVersion;

    RedDeathVolcanoPiece(int pCenterX, int pCenterZ, long pShapeSeed, class_3341 pRegionalBounds) {
        super(BDAWorldgenTypes.RED_DEATH_VOLCANO_PIECE.get(), 0, pRegionalBounds);
        this.centerX = pCenterX;
        this.centerZ = pCenterZ;
        this.shapeSeed = pShapeSeed;
        // New pieces always carry the current generation version, and pieces loaded from a tag
        // keep whatever version they were saved with.
        this.generationVersion = GENERATION_VERSION;
    }

    public RedDeathVolcanoPiece(class_2487 pTag) {
        super(BDAWorldgenTypes.RED_DEATH_VOLCANO_PIECE.get(), pTag);
        this.centerX = pTag.method_10550(CENTER_X_TAG);
        this.centerZ = pTag.method_10550(CENTER_Z_TAG);
        this.shapeSeed = pTag.method_10537(SHAPE_SEED_TAG);
        // Older saves may lack the version tag. The version is read through a helper instead of
        // directly.
        this.generationVersion = generationVersionFromTag(pTag);
    }

    public static class_2338 beachSpawn(class_2338 pCenter) {
        // This overload places the spawn at a fixed +X offset, one block above the beach platform.
        // It ignores the seed and the terrain.
        return new class_2338(pCenter.method_10263() + BEACH_SPAWN_OFFSET_X,
                BEACH_PLATFORM_SURFACE_Y + 1, pCenter.method_10260());
    }

    public static class_2338 beachSpawn(class_2338 pCenter, long pShapeSeed, int pMaxBuildHeight) {
        RestingSite site = restingSite(pShapeSeed, pMaxBuildHeight);
        return new class_2338(pCenter.method_10263() + site.offsetX(), site.rootY(),
                pCenter.method_10260() + site.offsetZ());
    }

    static RestingSite restingSite(long pShapeSeed, int pMaxBuildHeight) {
        RestingSiteKey key = new RestingSiteKey(pShapeSeed, pMaxBuildHeight);
        RestingSite cached = restingSiteCache.get(key);
        if (cached != null) {
            return cached;
        }
        // This is double-checked locking. The volatile snapshot is read again under the lock so
        // that two threads do not both resolve and insert the same key.
        synchronized (RESTING_SITE_CACHE_LOCK) {
            cached = restingSiteCache.get(key);
            if (cached != null) {
                return cached;
            }
            RestingSite resolved = resolveRestingSite(pShapeSeed, pMaxBuildHeight);
            LinkedHashMap<RestingSiteKey, RestingSite> updated = new LinkedHashMap<>(restingSiteCache);
            // When the cache is full, the oldest inserted entry is evicted, which keeps the
            // insertion order. The map is then frozen again with Map.copyOf, so readers never see
            // it half updated.
            if (updated.size() >= RESTING_SITE_CACHE_LIMIT) {
                updated.remove(updated.keySet().iterator().next());
            }
            updated.put(key, resolved);
            restingSiteCache = Map.copyOf(updated);
            return resolved;
        }
    }

    private static RestingSite resolveRestingSite(long pShapeSeed, int pMaxBuildHeight) {
        // Walk inward from the preferred beach offset until every resting contact lies on
        // dry island ground.
        for (int offsetX = BEACH_SPAWN_OFFSET_X; offsetX >= BEACH_SPAWN_OFFSET_X - 16; offsetX--) {
            boolean dry = true;
            double lowestPaw = Double.POSITIVE_INFINITY;
            int anchorSurface = Integer.MAX_VALUE;
            for (RedDeathRestingFootprint.Contact contact : RedDeathRestingFootprint.contacts()) {
                int minimumNatural = Integer.MAX_VALUE;
                for (int x = contact.minX(); x <= contact.maxX(); x++) {
                    for (int z = contact.minZ(); z <= contact.maxZ(); z++) {
                        TerrainColumn natural =
                                naturalTerrainColumn(offsetX + x, z, pShapeSeed, pMaxBuildHeight);
                        // A contact cell counts as wet if it has no terrain, is lava, lies below
                        // the water surface for sea level 63, or is not island land.
                        if (natural == null || natural.lava() || natural.surfaceY() < waterSurfaceY(63)
                                || !isIslandLandAt(offsetX + x, z, pShapeSeed)) {
                            dry = false;
                        } else {
                            minimumNatural = Math.min(minimumNatural, natural.surfaceY());
                        }
                    }
                }
                // The root height is anchored to the contact whose paw reaches lowest. It rests on
                // the lowest natural surface under that contact's cells.
                if (contact.paw() && contact.minY() < lowestPaw) {
                    lowestPaw = contact.minY();
                    anchorSurface = minimumNatural;
                }
            }
            if (dry) {
                return new RestingSite(offsetX,
                        // Rest the lowest paw just above the ground under it.
                        Math.max((int) Math.ceil(anchorSurface + 1.05 - lowestPaw),
                                RedDeathRestingFootprint.minimumRootForDryContacts(
                                        waterSurfaceY(63))), 0);
            }
        }
        throw new IllegalStateException("No existing dry Red Death paw and jaw footprint for seed "
                + pShapeSeed);
    }

    /**
     * This returns the lowest root Y at which every hitbox node clears the natural terrain, probed
     * at the node's centre and at its corners. It is never below one block above the beach
     * platform or the root surface, and it returns early once the value passes the largest useful
     * Y.
     */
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
        // The constant converts radians to degrees, about 180 divided by pi, and turns the offset
        // direction into a yaw.
        return (float) (class_3532.method_15349(-pOffsetX, pOffsetZ) * 57.2957763671875);
    }

    private static List<RestingCandidate> createRestingSiteCandidates() {
        List<RestingCandidate> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int radius = RESTING_SITE_MINIMUM_RADIUS; radius <= RESTING_SITE_MAXIMUM_RADIUS;
                radius += RESTING_SITE_RADIUS_STEP) {
            for (int angleStep = 0; angleStep <= RESTING_SITE_MAXIMUM_ANGLE_STEP; angleStep++) {
                // A step of zero is visited once, and every other step is visited both above and
                // below the +X axis.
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
        // Ties are broken step by step: squared distance from the minimum radius, then distance to
        // the preferred beach offset, then smaller |Z|, then X, then Z. This keeps the order fully
        // deterministic.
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

    @Override
    protected void method_14943(class_6625 pContext, class_2487 pTag) {
        // These four tags must match what the tag constructor reads back.
        pTag.method_10569(CENTER_X_TAG, this.centerX);
        pTag.method_10569(CENTER_Z_TAG, this.centerZ);
        pTag.method_10544(SHAPE_SEED_TAG, this.shapeSeed);
        pTag.method_10569(GENERATION_VERSION_TAG, this.generationVersion);
    }

    @Override
    public void method_14931(class_5281 pLevel, class_5138 pStructureManager, class_2794 pGenerator,
            class_5819 pRandom, class_3341 pChunkBounds, class_1923 pChunkPos, class_2338 pPosition) {
        int minX = Math.max(this.field_15315.method_35415(), pChunkBounds.method_35415());
        int maxX = Math.min(this.field_15315.method_35418(), pChunkBounds.method_35418());
        int minZ = Math.max(this.field_15315.method_35417(), pChunkBounds.method_35417());
        int maxZ = Math.min(this.field_15315.method_35420(), pChunkBounds.method_35420());
        int minBuildHeight = pLevel.method_31607();
        int maxBuildHeight = pLevel.method_31600();
        int seaLevel = pGenerator.method_16398();
        int waterSurface = waterSurfaceY(seaLevel);
        class_2338.class_2339 cursor = new class_2338.class_2339();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int deltaX = x - this.centerX;
                int deltaZ = z - this.centerZ;
                TerrainColumn column = terrainColumnAt(deltaX, deltaZ, this.shapeSeed, maxBuildHeight);
                // The heightmap returns the first free Y, so subtracting 1 gives the topmost
                // occupied block.
                int existingSurface = pLevel.method_8624(class_2902.class_2903.field_13194, x, z) - 1;
                // A null column lies outside the shaped area, and this column is left untouched.
                if (column == null) continue;

                int existingFloor = pLevel.method_8624(class_2902.class_2903.field_13195, x, z) - 1;
                // Ocean floor columns whose native ocean already fits the authored floor are
                // skipped, so existing seas are kept as they are.
                if (column.kind() == SurfaceKind.OCEAN_FLOOR
                        && shouldPreserveNativeOcean(existingSurface, existingFloor, waterSurface,
                        column.surfaceY())) {
                    continue;
                }

                // Solid fill starts just above the old ocean floor, but never above Y 48, so a
                // column whose native floor is high is still rebuilt from 48 up. The result is
                // clamped to the level's minimum build height.
                int fillFrom = Math.max(minBuildHeight, Math.min(existingFloor + 1, 48));
                int surfaceY = Math.clamp(column.surfaceY(), minBuildHeight, maxBuildHeight - 1);
                boolean useNativeLandMaterial = false;
                double nativeBlend = 0.0;
                boolean nativeLand = false;
                int existingGroundSurface = existingSurface;
                if (column.kind() == SurfaceKind.OCEAN_FLOOR) {
                    nativeBlend = oceanClearingBlendAt(deltaX, deltaZ, this.shapeSeed);
                    nativeLand = existingSurface > waterSurface
                            && nativeBlend > LAND_TRANSITION_START;
                    // Outer ocean columns over native land blend toward the existing terrain.
                    if (nativeLand) {
                        existingGroundSurface = nativeGroundSurfaceY(pLevel, x, z,
                                minBuildHeight, cursor);
                        // Native land columns in the outer feather can be left untouched entirely.
                        // Those that are rebuilt may take on native materials through the blend
                        // check below.
                        if (preservesNativeLandColumnAt(deltaX, deltaZ, this.shapeSeed,
                                nativeBlend)) {
                            continue;
                        }
                        useNativeLandMaterial = usesNativeLandMaterialAt(deltaX, deltaZ,
                                this.shapeSeed, nativeBlend);
                    }
                    // Ocean floor columns blend the authored height toward the native ground or
                    // floor by the clearing blend weight. The blended height is clamped into the
                    // build range again.
                    surfaceY = Math.clamp(blendedOuterTerrainY(surfaceY, existingGroundSurface,
                            existingFloor, waterSurface, nativeBlend), minBuildHeight,
                            maxBuildHeight - 1);
                }

                // A column owns its water only when the new surface ends below the water line and
                // the column is shoal, ocean floor, beach or sea stack. Only owned columns get a
                // sealed foundation and a full refill with water.
                boolean ownsWaterColumn = surfaceY < waterSurface
                        && (column.clearsToWater()
                        || column.kind() == SurfaceKind.BEACH
                        || column.kind() == SurfaceKind.SEA_STACK);
                int solidFrom = ownsWaterColumn
                        ? sealedFoundationBottomY(fillFrom, surfaceY, minBuildHeight) : fillFrom;
                RockColumnPalette rockPalette = rockColumnPaletteAt(x, z, this.shapeSeed);
                for (int y = solidFrom; y <= surfaceY; y++) {
                    cursor.method_10103(x, y, z);
                    // Sea stack samples can carve holes inside a column. Holes at or below the
                    // water surface become water and holes above it become air, so arches and
                    // caves fill the way open sea would.
                    if (column.seaStack() != null && !column.seaStack().solidAt(y)) {
                        pLevel.method_8652(cursor, y <= waterSurface
                                ? class_2246.field_10382.method_9564()
                                : class_2246.field_10124.method_9564(), 2);
                        continue;
                    }
                    class_2680 authored = blockFor(column, rockPalette, x, y, z,
                            surfaceY, this.shapeSeed);
                    if (useNativeLandMaterial) {
                        authored = nativeTransitionState(pLevel.method_8320(cursor), authored);
                    }
                    pLevel.method_8652(cursor, authored, 2);
                }

                int occupiedTop = surfaceY;
                if (column.lava()) {
                    // Lava columns are filled up to the fixed crater lava top.
                    occupiedTop = Math.min(CRATER_LAVA_TOP, maxBuildHeight - 1);
                    for (int y = surfaceY + 1; y <= occupiedTop; y++) {
                        cursor.method_10103(x, y, z);
                        pLevel.method_8652(cursor, class_2246.field_10164.method_9564(), 2);
                    }
                }
                if (ownsWaterColumn) {
                    // Clear the old column above the new surface, then refill it with water.
                    int replaceTop = Math.min(Math.max(existingSurface, waterSurface),
                            maxBuildHeight - 1);
                    for (int y = surfaceY + 1; y <= replaceTop; y++) {
                        cursor.method_10103(x, y, z);
                        pLevel.method_8652(cursor, class_2246.field_10124.method_9564(), 2);
                    }
                    for (int y = surfaceY + 1; y <= Math.min(waterSurface, maxBuildHeight - 1); y++) {
                        cursor.method_10103(x, y, z);
                        pLevel.method_8652(cursor, class_2246.field_10382.method_9564(), 2);
                    }
                }
                // Remove leftover blocks between the new top and the old surface.
                int clearTop = existingSurface;
                // For owned columns, clearing starts above the water surface so the water just
                // placed is kept. Otherwise it starts right above the new top, which is the lava
                // top on crater columns.
                int clearFrom = ownsWaterColumn ? Math.max(waterSurface + 1, occupiedTop + 1)
                        : occupiedTop + 1;
                // This runs only when the old surface stood above the new top or the column owns
                // its water. Air is skipped, so cells that are already empty are never written
                // again.
                if (existingSurface > occupiedTop || ownsWaterColumn) {
                    for (int y = clearFrom; y <= Math.min(clearTop, maxBuildHeight - 1); y++) {
                        cursor.method_10103(x, y, z);
                        if (!pLevel.method_8320(cursor).method_26215()) {
                            pLevel.method_8652(cursor, class_2246.field_10124.method_9564(), 2);
                        }
                    }
                }
            }
        }
        placeGenerationReadinessMarkers(pLevel, pChunkBounds, minBuildHeight,
                maxBuildHeight);
    }

    private void placeGenerationReadinessMarkers(class_5281 pLevel,
            class_3341 pChunkBounds, int pMinBuildHeight, int pMaxBuildHeight) {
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
        List<class_2680> states = generationReadinessMarkerStates(this.generationVersion);
        for (int offset = 0; offset < states.size(); offset++) {
            pLevel.method_8652(base.method_10086(offset), states.get(offset), 2);
        }
    }

    static class_2338 generationReadinessMarkerBase(class_2338 pAnchor, int pMinBuildHeight,
            int pMaxBuildHeight) {
        // The marker stack is 12 blocks tall, so its base sits at the minimum build height plus
        // 16, lowered when needed so the top stays inside the level. If the level is shorter than
        // the stack, the base falls back to the minimum build height.
        int maximumBaseY = pMaxBuildHeight - GENERATION_MARKER_LENGTH;
        int baseY = Math.clamp(pMinBuildHeight + 16, pMinBuildHeight, Math.max(pMinBuildHeight,
                maximumBaseY));
        return new class_2338(pAnchor.method_10263(), baseY, pAnchor.method_10260());
    }

    record RestingSite(int offsetX, int rootY, int offsetZ) {}

    private record RestingSiteKey(long shapeSeed, int maxBuildHeight) {}

    private record RestingCandidate(int offsetX, int offsetZ) {
        private long distanceFromPreferredSqr() {
            long deltaX = offsetX - BEACH_SPAWN_OFFSET_X;
            return deltaX * deltaX + (long) offsetZ * offsetZ;
        }
    }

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

    record TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava, SeaStackSample seaStack) {
        private TerrainColumn(int pSurfaceY, SurfaceKind pKind, boolean pLava) {
            this(pSurfaceY, pKind, pLava, null);
        }

        /**
         * Only shoal and ocean floor columns clear their water column by kind. Beach and sea stack
         * columns are added separately where water ownership is decided.
         */
        private boolean clearsToWater() {
            return this.kind == SurfaceKind.SHOAL || this.kind == SurfaceKind.OCEAN_FLOOR;
        }
    }

}
