/*
 * Checks the village's pure placement rules without a server: shoreline probing and dock fit, site
 * quality and ranking, population anchors, pen sharing, spawn relocation and landmark ownership
 * between neighbouring villages. Each test feeds one static helper hand-written samplers, lots or
 * candidates and checks exact results, including the argument checks that throw
 * IllegalArgumentException.
 */
package com.vallerel.common.worldgen.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.worldgen.village.DockShorelinePreflight.Cell;
import com.vallerel.common.worldgen.village.DockShorelinePreflight.Footprint;
import com.vallerel.common.worldgen.village.HooliganVillagePopulationPlan.Anchor;
import com.vallerel.common.worldgen.village.VillageSiteSelection.Site;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_3341;
import org.junit.jupiter.api.Test;

/** Shoreline probes, site scores and ranking, population anchors, pens and spawn relocation. */
class VillageRulesTest {

    @Test
    void openWaterIsProbedNearestFirstInAFixedTurnOrder() {
        // Open water lies 72 blocks west and 96 blocks south: the nearer west probe wins.
        DockShorelinePreflight.CellSampler sea = (x, z) -> x == -72 && z == 0 || x == 0 && z == 96 ? Cell.OPEN_WATER : Cell.LAND;
        // Distances are tried in array order: with {72, 96} the west step finds water at 72, while
        // with {96, 72} the first distance, 96, reaches land to the west but water to the south.
        assertEquals(new DockShorelinePreflight.CardinalStep(-1, 0),
                DockShorelinePreflight.findOpenWaterEndpoint(0, 0, new int[] {72, 96}, sea).orElseThrow());
        assertEquals(new DockShorelinePreflight.CardinalStep(0, 1),
                DockShorelinePreflight.findOpenWaterEndpoint(0, 0, new int[] {96, 72}, sea).orElseThrow());
        // A single distance of 10 reaches no open water, so the result is empty rather than a
        // throw.
        assertTrue(DockShorelinePreflight.findOpenWaterEndpoint(0, 0, new int[] {10}, sea).isEmpty());
        // An empty distance array and a zero distance are both rejected.
        assertThrows(IllegalArgumentException.class, () -> DockShorelinePreflight.findOpenWaterEndpoint(0, 0, new int[0], sea));
        assertThrows(IllegalArgumentException.class, () -> DockShorelinePreflight.findOpenWaterEndpoint(0, 0, new int[] {10, 0}, sea));
    }

    @Test
    void columnsAndDockLanesNeedLandThenWaterOutToTheSeawardEdge() {
        // With the first two values held at 63 and 62, a third value of 60 reads as open water, 61
        // as water and 62 as land; a second value of 64 reads as land, and a third above the
        // second is invalid.
        assertEquals(Cell.OPEN_WATER, DockShorelinePreflight.classifySeaLevelColumn(63, 62, 60));
        assertEquals(Cell.WATER, DockShorelinePreflight.classifySeaLevelColumn(63, 62, 61));
        assertEquals(Cell.LAND, DockShorelinePreflight.classifySeaLevelColumn(63, 62, 62));
        assertEquals(Cell.LAND, DockShorelinePreflight.classifySeaLevelColumn(63, 64, 60));
        assertEquals(Cell.INVALID, DockShorelinePreflight.classifySeaLevelColumn(63, 60, 61));
        // A Footprint whose first value exceeds its third is rejected, as the last assertion
        // shows.
        Footprint dock = new Footprint(0, 0, 4, 10);
        // Columns with z below 3 are land and all others are water, so the water side lies toward
        // positive z.
        DockShorelinePreflight.CellSampler shore = (x, z) -> z < 3 ? Cell.LAND : Cell.WATER;
        // Step (0, 1) points toward the water and fits; (0, -1) points toward the land and fails;
        // one land cell at (2, 5) inside the water part fails; a diagonal step throws.
        assertTrue(DockShorelinePreflight.fitsDockFootprint(0, 1, dock, shore));
        assertFalse(DockShorelinePreflight.fitsDockFootprint(0, -1, dock, shore));
        assertFalse(DockShorelinePreflight.fitsDockFootprint(0, 1, dock, (x, z) -> z == 5 && x == 2 ? Cell.LAND : shore.sample(x, z)));
        assertThrows(IllegalArgumentException.class, () -> DockShorelinePreflight.fitsDockFootprint(1, 1, dock, shore));
        assertThrows(IllegalArgumentException.class, () -> new Footprint(5, 0, 4, 10));
    }

    @Test
    void siteScoresAverageTheBestHousesAndChargeAMissingPen() {
        VillageSiteQuality.Lot near = new VillageSiteQuality.Lot(0, 0, 0);
        VillageSiteQuality.Lot middle = new VillageSiteQuality.Lot(0, 0, 2400);
        VillageSiteQuality.Lot far = new VillageSiteQuality.Lot(0, 0, 4800);
        // In these cases quality falls by one per 12 of the third value, so 2400 gives 800 and
        // 4800 gives 600, which makes the three-house average 800 below.
        assertEquals(1000, near.quality());
        assertEquals(795, new VillageSiteQuality.Lot(2, -1, 1200).quality());
        assertEquals(0, new VillageSiteQuality.Lot(30, 0, 0).quality());
        // No pen: a third house is needed, and the pen counts 120 below the house average of 800.
        assertEquals(OptionalInt.of(800 * 8 + 680 * 2 - 160 - 10),
                VillageSiteQuality.score(2, 1, List.of(near, middle, far), List.of(), 80));
        // Without a pen, two lots cannot supply the extra house, so no score is given.
        assertEquals(OptionalInt.empty(), VillageSiteQuality.score(2, 1, List.of(near, middle), List.of(), 80));
        // With a pen lot, only the two best houses count, 1000 and 800 averaging 900, the pen
        // scores its own 1000, and the order of the lots does not matter.
        assertEquals(OptionalInt.of(900 * 8 + 1000 * 2 - 160 - 10),
                VillageSiteQuality.score(2, 1, List.of(far, near, middle), List.of(near), 80));
    }

    @Test
    void sitesRankByScoreCentreFirstOnTiesAndTheShortlistKeepsThree() {
        // The scorer rejects every site with offsetX 32 and otherwise scores the negative
        // Manhattan offset, so the centre sites score 0, the best.
        List<Site> ranked = VillageSiteSelection.ranked(3, site -> site.offsetX() == 32
                ? OptionalInt.empty() : OptionalInt.of(-Math.abs(site.offsetX()) - Math.abs(site.offsetZ())));
        assertEquals(48, ranked.size());
        // Among the tied centre sites, the one whose third value equals the first argument, 3,
        // comes first, then 0 and 1.
        assertEquals(List.of(new Site(0, 0, 3), new Site(0, 0, 0), new Site(0, 0, 1)), ranked.subList(0, 3));
        List<Integer> cutoffs = new ArrayList<>();
        // The scorer records each cutoff it is given and scores sites by offsetX, so the three
        // sites at offset 32 fill the shortlist.
        List<Site> shortlist = VillageSiteSelection.shortlist(0, (site, cutoff) -> {
            cutoffs.add(cutoff);
            return OptionalInt.of(site.offsetX());
        });
        assertEquals(3, shortlist.size());
        assertTrue(shortlist.stream().allMatch(site -> site.offsetX() == 32));
        // The first cutoff is Integer.MIN_VALUE because nothing has been scored yet.
        assertEquals(Integer.MIN_VALUE, (int) cutoffs.getFirst());
    }

    @Test
    void populationAnchorsFollowTheSeedAndKeepEighteenBlocksApart() {
        // Twenty-eight anchors come out in the same order for the same seed.
        List<Anchor> ordered = HooliganVillagePopulationPlan.orderedAnchors(77L);
        assertEquals(28, ordered.size());
        assertEquals(ordered, HooliganVillagePopulationPlan.orderedAnchors(77L));
        assertEquals(Optional.of(ordered.getFirst()), HooliganVillagePopulationPlan.firstAvailable(77L, List.of(), anchor -> true));
        // An occupied anchor one block from the first is inside the eighteen-block spacing, so the
        // first anchor is skipped.
        Anchor beside = new Anchor(ordered.getFirst().x() + 1, ordered.getFirst().z());
        Anchor second = HooliganVillagePopulationPlan.firstAvailable(77L, List.of(beside), anchor -> true).orElseThrow();
        assertFalse(second.equals(ordered.getFirst()));
        // When every anchor is taken, or the predicate refuses them all, no anchor is returned.
        assertTrue(HooliganVillagePopulationPlan.firstAvailable(77L, ordered, anchor -> true).isEmpty());
        assertTrue(HooliganVillagePopulationPlan.firstAvailable(77L, List.of(), anchor -> false).isEmpty());
    }

    @Test
    void pensShareOutYaksChickensAndSheep() {
        assertEquals(new HooliganVillagePopulation.PenPopulationPlan(0, 1, 0, 2, 0, 3), HooliganVillagePopulation.penPopulationPlan(1));
        assertEquals(new HooliganVillagePopulation.PenPopulationPlan(0, 2, 1, 3, 1, 3), HooliganVillagePopulation.penPopulationPlan(2));
        assertEquals(2, HooliganVillagePopulation.penPopulationPlan(5).sheepPen());
        // Zero pens yield a plan that reports itself unavailable.
        assertFalse(HooliganVillagePopulation.penPopulationPlan(0).available());
    }

    @Test
    void spawnsMoveAtMostTwelveBlocksToTheNearestSafeStandingSpot() {
        class_2338 target = new class_2338(0, 64, 0);
        List<class_2338> candidates = List.of(new class_2338(5, 64, 0), new class_2338(3, 66, 0), new class_2338(13, 64, 0),
                new class_2338(-4, 64, 0), target);
        // When the last test accepts the target, it wins at distance zero.
        assertEquals(Optional.of(target), HooliganVillageSpawnSafety.select(target, candidates, p -> p, p -> 64, p -> true));
        // Without the target, the nearest that stands within one block of its ground wins.
        assertEquals(Optional.of(new class_2338(-4, 64, 0)),
                HooliganVillageSpawnSafety.select(target, candidates, p -> p, p -> 64, p -> !p.equals(target)));
        // A lone candidate 13 blocks away is past the twelve-block limit, so nothing is returned.
        assertEquals(Optional.empty(), HooliganVillageSpawnSafety.select(target, List.of(new class_2338(13, 64, 0)), p -> p, p -> 64, p -> true));
    }

    @Test
    void aStatueHalfwayBetweenTwoVillagesStaysWithItsOwn() {
        // The village centres are the chunk centres, x 8 and x 776.
        class_1923 own = new class_1923(0, 0);
        class_1923 neighbor = new class_1923(48, 0);
        // Centre (392, 8): 384 blocks from each village centre.
        assertTrue(VillageSettlementSeparation.landmarkBelongsTo(own, neighbor, new class_3341(390, 60, 6, 394, 70, 10)));
        // Centre (702, 8): the neighbour's centre is 620 blocks nearer.
        assertFalse(VillageSettlementSeparation.landmarkBelongsTo(own, neighbor, new class_3341(700, 60, 6, 704, 70, 10)));
    }
}
