/*
 * Lays paragraphs out word by word into fixed rectangles, using a caller-supplied text width
 * measure. Each line is 9 units tall times the scale, and each paragraph fills its own regions in
 * order. flow tries descending scales and returns the first layout where every paragraph fits
 * whole. If none fits, it lays out once more at 0.5 and clips whatever overflows.
 */
package com.vallerel.common.client.book;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Fits each paragraph inside its page regions, shrinking the text scale until it fits. */
public final class IllustratedBookLayout {
    public static final float TEXT_SCALE = 0.80f;
    public static final float TITLE_SCALE = 4f / 3f;
    private IllustratedBookLayout() {}

    public record Region(int x, int y, int width, int height) {}
    public record Paragraph(String text, List<Region> regions) {}
    public record Line(String text, float x, float y, float scale) {}

    public static float titleScale(Region region, int measuredWidth) {
        // Example: region 144 by 12 with measured width 100 gives min(1.333, 1.44, 1.333) = 1.333;
        // measured 200 gives 0.72. Math.max avoids dividing by zero.
        return Math.min(TITLE_SCALE, Math.min(region.width() / (float) Math.max(1, measuredWidth), region.height() / 9f));
    }

    public static List<Line> flow(List<Paragraph> paragraphs, ToIntFunction<String> measureWidth) {
        // Try scales from 0.8 down to 0.5 in steps of 0.025 before clipping at the smallest scale.
        for (int step = 0; step <= 12; step++) {
            float scale = TEXT_SCALE - step * 0.025f;
            List<Line> fitted = flowAtScale(paragraphs, measureWidth, scale, false);
            if (fitted != null) return fitted;
        }
        // Same scale as the last loop step, now with clipping, so it always returns a layout.
        return flowAtScale(paragraphs, measureWidth, .5f, true);
    }

    private static List<Line> flowAtScale(List<Paragraph> paragraphs, ToIntFunction<String> measureWidth,
            float scale, boolean clipOverflow) {
        List<Line> lines = new ArrayList<>();
        for (Paragraph paragraph : paragraphs) {
            // Blank paragraphs produce no lines and never cause a failure.
            if (paragraph.text().isBlank()) continue;
            String[] words = paragraph.text().strip().split("\\s+");
            int next = 0;
            int startLine = lines.size();
            Region lastRegion = null;
            for (Region region : paragraph.regions()) {
                // Lines start at the region top and step down while the line bottom stays inside
                // the region; 0.001 absorbs float drift. Example: height 27 at scale 0.8 fits
                // lines at offsets 0, 7.2 and 14.4, since 21.6 + 7.2 exceeds 27.
                for (float y = region.y(); y + 9f * scale <= region.y() + region.height() + 0.001f && next < words.length; y += 9f * scale) {
                    // Each line takes at least one word, even one too wide for the region.
                    String line = words[next++];
                    if (measureWidth.applyAsInt(line) * scale > region.width()) {
                        // One over-wide word fails the whole attempt at this scale, so flow moves
                        // to a smaller one.
                        if (!clipOverflow) return null;
                        line = clipped(line, measureWidth, region.width(), scale);
                    }
                    // Greedy fill: words join the line while the measured width, scaled, stays
                    // within the region.
                    while (next < words.length && measureWidth.applyAsInt(line + " " + words[next]) * scale <= region.width()) {
                        line += " " + words[next++];
                    }
                    lines.add(new Line(line, region.x(), y, scale));
                    lastRegion = region;
                }
            }
            // Words left over mean the paragraph ran out of regions, which fails the attempt
            // unless clipping.
            if (next != words.length) {
                if (!clipOverflow) return null;
                // When no region had room for even one line, nothing is drawn for the paragraph.
                if (lines.size() > startLine) {
                    Line last = lines.removeLast();
                    // The last line is replaced by clipped() of its text plus " ...", fitted to
                    // the width of the region it was placed in.
                    lines.add(new Line(clipped(last.text() + " ...", measureWidth, lastRegion.width(), scale),
                            last.x(), last.y(), scale));
                }
            }
        }
        return List.copyOf(lines);
    }

    private static String clipped(String text, ToIntFunction<String> measureWidth, int width, float scale) {
        String candidate = text;
        while (!candidate.isEmpty() && measureWidth.applyAsInt(candidate + "...") * scale > width) {
            // Removes one code point at a time, so a surrogate pair is never split.
            candidate = candidate.substring(0, candidate.offsetByCodePoints(candidate.length(), -1));
        }
        // Returns empty when even "..." alone is too wide.
        return measureWidth.applyAsInt(candidate + "...") * scale <= width ? candidate + "..." : "";
    }
}
