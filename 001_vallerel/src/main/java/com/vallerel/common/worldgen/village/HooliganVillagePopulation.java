/*
 * Populates each generated Hooligan village exactly once with pen livestock, sheep, crows and
 * Hooligan residents, and does the work lazily over many server ticks as the needed chunks load.
 * Every 100 ticks, tick scans loaded chunks around each player for village starts. tryPopulate
 * then runs each start through fixed stages in order: vegetation repair, residency registration,
 * yaks and chickens, sheep, ambient crows, and finally residents. Stage flags and the packed
 * positions of each filled spawn slot are saved per start key in the level's
 * HooliganVillagePopulationData, so a stage that only partly succeeds resumes on a later pass
 * without refilling slots already used. Pen animals go on verified pen interior markers, crows go
 * on surface columns around seeded anchors, and residents go on template spawn markers that must
 * connect to a walkable entrance route.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.animal.SettlementAnimalBehavior;
import com.vallerel.common.entity.animal.SettlementAnimalRole;
import com.vallerel.common.entity.hooligan.HooliganArchetype;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.hooligan.HooliganPopulationRules;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_1922;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2354;
import net.minecraft.class_2378;
import net.minecraft.class_2440;
import net.minecraft.class_2544;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_3730;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Lazily completes one-shot Hooligan village population.
 */
public final class HooliganVillagePopulation {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Population work runs only on server ticks divisible by this value, so each visible village
     * is retried at most once every 100 ticks.
     */
    private static final int CHECK_INTERVAL_TICKS = 100;
    /**
     * Passed to HooliganPopulationRules.planExact as the adult percentage, together with the count
     * of available generated beds.
     */
    private static final int HOOLIGAN_ADULT_PERCENT = 80;
    /**
     * Upper bound handed to ambientBirdCount. When the seeded count comes out as zero, tryPopulate
     * skips the crow stage entirely.
     */
    private static final int MAXIMUM_AMBIENT_CROWS = 6;
    /**
     * Radius in chunks around each player's chunk. A value of 1 scans a 3 by 3 block of chunks,
     * nine per player.
     */
    private static final int PLAYER_CHUNK_SCAN_RADIUS = 1;
    /**
     * Margin in blocks added on every side of each village piece's bounds when nearTemplate
     * rejects crow slots.
     */
    private static final int TEMPLATE_CLEARANCE = 4;
    /**
     * Block radius around a candidate column whose chunks must all be loaded. With 2, a column at
     * x 15 also needs chunk x 1, because 17 >> 4 is 1.
     */
    private static final int LOADED_AREA_RADIUS = 2;
    /**
     * XOR'd with the start key to seed crow anchor selection in preparePopulation, so each village
     * picks a repeatable anchor.
     */
    private static final long CROW_SALT = -4732044268327596948L;
    /**
     * XOR'd with the start key to seed both the crow count and the resident plan, so a village
     * gets the same numbers on every pass.
     */
    private static final long HOOLIGAN_SALT = -4563226453097033507L;

    /**
     * Marks which pieces count as the great hall when findGreatHallShelter looks for a sheltered
     * village center.
     */
    private static final class_2960 GREAT_HALL_TEMPLATE =
            class_2960.method_60654(HooliganVillageDefaults.GREAT_HALL.templateId());

    /**
     * Anchor-relative crow slots: a 9 by 9 grid stepping by 3 from -12 to 12 on each axis, sorted
     * nearest to the anchor first.
     */
    private static final List<LocalOffset> GROUP_SLOTS = createGroupSlots();
    /**
     * Every integer offset from -12 to 12 on both axes (625 entries), nearest first, probed inside
     * the great hall's bounds.
     */
    private static final List<LocalOffset> SHELTER_SLOTS = createShelterSlots();

    private HooliganVillagePopulation() {
    }

    /**
     * Synchronizes one-shot population with the live server tick.
     *
     * @param pServer active Minecraft server
     */
    public static void tick(MinecraftServer pServer) {
        // Cheap early exit on most ticks. For example, tick 250 leaves remainder 50 and returns
        // without any work.
        if (pServer.method_3780() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        // Each level is handled separately, because the structure registry, loaded chunks and
        // saved data all belong to one level.
        for (class_3218 level : pServer.method_3738()) {
            populateVisibleVillages(level);
        }
    }

    /**
     * Finds village starts in the loaded chunks near players and tries each one. Exits early when
     * the level has no Hooligan village registered or has no players.
     */
    private static void populateVisibleVillages(class_3218 pLevel) {
        class_2378<class_3195> structures = pLevel.method_30349().method_30530(class_7924.field_41246);
        Optional<class_3195> hooliganVillage = structures.method_17966(BDAWorldgenTypes.HOOLIGAN_VILLAGE_ID);
        if (hooliganVillage.isEmpty() || pLevel.method_18456().isEmpty()) {
            return;
        }
        // Looked up or created in the level's persistent state under a fixed key.
        // populateStructure uses the same key, so both entry points share one record.
        HooliganVillagePopulationData populationData =
                pLevel.method_17983().method_17924(
                        HooliganVillagePopulationData.FACTORY, "bda_hooligan_village_population");
        // Shared across all players for this pass, so neighbourhoods that overlap try each start
        // only once.
        Set<Long> checkedStarts = new HashSet<>();
        for (class_3222 player : pLevel.method_18456()) {
            class_1923 playerChunk = player.method_31476();
            for (int deltaX = -PLAYER_CHUNK_SCAN_RADIUS; deltaX <= PLAYER_CHUNK_SCAN_RADIUS; deltaX++) {
                for (int deltaZ = -PLAYER_CHUNK_SCAN_RADIUS; deltaZ <= PLAYER_CHUNK_SCAN_RADIUS; deltaZ++) {
                    // This lookup returns null for chunks that are not already loaded. Those
                    // chunks are skipped, never loaded here.
                    class_2818 chunk = pLevel.method_14178().method_21730(
                            playerChunk.field_9181 + deltaX, playerChunk.field_9180 + deltaZ);
                    if (chunk == null) {
                        continue;
                    }
                    visitReferencedStarts(pLevel, chunk, hooliganVillage.orElseThrow(),
                            populationData, checkedStarts);
                }
            }
        }
    }

    /**
     * Populates one known start right away, with a fresh de-duplication set and the same saved
     * record that the tick path uses. Its stages still wait on loaded chunks like any other pass.
     */
    static void populateStructure(class_3218 pLevel, class_3449 pStart) {
        HooliganVillagePopulationData populationData =
                pLevel.method_17983().method_17924(
                        HooliganVillagePopulationData.FACTORY, "bda_hooligan_village_population");
        tryPopulate(pLevel, pStart, populationData, new HashSet<>());
    }

    /**
     * A chunk can hold a village start itself, or only references to start chunks elsewhere. Both
     * are followed, so a player standing at the edge of a village still triggers it.
     */
    private static void visitReferencedStarts(class_3218 pLevel, class_2818 pChunk,
            class_3195 pHooliganVillage, HooliganVillagePopulationData pPopulationData,
            Set<Long> pCheckedStarts) {
        class_3449 directStart = pChunk.method_12181(pHooliganVillage);
        if (directStart != null) {
            tryPopulate(pLevel, directStart, pPopulationData, pCheckedStarts);
        }
        for (long reference : pChunk.method_12180(pHooliganVillage)) {
            // Each reference is a packed chunk position pointing at the chunk that holds the
            // start.
            class_1923 startChunk = new class_1923(reference);
            class_2818 loadedStartChunk = pLevel.method_14178().method_21730(
                    startChunk.field_9181, startChunk.field_9180);
            // If the start's own chunk is unloaded, that start is left for a later pass.
            if (loadedStartChunk == null) {
                continue;
            }
            class_3449 start = loadedStartChunk.method_12181(pHooliganVillage);
            if (start != null) {
                tryPopulate(pLevel, start, pPopulationData, pCheckedStarts);
            }
        }
    }

    /**
     * Runs every stage for one start in a fixed order. Each stage checks its saved flag first, so
     * finished stages are skipped and unfinished ones are retried on the next pass.
     */
    private static void tryPopulate(class_3218 pLevel, class_3449 pStart,
            HooliganVillagePopulationData pPopulationData, Set<Long> pCheckedStarts) {
        // Invalid starts and marine variants get no population from this path.
        if (!pStart.method_16657() || HooliganVillageStructure.isMarineStart(pStart)) {
            return;
        }
        // The start's packed chunk position. It keys every saved record and seeds the random
        // plans.
        long startKey = pStart.method_34000().method_8324();
        // add returns false for a start already seen, so a start reached through several chunks is
        // handled once per pass.
        if (!pCheckedStarts.add(startKey)) {
            return;
        }
        // Vegetation repair must finish before anything spawns. If any piece's late vegetation
        // area is not loaded, the whole method returns and tries again later, so no stage runs on
        // uncleared ground.
        if (!pPopulationData.containsEnvironmentRepair(startKey)) {
            List<HooliganVillagePiece> villagePieces = pStart.method_14963().stream()
                    .filter(HooliganVillagePiece.class::isInstance)
                    .map(HooliganVillagePiece.class::cast)
                    .toList();
            if (villagePieces.stream().anyMatch(piece -> !piece.lateVegetationAreaLoaded(pLevel))) {
                return;
            }
            // Clearing runs only once every piece is ready, and the mark keeps it from ever
            // repeating for this start.
            villagePieces.forEach(piece -> piece.clearLateVegetation(pLevel));
            pPopulationData.markEnvironmentRepaired(startKey);
        }
        // Recomputed on every pass rather than stored. It is either a sheltered spot in the great
        // hall or the surface at the start chunk's center.
        class_2338 villageCenter = villageCenter(pLevel, pStart);
        // Runs on every pass that gets past the repair stage, even when all later stages are
        // already complete.
        HooliganResidencyService.registerVillageAndMigrate(pLevel, pStart, villageCenter);
        // Tracks whether anything spawned or a stage was newly marked. It is used only to decide
        // whether to write the log line.
        boolean changed = false;
        // The livestock and sheep stages each reserve the slots the other has recorded, so they
        // never put animals on the same marker.
        if (!pPopulationData.containsBaseLivestock(startKey)) {
            PopulationProgress progress = spawnBaseLivestockInPens(
                    pLevel, pStart, villageCenter, pPopulationData, startKey);
            if (progress.complete()) {
                pPopulationData.markBaseLivestock(startKey);
            }
            // A partial pass that spawned some animals still counts as a change, even though the
            // stage stays open.
            changed |= progress.complete() || progress.spawned() > 0;
        }
        if (!pPopulationData.containsSheep(startKey)) {
            PopulationProgress progress = spawnSheepInPen(
                    pLevel, pStart, pPopulationData, startKey);
            if (progress.complete()) {
                pPopulationData.markSheep(startKey);
            }
            changed |= progress.complete() || progress.spawned() > 0;
        }
        // Seeded from the start key and the fixed salt, so the same village always asks for the
        // same number of crows.
        int ambientBirds = HooliganPopulationRules.ambientBirdCount(
                startKey ^ HOOLIGAN_SALT, MAXIMUM_AMBIENT_CROWS);
        // When the count is zero, no flag is ever written, and the cheap count is simply
        // recomputed on each pass.
        if (ambientBirds > 0 && !pPopulationData.containsAmbientBirds(startKey)) {
            PopulationProgress progress = spawnAmbientBirds(
                    pLevel, pStart, villageCenter, ambientBirds, pPopulationData, startKey);
            if (progress.complete()) {
                pPopulationData.markAmbientBirds(startKey);
            }
            changed |= progress.complete() || progress.spawned() > 0;
        }
        if (!pPopulationData.containsHooligans(startKey)) {
            // Only the Ready variant of the availability result proceeds. Any other variant leaves
            // the resident stage open for a later pass.
            HooliganResidencyService.GeneratedBedAvailability bedAvailability =
                    HooliganResidencyService.generatedBedAvailability(pLevel, pStart);
            if (bedAvailability instanceof HooliganResidencyService.GeneratedBedAvailability.Ready ready) {
                // With no free generated beds there is nothing to spawn, so the stage is closed at
                // once.
                if (ready.availableCount() == 0) {
                    pPopulationData.markHooligans(startKey);
                    changed = true;
                }
                // Seeded from the start key and sized to the number of available beds. It is built
                // even when that count is zero, but then it is not used.
                HooliganPopulationRules.Population residents = HooliganPopulationRules.planExact(
                        startKey ^ HOOLIGAN_SALT, ready.availableCount(), HOOLIGAN_ADULT_PERCENT);
                // The resident flag is set only when spawnHooligans reports that every planned
                // archetype spawned. Residents keep no per-slot record the way animals do.
                if (ready.availableCount() > 0
                        && spawnHooligans(pLevel, pStart, residents, villageCenter, startKey)) {
                    pPopulationData.markHooligans(startKey);
                    changed = true;
                }
            }
        }
        // Logged only when this pass spawned something or closed a stage.
        if (changed) {
            LOGGER.info("Completed pending one-shot populations for Hooligan village [{}, {}] in {}",
                    pStart.method_34000().field_9181,
                    pStart.method_34000().field_9180,
                    pLevel.method_27983().method_29177());
        }
    }

    /**
     * A single crow group whose count is the number of birds still missing, salted with CROW_SALT
     * for anchor choice.
     */
    private static List<GroupDefinition> ambientBirdDefinitions(int pTotal) {
        return List.of(new GroupDefinition(BDAEntities.CROW.get(), pTotal,
                CROW_SALT, SettlementAnimalRole.CROW));
    }

    /**
     * Crows progress slot by slot. Each spawned bird records its packed position, so a later pass
     * spawns only the remainder. For example, a total of 5 with 3 recorded asks preparePopulation
     * for 2 more, kept away from the 3 recorded positions.
     */
    private static PopulationProgress spawnAmbientBirds(class_3218 pLevel, class_3449 pStart,
            class_2338 pVillageCenter, int pTotal, HooliganVillagePopulationData pPopulationData,
            long pStartKey) {
        Set<Long> completedBirds = pPopulationData.ambientBirdSlots(pStartKey);
        if (completedBirds.size() >= pTotal) {
            return PopulationProgress.COMPLETE;
        }
        // Empty when no anchor can supply the full remaining count. Nothing is spawned in that
        // case.
        Optional<List<PreparedGroup>> population = preparePopulation(pLevel, pStart,
                ambientBirdDefinitions(pTotal - completedBirds.size()),
                unpackPositions(completedBirds));
        if (population.isEmpty()) {
            return PopulationProgress.PENDING;
        }
        int spawned = spawnPopulationAndRecord(pLevel, population.orElseThrow(), pVillageCenter,
                (group, position) -> pPopulationData.markAmbientBirdSlot(
                        pStartKey, position.method_10063()));
        // Completion is rechecked from the saved slots after spawning, because some mobs may have
        // failed to spawn.
        return new PopulationProgress(
                pPopulationData.ambientBirdSlots(pStartKey).size() >= pTotal, spawned);
    }

    /**
     * Places yaks and chickens on verified pen interior markers as penPopulationPlan dictates.
     * Returns pending until at least one pen verifies, or while no usable marker is found.
     */
    static PopulationProgress spawnBaseLivestockInPens(class_3218 pLevel, class_3449 pStart,
            class_2338 pVillageCenter, HooliganVillagePopulationData pPopulationData,
            long pStartKey) {
        List<VerifiedPen> pens = verifiedPens(pLevel, pStart);
        PenPopulationPlan plan = penPopulationPlan(pens.size());
        if (!plan.available()) {
            return PopulationProgress.PENDING;
        }
        Set<Long> completedYaks = pPopulationData.baseYakSlots(pStartKey);
        Set<Long> completedChickens = pPopulationData.baseChickenSlots(pStartKey);
        // Finished only when both recorded slot sets have reached their planned counts.
        if (completedYaks.size() >= plan.yakCount()
                && completedChickens.size() >= plan.chickenCount()) {
            return PopulationProgress.COMPLETE;
        }
        // Every position already used by a yak, chicken or sheep is reserved, so new animals never
        // share a marker with recorded ones.
        Set<class_2338> reserved = unpackPositions(completedYaks);
        reserved.addAll(unpackPositions(completedChickens));
        reserved.addAll(unpackPositions(pPopulationData.sheepSlots(pStartKey)));
        // Math.max keeps the requested count at zero or above if more slots are recorded than
        // planned.
        List<class_2338> yaks = preparePenPositions(pLevel, pens.get(plan.yakPen()),
                BDAEntities.YAK.get(), Math.max(0, plan.yakCount() - completedYaks.size()), 0, reserved);
        // Yak picks are reserved before chickens are chosen, so one pen can hold both without
        // overlap.
        reserved.addAll(yaks);
        // When both groups share a pen, the chicken scan starts after the yak count. With one pen,
        // yaks scan from marker 0 and chickens from marker 1.
        List<class_2338> chickens = preparePenPositions(pLevel, pens.get(plan.chickenPen()),
                BDAEntities.CHICKEN.get(), Math.max(0, plan.chickenCount() - completedChickens.size()),
                plan.yakPen() == plan.chickenPen() ? plan.yakCount() : 0, reserved);
        List<PreparedGroup> groups = new java.util.ArrayList<>();
        if (!yaks.isEmpty()) {
            groups.add(new PreparedGroup(BDAEntities.YAK.get(), yaks, SettlementAnimalRole.NONE));
        }
        if (!chickens.isEmpty()) {
            groups.add(new PreparedGroup(BDAEntities.CHICKEN.get(), chickens, SettlementAnimalRole.NONE));
        }
        // No marker passed the checks this pass, so the stage retries later.
        if (groups.isEmpty()) {
            return PopulationProgress.PENDING;
        }
        // Records each spawned animal under its own type's slot set. The type is matched by
        // comparing entity type references.
        int spawned = spawnPopulationAndRecord(pLevel, groups, pVillageCenter, (group, position) -> {
            if (group.type() == BDAEntities.YAK.get()) {
                pPopulationData.markBaseYakSlot(pStartKey, position.method_10063());
            } else if (group.type() == BDAEntities.CHICKEN.get()) {
                pPopulationData.markBaseChickenSlot(pStartKey, position.method_10063());
            }
        });
        // Completion needs both counts met. For example, the one-pen plan needs 1 yak slot and 2
        // chicken slots recorded.
        boolean complete = pPopulationData.baseYakSlots(pStartKey).size() >= plan.yakCount()
                && pPopulationData.baseChickenSlots(pStartKey).size() >= plan.chickenCount();
        return new PopulationProgress(complete, spawned);
    }

    /**
     * Puts up to three sheep-role animals into the plan's sheep pen. Each position independently
     * gets either BDAEntities.SHEEP or class_1299.field_6115, chosen by a random boolean from the
     * level's random source.
     */
    static PopulationProgress spawnSheepInPen(class_3218 pLevel, class_3449 pStart,
            HooliganVillagePopulationData pPopulationData, long pStartKey) {
        List<VerifiedPen> pens = verifiedPens(pLevel, pStart);
        PenPopulationPlan plan = penPopulationPlan(pens.size());
        if (!plan.available()) {
            return PopulationProgress.PENDING;
        }
        Set<Long> completedSheep = pPopulationData.sheepSlots(pStartKey);
        if (completedSheep.size() >= plan.sheepCount()) {
            return PopulationProgress.COMPLETE;
        }
        // With a single pen, every animal shares it, so the sheep scan starts after the yak and
        // chicken markers: 1 + 2 gives an offset of 3. With several pens, the sheep pen is scanned
        // from marker 0.
        int slotOffset = pens.size() == 1 ? plan.yakCount() + plan.chickenCount() : 0;
        Set<class_2338> reserved = unpackPositions(completedSheep);
        reserved.addAll(unpackPositions(pPopulationData.baseYakSlots(pStartKey)));
        reserved.addAll(unpackPositions(pPopulationData.baseChickenSlots(pStartKey)));
        List<class_2338> sheep = preparePenPositions(pLevel, pens.get(plan.sheepPen()), BDAEntities.SHEEP.get(),
                Math.max(0, plan.sheepCount() - completedSheep.size()), slotOffset, reserved);
        if (sheep.isEmpty()) {
            return PopulationProgress.PENDING;
        }
        // Each sheep becomes its own one-position group, so the type draw is made per animal and
        // no spawn group data carries over between them.
        List<PreparedGroup> sheepGroups = sheep.stream()
                .map(position -> new PreparedGroup(pLevel.field_9229.method_43056()
                        ? BDAEntities.SHEEP.get() : class_1299.field_6115,
                        List.of(position), SettlementAnimalRole.SHEEP)).toList();
        // Sheep get the mean of their own positions as their settlement center, not the village
        // center.
        int spawned = spawnPopulationAndRecord(pLevel, sheepGroups, groupCenter(sheep),
                (group, position) -> pPopulationData.markSheepSlot(pStartKey, position.method_10063()));
        return new PopulationProgress(
                pPopulationData.sheepSlots(pStartKey).size() >= plan.sheepCount(), spawned);
    }

    /**
     * Expands packed long positions into block positions. The result is a fresh mutable set, so
     * callers can add more reservations to it.
     */
    private static Set<class_2338> unpackPositions(Set<Long> pPositions) {
        Set<class_2338> positions = new HashSet<>();
        pPositions.stream().map(class_2338::method_10092).forEach(positions::add);
        return positions;
    }

    /**
     * Fixed counts by pen count. One pen holds 1 yak, 2 chickens and 3 sheep, all in pen 0. With
     * two or more pens, 2 yaks go in pen 0, 3 chickens in pen 1, and 3 sheep in pen min(2, n - 1):
     * pen 1 when there are two pens, pen 2 when there are three or more. Zero or fewer pens gives
     * EMPTY.
     */
    static PenPopulationPlan penPopulationPlan(int pPenCount) {
        if (pPenCount <= 0) {
            return PenPopulationPlan.EMPTY;
        }
        if (pPenCount == 1) {
            return new PenPopulationPlan(0, 1, 0, 2, 0, 3);
        }
        return new PenPopulationPlan(0, 2, 1, 3, Math.min(2, pPenCount - 1), 3);
    }

    /**
     * Collects every marker set of animal-pen pieces and keeps those that pass isVerifiedPen.
     * Sorting by packed gate position keeps the plan's pen indices stable between passes whatever
     * order the pieces come in.
     */
    private static List<VerifiedPen> verifiedPens(class_3218 pLevel, class_3449 pStart) {
        return pStart.method_14963().stream()
                .filter(HooliganVillagePiece.class::isInstance)
                .map(HooliganVillagePiece.class::cast)
                .filter(HooliganVillagePiece::isAnimalPen)
                .flatMap(piece -> piece.penMarkers().stream()
                        .map(markers -> new VerifiedPen(piece, markers)))
                .filter(pen -> isVerifiedPen(pLevel, pen))
                .sorted(Comparator.comparingLong(pen -> pen.markers().gate().method_10063()))
                .toList();
    }

    /**
     * A pen is usable only when it has at least 6 interior spawns and 12 boundary positions, a
     * loaded gate marker holding a class_2349 block whose field_11026 property is false, and every
     * boundary position loaded and still a boundary block.
     */
    private static boolean isVerifiedPen(class_3218 pLevel, VerifiedPen pPen) {
        VillageTemplateMetadata.WorldPenMarkers markers = pPen.markers();
        if (markers.interiorSpawns().size() < 6 || markers.boundary().size() < 12
                || !loadedAt(pLevel, markers.gate())) {
            return false;
        }
        class_2680 gate = pLevel.method_8320(markers.gate());
        if (!(gate.method_26204() instanceof class_2349) || gate.method_11654(class_2349.field_11026)) {
            return false;
        }
        // allMatch fails on the first unloaded or replaced boundary block. For example, one broken
        // boundary block keeps the whole pen unverified.
        return markers.boundary().stream().allMatch(position -> loadedAt(pLevel, position)
                && isPenBoundary(pLevel.method_8320(position)));
    }

    /**
     * A block counts as boundary when it is an instance of any of three block classes, or when it
     * is in the class_3481.field_15475 tag.
     */
    private static boolean isPenBoundary(class_2680 pState) {
        return pState.method_26204() instanceof class_2354
                || pState.method_26204() instanceof class_2349
                || pState.method_26204() instanceof class_2544
                || pState.method_26164(class_3481.field_15475);
    }

    /**
     * Walks the interior markers starting at pSlotOffset and wrapping around, taking unreserved
     * positions that pass isExactPenPosition until pCount is reached. It may return fewer than
     * pCount. For example, 8 markers with offset 3 visit 3 to 7, then 0 to 2.
     */
    private static List<class_2338> preparePenPositions(class_3218 pLevel, VerifiedPen pPen,
            class_1299<? extends class_1308> pType, int pCount, int pSlotOffset, Set<class_2338> pReserved) {
        if (pCount <= 0) {
            return List.of();
        }
        List<class_2338> markers = pPen.markers().interiorSpawns();
        List<class_2338> selected = new java.util.ArrayList<>(pCount);
        for (int index = 0; index < markers.size(); index++) {
            // floorMod wraps the index, so an offset past the marker count also wraps. For
            // example, offset 10 with 8 markers starts at marker 2.
            class_2338 position = markers.get(Math.floorMod(index + pSlotOffset, markers.size()));
            if (!pReserved.contains(position) && isExactPenPosition(pLevel, pPen, pType, position)) {
                selected.add(position);
                if (selected.size() == pCount) {
                    break;
                }
            }
        }
        return List.copyOf(selected);
    }

    /**
     * The position must be one of the pen's interior markers, lie strictly inside the piece's
     * template bounds on X and Z, and be loaded. Marker positions on the bounds edge are rejected.
     */
    private static boolean isExactPenPosition(class_3218 pLevel, VerifiedPen pPen,
            class_1299<? extends class_1308> pType, class_2338 pPosition) {
        class_3341 bounds = pPen.piece().templateBounds();
        if (!pPen.markers().interiorSpawns().contains(pPosition)
                || pPosition.method_10263() <= bounds.method_35415() || pPosition.method_10263() >= bounds.method_35418()
                || pPosition.method_10260() <= bounds.method_35417() || pPosition.method_10260() >= bounds.method_35420()
                || !loadedAt(pLevel, pPosition)) {
            return false;
        }
        // The ground below must hold no fluid, pass the upward-face check and not be a boundary
        // block. The spawn block and the block above must be fluid-free with empty collision
        // shapes, and the type's box at the block center must pass the level's method_18026 check.
        class_2338 groundPosition = pPosition.method_10074();
        class_2680 ground = pLevel.method_8320(groundPosition);
        return ground.method_26227().method_15769()
                && ground.method_26206(pLevel, groundPosition, class_2350.field_11036)
                && !isPenBoundary(ground)
                && pLevel.method_8316(pPosition).method_15769()
                && pLevel.method_8316(pPosition.method_10084()).method_15769()
                && pLevel.method_8320(pPosition).method_26220(pLevel, pPosition).method_1110()
                && pLevel.method_8320(pPosition.method_10084())
                        .method_26220(pLevel, pPosition.method_10084()).method_1110()
                && pLevel.method_18026(pType.method_58629(
                        pPosition.method_10263() + 0.5D, pPosition.method_10264(), pPosition.method_10260() + 0.5D));
    }

    /**
     * Counts a position as loaded only when its chunk is already loaded. It never loads chunks.
     */
    private static boolean loadedAt(class_3218 pLevel, class_2338 pPosition) {
        class_1923 chunk = new class_1923(pPosition);
        return pLevel.method_14178().method_21730(chunk.field_9181, chunk.field_9180) != null;
    }

    /**
     * For each planned archetype, creates a resident, binds it to the village, claims a generated
     * bed, chooses a safe spawn marker near the bed's authored spawn, and adds it to the level.
     * Returns true only when every archetype spawned.
     */
    static boolean spawnHooligans(class_3218 pLevel, class_3449 pStart,
            HooliganPopulationRules.Population pPopulation, class_2338 pVillageCenter,
            long pSettlementKey) {
        List<ResidentSpawnCandidate> spawnCandidates = residentSpawnCandidates(pStart);
        Set<class_2338> reservedSpawns = new HashSet<>();
        int spawned = 0;
        for (HooliganArchetype archetype : pPopulation.archetypes()) {
            class_1299<? extends HooliganEntity> type = hooliganType(archetype);
            HooliganEntity resident = type.method_5883(pLevel);
            // Creation can return null. That archetype then counts as not spawned, so the method
            // returns false.
            if (resident == null) {
                continue;
            }
            resident.method_5971();
            resident.assignVillage(pVillageCenter, pSettlementKey);
            // The claim must yield a bed and no rest slot. Otherwise the created entity is removed
            // without ever being added to the level.
            Optional<HooliganResidencyData.Assignment> assignment =
                    HooliganResidencyService.assignGeneratedBed(resident);
            if (assignment.isEmpty()
                    || assignment.orElseThrow().bed().isEmpty()
                    || assignment.orElseThrow().restSlot().isPresent()) {
                resident.method_31472();
                continue;
            }
            class_2338 authoredSpawn = assignment.orElseThrow().spawnPosition();
            // select chooses among the candidates from the authored spawn, using each candidate's
            // ground level. The filter excludes markers already taken in this call and markers
            // that fail the safety checks.
            Optional<ResidentSpawnCandidate> selected = HooliganVillageSpawnSafety.select(
                    authoredSpawn, spawnCandidates, ResidentSpawnCandidate::position,
                    pCandidate -> pCandidate.markers().groundLevel(),
                    pCandidate -> !reservedSpawns.contains(pCandidate.position())
                            && isSafeResidentCandidate(pLevel, pStart, type, pCandidate));
            if (selected.isEmpty()) {
                // The bed is released before the entity is removed, so a later pass can assign it
                // again.
                HooliganResidencyService.release(resident);
                resident.method_31472();
                continue;
            }
            class_2338 spawn = selected.orElseThrow().position();
            // Reserved so that two residents spawned in one call never share a marker.
            reservedSpawns.add(spawn);
            // Placed at the block center with a random yaw from 0 to 360 degrees and zero pitch.
            resident.method_5808(spawn.method_10263() + 0.5D, spawn.method_10264(), spawn.method_10260() + 0.5D,
                    pLevel.field_9229.method_43057() * 360.0F, 0.0F);
            resident.method_5943(
                    pLevel, pLevel.method_8404(spawn), class_3730.field_16474, null);
            // If adding to the level fails, the bed is released and the entity removed, just as
            // when no spawn was found.
            if (pLevel.method_8649(resident)) {
                spawned++;
            } else {
                HooliganResidencyService.release(resident);
                resident.method_31472();
            }
        }
        return spawned == pPopulation.archetypes().size();
    }

    /**
     * Gathers the resident spawn markers of residence pieces that have markers. Removing duplicate
     * records and sorting by packed position gives the same candidate order on every pass.
     */
    private static List<ResidentSpawnCandidate> residentSpawnCandidates(class_3449 pStart) {
        List<ResidentSpawnCandidate> candidates = new java.util.ArrayList<>();
        for (var piece : pStart.method_14963()) {
            if (piece instanceof HooliganVillagePiece villagePiece && villagePiece.isResidence()) {
                villagePiece.markers().ifPresent(markers -> markers.residentSpawns()
                        .forEach(position -> candidates.add(
                                new ResidentSpawnCandidate(villagePiece, markers, position))));
            }
        }
        // distinct compares whole records, so one position listed by two different pieces stays
        // twice.
        return candidates.stream().distinct()
                .sorted(Comparator.comparingLong(pCandidate -> pCandidate.position().method_10063()))
                .toList();
    }

    /**
     * The marker must sit at ground level or one below, be among its owner's resident spawns, be a
     * clear step with entity clearance, lie outside every other piece's bounds, and connect to a
     * valid entrance route.
     */
    private static boolean isSafeResidentCandidate(class_3218 pLevel, class_3449 pStart,
            class_1299<? extends HooliganEntity> pType, ResidentSpawnCandidate pCandidate) {
        class_2338 position = pCandidate.position();
        VillageTemplateMetadata.WorldMarkers markers = pCandidate.markers();
        // For example, ground level 64 accepts Y 63 and Y 64 and rejects anything else.
        if (position.method_10264() < markers.groundLevel() - 1
                || position.method_10264() > markers.groundLevel()
                || !markers.residentSpawns().contains(position)
                || !safeResidentGroundStep(pLevel, pType, position, false, true)
                || intersectsUnrelatedTemplate(pStart, pCandidate)) {
            return false;
        }
        // The route must be non-empty and end at the road anchor. Each step must be walkable;
        // supported connectors are allowed and entity clearance is not required.
        List<class_2338> route = markers.entranceRoute();
        if (route.isEmpty() || !route.getLast().equals(markers.roadAnchor())
                || route.stream().anyMatch(pStep -> !safeResidentGroundStep(
                        pLevel, pType, pStep, true, false))) {
            return false;
        }
        // Consecutive route steps must be exactly one block apart horizontally and pass
        // residentStepConnects. Diagonal or skipped steps fail.
        for (int index = 1; index < route.size(); index++) {
            class_2338 previous = route.get(index - 1);
            class_2338 current = route.get(index);
            if (!residentStepConnects(pLevel, previous, current)
                    || Math.abs(previous.method_10263() - current.method_10263())
                            + Math.abs(previous.method_10260() - current.method_10260()) != 1) {
                return false;
            }
        }
        // Last, a bounded search must walk from the spawn to any block of the route.
        return reachesEntranceRoute(pLevel, pType, position, route);
    }

    /**
     * Two steps join when their Y values differ by at most 1, both ground blocks have collision
     * shapes, and their shape tops are within 1.0625. For example, tops of 64.0 and 64.5 join, but
     * 64.0 and 65.5 do not.
     */
    private static boolean residentStepConnects(
            class_3218 pLevel, class_2338 pPrevious, class_2338 pCurrent) {
        if (Math.abs(pPrevious.method_10264() - pCurrent.method_10264()) > 1) {
            return false;
        }
        class_2338 previousGround = pPrevious.method_10074();
        class_2338 currentGround = pCurrent.method_10074();
        class_265 first = pLevel.method_8320(previousGround)
                .method_26220(pLevel, previousGround);
        class_265 second = pLevel.method_8320(currentGround)
                .method_26220(pLevel, currentGround);
        if (first.method_1110() || second.method_1110()) {
            return false;
        }
        double firstTop = previousGround.method_10264() + first.method_1105(class_2350.class_2351.field_11052);
        double secondTop = currentGround.method_10264() + second.method_1105(class_2350.class_2351.field_11052);
        return Math.abs(firstTop - secondTop) <= 1.0625D;
    }

    /**
     * True when the position falls inside the inclusive template bounds of any other village
     * piece. The candidate's own piece is skipped by identity.
     */
    private static boolean intersectsUnrelatedTemplate(
            class_3449 pStart, ResidentSpawnCandidate pCandidate) {
        class_2338 position = pCandidate.position();
        for (var piece : pStart.method_14963()) {
            if (piece instanceof HooliganVillagePiece villagePiece
                    && villagePiece != pCandidate.owner()) {
                class_3341 bounds = villagePiece.templateBounds();
                if (position.method_10263() >= bounds.method_35415() && position.method_10263() <= bounds.method_35418()
                        && position.method_10260() >= bounds.method_35417()
                        && position.method_10260() <= bounds.method_35420()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Breadth-first search from the spawn over horizontal neighbours. It stays within 1 block of
     * the start's Y and 12 blocks horizontally, and succeeds on reaching any route block.
     */
    private static boolean reachesEntranceRoute(class_3218 pLevel,
            class_1299<? extends HooliganEntity> pType, class_2338 pStart, List<class_2338> pRoute) {
        Set<class_2338> targets = Set.copyOf(pRoute);
        if (targets.contains(pStart)) {
            return true;
        }
        java.util.ArrayDeque<class_2338> pending = new java.util.ArrayDeque<>();
        Set<class_2338> visited = new HashSet<>();
        pending.add(pStart);
        visited.add(pStart);
        // The loop stops once more than 512 positions are visited. One expansion can overshoot
        // that slightly before the check runs again.
        while (!pending.isEmpty() && visited.size() <= 512) {
            class_2338 current = pending.removeFirst();
            for (class_2350 direction : class_2350.class_2353.field_11062) {
                // For each direction, the same level is tried first, then one down, then one up.
                for (int rise : new int[] {0, -1, 1}) {
                    class_2338 adjacent = current.method_10093(direction).method_10069(0, rise, 0);
                    // The limit 12L * 12L is 144, so an offset of (8, 9), which gives 145, is out
                    // of range.
                    if (Math.abs(adjacent.method_10264() - pStart.method_10264()) <= 1
                            && horizontalDistanceSquared(adjacent, pStart) <= 12L * 12L
                            && !visited.contains(adjacent)
                            && safeResidentGroundStep(pLevel, pType, adjacent, true, false)
                            && residentStepConnects(pLevel, current, adjacent)) {
                        visited.add(adjacent);
                        if (targets.contains(adjacent)) {
                            return true;
                        }
                        pending.addLast(adjacent);
                    }
                }
            }
        }
        return false;
    }

    /**
     * The position must be loaded, pass method_8621's containment test, have no fluid in it or
     * above it, and have empty collision shapes in both blocks. Entity box clearance is required
     * only when asked.
     */
    private static boolean safeResidentGroundStep(
            class_3218 pLevel, class_1299<? extends HooliganEntity> pType, class_2338 pPosition,
            boolean pAllowSupportedConnector, boolean pRequireEntityClearance) {
        if (!loadedAt(pLevel, pPosition)
                || !pLevel.method_8621().method_11952(pPosition)
                || !pLevel.method_8316(pPosition).method_15769()
                || !pLevel.method_8316(pPosition.method_10084()).method_15769()
                || !pLevel.method_8320(pPosition).method_26220(pLevel, pPosition).method_1110()
                || !pLevel.method_8320(pPosition.method_10084())
                        .method_26220(pLevel, pPosition.method_10084()).method_1110()
                || (pRequireEntityClearance && !pLevel.method_18026(pType.method_58629(
                        pPosition.method_10263() + 0.5D, pPosition.method_10264(), pPosition.method_10260() + 0.5D)))) {
            return false;
        }
        // The ground must be dry, outside both tags tested here, and not a boundary block.
        class_2338 groundPosition = pPosition.method_10074();
        class_2680 ground = pLevel.method_8320(groundPosition);
        if (!ground.method_26227().method_15769() || ground.method_26164(class_3481.field_15503)
                || ground.method_26164(class_3481.field_39030) || isPenBoundary(ground)) {
            return false;
        }
        if (hasWalkableResidentSurface(ground, pLevel, groundPosition)) {
            return true;
        }
        // A class_2440 ground block that lacks a walkable surface can still pass as a connector
        // when allowed, provided the block beneath it is dry and passes the upward-face check.
        if (pAllowSupportedConnector && ground.method_26204() instanceof class_2440) {
            class_2338 supportPosition = groundPosition.method_10074();
            class_2680 support = pLevel.method_8320(supportPosition);
            return support.method_26227().method_15769()
                    && support.method_26206(pLevel, supportPosition, class_2350.field_11036);
        }
        return false;
    }

    /**
     * Ground is walkable when it is not a class_2440 block and has a non-empty collision shape. It
     * is package visible and takes the class_1922 view rather than the server level.
     */
    static boolean hasWalkableResidentSurface(
            class_2680 pGround, class_1922 pLevel, class_2338 pGroundPosition) {
        return !(pGround.method_26204() instanceof class_2440)
                && !pGround.method_26220(pLevel, pGroundPosition).method_1110();
    }

    /**
     * Long arithmetic keeps the squares from overflowing int for coordinates that are far apart.
     */
    private static long horizontalDistanceSquared(class_2338 pLeft, class_2338 pRight) {
        long x = (long) pLeft.method_10263() - pRight.method_10263();
        long z = (long) pLeft.method_10260() - pRight.method_10260();
        return x * x + z * z;
    }

    /**
     * Each archetype constant maps to its own registered Hooligan entity type.
     */
    private static class_1299<? extends HooliganEntity> hooliganType(HooliganArchetype pArchetype) {
        return switch (pArchetype) {
            case ADULT_MALE -> BDAEntities.HOOLIGAN_ADULT_MALE.get();
            case ADULT_FEMALE -> BDAEntities.HOOLIGAN_ADULT_FEMALE.get();
            case CHILD_MALE -> BDAEntities.HOOLIGAN_CHILD_MALE.get();
            case CHILD_FEMALE -> BDAEntities.HOOLIGAN_CHILD_FEMALE.get();
        };
    }

    /**
     * For each definition, picks the first anchor that firstAvailable accepts, seeded with the
     * start key XOR the definition's salt and given the anchors already chosen. An anchor is
     * accepted when prepareGroupPositions finds the full count. If any definition fails, the whole
     * result is empty, so nothing spawns partially.
     */
    private static Optional<List<PreparedGroup>> preparePopulation(class_3218 pLevel,
            class_3449 pStart, List<GroupDefinition> pDefinitions,
            Set<class_2338> pPreviouslyCommittedPositions) {
        List<HooliganVillagePopulationPlan.Anchor> selectedAnchors =
                new java.util.ArrayList<>();
        List<class_2338> reservedPositions = new java.util.ArrayList<>(pPreviouslyCommittedPositions);
        List<PreparedGroup> groups = new java.util.ArrayList<>();
        long startKey = pStart.method_34000().method_8324();
        int centerX = pStart.method_34000().method_33940();
        int centerZ = pStart.method_34000().method_33942();
        for (GroupDefinition definition : pDefinitions) {
            // Positions found during the acceptance test are kept per anchor, so the chosen
            // anchor's positions are reused rather than searched again.
            Map<HooliganVillagePopulationPlan.Anchor, List<class_2338>> preparedPositions = new HashMap<>();
            Optional<HooliganVillagePopulationPlan.Anchor> selected =
                    HooliganVillagePopulationPlan.firstAvailable(
                            startKey ^ definition.salt(), selectedAnchors, candidateAnchor -> {
                                Optional<List<class_2338>> candidatePositions =
                                        prepareGroupPositions(pLevel, pStart, definition.type(),
                                                definition.count(), centerX + candidateAnchor.x(),
                                                centerZ + candidateAnchor.z(), reservedPositions);
                                candidatePositions.ifPresent(
                                        foundPositions -> preparedPositions.put(candidateAnchor, foundPositions));
                                return candidatePositions.isPresent();
                            });
            if (selected.isEmpty()) {
                return Optional.empty();
            }
            HooliganVillagePopulationPlan.Anchor anchor = selected.orElseThrow();
            List<class_2338> positions = preparedPositions.get(anchor);
            selectedAnchors.add(anchor);
            // Later groups keep their distance from this group's positions.
            reservedPositions.addAll(positions);
            groups.add(new PreparedGroup(
                    definition.type(), positions, definition.settlementRole()));
        }
        return Optional.of(List.copyOf(groups));
    }

    /**
     * Scans GROUP_SLOTS nearest first around the anchor. It skips slots near a template, slots
     * with unloaded surroundings and slots close to reserved positions, and succeeds only when
     * pCount is reached. Slots sit 3 apart, so positions within one group are never closer than 3
     * blocks on an axis.
     */
    private static Optional<List<class_2338>> prepareGroupPositions(class_3218 pLevel, class_3449 pStart,
            class_1299<? extends class_1308> pType, int pCount, int pAnchorX, int pAnchorZ,
            List<class_2338> pReservedPositions) {
        List<class_2338> positions = new java.util.ArrayList<>(pCount);
        for (LocalOffset offset : GROUP_SLOTS) {
            int x = pAnchorX + offset.x();
            int z = pAnchorZ + offset.z();
            if (nearTemplate(pStart, x, z) || !areaLoaded(pLevel, x, z) || tooCloseToReserved(x, z, pReservedPositions)) {
                continue;
            }
            class_2338 position = safeSurfacePosition(pLevel, pType, x, z);
            if (position == null) {
                continue;
            }
            positions.add(position);
            if (positions.size() == pCount) {
                return Optional.of(List.copyOf(positions));
            }
        }
        return Optional.empty();
    }

    /**
     * A squared distance under 4 means too close. For example, dx 1 and dz 1 give 2, which is
     * rejected, while dx 2 and dz 0 give 4, which is allowed.
     */
    private static boolean tooCloseToReserved(int pX, int pZ, List<class_2338> pReservedPositions) {
        return pReservedPositions.stream().anyMatch(
                pExisting -> {
                    long deltaX = (long) pX - pExisting.method_10263();
                    long deltaZ = (long) pZ - pExisting.method_10260();
                    return deltaX * deltaX + deltaZ * deltaZ < 4L;
                });
    }

    /**
     * Checks against every village piece's bounds widened by TEMPLATE_CLEARANCE, inclusive on both
     * ends. For example, a bounds maximum X of 100 rejects every X up to 104.
     */
    private static boolean nearTemplate(class_3449 pStart, int pX, int pZ) {
        for (var piece : pStart.method_14963()) {
            if (!(piece instanceof HooliganVillagePiece)) {
                continue;
            }
            class_3341 bounds = piece.method_14935();
            if (pX >= bounds.method_35415() - TEMPLATE_CLEARANCE
                    && pX <= bounds.method_35418() + TEMPLATE_CLEARANCE
                    && pZ >= bounds.method_35417() - TEMPLATE_CLEARANCE
                    && pZ <= bounds.method_35420() + TEMPLATE_CLEARANCE) {
                return true;
            }
        }
        return false;
    }

    private static boolean areaLoaded(class_3218 pLevel, int pX, int pZ) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives,
        // so x -1 maps to chunk -1. For example, x 30 with radius 2 gives 28 >> 4 = 1 and 32 >> 4
        // = 2, so chunks 1 and 2 must both be loaded.
        int minChunkX = (pX - LOADED_AREA_RADIUS) >> 4;
        int maxChunkX = (pX + LOADED_AREA_RADIUS) >> 4;
        int minChunkZ = (pZ - LOADED_AREA_RADIUS) >> 4;
        int maxChunkZ = (pZ + LOADED_AREA_RADIUS) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (pLevel.method_14178().method_21730(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes the heightmap top of the column and rejects it when it is at or below method_31607, or
     * within 2 blocks of method_31600, or when it fails method_8621's containment test. Returns
     * null on any failure.
     */
    @Nullable
    private static class_2338 safeSurfacePosition(class_3218 pLevel, class_1299<? extends class_1308> pType,
            int pX, int pZ) {
        int y = pLevel.method_8624(class_2902.class_2903.field_13203, pX, pZ);
        class_2338 position = new class_2338(pX, y, pZ);
        if (y <= pLevel.method_31607() || y + 2 >= pLevel.method_31600()
                || !pLevel.method_8621().method_11952(position)) {
            return null;
        }
        class_2338 below = position.method_10074();
        class_2680 ground = pLevel.method_8320(below);
        // The ground must be dry with a non-empty collision shape, the spawn block and the one
        // above must be fluid-free, and the type's box must pass method_18026.
        if (!ground.method_26227().method_15769()
                || ground.method_26220(pLevel, below).method_1110()
                || !pLevel.method_8316(position).method_15769()
                || !pLevel.method_8316(position.method_10084()).method_15769()
                || !pLevel.method_18026(pType.method_58629(pX + 0.5D, y, pZ + 0.5D))) {
            return null;
        }
        return position;
    }

    /**
     * Creates each mob, places it at the block center with a random yaw, initializes it, binds it
     * to the center and settlement role when a center is given, and adds it to the level. Returns
     * the number that were added successfully.
     */
    private static int spawnPopulationAndRecord(class_3218 pLevel, List<PreparedGroup> pPopulation,
            @Nullable class_2338 pVillageCenter, java.util.function.BiConsumer<PreparedGroup, class_2338> pOnSpawn) {
        int spawned = 0;
        for (PreparedGroup group : pPopulation) {
            // Reset per group, so initialization data is chained only between members of the same
            // group.
            class_1315 spawnGroupData = null;
            for (class_2338 position : group.positions()) {
                class_1308 mob = group.type().method_5883(pLevel);
                // A null creation is skipped without calling the callback, which leaves that slot
                // unrecorded for a later pass.
                if (mob == null) {
                    continue;
                }
                mob.method_5971();
                mob.method_5808(position.method_10263() + 0.5D, position.method_10264(), position.method_10260() + 0.5D,
                        pLevel.field_9229.method_43057() * 360.0F, 0.0F);
                spawnGroupData = mob.method_5943(pLevel,
                        pLevel.method_8404(position), class_3730.field_16474, spawnGroupData);
                if (mob instanceof HooliganEntity hooligan && pVillageCenter != null) {
                    hooligan.assignVillage(pVillageCenter);
                }
                if (pVillageCenter != null) {
                    SettlementAnimalBehavior.assign(
                            mob, pVillageCenter, group.settlementRole());
                }
                if (pLevel.method_8649(mob)) {
                    spawned++;
                    // Recording happens only after a successful add, so the saved slots match the
                    // mobs actually added.
                    pOnSpawn.accept(group, position);
                } else {
                    mob.method_31472();
                }
            }
        }
        return spawned;
    }

    /**
     * Prefers a sheltered spot in the great hall. Otherwise it uses the heightmap surface at the
     * center column of the start chunk.
     */
    private static class_2338 villageCenter(class_3218 pLevel, class_3449 pStart) {
        int centerX = pStart.method_34000().method_33940();
        int centerZ = pStart.method_34000().method_33942();
        class_2338 greatHallShelter = findGreatHallShelter(pLevel, pStart);
        if (greatHallShelter != null) {
            return greatHallShelter;
        }
        return new class_2338(centerX, pLevel.method_8624(class_2902.class_2903.field_13203,
                centerX, centerZ), centerZ);
    }

    /**
     * For each great-hall piece, scans SHELTER_SLOTS outward from the center of its bounds,
     * strictly inside those bounds, and from one above the bottom up to below the top. Returns the
     * first sheltered walkable position, or null if there is none.
     */
    @Nullable
    private static class_2338 findGreatHallShelter(class_3218 pLevel, class_3449 pStart) {
        for (var piece : pStart.method_14963()) {
            if (!(piece instanceof HooliganVillagePiece villagePiece)
                    || !villagePiece.usesTemplate(GREAT_HALL_TEMPLATE)) {
                continue;
            }
            class_3341 bounds = piece.method_14935();
            // floorDiv rounds toward negative infinity. For bounds -5 to 0 it gives a center of
            // -3, where / would give -2.
            int centerX = Math.floorDiv(bounds.method_35415() + bounds.method_35418(), 2);
            int centerZ = Math.floorDiv(bounds.method_35417() + bounds.method_35420(), 2);
            for (LocalOffset offset : SHELTER_SLOTS) {
                int x = centerX + offset.x();
                int z = centerZ + offset.z();
                if (x <= bounds.method_35415() || x >= bounds.method_35418()
                        || z <= bounds.method_35417() || z >= bounds.method_35420()) {
                    continue;
                }
                for (int y = bounds.method_35416() + 1; y < bounds.method_35419(); y++) {
                    class_2338 position = new class_2338(x, y, z);
                    if (isShelteredWalkable(pLevel, position)) {
                        return position;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Requires the surroundings to be loaded and the method_8311 test on the position to be false.
     * The block below must be dry with a collision shape, and the position and the block above
     * must be dry with empty collision shapes.
     */
    private static boolean isShelteredWalkable(class_3218 pLevel, class_2338 pPosition) {
        class_2338 below = pPosition.method_10074();
        class_2338 above = pPosition.method_10084();
        return areaLoaded(pLevel, pPosition.method_10263(), pPosition.method_10260())
                && !pLevel.method_8311(pPosition)
                && pLevel.method_8316(below).method_15769()
                && !pLevel.method_8320(below).method_26220(pLevel, below).method_1110()
                && pLevel.method_8316(pPosition).method_15769()
                && pLevel.method_8320(pPosition).method_26220(pLevel, pPosition).method_1110()
                && pLevel.method_8316(above).method_15769()
                && pLevel.method_8320(above).method_26220(pLevel, above).method_1110();
    }

    /**
     * Mean of the coordinates, summed in long and truncated toward zero. For example, X values 10
     * and 11 give 10. The only caller passes a non-empty list, since an empty sheep list returns
     * earlier.
     */
    private static class_2338 groupCenter(List<class_2338> pPositions) {
        long sumX = 0L;
        long sumY = 0L;
        long sumZ = 0L;
        for (class_2338 position : pPositions) {
            sumX += position.method_10263();
            sumY += position.method_10264();
            sumZ += position.method_10260();
        }
        int count = pPositions.size();
        return new class_2338((int) (sumX / count), (int) (sumY / count), (int) (sumZ / count));
    }

    private static List<LocalOffset> createGroupSlots() {
        List<LocalOffset> slots = new java.util.ArrayList<>();
        for (int x = -12; x <= 12; x += 3) {
            for (int z = -12; z <= 12; z += 3) {
                slots.add(new LocalOffset(x, z));
            }
        }
        // List.sort is stable, so ties keep insertion order. The four slots at squared distance 9
        // stay in the order (-3,0), (0,-3), (0,3), (3,0).
        slots.sort(Comparator.comparingInt(pSlot -> pSlot.x() * pSlot.x() + pSlot.z() * pSlot.z()));
        return List.copyOf(slots);
    }

    private static List<LocalOffset> createShelterSlots() {
        List<LocalOffset> slots = new java.util.ArrayList<>();
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                slots.add(new LocalOffset(x, z));
            }
        }
        slots.sort(Comparator.comparingInt(pSlot -> pSlot.x() * pSlot.x() + pSlot.z() * pSlot.z()));
        return List.copyOf(slots);
    }

    /**
     * A spawn request: entity type, how many to place, the salt that seeds anchor choice, and the
     * settlement role.
     */
    private record GroupDefinition(class_1299<? extends class_1308> type, int count, long salt,
            SettlementAnimalRole settlementRole) {
    }

    /**
     * A resolved group with concrete spawn positions, ready for spawnPopulationAndRecord.
     */
    private record PreparedGroup(class_1299<? extends class_1308> type, List<class_2338> positions,
            SettlementAnimalRole settlementRole) {
    }

    /**
     * complete means the stage's saved slots have reached their target, and spawned counts only
     * this call. PENDING and COMPLETE both carry zero spawns.
     */
    record PopulationProgress(boolean complete, int spawned) {
        private static final PopulationProgress PENDING = new PopulationProgress(false, 0);
        private static final PopulationProgress COMPLETE = new PopulationProgress(true, 0);
    }

    /**
     * Pairs a pen piece with one of its marker sets. A single piece can produce several pens.
     */
    private record VerifiedPen(HooliganVillagePiece piece, VillageTemplateMetadata.WorldPenMarkers markers) {
    }

    /**
     * owner lets intersectsUnrelatedTemplate skip the candidate's own piece bounds.
     */
    private record ResidentSpawnCandidate(HooliganVillagePiece owner,
            VillageTemplateMetadata.WorldMarkers markers, class_2338 position) {
    }

    /**
     * The pen fields are indices into the sorted list returned by verifiedPens, and the count
     * fields are target animal totals.
     */
    record PenPopulationPlan(int yakPen, int yakCount, int chickenPen, int chickenCount,
            int sheepPen, int sheepCount) {
        private static final PenPopulationPlan EMPTY = new PenPopulationPlan(-1, 0, -1, 0, -1, 0);

        /**
         * Only EMPTY has a negative yak pen. Every other plan uses pen 0 for yaks, so it reports
         * available.
         */
        boolean available() {
            return yakPen >= 0;
        }
    }

    /**
     * An X and Z offset added to an anchor or a piece center.
     */
    private record LocalOffset(int x, int z) {
    }
}
