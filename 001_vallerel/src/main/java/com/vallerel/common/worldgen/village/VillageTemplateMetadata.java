/*
 * Derives, from a structure template's block layout, the data a village needs to place and use one
 * building: which air counts as inside, the front door, a clear approach route with resident spawn
 * spots in front of it, rest slots away from beds, columns to grade, foundation cells and an
 * optional animal pen with its gate. inspect lists the air and the door, bed, fence, gate and
 * log-tagged cells of a template and passes them to fromCells, which computes every field once;
 * results are cached per template instance under weak keys. Instances hold template-local
 * coordinates only, and the transformed* methods map them to world positions for a chosen origin
 * and rotation through transform.
 */
package com.vallerel.common.worldgen.village;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2354;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2544;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_3481;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_7923;

/** Immutable lifecycle contract for one native-footprint village template. */
final class VillageTemplateMetadata {
	// Length and height of the clear approach in front of the front door.
	private static final int ENTRANCE_LENGTH = 7;
	static final int ENTRANCE_HEIGHT = 3;
	/**
	 * Upper bound on how many rest slots restSlots keeps.
	 */
	private static final int MAX_REST_SLOTS = 24;
	/**
	 * Used as the floor for the resident spawn count, and as the least number of ground-level
	 * enclosure cells and of pen interior cells before a pen is accepted.
	 */
	private static final int MIN_RESIDENT_SPAWNS = 12;

	// Weak identity keys let cached inspections be dropped once their
	// template has been garbage collected.
	private static final ReferenceQueue<class_3499> STALE_TEMPLATES = new ReferenceQueue<>();
	/**
	 * Values hold no reference to their template, so a cleared key only waits for
	 * discardStaleInspections to drop the entry.
	 */
	private static final ConcurrentMap<TemplateIdentityKey, VillageTemplateMetadata>
		INSPECTION_CACHE = new ConcurrentHashMap<>();
	/**
	 * Built once at class initialization by scanning every entry of class_7923.field_41175; logs
	 * are added later per call because tag contents can change.
	 */
	private static final List<class_2248> STRUCTURAL_TEMPLATE_BLOCKS = StreamSupport
		.stream(class_7923.field_41175.spliterator(), false)
		.filter(VillageTemplateMetadata::isStructuralTemplateBlock)
		.toList();
	/**
	 * Relevant block list, memoized against the current contents of the
	 * log tag so that a change of that tag rebuilds it.
	 */
	private static volatile RelevantBlocksSnapshot relevantBlocksSnapshot;

	private final class_2382 size;
	/**
	 * Air cells treated as inside the building, plus ground-level air under something solid, up to
	 * ENTRANCE_HEIGHT tall.
	 */
	private final Set<class_2338> interiorClearance;
	private final Set<Column> occupiedColumns;
	/**
	 * Columns to grade, including a one-column border that can lie outside the template bounds
	 * (negative x or z).
	 */
	private final Set<Column> terrainColumns;
	/**
	 * Per column, the lowest non-air cell at or below ground level.
	 */
	private final Set<class_2338> foundationContacts;
	private final Set<class_2338> entranceClearance;
	private final Optional<Doorway> frontDoor;
	/**
	 * Ordered path from the door's exterior foot outward; its last cell is the road anchor.
	 */
	private final List<class_2338> entranceRoute;
	private final List<class_2338> beds;
	private final List<class_2338> restSlots;
	/**
	 * Standing cells in front of the door, at least max(MIN_RESIDENT_SPAWNS, bed count) when room
	 * allows.
	 */
	private final List<class_2338> residentSpawns;
	private final List<class_2338> penInteriorSpawns;
	private final Set<class_2338> penBoundary;
	private final Optional<PenGate> penGate;
	/**
	 * Template-local y of the front door cell, or of the lowest non-air layer when no door was
	 * found.
	 */
	private final int groundLevel;

	private VillageTemplateMetadata(
		class_2382 size,
		Set<class_2338> interiorClearance,
		Set<Column> occupiedColumns,
		Set<Column> terrainColumns,
		Set<class_2338> foundationContacts,
		Set<class_2338> entranceClearance,
		Optional<Doorway> frontDoor,
		List<class_2338> entranceRoute,
		List<class_2338> beds,
		List<class_2338> restSlots,
		List<class_2338> residentSpawns,
		List<class_2338> penInteriorSpawns,
		Set<class_2338> penBoundary,
		Optional<PenGate> penGate,
		int groundLevel
	) {
		this.size = size;
		// Set.copyOf and List.copyOf reject null elements, so every derived collection passed in
		// must be null-free.
		this.interiorClearance = Set.copyOf(interiorClearance);
		this.occupiedColumns = Set.copyOf(occupiedColumns);
		this.terrainColumns = Set.copyOf(terrainColumns);
		this.foundationContacts = Set.copyOf(foundationContacts);
		this.entranceClearance = Set.copyOf(entranceClearance);
		this.frontDoor = frontDoor;
		this.entranceRoute = List.copyOf(entranceRoute);
		this.beds = List.copyOf(beds);
		this.restSlots = List.copyOf(restSlots);
		this.residentSpawns = List.copyOf(residentSpawns);
		this.penInteriorSpawns = List.copyOf(penInteriorSpawns);
		this.penBoundary = Set.copyOf(penBoundary);
		this.penGate = penGate;
		this.groundLevel = groundLevel;
	}

	static VillageTemplateMetadata inspect(class_3499 template) {
		// Purging before each lookup keeps entries for collected templates from piling up between
		// calls.
		discardStaleInspections();
		// Inspections are cached by template identity.
		TemplateIdentityKey key = new TemplateIdentityKey(template, STALE_TEMPLATES);
		// A repeat call with the same instance builds a fresh key but matches the existing entry,
		// because key equality compares referents by identity; the new key is then discarded.
		return INSPECTION_CACHE.computeIfAbsent(
			key,
			ignored -> inspectUncached(template)
		);
	}

	static boolean hasCachedInspectionForTesting(class_3499 template) {
		discardStaleInspections();
		// A lookup key needs no queue; it is never enqueued and is dropped after the call.
		return INSPECTION_CACHE.containsKey(new TemplateIdentityKey(template, null));
	}

	private static void discardStaleInspections() {
		for (
			TemplateIdentityKey stale
				= (TemplateIdentityKey) STALE_TEMPLATES.poll();
			stale != null;
			stale = (TemplateIdentityKey) STALE_TEMPLATES.poll()
		) {
			// remove succeeds for a cleared key because equals matches a key to itself before
			// comparing referents.
			INSPECTION_CACHE.remove(stale);
		}
	}

	private static VillageTemplateMetadata inspectUncached(class_3499 template) {
		class_3492 settings = new class_3492();
		Set<class_2338> air = new HashSet<>();
		// Every cell of block type field_10124 is recorded as air; all later logic treats any
		// unrecorded cell inside the bounds as solid.
		template.method_15165(
			class_2338.field_10980,
			settings,
			class_2246.field_10124,
			false
		)
			.forEach(
				info -> air.add(info.comp_1341().method_10062())
			);

		List<DoorCell> doors = new ArrayList<>();
		List<class_2338> beds = new ArrayList<>();
		Set<class_2338> enclosureBlocks = new HashSet<>();
		Set<class_2338> fenceBlocks = new HashSet<>();
		Set<class_2338> gateBlocks = new HashSet<>();
		// One template query per block type; a block may land in several of the sets below.
		for (class_2248 block : relevantTemplateBlocks()) {
			var blocks = template.method_15165(class_2338.field_10980, settings, block, false);
			// Only door cells whose field_10946 property equals field_12607 are kept, with their
			// field_10938 value used as the facing in door scoring.
			if (block instanceof class_2323) {
				blocks
					.stream()
					.filter(
						info -> info.comp_1342().method_11654(class_2323.field_10946)
							== class_2756.field_12607
					)
					.forEach(
						info -> doors.add(
							new DoorCell(
								info.comp_1341().method_10062(),
								info.comp_1342().method_11654(class_2323.field_10938)
							)
						)
					);
			} else if (block instanceof class_2244) {
				// Beds are likewise reduced to the cells whose field_9967 property equals
				// field_12560.
				blocks
					.stream()
					.filter(
						info -> info.comp_1342().method_11654(class_2244.field_9967)
							== class_2742.field_12560
					)
					.forEach(info -> beds.add(info.comp_1341().method_10062()));
			}

			// Fence, gate and class_2544 cells all count toward the pen perimeter; fences and
			// gates are also kept apart for gate search.
			if (block instanceof class_2354
				|| block instanceof class_2349
				|| block instanceof class_2544) {
				blocks.forEach(info -> enclosureBlocks.add(info.comp_1341().method_10062()));
			}
			if (block instanceof class_2354) {
				blocks.forEach(info -> fenceBlocks.add(info.comp_1341().method_10062()));
			}
			if (block instanceof class_2349) {
				blocks.forEach(info -> gateBlocks.add(info.comp_1341().method_10062()));
			}
			// Blocks whose default state carries the log tag join the enclosure set as well.
			if (block.method_9564().method_26164(class_3481.field_15475)) {
				blocks.forEach(info -> enclosureBlocks.add(info.comp_1341().method_10062()));
			}
		}
		return fromCells(
			template.method_15160(),
			air,
			doors,
			beds,
			enclosureBlocks,
			fenceBlocks,
			gateBlocks
		);
	}

	/**
	 * Reads the log tag on every call and reuses the cached list while the tag's members compare
	 * equal, so a changed tag yields a new list while the unchanged case takes no lock.
	 */
	private static List<class_2248> relevantTemplateBlocks() {
		// An absent tag is treated as empty, leaving only structural blocks.
		List<class_2248> logs = class_7923.field_41175
			.method_40266(class_3481.field_15475)
			.map(
				tag -> tag
					.method_40239()
					.map(holder -> holder.comp_349())
					.toList()
			)
			.orElseGet(List::of);
		RelevantBlocksSnapshot snapshot = relevantBlocksSnapshot;
		if (snapshot != null && snapshot.logs().equals(logs)) {
			return snapshot.blocks();
		}
		// Re-checks under the class lock so concurrent callers build at most one snapshot for the
		// same tag contents.
		synchronized (VillageTemplateMetadata.class) {
			snapshot = relevantBlocksSnapshot;
			if (snapshot == null || !snapshot.logs().equals(logs)) {
				// Structural blocks first, then logs, in a stable order.
				LinkedHashSet<class_2248> relevant
					= new LinkedHashSet<>(STRUCTURAL_TEMPLATE_BLOCKS);
				// The set drops log blocks that are already in the structural list, keeping
				// structural blocks first.
				relevant.addAll(logs);
				snapshot = new RelevantBlocksSnapshot(logs, List.copyOf(relevant));
				relevantBlocksSnapshot = snapshot;
			}
			return snapshot.blocks();
		}
	}

	private static boolean isStructuralTemplateBlock(class_2248 block) {
		return block instanceof class_2323
			|| block instanceof class_2244
			|| block instanceof class_2354
			|| block instanceof class_2349
			|| block instanceof class_2544;
	}

	/** Builds all semantic queries from a pure grid representation. */
	static VillageTemplateMetadata fromCells(
		class_2382 size,
		Set<class_2338> air,
		List<DoorCell> doorCells,
		List<class_2338> bedCells
	) {
		// With empty enclosure sets penMetadata returns EMPTY, so metadata built this way never
		// has pen markers.
		return fromCells(
			size,
			air,
			doorCells,
			bedCells,
			Set.of(),
			Set.of(),
			Set.of()
		);
	}

	private static VillageTemplateMetadata fromCells(
		class_2382 size,
		Set<class_2338> rawAir,
		List<DoorCell> doorCells,
		List<class_2338> bedCells,
		Set<class_2338> enclosureBlocks,
		Set<class_2338> fenceBlocks,
		Set<class_2338> gateBlocks
	) {
		// Cells outside the template bounds are discarded before any analysis.
		Set<class_2338> air = immutableInside(size, rawAir);
		// Air connected through air to a side face is outside; the rest of the air starts as
		// interior.
		Set<class_2338> exterior = boundaryConnectedAir(size, air);
		Set<class_2338> interior = new HashSet<>(air);
		interior.removeAll(exterior);
		// Side-connected air with solid somewhere below and somewhere above in its own column,
		// such as under an overhang, is put back as interior.
		for (class_2338 cell : air) {
			if (hasSolidAboveAndBelow(cell, size, air)) {
				interior.add(cell);
			}
		}
		Optional<Doorway> frontDoor = findFrontDoor(
			size,
			air,
			exterior,
			interior,
			doorCells
		);
		// The door's first cell fixes ground level; without a door the lowest layer with any
		// non-air cell is used.
		int groundLevel = frontDoor
			.map(door -> door.doorBlocks().getFirst().method_10264())
			.orElseGet(() -> firstSolidLevel(size, air));
		// Each ground-level air cell under a roof adds itself and up to two more air cells above
		// it, stopping at the first solid one; a cell whose next cell up is solid adds only
		// itself.
		for (class_2338 cell : air) {
			if (cell.method_10264() == groundLevel && hasSolidAbove(cell, size, air)) {
				for (
					int y = 0;
					y < ENTRANCE_HEIGHT && air.contains(cell.method_10086(y));
					y++
				) {
					interior.add(cell.method_10086(y));
				}
			}
		}
		List<class_2338> entranceRoute = frontDoor
			.map(
				door -> entranceRoute(size, air, door)
			)
			.orElseGet(List::of);
		// Route cells are lowered one block where the ground below them is clear, matching
		// exteriorFoot.
		entranceRoute = entranceRoute
			.stream()
			.map(cell -> exteriorFoot(cell, size, air, groundLevel))
			.toList();
		// Out-of-bounds and duplicate bed cells are dropped; the order is POSITION_ORDER.
		List<class_2338> beds = bedCells
			.stream()
			.filter(cell -> inside(cell, size))
			.map(class_2338::method_10062)
			.distinct()
			.sorted(POSITION_ORDER)
			.toList();
		List<class_2338> routeForSpawns = entranceRoute;
		// Spawns require a non-empty route, which is used as padding; with 15 beds the target is
		// max(12, 15) = 15.
		List<class_2338> residentSpawns = frontDoor
			.filter(door -> !routeForSpawns.isEmpty())
			.map(
				door -> residentSpawns(
					size,
					air,
					door,
					routeForSpawns,
					Math.max(MIN_RESIDENT_SPAWNS, beds.size())
				)
			)
			.orElseGet(List::of);
		residentSpawns = residentSpawns
			.stream()
			.map(cell -> exteriorFoot(cell, size, air, groundLevel))
			.toList();
		final List<class_2338> spawnsForEntrance = residentSpawns;
		// Built from the already lowered route and spawns, so the cleared volume covers where
		// residents actually stand.
		Set<class_2338> entranceClearance = frontDoor
			.map(
				door -> entranceClearance(
					size,
					air,
					door,
					routeForSpawns,
					spawnsForEntrance
				)
			)
			.orElseGet(Set::of);
		Set<Column> occupied = occupiedColumns(size, air);
		List<class_2338> restSlots = restSlots(
			size,
			air,
			interior,
			beds,
			frontDoor,
			groundLevel
		);
		// Pen cells are taken at the same ground level as the house.
		PenMetadata pen = penMetadata(
			size,
			air,
			enclosureBlocks,
			fenceBlocks,
			gateBlocks,
			groundLevel
		);
		return new VillageTemplateMetadata(
			size,
			interior,
			occupied,
			terrainColumns(size, air, interior, groundLevel, pen.boundary()),
			foundationContacts(size, air, groundLevel),
			entranceClearance,
			frontDoor,
			entranceRoute,
			beds,
			restSlots,
			residentSpawns,
			pen.spawns(),
			pen.boundary(),
			pen.gate(),
			groundLevel
		);
	}

	/**
	 * Lowers a foot cell at ground level by one block when the cell below it
	 * is clear; other cells are returned unchanged.
	 */
	private static class_2338 exteriorFoot(
		class_2338 cell,
		class_2382 size,
		Set<class_2338> air,
		int groundLevel
	) {
		return groundLevel > 0
			&& cell.method_10264() == groundLevel
			&& clearTemplateCell(cell.method_10074(), size, air)
			? cell.method_10074()
			: cell;
	}

	Set<class_2338> transformedInteriorClearance(
		class_2338 origin,
		class_2470 rotation
	) {
		return transformAll(interiorClearance, origin, rotation);
	}

	/**
	 * Scans each column upward to min(groundLevel, height - 1) and keeps the first non-air cell;
	 * columns that are air all that way add nothing.
	 */
	private static Set<class_2338> foundationContacts(
		class_2382 size,
		Set<class_2338> air,
		int groundLevel
	) {
		Set<class_2338> contacts = new HashSet<>();
		for (int x = 0; x < size.method_10263(); x++) {
			for (int z = 0; z < size.method_10260(); z++) {
				for (
					int y = 0;
					y <= Math.min(groundLevel, size.method_10264() - 1);
					y++
				) {
					class_2338 cell = new class_2338(x, y, z);
					if (!air.contains(cell)) {
						contacts.add(cell);
						break;
					}
				}
			}
		}
		return Set.copyOf(contacts);
	}

	Set<class_2338> transformedFoundationContacts(
		class_2338 origin,
		class_2470 rotation
	) {
		return transformAll(foundationContacts, origin, rotation);
	}

	/**
	 * Maps each terrain column to one world reference height, keyed by
	 * VillageLotGrading.columnKey.
	 */
	Map<Long, Integer> transformedGroundHeights(
		class_2338 origin,
		class_2470 rotation
	) {
		Map<Long, Integer> heights = new HashMap<>();
		// One below ground level, or two below when a door exists and ground level is above zero;
		// with ground level 1 and a door, local y is -1, so each height is origin y - 1.
		int y = groundLevel - (frontDoor.isPresent() && groundLevel > 0 ? 2 : 1);
		for (Column column : terrainColumns) {
			class_2338 worldReference = transform(
				new class_2338(column.x(), y, column.z()),
				origin,
				rotation
			);
			heights.put(
				VillageLotGrading.columnKey(
					worldReference.method_10263(),
					worldReference.method_10260()
				),
				worldReference.method_10264()
			);
		}
		Map<Long, Integer> entrance = new HashMap<>();
		// Every foot-level entrance column gets the same reference height, origin y + y,
		// overriding the terrain value for that column.
		for (class_2338 cell : transformedEntranceClearance(origin, rotation)) {
			// Only the foot level of the entrance clearance counts; the head
			// cells above it share the same columns.
			if (cell.method_10264() != origin.method_10264() + groundLevel) {
				continue;
			}
			entrance.merge(
				VillageLotGrading.columnKey(
					cell.method_10263(),
					cell.method_10260()
				),
				origin.method_10264() + y,
				Math::min
			);
		}
		// Entrance columns override the terrain heights computed above.
		heights.putAll(entrance);
		// VillageColumnCollections.copyMap makes the returned map independent of this local one.
		return VillageColumnCollections.copyMap(heights);
	}

	/**
	 * Columns to grade: the pen's bounding rectangle, every column with a
	 * solid or interior cell up to one above ground level, and a one-column
	 * edge-adjacent border around them.
	 */
	private static Set<Column> terrainColumns(
		class_2382 size,
		Set<class_2338> air,
		Set<class_2338> interior,
		int groundLevel,
		Set<class_2338> enclosureBoundary
	) {
		Set<Column> templateColumns = new HashSet<>();
		if (!enclosureBoundary.isEmpty()) {
			// A pen contributes its whole rectangular footprint.
			int minX = enclosureBoundary
				.stream()
				.mapToInt(class_2382::method_10263)
				.min()
				.orElseThrow();
			int maxX = enclosureBoundary
				.stream()
				.mapToInt(class_2382::method_10263)
				.max()
				.orElseThrow();
			int minZ = enclosureBoundary
				.stream()
				.mapToInt(class_2382::method_10260)
				.min()
				.orElseThrow();
			int maxZ = enclosureBoundary
				.stream()
				.mapToInt(class_2382::method_10260)
				.max()
				.orElseThrow();
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					templateColumns.add(new Column(x, z));
				}
			}
		}
		for (int x = 0; x < size.method_10263(); x++) {
			for (int z = 0; z < size.method_10260(); z++) {
				// Only layers up to one above ground level decide whether a column holds the
				// building.
				for (
					int y = 0;
					y <= Math.min(size.method_10264() - 1, groundLevel + 1);
					y++
				) {
					class_2338 cell = new class_2338(x, y, z);
					// Outside air is skipped; the first solid or interior cell marks the column
					// and ends the scan.
					if (air.contains(cell) && !interior.contains(cell)) continue;
					templateColumns.add(new Column(x, z));
					break;
				}
			}
		}
		// Widen by one edge-adjacent column on every side.
		Set<Column> result = new HashSet<>(templateColumns);
		for (Column column : templateColumns) {
			result.add(new Column(column.x() - 1, column.z()));
			result.add(new Column(column.x() + 1, column.z()));
			result.add(new Column(column.x(), column.z() - 1));
			result.add(new Column(column.x(), column.z() + 1));
		}
		return Set.copyOf(result);
	}

	Set<class_2338> transformedEntranceClearance(
		class_2338 origin,
		class_2470 rotation
	) {
		return transformAll(entranceClearance, origin, rotation);
	}

	Set<Column> transformedOccupiedColumns(
		class_2338 origin,
		class_2470 rotation
	) {
		Set<Column> result = new HashSet<>();
		for (Column column : occupiedColumns) {
			// The y of 0 only carries the column through transform; just x and z are kept.
			class_2338 transformed = transform(
				new class_2338(column.x(), 0, column.z()),
				origin,
				rotation
			);
			result.add(
				new Column(transformed.method_10263(), transformed.method_10260())
			);
		}
		return Set.copyOf(result);
	}

	Optional<WorldMarkers> transformedMarkers(
		class_2338 origin,
		class_2470 rotation
	) {
		// Markers need a door, a route and spawns; a template lacking any of them yields no
		// markers at all.
		if (
			frontDoor.isEmpty()
			|| entranceRoute.isEmpty()
			|| residentSpawns.isEmpty()
		) return Optional.empty();

		Doorway door = frontDoor.orElseThrow();
		// transformAllOrdered sorts the world positions by POSITION_ORDER, so lists from different
		// rotations share one ordering rule.
		List<class_2338> doorBlocks = transformAllOrdered(
			door.doorBlocks(),
			origin,
			rotation
		);
		List<class_2338> exterior = transformAllOrdered(
			door.exteriorWaypoints(),
			origin,
			rotation
		);
		List<class_2338> interior = transformAllOrdered(
			door.interiorWaypoints(),
			origin,
			rotation
		);
		List<class_2338> beds = transformAllOrdered(
			this.beds,
			origin,
			rotation
		);
		List<class_2338> restSlots = transformAllOrdered(
			this.restSlots,
			origin,
			rotation
		);
		// The route keeps its path order so getLast is still the cell farthest from the door.
		List<class_2338> entranceRoute = transformInOrder(
			this.entranceRoute,
			origin,
			rotation
		);
		class_2350 outward = rotation.method_10503(door.outward());
		class_2338 roadAnchor = entranceRoute.getLast();
		// Home falls back from the first rest slot to the first interior doorway cell to the first
		// door cell; it is also passed as childShelter.
		class_2338 home = !restSlots.isEmpty()
			? restSlots.getFirst()
			: !interior.isEmpty()
				? interior.getFirst()
				: doorBlocks.getFirst();
		// Meeting point lies three blocks beyond the road anchor, and the two defense positions
		// three blocks to either side of it.
		class_2338 meeting = roadAnchor.method_10079(outward, 3);
		List<class_2338> residentSpawns = transformAllOrdered(
			this.residentSpawns,
			origin,
			rotation
		);
		List<class_2338> defensePositions = List.of(
			roadAnchor.method_10079(outward.method_10170(), 3),
			roadAnchor.method_10079(outward.method_10160(), 3)
		);
		return Optional.of(
			new WorldMarkers(
				transform(new class_2338(0, groundLevel, 0), origin, rotation)
					.method_10264(),
				home,
				doorBlocks,
				exterior,
				interior,
				entranceRoute,
				roadAnchor,
				beds,
				restSlots,
				residentSpawns,
				meeting,
				home,
				defensePositions,
				outward
			)
		);
	}

	Optional<WorldPenMarkers> transformedPenMarkers(
		class_2338 origin,
		class_2470 rotation
	) {
		// Pen markers need spawns, boundary and a gate together; any missing part yields none.
		if (
			penInteriorSpawns.isEmpty() || penBoundary.isEmpty() || penGate.isEmpty()
		) return Optional.empty();
		PenGate gate = penGate.orElseThrow();
		return Optional.of(
			new WorldPenMarkers(
				transformAllOrdered(penInteriorSpawns, origin, rotation),
				transformAll(penBoundary, origin, rotation),
				transform(gate.position(), origin, rotation),
				rotation.method_10503(gate.outward())
			)
		);
	}

	class_2382 size() {
		return size;
	}

	int groundLevel() {
		return groundLevel;
	}

	/**
	 * Origin Y that puts the template's ground level at the given surface Y.
	 */
	int originYForSurface(int firstFreeSurfaceY) {
		// A surface at y 64 with ground level 2 gives origin y 62.
		return firstFreeSurfaceY - groundLevel;
	}

	/**
	 * A house anchors at its route's far end; a pen-only template anchors at the cell just outside
	 * its gate.
	 */
	Optional<class_2338> nativeRoadAnchor() {
		if (!entranceRoute.isEmpty()) {
			return Optional.of(entranceRoute.getLast());
		}
		return penGate.map(gate -> gate.position().method_10093(gate.outward()));
	}

	Set<class_2338> interiorClearance() {
		return interiorClearance;
	}

	Set<class_2338> entranceClearance() {
		return entranceClearance;
	}

	List<class_2338> bedMarkers() {
		return beds;
	}

	List<class_2338> restSlotMarkers() {
		return restSlots;
	}

	/**
	 * Keeps only in-bounds cells, each passed through method_10062.
	 */
	private static Set<class_2338> immutableInside(class_2382 size, Set<class_2338> raw) {
		Set<class_2338> result = new HashSet<>();
		for (class_2338 cell : raw) {
			if (inside(cell, size)) result.add(cell.method_10062());
		}
		return result;
	}

	/**
	 * Seeds from air on the x and z faces only, then floods through every direction in
	 * class_2350.values(); air reachable only through the top or bottom layer stays interior.
	 */
	private static Set<class_2338> boundaryConnectedAir(
		class_2382 size,
		Set<class_2338> air
	) {
		Set<class_2338> visited = new HashSet<>();
		ArrayDeque<class_2338> pending = new ArrayDeque<>();
		for (class_2338 cell : air) {
			if (
				cell.method_10263() == 0
				|| cell.method_10263() == size.method_10263() - 1
				|| cell.method_10260() == 0
				|| cell.method_10260() == size.method_10260() - 1
			) {
				visited.add(cell);
				pending.add(cell);
			}
		}
		while (!pending.isEmpty()) {
			class_2338 current = pending.removeFirst();
			for (class_2350 direction : class_2350.values()) {
				class_2338 next = current.method_10093(direction);
				if (
					inside(next, size)
					&& air.contains(next)
					&& visited.add(next)
				) {
					pending.addLast(next);
				}
			}
		}
		return visited;
	}

	/**
	 * True only when some non-air cell lies below the cell and another above it, within the bounds
	 * of the same column.
	 */
	private static boolean hasSolidAboveAndBelow(
		class_2338 cell,
		class_2382 size,
		Set<class_2338> air
	) {
		boolean below = false;
		boolean above = false;
		for (int y = cell.method_10264() - 1; y >= 0; y--) {
			if (
				!air.contains(
					new class_2338(
						cell.method_10263(),
						y,
						cell.method_10260()
					)
				)
			) {
				below = true;
				break;
			}
		}
		for (int y = cell.method_10264() + 1; y < size.method_10264(); y++) {
			if (
				!air.contains(
					new class_2338(
						cell.method_10263(),
						y,
						cell.method_10260()
					)
				)
			) {
				above = true;
				break;
			}
		}
		return below && above;
	}

	/**
	 * Scans upward only; a cell in the top layer never has solid above.
	 */
	private static boolean hasSolidAbove(
		class_2338 cell,
		class_2382 size,
		Set<class_2338> air
	) {
		for (int y = cell.method_10264() + 1; y < size.method_10264(); y++) {
			if (
				!air.contains(
					new class_2338(
						cell.method_10263(),
						y,
						cell.method_10260()
					)
				)
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scores every door cell in each direction from class_2350.class_2353.field_11062 and picks
	 * the lowest score, then widens the doorway to neighbouring door cells.
	 */
	private static Optional<Doorway> findFrontDoor(
		class_2382 size,
		Set<class_2338> air,
		Set<class_2338> exterior,
		Set<class_2338> interior,
		List<DoorCell> doorCells
	) {
		List<DoorCandidate> candidates = new ArrayList<>();
		for (DoorCell door : doorCells) {
			// Door cells outside the bounds are ignored.
			if (!inside(door.position(), size)) continue;
			for (class_2350 outward : class_2350.class_2353.field_11062) {
				class_2338 exteriorFoot = door.position().method_10093(outward);
				class_2338 interiorFoot = door
					.position()
					.method_10093(outward.method_10153());
				// A side is usable only when both feet are air and the outer foot is
				// side-connected exterior air.
				if (
					!air.contains(exteriorFoot)
					|| !air.contains(interiorFoot)
					|| !exterior.contains(exteriorFoot)
				) {
					continue;
				}
				// Base score is the distance from the exterior foot to the edge it faces, so doors
				// nearer an outer wall win.
				int score = distanceToBoundary(exteriorFoot, outward, size);
				// Heavy penalty when the inside foot is not interior; a foot 2 from the edge
				// scores 12 here and loses to an interior door 5 from the edge scoring 5.
				if (!interior.contains(interiorFoot)) score += 10;
				// A smaller penalty when the door's facing is perpendicular to the chosen outward
				// direction.
				if (
					door.facing() != outward && door.facing().method_10153() != outward
				) {
					score += 2;
				}
				candidates.add(
					new DoorCandidate(
						door.position(),
						exteriorFoot,
						interiorFoot,
						outward,
						score
					)
				);
			}
		}
		if (candidates.isEmpty()) return Optional.empty();
		// Ties on score fall back to POSITION_ORDER of the door cell, keeping the choice
		// deterministic.
		candidates.sort(
			Comparator.comparingInt(DoorCandidate::score)
				.thenComparing(DoorCandidate::door, POSITION_ORDER)
		);
		DoorCandidate best = candidates.getFirst();
		// Door cells in the same row as the best one, facing out the same way, at most one step to
		// either side and within 2 of its score form the doorway.
		List<DoorCandidate> doorwayCells = candidates
			.stream()
			.filter(candidate -> candidate.outward() == best.outward())
			.filter(candidate -> candidate.score() <= best.score() + 2)
			.filter(
				candidate -> adjacentAcrossDoorway(
					best.door(),
					candidate.door(),
					best.outward()
				)
			)
			.sorted(Comparator.comparing(DoorCandidate::door, POSITION_ORDER))
			.toList();
		return Optional.of(
			new Doorway(
				doorwayCells.stream().map(DoorCandidate::door).toList(),
				doorwayCells.stream().map(DoorCandidate::exterior).toList(),
				doorwayCells.stream().map(DoorCandidate::interior).toList(),
				best.outward()
			)
		);
	}

	private static boolean adjacentAcrossDoorway(
		class_2338 best,
		class_2338 candidate,
		class_2350 outward
	) {
		// Projects the offset on the outward and lateral axes using each direction's x and z
		// steps; with outward along z, a neighbour one step along x has outward 0 and lateral 1
		// and is kept.
		if (best.method_10264() != candidate.method_10264()) return false;
		class_2350 lateral = outward.method_10170();
		int dx = candidate.method_10263() - best.method_10263();
		int dz = candidate.method_10260() - best.method_10260();
		int lateralDistance = Math.abs(
			dx * lateral.method_10148() + dz * lateral.method_10165()
		);
		int outwardDistance = Math.abs(
			dx * outward.method_10148() + dz * outward.method_10165()
		);
		return outwardDistance == 0 && lateralDistance <= 1;
	}

	private static int distanceToBoundary(
		class_2338 position,
		class_2350 direction,
		class_2382 size
	) {
		// Counts cells from the foot to the template edge it faces, foot included; a foot at x 7
		// in a 9-wide template, measured toward the far x edge, gives 9 - 7 = 2.
		return switch (direction) {
			case field_11043 -> position.method_10260() + 1;
			case field_11035 -> size.method_10260() - position.method_10260();
			case field_11039 -> position.method_10263() + 1;
			case field_11034 -> size.method_10263() - position.method_10263();
			// Any other direction scores Integer.MAX_VALUE.
			default -> Integer.MAX_VALUE;
		};
	}

	private static Set<class_2338> entranceClearance(
		class_2382 size,
		Set<class_2338> air,
		Doorway door,
		List<class_2338> entranceRoute,
		List<class_2338> residentSpawns
	) {
		Set<class_2338> result = new LinkedHashSet<>();
		List<class_2338> baseFeet = new ArrayList<>(door.exteriorWaypoints());
		// A one-cell doorway is widened with the cell beside it so the approach is two wide.
		if (baseFeet.size() == 1) {
			baseFeet.add(
				baseFeet
					.getFirst()
					.method_10093(door.outward().method_10170())
			);
		}
		for (class_2338 baseFoot : baseFeet) {
			// Covers an ENTRANCE_LENGTH by ENTRANCE_HEIGHT slab out from each base foot.
			for (int distance = 0; distance < ENTRANCE_LENGTH; distance++) {
				class_2338 feet = baseFoot.method_10079(door.outward(), distance);
				for (int y = 0; y < ENTRANCE_HEIGHT; y++) {
					class_2338 cell = feet.method_10086(y);
					// Solid template cells are never included; only air or out-of-bounds cells are
					// listed for clearing.
					if (!inside(cell, size) || air.contains(cell)) result.add(cell);
				}
			}
		}
		for (class_2338 feet : entranceRoute) {
			for (int y = 0; y < ENTRANCE_HEIGHT; y++) {
				class_2338 cell = feet.method_10086(y);
				if (!inside(cell, size) || air.contains(cell)) result.add(cell);
			}
		}
		for (class_2338 feet : residentSpawns) {
			for (int y = 0; y < ENTRANCE_HEIGHT; y++) {
				class_2338 cell = feet.method_10086(y);
				if (!inside(cell, size) || air.contains(cell)) result.add(cell);
			}
		}
		return Set.copyOf(result);
	}

	/**
	 * Breadth-first search for a walkable route from the doorway's exterior
	 * foot straight out, restricted to the corridor in front of the door on
	 * the same floor level.
	 */
	private static List<class_2338> entranceRoute(
		class_2382 size,
		Set<class_2338> air,
		Doorway door
	) {
		class_2338 start = door.exteriorWaypoints().getFirst();
		class_2338 target = start.method_10079(door.outward(), ENTRANCE_LENGTH - 1);
		// Returns empty when either end is blocked, without searching.
		if (
			!entranceBodyClear(start, size, air)
			|| !entranceBodyClear(target, size, air)
		) return List.of();

		class_2350 right = door.outward().method_10170();
		// Breadth-first search finds a shortest path; this step order breaks ties toward going
		// straight out, then right, then left.
		List<class_2350> stepOrder = List.of(
			door.outward(),
			right,
			right.method_10153(),
			door.outward().method_10153()
		);
		ArrayDeque<class_2338> pending = new ArrayDeque<>();
		Map<class_2338, class_2338> parent = new HashMap<>();
		pending.add(start);
		// The start maps to itself so the rebuild loop below can stop there.
		parent.put(start, start);
		while (!pending.isEmpty()) {
			class_2338 current = pending.removeFirst();
			if (current.equals(target)) {
				ArrayDeque<class_2338> ordered = new ArrayDeque<>();
				class_2338 cursor = target;
				// Walks parent links back from the target and prepends, giving start-to-target
				// order.
				while (true) {
					ordered.addFirst(cursor.method_10062());
					if (cursor.equals(start)) break;
					cursor = parent.get(cursor);
				}
				return List.copyOf(ordered);
			}
			for (class_2350 direction : stepOrder) {
				class_2338 next = current.method_10093(direction);
				if (
					parent.containsKey(next)
					|| !insideEntranceSearch(next, start, door.outward())
					|| !entranceBodyClear(next, size, air)
				) continue;
				parent.put(next.method_10062(), current);
				pending.addLast(next.method_10062());
			}
		}
		return List.of();
	}

	private static boolean insideEntranceSearch(
		class_2338 position,
		class_2338 start,
		class_2350 outward
	) {
		int dx = position.method_10263() - start.method_10263();
		int dz = position.method_10260() - start.method_10260();
		int forward = dx * outward.method_10148() + dz * outward.method_10165();
		class_2350 right = outward.method_10170();
		int lateral = dx * right.method_10148() + dz * right.method_10165();
		// Same y as the start, forward 0 to 6 cells, and at most 7 cells to either side.
		return position.method_10264() == start.method_10264()
			&& forward >= 0
			&& forward < ENTRANCE_LENGTH
			&& Math.abs(lateral) <= ENTRANCE_LENGTH;
	}

	private static boolean entranceBodyClear(
		class_2338 feet,
		class_2382 size,
		Set<class_2338> air
	) {
		for (int y = 0; y < ENTRANCE_HEIGHT; y++) {
			if (!clearTemplateCell(feet.method_10086(y), size, air)) return false;
		}
		return true;
	}

	private static boolean clearTemplateCell(
		class_2338 cell,
		class_2382 size,
		Set<class_2338> air
	) {
		// Cells outside the bounds count as clear because the template places nothing there.
		return !inside(cell, size) || air.contains(cell);
	}

	private static Set<Column> occupiedColumns(class_2382 size, Set<class_2338> air) {
		Set<Column> result = new HashSet<>();
		for (int x = 0; x < size.method_10263(); x++) {
			for (int z = 0; z < size.method_10260(); z++) {
				// A column is occupied when any layer holds a non-air cell.
				solid: for (int y = 0; y < size.method_10264(); y++) {
					if (!air.contains(new class_2338(x, y, z))) {
						result.add(new Column(x, z));
						break solid;
					}
				}
			}
		}
		return result;
	}

	private static int firstSolidLevel(class_2382 size, Set<class_2338> air) {
		for (int y = 0; y < size.method_10264(); y++) {
			for (int x = 0; x < size.method_10263(); x++) {
				for (int z = 0; z < size.method_10260(); z++) {
					if (!air.contains(new class_2338(x, y, z))) return y;
				}
			}
		}
		// Returns 0 for a template that is all air.
		return 0;
	}

	private static List<class_2338> restSlots(
		class_2382 size,
		Set<class_2338> air,
		Set<class_2338> interior,
		List<class_2338> beds,
		Optional<Doorway> frontDoor,
		int baseY
	) {
		// Interior cells with air above, standing either at base level or on a non-air cell below.
		List<class_2338> candidates = interior
			.stream()
			.filter(cell -> air.contains(cell.method_10084()))
			.filter(cell -> cell.method_10264() == baseY || (cell.method_10264() > 0 && !air.contains(cell.method_10074())))
			.filter(
				cell -> beds.stream().allMatch(bed -> bed.method_10262(cell) >= 9.0)
			)
			.filter(
				cell -> frontDoor
					.stream()
					.flatMap(door -> door.interiorWaypoints().stream())
					.allMatch(door -> door.method_10262(cell) >= 4.0)
			)
			.sorted(
				Comparator.comparingInt(
					(class_2338 cell) -> cell.method_10264()
				)
					.thenComparingInt(cell -> distanceToCenterSquared(cell, size))
					.thenComparing(POSITION_ORDER)
			)
			.toList();
		List<class_2338> result = new ArrayList<>();
		// Greedy pick in that order, each new slot at least 4.0 by method_10262 from all kept
		// slots, stopping at MAX_REST_SLOTS.
		for (class_2338 candidate : candidates) {
			if (
				result
					.stream()
					.allMatch(
						existing -> existing.method_10262(candidate)
							>= 4.0
					)
			) {
				result.add(candidate);
				if (result.size() == MAX_REST_SLOTS) break;
			}
		}
		return List.copyOf(result);
	}

	private static int distanceToCenterSquared(class_2338 cell, class_2382 size) {
		// Doubles coordinates to keep the centre on integers; in a 5-wide template x 2 gives 0 and
		// x 0 gives -4, so the result is four times the squared distance.
		int dx = cell.method_10263() * 2 - (size.method_10263() - 1);
		int dz = cell.method_10260() * 2 - (size.method_10260() - 1);
		return dx * dx + dz * dz;
	}

	private static List<class_2338> residentSpawns(
		class_2382 size,
		Set<class_2338> air,
		Doorway door,
		List<class_2338> entranceRoute,
		int required
	) {
		LinkedHashSet<class_2338> result = new LinkedHashSet<>();
		// A one-cell doorway gets a second base cell beside it, as in entranceClearance.
		List<class_2338> baseCells = new ArrayList<>(door.exteriorWaypoints());
		if (baseCells.size() == 1) {
			baseCells.add(
				baseCells.getFirst().method_10093(door.outward().method_10170())
			);
		}
		// Search limit outward; a 9 by 7 template needing 12 spawns scans up to 9 + 12 + 7 = 28
		// steps.
		int maxOutward = Math.max(size.method_10263(), size.method_10260())
			+ required
			+ ENTRANCE_LENGTH;
		// Alternates between base cells at each distance, keeping only cells with ENTRANCE_HEIGHT
		// of clearance.
		for (int distance = 1;
			distance <= maxOutward && result.size() < required;
			distance++
		) {
			for (class_2338 base : baseCells) {
				if (result.size() >= required) break;
				class_2338 feet = base.method_10079(door.outward(), distance);
				if (entranceBodyClear(feet, size, air)) result.add(feet.method_10062());
			}
		}
		// Route cells make up any shortfall; the set drops ones already chosen.
		for (class_2338 routeCell : entranceRoute) {
			if (result.size() >= required) break;
			result.add(routeCell.method_10062());
		}
		return List.copyOf(result);
	}

	private static PenMetadata penMetadata(
		class_2382 size,
		Set<class_2338> air,
		Set<class_2338> enclosureBlocks,
		Set<class_2338> fenceBlocks,
		Set<class_2338> gateBlocks,
		int groundLevel
	) {
		Set<class_2338> fencePerimeter = positionsAtLevel(
			enclosureBlocks,
			groundLevel
		);
		// Too few enclosure cells at ground level means no pen.
		if (fencePerimeter.size() < MIN_RESIDENT_SPAWNS) return PenMetadata.EMPTY;

		// Ground-level air reachable sideways from the template edge is outside the pen; the rest
		// of that layer's air is pen floor.
		Set<class_2338> exterior = horizontalBoundaryConnectedAir(
			size,
			air,
			groundLevel
		);
		Set<class_2338> interior = new HashSet<>();
		for (int x = 0; x < size.method_10263(); x++) {
			for (int z = 0; z < size.method_10260(); z++) {
				class_2338 position = new class_2338(x, groundLevel, z);
				if (air.contains(position) && !exterior.contains(position)) {
					interior.add(position);
				}
			}
		}
		if (interior.size() < MIN_RESIDENT_SPAWNS) return PenMetadata.EMPTY;

		// Only enclosure cells that touch the pen floor along a direction in field_11062 form the
		// boundary.
		Set<class_2338> boundary = fencePerimeter
			.stream()
			.filter(
				position -> class_2350.class_2353.field_11062.method_29716()
					.anyMatch(
						direction -> interior.contains(position.method_10093(direction))
					)
			)
			.collect(Collectors.toUnmodifiableSet());
		// Gate search uses fences and gates at ground level only.
		Optional<PenGate> gate = penGate(
			size,
			interior,
			exterior,
			positionsAtLevel(fenceBlocks, groundLevel),
			positionsAtLevel(gateBlocks, groundLevel)
		);
		if (boundary.size() < MIN_RESIDENT_SPAWNS || gate.isEmpty()) {
			return PenMetadata.EMPTY;
		}

		// Spawn candidates need a full 3 by 3 floor and three clear cells up; nearest the centre
		// first.
		List<class_2338> candidates = interior
			.stream()
			.filter(
				position -> penBodyClear(position, size, air, interior)
			)
			.sorted(
				Comparator.comparingInt(
					(class_2338 position) -> distanceToCenterSquared(position, size)
				)
					.thenComparing(POSITION_ORDER)
			)
			.toList();
		// Greedy spacing of at least 9.0 by method_10262, keeping at most 16.
		List<class_2338> spawns = new ArrayList<>();
		for (class_2338 candidate : candidates) {
			if (
				spawns
					.stream()
					.allMatch(existing -> existing.method_10262(candidate) >= 9.0)
			) {
				spawns.add(candidate);
				if (spawns.size() == 16) break;
			}
		}
		// Fewer than six spaced spawns rejects the whole pen.
		if (spawns.size() < 6) return PenMetadata.EMPTY;
		return new PenMetadata(List.copyOf(spawns), boundary, gate);
	}

	private static Set<class_2338> positionsAtLevel(
		Set<class_2338> positions,
		int y
	) {
		return positions
			.stream()
			.filter(position -> position.method_10264() == y)
			.map(class_2338::method_10062)
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Same flood as boundaryConnectedAir but confined to one layer and seeded from its edge cells.
	 */
	private static Set<class_2338> horizontalBoundaryConnectedAir(
		class_2382 size,
		Set<class_2338> air,
		int y
	) {
		Set<class_2338> visited = new HashSet<>();
		ArrayDeque<class_2338> pending = new ArrayDeque<>();
		for (int x = 0; x < size.method_10263(); x++) {
			for (int z = 0; z < size.method_10260(); z++) {
				if (
					x != 0
					&& x != size.method_10263() - 1
					&& z != 0
					&& z != size.method_10260() - 1
				) continue;
				class_2338 position = new class_2338(x, y, z);
				if (air.contains(position) && visited.add(position)) {
					pending.add(position);
				}
			}
		}
		while (!pending.isEmpty()) {
			class_2338 current = pending.removeFirst();
			for (class_2350 direction : class_2350.class_2353.field_11062) {
				class_2338 next = current.method_10093(direction);
				if (
					insideHorizontal(next, size, y)
					&& air.contains(next)
					&& visited.add(next)
				) pending.addLast(next);
			}
		}
		return Set.copyOf(visited);
	}

	private static Optional<PenGate> penGate(
		class_2382 size,
		Set<class_2338> walkable,
		Set<class_2338> outside,
		Set<class_2338> fencePerimeter,
		Set<class_2338> gateOpenings
	) {
		// Gate blocks are the preferred openings; fence cells are used only
		// when the pen has no gate block.
		List<class_2338> candidateOpenings = gateOpenings.isEmpty()
			? fencePerimeter.stream().toList()
			: gateOpenings.stream().toList();
		// An opening qualifies in a direction when the cell behind it is pen floor and the cell
		// ahead is outside air.
		return candidateOpenings
			.stream()
			.flatMap(
				opening -> class_2350.class_2353.field_11062.method_29716()
					.filter(
						direction -> walkable.contains(
							opening.method_10093(direction.method_10153())
						)
					)
					.filter(direction -> outside.contains(opening.method_10093(direction)))
					.map(direction -> new PenGate(opening, direction))
			)
			.sorted(
				Comparator.comparingInt(
					(PenGate gate) -> distanceToCenterSquared(gate.position(), size)
				)
					.thenComparing(PenGate::position, POSITION_ORDER)
					.thenComparing(
						gate -> gate.outward().method_10161()
					)
			)
			.findFirst();
	}

	private static boolean penBodyClear(
		class_2338 feet,
		class_2382 size,
		Set<class_2338> air,
		Set<class_2338> floor
	) {
		// Requires a 3x3 pen floor around the cell and three clear cells
		// of height above it.
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				if (!floor.contains(feet.method_10069(x, 0, z))) return false;
			}
		}
		for (int y = 0; y < 3; y++) {
			class_2338 cell = feet.method_10086(y);
			if (!inside(cell, size) || !air.contains(cell)) return false;
		}
		return true;
	}

	private static boolean insideHorizontal(
		class_2338 position,
		class_2382 size,
		int y
	) {
		return position.method_10264() == y
			&& position.method_10263() >= 0
			&& position.method_10263() < size.method_10263()
			&& position.method_10260() >= 0
			&& position.method_10260() < size.method_10260();
	}

	private static Set<class_2338> transformAll(
		Set<class_2338> positions,
		class_2338 origin,
		class_2470 rotation
	) {
		Set<class_2338> result = new HashSet<>();
		for (class_2338 position : positions) {
			result.add(transform(position, origin, rotation));
		}
		return Set.copyOf(result);
	}

	private static List<class_2338> transformAllOrdered(
		List<class_2338> positions,
		class_2338 origin,
		class_2470 rotation
	) {
		return positions
			.stream()
			.map(position -> transform(position, origin, rotation))
			.sorted(POSITION_ORDER)
			.toList();
	}

	private static List<class_2338> transformInOrder(
		List<class_2338> positions,
		class_2338 origin,
		class_2470 rotation
	) {
		return positions
			.stream()
			.map(position -> transform(position, origin, rotation))
			.toList();
	}

	static class_2338 transform(
		class_2338 local,
		class_2338 origin,
		class_2470 rotation
	) {
		// Rotates around the zero pivot with field_11302 and then adds the origin; every
		// transformed* query goes through here.
		return class_3499
			.method_15168(local, class_2415.field_11302, rotation, class_2338.field_10980)
			.method_10081(origin);
	}

	private static boolean inside(class_2338 position, class_2382 size) {
		return position.method_10263() >= 0
			&& position.method_10263() < size.method_10263()
			&& position.method_10264() >= 0
			&& position.method_10264() < size.method_10264()
			&& position.method_10260() >= 0
			&& position.method_10260() < size.method_10260();
	}

	/**
	 * Orders by y, then x, then z; used for every tie-break so results do not depend on HashSet
	 * iteration order.
	 */
	private static final Comparator<class_2338> POSITION_ORDER = Comparator
		.<class_2338>comparingInt(position -> position.method_10264())
		.thenComparingInt(position -> position.method_10263())
		.thenComparingInt(position -> position.method_10260());

	/**
	 * A door cell with the facing read from its state.
	 */
	record DoorCell(class_2338 position, class_2350 facing) {}

	/**
	 * A horizontal x and z pair with value equality.
	 */
	record Column(int x, int z) {}

	/**
	 * World-space markers for one house, built only by transformedMarkers.
	 */
	record WorldMarkers(
		int groundLevel,
		class_2338 home,
		List<class_2338> doorBlocks,
		List<class_2338> exteriorDoorways,
		List<class_2338> interiorDoorways,
		List<class_2338> entranceRoute,
		class_2338 roadAnchor,
		List<class_2338> beds,
		List<class_2338> restSlots,
		List<class_2338> residentSpawns,
		class_2338 meetingPoint,
		class_2338 childShelter,
		List<class_2338> defensePositions,
		class_2350 outward
	) {
		/**
		 * Positions are passed through method_10062 and lists copied so the record holds its own
		 * values.
		 */
		WorldMarkers {
			home = home.method_10062();
			doorBlocks = List.copyOf(doorBlocks);
			exteriorDoorways = List.copyOf(exteriorDoorways);
			interiorDoorways = List.copyOf(interiorDoorways);
			entranceRoute = List.copyOf(entranceRoute);
			roadAnchor = roadAnchor.method_10062();
			beds = List.copyOf(beds);
			restSlots = List.copyOf(restSlots);
			residentSpawns = List.copyOf(residentSpawns);
			meetingPoint = meetingPoint.method_10062();
			childShelter = childShelter.method_10062();
			defensePositions = List.copyOf(defensePositions);
		}
	}

	record WorldPenMarkers(
		List<class_2338> interiorSpawns,
		Set<class_2338> boundary,
		class_2338 gate,
		class_2350 outward
	) {
		WorldPenMarkers {
			interiorSpawns = List.copyOf(interiorSpawns);
			boundary = Set.copyOf(boundary);
			gate = gate.method_10062();
		}
	}

	/**
	 * One door cell tried in one outward direction; lower score is better.
	 */
	private record DoorCandidate(
		class_2338 door,
		class_2338 exterior,
		class_2338 interior,
		class_2350 outward,
		int score
	) {}

	/**
	 * Lists run in the same order, one entry per doorway cell, sorted by door position.
	 */
	private record Doorway(
		List<class_2338> doorBlocks,
		List<class_2338> exteriorWaypoints,
		List<class_2338> interiorWaypoints,
		class_2350 outward
	) {}

	private record PenGate(class_2338 position, class_2350 outward) {
		private PenGate {
			position = position.method_10062();
		}
	}

	/**
	 * Remembers which tag contents the block list was built from.
	 */
	private record RelevantBlocksSnapshot(
		List<class_2248> logs,
		List<class_2248> blocks
	) {
		private RelevantBlocksSnapshot {
			logs = List.copyOf(logs);
			blocks = List.copyOf(blocks);
		}
	}

	/**
	 * Cache key that compares templates by identity, so two templates with equal contents get
	 * separate entries.
	 */
	private static final class TemplateIdentityKey
		extends WeakReference<class_3499> {
		/**
		 * Stored at construction so the hash stays stable after the referent is cleared.
		 */
		private final int identityHash;

		private TemplateIdentityKey(
			class_3499 template,
			ReferenceQueue<class_3499> queue
		) {
			super(template, queue);
			this.identityHash = System.identityHashCode(template);
		}

		@Override
		public int hashCode() {
			return identityHash;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof TemplateIdentityKey key)) return false;
			class_3499 first = get();
			// Cleared keys equal nothing but themselves, which lets a new key never match a stale
			// entry.
			return first != null && first == key.get();
		}
	}

	private record PenMetadata(
		List<class_2338> spawns,
		Set<class_2338> boundary,
		Optional<PenGate> gate
	) {
		/**
		 * Shared result for every rejected pen.
		 */
		private static final PenMetadata EMPTY = new PenMetadata(
			List.of(),
			Set.of(),
			Optional.empty()
		);

		private PenMetadata {
			spawns = List.copyOf(spawns);
			boundary = Set.copyOf(boundary);
		}
	}
}
