/*
 * Maps a species id to the title, intro and description regions of its illustrated page. Night
 * Fury and Red Death reuse their layout constants, while Deadly Nadder and Gronckle use inline
 * regions.
 */
package com.vallerel.common.client.book;

import java.util.ArrayList;
import java.util.List;

/** Species-specific pixel layouts for the illustrated book pages. */
public final class DragonBookPageLayouts {
    private DragonBookPageLayouts() {}

    public static Layout forSpecies(String species) {
        // Each layout has exactly one title region; Night Fury has four intro regions and two
        // description regions, and the other species one of each.
        return switch (species) {
            case "night_fury" -> new Layout(NightFuryBookLayout.TITLE,
                    NightFuryBookLayout.INTRO_REGIONS, NightFuryBookLayout.DESCRIPTION);
            case "deadly_nadder" -> new Layout(new IllustratedBookLayout.Region(218, 30, 144, 12),
                    List.of(new IllustratedBookLayout.Region(218, 50, 144, 27)),
                    List.of(new IllustratedBookLayout.Region(218, 85, 144, 62)));
            case "gronckle" -> new Layout(new IllustratedBookLayout.Region(38, 40, 148, 12),
                    List.of(new IllustratedBookLayout.Region(38, 61, 148, 24)),
                    List.of(new IllustratedBookLayout.Region(218, 65, 144, 70)));
            case "red_death" -> new Layout(RedDeathBookLayout.TITLE,
                    List.of(RedDeathBookLayout.INTRO), List.of(RedDeathBookLayout.DESCRIPTION));
            // Unknown ids throw instead of falling back, and a null id throws NullPointerException
            // from the string switch.
            default -> throw new IllegalArgumentException("No illustrated book page: " + species);
        };
    }

    /** Text regions of a species page: the title, the intro and the description. */
    public record Layout(IllustratedBookLayout.Region title,
            List<IllustratedBookLayout.Region> intro,
            List<IllustratedBookLayout.Region> description) {
        /**
         * Order is title, then intro regions, then description regions; the result is an
         * unmodifiable copy.
         */
        public List<IllustratedBookLayout.Region> textRegions() {
            List<IllustratedBookLayout.Region> regions = new ArrayList<>();
            regions.add(title);
            regions.addAll(intro);
            regions.addAll(description);
            return List.copyOf(regions);
        }
    }
}
