/*
 * Keeps, for each village start (a long key), which population phases have finished and which
 * packed positions each spawn kind has already used, and writes all of it to and reads it back
 * from a tag. Callers check a phase with a contains method and record it with the matching mark
 * method. Every mark returns whether anything changed and calls method_80 only in that case, so
 * adding a value that is already stored does not flag the record. Slot lookups hand out immutable
 * snapshots, so slots can only be added through the mark methods. load accepts both the per-phase
 * keys and the older combined PopulatedStarts key, so starts saved under the older key still count
 * as done.
 */
package com.vallerel.common.worldgen.village;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

/**
 * Saved per-village record of which population phases have run and which spawn slots were used.
 *
 * <p>Each phase is tracked separately so that animals, ambient life, and hooligans can be added
 * independently of each other.
 */
final class HooliganVillagePopulationData extends class_18 {
    static final String FILE_ID = "bda_hooligan_village_population";

    /**
     * Creates an empty record through the no-argument constructor and restores a saved one through
     * load.
     */
    static final class_18.class_8645<HooliganVillagePopulationData> FACTORY = new class_18.class_8645<>(
            HooliganVillagePopulationData::new,
            HooliganVillagePopulationData::load,
            class_4284.field_45077);

    /**
     * Tag keys; PopulatedStarts is still written on save and is read by load only as a fallback
     * for the per-phase keys.
     */
    private static final String POPULATED_STARTS_TAG = "PopulatedStarts";
    private static final String BASE_LIVESTOCK_STARTS_TAG = "BaseLivestockStarts";
    private static final String SHEEP_STARTS_TAG = "SheepStarts";
    private static final String AMBIENT_BIRD_STARTS_TAG = "AmbientBirdStarts";
    private static final String HOOLIGAN_STARTS_TAG = "HooliganStarts";
    private static final String ENVIRONMENT_REPAIRED_STARTS_TAG = "EnvironmentRepairedStarts";
    private static final String BASE_YAK_SLOTS_TAG = "BaseYakSlots";
    private static final String BASE_CHICKEN_SLOTS_TAG = "BaseChickenSlots";
    private static final String SHEEP_SLOTS_TAG = "SheepSlots";
    private static final String AMBIENT_BIRD_SLOTS_TAG = "AmbientBirdSlots";
    /**
     * Keys inside each entry of a slot-map list: the start as a single long and its positions as a
     * long array.
     */
    private static final String SLOT_START_TAG = "Start";
    private static final String SLOT_POSITIONS_TAG = "Positions";

    /**
     * Starts whose phase has run, one set per phase, keyed by the long values that callers pass
     * in.
     */
    private final Set<Long> baseLivestockStarts;
    private final Set<Long> sheepStarts;
    private final Set<Long> ambientBirdStarts;
    private final Set<Long> hooliganStarts;
    private final Set<Long> environmentRepairedStarts;
    /**
     * For each start, the packed positions already used by each spawn kind; a start appears only
     * after its first mark, and load skips entries with no positions.
     */
    private final Map<Long, Set<Long>> baseYakSlots;
    private final Map<Long, Set<Long>> baseChickenSlots;
    private final Map<Long, Set<Long>> sheepSlots;
    private final Map<Long, Set<Long>> ambientBirdSlots;

    /**
     * Fresh record whose sets and maps are all empty and mutable.
     */
    HooliganVillagePopulationData() {
        this(new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    /**
     * Stores the given collections directly without copying them; the mark methods add to them, so
     * they must be mutable, as the ones from load and the public constructor are.
     */
    private HooliganVillagePopulationData(
            Set<Long> baseLivestockStarts,
            Set<Long> sheepStarts,
            Set<Long> ambientBirdStarts,
            Set<Long> hooliganStarts,
            Set<Long> environmentRepairedStarts,
            Map<Long, Set<Long>> baseYakSlots,
            Map<Long, Set<Long>> baseChickenSlots,
            Map<Long, Set<Long>> sheepSlots,
            Map<Long, Set<Long>> ambientBirdSlots
    ) {
        this.baseLivestockStarts = baseLivestockStarts;
        this.sheepStarts = sheepStarts;
        this.ambientBirdStarts = ambientBirdStarts;
        this.hooliganStarts = hooliganStarts;
        this.environmentRepairedStarts = environmentRepairedStarts;
        this.baseYakSlots = baseYakSlots;
        this.baseChickenSlots = baseChickenSlots;
        this.sheepSlots = sheepSlots;
        this.ambientBirdSlots = ambientBirdSlots;
    }

    /**
     * True only when both the base livestock and sheep phases are recorded, which is the same
     * condition used to build PopulatedStarts on save.
     */
    boolean contains(long structureStart) {
        return baseLivestockStarts.contains(structureStart) && sheepStarts.contains(structureStart);
    }

    boolean markPopulated(long structureStart) {
        // The non-short-circuit | runs both adds, so the start always ends up in both sets even
        // when the first add already reports a change.
        boolean changed = baseLivestockStarts.add(structureStart) | sheepStarts.add(structureStart);
        return markDirtyIf(changed);
    }

    boolean containsBaseLivestock(long structureStart) {
        return baseLivestockStarts.contains(structureStart);
    }

    boolean markBaseLivestock(long structureStart) {
        return markDirtyIf(baseLivestockStarts.add(structureStart));
    }

    boolean containsSheep(long structureStart) {
        return sheepStarts.contains(structureStart);
    }

    boolean markSheep(long structureStart) {
        return markDirtyIf(sheepStarts.add(structureStart));
    }

    boolean containsAmbientBirds(long structureStart) {
        return ambientBirdStarts.contains(structureStart);
    }

    boolean markAmbientBirds(long structureStart) {
        return markDirtyIf(ambientBirdStarts.add(structureStart));
    }

    boolean containsHooligans(long structureStart) {
        return hooliganStarts.contains(structureStart);
    }

    boolean markHooligans(long structureStart) {
        return markDirtyIf(hooliganStarts.add(structureStart));
    }

    boolean containsEnvironmentRepair(long structureStart) {
        return environmentRepairedStarts.contains(structureStart);
    }

    boolean markEnvironmentRepaired(long structureStart) {
        return markDirtyIf(environmentRepairedStarts.add(structureStart));
    }

    /**
     * Returns an immutable snapshot, which is empty when the start has no slots.
     */
    Set<Long> baseYakSlots(long structureStart) {
        return savedSlots(baseYakSlots, structureStart);
    }

    /**
     * Returns true only when this position is new for this start.
     */
    boolean markBaseYakSlot(long structureStart, long packedPosition) {
        return markSavedSlot(baseYakSlots, structureStart, packedPosition);
    }

    Set<Long> baseChickenSlots(long structureStart) {
        return savedSlots(baseChickenSlots, structureStart);
    }

    boolean markBaseChickenSlot(long structureStart, long packedPosition) {
        return markSavedSlot(baseChickenSlots, structureStart, packedPosition);
    }

    Set<Long> sheepSlots(long structureStart) {
        return savedSlots(sheepSlots, structureStart);
    }

    boolean markSheepSlot(long structureStart, long packedPosition) {
        return markSavedSlot(sheepSlots, structureStart, packedPosition);
    }

    Set<Long> ambientBirdSlots(long structureStart) {
        return savedSlots(ambientBirdSlots, structureStart);
    }

    boolean markAmbientBirdSlot(long structureStart, long packedPosition) {
        return markSavedSlot(ambientBirdSlots, structureStart, packedPosition);
    }

    private static Set<Long> savedSlots(Map<Long, Set<Long>> slots, long structureStart) {
        // Set.copyOf returns an immutable snapshot, so callers cannot change the stored set, and
        // positions marked later do not appear in a snapshot that was already returned.
        return Set.copyOf(slots.getOrDefault(structureStart, Set.of()));
    }

    private boolean markSavedSlot(Map<Long, Set<Long>> slots, long structureStart, long packedPosition) {
        // The set is created and the position added in one step, so no stored set is ever left
        // empty.
        boolean changed = slots.computeIfAbsent(structureStart, ignored -> new HashSet<>()).add(packedPosition);
        return markDirtyIf(changed);
    }

    /**
     * Single place that calls method_80; it returns its argument so each mark method can pass the
     * result straight back to its caller.
     */
    private boolean markDirtyIf(boolean changed) {
        if (changed) {
            method_80();
        }
        return changed;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // Intersection of the two livestock sets; for example {1,2} and {2,3} give {2}.
        Set<Long> fullyPopulatedLegacyStarts = new HashSet<>(baseLivestockStarts);
        fullyPopulatedLegacyStarts.retainAll(sheepStarts);
        // Legacy tag: starts where both the base livestock and sheep phases are done.
        putSet(tag, POPULATED_STARTS_TAG, fullyPopulatedLegacyStarts);
        putSet(tag, BASE_LIVESTOCK_STARTS_TAG, baseLivestockStarts);
        putSet(tag, SHEEP_STARTS_TAG, sheepStarts);
        putSet(tag, AMBIENT_BIRD_STARTS_TAG, ambientBirdStarts);
        putSet(tag, HOOLIGAN_STARTS_TAG, hooliganStarts);
        putSet(tag, ENVIRONMENT_REPAIRED_STARTS_TAG, environmentRepairedStarts);
        putSlotMap(tag, BASE_YAK_SLOTS_TAG, baseYakSlots);
        putSlotMap(tag, BASE_CHICKEN_SLOTS_TAG, baseChickenSlots);
        putSlotMap(tag, SHEEP_SLOTS_TAG, sheepSlots);
        putSlotMap(tag, AMBIENT_BIRD_SLOTS_TAG, ambientBirdSlots);
        return tag;
    }

    private static void putSet(class_2487 tag, String key, Set<Long> values) {
        // Sorting makes the saved array independent of HashSet iteration order; an empty set is
        // written as an empty array.
        tag.method_10564(key, values.stream().mapToLong(Long::longValue).sorted().toArray());
    }

    private static void putSlotMap(class_2487 tag, String key, Map<Long, Set<Long>> slots) {
        class_2499 entries = new class_2499();
        // Entries are sorted by start and their positions are sorted too, so the same data always
        // saves in the same layout.
        slots.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            class_2487 slot = new class_2487();
            slot.method_10544(SLOT_START_TAG, entry.getKey());
            slot.method_10564(SLOT_POSITIONS_TAG,
                    entry.getValue().stream().mapToLong(Long::longValue).sorted().toArray());
            entries.add(slot);
        });
        tag.method_10566(key, entries);
    }

    static HooliganVillagePopulationData load(class_2487 tag, class_7225.class_7874 registries) {
        // PopulatedStarts supplies the defaults used when the per-phase keys are absent.
        Set<Long> legacyStarts = readSet(tag, POPULATED_STARTS_TAG);
        // Uses the per-phase key when method_10545 reports it; otherwise it takes a separate copy
        // of the legacy set, so the two livestock sets never share one object.
        Set<Long> baseLivestockStarts = tag.method_10545(BASE_LIVESTOCK_STARTS_TAG)
                ? readSet(tag, BASE_LIVESTOCK_STARTS_TAG) : new HashSet<>(legacyStarts);
        Set<Long> sheepStarts = tag.method_10545(SHEEP_STARTS_TAG)
                ? readSet(tag, SHEEP_STARTS_TAG) : new HashSet<>(legacyStarts);
        // Legacy starts count as done for both livestock stages.
        baseLivestockStarts.addAll(legacyStarts);
        sheepStarts.addAll(legacyStarts);
        Set<Long> ambientBirdStarts = readSet(tag, AMBIENT_BIRD_STARTS_TAG);
        Set<Long> hooliganStarts = readSet(tag, HOOLIGAN_STARTS_TAG);
        Set<Long> environmentRepairedStarts;
        // When the marker key is present, the saved set is used exactly as stored, even if it is
        // empty; the fallback applies only when the key is absent.
        if (tag.method_10545(ENVIRONMENT_REPAIRED_STARTS_TAG)) {
            environmentRepairedStarts = readSet(tag, ENVIRONMENT_REPAIRED_STARTS_TAG);
        } else {
            // Without the marker, any start that already ran any phase counts as repaired.
            environmentRepairedStarts = new HashSet<>(baseLivestockStarts);
            environmentRepairedStarts.addAll(sheepStarts);
            environmentRepairedStarts.addAll(ambientBirdStarts);
            environmentRepairedStarts.addAll(hooliganStarts);
        }
        // Slot maps have no legacy form and are read straight from their own keys.
        return new HooliganVillagePopulationData(baseLivestockStarts, sheepStarts, ambientBirdStarts,
                hooliganStarts, environmentRepairedStarts,
                readSlotMap(tag, BASE_YAK_SLOTS_TAG), readSlotMap(tag, BASE_CHICKEN_SLOTS_TAG),
                readSlotMap(tag, SHEEP_SLOTS_TAG), readSlotMap(tag, AMBIENT_BIRD_SLOTS_TAG));
    }

    private static Set<Long> readSet(class_2487 tag, String key) {
        Set<Long> values = new HashSet<>();
        // Boxes each long into a new mutable set, and duplicate values collapse into one.
        Arrays.stream(tag.method_10565(key)).forEach(values::add);
        return values;
    }

    private static Map<Long, Set<Long>> readSlotMap(class_2487 tag, String key) {
        Map<Long, Set<Long>> slots = new HashMap<>();
        // Reads the list stored under key; each element is read back as one start together with
        // its positions.
        class_2499 entries = tag.method_10554(key, 10);
        for (int index = 0; index < entries.size(); index++) {
            class_2487 slot = entries.method_10602(index);
            Set<Long> values = readSet(slot, SLOT_POSITIONS_TAG);
            // Entries with no positions are dropped, so such a start is absent from the map and
            // savedSlots returns an empty set for it.
            if (!values.isEmpty()) {
                slots.put(slot.method_10537(SLOT_START_TAG), values);
            }
        }
        return slots;
    }
}
