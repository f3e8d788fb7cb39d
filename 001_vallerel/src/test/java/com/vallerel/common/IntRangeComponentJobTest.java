/*
 * Boots a dedicated server once for the whole class and shuts it down after the last test. The
 * test looks up the int-range data component by its id and attaches a range to a stack of a
 * registered item. It encodes the stack with the server's registry access, then checks both the
 * raw saved tag and a decode of that tag. The before-all boot must run first, because the
 * registries and the server's registry access are read from the booted server.
 */
package com.vallerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vallerel.core.api.range.datatype.IntRange;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_9331;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The core library's IntRange, registered as the data component bda:int_range, survives an item stack's save and load. */
class IntRangeComponentJobTest {
    @BeforeAll
    static void boot() throws Exception {
        FabricServerLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    @Test
    @SuppressWarnings("unchecked")
    void intRangeComponentIsSavedWithTheStackAndReadBack() {
        // Looking the component up by id and then comparing it by identity with the static field
        // checks that registration put that same object under that id.
        class_9331<IntRange> type = (class_9331<IntRange>) class_7923.field_49658.method_10223(class_2960.method_60655("bda", "int_range"));
        assertSame(BDADataComponents.INT_RANGE, type);
        class_5455 registries = FabricServerLauncher.server().method_30611();
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("bda", "hatch_stick")));
        stack.method_57379(type, new IntRange(-3, 12));

        class_2487 saved = (class_2487) stack.method_57358(registries);
        // In the saved stack tag, components sit in a "components" compound keyed by the component
        // id, and the range is stored as int fields min and max.
        class_2487 range = saved.method_10562("components").method_10562("bda:int_range");
        assertEquals(-3, range.method_10550("min"));
        assertEquals(12, range.method_10550("max"));
        // Round trip: decoding the saved tag must give back a component equal to the range that
        // was set.
        assertEquals(new IntRange(-3, 12), class_1799.method_57359(registries, saved).method_57824(type));
    }
}
