/*
 * Places one village template as a structure piece and reshapes the terrain around it inside each
 * chunk slice it generates in. Both constructors inspect the template into metadata whose markers,
 * clearance sets, ground heights and foundation contacts are mapped to world space through the
 * piece origin and rotation. Each slice runs in a fixed order: optional ground grading, clearing
 * of natural terrain and vegetation, door threshold supports, template placement by the
 * superclass, then pen gate, contact foundations and entrance approach. Rotation, ignore-air and
 * grading flags are saved to NBT and read back so a reloaded piece rebuilds the same placement
 * settings. A separate pass on a server level clears vegetation, and a companion check reports
 * whether every chunk it touches is loaded.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.vallerel.common.worldgen.GeneratedContainerLootProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3470;
import net.minecraft.class_3481;
import net.minecraft.class_3485;
import net.minecraft.class_3492;
import net.minecraft.class_3773;
import net.minecraft.class_3793;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5425;
import net.minecraft.class_5819;
import net.minecraft.class_6625;

public final class HooliganVillagePiece extends class_3470 {
	private static final String ROTATION_TAG = "Rotation";
	private static final String IGNORE_AIR_TAG = "IgnoreAir";
	private static final String GRADE_TERRAIN_TAG = "GradeTerrain";
	/**
	 * Deepest run of supports placed under a door threshold; it is package-visible and is also
	 * passed to the contact foundation fill as that fill's depth limit.
	 */
	static final int MAX_FOUNDATION_DEPTH = 12;
	/**
	 * Deepest run of fill placed under one entrance approach block.
	 */
	private static final int MAX_APPROACH_SUPPORT_DEPTH = 4;
	/**
	 * Extra height above the top of the box that is scanned for vegetation over occupied columns;
	 * a top at y=70 scans up to y=74, capped below the level's top limit.
	 */
	private static final int CANOPY_CLEARANCE = 4;

	private final boolean ignoreAir;
	/**
	 * False for the dock and for templates under the props path; it is saved and reloaded rather
	 * than recomputed, and it controls both lot grading and the one-block horizontal margin added
	 * to the box.
	 */
	private final boolean gradeTerrain;
	/**
	 * Derived from the template on both construction paths and not written by this class's save;
	 * it supplies every world-space set the terrain steps use.
	 */
	private final VillageTemplateMetadata metadata;

	/**
	 * Builds a new piece from a template id; the id string also becomes the stored template name
	 * that the role checks below compare against.
	 */
	public HooliganVillagePiece(class_3485 templates, class_2960 templateId, class_2338 origin, class_2470 rotation, boolean ignoreAir) {
		super(BDAWorldgenTypes.HOOLIGAN_VILLAGE_PIECE.get(), 0, templates, templateId, templateId.toString(), placementSettings(rotation, ignoreAir), origin);
		this.ignoreAir = ignoreAir;
		// The dock is matched by its full id but props only by path, so a props template in any
		// namespace skips grading.
		this.gradeTerrain = !templateId.toString().equals("bda:hooligan_village/dock")
			&& !templateId.method_12832().startsWith("hooligan_village/props/");
		// Must come after the super call, which supplies the template read here.
		this.metadata = VillageTemplateMetadata.inspect(this.field_15433);
		// Widened at once so the stored box covers the entrance clearance and, when grading, one
		// extra block on each horizontal side.
		this.expandBoundingBoxForEntranceChunks();
	}

	/**
	 * Rebuilds a piece from saved NBT; placement settings are rebuilt from the saved rotation and
	 * ignore-air flag so the template is transformed as it was when first placed.
	 */
	public HooliganVillagePiece(class_3485 templates, class_2487 tag) {
		super(BDAWorldgenTypes.HOOLIGAN_VILLAGE_PIECE.get(),
			tag,
			templates,
			templateId -> placementSettings(readRotation(tag), tag.method_10577(IGNORE_AIR_TAG)));
		this.ignoreAir = tag.method_10577(IGNORE_AIR_TAG);
		// Read back instead of recomputed from the id; a missing entry reads as false.
		this.gradeTerrain = tag.method_10577(GRADE_TERRAIN_TAG);
		this.metadata = VillageTemplateMetadata.inspect(this.field_15433);
		this.expandBoundingBoxForEntranceChunks();
	}

	@Override
	protected void method_14943(class_6625 context, class_2487 nbt) {
		super.method_14943(context, nbt);
		// Stored as the enum constant name, which readRotation parses back.
		nbt.method_10582(ROTATION_TAG, this.field_15434.method_15113().name());
		nbt.method_10556(IGNORE_AIR_TAG, this.ignoreAir);
		nbt.method_10556(GRADE_TERRAIN_TAG, this.gradeTerrain);
	}

	@Override
	protected void method_15026(String marker, class_2338 origin, class_5425 level, class_5819 random, class_3341 sliceBounds) {
	}

	/**
	 * Compares against the full namespaced id string, such as "bda:hooligan_village/dock".
	 */
	boolean usesTemplate(class_2960 templateId) {
		return field_31664.equals(templateId.toString());
	}

	class_2960 templateId() {
		return class_2960.method_60654(field_31664);
	}

	Optional<VillageTemplateMetadata.WorldMarkers> markers() {
		// Marker positions are mapped to world coordinates through the origin and the current
		// rotation.
		return metadata.transformedMarkers(field_15432, field_15434.method_15113());
	}

	Optional<VillageTemplateMetadata.WorldPenMarkers> penMarkers() {
		// Only the animal pen template has pen markers; any other piece gets empty without
		// consulting the metadata.
		if (!isAnimalPen()) {
			return Optional.empty();
		}
		return metadata.transformedPenMarkers(field_15432, field_15434.method_15113());
	}

	boolean isAnimalPen() {
		return HooliganVillageDefaults.ANIMAL_PEN.templateId().equals(field_31664);
	}

	/**
	 * Box of the template as placed at the origin with the current settings; unlike the stored
	 * box, it is never widened.
	 */
	class_3341 templateBounds() {
		return field_15433.method_16187(field_15434, field_15432);
	}

	boolean isDecorativeProp() {
		return field_31664.startsWith("bda:hooligan_village/props/");
	}

	/**
	 * A piece is a residence when it is the great hall or matches any supplied definition whose
	 * role is HOUSE.
	 */
	boolean isResidence() {
		return isGreatHall() || HooliganVillageDefaults.SUPPLIED_DEFINITIONS.stream()
			.filter(definition -> definition.role() == VillagePieceRole.HOUSE)
			.anyMatch(definition -> definition.templateId().equals(field_31664));
	}

	boolean isGreatHall() {
		return HooliganVillageDefaults.GREAT_HALL.templateId().equals(field_31664);
	}

	/**
	 * Asks the template for its placed entries of the given block, already transformed by origin
	 * and settings, and reports whether any of them sits exactly at the position.
	 */
	boolean hasAuthoredBlockAt(class_2338 worldPosition, class_2248 block) {
		return field_15433.method_15165(field_15432, field_15434, block, true).stream()
			.anyMatch(info -> info.comp_1341().equals(worldPosition));
	}

	/**
	 * Works on a server level; it only turns settlement vegetation into air, skips positions
	 * holding a block entity, and uses flag 3 where the generation steps use 2.
	 */
	void clearLateVegetation(class_3218 level) {
		for (class_2338 position : lateVegetationClearance(level)) {
			class_2680 state = level.method_8320(position);
			if (HooliganVillageClearingPiece.isSettlementVegetation(state) && level.method_8321(position) == null) {
				level.method_8652(position, class_2246.field_10124.method_9564(), 3);
			}
		}
	}

	/**
	 * Checks the same position set that clearLateVegetation touches, and is true only when the
	 * chunk of every position is loaded.
	 */
	boolean lateVegetationAreaLoaded(class_3218 level) {
		return lateVegetationClearance(level).stream().allMatch(position -> chunkLoadedAt(level, position));
	}

	/**
	 * Union of interior and entrance clearance plus, for each occupied column, the blocks from one
	 * above the template top up to CANOPY_CLEARANCE higher; for a top at y=70 that adds y=71
	 * through y=74. The result is an immutable copy.
	 */
	private Set<class_2338> lateVegetationClearance(class_3218 level) {
		Set<class_2338> clearance = new HashSet<>(metadata.transformedInteriorClearance(field_15432, field_15434.method_15113()));
		clearance.addAll(metadata.transformedEntranceClearance(field_15432, field_15434.method_15113()));
		class_3341 bounds = templateBounds();
		// Capped at one below the level's top limit so no position lands above the build range.
		int maximumY = Math.min(level.method_31600() - 1, bounds.method_35419() + CANOPY_CLEARANCE);
		for (VillageTemplateMetadata.Column column : metadata.transformedOccupiedColumns(field_15432, field_15434.method_15113())) {
			for (int y = bounds.method_35419() + 1; y <= maximumY; y++) {
				clearance.add(new class_2338(column.x(), y, column.z()));
			}
		}
		return Set.copyOf(clearance);
	}

	/**
	 * A chunk counts as loaded when the chunk source lookup for its coordinates returns non-null.
	 */
	private static boolean chunkLoadedAt(class_3218 level, class_2338 position) {
		class_1923 chunk = new class_1923(position);
		return level.method_14178().method_21730(chunk.field_9181, chunk.field_9180) != null;
	}

	/**
	 * Generates this piece inside one chunk slice. Grading, clearing and threshold supports run
	 * before the superclass places the template; the gate, foundations and approach run afterwards
	 * so they see the placed template.
	 */
	@Override
	public void method_14931(class_5281 chunkLevel, class_5138 structures, class_2794 generator, class_5819 random, class_3341 chunkBounds,
		class_1923 chunkPos, class_2338 referencePos) {
		try {
			if (gradeTerrain) {
				prepareLevelLot(chunkLevel, chunkBounds);
			}
			clearSparsePlacementMasks(chunkLevel, chunkBounds);
			supportDoorThresholds(chunkLevel, chunkBounds);
			super.method_14931(chunkLevel, structures, generator, random, chunkBounds, chunkPos, referencePos);
			installPenGate(chunkLevel, chunkBounds);
			addContactFoundations(chunkLevel, chunkBounds);
			gradeEntranceApproach(chunkLevel, chunkBounds);
		} finally {
			// Runs even if a step throws, so the stored box is at least as wide as the entrance
			// clearance when this call ends.
			expandBoundingBoxForEntranceChunks();
		}
	}

	/**
	 * Grades each planned ground column whose x and z fall inside the slice to its planned height,
	 * using class_2246.field_10219 as the surface state; columns outside the slice are skipped.
	 */
	private void prepareLevelLot(class_5281 level, class_3341 chunkBounds) {
		for (Map.Entry<Long, Integer> column : metadata.transformedGroundHeights(field_15432, field_15434.method_15113()).entrySet()) {
			int x = VillagePathRaster.unpackX(column.getKey());
			int z = VillagePathRaster.unpackZ(column.getKey());
			if (x < chunkBounds.method_35415() || x > chunkBounds.method_35418()
				|| z < chunkBounds.method_35417() || z > chunkBounds.method_35420()) {
				continue;
			}
			VillageTerrainGrading.gradeColumn(level, x, column.getValue(), z, class_2246.field_10219.method_9564());
		}
	}

	/**
	 * Places class_2246.field_10291 facing outward at the pen gate marker, but only inside the
	 * slice and only where no block entity stands.
	 */
	private void installPenGate(class_5281 level, class_3341 chunkBounds) {
		penMarkers().ifPresent(markers -> {
			class_2338 gate = markers.gate();
			if (!chunkBounds.method_14662(gate) || level.method_8321(gate) != null) {
				return;
			}
			class_2680 placeholder = class_2246.field_10291.method_9564()
				.method_11657(class_2349.field_11177, markers.outward());
			level.method_8652(gate, placeholder, 3);
		});
	}

	/**
	 * For each door marker, the block below is the threshold. If it lacks a solid upward face and
	 * is clearable natural terrain, it becomes class_2246.field_10445, and supports continue
	 * downward up to MAX_FOUNDATION_DEPTH. A threshold at y=64 over air down to stone at y=60
	 * fills y=64 through y=61 and stops at the stone.
	 */
	private void supportDoorThresholds(class_5281 level, class_3341 chunkBounds) {
		markers().ifPresent(markers -> {
			for (class_2338 door : markers.doorBlocks()) {
				class_2338 threshold = door.method_10074();
				if (!chunkBounds.method_14662(threshold) || level.method_8321(threshold) != null) {
					continue;
				}
				class_2680 thresholdState = level.method_8320(threshold);
				// A dry block with a solid upward face already carries the door and is left alone;
				// states holding fluid fall through and then fail the terrain check.
				if (thresholdState.method_26227().method_15769()
					&& thresholdState.method_26206(level, threshold, class_2350.field_11036)) {
					continue;
				}
				if (!isClearableNaturalTerrain(thresholdState)) {
					continue;
				}
				level.method_8652(threshold, class_2246.field_10445.method_9564(), 2);
				for (int depth = 1; depth <= MAX_FOUNDATION_DEPTH; depth++) {
					class_2338 support = threshold.method_10087(depth);
					// Stops above the bottom build limit so the lowest layer is never replaced.
					if (support.method_10264() <= level.method_31607()) {
						break;
					}
					class_2680 supportState = level.method_8320(support);
					if (supportState.method_26227().method_15769()
						&& supportState.method_26206(level, support, class_2350.field_11036)) {
						break;
					}
					// A block that is not natural terrain, or that holds a block entity, ends the
					// column.
					if (!isClearableNaturalTerrain(supportState) || level.method_8321(support) != null) {
						break;
					}
					level.method_8652(support, class_2246.field_10445.method_9564(), 2);
				}
			}
		});
	}

	/**
	 * Union of the current box, the template box (one block wider on each horizontal side when
	 * grading) and every entrance clearance position in x and z; the vertical range is kept. A
	 * template spanning x 10..20 with grading and an entrance block at x=23 yields x 9..23.
	 */
	private void expandBoundingBoxForEntranceChunks() {
		class_3341 template = templateBounds();
		int minimumX = Math.min(field_15315.method_35415(), template.method_35415() - (gradeTerrain ? 1 : 0));
		int minimumZ = Math.min(field_15315.method_35417(), template.method_35417() - (gradeTerrain ? 1 : 0));
		int maximumX = Math.max(field_15315.method_35418(), template.method_35418() + (gradeTerrain ? 1 : 0));
		int maximumZ = Math.max(field_15315.method_35420(), template.method_35420() + (gradeTerrain ? 1 : 0));
		for (class_2338 position : metadata.transformedEntranceClearance(field_15432, field_15434.method_15113())) {
			minimumX = Math.min(minimumX, position.method_10263());
			minimumZ = Math.min(minimumZ, position.method_10260());
			maximumX = Math.max(maximumX, position.method_10263());
			maximumZ = Math.max(maximumZ, position.method_10260());
		}
		field_15315 = new class_3341(minimumX, field_15315.method_35416(), minimumZ,
			maximumX, field_15315.method_35419(), maximumZ);
	}

	/**
	 * Clears natural terrain at interior and entrance clearance positions inside the slice, then
	 * removes vegetation without a block entity in occupied columns, from the box bottom up to
	 * CANOPY_CLEARANCE above its top.
	 */
	private void clearSparsePlacementMasks(class_5281 level, class_3341 chunkBounds) {
		Set<class_2338> interior = metadata.transformedInteriorClearance(field_15432, field_15434.method_15113());
		Set<class_2338> entrance = metadata.transformedEntranceClearance(field_15432, field_15434.method_15113());
		for (class_2338 position : interior) {
			clearNaturalTerrain(level, chunkBounds, position);
		}
		for (class_2338 position : entrance) {
			clearNaturalTerrain(level, chunkBounds, position);
		}
		// Uses the stored, possibly widened box for the vertical range, so this scan starts at the
		// box bottom rather than above the template.
		int minimumY = field_15315.method_35416();
		int maximumY = Math.min(level.method_31600() - 1, field_15315.method_35419() + CANOPY_CLEARANCE);
		for (VillageTemplateMetadata.Column column : metadata.transformedOccupiedColumns(field_15432, field_15434.method_15113())) {
			if (column.x() < chunkBounds.method_35415() || column.x() > chunkBounds.method_35418()
				|| column.z() < chunkBounds.method_35417() || column.z() > chunkBounds.method_35420()) {
				continue;
			}
			for (int y = minimumY; y <= maximumY; y++) {
				class_2338 position = new class_2338(column.x(), y, column.z());
				class_2680 state = level.method_8320(position);
				if (isVegetation(state) && level.method_8321(position) == null) {
					level.method_8652(position, class_2246.field_10124.method_9564(), 2);
				}
			}
		}
	}

	/**
	 * Only positions inside the slice without a block entity are considered; they become air when
	 * isClearableNaturalTerrain accepts them.
	 */
	private static void clearNaturalTerrain(class_5281 level, class_3341 chunkBounds, class_2338 position) {
		if (!chunkBounds.method_14662(position) || level.method_8321(position) != null) {
			return;
		}
		class_2680 state = level.method_8320(position);
		if (isClearableNaturalTerrain(state)) {
			level.method_8652(position, class_2246.field_10124.method_9564(), 2);
		}
	}

	/**
	 * Builds the entrance approach. For each column of entrance clearance at the template's ground
	 * level, it takes the planned ground height, or the block just below when none is planned, and
	 * keeps the lowest foot level per column. It paves that ground with class_2246.field_10194 and
	 * fills air beneath it with class_2246.field_10566 for up to MAX_APPROACH_SUPPORT_DEPTH
	 * blocks.
	 */
	private void gradeEntranceApproach(class_5281 level, class_3341 chunkBounds) {
		Set<class_2338> entrance = metadata.transformedEntranceClearance(field_15432, field_15434.method_15113());
		Map<Long, Integer> plannedGround = metadata.transformedGroundHeights(field_15432, field_15434.method_15113());
		Map<Long, Integer> footLevels = new HashMap<>();
		for (class_2338 position : entrance) {
			// Only the layer at origin Y plus the metadata ground level counts; with origin y=64
			// and ground level 1, only entrance positions at y=65 feed the approach.
			if (position.method_10264() != field_15432.method_10264() + metadata.groundLevel()) {
				continue;
			}
			// Packs x into the high 32 bits and z into the low 32; the mask stops a negative z
			// from sign-extending over x. For x=-3 and z=-2, the decode below gives -3 through
			// >>32 and -2 through the int cast.
			long column = (long) position.method_10263() << 32 | position.method_10260() & 0xFFFF_FFFFL;
			int groundY = plannedGround.getOrDefault(column, position.method_10264() - 1);
			// When a column appears more than once, the lowest foot level is kept.
			footLevels.merge(column, groundY + 1, Math::min);
		}
		for (Map.Entry<Long, Integer> entry : footLevels.entrySet()) {
			int x = (int) (entry.getKey() >> 32);
			int z = (int) (long) entry.getKey();
			int groundY = entry.getValue() - 1;
			class_2338 ground = new class_2338(x, groundY, z);
			if (!chunkBounds.method_14662(ground) || level.method_8321(ground) != null) {
				continue;
			}
			class_2680 existing = level.method_8320(ground);
			if (!isClearableNaturalTerrain(existing)) {
				continue;
			}
			class_2680 surface = class_2246.field_10194.method_9564();
			level.method_8652(ground, surface, 2);
			for (int depth = 1; depth <= MAX_APPROACH_SUPPORT_DEPTH; depth++) {
				class_2338 support = ground.method_10087(depth);
				if (support.method_10264() <= level.method_31607()) {
					break;
				}
				class_2680 supportState = level.method_8320(support);
				// Fill only replaces air without a block entity; the first non-air or occupied
				// block ends the column.
				if (!supportState.method_26215() || level.method_8321(support) != null) {
					break;
				}
				level.method_8652(support, class_2246.field_10566.method_9564(), 2);
			}
		}
	}

	/**
	 * Each foundation contact inside the slice is passed to VillageContactFoundations.fill with
	 * this piece's grading flag and MAX_FOUNDATION_DEPTH.
	 */
	private void addContactFoundations(class_5281 level, class_3341 chunkBounds) {
		for (class_2338 contactPosition : metadata.transformedFoundationContacts(field_15432, field_15434.method_15113())) {
			if (!chunkBounds.method_14662(contactPosition)) {
				continue;
			}
			VillageContactFoundations.fill(
				level,
				contactPosition,
				gradeTerrain,
				MAX_FOUNDATION_DEPTH);
		}
	}

	/**
	 * A state holding any fluid, waterlogged ones included, is never clearable; otherwise air,
	 * five block tags, vegetation and four specific blocks qualify.
	 */
	static boolean isClearableNaturalTerrain(class_2680 state) {
		if (!state.method_26227().method_15769()) {
			return false;
		}
		return state.method_26215()
			|| state.method_26164(class_3481.field_29822)
			|| state.method_26164(class_3481.field_15466)
			|| state.method_26164(class_3481.field_25806)
			|| state.method_26164(class_3481.field_44470)
			|| state.method_26164(class_3481.field_29823)
			|| isVegetation(state)
			|| state.method_27852(class_2246.field_10194)
			|| state.method_27852(class_2246.field_10255)
			|| state.method_27852(class_2246.field_10460)
			|| state.method_27852(class_2246.field_27879);
	}

	/**
	 * Matches four block tags and seven individual blocks; used for canopy clearing directly and
	 * for terrain clearing through isClearableNaturalTerrain.
	 */
	private static boolean isVegetation(class_2680 state) {
		return state.method_26164(class_3481.field_15503)
			|| state.method_26164(class_3481.field_39030)
			|| state.method_26164(class_3481.field_20339)
			|| state.method_26164(class_3481.field_15462)
			|| state.method_27852(class_2246.field_10479)
			|| state.method_27852(class_2246.field_10214)
			|| state.method_27852(class_2246.field_10112)
			|| state.method_27852(class_2246.field_10313)
			|| state.method_27852(class_2246.field_10251)
			|| state.method_27852(class_2246.field_10559)
			|| state.method_27852(class_2246.field_10597);
	}

	/**
	 * Shared by both constructors so a loaded piece rebuilds the same settings: a village loot
	 * processor, a fixed mirror, the given rotation, the flag set by method_15131, and a last
	 * processor chosen by ignoreAir.
	 */
	static class_3492 placementSettings(class_2470 rotation, boolean ignoreAir) {
		return new class_3492()
			.method_16184(new GeneratedContainerLootProcessor(GeneratedContainerLootProcessor.VILLAGE))
			.method_15125(class_2415.field_11302)
			.method_15123(rotation)
			.method_15131(true)
			.method_16184(ignoreAir ? class_3793.field_16721 : class_3793.field_16718);
	}

	/**
	 * A missing Rotation entry reads as empty and an unknown name makes valueOf throw; both cases
	 * fall back to class_2470.field_11467.
	 */
	private static class_2470 readRotation(class_2487 tag) {
		String rotationName = tag.method_10558(ROTATION_TAG);
		if (rotationName.isEmpty()) {
			return class_2470.field_11467;
		}
		try {
			return class_2470.valueOf(rotationName);
		} catch (IllegalArgumentException ignored) {
			return class_2470.field_11467;
		}
	}
}
