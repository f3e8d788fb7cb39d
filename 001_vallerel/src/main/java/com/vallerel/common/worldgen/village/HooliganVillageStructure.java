/*
 * Generates a coastal village: the structure entry point checks that the chunk's center column has
 * a suitable height, an open-water direction and grassy land, then defers piece assembly to a
 * generator lambda. When that lambda runs, layout plans are surveyed for all four orientations,
 * candidate sites are ranked by cheap height probes and then by full lot previews, and each
 * surviving site is assembled. Assembly resolves the great hall, houses, pens and extras, routes
 * graded streets out from a commons hub and fits one shared terrain plan, falling back through
 * several recovery routes. Pieces reach the builder only inside commitAssembly, and that happens
 * inside the predicate handed to site selection, so choosing a site and committing it are one
 * step. A shared VillageSurfaceHeightCache and a per-run template metadata map are passed through
 * every stage, and the logging and evidence output written here is gated by system properties.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2470;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3485;
import net.minecraft.class_3499;
import net.minecraft.class_5742;
import net.minecraft.class_6626;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7151;
import net.minecraft.class_7924;

/**
 * Besides the framework hooks, the class exposes package-visible static helpers: the composition
 * rule, the retention rule after routing, the elevation band, the open-water search and the
 * diagnostic trace.
 */
public final class HooliganVillageStructure extends class_3195 {
    /**
     * The codec is built from the shared structure settings alone, matching the constructor, which
     * takes nothing else.
     */
    public static final MapCodec<HooliganVillageStructure> CODEC = class_3195.method_42699(HooliganVillageStructure::new);

    /**
     * The dock template's size feeds the dock-inclusive catalog, and dockFits tests its footprint
     * against the shoreline.
     */
    private static final class_2960 DOCK_TEMPLATE = BDAResource.resource("hooligan_village/dock");
    /**
     * This is the distance in blocks from the village center to the dock center along the
     * land-to-water direction. With a step of (1, 0) and a center at x 100, the dock is tested at
     * x 182.
     */
    private static final int DOCK_CENTER_DISTANCE = 82;
    /**
     * These are the distances handed to DockShorelinePreflight when it searches for an open-water
     * endpoint around a center column.
     */
    private static final int[] OPEN_WATER_PROBE_DISTANCES = {72, 96, 120};
    /**
     * This is the largest allowed gap between a piece's ground level and the hall's. It is used
     * both when lots are scored and when resolved pieces are accepted. A hall at 64 accepts pieces
     * from 52 to 76.
     */
    private static final int MAX_CONNECTED_ELEVATION_DELTA = 12;
    /**
     * These process-wide counters cap log output at 512 diagnostic lines and 4096 profile lines.
     * Every thread shares them, and nothing resets them.
     */
    private static final AtomicInteger DIAGNOSTIC_LINES = new AtomicInteger();
    private static final AtomicInteger PROFILE_LINES = new AtomicInteger();
    /**
     * A committed village needs at least this many houses and MINIMUM_COMMITTED_ANIMAL_PENS pens.
     * The same numbers are passed to the compact-layout helpers and the fallback helpers.
     */
    static final int MINIMUM_COMMITTED_HOUSES = 8;
    static final int MINIMUM_COMMITTED_ANIMAL_PENS = 1;

    public HooliganVillageStructure(class_3195.class_7302 settings) {
        super(settings);
    }

    /**
     * The framework entry point looks up the hooligan_villages placement. When that placement says
     * the chunk is not a land candidate, yet marine placement finds parent villages for it, the
     * chunk goes to the marine satellite search. In every other case, including a missing entry or
     * a placement of another type, the land search runs with a height cache built for this
     * context.
     */
    @Override
    protected Optional<class_3195.class_7150> method_38676(class_3195.class_7149 context) {
        class_7059 dataset = context.comp_561()
                .method_30530(class_7924.field_41248)
                .method_10223(BDAResource.resource("hooligan_villages"));
        if (dataset != null
                && dataset.comp_511() instanceof HooliganVillagePlacement villagePlacement
                && (!villagePlacement.isLandCandidate(context.comp_567(), context.comp_568())
                && !HooliganMarinePlacement.parentCandidates(villagePlacement, context.comp_567(), context.comp_568())
                .isEmpty())) {
            return HooliganMarineStructure.findVillageSatellite(context);
        }
        return findGenerationPoint(context, VillageSurfaceHeightCache.forContext(context));
    }

    /**
     * This recognises starts produced by the marine path. The start must pass its own first check,
     * and every piece must be a coastal piece that records a parent village chunk. A start with no
     * pieces satisfies allMatch, so the first check alone decides it.
     */
    public static boolean isMarineStart(class_3449 start) {
        return start.method_16657()
                && start.method_14963().stream().allMatch(piece -> piece instanceof HooliganVillageCoastalPiece coastalPiece
                && coastalPiece.parentVillageChunk().isPresent());
    }

    /**
     * This cheap land-side gate runs before any layout work. The chunk center column must have a
     * suitable center height, an open-water direction must exist, and the biome at that surface
     * must be grassy land; any failure yields no start. On success the origin is that column at
     * the found height, and assembly is deferred into the generator, which is given the found
     * water direction.
     */
    Optional<class_3195.class_7150> findGenerationPoint(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights
    ) {
        int centerX = context.comp_568().method_33940();
        int centerZ = context.comp_568().method_33942();
        OptionalInt centerHeight = VillageTerrainSuitability.suitableCenterHeight(
                context,
                heights,
                centerX,
                centerZ
        );
        if (centerHeight.isEmpty()) {
            return Optional.empty();
        }
        Optional<class_2350> direction = findOpenWaterDirection(context, heights, centerX, centerZ);
        if (direction.isEmpty()) {
            return Optional.empty();
        }
        class_2338 origin = new class_2338(centerX, centerHeight.getAsInt(), centerZ);
        if (!VillageCoastalBiomePolicy.isGrassyLand(
                heights.biomeAt(context, centerX, centerHeight.getAsInt(), centerZ)
        )) {
            return Optional.empty();
        }
        class_2350 waterDirection = direction.orElseThrow();
        return Optional.of(new class_3195.class_7150(
                origin,
                builder -> addVillagePieces(
                        context,
                        heights,
                        builder,
                        centerX,
                        centerZ,
                        centerHeight.getAsInt(),
                        waterDirection
                )
        ));
    }

    @Override
    public class_7151<?> method_41618() {
        return BDAWorldgenTypes.HOOLIGAN_VILLAGE.get();
    }

    /**
     * This wraps assembly with optional timing. The diagnoseAssembly property is read on every
     * call. When it is set, the height cache begins an assembly profile, and the elapsed
     * milliseconds plus the cache profile are logged for up to 4096 calls per process. The finally
     * block runs whether assembly returns or throws, and it calls writeQueryTrace either way.
     */
    private static void addVillagePieces(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            int originX,
            int originZ,
            int locatorHeight,
            class_2350 landToWater
    ) {
        boolean profile = Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly");
        if (profile) {
            heights.beginAssemblyProfile();
        }
        // started stays 0 when profiling is off; only the profile branch reads it.
        long started = profile ? System.nanoTime() : 0L;
        try {
            assembleVillagePieces(
                    context,
                    heights,
                    builder,
                    originX,
                    originZ,
                    locatorHeight,
                    landToWater
            );
        } finally {
            if (profile
                    && PROFILE_LINES.getAndIncrement() < 4096) {
                LogUtils.getLogger().info(
                        "Hooligan assembly profile at {} totalMillis={} {}",
                        context.comp_568(),
                        (System.nanoTime() - started) / 1_000_000L,
                        heights.profile()
                );
            }
            heights.writeQueryTrace();
        }
    }

    /**
     * This builds the piece catalog and runs site selection. Pieces reach the builder only from
     * inside the predicate handed to selectSite. A present result therefore means a village was
     * committed, and an empty one means that no site assembled.
     */
    private static void assembleVillagePieces(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            int originX,
            int originZ,
            int locatorHeight,
            class_2350 landToWater
    ) {
        class_3485 templateManager = context.comp_565();
        // Template inspections are cached in this map for the whole run and shared by catalog
        // building, scoring and resolution, so repeated lookups reuse one inspection.
        Map<class_2960, VillageTemplateMetadata> metadataByTemplate = new HashMap<>();
        int originalCenterX = originX;
        int originalCenterZ = originZ;
        Optional<class_3499> dockTemplate = templateManager.method_15094(DOCK_TEMPLATE);
        // The dock joins the catalog only when its template loads and its footprint passes the
        // shoreline preflight at the original center. A missing dock template simply leaves the
        // dock out.
        boolean includeDock = dockTemplate
                .map(template -> dockFits(
                        context,
                        heights,
                        template,
                        originalCenterX,
                        originalCenterZ,
                        landToWater
                ))
                .orElse(false);
        // With a dock, the catalog is sized from the dock template's width and depth. These
        // orElseThrow calls cannot fail, because includeDock is true only when the template was
        // present.
        VillagePieceCatalog requestedCatalog = includeDock
                ? HooliganVillageDefaults.catalogWithDock(
                dockTemplate.orElseThrow().method_15160().method_10263(),
                dockTemplate.orElseThrow().method_15160().method_10260()
        )
                : HooliganVillageDefaults.suppliedCatalog();
        // Requested definitions are filtered and resized against the templates that actually load,
        // and metadataByTemplate is filled as a side effect.
        VillagePieceCatalog catalog = catalogFromAuthoredTemplates(
                templateManager,
                requestedCatalog,
                metadataByTemplate
        );
        // The seed depends only on the world seed and the chunk position, so one chunk plans the
        // same layouts on every run.
        long seed = layoutSeed(context.comp_567(), context.comp_568().field_9181, context.comp_568().field_9180);
        // The last argument performs the full assembly. selectSite turns a site into a result only
        // when this predicate returns true.
        Optional<SelectedSite> surveyed = selectSite(
                context,
                heights,
                templateManager,
                metadataByTemplate,
                catalog,
                seed,
                originX,
                originZ,
                quarterTurnsToward(landToWater),
                site -> tryAssembleSite(
                        context,
                        heights,
                        builder,
                        templateManager,
                        metadataByTemplate,
                        catalog,
                        seed,
                        site
                )
        );
        // No site assembled, so only a diagnostic line is emitted.
        if (surveyed.isEmpty()) {
            traceAssemblyRejection(context, "site_shortlist", "no bounded coastal settlement survey qualified");
            return;
        }
    }

    /**
     * This runs full assembly for one surveyed site and returns true only after commitAssembly has
     * handed pieces to the builder. Optional plan pieces are resolved greedily around the hall,
     * then a smaller-house fallback and a pen fallback top up the composition. Next the compact
     * core is selected and routed. Finally reserve replacement, nearby-house recovery or an
     * amenity variant are tried before the plain connected core is committed.
     */
    private static boolean tryAssembleSite(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            class_3485 templateManager,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillagePieceCatalog catalog,
            long seed,
            SelectedSite site
    ) {
        int originX = site.centerX();
        int originZ = site.centerZ();
        int villageQuarterTurns = site.quarterTurns();
        VillageLayoutPlan plan = site.plan();
        ResolvedPiece hall = site.hall();
        List<ResolvedPiece> pieces = new ArrayList<>();
        pieces.add(hall);
        List<VillagePiecePlacement> attemptedHouses = new ArrayList<>();
        // A failed plan contributes no optional pieces, so only the hall and the fallbacks below
        // can supply the composition.
        if (plan.successful()) {
            // Only houses and pens are tried here. Pens sort before houses, and then lots near the
            // center and near the hall's ground level come first. For example, a house at dx 10
            // whose ocean floor is 2 below the hall level scores 100 + 16 × 4 = 164, so a level
            // lot at dx 12 (144) is tried first. The drop is squared, so lots above and below the
            // hall are treated alike.
            List<VillagePiecePlacement> optionalPlacements = plan.placements().stream()
                    .filter(placement -> placement.role() == VillagePieceRole.HOUSE || isAnimalPen(placement))
                    .sorted(Comparator
                            .comparingInt(HooliganVillageStructure::selectionPriority)
                            .thenComparingLong(placement -> {
                                long dx = placement.relativeX();
                                long dz = placement.relativeZ();
                                long drop = heights.firstFreeOceanFloor(originX + (int) dx, originZ + (int) dz) - 1L
                                        - pieceGroundLevel(hall);
                                return dx * dx + dz * dz + 16L * drop * drop;
                            }))
                    .toList();
            // needsFit lets the loop skip placements that the compact-layout helper finds
            // unnecessary given the pieces already kept. The kept placements are mapped again on
            // every iteration because each accepted piece changes them.
            for (VillagePiecePlacement placement : optionalPlacements) {
                if (!VillageCompactLayout.needsFit(
                        placement,
                        pieces.stream().map(ResolvedPiece::placement).toList(),
                        MINIMUM_COMMITTED_HOUSES
                )) {
                    continue;
                }
                // Houses are recorded before resolution, so the list also holds houses that then
                // fail; the list is handed to the house fallback below.
                if (placement.role() == VillagePieceRole.HOUSE) {
                    attemptedHouses.add(placement);
                }
                ResolvedPiece resolved = tryResolvePlannedPiece(
                        context,
                        heights,
                        templateManager,
                        metadataByTemplate,
                        placement,
                        originX,
                        originZ,
                        pieces
                );
                // A resolved piece is kept only when it clears solid pieces, agrees with their
                // fixed ground and sits within 12 blocks of the hall's ground level. Only the dock
                // is exempt from the elevation check.
                if (resolved != null
                        && !collidesResolved(resolved, pieces)
                        && fixedGroundCompatible(context, resolved, pieces)
                        && (withinConnectedElevationBand(hall, resolved)
                        || resolved.placement().role() == VillagePieceRole.DOCK)) {
                    pieces.add(resolved);
                }
            }
        }
        // The commons hub is (0, -24) rotated by the village quarter turns: one turn gives (24, 0)
        // and two give (0, 24). The pen fallback and the street network use the same hub.
        HorizontalOffset commons = rotateOffset(0, -24, villageQuarterTurns);
        // The fallback can add at most one piece, because its result is a single Optional. The
        // callback resolves the smaller variant against the current pieces, traces the outcome,
        // and returns a piece only after it passes the same checks that optional pieces face.
        VillageHouseFallback.find(
                pieces.stream().map(ResolvedPiece::placement).toList(),
                attemptedHouses,
                catalog.definitions(),
                MINIMUM_COMMITTED_HOUSES,
                commons.x(),
                commons.z(),
                replacement -> {
                    ResolvedPiece fitted = tryResolvePlannedPiece(
                            context,
                            heights,
                            templateManager,
                            metadataByTemplate,
                            replacement.smaller(),
                            originX,
                            originZ,
                            pieces
                    );
                    // The checks run in the same order as the optional-piece filter above, so the
                    // first check that fails names the outcome.
                    String outcome = fitted == null ? "lot_fit"
                            : collidesResolved(fitted, pieces) ? "collision"
                            : !fixedGroundCompatible(context, fitted, pieces) ? "fixed_grade"
                            : !withinConnectedElevationBand(hall, fitted) ? "elevation"
                            : "fitted";
                    traceAssemblyRejection(
                            context,
                            "small_house_recovery",
                            "original=" + replacement.original().templateId()
                                    + " replacement=" + replacement.smaller().templateId()
                                    + " plot=" + replacement.smaller().relativeX()
                                    + "," + replacement.smaller().relativeZ()
                                    + " outcome=" + outcome
                    );
                    return outcome.equals("fitted") ? Optional.of(fitted) : Optional.empty();
                }
        ).ifPresent(pieces::add);
        // If the composition is still short, the pen fallback may swap a house for a pen, and it
        // carries its own routing and terrain plan. Its result is committed directly, which skips
        // the compact-core and amenity steps below. If the fallback finds nothing, the site fails.
        if (!satisfiesResolvedMinimumComposition(pieces)) {
            Optional<FittedPenFallback> fallback = fitPenFallback(
                    context,
                    heights,
                    templateManager,
                    metadataByTemplate,
                    catalog,
                    pieces,
                    villageQuarterTurns,
                    originX,
                    originZ,
                    site.streetBudget()
            );
            if (fallback.isPresent()) {
                FittedPenFallback fitted = fallback.orElseThrow();
                // Every fallback path is bound to the fallback's terrain plan before the commit.
                fitted.paths().forEach(path -> path.useTerrainPlan(fitted.terrain()));
                return commitAssembly(
                        context,
                        heights,
                        builder,
                        templateManager,
                        fitted.pieces(),
                        fitted.paths(),
                        fitted.terrain(),
                        seed
                );
            }
            traceAssemblyRejection(
                    context,
                    "minimum_composition",
                    compositionSummary(pieces)
            );
            return false;
        }
        // The full fitted set is kept before compaction, because the reserve assembly and the
        // evidence writer both need the pieces that compaction drops.
        List<ResolvedPiece> fittedReserve = List.copyOf(pieces);
        // orElseThrow turns an empty selection into an exception. This line is reached only after
        // the composition check above has passed.
        List<ResolvedPiece> compactCore = VillageCompactLayout.<ResolvedPiece>select(
                pieces,
                ResolvedPiece::placement,
                HooliganVillageStructure::pieceGroundLevel,
                MINIMUM_COMMITTED_HOUSES
        ).orElseThrow();
        pieces.clear();
        pieces.addAll(compactCore);
        // Pieces whose ignoreAir flag is true move to the front. List.sort is stable, so order
        // within each group stays the same.
        pieces.sort((left, right) -> Boolean.compare(right.ignoreAir(), left.ignoreAir()));
        List<ResolvedPiece> selectedPieces = List.copyOf(pieces);
        // Routes are planned from placements alone, using the village turns and the layout seed.
        // If no route plan exists, the site fails outright.
        Optional<List<VillagePathConnection>> selectedRoutes = VillageLayoutPlanner.routeSelected(
                selectedPieces.stream().map(ResolvedPiece::placement).toList(),
                villageQuarterTurns,
                seed
        );
        if (selectedRoutes.isEmpty()) {
            return false;
        }
        List<VillagePathConnection> plannedPaths = selectedRoutes.orElseThrow();
        // Resolution turns the planned routes into graded path pieces. It also reports which
        // owners, keyed by door node, ended up connected.
        ResolvedPaths resolvedPaths = resolveSelectedPaths(
                context,
                heights,
                plannedPaths,
                selectedPieces,
                villageQuarterTurns,
                originX,
                originZ,
                site.streetBudget()
        );
        // Houses, extras and the hall are dropped when their own street did not connect. Path
        // overlays and the dock stay regardless.
        List<ResolvedPiece> connectedPieces = selectedPieces.stream()
                .filter(piece -> keepsPieceAfterPathResolution(
                        piece.placement().role(),
                        resolvedPaths.connectedOwners().contains(pathOwnerKey(piece.placement()))
                ))
                .toList();
        // A hall that has no connected street ends the site, and no recovery is attempted.
        if (connectedPieces.stream().noneMatch(piece -> piece.placement().role() == VillagePieceRole.GREAT_HALL)) {
            traceAssemblyRejection(
                    context,
                    "hall_route",
                    compositionSummary(selectedPieces)
            );
            return false;
        }
        // If dropping unrouted pieces broke the composition, evidence may be written first. The
        // reserve assembly then tries to substitute fitted but unselected pieces for the unrouted
        // houses, and its result becomes the site's result.
        if (!satisfiesResolvedMinimumComposition(connectedPieces)) {
            traceRejectedCore(
                    context,
                    heights,
                    site,
                    fittedReserve,
                    connectedPieces,
                    resolvedPaths.paths()
            );
            traceAssemblyRejection(
                    context,
                    "minimum_connected_composition",
                    compositionSummary(connectedPieces)
            );
            return tryReserveAssembly(
                    context,
                    heights,
                    builder,
                    templateManager,
                    fittedReserve,
                    selectedPieces,
                    resolvedPaths.connectedOwners(),
                    villageQuarterTurns,
                    originX,
                    originZ,
                    seed,
                    site.streetBudget()
            );
        }
        // Shared terrain is fitted over all connected pieces and paths at once. If that fails, the
        // site goes to nearby-house recovery, which works only when the core holds a house that is
        // absent from the site plan.
        Optional<VillageTerrainBlendPlan.Plan> terrainPlan = fitAssemblyTerrain(
                context,
                heights,
                templateManager,
                connectedPieces,
                resolvedPaths.paths()
        );
        if (terrainPlan.isEmpty()) {
            traceRejectedCore(
                    context,
                    heights,
                    site,
                    fittedReserve,
                    connectedPieces,
                    resolvedPaths.paths()
            );
            traceAssemblyRejection(
                    context,
                    "shared_terrain",
                    compositionSummary(connectedPieces)
            );
            return tryNearbyRecoveredHouse(
                    context,
                    heights,
                    builder,
                    templateManager,
                    metadataByTemplate,
                    site,
                    connectedPieces,
                    resolvedPaths.paths(),
                    seed
            );
        }
        VillageTerrainBlendPlan.Plan fittedTerrain = terrainPlan.orElseThrow();
        // Paths take the fitted plan before either commit below, because the amenity variant
        // reuses the same plan.
        resolvedPaths.paths().forEach(path -> path.useTerrainPlan(fittedTerrain));
        // An amenity variant is committed first when one fits. If none fits, or its commit fails,
        // the plain connected core is committed against the same terrain plan.
        Optional<CompatibleAmenity> amenity = fitCompatibleAmenity(
                context,
                heights,
                templateManager,
                metadataByTemplate,
                site,
                connectedPieces,
                fittedTerrain,
                seed
        );
        if (amenity.isPresent()
                && commitAssembly(
                context,
                heights,
                builder,
                templateManager,
                amenity.orElseThrow().pieces(),
                amenity.orElseThrow().paths(),
                fittedTerrain,
                seed
        )) {
            return true;
        }
        return commitAssembly(
                context,
                heights,
                builder,
                templateManager,
                connectedPieces,
                resolvedPaths.paths(),
                fittedTerrain,
                seed
        );
    }

    /**
     * This tries to add one supplied extra that is not a pen, without changing the fitted terrain.
     * An extra is skipped when its template is missing or when the plan's ground heights do not
     * fully cover its footprint. The first extra that passes that pad test decides the outcome,
     * and any later failure returns empty. To succeed, the extra must resolve, clear the core,
     * stay in the elevation band and match the planned ground; every piece must also stay
     * connected, and every rerouted street must lie on the planned ground.
     */
    private static Optional<CompatibleAmenity> fitCompatibleAmenity(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templates,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            SelectedSite site,
            List<ResolvedPiece> core,
            VillageTerrainBlendPlan.Plan terrain,
            long seed
    ) {
        for (VillagePiecePlacement placement : site.plan().placements()) {
            if (placement.role() != VillagePieceRole.SUPPLIED_EXTRA || isAnimalPen(placement)) {
                continue;
            }
            Optional<class_3499> template = templates.method_15094(
                    class_2960.method_60654(placement.templateId())
            );
            if (template.isEmpty()) {
                continue;
            }
            class_2470 rotation = rotation(placement.quarterTurns());
            // The footprint is measured with a bottom Y of 0, because no floor height is known at
            // this point.
            class_3341 bounds = template.orElseThrow().method_16187(
                    HooliganVillagePiece.placementSettings(rotation, true),
                    centeredTemplatePosition(
                            template.orElseThrow(),
                            rotation,
                            true,
                            site.centerX() + placement.relativeX(),
                            0,
                            site.centerZ() + placement.relativeZ()
                    )
            );
            if (!VillageCompatibleAmenity.containsPad(terrain.groundHeights(), bounds)) {
                continue;
            }
            ResolvedPiece fitted = tryResolvePlannedPiece(
                    context,
                    heights,
                    templates,
                    metadataByTemplate,
                    placement,
                    site.centerX(),
                    site.centerZ(),
                    core
            );
            if (fitted == null
                    || collidesResolved(fitted, core)
                    || !withinConnectedElevationBand(site.hall(), fitted)
                    || !VillageCompatibleAmenity.matchesGround(terrain.groundHeights(), fitted.fixedGround())) {
                return Optional.empty();
            }
            List<ResolvedPiece> trial = new ArrayList<>(core);
            trial.add(fitted);
            Optional<List<VillagePathConnection>> planned = VillageLayoutPlanner.routeSelected(
                    trial.stream().map(ResolvedPiece::placement).toList(),
                    site.quarterTurns(),
                    seed
            );
            if (planned.isEmpty()) {
                return Optional.empty();
            }
            // The reroute runs with the overload that passes
            // VillageStreetRecovery.Budget.disabled(), so the site's own street budget is not used
            // here.
            ResolvedPaths routes = resolveSelectedPaths(
                    context,
                    heights,
                    planned.orElseThrow(),
                    trial,
                    site.quarterTurns(),
                    site.centerX(),
                    site.centerZ()
            );
            // Unlike the core path, the amenity trial drops nothing: one disconnected piece of any
            // role, including the hall, rejects the variant.
            boolean anyDisconnected = trial.stream().anyMatch(piece -> !routes.connectedOwners().contains(
                    pathOwnerKey(piece.placement())
            ));
            boolean anyPathMismatch = routes.paths().stream().anyMatch(path -> !VillageCompatibleAmenity.matchesGround(
                    terrain.groundHeights(),
                    path.pathCells()
            ));
            if (anyDisconnected || anyPathMismatch) {
                return Optional.empty();
            }
            // Paths are bound to the shared terrain only once the variant is accepted.
            routes.paths().forEach(path -> path.useTerrainPlan(terrain));
            return Optional.of(new CompatibleAmenity(List.copyOf(trial), routes.paths()));
        }
        return Optional.empty();
    }

    /**
     * This holds the pieces and graded paths of an accepted amenity variant, with the paths
     * already bound to the fitted terrain.
     */
    private record CompatibleAmenity(
            List<ResolvedPiece> pieces,
            List<HooliganVillagePathPiece> paths
    ) {
    }

    /**
     * This writes a JSON evidence file for one requested chunk. It runs only when the
     * failedCoreDirectory property is set and failedCoreChunk equals this start's "chunkX,chunkZ".
     * The file name combines seed, chunk, site center and turns, and an existing file is never
     * overwritten, so repeated failures at one site write once. The file lists every fitted piece
     * with a flag saying whether it was selected, then the path ground rows and the height cache's
     * surface snapshot.
     */
    private static void traceRejectedCore(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            SelectedSite site,
            List<ResolvedPiece> fitted,
            List<ResolvedPiece> selected,
            List<HooliganVillagePathPiece> paths
    ) {
        String directory = System.getProperty(
                "bda.hooliganVillageCensus.failedCoreDirectory",
                ""
        );
        if (directory.isEmpty()) {
            return;
        }
        // For example, chunk 3, -7 matches only a property value of exactly "3,-7".
        String chunk = context.comp_568().field_9181 + "," + context.comp_568().field_9180;
        if (!chunk.equals(System.getProperty("bda.hooliganVillageCensus.failedCoreChunk", ""))) {
            return;
        }
        Path output = Path.of(directory).resolve(
                "seed-" + context.comp_567()
                        + "-chunk-" + context.comp_568().field_9181 + "-" + context.comp_568().field_9180
                        + "-center-" + site.centerX() + "-" + site.centerZ()
                        + "-turn-" + site.quarterTurns()
                        + ".json"
        );
        // This early check skips building the evidence at all, while CREATE_NEW below still covers
        // a file created between this check and the write.
        if (Files.exists(output)) {
            return;
        }
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("schema", 1);
        evidence.put("seed", context.comp_567());
        evidence.put("chunk", new int[]{context.comp_568().field_9181, context.comp_568().field_9180});
        evidence.put("center", new int[]{site.centerX(), site.centerZ()});
        evidence.put("quarterTurns", site.quarterTurns());
        evidence.put("minimumY", context.comp_569().method_31607());
        List<Map<String, Object>> pieces = new ArrayList<>();
        for (ResolvedPiece piece : fitted) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("template", piece.templateId().toString());
            entry.put("role", piece.placement().role().name());
            entry.put("selected", selected.contains(piece));
            entry.put("placement", piece.placement());
            entry.put("bounds", new int[]{
                    piece.bounds().method_35415(),
                    piece.bounds().method_35416(),
                    piece.bounds().method_35417(),
                    piece.bounds().method_35418(),
                    piece.bounds().method_35419(),
                    piece.bounds().method_35420()
            });
            entry.put("groundLevel", pieceGroundLevel(piece));
            entry.put("fixedGround", diagnosticGroundRows(piece.fixedGround()));
            pieces.add(entry);
        }
        evidence.put("fittedPieces", pieces);
        List<List<int[]>> pathGround = new ArrayList<>();
        for (HooliganVillagePathPiece path : paths) {
            pathGround.add(diagnosticGroundRows(path.pathCells()));
        }
        evidence.put("pathGround", pathGround);
        evidence.put("surfaceRows", heights.diagnosticSurfaceSnapshot());
        try {
            Files.createDirectories(output.toAbsolutePath().getParent());
            Files.writeString(
                    output,
                    new Gson().toJson(evidence),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            );
            LogUtils.getLogger().info("Wrote requested rejected Hooligan core evidence to {}", output);
        } catch (FileAlreadyExistsException ignored) {
            // The file was created by another writer after the existence check.
        } catch (IOException failure) {
            // Any other I/O failure is rethrown unchecked, so a requested evidence write that
            // fails aborts this generation call instead of being ignored.
            throw new IllegalStateException("Could not write requested failed village core evidence", failure);
        }
    }

    /**
     * This flattens a packed column-to-height map into [x, z, height] triples for the JSON, in the
     * map's iteration order.
     */
    private static List<int[]> diagnosticGroundRows(Map<Long, Integer> pathCells) {
        List<int[]> result = new ArrayList<>(pathCells.size());
        pathCells.forEach((column, height) -> result.add(new int[]{
                VillagePathRaster.unpackX(column),
                VillagePathRaster.unpackZ(column),
                height
        }));
        return result;
    }

    /**
     * This recovery runs when shared terrain fails. It takes the first core house that is absent
     * from the site plan, meaning one added by a fallback, and tries it on nearby plots. Each plot
     * must resolve against the other core pieces, pass the collision, fixed-ground and elevation
     * checks, and cover no accepted street column. It then gets one connector joined to the
     * existing network, graded within the site's street budget, before terrain is refitted and the
     * village committed.
     */
    private static boolean tryNearbyRecoveredHouse(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            class_3485 templates,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            SelectedSite site,
            List<ResolvedPiece> core,
            List<HooliganVillagePathPiece> acceptedPaths,
            long seed
    ) {
        Optional<ResolvedPiece> recovered = core.stream()
                .filter(piece -> piece.placement().role() == VillagePieceRole.HOUSE
                        && !site.plan().placements().contains(piece.placement()))
                .findFirst();
        if (recovered.isEmpty()) {
            return false;
        }
        List<ResolvedPiece> retained = core.stream()
                .filter(piece -> piece != recovered.orElseThrow())
                .toList();
        Map<Long, Integer> acceptedGrades = new HashMap<>();
        // Street grades merge first-kept, the same way resolveSelectedPaths accumulates them.
        acceptedPaths.forEach(path -> path.pathCells().forEach(acceptedGrades::putIfAbsent));
        // The network is rebuilt relative to the site center, because planner routes use relative
        // coordinates, while acceptedGrades keys stay in world coordinates. A street cell at world
        // (105, 80) with center (100, 100) becomes node (5, -20).
        Set<Long> network = acceptedGrades.keySet().stream()
                .map(column -> packPathNode(
                                VillagePathRaster.unpackX(column) - site.centerX(),
                                VillagePathRaster.unpackZ(column) - site.centerZ()
                        )
                )
                .collect(Collectors.toSet());
        int completeAttempts = 0;
        for (VillagePiecePlacement placement : VillageHouseFallback.nearby(recovered.orElseThrow().placement())) {
            ResolvedPiece fitted = tryResolvePlannedPiece(
                    context,
                    heights,
                    templates,
                    metadataByTemplate,
                    placement,
                    site.centerX(),
                    site.centerZ(),
                    retained
            );
            // The street-overlap test probes each street column at the bounds' own minimum Y, so
            // it only asks whether that column falls inside the horizontal footprint.
            if (fitted == null
                    || collidesResolved(fitted, retained)
                    || !fixedGroundCompatible(context, fitted, retained)
                    || !withinConnectedElevationBand(site.hall(), fitted)
                    || acceptedGrades.keySet().stream().anyMatch(column -> fitted.bounds().method_47593(
                    VillagePathRaster.unpackX(column),
                    fitted.bounds().method_35416(),
                    VillagePathRaster.unpackZ(column)
            ))) {
                continue;
            }
            List<ResolvedPiece> trial = new ArrayList<>(retained);
            trial.add(fitted);
            Optional<VillagePathConnection> proposed = VillageLayoutPlanner.reconnectSelectedOwner(
                    placement,
                    network,
                    trial.stream().map(ResolvedPiece::placement).toList()
            );
            if (proposed.isEmpty()) {
                continue;
            }
            VillagePathConnection route = proposed.orElseThrow();
            ResolvedPath resolvedPath = resolveJoinedPath(
                    context,
                    heights,
                    route,
                    trial,
                    site.centerX(),
                    site.centerZ(),
                    acceptedGrades
            );
            // Only the proposed route is offered to street recovery. The grading callback pairs
            // each candidate with the heights resolved for that proposed route.
            Optional<Map<Long, Integer>> ground = VillageStreetRecovery.fit(
                    site.streetBudget(),
                    List.of(route),
                    candidate -> fitPathTerrain(
                            context,
                            heights,
                            candidate,
                            resolvedPath,
                            site.centerX(),
                            site.centerZ(),
                            acceptedGrades,
                            trial
                    )
            );
            if (ground.isEmpty()) {
                continue;
            }
            HooliganVillagePathPiece connector = new HooliganVillagePathPiece(
                    resolvedPath.startX(),
                    resolvedPath.startY(),
                    resolvedPath.startZ(),
                    site.centerX() + route.bendX(),
                    resolvedPath.bendY(),
                    site.centerZ() + route.bendZ(),
                    site.centerX() + route.endX(),
                    resolvedPath.endY(),
                    site.centerZ() + route.endZ(),
                    route.width(),
                    context.comp_569().method_31607(),
                    context.comp_569().method_31600()
            );
            connector.useGroundHeights(ground.orElseThrow());
            List<HooliganVillagePathPiece> paths = new ArrayList<>(acceptedPaths);
            paths.add(connector);
            traceAssemblyRejection(
                    context,
                    "nearby_house_recovery",
                    "plot=" + placement.relativeX() + "," + placement.relativeZ()
                            + " floor=" + pieceGroundLevel(fitted)
                            + " completeAttempt=" + (completeAttempts + 1)
            );
            Optional<VillageTerrainBlendPlan.Plan> terrain = fitAssemblyTerrain(
                    context,
                    heights,
                    templates,
                    trial,
                    paths
            );
            // The move counts only when terrain fits, the composition holds and the commit
            // succeeds. Otherwise the next nearby plot is tried.
            if (terrain.isPresent()
                    && satisfiesResolvedMinimumComposition(trial)
                    && commitAssembly(
                    context,
                    heights,
                    builder,
                    templates,
                    trial,
                    paths,
                    terrain.orElseThrow(),
                    seed
            )) {
                paths.forEach(path -> path.useTerrainPlan(terrain.orElseThrow()));
                return true;
            }
            // Only plots that reached the terrain-and-commit stage count toward the limit of two.
            // Plots rejected earlier use up nothing.
            if (++completeAttempts == 2) {
                break;
            }
        }
        return false;
    }

    /**
     * This replaces unrouted houses with fitted pieces that compaction had dropped. The failed
     * houses are the selected houses whose door node is not among the connected owners.
     * replaceUnrouted builds a new subset from the full fitted reserve, and tryCompleteSubset
     * routes and commits it with the site's street budget.
     */
    private static boolean tryReserveAssembly(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            class_3485 templates,
            List<ResolvedPiece> fitted,
            List<ResolvedPiece> selected,
            Set<Long> connectedOwners,
            int villageQuarterTurns,
            int originX,
            int originZ,
            long seed,
            VillageStreetRecovery.Budget streetBudget
    ) {
        Set<VillagePiecePlacement> failedHouses = selected.stream()
                .filter(piece -> piece.placement().role() == VillagePieceRole.HOUSE
                        && !connectedOwners.contains(pathOwnerKey(piece.placement())))
                .map(ResolvedPiece::placement)
                .collect(Collectors.toSet());
        Optional<List<ResolvedPiece>> replacement = VillageCompactLayout.<ResolvedPiece>replaceUnrouted(
                fitted,
                ResolvedPiece::placement,
                HooliganVillageStructure::pieceGroundLevel,
                failedHouses,
                MINIMUM_COMMITTED_HOUSES
        );
        return replacement.isPresent() && tryCompleteSubset(
                context,
                heights,
                builder,
                templates,
                replacement.orElseThrow(),
                villageQuarterTurns,
                originX,
                originZ,
                seed,
                streetBudget
        );
    }

    /**
     * This routes, grades and commits a given subset in one pass, with no further fallback. After
     * unrouted pieces are dropped, the subset must still contain the hall and meet the
     * composition. Terrain is then fitted over it, the paths are bound to that terrain, and the
     * commit decides the result. Any failure returns false.
     */
    private static boolean tryCompleteSubset(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            class_3485 templates,
            List<ResolvedPiece> trial,
            int villageQuarterTurns,
            int originX,
            int originZ,
            long seed,
            VillageStreetRecovery.Budget streetBudget
    ) {
        Optional<List<VillagePathConnection>> planned = VillageLayoutPlanner.routeSelected(
                trial.stream().map(ResolvedPiece::placement).toList(),
                villageQuarterTurns,
                seed
        );
        if (planned.isEmpty()) {
            return false;
        }
        ResolvedPaths routes = resolveSelectedPaths(
                context,
                heights,
                planned.orElseThrow(),
                trial,
                villageQuarterTurns,
                originX,
                originZ,
                streetBudget
        );
        List<ResolvedPiece> connected = trial.stream()
                .filter(piece -> keepsPieceAfterPathResolution(
                        piece.placement().role(),
                        routes.connectedOwners().contains(pathOwnerKey(piece.placement()))
                ))
                .toList();
        if (connected.stream().anyMatch(piece -> piece.placement().role() == VillagePieceRole.GREAT_HALL)
                && satisfiesResolvedMinimumComposition(connected)) {
            Optional<VillageTerrainBlendPlan.Plan> terrain = fitAssemblyTerrain(
                    context,
                    heights,
                    templates,
                    connected,
                    routes.paths()
            );
            if (terrain.isEmpty()) {
                return false;
            }
            routes.paths().forEach(path -> path.useTerrainPlan(terrain.orElseThrow()));
            traceAssemblyRejection(
                    context,
                    "compact_complete",
                    compositionSummary(connected)
            );
            return commitAssembly(
                    context,
                    heights,
                    builder,
                    templates,
                    connected,
                    routes.paths(),
                    terrain.orElseThrow(),
                    seed
            );
        }
        return false;
    }

    /**
     * The site search has three stages. First, layout plans for all four orientations are
     * surveyed. Second, candidate offsets are ranked lazily by coarse height probes and
     * core-surveyed with sparse sampling and full lot previews. Third, surviving sites resolve the
     * real hall, route its street with a fresh street budget and run the settlement predicate. The
     * counters only feed the site_selected diagnostic.
     */
    private static Optional<SelectedSite> selectSite(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templates,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillagePieceCatalog catalog,
            long seed,
            int chunkCenterX,
            int chunkCenterZ,
            int preferredQuarterTurns,
            Predicate<SelectedSite> settlementSatisfied
    ) {
        Map<Integer, VillageLayoutPlan> plans = new HashMap<>();
        for (int turn = 0; turn < 4; turn++) {
            // Orientations are visited starting at the preferred turn, and & 3 wraps them: a
            // preferred turn of 3 visits 3, 0, 1, 2.
            int orientation = (preferredQuarterTurns + turn) & 3;
            // Build a plan for every orientation before any site is scored.
            plans.put(orientation, new VillageLayoutPlanner().surveyCoastalLots(
                    seed,
                    orientation,
                    preferredQuarterTurns,
                    catalog
            ));
        }
        var ranked = VillageSiteSelection.lazyRanked(
                preferredQuarterTurns,
                site -> heights.withCoarseSurvey(() -> coarseScoreSite(
                        context,
                        heights,
                        plans.get(site.quarterTurns()),
                        chunkCenterX + site.offsetX(),
                        chunkCenterZ + site.offsetZ(),
                        site
                ))
        );
        // One-element arrays let the lambdas below increment counters, because Java lambdas can
        // only capture effectively final locals.
        int[] fullFits = {0};
        int[] coreSurveys = {0};
        return VillageSiteSelection.selectProgressive(
                ranked,
                (site, cutoffTenths) -> {
                    coreSurveys[0]++;
                    return heights.withSparseSampling(() -> scoreSite(
                            context,
                            heights,
                            templates,
                            metadataByTemplate,
                            plans.get(site.quarterTurns()),
                            chunkCenterX + site.offsetX(),
                            chunkCenterZ + site.offsetZ(),
                            site,
                            cutoffTenths
                    ));
                },
                site -> {
                    fullFits[0]++;
                    VillageLayoutPlan plan = plans.get(site.quarterTurns());
                    VillagePiecePlacement hallPlacement = plan.placements().stream()
                            .filter(piece -> piece.role() == VillagePieceRole.GREAT_HALL)
                            .findFirst()
                            .orElseThrow();
                    int x = chunkCenterX + site.offsetX();
                    int z = chunkCenterZ + site.offsetZ();
                    // The hall is resolved at the site center with the ocean floor height as the
                    // locator. A missing hall template throws instead of skipping the site.
                    ResolvedPiece hall = resolveGuaranteedCore(
                            context,
                            heights,
                            templates,
                            metadataByTemplate,
                            hallPlacement,
                            x,
                            z,
                            heights.firstFreeOceanFloor(x, z)
                    );
                    if (hall == null) {
                        return Optional.empty();
                    }
                    // Routing the hall alone shows whether it can reach the commons before any
                    // house is considered.
                    Optional<List<VillagePathConnection>> hallRoute = VillageLayoutPlanner.routeSelected(
                            List.of(hallPlacement),
                            site.quarterTurns(),
                            seed
                    );
                    if (hallRoute.isEmpty()) {
                        return Optional.empty();
                    }
                    // Each final site attempt starts with a new street budget. The budget travels
                    // in SelectedSite, so all later street work for this site shares it.
                    VillageStreetRecovery.Budget streetBudget = new VillageStreetRecovery.Budget();
                    ResolvedPaths hallStreet = resolveSelectedPaths(
                            context,
                            heights,
                            hallRoute.orElseThrow(),
                            List.of(hall),
                            site.quarterTurns(),
                            x,
                            z,
                            streetBudget
                    );
                    // Hall connection is tested by door-node key, the same way full assembly
                    // filters pieces after routing.
                    if (!hallStreet.connectedOwners().contains(pathOwnerKey(hall.placement()))) {
                        traceAssemblyRejection(
                                context,
                                "site_hall_street",
                                "center=" + x + "," + z
                                        + " turns=" + site.quarterTurns()
                        );
                        return Optional.empty();
                    }
                    traceAssemblyRejection(
                            context,
                            "site_selected",
                            "center=" + x + "," + z
                                    + " turns=" + site.quarterTurns()
                                    + " coarseSites=" + ranked.size()
                                    + " coreSurveys=" + coreSurveys[0]
                                    + " fullHallFits=" + fullFits[0]
                    );
                    SelectedSite selected = new SelectedSite(
                            x,
                            z,
                            site.quarterTurns(),
                            plan,
                            hall,
                            streetBudget
                    );
                    // Assembly happens inside this test, and a false result returns empty for this
                    // site.
                    return settlementSatisfied.test(selected)
                            ? Optional.of(selected)
                            : Optional.empty();
                }
        );
    }

    /**
     * This is the detailed site score. The hall lot must preview successfully, and then the
     * ordinary lots are surveyed against the hall's floor, with the selection cutoff passed
     * through.
     */
    private static OptionalInt scoreSite(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templates,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillageLayoutPlan planTemplate,
            int x,
            int z,
            VillageSiteSelection.Site site,
            int cutoffTenths
    ) {
        Optional<VillageTerrainSuitability.LotFit> hallFit = previewSiteHall(
                context,
                heights,
                templates,
                metadataByTemplate,
                planTemplate,
                x,
                z
        );
        if (hallFit.isEmpty()) {
            return OptionalInt.empty();
        }
        return scoreSiteLots(
                context,
                heights,
                templates,
                metadataByTemplate,
                planTemplate,
                x,
                z,
                site,
                cutoffTenths,
                hallFit.orElseThrow()
        );
    }

    /**
     * This cheap bound ranks sites. The plan must have succeeded, the center column needs a
     * suitable height and an open-water direction, and a compact core must exist when every ground
     * level is treated as 0. Each non-hall core lot becomes a deferred probe worth 1000 − 40 × its
     * height difference from the center. A lot 5 blocks off scores 800 and one 12 off scores 520.
     * A lot off land biomes, without a dry surface, or more than 12 off scores −250.
     */
    private static Optional<VillageSiteSelection.BoundedScore> coarseScoreSite(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            VillageLayoutPlan plan,
            int x,
            int z,
            VillageSiteSelection.Site site
    ) {
        if (!plan.successful()) {
            return Optional.empty();
        }
        OptionalInt center = VillageTerrainSuitability.suitableCenterHeight(context, heights, x, z);
        if (center.isEmpty()
                || findOpenWaterDirection(context, heights, x, z).isEmpty()) {
            return Optional.empty();
        }
        // With every ground level at 0, the compact core is chosen from plan geometry alone,
        // before any terrain is read.
        Optional<List<VillagePiecePlacement>> nearbyCore = VillageCompactLayout.<VillagePiecePlacement>select(
                plan.placements(),
                placement -> placement,
                placement -> 0,
                MINIMUM_COMMITTED_HOUSES
        );
        if (nearbyCore.isEmpty()) {
            return Optional.empty();
        }
        List<IntSupplier> probes = new ArrayList<>();
        for (VillagePiecePlacement placement : nearbyCore.orElseThrow()) {
            if (placement.role() == VillagePieceRole.GREAT_HALL) {
                continue;
            }
            int probeX = x + placement.relativeX();
            int probeZ = z + placement.relativeZ();
            // Probes are only wrapped here; the heights are read when the ranking calls them,
            // again inside a coarse survey.
            probes.add(() -> heights.withCoarseSurvey(() -> {
                OptionalInt height = VillageTerrainSuitability.fitsLandBiomes(
                        context,
                        heights,
                        new class_3341(probeX, 0, probeZ, probeX, 0, probeZ),
                        0
                )
                        ? VillageTerrainSuitability.drySurfaceHeight(context, heights, probeX, probeZ)
                        : OptionalInt.empty();
                int delta = height.isPresent() ? Math.abs(height.getAsInt() - center.getAsInt()) : Integer.MAX_VALUE;
                return delta <= MAX_CONNECTED_ELEVATION_DELTA
                        ? 1_000 - delta * 40
                        : -250;
            }));
        }
        // Sites farther from the preferred center score lower.
        int distanceScore = -(Math.abs(site.offsetX()) + Math.abs(site.offsetZ())) / 8;
        // The distance term is the Manhattan offset divided by 8, truncated toward zero: offset
        // (16, −8) gives −3, and offset (5, 2) gives 0. The bound of 1000 equals the best single
        // probe score.
        return Optional.of(new VillageSiteSelection.BoundedScore(distanceScore, 1_000, probes));
    }

    /**
     * This previews the hall lot at a candidate center without resolving it. orElseThrow throws
     * when the plan has no hall or the hall template fails to load. The preview is returned only
     * when an open-water direction also exists from this center.
     */
    private static Optional<VillageTerrainSuitability.LotFit> previewSiteHall(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templates,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillageLayoutPlan plan,
            int centerX,
            int centerZ
    ) {
        if (!plan.successful()) {
            return Optional.empty();
        }
        if (VillageTerrainSuitability.suitableCenterHeight(context, heights, centerX, centerZ).isEmpty()) {
            return Optional.empty();
        }
        VillagePiecePlacement hall = plan.placements().stream()
                .filter((placement) -> placement.role() == VillagePieceRole.GREAT_HALL)
                .findFirst()
                .orElseThrow();
        class_2960 hallId = class_2960.method_60654(hall.templateId());
        class_3499 hallTemplate = templates.method_15094(hallId).orElseThrow();
        VillageTemplateMetadata hallMetadata = metadataByTemplate.computeIfAbsent(
                hallId,
                (templateId) -> VillageTemplateMetadata.inspect(hallTemplate)
        );
        Optional<VillageTerrainSuitability.LotFit> hallFit = VillageTerrainSuitability.previewLot(
                context,
                heights,
                hallTemplate,
                hallMetadata,
                rotation(hall.quarterTurns()),
                centerX,
                centerZ,
                VillagePieceRole.GREAT_HALL
        );
        return hallFit.isPresent()
                && findOpenWaterDirection(context, heights, centerX, centerZ).isPresent()
                ? hallFit
                : Optional.empty();
    }

    /**
     * Lots exclude the hall and the dock. They are ordered pens first, then houses, then extras
     * and the dock, and then by squared distance. A lot yields no Lot in any of these cases: its
     * template is missing, its bounds plus a 10-block margin leave this chunk's placement
     * influence, it lies off land biomes, its preview fails, or its floor differs from the hall's
     * floor by more than 12.
     */
    private static OptionalInt scoreSiteLots(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templates,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillageLayoutPlan plan,
            int centerX,
            int centerZ,
            VillageSiteSelection.Site site,
            int cutoffTenths,
            VillageTerrainSuitability.LotFit hallFit
    ) {
        List<VillagePiecePlacement> lots = plan.placements().stream()
                .filter((placement) -> placement.role() != VillagePieceRole.GREAT_HALL
                        && placement.role() != VillagePieceRole.DOCK)
                .sorted(Comparator
                        .comparingInt(HooliganVillageStructure::selectionPriority)
                        .thenComparingLong((placement) -> (long) placement.relativeX() * placement.relativeX()
                                + (long) placement.relativeZ() * placement.relativeZ()))
                .toList();
        return VillageSiteQuality.survey(
                MINIMUM_COMMITTED_HOUSES,
                hallFit.relief(),
                lots,
                placement -> placement.role() == VillagePieceRole.HOUSE,
                HooliganVillageStructure::isAnimalPen,
                placement -> (long) placement.relativeX() * placement.relativeX()
                        + (long) placement.relativeZ() * placement.relativeZ(),
                placement -> {
                    Optional<class_3499> template = templates.method_15094(
                            class_2960.method_60654(placement.templateId())
                    );
                    if (template.isEmpty()) {
                        return Optional.empty();
                    }
                    int x = centerX + placement.relativeX();
                    int z = centerZ + placement.relativeZ();
                    class_2470 rotation = rotation(placement.quarterTurns());
                    class_3341 bounds = template.orElseThrow().method_16187(
                            HooliganVillagePiece.placementSettings(rotation, true),
                            centeredTemplatePosition(template.orElseThrow(), rotation, true, x, 0, z)
                    );
                    // This is the same 10-block margin and the same centered footprint at Y 0 that
                    // tryResolvePlannedPiece tests.
                    int margin = 10;
                    if (!VillagePlacementInfluence.contains(
                            context.comp_568(),
                            bounds.method_59718(margin, 0, margin)
                    )
                            || !VillageTerrainSuitability.fitsLandBiomes(context, heights, bounds, 1)) {
                        return Optional.empty();
                    }
                    class_2960 templateId = class_2960.method_60654(placement.templateId());
                    VillageTemplateMetadata metadata = metadataByTemplate.computeIfAbsent(
                            templateId,
                            ignored -> VillageTemplateMetadata.inspect(template.orElseThrow())
                    );
                    Optional<VillageTerrainSuitability.LotFit> preview = VillageTerrainSuitability.previewLot(
                            context,
                            heights,
                            template.orElseThrow(),
                            metadata,
                            rotation,
                            x,
                            z,
                            placement.role()
                    );
                    if (preview.isEmpty()
                            || Math.abs(preview.orElseThrow().floorHeight() - hallFit.floorHeight())
                            > MAX_CONNECTED_ELEVATION_DELTA) {
                        return Optional.empty();
                    }
                    long dx = placement.relativeX();
                    long dz = placement.relativeZ();
                    // The Lot records the lot's relief, its signed floor offset from the hall
                    // (negative when lower) and its squared distance from the center.
                    return Optional.of(new VillageSiteQuality.Lot(
                            preview.orElseThrow().relief(),
                            preview.orElseThrow().floorHeight() - hallFit.floorHeight(),
                            dx * dx + dz * dz
                    ));
                },
                Math.abs(site.offsetX()) + Math.abs(site.offsetZ()),
                cutoffTenths
        );
    }

    /**
     * This is a site that passed the final hall checks. It holds the world center, the village
     * quarter turns, that orientation's plan, the resolved hall, and the street budget shared by
     * all street work for the site.
     */
    private record SelectedSite(
            int centerX,
            int centerZ,
            int quarterTurns,
            VillageLayoutPlan plan,
            ResolvedPiece hall,
            VillageStreetRecovery.Budget streetBudget
    ) {}

    /**
     * This logs one diagnostic line when the diagnoseAssembly property is set, up to 512 lines per
     * process. The counter grows only while the property is set, because the property test
     * short-circuits first. It also reports successful stages such as site_selected and
     * compact_complete.
     */
    static void traceAssemblyRejection(
            class_3195.class_7149 context,
            String stage,
            String details
    ) {
        if (!Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")
                || DIAGNOSTIC_LINES.getAndIncrement() >= 512) {
            return;
        }
        LogUtils.getLogger().info(
                "Hooligan assembly diagnostic at {} stage={} {}",
                context.comp_568(),
                stage,
                details
        );
    }

    /**
     * Houses are counted by role, pens by the presence of resolved pen markers, and the total
     * piece count is added.
     */
    private static String compositionSummary(List<ResolvedPiece> pieces) {
        return "houses=" + pieces.stream()
                .filter(piece -> piece.placement().role() == VillagePieceRole.HOUSE)
                .count()
                + " pens=" + pieces.stream().filter(piece -> piece.penMarkers().isPresent()).count()
                + " pieces=" + pieces.size();
    }

    /**
     * This package-visible overload builds a catalog with a throwaway metadata cache.
     */
    static VillagePieceCatalog catalogFromAuthoredTemplates(
            class_3485 templateManager,
            VillagePieceCatalog requestedCatalog
    ) {
        return catalogFromAuthoredTemplates(
                templateManager,
                requestedCatalog,
                new HashMap<>()
        );
    }

    /**
     * Each requested definition whose template loads is kept, in the requested order, and its
     * width and depth are replaced by the template's size. When the template has an authored road
     * anchor, the door offset is recomputed from the template center. For example, anchor x 6 in a
     * template of width 9 gives 6 − 4 = 2, and in width 8 gives 6 − 3 = 3. A template with zero
     * width or depth keeps the requested offsets.
     */
    private static VillagePieceCatalog catalogFromAuthoredTemplates(
            class_3485 templateManager,
            VillagePieceCatalog requestedCatalog,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate
    ) {
        List<VillagePieceDefinition> definitions = new ArrayList<>(requestedCatalog.definitions().size());
        for (VillagePieceDefinition requested : requestedCatalog.definitions()) {
            class_2960 templateId = class_2960.method_60654(requested.templateId());
            Optional<class_3499> loaded = templateManager.method_15094(templateId);
            if (loaded.isEmpty()) {
                continue;
            }
            class_3499 template = loaded.orElseThrow();
            VillageTemplateMetadata metadata = metadataByTemplate.computeIfAbsent(
                    templateId,
                    ignored -> VillageTemplateMetadata.inspect(template)
            );
            if (requested.role() == VillagePieceRole.HOUSE
                    && metadata.bedMarkers().isEmpty()) {
                // Houses without a bed marker are left out of the catalog.
                continue;
            }
            int width = template.method_15160().method_10263();
            int depth = template.method_15160().method_10260();
            int nativeDoorOffsetX = requested.nativeDoorOffsetX();
            int nativeDoorOffsetZ = requested.nativeDoorOffsetZ();
            Optional<class_2338> authoredRoadAnchor = metadata.nativeRoadAnchor();
            if (authoredRoadAnchor.isPresent() && width > 0 && depth > 0) {
                class_2338 anchor = authoredRoadAnchor.orElseThrow();
                nativeDoorOffsetX = anchor.method_10263() - Math.floorDiv(width - 1, 2);
                nativeDoorOffsetZ = anchor.method_10260() - Math.floorDiv(depth - 1, 2);
            }
            definitions.add(new VillagePieceDefinition(
                    requested.templateId(),
                    requested.role(),
                    width,
                    depth,
                    requested.collisionRole(),
                    nativeDoorOffsetX,
                    nativeDoorOffsetZ
            ));
        }
        return new VillagePieceCatalog(definitions);
    }

    /**
     * This builds a hall placement at the village origin whose turns are the hall's local turns
     * plus the village turns, modulo 4. Local 3 plus village 2 gives 1.
     */
    private static VillagePiecePlacement fallbackHallPlacement(
            int villageQuarterTurns,
            VillagePieceDefinition hall
    ) {
        return new VillagePiecePlacement(
                hall.templateId(),
                hall.role(),
                hall.collisionRole(),
                0,
                0,
                0,
                (VillageLayoutPlanner.hallLocalQuarterTurns(hall) + villageQuarterTurns) & 3,
                hall.footprintWidth(),
                hall.footprintDepth(),
                hall.nativeDoorOffsetX(),
                hall.nativeDoorOffsetZ()
        );
    }

    /**
     * This resolves the hall strictly. A missing template, missing residence markers, or a hall
     * outside the reference envelope throws IllegalStateException; only a failed lot fit returns
     * null. The floor is the fitted floor plus the placement's relative Y.
     */
    private static ResolvedPiece resolveGuaranteedCore(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templateManager,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillagePiecePlacement placement,
            int originX,
            int originZ,
            int locatorHeight
    ) {
        class_2960 templateId = class_2960.method_60654(placement.templateId());
        class_3499 template = templateManager.method_15094(templateId)
                .orElseThrow(() -> new IllegalStateException(
                        "Missing required Hooligan village core " + templateId
                ));
        class_2470 rotation = rotation(placement.quarterTurns());
        VillageTemplateMetadata metadata = metadataByTemplate.computeIfAbsent(
                templateId,
                ignored -> VillageTemplateMetadata.inspect(template)
        );
        int targetX = originX + placement.relativeX();
        int targetZ = originZ + placement.relativeZ();
        Optional<VillageTerrainSuitability.LotFit> fit = VillageTerrainSuitability.fitLot(
                context,
                heights,
                template,
                metadata,
                rotation,
                targetX,
                targetZ,
                placement.role()
        );
        if (fit.isEmpty()) {
            return null;
        }
        int targetY = fit.orElseThrow().floorHeight() + placement.relativeY();
        ResolvedPiece core = resolvedPiece(
                placement,
                templateId,
                template,
                metadata,
                rotation,
                targetX,
                targetY,
                targetZ
        );
        if (core.markers().isEmpty()) {
            throw new IllegalStateException(
                    "Required Hooligan village core has no residence markers: " + templateId
            );
        }
        if (!fitsReferenceEnvelope(context, core)) {
            throw new IllegalStateException(
                    "Required Hooligan village core escaped the reference envelope: " + templateId
            );
        }
        return core;
    }

    /**
     * This resolves a planned placement into world coordinates and returns null, never throwing,
     * on any failure. The centered footprint plus a 10-block margin must lie inside the chunk's
     * placement influence. Docks need water at their center and take the first free world surface
     * as their floor. Every other role gets its floor from fitLot and then shifts within the fit's
     * floor range so that its fixed ground aligns with the retained pieces' ground.
     */
    private static ResolvedPiece tryResolvePlannedPiece(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templateManager,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillagePiecePlacement placement,
            int originX,
            int originZ,
            List<ResolvedPiece> retained
    ) {
        class_2960 templateId = class_2960.method_60654(placement.templateId());
        Optional<class_3499> template = templateManager.method_15094(templateId);
        if (template.isEmpty()) {
            return null;
        }
        class_2470 rotation = rotation(placement.quarterTurns());
        VillageTemplateMetadata metadata = metadataByTemplate.computeIfAbsent(
                templateId,
                ignored -> VillageTemplateMetadata.inspect(template.orElseThrow())
        );
        int targetX = originX + placement.relativeX();
        int targetZ = originZ + placement.relativeZ();
        class_3341 prospective = template.orElseThrow().method_16187(
                HooliganVillagePiece.placementSettings(rotation, true),
                centeredTemplatePosition(template.orElseThrow(), rotation, true, targetX, 0, targetZ)
        );
        int clearingMargin = 10;
        if (!VillagePlacementInfluence.contains(
                context.comp_568(),
                prospective.method_59718(clearingMargin, 0, clearingMargin)
        )) {
            return null;
        }
        ResolvedPiece resolved;
        // Docks skip lot fitting and carry no fixed ground (see fixedLotGround), so they need no
        // alignment.
        if (placement.role() == VillagePieceRole.DOCK) {
            if (!isWaterAt(context, heights, targetX, targetZ)) {
                return null;
            }
            int targetY = heights.firstFreeWorldSurface(targetX, targetZ) + placement.relativeY();
            resolved = resolvedPiece(
                    placement,
                    templateId,
                    template.orElseThrow(),
                    metadata,
                    rotation,
                    targetX,
                    targetY,
                    targetZ
            );
        } else {
            Optional<VillageTerrainSuitability.LotFit> fit = VillageTerrainSuitability.fitLot(
                    context,
                    heights,
                    template.orElseThrow(),
                    metadata,
                    rotation,
                    targetX,
                    targetZ,
                    placement.role()
            );
            if (fit.isEmpty()) {
                return null;
            }
            int targetY = fit.orElseThrow().floorHeight() + placement.relativeY();
            resolved = resolvedPiece(
                    placement,
                    templateId,
                    template.orElseThrow(),
                    metadata,
                    rotation,
                    targetX,
                    targetY,
                    targetZ
            );
            // The retained pieces' fixed ground is merged into one map, and later pieces overwrite
            // earlier ones on shared columns.
            Map<Long, Integer> retainedGround = new HashMap<>();
            retained.forEach(piece -> retainedGround.putAll(piece.fixedGround()));
            // The allowed shift is relative to targetY. With floor 64, minimumFloor 62 and
            // maximumFloor 67, the shift may run from −2 to 3. Natural ground is passed as one
            // below the first dry surface height.
            OptionalInt aligned = VillageFixedGround.alignedOffset(
                    retainedGround,
                    resolved.fixedGround(),
                    fit.orElseThrow().minimumFloor() - targetY,
                    fit.orElseThrow().maximumFloor() - targetY,
                    (x, z) -> {
                        OptionalInt nativeHeight = VillageTerrainSuitability.drySurfaceHeight(context, heights, x, z);
                        return nativeHeight.isPresent() ? OptionalInt.of(nativeHeight.getAsInt() - 1)
                                : OptionalInt.empty();
                    }
            );
            if (aligned.isEmpty()) {
                return null;
            }
            // The piece is rebuilt only when alignment moved it, because bounds, markers and fixed
            // ground all derive from the template position.
            if (aligned.getAsInt() != 0) {
                resolved = resolvedPiece(
                        placement,
                        templateId,
                        template.orElseThrow(),
                        metadata,
                        rotation,
                        targetX,
                        targetY + aligned.getAsInt(),
                        targetZ
                );
            }
            // For pens, VillagePenFloorChoice picks a floor in the fit range, given the aligned
            // floor as the initial one. A floor is acceptable only when the candidate stays in the
            // envelope, clears solid pieces, agrees with existing fixed ground, aligns with a zero
            // shift, and its own fixed ground admits a blend plan.
            if (isAnimalPen(placement)) {
                int initialFloor = targetY + aligned.getAsInt();
                int chosenFloor = VillagePenFloorChoice.choose(
                        initialFloor,
                        fit.orElseThrow().minimumFloor(),
                        fit.orElseThrow().maximumFloor(),
                        floor -> {
                            ResolvedPiece candidate = resolvedPiece(
                                    placement,
                                    templateId,
                                    template.orElseThrow(),
                                    metadata,
                                    rotation,
                                    targetX,
                                    floor,
                                    targetZ
                            );
                            if (!fitsReferenceEnvelope(context, candidate)
                                    || collidesResolved(candidate, retained)
                                    || !fixedGroundCompatible(context, candidate, retained)) {
                                return false;
                            }
                            if (VillageFixedGround.alignedOffset(
                                    retainedGround,
                                    candidate.fixedGround(),
                                    0,
                                    0,
                                    (x, z) -> {
                                        OptionalInt nativeHeight = VillageTerrainSuitability.drySurfaceHeight(
                                                context,
                                                heights,
                                                x,
                                                z
                                        );
                                        return nativeHeight.isPresent()
                                                ? OptionalInt.of(nativeHeight.getAsInt() - 1)
                                                : OptionalInt.empty();
                                    }
                            ).isEmpty()) {
                                return false;
                            }
                            return VillageTerrainBlendPlan.plan(
                                    candidate.fixedGround(),
                                    (x, z) -> {
                                        OptionalInt nativeHeight = VillageTerrainSuitability.drySurfaceHeight(
                                                context,
                                                heights,
                                                x,
                                                z
                                        );
                                        return nativeHeight.isPresent()
                                                ? OptionalInt.of(nativeHeight.getAsInt() - 1)
                                                : OptionalInt.empty();
                                    }
                            ).isPresent();
                        }
                );
                if (chosenFloor != initialFloor) {
                    resolved = resolvedPiece(
                            placement,
                            templateId,
                            template.orElseThrow(),
                            metadata,
                            rotation,
                            targetX,
                            chosenFloor,
                            targetZ
                    );
                }
            }
        }
        // These final checks apply to every role, docks included: the envelope with a 10-block
        // margin, residence markers for halls and houses, and pen markers for pens.
        if (!fitsReferenceEnvelope(context, resolved)) {
            return null;
        }
        if (requiresResidenceMarkers(placement) && resolved.markers().isEmpty()) {
            return null;
        }
        if (isAnimalPen(placement) && resolved.penMarkers().isEmpty()) {
            return null;
        }
        return resolved;
    }

    /**
     * This is the sort key for optional lots: pens 0, houses 1, extras and path overlays 2, docks
     * 3, and the hall −1, so the hall would sort ahead of all of them. The switch expression has
     * no default, so adding a role to the enum fails compilation until a case is added here.
     */
    private static int selectionPriority(VillagePiecePlacement placement) {
        if (isAnimalPen(placement)) {
            return 0;
        }
        return switch (placement.role()) {
            case HOUSE -> 1;
            case SUPPLIED_EXTRA, PATH_OVERLAY -> 2;
            case DOCK -> 3;
            case GREAT_HALL -> -1;
        };
    }

    /**
     * Pens are recognised by template id rather than role, so a pen counts toward the composition
     * whatever role its placement carries.
     */
    private static boolean isAnimalPen(VillagePiecePlacement placement) {
        return placement.templateId().equals(HooliganVillageDefaults.ANIMAL_PEN.templateId());
    }

    /**
     * When the composition lacks a pen, this tries swapping a house for the animal pen; without a
     * pen definition in the catalog it returns empty. VillagePenFallback proposes a house to
     * remove and a pen placement near the commons. Each proposal is resolved against the remaining
     * pieces, compacted, routed with the layout seed, and required to keep the hall connected and
     * the composition met. Terrain fitting is rationed by the merge budget, and once the budget is
     * exhausted every further proposal returns empty.
     */
    private static Optional<FittedPenFallback> fitPenFallback(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templateManager,
            Map<class_2960, VillageTemplateMetadata> metadataByTemplate,
            VillagePieceCatalog catalog,
            List<ResolvedPiece> selected,
            int villageQuarterTurns,
            int originX,
            int originZ,
            VillageStreetRecovery.Budget streetBudget
    ) {
        Optional<VillagePieceDefinition> pen = catalog.definitions().stream()
                .filter(definition -> definition.templateId().equals(HooliganVillageDefaults.ANIMAL_PEN.templateId()))
                .findFirst();
        if (pen.isEmpty()) {
            return Optional.empty();
        }
        HorizontalOffset commons = rotateOffset(0, -24, villageQuarterTurns);
        VillagePenFallback.MergeBudget mergeBudget = new VillagePenFallback.MergeBudget();
        return VillagePenFallback.find(
                selected.stream().map(ResolvedPiece::placement).toList(),
                pen.orElseThrow(),
                MINIMUM_COMMITTED_HOUSES,
                commons.x(),
                commons.z(),
                replacement -> {
                    if (mergeBudget.exhausted()) {
                        return Optional.empty();
                    }
                    List<ResolvedPiece> trial = new ArrayList<>(selected.stream()
                            .filter(piece -> !piece.placement().equals(replacement.removedHouse()))
                            .toList());
                    ResolvedPiece fittedPen = tryResolvePlannedPiece(
                            context,
                            heights,
                            templateManager,
                            metadataByTemplate,
                            replacement.pen(),
                            originX,
                            originZ,
                            trial
                    );
                    // The hall is looked up in the trial list, and orElseThrow throws if the
                    // proposal removed it.
                    ResolvedPiece hall = trial.stream()
                            .filter(piece -> piece.placement().role() == VillagePieceRole.GREAT_HALL)
                            .findFirst()
                            .orElseThrow();
                    if (fittedPen == null
                            || collidesResolved(fittedPen, trial)
                            || !withinConnectedElevationBand(hall, fittedPen)
                            || !fixedGroundCompatible(context, fittedPen, trial)) {
                        traceAssemblyRejection(
                                context,
                                "pen_fallback_lot_fit",
                                "plot=" + replacement.pen().relativeX()
                                        + "," + replacement.pen().relativeZ()
                        );
                        return Optional.empty();
                    }
                    trial.add(fittedPen);
                    Optional<List<ResolvedPiece>> compact = VillageCompactLayout.<ResolvedPiece>select(
                            trial,
                            ResolvedPiece::placement,
                            HooliganVillageStructure::pieceGroundLevel,
                            MINIMUM_COMMITTED_HOUSES
                    );
                    if (compact.isEmpty()) {
                        return Optional.empty();
                    }
                    trial.clear();
                    trial.addAll(compact.orElseThrow());
                    Optional<List<VillagePathConnection>> paths = VillageLayoutPlanner.routeSelected(
                            trial.stream().map(ResolvedPiece::placement).toList(),
                            villageQuarterTurns,
                            layoutSeed(context.comp_567(), context.comp_568().field_9181, context.comp_568().field_9180)
                    );
                    if (paths.isEmpty()) {
                        return Optional.empty();
                    }
                    ResolvedPaths fittedPaths = resolveSelectedPaths(
                            context,
                            heights,
                            paths.orElseThrow(),
                            trial,
                            villageQuarterTurns,
                            originX,
                            originZ,
                            streetBudget
                    );
                    List<ResolvedPiece> connected = trial.stream()
                            .filter(piece -> keepsPieceAfterPathResolution(
                                    piece.placement().role(),
                                    fittedPaths.connectedOwners().contains(pathOwnerKey(piece.placement()))
                            ))
                            .toList();
                    if (!connected.stream().anyMatch(piece -> piece.placement().role() == VillagePieceRole.GREAT_HALL)
                            || !satisfiesResolvedMinimumComposition(connected)) {
                        traceAssemblyRejection(
                                context,
                                "pen_fallback_connected_composition",
                                compositionSummary(connected)
                        );
                        return Optional.empty();
                    }
                    return mergeBudget.fit(() -> fitAssemblyTerrain(
                                    context,
                                    heights,
                                    templateManager,
                                    connected,
                                    fittedPaths.paths()
                            ))
                            .map(terrain -> new FittedPenFallback(connected, fittedPaths.paths(), terrain));
                }
        );
    }

    /**
     * This holds the connected pieces, graded paths and terrain plan of an accepted pen swap,
     * which are committed as they are.
     */
    private record FittedPenFallback(
            List<ResolvedPiece> pieces,
            List<HooliganVillagePathPiece> paths,
            VillageTerrainBlendPlan.Plan terrain
    ) {
    }

    /**
     * This variant is used where no street recovery is wanted: it passes Budget.disabled() in
     * place of a site budget.
     */
    private static ResolvedPaths resolveSelectedPaths(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            List<VillagePathConnection> planned,
            List<ResolvedPiece> fittedPieces,
            int villageQuarterTurns,
            int originX,
            int originZ
    ) {
        return resolveSelectedPaths(
                context,
                heights,
                planned,
                fittedPieces,
                villageQuarterTurns,
                originX,
                originZ,
                VillageStreetRecovery.Budget.disabled()
        );
    }

    /**
     * This grows a graded street network outward from the commons hub. A connection is kept only
     * when its start is a selected piece's door or when it is the unowned width-9 commons street.
     * An owned street that does not end on the network is rerouted to it. A grading failure may
     * try terrain alternatives within the street budget and may be deferred once to the end of the
     * list. Each accepted owned street adds its owner and route nodes, so later streets can join
     * it.
     */
    private static ResolvedPaths resolveSelectedPaths(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            List<VillagePathConnection> planned,
            List<ResolvedPiece> fittedPieces,
            int villageQuarterTurns,
            int originX,
            int originZ,
            VillageStreetRecovery.Budget streetBudget
    ) {
        List<VillagePathConnection> candidates = new ArrayList<>(planned);
        // Add a central commons path at the hub when the plan has none.
        HorizontalOffset hub = rotateOffset(0, -24, villageQuarterTurns);
        // Width 9 marks the commons street. When none is planned, a three-node stub along X is
        // added at the hub: for hub (24, 0) it runs from (23, 0) through (24, 0) to (25, 0).
        if (candidates.stream().noneMatch(path -> path.width() == 9)) {
            candidates.add(new VillagePathConnection(
                    hub.x() - 1,
                    hub.z(),
                    hub.x(),
                    hub.z(),
                    hub.x() + 1,
                    hub.z(),
                    9
            ));
        }
        List<HooliganVillagePathPiece> paths = new ArrayList<>();
        Set<Long> connectedNodes = new HashSet<>();
        Map<Long, Integer> connectedGrades = new HashMap<>();
        Set<Long> connectedOwners = new HashSet<>();
        List<VillagePiecePlacement> selectedPlacements = fittedPieces.stream()
                .map(ResolvedPiece::placement)
                .toList();
        // The hub node is seeded first so the first owned street has something to join.
        connectedNodes.add(packPathNode(hub.x(), hub.z()));
        // Entries appended during the loop are deferred retries, recognised by an index at or
        // beyond initialCandidates. The loop bound reads size() on every pass, so those entries
        // are visited.
        int initialCandidates = candidates.size();
        Map<Long, Integer> deferredAtNetworkSize = new HashMap<>();
        for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
            VillagePathConnection path = candidates.get(candidateIndex);
            boolean deferred = candidateIndex >= initialCandidates;
            boolean selectedOwner = hasSelectedPathOwner(path, fittedPieces);
            boolean centralCommons = path.width() == 9 && !selectedOwner;
            if (!selectedOwner && !centralCommons) {
                continue;
            }
            VillagePathConnection retainedPath = path;
            if (selectedOwner) {
                VillagePiecePlacement owner = findSelectedPathOwner(path, fittedPieces).orElseThrow();
                // VillageStreetRecovery.preferred may substitute a route it favours for this owner
                // before the join test.
                retainedPath = VillageStreetRecovery.preferred(
                        streetBudget,
                        owner,
                        connectedNodes,
                        selectedPlacements,
                        retainedPath
                );
            }
            // A deferred retry is skipped when no node has joined since it was deferred. A street
            // deferred at network size 5 is retried only once the size reaches 6 or more.
            if (deferred && connectedNodes.size() <= deferredAtNetworkSize.get(packPathNode(path.startX(), path.startZ()))) {
                continue;
            }
            // Every deferred retry, and every owned street whose end is not on the network, is
            // rerouted by reconnectSelectedOwner. When no join exists, the owner stays
            // disconnected.
            if (selectedOwner
                    && (deferred || !connectedNodes.contains(packPathNode(retainedPath.endX(), retainedPath.endZ())))) {
                VillagePiecePlacement owner = findSelectedPathOwner(path, fittedPieces).orElseThrow();
                retainedPath = VillageLayoutPlanner.reconnectSelectedOwner(
                                owner,
                                connectedNodes,
                                selectedPlacements
                        )
                        .orElse(null);
                if (retainedPath == null) {
                    traceAssemblyRejection(
                            context,
                            "street_no_join",
                            "owner=" + owner.templateId()
                                    + " door=" + owner.frontDoorX() + "," + owner.frontDoorZ()
                                    + " connectedNodes=" + connectedNodes.size()
                    );
                    continue;
                }
            }
            ResolvedPath resolved = resolveJoinedPath(
                    context,
                    heights,
                    retainedPath,
                    fittedPieces,
                    originX,
                    originZ,
                    connectedGrades
            );
            Optional<Map<Long, Integer>> fittedGrades;
            ResolvedPath proposedHeights = resolved;
            // Deferred retries grade through VillageStreetRecovery.fit with the street budget,
            // while first passes grade directly.
            fittedGrades = deferred
                    ? VillageStreetRecovery.fit(
                        streetBudget,
                        List.of(retainedPath),
                        candidate -> fitPathTerrain(
                                context,
                                heights,
                                candidate,
                                proposedHeights,
                                originX,
                                originZ,
                                connectedGrades,
                                fittedPieces
                        )
                    )
                    : fitPathTerrain(
                        context,
                        heights,
                        retainedPath,
                        resolved,
                        originX,
                        originZ,
                        connectedGrades,
                        fittedPieces
                    );
            // Terrain alternatives are tried only for owned streets and only while the budget is
            // available. A fitted alternative replaces the route, its heights and its grades
            // together.
            if (fittedGrades.isEmpty() && selectedOwner && streetBudget.available()) {
                VillagePiecePlacement owner = findSelectedPathOwner(path, fittedPieces).orElseThrow();
                List<VillagePathConnection> alternatives = VillageLayoutPlanner.terrainAlternatives(
                        owner,
                        connectedNodes,
                        selectedPlacements,
                        retainedPath
                );
                Optional<FittedStreet> recovery = VillageStreetRecovery.fit(
                        streetBudget,
                        alternatives,
                        alternative -> {
                            ResolvedPath alternativeHeights = resolveJoinedPath(
                                    context,
                                    heights,
                                    alternative,
                                    fittedPieces,
                                    originX,
                                    originZ,
                                    connectedGrades
                            );
                            Optional<Map<Long, Integer>> grades = fitPathTerrain(
                                    context,
                                    heights,
                                    alternative,
                                    alternativeHeights,
                                    originX,
                                    originZ,
                                    connectedGrades,
                                    fittedPieces
                            );
                            traceAssemblyRejection(
                                    context,
                                    "street_recovery",
                                    "owner=" + owner.templateId()
                                            + " door=" + alternative.startX() + "," + alternative.startZ()
                                            + " bend=" + alternative.bendX() + "," + alternative.bendZ()
                                            + " joined=" + alternative.endX() + "," + alternative.endZ()
                                            + " siteAttempts=" + streetBudget.used()
                                            + " outcome=" + (grades.isPresent() ? "fitted" : "terrain_rejected")
                            );
                            return grades.map(ground -> new FittedStreet(
                                    alternative,
                                    alternativeHeights,
                                    ground
                            ));
                        }
                );
                if (recovery.isPresent()) {
                    FittedStreet fitted = recovery.orElseThrow();
                    retainedPath = fitted.route();
                    resolved = fitted.heights();
                    fittedGrades = Optional.of(fitted.ground());
                }
            }
            if (fittedGrades.isEmpty()) {
                traceAssemblyRejection(
                        context,
                        "street_terrain_rejected",
                        "route=" + retainedPath + " siteAttempts=" + streetBudget.used()
                );
                // Only first-pass owned streets are deferred. The retry is itself a deferred
                // entry, so no street is queued more than once. The network size at deferral is
                // stored under the street's door node.
                if (!deferred && selectedOwner && streetBudget.available()) {
                    deferredAtNetworkSize.put(packPathNode(path.startX(), path.startZ()), connectedNodes.size());
                    candidates.add(path);
                }
                continue;
            }
            HooliganVillagePathPiece pathPiece = new HooliganVillagePathPiece(
                    resolved.startX(),
                    resolved.startY(),
                    resolved.startZ(),
                    originX + retainedPath.bendX(),
                    resolved.bendY(),
                    originZ + retainedPath.bendZ(),
                    originX + retainedPath.endX(),
                    resolved.endY(),
                    originZ + retainedPath.endZ(),
                    retainedPath.width(),
                    context.comp_569().method_31607(),
                    context.comp_569().method_31600()
            );
            pathPiece.useGroundHeights(fittedGrades.get());
            // A graded street outside the reference envelope is dropped without a trace line, and
            // its owner stays unconnected.
            if (!HooliganVillageReferenceEnvelope.contains(context.comp_568(), pathPiece.method_14935())) {
                continue;
            }
            paths.add(pathPiece);
            // putIfAbsent keeps the grade of the first street that claimed a column, and
            // resolveJoinedPath makes later streets end at that fixed height.
            pathPiece.pathCells().forEach(connectedGrades::putIfAbsent);
            if (selectedOwner) {
                // The owner key is the planned door node, the path start, matching pathOwnerKey
                // even when the street was rerouted.
                connectedOwners.add(packPathNode(path.startX(), path.startZ()));
                // The bend joins the network together with the nodes along the route.
                connectedNodes.add(packPathNode(retainedPath.bendX(), retainedPath.bendZ()));
                connectedNodes.addAll(VillagePathRaster.connectionNodes(
                        retainedPath,
                        resolved.startX() - originX,
                        resolved.startZ() - originZ
                ));
            }
        }
        return new ResolvedPaths(paths, connectedOwners);
    }

    /**
     * This holds a recovered alternative route with its resolved heights and fitted ground, so all
     * three replace the original together.
     */
    private record FittedStreet(
            VillagePathConnection route,
            ResolvedPath heights,
            Map<Long, Integer> ground
    ) {
    }

    /**
     * This works like resolvePath, except when the route ends on a column that an accepted street
     * already graded. In that case the end height becomes that grade, and the bend height is
     * recomputed from the start to that end, so the new street meets the network at its height.
     */
    private static ResolvedPath resolveJoinedPath(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            VillagePathConnection path,
            List<ResolvedPiece> fittedPieces,
            int originX,
            int originZ,
            Map<Long, Integer> connectedGrades
    ) {
        ResolvedPath resolved = resolvePath(context, heights, path, fittedPieces, originX, originZ);
        Integer joinedGrade = connectedGrades.get(packPathNode(
                originX + path.endX(),
                originZ + path.endZ()
        ));
        if (joinedGrade == null) {
            return resolved;
        }
        return new ResolvedPath(
                resolved.startX(),
                resolved.startY(),
                resolved.startZ(),
                VillageTerrainGrading.bendHeight(
                        resolved.startX(),
                        resolved.startY(),
                        resolved.startZ(),
                        originX + path.bendX(),
                        originZ + path.bendZ(),
                        originX + path.endX(),
                        joinedGrade,
                        originZ + path.endZ()
                ),
                joinedGrade
        );
    }

    /**
     * This grades one street. Its raster cells must lie within the chunk's placement influence
     * with a margin of 16, and each cell needs a dry surface; natural ground is one below it.
     * Fixed grades start from the existing network and take in lot ground found at or beside each
     * cell, and a column is rejected where two sources disagree. VillageRoadGrading then solves
     * heights, each of which must pass fitsGrade against natural ground, and the result is
     * returned as a copy.
     */
    private static Optional<Map<Long, Integer>> fitPathTerrain(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            VillagePathConnection path,
            ResolvedPath resolved,
            int originX,
            int originZ,
            Map<Long, Integer> existingGrades,
            List<ResolvedPiece> pieces
    ) {
        Map<Long, Integer> cells = VillagePathRaster.cells(
                resolved.startX(),
                resolved.startY(),
                resolved.startZ(),
                originX + path.bendX(),
                resolved.bendY(),
                originZ + path.bendZ(),
                originX + path.endX(),
                resolved.endY(),
                originZ + path.endZ(),
                path.width()
        );
        if (!VillagePlacementInfluence.containsColumns(
                context.comp_568(),
                cells,
                16
        )) {
            return Optional.empty();
        }
        Map<Long, Integer> naturalGround = new HashMap<>();
        Map<Long, Integer> fixedGrades = new HashMap<>(existingGrades);
        for (long column : cells.keySet()) {
            int x = VillagePathRaster.unpackX(column);
            int z = VillagePathRaster.unpackZ(column);
            OptionalInt surface = VillageTerrainSuitability.drySurfaceHeight(context, heights, x, z);
            if (surface.isEmpty()) {
                traceHallStreetSurface(
                        context,
                        pieces,
                        column,
                        surface,
                        cells.get(column)
                );
                return Optional.empty();
            }
            naturalGround.put(column, surface.getAsInt() - 1);
            // Lot ground at the column or its four neighbours fixes the road grade there.
            for (long neighbor : new long[]{
                    column,
                    packPathNode(x - 1, z),
                    packPathNode(x + 1, z),
                    packPathNode(x, z - 1),
                    packPathNode(x, z + 1)
            }) {
                for (ResolvedPiece piece : pieces) {
                    Integer ground = piece.fixedGround().get(neighbor);
                    if (ground != null) {
                        // Existing street grades count as sources too: a lot needing height 65
                        // beside a column already fixed at 64 rejects the route.
                        Integer previous = fixedGrades.putIfAbsent(neighbor, ground);
                        if (previous != null && !previous.equals(ground)) {
                            traceAssemblyRejection(
                                    context,
                                    "street_fixed_grade_conflict",
                                    "at=" + VillagePathRaster.unpackX(neighbor)
                                            + "," + VillagePathRaster.unpackZ(neighbor)
                                            + " street=" + previous
                                            + " lot=" + ground
                                            + " route=" + path
                            );
                            return Optional.empty();
                        }
                    }
                }
            }
        }
        Optional<Map<Long, Integer>> solved = VillageRoadGrading.resolve(
                cells,
                fixedGrades,
                (x, z) -> OptionalInt.of(naturalGround.get(packPathNode(x, z)))
        );
        if (solved.isEmpty()) {
            // Hall-street diagnostics fire only while the hall is routed alone during site
            // selection, which is recognised by a one-piece list holding the hall.
            if (pieces.size() == 1 && pieces.getFirst().placement().role() == VillagePieceRole.GREAT_HALL) {
                traceAssemblyRejection(
                        context,
                        "hall_street_grade",
                        "start=" + resolved.startX() + "," + resolved.startY() + "," + resolved.startZ()
                                + " end=" + (originX + path.endX()) + "," + resolved.endY()
                                + "," + (originZ + path.endZ())
                );
            }
            return Optional.empty();
        }
        Map<Long, Integer> result = new HashMap<>();
        for (long column : cells.keySet()) {
            int ground = solved.get().get(column);
            if (!VillageTerrainGrading.fitsGrade(naturalGround.get(column), ground)) {
                traceHallStreetSurface(
                        context,
                        pieces,
                        column,
                        OptionalInt.of(naturalGround.get(column) + 1),
                        ground
                );
                return Optional.empty();
            }
            result.put(column, ground);
        }
        return Optional.of(VillageColumnCollections.copyMap(result));
    }

    private static void traceHallStreetSurface(
            class_3195.class_7149 context,
            List<ResolvedPiece> pieces,
            long column,
            OptionalInt nativeSurface,
            int ground
    ) {
        if (pieces.size() == 1 && pieces.getFirst().placement().role() == VillagePieceRole.GREAT_HALL) {
            traceAssemblyRejection(
                    context,
                    "hall_street_surface",
                    "at=" + VillagePathRaster.unpackX(column)
                            + "," + VillagePathRaster.unpackZ(column)
                            + " nativeFirstFree=" + nativeSurface
                            + " ground=" + ground
            );
        }
    }

    /**
     * This package-visible rule decides which pieces survive routing. Houses, extras and the hall
     * need their own door street retained, while path overlays and docks never depend on one.
     */
    static boolean keepsPieceAfterPathResolution(
            VillagePieceRole role,
            boolean ownerPathRetained
    ) {
        return switch (role) {
            case HOUSE, SUPPLIED_EXTRA, GREAT_HALL -> ownerPathRetained;
            case PATH_OVERLAY, DOCK -> true;
        };
    }

    /**
     * The key is packed in the same form as network nodes, so connectedOwners can be tested
     * against it directly.
     */
    private static long pathOwnerKey(VillagePiecePlacement placement) {
        return packPathNode(placement.frontDoorX(), placement.frontDoorZ());
    }

    private static boolean hasSelectedPathOwner(VillagePathConnection path, List<ResolvedPiece> pieces) {
        return findSelectedPathOwner(path, pieces).isPresent();
    }

    /**
     * A path matches the first selected piece whose front door equals the path start. Unlike
     * resolvePath, this lookup does not exclude path overlays.
     */
    private static Optional<VillagePiecePlacement> findSelectedPathOwner(
            VillagePathConnection path,
            List<ResolvedPiece> pieces
    ) {
        return pieces.stream()
                .map(ResolvedPiece::placement)
                .filter(placement -> placement.frontDoorX() == path.startX()
                        && placement.frontDoorZ() == path.startZ())
                .findFirst();
    }

    /**
     * Houses and pens are counted separately, so eight houses without a pen fail, and a pen whose
     * placement role is HOUSE would count in both.
     */
    static boolean satisfiesMinimumComposition(List<VillagePiecePlacement> placements) {
        long houses = placements.stream().filter(placement -> placement.role() == VillagePieceRole.HOUSE).count();
        long animalPens = placements.stream().filter(HooliganVillageStructure::isAnimalPen).count();
        return houses >= MINIMUM_COMMITTED_HOUSES
                && animalPens >= MINIMUM_COMMITTED_ANIMAL_PENS;
    }

    private static boolean satisfiesResolvedMinimumComposition(List<ResolvedPiece> pieces) {
        return satisfiesMinimumComposition(
                pieces.stream().map(ResolvedPiece::placement).toList()
        );
    }

    /**
     * x goes into the high 32 bits, and z is masked to 32 bits so that its sign does not spread
     * into x. For example, (1, −1) becomes 0x00000001FFFFFFFF. The same packing serves world
     * columns and plan-relative nodes, which are read back with VillagePathRaster.unpackX and
     * unpackZ.
     */
    private static long packPathNode(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /**
     * This builds the shared terrain plan for a whole layout. Street cells give the road ground,
     * with the first path winning each column. Lot fixed ground is merged with a conflict check,
     * and the road solver then adjusts the roads to the lots. Blending is tried first without lot
     * ground and then with it. The plan must stay within placement influence at margin 8, lie on
     * land biomes, and keep every planned column inside the reference envelope.
     */
    private static Optional<VillageTerrainBlendPlan.Plan> fitAssemblyTerrain(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3485 templates,
            List<ResolvedPiece> pieces,
            List<HooliganVillagePathPiece> paths
    ) {
        Map<Long, Integer> coreGround = new HashMap<>();
        for (HooliganVillagePathPiece path : paths) {
            path.pathCells().forEach(coreGround::putIfAbsent);
        }
        // Collect the fixed lot ground, rejecting lots whose ground conflicts with one another.
        Map<Long, Integer> lotGround = new HashMap<>();
        for (ResolvedPiece piece : pieces) {
            if (VillageFixedGround.findConflict(lotGround, piece.fixedGround()).isPresent()) {
                traceAssemblyRejection(context, "fixed_ground_conflict", piece.templateId().toString());
                return Optional.empty();
            }
            lotGround.putAll(piece.fixedGround());
        }
        // Road cells are the solved set and lot ground is the fixed constraint. Natural ground is
        // empty wherever no dry surface exists.
        Optional<Map<Long, Integer>> adjustedRoads = VillageRoadGrading.resolve(
                coreGround,
                lotGround,
                (x, z) -> {
                    OptionalInt height = VillageTerrainSuitability.drySurfaceHeight(context, heights, x, z);
                    return height.isPresent() ? OptionalInt.of(height.getAsInt() - 1) : OptionalInt.empty();
                }
        );
        if (adjustedRoads.isEmpty()) {
            traceAssemblyRejection(
                    context,
                    "road_anchor_constraints",
                    "roadColumns=" + coreGround.size() + " lotColumns=" + lotGround.size()
            );
            return Optional.empty();
        }
        // From here on, the adjusted road heights replace the raw path grades as core ground.
        coreGround = adjustedRoads.orElseThrow();
        Optional<VillageTerrainBlendPlan.Plan> planned = VillageTerrainBlendPlan.plan(
                coreGround,
                (x, z) -> {
                    OptionalInt height = VillageTerrainSuitability.drySurfaceHeight(context, heights, x, z);
                    return height.isPresent() ? OptionalInt.of(height.getAsInt() - 1) : OptionalInt.empty();
                }
        );
        if (planned.isEmpty()) {
            // The second attempt also hands lot ground to the blender.
            planned = VillageTerrainBlendPlan.plan(
                    coreGround,
                    lotGround,
                    (x, z) -> {
                        OptionalInt nativeHeight = VillageTerrainSuitability.drySurfaceHeight(context, heights, x, z);
                        return nativeHeight.isPresent() ? OptionalInt.of(nativeHeight.getAsInt() - 1) : OptionalInt.empty();
                    }
            );
        }
        if (planned.isEmpty()) {
            traceAssemblyRejection(
                    context,
                    "blend_constraints",
                    "coreColumns=" + coreGround.size()
            );
            return Optional.empty();
        }
        VillageTerrainBlendPlan.Plan plan = planned.orElseThrow();
        if (!VillagePlacementInfluence.containsColumns(
                context.comp_568(),
                plan.groundHeights(),
                8
        )) {
            traceAssemblyRejection(
                    context,
                    "physical_influence",
                    "columns=" + plan.groundHeights().size()
            );
            return Optional.empty();
        }
        // Every blended column must lie in a land biome.
        if (!VillageTerrainSuitability.fitsLandBiomes(context, heights, plan.groundHeights().keySet())) {
            traceAssemblyRejection(
                    context,
                    "blend_land_biomes",
                    "columns=" + plan.groundHeights().size()
            );
            return Optional.empty();
        }
        for (Map.Entry<Long, Integer> column : plan.groundHeights().entrySet()) {
            int x = VillagePathRaster.unpackX(column.getKey());
            int z = VillagePathRaster.unpackZ(column.getKey());
            if (!HooliganVillageReferenceEnvelope.contains(
                    context.comp_568(),
                    new class_3341(x, column.getValue(), z, x, column.getValue(), z)
            )) {
                traceAssemblyRejection(
                        context,
                        "blend_reference_envelope",
                        x + "," + z
                );
                return Optional.empty();
            }
        }
        return Optional.of(plan);
    }

    /**
     * The final piece list is built in this order: a clearing over all non-dock bounds with their
     * vegetation footprint, the terrain piece, the paths, one template piece per resolved piece,
     * fire towers, and road decorations. Nothing reaches the builder until every assembled piece
     * lies inside the placement influence and the harbor reservation fits. A false return
     * therefore adds nothing to the builder.
     */
    private static boolean commitAssembly(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_6626 builder,
            class_3485 templateManager,
            List<ResolvedPiece> pieces,
            List<HooliganVillagePathPiece> paths,
            VillageTerrainBlendPlan.Plan terrainPlan,
            long layoutSeed
    ) {
        List<class_3443> assembled = new ArrayList<>();
        // orElseThrow throws when the list it receives is empty, which happens when every piece is
        // a dock.
        class_3341 settlement = class_3341.method_35413(pieces.stream()
                // The dock is left out of the settlement clearing.
                .filter(piece -> piece.placement().role() != VillagePieceRole.DOCK)
                .map(ResolvedPiece::bounds)
                .toList()).orElseThrow();
        assembled.add(new HooliganVillageClearingPiece(
                settlement,
                layoutSeed,
                context.comp_569().method_31607(),
                context.comp_569().method_31600(),
                VillageVegetationFootprint.columns(
                        pieces.stream()
                                .filter(piece -> piece.placement().role() != VillagePieceRole.DOCK)
                                .map(ResolvedPiece::bounds)
                                .toList(),
                        paths.stream()
                                .flatMap(path -> path.pathCells().keySet().stream())
                                .collect(Collectors.toSet())
                )
        ));
        assembled.add(new HooliganVillageTerrainPiece(
                terrainPlan,
                context.comp_569().method_31607(),
                context.comp_569().method_31600()
        ));
        assembled.addAll(paths);
        pieces.forEach(piece -> assembled.add(new HooliganVillagePiece(
                templateManager,
                piece.templateId(),
                piece.templatePosition(),
                piece.rotation(),
                piece.ignoreAir()
        )));
        // Here later paths overwrite earlier ones on shared columns, unlike the first-kept merge
        // used during grading.
        Map<Long, Integer> roads = new HashMap<>();
        paths.forEach(path -> roads.putAll(path.pathCells()));
        Set<Long> protectedColumns = new HashSet<>();
        // The protected columns are each piece's bounds grown by one block on every side, plus its
        // fixed ground. A piece spanning x 10 to 20 protects x 9 to 21.
        for (ResolvedPiece piece : pieces) {
            var bounds = piece.bounds();
            for (int x = bounds.method_35415() - 1; x <= bounds.method_35418() + 1; x++) {
                for (int z = bounds.method_35417() - 1; z <= bounds.method_35420() + 1; z++) {
                    protectedColumns.add(packPathNode(x, z));
                }
            }
            protectedColumns.addAll(piece.fixedGround().keySet());
        }
        // Decoration ground starts from the planned terrain and is widened with natural ground
        // within 10 blocks of every road cell. The widening stays within 111 blocks of the chunk
        // center on each axis and never overwrites a planned column.
        Map<Long, Integer> decorationGround = new HashMap<>(terrainPlan.groundHeights());
        for (long column : roads.keySet()) {
            int x = VillagePathRaster.unpackX(column);
            int z = VillagePathRaster.unpackZ(column);
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    if (Math.abs(x + dx - context.comp_568().method_33940()) > 111
                            || Math.abs(z + dz - context.comp_568().method_33942()) > 111) {
                        continue;
                    }
                    long verge = packPathNode(x + dx, z + dz);
                    if (!decorationGround.containsKey(verge)) {
                        OptionalInt natural = VillageTerrainSuitability.drySurfaceHeight(
                                context,
                                heights,
                                x + dx,
                                z + dz
                        );
                        if (natural.isPresent()) {
                            decorationGround.put(verge, natural.getAsInt() - 1);
                        }
                    }
                }
            }
        }
        VillageFireTowerPlacement.add(
                templateManager,
                assembled,
                roads,
                decorationGround,
                protectedColumns
        );
        if (!roads.isEmpty()) {
            assembled.add(HooliganVillagePathPiece.decorations(
                    roads,
                    decorationGround,
                    protectedColumns,
                    context.comp_569().method_31607(),
                    context.comp_569().method_31600()
            ));
        }
        // The influence check runs after fire towers and decorations are added, so those pieces
        // are tested as well.
        if (assembled.stream().anyMatch(piece -> !VillagePlacementInfluence.contains(
                context.comp_568(),
                piece.method_14935()
        ))) {
            traceAssemblyRejection(context, "assembled_physical_influence", "pieces=" + assembled.size());
            return false;
        }
        if (!VillageHarborReservation.fit(context, heights, assembled)) {
            traceAssemblyRejection(
                    context,
                    "mandatory_harbor",
                    "No complete dock, moored ships and supported road connection fit this site"
            );
            return false;
        }
        assembled.forEach(builder::method_35462);
        return true;
    }

    private static boolean requiresResidenceMarkers(VillagePiecePlacement placement) {
        return placement.role() == VillagePieceRole.GREAT_HALL
                || placement.role() == VillagePieceRole.HOUSE;
    }

    /**
     * Ground level comes from the resolved residence markers when present, and otherwise from the
     * bottom of the bounds.
     */
    private static int pieceGroundLevel(ResolvedPiece piece) {
        return piece.markers()
                .map(VillageTemplateMetadata.WorldMarkers::groundLevel)
                .orElse(piece.bounds().method_35416());
    }

    private static boolean withinConnectedElevationBand(
            ResolvedPiece hall,
            ResolvedPiece piece
    ) {
        return withinConnectedElevationBand(
                pieceGroundLevel(hall),
                pieceGroundLevel(piece)
        );
    }

    /**
     * The band is inclusive: 64 and 76 pass, while 64 and 77 fail.
     */
    static boolean withinConnectedElevationBand(int hallY, int pieceY) {
        return Math.abs(hallY - pieceY) <= MAX_CONNECTED_ELEVATION_DELTA;
    }

    /**
     * The piece's bounds, grown by 10 on both horizontal axes, must lie inside both the reference
     * envelope and this chunk's placement influence.
     */
    private static boolean fitsReferenceEnvelope(class_3195.class_7149 context, ResolvedPiece piece) {
        int influence = 10;
        return HooliganVillageReferenceEnvelope.contains(
                context.comp_568(),
                piece.bounds().method_59718(influence, 0, influence)
        )
                && VillagePlacementInfluence.contains(
                context.comp_568(),
                piece.bounds().method_59718(influence, 0, influence)
        );
    }

    /**
     * The metadata turns the terrain-top Y into a template origin Y, and the template is centered
     * on the target column. Bounds, residence markers, pen markers and fixed ground are then all
     * derived from that single position and rotation, so any floor change requires building a new
     * record.
     */
    private static ResolvedPiece resolvedPiece(
            VillagePiecePlacement placement,
            class_2960 templateId,
            class_3499 template,
            VillageTemplateMetadata metadata,
            class_2470 rotation,
            int centerX,
            int terrainTopY,
            int centerZ
    ) {
        boolean ignoreAir = true;
        int templateOriginY = metadata.originYForSurface(terrainTopY);
        class_2338 templatePosition = centeredTemplatePosition(template, rotation, ignoreAir, centerX, templateOriginY, centerZ);
        class_3341 bounds = template.method_16187(
                HooliganVillagePiece.placementSettings(rotation, ignoreAir),
                templatePosition
        );
        return new ResolvedPiece(
                placement,
                templateId,
                templatePosition,
                rotation,
                ignoreAir,
                bounds,
                metadata.transformedMarkers(templatePosition, rotation),
                metadata.transformedPenMarkers(templatePosition, rotation),
                fixedLotGround(placement.role(), bounds, templatePosition, rotation, metadata)
        );
    }

    /**
     * Docks carry no fixed ground, so they never conflict with lot or street grades.
     */
    private static Map<Long, Integer> fixedLotGround(
            VillagePieceRole role,
            class_3341 bounds,
            class_2338 position,
            class_2470 rotation,
            VillageTemplateMetadata metadata
    ) {
        if (role == VillagePieceRole.DOCK) {
            return Map.of();
        }
        return metadata.transformedGroundHeights(position, rotation);
    }

    /**
     * A candidate is first checked against an empty map, which catches disagreement within its own
     * fixed ground, and then against each selected piece in turn. Only the first conflict found is
     * traced.
     */
    private static boolean fixedGroundCompatible(
            class_3195.class_7149 context,
            ResolvedPiece candidate,
            List<ResolvedPiece> selectedPieces
    ) {
        Optional<VillageFixedGround.Conflict> self = VillageFixedGround.findConflict(
                Map.of(),
                candidate.fixedGround()
        );
        if (self.isPresent()) {
            traceFixedGroundConflict(context, candidate, candidate, self.orElseThrow());
            return false;
        }
        for (ResolvedPiece existing : selectedPieces) {
            Optional<VillageFixedGround.Conflict> conflict = VillageFixedGround.findConflict(
                    existing.fixedGround(),
                    candidate.fixedGround()
            );
            if (conflict.isPresent()) {
                traceFixedGroundConflict(context, candidate, existing, conflict.orElseThrow());
                return false;
            }
        }
        return true;
    }

    private static void traceFixedGroundConflict(
            class_3195.class_7149 context,
            ResolvedPiece candidate,
            ResolvedPiece existing,
            VillageFixedGround.Conflict conflict
    ) {
        traceAssemblyRejection(
                context,
                "optional_fixed_ground",
                "candidate=" + candidate.templateId() + "@" + candidate.templatePosition()
                        + " existing=" + existing.templateId() + "@" + existing.templatePosition()
                        + " at=" + VillagePathRaster.unpackX(conflict.column())
                        + "," + VillagePathRaster.unpackZ(conflict.column())
                        + " adjacent=" + VillagePathRaster.unpackX(conflict.otherColumn())
                        + "," + VillagePathRaster.unpackZ(conflict.otherColumn())
                        + " ground=" + conflict.height() + "/" + conflict.otherHeight()
        );
    }

    /**
     * Ground overlays never collide. Any other candidate collides when its bounds, grown by 3 on
     * both horizontal axes with Y unchanged, intersect a SOLID piece. Existing pieces that are not
     * SOLID are ignored.
     */
    private static boolean collidesResolved(
            ResolvedPiece candidate,
            List<ResolvedPiece> selectedPieces
    ) {
        if (candidate.placement().collisionRole() == VillageCollisionRole.GROUND_OVERLAY) {
            return false;
        }
        var clearance = candidate.bounds().method_59718(3, 0, 3);
        return selectedPieces.stream()
                .filter(piece -> piece.placement().collisionRole() == VillageCollisionRole.SOLID)
                .anyMatch(piece -> clearance.method_14657(piece.bounds()));
    }

    /**
     * This resolves world heights for a planned route. The start prefers the owner's road-anchor
     * marker, then the block just outside the pen gate, then the planned door column at the
     * owner's ground level, or at the first free surface when there is no owner. Start and end
     * heights are taken one below those positions, and VillageTerrainGrading computes the bend
     * height from them.
     */
    private static ResolvedPath resolvePath(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            VillagePathConnection path,
            List<ResolvedPiece> fittedPieces,
            int originX,
            int originZ
    ) {
        Optional<ResolvedPiece> startPiece = fittedPieces.stream()
                .filter(piece -> piece.placement().role() != VillagePieceRole.PATH_OVERLAY)
                .filter(piece -> piece.placement().frontDoorX() == path.startX()
                        && piece.placement().frontDoorZ() == path.startZ())
                .findFirst();
        int plannedStartX = originX + path.startX();
        int plannedStartZ = originZ + path.startZ();
        // Start at the road anchor, else just outside the pen gate, else at the planned door column.
        class_2338 actualStart = startPiece.flatMap(ResolvedPiece::markers)
                .map(VillageTemplateMetadata.WorldMarkers::roadAnchor)
                .or(() -> startPiece.flatMap(ResolvedPiece::penMarkers)
                        .map(markers -> markers.gate().method_10093(markers.outward())))
                .orElseGet(() -> new class_2338(
                        plannedStartX,
                        startPiece.map(HooliganVillageStructure::pieceGroundLevel)
                                .orElseGet(() -> heights.firstFreeWorldSurface(plannedStartX, plannedStartZ)),
                        plannedStartZ
                ));
        int endX = originX + path.endX();
        int endZ = originZ + path.endZ();
        int endY = heights.firstFreeWorldSurface(endX, endZ) - 1;
        int startY = actualStart.method_10264() - 1;
        return new ResolvedPath(
                actualStart.method_10263(),
                startY,
                actualStart.method_10260(),
                VillageTerrainGrading.bendHeight(
                        actualStart.method_10263(),
                        startY,
                        actualStart.method_10260(),
                        originX + path.bendX(),
                        originZ + path.bendZ(),
                        endX,
                        endY,
                        endZ
                ),
                endY
        );
    }

    /**
     * This holds everything later stages need about a placed piece, all derived by resolvedPiece
     * from one template position. fixedGround maps packed world columns to their required ground
     * heights.
     */
    private record ResolvedPiece(
            VillagePiecePlacement placement,
            class_2960 templateId,
            class_2338 templatePosition,
            class_2470 rotation,
            boolean ignoreAir,
            class_3341 bounds,
            Optional<VillageTemplateMetadata.WorldMarkers> markers,
            Optional<VillageTemplateMetadata.WorldPenMarkers> penMarkers,
            Map<Long, Integer> fixedGround
    ) {
    }

    /**
     * This holds the world start column and the graded heights at the start, bend and end. The
     * bend and end X and Z come from the route plus the origin.
     */
    private record ResolvedPath(
            int startX,
            int startY,
            int startZ,
            int bendY,
            int endY
    ) {
    }

    /**
     * This is a snapshot of accepted path pieces and connected owner keys, copied so it does not
     * follow the collections that resolution keeps mutating.
     */
    private record ResolvedPaths(
            List<HooliganVillagePathPiece> paths,
            Set<Long> connectedOwners
    ) {
        private ResolvedPaths {
            paths = List.copyOf(paths);
            connectedOwners = Set.copyOf(connectedOwners);
        }
    }

    /**
     * DockShorelinePreflight searches for an open-water endpoint at the probe distances around the
     * center, classifying each probed column with openWaterEndpointAt. The cardinal step it finds
     * is turned into a direction.
     */
    static Optional<class_2350> findOpenWaterDirection(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            int centerX,
            int centerZ
    ) {
        return DockShorelinePreflight.findOpenWaterEndpoint(
                centerX,
                centerZ,
                OPEN_WATER_PROBE_DISTANCES,
                (x, z) -> openWaterEndpointAt(context, heights, x, z)
        )
                .map(HooliganVillageStructure::direction);
    }

    /**
     * The dock template is placed 82 blocks from the village center toward the water, rotated by
     * that direction's quarter turns, at the first free surface there. Its bounds are computed
     * with ignoreAir false, and the footprint is tested with the shoreline classifier along the
     * land-to-water step.
     */
    private static boolean dockFits(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            class_3499 dockTemplate,
            int villageCenterX,
            int villageCenterZ,
            class_2350 landToWater
    ) {
        int dockCenterX = villageCenterX + landToWater.method_10148() * DOCK_CENTER_DISTANCE;
        int dockCenterZ = villageCenterZ + landToWater.method_10165() * DOCK_CENTER_DISTANCE;
        class_2470 dockRotation = rotation(quarterTurnsToward(landToWater));
        int dockY = heights.firstFreeWorldSurface(dockCenterX, dockCenterZ);
        class_2338 dockPosition = centeredTemplatePosition(
                dockTemplate,
                dockRotation,
                false,
                dockCenterX,
                dockY,
                dockCenterZ
        );
        class_3341 dockBounds = dockTemplate.method_16187(
                HooliganVillagePiece.placementSettings(dockRotation, false),
                dockPosition
        );
        DockShorelinePreflight.Footprint footprint = new DockShorelinePreflight.Footprint(
                dockBounds.method_35415(),
                dockBounds.method_35417(),
                dockBounds.method_35418(),
                dockBounds.method_35420()
        );
        return DockShorelinePreflight.fitsDockFootprint(
                landToWater.method_10148(),
                landToWater.method_10165(),
                footprint,
                (x, z) -> shorelineCellAt(context, heights, x, z)
        );
    }

    /**
     * This classifies a probed column for the open-water search. The biome is sampled at sea level
     * for that column, and anything that is not open ocean is INVALID. A surface above sea level
     * is LAND; otherwise sea level, surface and ocean floor decide the cell.
     */
    private static DockShorelinePreflight.Cell openWaterEndpointAt(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            int x,
            int z
    ) {
        int seaLevel = context.comp_562().method_16398();
        class_6880<class_1959> biome = context.comp_563().method_38109(
                class_5742.method_33100(x),
                class_5742.method_33100(seaLevel),
                class_5742.method_33100(z),
                context.comp_564().method_42371()
        );
        if (!VillageCoastalBiomePolicy.isOpenOcean(biome)) {
            return DockShorelinePreflight.Cell.INVALID;
        }
        int surfaceY = heights.firstOccupiedWorldSurface(x, z);
        if (surfaceY > seaLevel) {
            return DockShorelinePreflight.Cell.LAND;
        }
        int oceanFloorY = heights.firstOccupiedOceanFloor(x, z);
        return DockShorelinePreflight.classifySeaLevelColumn(seaLevel, surfaceY, oceanFloorY);
    }

    private static boolean isWaterAt(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            int x,
            int z
    ) {
        return shorelineCellAt(context, heights, x, z).isWater();
    }

    /**
     * This is the same classification without the biome test, used for dock footprints and for the
     * dock's water check.
     */
    private static DockShorelinePreflight.Cell shorelineCellAt(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heights,
            int x,
            int z
    ) {
        int seaLevel = context.comp_562().method_16398();
        int surfaceY = heights.firstOccupiedWorldSurface(x, z);
        int oceanFloorY = heights.firstOccupiedOceanFloor(x, z);
        return DockShorelinePreflight.classifySeaLevelColumn(seaLevel, surfaceY, oceanFloorY);
    }

    /**
     * This returns the template position that centers the rotated template on the column and puts
     * its lowest block at bottomY. If the bounds at the zero position span x 0 to 8, the center is
     * 4, so a target x of 100 gives 96. If rotation makes them span x −8 to 0, floorDiv gives −4
     * and the position is 104.
     */
    private static class_2338 centeredTemplatePosition(
            class_3499 template,
            class_2470 rotation,
            boolean ignoreAir,
            int centerX,
            int bottomY,
            int centerZ
    ) {
        class_3341 relativeBounds = template.method_16187(
                HooliganVillagePiece.placementSettings(rotation, ignoreAir),
                class_2338.field_10980
        );
        int relativeCenterX = Math.floorDiv(relativeBounds.method_35415() + relativeBounds.method_35418(), 2);
        int relativeCenterZ = Math.floorDiv(relativeBounds.method_35417() + relativeBounds.method_35420(), 2);
        return new class_2338(
                centerX - relativeCenterX,
                bottomY - relativeBounds.method_35416(),
                centerZ - relativeCenterZ
        );
    }

    /**
     * This maps the land-to-water direction to village turns. direction() below returns this
     * method's 0 constant for a positive-Z step, 2 for negative Z, 3 for positive X and 1 for
     * negative X. Vertical directions throw.
     */
    private static int quarterTurnsToward(class_2350 direction) {
        return switch (direction) {
            case field_11035 -> 0;
            case field_11039 -> 1;
            case field_11043 -> 2;
            case field_11034 -> 3;
            default -> throw new IllegalArgumentException("Water direction must be horizontal");
        };
    }

    /**
     * The step is read as having one zero axis. When x is 0 only the sign of z decides, so a zero
     * z maps to the negative-Z direction.
     */
    private static class_2350 direction(DockShorelinePreflight.CardinalStep step) {
        if (step.x() == 0) {
            return step.z() > 0 ? class_2350.field_11035 : class_2350.field_11043;
        }
        return step.x() > 0 ? class_2350.field_11034 : class_2350.field_11039;
    }

    /**
     * Quarter turns 0 to 3 map to the four rotation constants in order, and any other value
     * throws.
     */
    private static class_2470 rotation(int quarterTurns) {
        return switch (quarterTurns) {
            case 0 -> class_2470.field_11467;
            case 1 -> class_2470.field_11463;
            case 2 -> class_2470.field_11464;
            case 3 -> class_2470.field_11465;
            default -> throw new IllegalArgumentException("Quarter turns must be between zero and three");
        };
    }

    /**
     * This rotates a horizontal offset clockwise in quarter turns: (0, −24) becomes (24, 0) for
     * one turn, (0, 24) for two and (−24, 0) for three.
     */
    private static HorizontalOffset rotateOffset(int x, int z, int quarterTurns) {
        return switch (quarterTurns) {
            case 0 -> new HorizontalOffset(x, z);
            case 1 -> new HorizontalOffset(-z, x);
            case 2 -> new HorizontalOffset(-x, -z);
            case 3 -> new HorizontalOffset(z, -x);
            default -> throw new IllegalArgumentException("Quarter turns must be between zero and three");
        };
    }

    /**
     * The chunk position is mixed into the world seed by two multiplications and XORs. The int
     * coordinates are widened to long before multiplying, so the products do not overflow int.
     * Chunk (0, 0) returns the world seed unchanged, and chunk (1, 0) XORs it with 341873128712.
     */
    private static long layoutSeed(long worldSeed, int chunkX, int chunkZ) {
        long value = worldSeed;
        value ^= chunkX * 341873128712L;
        value ^= chunkZ * 132897987541L;
        return value;
    }

    private record HorizontalOffset(int x, int z) {
    }
}
