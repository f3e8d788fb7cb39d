/*
 * Fixed title, intro and description regions for the Red Death page, read by
 * DragonBookPageLayouts; the description sits at x 125, while title and intro start at x 218.
 */
package com.vallerel.common.client.book;

/** Source-space regions for the Red Death book page. */
public final class RedDeathBookLayout {
    public static final IllustratedBookLayout.Region TITLE =
            new IllustratedBookLayout.Region(218, 121, 144, 12);
    public static final IllustratedBookLayout.Region INTRO =
            new IllustratedBookLayout.Region(218, 141, 144, 44);
    public static final IllustratedBookLayout.Region DESCRIPTION =
            new IllustratedBookLayout.Region(125, 198, 70, 78);

    private RedDeathBookLayout() {}
}
