package com.vallerel.common.client.book;

import java.util.List;
import java.util.function.ToIntFunction;

/** Source-space regions for the Night Fury book page. */
public final class NightFuryBookLayout {
    /**
     * Same value as IllustratedBookLayout.TEXT_SCALE, but flow does not read it.
     */
    public static final float TEXT_SCALE = 0.80f;

    public static final IllustratedBookLayout.Region TITLE =
            new IllustratedBookLayout.Region(114, 23, 77, 12);
    public static final IllustratedBookLayout.Region INTRO =
            new IllustratedBookLayout.Region(114, 36, 84, 36);

    // The intro continues in narrowing bands below the main intro region.
    public static final List<IllustratedBookLayout.Region> INTRO_REGIONS = List.of(INTRO,
            new IllustratedBookLayout.Region(116, 73, 60, 8),
            new IllustratedBookLayout.Region(118, 81, 47, 8),
            new IllustratedBookLayout.Region(120, 89, 34, 8));

    // The description flows across both regions as one paragraph.
    public static final List<IllustratedBookLayout.Region> DESCRIPTION = List.of(
            new IllustratedBookLayout.Region(241, 71, 115, 27),
            new IllustratedBookLayout.Region(239, 150, 49, 95));

    private NightFuryBookLayout() {}

    /**
     * Flows only the description; title and intro are not laid out here.
     */
    public static List<IllustratedBookLayout.Line> flow(String description, ToIntFunction<String> measureWidth) {
        return IllustratedBookLayout.flow(List.of(
                new IllustratedBookLayout.Paragraph(description, DESCRIPTION)), measureWidth);
    }
}
