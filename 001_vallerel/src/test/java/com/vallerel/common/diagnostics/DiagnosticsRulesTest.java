/*
 * Checks FocusedGameTestSelection.select, DragonInspectorCapture and the DragonInspectorLayer bit
 * masks directly, with no game booted.
 */
package com.vallerel.common.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.testing.FocusedGameTestSelection;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

/** Focused GameTest selection, capture limits and inspector layer masks. */
class DiagnosticsRulesTest {
    /**
     * Two names end in takeoff, and Egg.HATCH has an upper-case method name.
     */
    private static final List<String> TESTS = List.of("bda.spawn.spawn_test", "bda.flight.takeoff", "bda.other.takeoff", "Egg.HATCH");

    @Test
    void focusedTestsMatchTheirMethodNameExactlyOnce() {
        // A blank filter returns the very same list object.
        assertSame(TESTS, FocusedGameTestSelection.select(TESTS, " ", Function.identity()));
        // The result follows list order, not filter order: hatch comes first in the filter, yet
        // Egg.HATCH comes last.
        assertEquals(List.of("bda.spawn.spawn_test", "Egg.HATCH"), FocusedGameTestSelection.select(TESTS, "hatch,spawn_test", Function.identity()));
        // Two tests share "takeoff"; "missing" matches none; "spawn_test," leaves an empty name.
        assertThrows(IllegalArgumentException.class, () -> FocusedGameTestSelection.select(TESTS, "takeoff", Function.identity()));
        assertThrows(IllegalArgumentException.class, () -> FocusedGameTestSelection.select(TESTS, "missing", Function.identity()));
        assertThrows(IllegalArgumentException.class, () -> FocusedGameTestSelection.select(TESTS, "spawn_test,", Function.identity()));
        // hatch selects Egg.HATCH, but Spawn_Test is refused even though spawn_test is in the
        // list.
        assertThrows(IllegalArgumentException.class, () -> FocusedGameTestSelection.select(TESTS, "Spawn_Test", Function.identity()));
        // A filter of nine single-letter names is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> FocusedGameTestSelection.select(TESTS, "a,b,c,d,e,f,g,h,i", Function.identity()));
    }

    @Test
    void aCaptureRefusesLineBreaksOversizedRecordsAndWritesItsEndRecordOnce() {
        DragonInspectorCapture capture = new DragonInspectorCapture("{\"record\":\"manifest\"}");
        assertTrue(capture.sample("{\"t\":1}"));
        // A record with a line break is refused, and so is one of exactly MAX_RECORD_BYTES x
        // characters. Neither one counts as a sample.
        assertFalse(capture.sample("{\"t\":\n2}"));
        assertFalse(capture.sample("x".repeat(DragonInspectorCapture.MAX_RECORD_BYTES)));
        assertEquals(1, capture.samples());
        // finish returns the manifest, the one accepted sample and the end record: three lines.
        List<String> lines = capture.finish("duration_complete");
        assertEquals(3, lines.size());
        // bytesBeforeTrailer is 30: the 21-character manifest and the 7-character sample, each
        // followed by a one-byte line end, give 22 + 8.
        assertEquals("{\"record\":\"end\",\"reason\":\"duration_complete\",\"samples\":1,\"bytesBeforeTrailer\":30}", lines.getLast());
        // After finish, sample refuses input and a second finish throws.
        assertFalse(capture.sample("{}"));
        assertThrows(IllegalStateException.class, () -> capture.finish("again"));
        // Bad Reason, with its capital letters and space, is refused as a reason. A null manifest
        // is refused by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new DragonInspectorCapture("{}").finish("Bad Reason"));
        assertThrows(IllegalArgumentException.class, () -> new DragonInspectorCapture(null));
    }

    @Test
    void layerBitsFollowTheirOrder() {
        // 511 is 2^9 - 1, the lowest nine bits all set. DEFAULT holds only the ROUTE and
        // PERCEPTION bits.
        assertEquals(511, DragonInspectorLayer.ALL);
        assertEquals(DragonInspectorLayer.ROUTE.bit() | DragonInspectorLayer.PERCEPTION.bit(), DragonInspectorLayer.DEFAULT);
        assertTrue(DragonInspectorLayer.PERCEPTION.enabled(DragonInspectorLayer.DEFAULT));
        assertFalse(DragonInspectorLayer.FLIGHT.enabled(DragonInspectorLayer.DEFAULT));
    }
}
