/*
 * Checks IllustratedBookLayout.flow and titleScale with a fixed measure of six pixels a character,
 * so every width below is the length times 6. It then loads the English language file from the
 * classpath and checks the species catalog keys against it. The flow helper wraps a single
 * paragraph into a single region, so each assertion tests how one region fits.
 */
package com.vallerel.common.client.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallerel.common.client.book.IllustratedBookLayout.Line;
import com.vallerel.common.client.book.IllustratedBookLayout.Paragraph;
import com.vallerel.common.client.book.IllustratedBookLayout.Region;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;
import org.junit.jupiter.api.Test;

/** Fitting book text into its page regions, and the species catalog. */
class BookLayoutRulesTest {
    /** Six pixels a character. */
    private static final ToIntFunction<String> WIDTH = text -> text.length() * 6;

    private static List<Line> flow(String text, Region region) {
        return IllustratedBookLayout.flow(List.of(new Paragraph(text, List.of(region))), WIDTH);
    }

    @Test
    void textFitsAtTheLargestScaleThatHoldsItOrIsClippedAtHalfScale() {
        // "aa bb cc" is 8 characters, or 48 pixels; at scale 0.8 that is 38.4, which fits in the
        // width of 40, on one line at the region's origin.
        assertEquals(List.of(new Line("aa bb cc", 0, 0, 0.8F)), flow("aa bb cc", new Region(0, 0, 40, 20)));
        // Two lines do not fit in 9 pixels; one line of 54 pixels needs a scale of at most 0.74.
        List<Line> shrunk = flow("aaaa bbbb", new Region(0, 0, 40, 9));
        assertEquals(1, shrunk.size());
        assertEquals("aaaa bbbb", shrunk.get(0).text());
        // "aaaa bbbb" is 54 pixels, and 54 × 0.725 = 39.15 fits in 40.
        assertEquals(0.725F, shrunk.get(0).scale(), 1.0E-5F);
        // Ten characters are 60 pixels; even at half scale they overflow 20, so the line is
        // clipped to "abc..." (6 × 6 × 0.5 = 18) and keeps the region's origin (3, 4).
        assertEquals(List.of(new Line("abc...", 3, 4, 0.5F)), flow("abcdefghij", new Region(3, 4, 20, 9)));
        // Text of only spaces yields no lines at all.
        assertEquals(List.of(), flow("   ", new Region(0, 0, 40, 20)));
        // The first title scale, 4/3, is below the width ratio 144 / 72 = 2; the second equals the
        // width ratio 60 / 90.
        assertEquals(4.0F / 3.0F, IllustratedBookLayout.titleScale(new Region(0, 0, 144, 12), 72));
        assertEquals(60.0F / 90.0F, IllustratedBookLayout.titleScale(new Region(0, 0, 60, 100), 90));
    }

    @Test
    void everySpeciesHasOneSpreadWhoseKeysAreTranslated() throws Exception {
        JsonObject lang;
        try (var reader = new InputStreamReader(BookLayoutRulesTest.class.getResourceAsStream("/assets/bda/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(reader).getAsJsonObject();
        }
        assertEquals(4, BookSpeciesCatalog.ALL.size());
        for (BookSpeciesCatalog.SpeciesEntry species : BookSpeciesCatalog.ALL) {
            BookSpeciesCatalog.ReferenceSpread spread = species.referenceSpreads().get(0);
            // For each species, one key each is checked from the name, the summary, the first
            // spread's left title and its right body.
            for (String key : List.of(species.nameKey(), species.summaryKey(), spread.leftPage().titleKey(), spread.rightPage().bodyKey()))
                assertTrue(lang.has(key), "translated: " + key);
        }
        assertEquals("bda.gui.book.species.gronckle.pages.hiccup.left.title", BookSpeciesCatalog.require("gronckle").referenceSpreads().get(0).leftPage().titleKey());
        assertEquals(Optional.empty(), BookSpeciesCatalog.find("toothless"));
        assertThrows(IllegalArgumentException.class, () -> BookSpeciesCatalog.require("toothless"));
        // Construction is refused for a title key that lacks the bda. prefix of the accepted keys,
        // and for a blank first argument.
        assertThrows(IllegalArgumentException.class, () -> new BookSpeciesCatalog.ReferencePage("page", "title.key", "bda.body"));
        assertThrows(IllegalArgumentException.class, () -> new BookSpeciesCatalog.ReferencePage(" ", "bda.title", "bda.body"));
    }
}
