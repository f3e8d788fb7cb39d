/*
 * Builds a reproducible village layout from a seed and a piece catalog. The great hall goes at the
 * origin, then an optional dock, twelve to twenty houses and the supplied extras go onto fixed lot
 * offsets, and each candidate is kept only if it clears the pieces already placed. Every random
 * choice comes from one StableRandom stream used in a fixed order, so the same seed, turns and
 * catalog always give the same plan, and moving any draw changes every later choice. Lots are
 * written unrotated around the hall and are turned by the village quarter turns only when a
 * placement is built. When routes are wanted, planPaths links the hall and then each house and
 * extra to a growing path network around a hub in front of the hall, trying a curved link first
 * and then scanning bend points that keep out of solid footprints.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Plans deterministic village piece lots, the central hub, and the route network. */
public final class VillageLayoutPlanner {
    /**
     * Twelve matches the number of core lots, so a minimum village fits on them alone. Up to
     * twenty houses draw on the expansion and relocation lots, which bring the house lots to
     * twenty-four in all.
     */
    public static final int MINIMUM_HOUSES = 12;
    public static final int MAXIMUM_HOUSES = 20;
    /**
     * Distance ahead of the hall, along negative z before rotation, of the point that door-facing
     * pieces turn toward; the route hub sits at the same offset.
     */
    public static final int CENTRAL_PATH_FORWARD_BLOCKS = 24;
    /**
     * Width of the short straight commons segment that is laid over the hub before any other
     * route.
     */
    public static final int COMMONS_WIDTH = 9;
    /** Horizontal footprint distance kept between placed pieces. */
    private static final int SOLID_CLEARANCE = 6;
    /**
     * Largest sideways offset, in steps of two, that routeBends tries from the midpoint, which
     * gives up to 24 offsets on each side.
     */
    private static final int MAXIMUM_ROUTE_BOW = 48;
    /**
     * Extra distance added around the box of all solid footprints, so routeBends can offer detour
     * bends that pass round the whole village.
     */
    private static final int OUTER_ROUTE_MARGIN = 24;
    /**
     * routedConnection scans bends for only this many of the nearest destinations, and goes past
     * them only while no route has been found.
     */
    private static final int ROUTE_DESTINATION_SEARCH = 6;
    /**
     * Largest absolute coordinate, 120, allowed for any start, bend or end point. No lot, and not
     * the dock, lies farther than 88 from the hall on either axis.
     */
    private static final int MAXIMUM_ROUTE_COORDINATE = 20 * 6;

    /**
     * Offsets from the hall before rotation; negative z is the commons side, where the hub lies.
     * These twelve are shuffled and tried first for houses.
     */
    private static final List<Lot> CORE_HOUSE_LOTS = List.of(
            new Lot(0, 28),
            new Lot(-28, 28),
            new Lot(28, 28),
            new Lot(-56, 28),
            new Lot(56, 28),
            new Lot(-28, 0),
            new Lot(28, 0),
            new Lot(-56, 0),
            new Lot(56, 0),
            new Lot(-56, -28),
            new Lot(56, -28),
            new Lot(0, -82)
    );
    /**
     * The first six are shuffled together and tried after the core lots. The last two are shuffled
     * on their own, so they always come after those six.
     */
    private static final List<Lot> EXPANSION_HOUSE_LOTS = List.of(
            new Lot(-28, -82), new Lot(28, -82), new Lot(-84, 28), new Lot(84, 28),
            new Lot(-84, 0), new Lot(84, 0), new Lot(-56, -82), new Lot(56, -82)
    );
    /**
     * Appended unshuffled at the very end, so they are reached only when earlier lots collide.
     */
    private static final List<Lot> RELOCATION_HOUSE_LOTS = List.of(
            new Lot(-84, -28), new Lot(84, -28), new Lot(-84, -56), new Lot(84, -56)
    );
    /**
     * Index zero takes the supplies (or the first pen in a coastal core), index one the targets
     * and index two the well.
     */
    private static final List<Lot> COMMONS_EXTRA_LOTS = List.of(
            new Lot(-28, -28), new Lot(28, -28), new Lot(0, -54)
    );
    /**
     * Pens use these in index order. In a coastal core the supplies take index zero and the first
     * pen moves to the first commons lot instead.
     */
    private static final List<Lot> PEN_LOTS = List.of(
            new Lot(-28, -54), new Lot(28, -54), new Lot(-56, -54), new Lot(56, -54)
    );
    /**
     * The remaining extras fill these in templateId order, at most four of them.
     */
    private static final List<Lot> FUTURE_COMMONS_LOTS = List.of(
            new Lot(-84, -82), new Lot(84, -82), new Lot(-28, 56), new Lot(28, 56)
    );

    public VillageLayoutPlan plan(
            long pSeed,
            VillagePieceCatalog pCatalog
    ) {
        // The low two bits of the mixed seed give a turn from 0 to 3, so a given seed always picks
        // the same village turn.
        return plan(pSeed, (int) (mix64(pSeed) & 3L), pCatalog);
    }

    public VillageLayoutPlan plan(
            long pSeed,
            int pVillageQuarterTurns,
            VillagePieceCatalog pCatalog
    ) {
        // Full plan, including the route network.
        return plan(pSeed, pVillageQuarterTurns, pCatalog, true);
    }

    VillageLayoutPlan surveyLots(
            long pSeed,
            int pVillageQuarterTurns,
            VillagePieceCatalog pCatalog
    ) {
        // Places pieces only and skips routing, so a blocked path can never cause a
        // ROUTE_OBSTRUCTED failure here.
        return plan(pSeed, pVillageQuarterTurns, pCatalog, false);
    }

    VillageLayoutPlan surveyCoastalLots(
            long pSeed,
            int pVillageQuarterTurns,
            VillagePieceCatalog pCatalog
    ) {
        // Coastal core: the supplies and the first pen swap lots, and houses are oriented by the
        // village turn.
        return plan(pSeed, pVillageQuarterTurns, pCatalog, false, true);
    }

    VillageLayoutPlan surveyCoastalLots(
            long pSeed,
            int pVillageQuarterTurns,
            int pShoreQuarterTurns,
            VillagePieceCatalog pCatalog
    ) {
        // Like the coastal survey above, but houses face by a shore turn that is separate from the
        // village turn.
        return plan(pSeed, pVillageQuarterTurns, pCatalog, false, true, pShoreQuarterTurns);
    }

    private VillageLayoutPlan plan(
            long pSeed,
            int pVillageQuarterTurns,
            VillagePieceCatalog pCatalog,
            boolean pRoutes
    ) {
        // Non-coastal core whose houses take the village turn as their shore turn.
        return plan(pSeed, pVillageQuarterTurns, pCatalog, pRoutes, false);
    }

    private VillageLayoutPlan plan(
            long pSeed,
            int pVillageQuarterTurns,
            VillagePieceCatalog pCatalog,
            boolean pRoutes,
            boolean pCoastalCore
    ) {
        return plan(pSeed, pVillageQuarterTurns, pCatalog, pRoutes, pCoastalCore, pVillageQuarterTurns);
    }

    private VillageLayoutPlan plan(
            long pSeed,
            int pVillageQuarterTurns,
            VillagePieceCatalog pCatalog,
            boolean pRoutes,
            boolean pCoastalCore,
            int pShoreQuarterTurns
    ) {
        Objects.requireNonNull(pCatalog, "catalog");
        // Only the village turn is checked. The shore turn appears only inside a mask of three, so
        // any int works for it.
        if (pVillageQuarterTurns < 0 || pVillageQuarterTurns > 3) {
            throw new IllegalArgumentException("Village quarter turns must be between zero and three");
        }
        // The hall and house checks run before any random draw, so a bad catalog fails the same
        // way for every seed.
        RequiredSelection hall = selectRequired(
                pCatalog, VillagePieceRole.GREAT_HALL,
                VillagePlanFailure.MISSING_GREAT_HALL, VillagePlanFailure.INVALID_GREAT_HALL
        );
        if (hall.failure() != VillagePlanFailure.NONE) {
            return VillageLayoutPlan.failure(hall.failure());
        }
        RequiredSelection houses = selectRequired(
                pCatalog, VillagePieceRole.HOUSE,
                VillagePlanFailure.MISSING_HOUSE, VillagePlanFailure.INVALID_HOUSE
        );
        if (houses.failure() != VillagePlanFailure.NONE) {
            return VillageLayoutPlan.failure(houses.failure());
        }
        // The fixed xor keeps this stream apart from the one routeSelected derives from the same
        // seed.
        StableRandom random = new StableRandom(pSeed ^ 0x6A09E667F3BCC909L);
        List<VillagePiecePlacement> placements = new ArrayList<>();
        // The hall is placed first at the origin, so every later candidate is tested against it;
        // its door is turned toward the central path lot.
        VillagePieceDefinition hallDefinition = choose(hall.validDefinitions(), random);
        if (!addRequired(placements, placement(
                hallDefinition,
                new Lot(0, 0),
                hallLocalQuarterTurns(hallDefinition),
                pVillageQuarterTurns,
                0
        ))) {
            return VillageLayoutPlan.failure(VillagePlanFailure.REQUIRED_PIECE_COLLISION);
        }
        // The dock draw happens only when a valid dock exists, so adding or removing dock
        // templates shifts every later random choice. The dock takes just the village turn, with
        // no door facing, and a colliding dock is dropped without failing the plan.
        List<VillagePieceDefinition> docks = validDefinitions(pCatalog, VillagePieceRole.DOCK);
        if (!docks.isEmpty()) {
            VillagePiecePlacement dock = placement(choose(docks, random), new Lot(0, -88), 0, pVillageQuarterTurns, 0);
            if (!collides(dock, placements)) {
                placements.add(dock);
            }
        }

        // nextInt(9) yields 0 to 8, so the count runs from 12 to 20 inclusive.
        int houseCount = MINIMUM_HOUSES + random.nextInt(MAXIMUM_HOUSES - MINIMUM_HOUSES + 1);
        List<Lot> houseLots = organicHouseLots(random);
        int placedHouses = 0;
        for (Lot lot : houseLots) {
            if (placedHouses >= houseCount) {
                break;
            }
            // A definition is drawn for every lot visited, even when its candidate then collides,
            // so collisions also move the stream forward.
            VillagePieceDefinition house = choose(houses.validDefinitions(), random);
            // Addition and subtraction bind before the mask. The village turn is taken off here
            // and added back in placement, which leaves a world turn of seaward plus shore.
            // Example: seaward 0, shore 0 and village 3 give -3 & 3 = 1, and placement makes that
            // (1 + 3) & 3 = 0.
            int localQuarterTurns = houseSeawardQuarterTurns(house, lot, pSeed) + pShoreQuarterTurns
                    - pVillageQuarterTurns & 3;
            VillagePiecePlacement candidate = placement(house, lot, localQuarterTurns, pVillageQuarterTurns, 0);
            if (!collides(candidate, placements)) {
                placements.add(candidate);
                placedHouses++;
            }
        }
        // Reached when every house lot was tried and too many collided.
        if (placedHouses < houseCount) {
            return VillageLayoutPlan.failure(VillagePlanFailure.REQUIRED_PIECE_COLLISION);
        }

        // Sorted by templateId, so each named lookup below takes the first match in that order.
        List<VillagePieceDefinition> extras = validSuppliedExtras(pCatalog);
        // Named extras are optional: a missing template or a collision just leaves the lot empty.
        placeNamedExtra(
                placements,
                extras,
                HooliganVillageDefaults.SUPPLIES.templateId(),
                pCoastalCore ? PEN_LOTS.getFirst() : COMMONS_EXTRA_LOTS.getFirst(),
                pVillageQuarterTurns
        );
        placeNamedExtra(placements, extras, HooliganVillageDefaults.TARGETS.templateId(), COMMONS_EXTRA_LOTS.get(1), pVillageQuarterTurns);
        placeNamedExtra(placements, extras, HooliganVillageDefaults.WELL.templateId(), COMMONS_EXTRA_LOTS.get(2), pVillageQuarterTurns);
        List<VillagePieceDefinition> pens = extras.stream()
                .filter(pDefinition -> pDefinition.templateId().equals(HooliganVillageDefaults.ANIMAL_PEN.templateId()))
                .toList();
        // At least one pen template is required, and its absence is reported with the collision
        // failure code.
        if (pens.isEmpty()) {
            return VillageLayoutPlan.failure(VillagePlanFailure.REQUIRED_PIECE_COLLISION);
        }
        // One more pen for every three houses above the minimum: 12 houses give 2, 15 give 3, and
        // 18 to 20 give 4, which matches the four pen lots.
        int penCount = Math.clamp(2 + (houseCount - MINIMUM_HOUSES) / 3, 2, 4);
        for (int index = 0; index < penCount; index++) {
            // With fewer pen templates than pens, the sorted templates repeat in turn.
            VillagePieceDefinition pen = pens.get(index % pens.size());
            // In a coastal core the supplies hold the first pen lot, so the first pen takes the
            // first commons lot instead; the other pens keep their own PEN_LOTS index.
            Lot lot = pCoastalCore && index == 0 ? COMMONS_EXTRA_LOTS.getFirst() : PEN_LOTS.get(index);
            int localQuarterTurns = faceDoorToward(pen, lot, centralPathLot());
            // Unlike the optional extras, a colliding pen fails the whole plan.
            if (!addRequired(placements, placement(pen, lot, localQuarterTurns, pVillageQuarterTurns, 0))) {
                return VillageLayoutPlan.failure(VillagePlanFailure.REQUIRED_PIECE_COLLISION);
            }
        }
        // Extras not already placed by name go to the future commons lots in templateId order. Any
        // beyond the fourth are left out, and a colliding one is skipped.
        List<VillagePieceDefinition> futureExtras = extras.stream()
                .filter(pDefinition -> !pDefinition.templateId().equals(HooliganVillageDefaults.SUPPLIES.templateId()))
                .filter(pDefinition -> !pDefinition.templateId().equals(HooliganVillageDefaults.TARGETS.templateId()))
                .filter(pDefinition -> !pDefinition.templateId().equals(HooliganVillageDefaults.WELL.templateId()))
                .filter(pDefinition -> !pDefinition.templateId().equals(HooliganVillageDefaults.ANIMAL_PEN.templateId()))
                .toList();
        for (int index = 0; index < Math.min(futureExtras.size(), FUTURE_COMMONS_LOTS.size()); index++) {
            VillagePieceDefinition definition = futureExtras.get(index);
            Lot lot = FUTURE_COMMONS_LOTS.get(index);
            int localQuarterTurns = faceDoorToward(definition, lot, centralPathLot());
            VillagePiecePlacement candidate = placement(definition, lot, localQuarterTurns, pVillageQuarterTurns, 0);
            if (!collides(candidate, placements)) {
                placements.add(candidate);
            }
        }

        // Surveys stop here with placements only.
        if (!pRoutes) {
            return VillageLayoutPlan.success(placements);
        }
        // Routing continues on the same stream, so its bows depend on every earlier draw.
        return planPaths(placements, pVillageQuarterTurns, random)
                .map(pPaths -> VillageLayoutPlan.success(placements, pPaths))
                .orElseGet(() -> VillageLayoutPlan.failure(VillagePlanFailure.ROUTE_OBSTRUCTED));
    }

    /**
     * Tells an empty role (missing) apart from a role whose every definition fails isValid
     * (invalid). Only a NONE result carries definitions.
     */
    private static RequiredSelection selectRequired(
            VillagePieceCatalog pCatalog,
            VillagePieceRole pRole,
            VillagePlanFailure pMissingFailure,
            VillagePlanFailure pInvalidFailure
    ) {
        List<VillagePieceDefinition> definitions = pCatalog.definitionsFor(pRole);
        if (definitions.isEmpty()) {
            return new RequiredSelection(List.of(), pMissingFailure);
        }
        List<VillagePieceDefinition> validDefinitions = validDefinitions(pCatalog, pRole);
        return validDefinitions.isEmpty()
                ? new RequiredSelection(List.of(), pInvalidFailure)
                : new RequiredSelection(validDefinitions, VillagePlanFailure.NONE);
    }

    private static List<VillagePieceDefinition> validDefinitions(
            VillagePieceCatalog pCatalog,
            VillagePieceRole pRole
    ) {
        // Sorting by templateId makes every choice independent of catalog order. Equal ids keep
        // their catalog order because the stream sort is stable.
        return pCatalog.definitionsFor(pRole).stream()
                .filter(VillagePieceDefinition::isValid)
                .sorted(Comparator.comparing(VillagePieceDefinition::templateId))
                .toList();
    }

    private static List<VillagePieceDefinition> validSuppliedExtras(VillagePieceCatalog pCatalog) {
        return validDefinitions(pCatalog, VillagePieceRole.SUPPLIED_EXTRA);
    }

    private static void placeNamedExtra(
            List<VillagePiecePlacement> pPlacements,
            List<VillagePieceDefinition> pExtras,
            String pTemplateId,
            Lot pLot,
            int pVillageQuarterTurns
    ) {
        // Uses the first definition with the id and turns its door toward the central path. Does
        // nothing when no definition matches.
        pExtras.stream()
                .filter(pDefinition -> pDefinition.templateId().equals(pTemplateId))
                .findFirst()
                .ifPresent(pDefinition -> {
                    int localQuarterTurns = faceDoorToward(pDefinition, pLot, centralPathLot());
                    VillagePiecePlacement candidate = placement(pDefinition, pLot, localQuarterTurns, pVillageQuarterTurns, 0);
                    if (!collides(candidate, pPlacements)) {
                        pPlacements.add(candidate);
                    }
                });
    }

    private static List<Lot> organicHouseLots(StableRandom pRandom) {
        // Lot order is shuffled core lots, then the first six expansion lots shuffled, then the
        // last two shuffled, then the relocation lots in fixed order. The shuffles use 11 + 5 + 1
        // draws.
        List<Lot> lots = new ArrayList<>(CORE_HOUSE_LOTS.size() + EXPANSION_HOUSE_LOTS.size() + RELOCATION_HOUSE_LOTS.size());
        lots.addAll(shuffled(CORE_HOUSE_LOTS, pRandom));
        lots.addAll(shuffled(EXPANSION_HOUSE_LOTS.subList(0, 6), pRandom));
        lots.addAll(shuffled(EXPANSION_HOUSE_LOTS.subList(6, 8), pRandom));
        lots.addAll(RELOCATION_HOUSE_LOTS);
        return lots;
    }

    static Optional<List<VillagePathConnection>> routeSelected(
            List<VillagePiecePlacement> pPlacements,
            int pVillageQuarterTurns,
            long pSeed
    ) {
        // Routes a given set of placements on its own stream derived from the seed, so the result
        // does not depend on how many draws layout planning used.
        return planPaths(pPlacements, pVillageQuarterTurns, new StableRandom(pSeed ^ 0x3C6EF372FE94F82BL));
    }

    private static Optional<List<VillagePathConnection>> planPaths(
            List<VillagePiecePlacement> pPlacements,
            int pVillageQuarterTurns,
            StableRandom pRandom
    ) {
        // A list without a great hall throws here rather than returning empty.
        VillagePiecePlacement hall = pPlacements.stream()
                .filter(pPlacement -> pPlacement.role() == VillagePieceRole.GREAT_HALL)
                .findFirst()
                .orElseThrow();
        // The hub is the central path offset turned into world offsets; for example, one turn maps
        // (0, -24) to (24, 0).
        Point hub = rotate(new Point(0, -24), pVillageQuarterTurns);
        List<VillagePathConnection> paths = new ArrayList<>();
        // A two-block segment along x through the hub at commons width, whatever the turn, with
        // the hub itself as its bend.
        paths.add(new VillagePathConnection(hub.x() - 1, hub.z(), hub.x(), hub.z(), hub.x() + 1, hub.z(), COMMONS_WIDTH));

        Point hallDoor = new Point(hall.frontDoorX(), hall.frontDoorZ());
        // The hall's route is three wide and may end only at the hub.
        Optional<VillagePathConnection> hallRoute = routedConnection(
                hallDoor,
                List.of(hub),
                pRandom,
                3,
                hall,
                pPlacements
        );
        if (hallRoute.isEmpty()) {
            return Optional.empty();
        }
        paths.add(hallRoute.get());

        // Insertion order keeps iteration deterministic; the nodes of each accepted route become
        // endpoints that later pieces can reach.
        Set<Point> network = new LinkedHashSet<>(List.of(hub));
        addRouteNodes(network, hallRoute.get());
        // Only houses and supplied extras are routed here, since the hall is already linked. They
        // are sorted by squared door distance to the hub, so near pieces join first and give far
        // ones closer targets.
        List<VillagePiecePlacement> occupied = new ArrayList<>(pPlacements.stream()
                .filter(pPlacement -> pPlacement.role() == VillagePieceRole.HOUSE
                        || pPlacement.role() == VillagePieceRole.SUPPLIED_EXTRA)
                .sorted(Comparator.comparingLong(pPlacement -> squaredDistance(
                        new Point(pPlacement.frontDoorX(), pPlacement.frontDoorZ()),
                        hub
                )))
                .toList());
        // Each pass tries every pending piece once. A piece that fails may still succeed on a
        // later pass, after its neighbours have added nodes.
        while (!occupied.isEmpty()) {
            int before = occupied.size();
            Iterator<VillagePiecePlacement> iterator = occupied.iterator();
            while (iterator.hasNext()) {
                VillagePiecePlacement placement = iterator.next();
                Point door = new Point(placement.frontDoorX(), placement.frontDoorZ());
                // The door itself is excluded so no route ends where it starts. Equal distances
                // fall back to x and then z, which fixes the order.
                List<Point> destinations = network.stream()
                        .filter(point -> !point.equals(door))
                        .sorted(Comparator.comparingLong((Point pPoint) -> squaredDistance(door, pPoint))
                                .thenComparingInt(Point::x)
                                .thenComparingInt(Point::z))
                        .toList();
                Optional<VillagePathConnection> connection = routedConnection(
                        door,
                        destinations,
                        pRandom,
                        2,
                        placement,
                        pPlacements
                );
                if (connection.isEmpty()) {
                    continue;
                }
                VillagePathConnection route = connection.get();
                paths.add(route);
                addRouteNodes(network, route);
                iterator.remove();
            }
            // A pass with no progress leaves the network unchanged, so later passes could not do
            // better and the whole routing fails.
            if (occupied.size() == before) {
                return Optional.empty();
            }
        }
        return Optional.of(List.copyOf(paths));
    }

    private static void addRouteNodes(Set<Point> pNetwork, VillagePathConnection pRoute) {
        // Adds every raster node of the route, so later pieces can join anywhere along it, not
        // only at its ends.
        for (long packed : VillagePathRaster.connectionNodes(pRoute)) {
            pNetwork.add(new Point(VillagePathRaster.unpackX(packed), VillagePathRaster.unpackZ(packed)));
        }
    }

    /**
     * Makes a single-bend path whose bend is the midpoint pushed sideways by a random bow; each
     * call uses exactly one draw.
     */
    private static VillagePathConnection curvedConnection(
            Point pStart,
            Point pEnd,
            StableRandom pRandom,
            int pWidth
    ) {
        int deltaX = pEnd.x() - pStart.x();
        int deltaZ = pEnd.z() - pStart.z();
        int extent = Math.max(Math.abs(deltaX), Math.abs(deltaZ));
        // The bow limit is a fifth of the longer axis span, kept within 2 to 7; a span of 30 gives
        // 6, so the bow is drawn from -6 to 6.
        int maximumBow = Math.max(2, Math.min(7, extent / 5));
        int bow = pRandom.nextInt(maximumBow * 2 + 1) - maximumBow;
        // Bows smaller than two are pushed out to two, and zero goes to +2, so the path is never
        // drawn straight.
        if (Math.abs(bow) < 2) {
            bow = bow < 0 ? -2 : 2;
        }
        int bendX = Math.floorDiv(pStart.x() + pEnd.x(), 2);
        int bendZ = Math.floorDiv(pStart.z() + pEnd.z(), 2);
        // The offset is applied across the longer axis. Start (0,0) and end (30,10) with a drawn
        // bow of -1 become -2, moving the bend from (15,5) to (15,3).
        if (Math.abs(deltaX) >= Math.abs(deltaZ)) {
            bendZ += bow;
        } else {
            bendX += bow;
        }
        return new VillagePathConnection(pStart.x(), pStart.z(), bendX, bendZ, pEnd.x(), pEnd.z(), pWidth);
    }

    private static Optional<VillagePathConnection> routedConnection(
            Point pStart,
            List<Point> pDestinations,
            StableRandom pRandom,
            int pWidth,
            VillagePiecePlacement pOwner,
            List<VillagePiecePlacement> pPlacements
    ) {
        // The destinations must be non-empty and sorted nearest first. The curved link to the
        // nearest one is tried before any search and uses one draw even when it is rejected.
        Point nearest = pDestinations.getFirst();
        Obstacle[] obstacles = obstacles(pOwner, pPlacements);
        VillagePathConnection preferred = curvedConnection(pStart, nearest, pRandom, pWidth);
        // A route is accepted only if all three of its points lie within 120 and none of its
        // raster cells enters a solid footprint, apart from the owner's exit.
        if (insidePlannedReferenceEnvelope(preferred)
                && avoidsSolidFootprints(preferred, pOwner, obstacles)) {
            return Optional.of(preferred);
        }
        VillagePathConnection best = null;
        long bestCost = Long.MAX_VALUE;
        for (int destinationIndex = 0;
             destinationIndex < pDestinations.size()
                     && (destinationIndex < ROUTE_DESTINATION_SEARCH || best == null);
             destinationIndex++) {
            Point destination = pDestinations.get(destinationIndex);
            for (Point bend : routeBends(pStart, destination, preferred, pOwner, pPlacements)) {
                VillagePathConnection candidate = new VillagePathConnection(
                        pStart.x(), pStart.z(), bend.x(), bend.z(),
                        destination.x(), destination.z(), pWidth
                );
                // Cost is checked first, so raster tests run only for candidates that could
                // improve. Strict less-than keeps the earliest of equal-cost routes in destination
                // and then bend order.
                long candidateCost = routeCost(candidate);
                if (candidateCost < bestCost
                        && insidePlannedReferenceEnvelope(candidate)
                        && avoidsSolidFootprints(candidate, pOwner, obstacles)) {
                    best = candidate;
                    bestCost = candidateCost;
                }
            }
        }
        // Empty when no bend toward any scanned destination gave an allowed route.
        return Optional.ofNullable(best);
    }

    static Optional<VillagePathConnection> reconnectSelectedOwner(
            VillagePiecePlacement pOwner,
            int pHubX,
            int pHubZ,
            List<VillagePiecePlacement> pSelectedPlacements
    ) {
        // Packs the hub as x in the upper 32 bits and z in the lower 32. The mask stops a negative
        // z from overwriting x.
        return reconnectSelectedOwner(pOwner, Set.of((long) pHubX << 32 | pHubZ & 0xFFFFFFFFL), pSelectedPlacements);
    }

    static Optional<VillagePathConnection> reconnectSelectedOwner(
            VillagePiecePlacement pOwner,
            Set<Long> pConnectedNodes,
            List<VillagePiecePlacement> pSelectedPlacements
    ) {
        // Links the owner's door to the nearest of the given packed nodes, with the same search as
        // planPaths.
        Point start = new Point(pOwner.frontDoorX(), pOwner.frontDoorZ());
        List<Point> destinations = pConnectedNodes.stream()
                .map(packed -> new Point(VillagePathRaster.unpackX(packed), VillagePathRaster.unpackZ(packed)))
                .filter(point -> !point.equals(start))
                .sorted(Comparator.comparingLong((Point point) -> squaredDistance(start, point))
                        .thenComparingInt(Point::x)
                        .thenComparingInt(Point::z))
                .toList();
        if (destinations.isEmpty()) {
            return Optional.empty();
        }
        // The seed comes from the template id's hash and the owner's position, so the same owner
        // gets the same bow in whatever order owners are reconnected.
        long routeSeed = ((long) pOwner.templateId().hashCode()) << 32;
        routeSeed ^= pOwner.relativeX() * 341873128712L;
        routeSeed ^= pOwner.relativeZ() * 132897987541L;
        // Same widths as planPaths: three for the hall and two for everything else.
        int width = pOwner.role() == VillagePieceRole.GREAT_HALL ? 3 : 2;
        return routedConnection(
                start,
                destinations,
                new StableRandom(mix64(routeSeed)),
                width,
                pOwner,
                pSelectedPlacements
        );
    }

    static List<VillagePathConnection> terrainAlternatives(
            VillagePiecePlacement pOwner,
            Set<Long> pConnectedNodes,
            List<VillagePiecePlacement> pSelected,
            VillagePathConnection pFailed
    ) {
        // Offers up to two other routes for a failed one, at the same width, toward the six
        // nearest connected nodes. Returns an empty list when nothing with a different footprint
        // fits.
        Point start = new Point(pOwner.frontDoorX(), pOwner.frontDoorZ());
        List<Point> destinations = pConnectedNodes.stream()
                .map(column -> new Point(VillagePathRaster.unpackX(column), VillagePathRaster.unpackZ(column)))
                .filter(point -> !point.equals(start))
                .sorted(Comparator.comparingLong((Point point) -> squaredDistance(start, point))
                        .thenComparingInt(Point::x)
                        .thenComparingInt(Point::z))
                .limit(6L)
                .toList();
        Point failedEnd = new Point(pFailed.endX(), pFailed.endZ());
        // The failed route's own end is also tried when it is a connected node not already in the
        // list.
        if (pConnectedNodes.contains((long) failedEnd.x() << 32 | failedEnd.z() & 0xFFFFFFFFL)
                && !failedEnd.equals(start)
                && !destinations.contains(failedEnd)) {
            destinations = new ArrayList<>(destinations);
            destinations.add(failedEnd);
        }

        Set<VillagePathConnection> alternatives = new LinkedHashSet<>();
        Obstacle[] obstacles = obstacles(pOwner, pSelected);
        for (Point end : destinations) {
            Point midpoint = new Point(
                    Math.floorDiv(start.x() + end.x(), 2),
                    Math.floorDiv(start.z() + end.z(), 2)
            );
            boolean horizontal = Math.abs(end.x() - start.x()) >= Math.abs(end.z() - start.z());
            // Five bends per destination: the midpoint, the two L corners, and the midpoint moved
            // four either way across the longer axis.
            List<Point> bends = List.of(
                    midpoint,
                    new Point(start.x(), end.z()),
                    new Point(end.x(), start.z()),
                    new Point(midpoint.x() + (horizontal ? 0 : -4), midpoint.z() + (horizontal ? -4 : 0)),
                    new Point(midpoint.x() + (horizontal ? 0 : 4), midpoint.z() + (horizontal ? 4 : 0))
            );
            for (Point bend : bends) {
                // A zero cross product means the bend lies on the start-to-end line, so it would
                // add no turn; such bends are replaced by the midpoint. For start (0,0) and end
                // (10,0), the corner (0,0) gives 0 and becomes (5,0). The set then drops the
                // repeated route.
                long cross = (long) (bend.x() - start.x()) * (end.z() - start.z())
                        - (long) (bend.z() - start.z()) * (end.x() - start.x());
                Point distinct = cross == 0L ? midpoint : bend;
                VillagePathConnection route = new VillagePathConnection(
                        start.x(), start.z(), distinct.x(), distinct.z(), end.x(), end.z(), pFailed.width()
                );
                if (!route.equals(pFailed)
                        && insidePlannedReferenceEnvelope(route)
                        && avoidsSolidFootprints(route, pOwner, obstacles)) {
                    alternatives.add(route);
                }
            }
        }
        // Falls back to the wider routeBends search only when the five simple bends all failed.
        if (alternatives.isEmpty()) {
            for (Point end : destinations) {
                for (Point bend : routeBends(start, end, pFailed, pOwner, pSelected)) {
                    VillagePathConnection route = new VillagePathConnection(
                            start.x(), start.z(), bend.x(), bend.z(), end.x(), end.z(), pFailed.width()
                    );
                    if (!route.equals(pFailed)
                            && insidePlannedReferenceEnvelope(route)
                            && avoidsSolidFootprints(route, pOwner, obstacles)) {
                        alternatives.add(route);
                    }
                }
            }
        }
        // Ordered by cost, then by end and bend coordinates, so equal-cost routes sort the same
        // way on every run.
        List<VillagePathConnection> ordered = alternatives.stream()
                .sorted(Comparator.comparingLong(VillageLayoutPlanner::routeCost)
                        .thenComparingInt(VillagePathConnection::endX)
                        .thenComparingInt(VillagePathConnection::endZ)
                        .thenComparingInt(VillagePathConnection::bendX)
                        .thenComparingInt(VillagePathConnection::bendZ))
                .toList();
        // A route covering exactly the same columns as the failed route, or as a route already
        // kept, would lay the same blocks and is dropped.
        Set<Long> failedColumns = fullWidthColumns(pFailed);
        List<RouteFootprint> distinct = new ArrayList<>();
        for (VillagePathConnection route : ordered) {
            Set<Long> columns = fullWidthColumns(route);
            if (!columns.equals(failedColumns)
                    && distinct.stream().noneMatch(previous -> previous.columns().equals(columns))) {
                distinct.add(new RouteFootprint(route, columns));
            }
        }
        if (distinct.isEmpty()) {
            return List.of();
        }
        // The cheapest distinct route always comes first.
        RouteFootprint first = distinct.getFirst();
        Set<Long> triedColumns = new HashSet<>(failedColumns);
        triedColumns.addAll(first.columns());
        RouteFootprint second = null;
        long bestNewColumns = -1L;
        // The second route maximises the share of its columns not yet tried. Cross-multiplying
        // compares the ratios without division: 8 new of 20 beats 10 new of 40 because 8 × 40 =
        // 320 > 10 × 20 = 200. The first candidate is always taken, and a later one must be
        // strictly better.
        for (int index = 1; index < distinct.size(); index++) {
            RouteFootprint candidate = distinct.get(index);
            long newColumns = candidate.columns().stream()
                    .filter(column -> !triedColumns.contains(column))
                    .count();
            if (second == null
                    || newColumns * second.columns().size() > bestNewColumns * candidate.columns().size()) {
                second = candidate;
                bestNewColumns = newColumns;
            }
        }
        return second == null
                ? List.of(first.route())
                : List.of(first.route(), second.route());
    }

    private static Set<Long> fullWidthColumns(VillagePathConnection pRoute) {
        // Rasterised at y zero, since only horizontal columns matter; the map's key set stands for
        // the ground the route covers.
        return VillagePathRaster.cells(
                        pRoute.startX(), 0, pRoute.startZ(),
                        pRoute.bendX(), 0, pRoute.bendZ(),
                        pRoute.endX(), 0, pRoute.endZ(),
                        pRoute.width()
                )
                .keySet();
    }

    /**
     * Pairs a route with its columns, so they are computed once per route.
     */
    private record RouteFootprint(VillagePathConnection route, Set<Long> columns) {
    }

    private static Set<Point> routeBends(
            Point pStart,
            Point pEnd,
            VillagePathConnection pPreferred,
            VillagePiecePlacement pOwner,
            List<VillagePiecePlacement> pPlacements
    ) {
        // The order of insertion decides which bend wins a cost tie in routedConnection, and the
        // set drops repeated points.
        Set<Point> candidates = new LinkedHashSet<>();
        // The first bend sits on the owner's box, widened by three, straight out from the door
        // along the axis where the door lies farther from the centre. Example: a width-7 piece at
        // (0,0) has a box from -6 to 6, and a door at (0,4) gives the bend (0,6).
        Footprint ownerBounds = footprint(pOwner, 3);
        int outwardX = pStart.x() - pOwner.relativeX();
        int outwardZ = pStart.z() - pOwner.relativeZ();
        candidates.add(Math.abs(outwardX) >= Math.abs(outwardZ)
                ? new Point(outwardX < 0 ? ownerBounds.minX() : ownerBounds.maxX(), pStart.z())
                : new Point(pStart.x(), outwardZ < 0 ? ownerBounds.minZ() : ownerBounds.maxZ()));
        // The curved route's bend is reused only when it heads to this same destination.
        if (pPreferred.endX() == pEnd.x() && pPreferred.endZ() == pEnd.z()) {
            candidates.add(new Point(pPreferred.bendX(), pPreferred.bendZ()));
        }
        int midpointX = Math.floorDiv(pStart.x() + pEnd.x(), 2);
        int midpointZ = Math.floorDiv(pStart.z() + pEnd.z(), 2);
        candidates.add(new Point(midpointX, midpointZ));
        candidates.add(new Point(pStart.x(), pEnd.z()));
        candidates.add(new Point(pEnd.x(), pStart.z()));

        boolean mostlyHorizontal = Math.abs(pEnd.x() - pStart.x()) >= Math.abs(pEnd.z() - pStart.z());
        // Offsets of ±2 up to ±48 across the longer axis of the trip.
        for (int bow = 2; bow <= MAXIMUM_ROUTE_BOW; bow += 2) {
            if (mostlyHorizontal) {
                candidates.add(new Point(midpointX, midpointZ - bow));
                candidates.add(new Point(midpointX, midpointZ + bow));
            } else {
                candidates.add(new Point(midpointX - bow, midpointZ));
                candidates.add(new Point(midpointX + bow, midpointZ));
            }
        }
        int outerMinX = Integer.MAX_VALUE;
        int outerMinZ = Integer.MAX_VALUE;
        int outerMaxX = Integer.MIN_VALUE;
        int outerMaxZ = Integer.MIN_VALUE;
        // The corners of every solid footprint, widened by three, give bends that round single
        // pieces; the same loop grows the box around them all.
        for (VillagePiecePlacement placement : pPlacements) {
            if (placement.collisionRole() != VillageCollisionRole.SOLID) {
                continue;
            }
            Footprint footprint = footprint(placement, 3);
            outerMinX = Math.min(outerMinX, footprint.minX());
            outerMinZ = Math.min(outerMinZ, footprint.minZ());
            outerMaxX = Math.max(outerMaxX, footprint.maxX());
            outerMaxZ = Math.max(outerMaxZ, footprint.maxZ());
            candidates.add(new Point(footprint.minX(), footprint.minZ()));
            candidates.add(new Point(footprint.minX(), footprint.maxZ()));
            candidates.add(new Point(footprint.maxX(), footprint.minZ()));
            candidates.add(new Point(footprint.maxX(), footprint.maxZ()));
        }
        // Only when at least one solid piece exists: the widened outer box's corners and the
        // start's projections onto its four sides give routes round the whole village.
        if (outerMinX != Integer.MAX_VALUE) {
            outerMinX -= OUTER_ROUTE_MARGIN;
            outerMinZ -= OUTER_ROUTE_MARGIN;
            outerMaxX += OUTER_ROUTE_MARGIN;
            outerMaxZ += OUTER_ROUTE_MARGIN;
            candidates.add(new Point(outerMinX, outerMinZ));
            candidates.add(new Point(outerMinX, outerMaxZ));
            candidates.add(new Point(outerMaxX, outerMinZ));
            candidates.add(new Point(outerMaxX, outerMaxZ));
            candidates.add(new Point(outerMinX, pStart.z()));
            candidates.add(new Point(outerMaxX, pStart.z()));
            candidates.add(new Point(pStart.x(), outerMinZ));
            candidates.add(new Point(pStart.x(), outerMaxZ));
        }
        // Points outside the envelope are removed; the long cast keeps the absolute value of
        // Integer.MIN_VALUE positive.
        candidates.removeIf(pPoint -> Math.abs((long) pPoint.x()) > MAXIMUM_ROUTE_COORDINATE
                || Math.abs((long) pPoint.z()) > MAXIMUM_ROUTE_COORDINATE);
        return candidates;
    }

    private static boolean insidePlannedReferenceEnvelope(VillagePathConnection pPath) {
        // The long casts keep Math.abs from returning a negative value for Integer.MIN_VALUE.
        return Math.abs((long) pPath.startX()) <= MAXIMUM_ROUTE_COORDINATE
                && Math.abs((long) pPath.startZ()) <= MAXIMUM_ROUTE_COORDINATE
                && Math.abs((long) pPath.bendX()) <= MAXIMUM_ROUTE_COORDINATE
                && Math.abs((long) pPath.bendZ()) <= MAXIMUM_ROUTE_COORDINATE
                && Math.abs((long) pPath.endX()) <= MAXIMUM_ROUTE_COORDINATE
                && Math.abs((long) pPath.endZ()) <= MAXIMUM_ROUTE_COORDINATE;
    }

    static boolean avoidsSolidFootprints(
            VillagePathConnection pPath,
            VillagePiecePlacement pOwner,
            List<VillagePiecePlacement> pPlacements
    ) {
        // Builds the obstacle list on each call, while the private callers build it once per
        // search.
        return avoidsSolidFootprints(pPath, pOwner, obstacles(pOwner, pPlacements));
    }

    private static Obstacle[] obstacles(
            VillagePiecePlacement pOwner,
            List<VillagePiecePlacement> pPlacements
    ) {
        // A margin of zero lets paths run right beside pieces. The owner is flagged by equals, so
        // its exit can be allowed through.
        return pPlacements.stream()
                .filter(piece -> piece.collisionRole() == VillageCollisionRole.SOLID)
                .map(piece -> new Obstacle(footprint(piece, 0), piece.equals(pOwner)))
                .toArray(Obstacle[]::new);
    }

    private static boolean avoidsSolidFootprints(
            VillagePathConnection pPath,
            VillagePiecePlacement pOwner,
            Obstacle[] pObstacles
    ) {
        // A route fails if any raster cell lies inside a solid footprint, unless the footprint is
        // the owner's and the cell is inside its exit corridor.
        return !VillagePathRaster.anyCellMatches(pPath, (x, z) -> {
            for (Obstacle obstacle : pObstacles) {
                if (obstacle.bounds().contains(x, z)
                        && (!obstacle.owner() || !withinOwnerExit(pPath, pOwner, x, z))) {
                    return true;
                }
            }
            return false;
        });
    }

    private record Obstacle(Footprint bounds, boolean owner) {
    }

    private static boolean withinOwnerExit(
            VillagePathConnection pPath,
            VillagePiecePlacement pOwner,
            int pX,
            int pZ
    ) {
        // The corridor runs from the door outward along the axis where the door lies farther from
        // the piece's centre. Cells may be up to one block behind the door and within the side
        // allowance. Example: centre (0,0) and door (0,5) allow cell (1,4), because (4 − 5) × 1 =
        // −1 and |1| ≤ 1, but reject (0,3).
        int outwardX = pPath.startX() - pOwner.relativeX();
        int outwardZ = pPath.startZ() - pOwner.relativeZ();
        // Widths 2 and 3 both give a side allowance of one.
        int lateralAllowance = Math.max(1, pPath.width() / 2);
        if (Math.abs(outwardX) >= Math.abs(outwardZ)) {
            return (long) (pX - pPath.startX()) * Integer.signum(outwardX) >= -1L
                    && Math.abs((long) pZ - pPath.startZ()) <= lateralAllowance;
        }
        return (long) (pZ - pPath.startZ()) * Integer.signum(outwardZ) >= -1L
                && Math.abs((long) pX - pPath.startX()) <= lateralAllowance;
    }

    private static Footprint footprint(VillagePiecePlacement pPlacement, int pMargin) {
        // The footprint is centred on the placement; any odd extra block goes to the positive
        // side. Width 7 at x spans x−3 to x+3, width 8 spans x−3 to x+4, and the margin widens
        // each side by that amount.
        int minX = pPlacement.relativeX() - Math.floorDiv(pPlacement.rotatedWidth() - 1, 2) - pMargin;
        int minZ = pPlacement.relativeZ() - Math.floorDiv(pPlacement.rotatedDepth() - 1, 2) - pMargin;
        return new Footprint(minX, minZ,
                minX + pPlacement.rotatedWidth() - 1 + pMargin * 2,
                minZ + pPlacement.rotatedDepth() - 1 + pMargin * 2);
    }

    private record Footprint(int minX, int minZ, int maxX, int maxZ) {
        private boolean contains(int pX, int pZ) {
            // Both bounds are inclusive.
            return pX >= this.minX && pX <= this.maxX && pZ >= this.minZ && pZ <= this.maxZ;
        }
    }

    /**
     * Unrotated offset from the hall.
     */
    private record Lot(int x, int z) {
    }

    private static long routeCost(VillagePathConnection pPath) {
        // Sum of the squared lengths of both legs, which favours short routes with a centred bend:
        // (0,0) to (10,0) costs 50 with a bend at (5,0) and 100 with a bend at (10,0).
        long firstX = (long) pPath.bendX() - pPath.startX();
        long firstZ = (long) pPath.bendZ() - pPath.startZ();
        long secondX = (long) pPath.endX() - pPath.bendX();
        long secondZ = (long) pPath.endZ() - pPath.bendZ();
        return firstX * firstX + firstZ * firstZ + secondX * secondX + secondZ * secondZ;
    }

    private static int faceToward(Lot pFrom, Lot pTarget) {
        // Turns 0, 1, 2 and 3 mean negative z, positive x, positive z and negative x. Equal spans
        // go to the z axis, and a zero offset gives 0.
        int deltaX = pTarget.x() - pFrom.x();
        int deltaZ = pTarget.z() - pFrom.z();
        if (Math.abs(deltaX) > Math.abs(deltaZ)) {
            return deltaX > 0 ? 1 : 3;
        }
        return deltaZ > 0 ? 2 : 0;
    }

    private static int houseSeawardQuarterTurns(VillagePieceDefinition pHouse, Lot pLot, long pSeed) {
        // A hash of the seed and lot, not the random stream, so no draws are used. Choices 0 to 2
        // aim 128 blocks toward negative z, 3 toward negative x and 4 toward positive x, so the
        // aim does not depend on where the lot lies.
        long variation = mix64(pSeed ^ (long) pLot.x() * 341873128712L ^ (long) pLot.z() * 132897987541L);
        int choice = (int) Long.remainderUnsigned(variation, 5L);
        Lot target = choice < 3
                ? new Lot(pLot.x(), pLot.z() - 128)
                : new Lot(pLot.x() + (choice == 3 ? -128 : 128), pLot.z());
        return faceDoorToward(pHouse, pLot, target);
    }

    private static int faceDoorToward(VillagePieceDefinition pDefinition, Lot pFrom, Lot pTarget) {
        // Finds the door's native direction from its offset, with the same convention, and returns
        // the turns that carry it to the desired direction. A door at (0,4) is native 2, so facing
        // 0 needs (0 − 2) & 3 = 2 turns.
        int desiredDirection = faceToward(pFrom, pTarget);
        int entranceX = pDefinition.nativeDoorOffsetX();
        int entranceZ = pDefinition.nativeDoorOffsetZ();
        int nativeDirection;
        if (Math.abs(entranceX) > Math.abs(entranceZ)) {
            nativeDirection = entranceX > 0 ? 1 : 3;
        } else {
            nativeDirection = entranceZ > 0 ? 2 : 0;
        }
        return (desiredDirection - nativeDirection) & 3;
    }

    /** Orients the hall's own entrance toward the central commons path. */
    static int hallLocalQuarterTurns(VillagePieceDefinition pHall) {
        // The hall sits at the origin, so the target lies straight along negative z and the
        // desired direction is 0.
        return faceDoorToward(pHall, new Lot(0, 0), centralPathLot());
    }

    private static Lot centralPathLot() {
        // The same offset as the unrotated hub in planPaths.
        return new Lot(0, -CENTRAL_PATH_FORWARD_BLOCKS);
    }

    private static boolean addRequired(List<VillagePiecePlacement> pPlacements, VillagePiecePlacement pCandidate) {
        // The candidate is added only when it collides with nothing, and false reports that
        // nothing was added.
        if (collides(pCandidate, pPlacements)) {
            return false;
        }
        pPlacements.add(pCandidate);
        return true;
    }

    private static boolean collides(VillagePiecePlacement pCandidate, List<VillagePiecePlacement> pPlacements) {
        // Tested against every placement so far, with SOLID_CLEARANCE passed to collidesWith.
        return pPlacements.stream().anyMatch(pPlacement -> pCandidate.collidesWith(pPlacement, SOLID_CLEARANCE));
    }

    private static VillagePieceDefinition choose(List<VillagePieceDefinition> pDefinitions, StableRandom pRandom) {
        // The list must be non-empty, since nextInt rejects a zero bound.
        return pDefinitions.get(pRandom.nextInt(pDefinitions.size()));
    }

    private static VillagePiecePlacement placement(
            VillagePieceDefinition pDefinition,
            Lot pLot,
            int pLocalQuarterTurns,
            int pVillageQuarterTurns,
            int pRelativeY
    ) {
        // Converts the lot to a world offset. The final turn is the local turn plus the village
        // turn, wrapped to 0 to 3. Every caller passes zero for y.
        Point rotated = rotate(new Point(pLot.x(), pLot.z()), pVillageQuarterTurns);
        return new VillagePiecePlacement(
                pDefinition.templateId(),
                pDefinition.role(),
                pDefinition.collisionRole(),
                rotated.x(),
                pRelativeY,
                rotated.z(),
                (pLocalQuarterTurns + pVillageQuarterTurns) & 3,
                pDefinition.footprintWidth(),
                pDefinition.footprintDepth(),
                pDefinition.nativeDoorOffsetX(),
                pDefinition.nativeDoorOffsetZ()
        );
    }

    private static Point rotate(Point pPoint, int pQuarterTurns) {
        // Each step turns (x, z) a quarter; out-of-range turns throw here too.
        return switch (pQuarterTurns) {
            case 0 -> pPoint;
            case 1 -> new Point(-pPoint.z(), pPoint.x());
            case 2 -> new Point(-pPoint.x(), -pPoint.z());
            case 3 -> new Point(pPoint.z(), -pPoint.x());
            default -> throw new IllegalArgumentException("Quarter turns must be between zero and three");
        };
    }

    private static long squaredDistance(Point pLeft, Point pRight) {
        // Long arithmetic keeps the squares from overflowing int.
        long deltaX = (long) pLeft.x() - pRight.x();
        long deltaZ = (long) pLeft.z() - pRight.z();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    private record Point(int x, int z) {
    }

    private record RequiredSelection(List<VillagePieceDefinition> validDefinitions, VillagePlanFailure failure) {
    }

    private static <T> List<T> shuffled(List<T> pValues, StableRandom pRandom) {
        // A Fisher–Yates shuffle of a copy, which leaves the input untouched. It uses one draw
        // fewer than the list size, and none for empty or single-element lists.
        List<T> shuffled = new ArrayList<>(pValues);
        for (int index = shuffled.size() - 1; index > 0; index--) {
            Collections.swap(shuffled, index, pRandom.nextInt(index + 1));
        }
        return shuffled;
    }

    private static long mix64(long pValue) {
        // Deterministic 64-bit scrambling with xor-shifts and multiplies, used both for random
        // output and for per-lot and per-owner hashes.
        long mixed = pValue;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    private static final class StableRandom {
        /**
         * Counter-based stream: each call adds a fixed step to the state and then mixes it, so
         * each result depends only on the seed and the number of earlier calls.
         */
        private long state;

        private StableRandom(long pSeed) {
            this.state = pSeed;
        }

        private int nextInt(int pBound) {
            // Zero and negative bounds are rejected.
            if (pBound <= 0) {
                throw new IllegalArgumentException("Random bound must be positive");
            }
            this.state += 0x9E3779B97F4A7C15L;
            return (int) Long.remainderUnsigned(mix64(this.state), pBound);
        }
    }
}
