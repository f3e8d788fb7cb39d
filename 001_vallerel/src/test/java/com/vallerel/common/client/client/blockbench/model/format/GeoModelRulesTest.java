/*
 * Parses inline .geo.json strings with BedrockEntityGeometry.from, builds the part tree through
 * create, and checks each part's transform. HEADER opens the format wrapper up to the description
 * object, so each case supplies only the description and the bones.
 */
package com.vallerel.common.client.client.blockbench.model.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.class_5603;
import net.minecraft.class_630;
import org.junit.jupiter.api.Test;

/** The .geo.json records and the model built from them (bone offsets, locators, rotated cubes). */
class GeoModelRulesTest {
    private static final String HEADER = "{\"format_version\": \"1.12.0\", \"minecraft:geometry\": [{\"description\": ";

    /**
     * Compares the six fields of the transform with x, y, z and the three angles in radians,
     * within 1.0E-6.
     */
    private static void assertTransform(class_5603 t, float x, float y, float z, double pitch, double yaw, double roll) {
        assertEquals(x, t.field_27702, 1.0E-6);
        assertEquals(y, t.field_27703, 1.0E-6);
        assertEquals(z, t.field_27704, 1.0E-6);
        assertEquals(pitch, t.field_27705, 1.0E-6);
        assertEquals(yaw, t.field_27706, 1.0E-6);
        assertEquals(roll, t.field_27707, 1.0E-6);
    }

    @Test
    void bonesSitAtTheirPivotRelativeToTheParentWithYFlipped() {
        BedrockEntityGeometry geometry = BedrockEntityGeometry.from(HEADER + "{\"identifier\": \"geometry.test\", \"texture_width\": 64,"
                + " \"texture_height\": 32}, \"bones\": ["
                + "{\"name\": \"body\", \"pivot\": [0, 24, 0], \"rotation\": [90, 0, 0], \"cubes\": [{\"origin\": [-4, 12, -2], \"size\": [8, 12, 4]}]},"
                + "{\"name\": \"head\", \"parent\": \"body\", \"pivot\": [2, 20, 1], \"rotation\": [0, 90, 0],"
                + " \"cubes\": [{\"origin\": [0, 20, 0], \"size\": [2, 2, 2], \"pivot\": [2, 22, 1], \"rotation\": [0, 0, 45]}],"
                + " \"locators\": {\"eye\": [1, 21, 0]}}]}]}");
        class_630 root = geometry.create().method_32109();
        class_630 body = root.method_32086("body");
        class_630 head = body.method_32086("head");

        // A root bone takes no offset and its rotation is ignored.
        assertTransform(body.method_32084(), 0, 0, 0, 0, 0, 0);
        // The head pivot (2, 20, 1) less the body pivot (0, 24, 0) gives x 2, y 24 − 20 = 4 after
        // the flip, and z 1; a yaw of 90 degrees becomes π/2.
        assertTransform(head.method_32084(), 2, 4, 1, 0, Math.PI / 2, 0);
        // The eye (1, 21, 0) taken relative to the head pivot (2, 20, 1) gives 1 − 2 = −1, a
        // flipped 20 − 21 = −1, and 0 − 1 = −1.
        assertTransform(head.method_32086("internal_locator__eye").method_32084(), -1, -1, -1, 0, 0, 0);
        // The rotated cube gets its own part at the cube pivot.
        assertTransform(head.method_32086("%head%0").method_32084(), 0, -2, 0, 0, 0, Math.PI / 4);
        // The lookup itself is the check: a root locator part exists though no locators were
        // declared on the root.
        root.method_32086("internal_locator__root");
        // The cube gave no mirror entry, so it reads as false.
        assertFalse(geometry.geometry().getFirst().bones().getFirst().cubes().getFirst().mirror());
    }

    @Test
    void missingPartsTakeDefaultsAndBrokenFilesAreRefused() {
        // A description with only an identifier yields no bones, a zero bounds offset and a
        // texture width of 0.
        ModelGeometry bare = BedrockEntityGeometry.from(HEADER + "{\"identifier\": \"geometry.bare\"}}]}").geometry().getFirst();
        assertEquals(List.of(), bare.bones());
        assertEquals(List.of(0.0F, 0.0F, 0.0F), bare.description().visibleBoundsOffset());
        assertEquals(0, bare.description().textureWidth());

        // No identifier: the file is not a model.
        assertNull(BedrockEntityGeometry.from(HEADER + "{\"texture_width\": 64}}]}"));
        // A child listed before its parent cannot be built; the error names the model.
        BedrockEntityGeometry orphan = BedrockEntityGeometry.from(HEADER + "{\"identifier\": \"geometry.orphan\"}, \"bones\": ["
                + "{\"name\": \"head\", \"parent\": \"body\", \"pivot\": [0, 0, 0]}, {\"name\": \"body\", \"pivot\": [0, 0, 0]}]}]}");
        // The head names body as its parent before body is listed, so create throws; the message
        // must name the model's identifier.
        IllegalArgumentException failure = assertThrows(IllegalArgumentException.class, orphan::create);
        assertTrue(failure.getMessage().contains("geometry.orphan"));
        // A file with no geometry entries parses, but create refuses it.
        assertThrows(IllegalArgumentException.class, () -> new BedrockEntityGeometry("1.12.0", List.of()).create());
    }
}
