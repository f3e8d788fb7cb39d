/*
 * Builds a fixed entry for each of four species and indexes them by id. Every translation key
 * derives from the species id, and each entry gets one spread of left and right pages. The record
 * constructors check every id and key as it is built, so a malformed entry fails during class
 * initialization. find returns empty for an unknown id, while require throws.
 */
package com.vallerel.common.client.book;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Declarative translated content for every species in the Book of Dragons. */
public final class BookSpeciesCatalog {
    private BookSpeciesCatalog() {}

    private static SpeciesEntry species(String id) {
        String base = "bda.gui.book.species." + id;
        // Example: species("gronckle") gives "bda.gui.book.species.gronckle.name",
        // ".classification" and ".summary" keys plus the spread "gronckle_hiccup".
        return new SpeciesEntry(id, base + ".name", base + ".classification", base + ".summary",
                List.of(spread(id, "hiccup")));
    }

    public static final SpeciesEntry NIGHT_FURY = species("night_fury");
    public static final SpeciesEntry DEADLY_NADDER = species("deadly_nadder");
    public static final SpeciesEntry GRONCKLE = species("gronckle");
    public static final SpeciesEntry RED_DEATH = species("red_death");

    public static final List<SpeciesEntry> ALL =
            List.of(NIGHT_FURY, DEADLY_NADDER, GRONCKLE, RED_DEATH);

    /**
     * Must stay declared after ALL, because static fields initialize in textual order and
     * createSpeciesIndex reads ALL.
     */
    public static final Map<String, SpeciesEntry> BY_ID = createSpeciesIndex();

    public static Optional<SpeciesEntry> find(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    public static SpeciesEntry require(String id) {
        SpeciesEntry entry = BY_ID.get(id);
        if (entry == null) throw new IllegalArgumentException("Unknown Book of Dragons species id: " + id);
        return entry;
    }

    private static ReferenceSpread spread(String species, String id) {
        // Example: spread("red_death", "hiccup") gives the left page id "red_death_hiccup_left"
        // with title key "bda.gui.book.species.red_death.pages.hiccup.left.title".
        String base = "bda.gui.book.species." + species + ".pages." + id;
        return new ReferenceSpread(species + "_" + id,
                new ReferencePage(species + "_" + id + "_left", base + ".left.title", base + ".left.body"),
                new ReferencePage(species + "_" + id + "_right", base + ".right.title", base + ".right.body"));
    }

    private static Map<String, SpeciesEntry> createSpeciesIndex() {
        Map<String, SpeciesEntry> index = new LinkedHashMap<>();
        for (SpeciesEntry entry : ALL) {
            // put returns the entry it replaced, so a non-null result means two entries share an
            // id.
            SpeciesEntry previous = index.put(entry.id(), entry);
            if (previous != null) throw new IllegalStateException("Duplicate Book of Dragons species id: " + entry.id());
        }
        // Map.copyOf makes the index immutable but does not keep insertion order, so ordered
        // iteration should use ALL.
        return Map.copyOf(index);
    }

    public record ReferencePage(String id, String titleKey, String bodyKey) {
        public ReferencePage {
            requireText(id, "Reference page id");
            requireTranslationKey(titleKey, "Reference page title");
            requireTranslationKey(bodyKey, "Reference page body");
        }
    }

    public record ReferenceSpread(String id, ReferencePage leftPage, ReferencePage rightPage) {
        public ReferenceSpread {
            requireText(id, "Reference spread id");
            if (leftPage == null || rightPage == null) throw new IllegalArgumentException("A reference spread requires both pages");
        }
    }

    public record SpeciesEntry(String id, String nameKey, String classificationKey, String summaryKey,
            List<ReferenceSpread> referenceSpreads) {
        public SpeciesEntry {
            requireText(id, "Species id");
            requireTranslationKey(nameKey, "Species name");
            requireTranslationKey(classificationKey, "Species classification");
            requireTranslationKey(summaryKey, "Species summary");
            // List.copyOf throws on a null list or null element, and the copy keeps later changes
            // to the caller's list out of the record.
            referenceSpreads = List.copyOf(referenceSpreads);
            if (referenceSpreads.size() != 1) throw new IllegalArgumentException("A species requires exactly one reference spread");
            assertUniqueIds(referenceSpreads.stream().map(ReferenceSpread::id).toList(), "reference spread");
        }
    }

    private static void assertUniqueIds(List<String> ids, String kind) {
        // Counts distinct ids against the total, so any repeat makes the counts differ.
        if (ids.stream().distinct().count() != ids.size()) throw new IllegalArgumentException("Duplicate Book of Dragons " + kind + " id");
    }

    private static void requireText(String value, String field) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(field + " cannot be blank");
    }

    private static void requireTranslationKey(String value, String field) {
        requireText(value, field + " translation key");
        // Keys outside the "bda." namespace are rejected even when they are not blank.
        if (!value.startsWith("bda.")) throw new IllegalArgumentException(field + " must use a BDA translation key");
    }
}
