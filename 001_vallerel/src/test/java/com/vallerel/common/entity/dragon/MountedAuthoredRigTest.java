/*
 * Exercises MountedAuthoredRig against a small hand-written geometry and clip read from strings,
 * and against the built-in nightFury rig. The tests cover the locator position a sampled pose
 * yields, looping versus held clips, the additive and blended layering helpers, and the resource
 * fingerprint. Every position check goes through assertNear, because locators come out of
 * rotations and are compared within 1e-9 rather than exactly.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MountedAuthoredRigTest {
    /**
     * The locator is listed before its parent arm on purpose. Its pivot sits 16 units further
     * along -Z than the arm's, and the test expects (0, 1, -1), so pivots are read in sixteenths
     * of a block.
     */
    private static final String GEOMETRY = """
            {"minecraft:geometry": [{"bones": [
              {"name": "locator_tip", "parent": "arm", "pivot": [0, 16, -16]},
              {"name": "arm", "pivot": [0, 16, 0]}]}]}""";
    /**
     * One looping 1-second clip turns the arm from 0 to -90 degrees about X. It is sampled as 20
     * ticks, so tick 10 is the 45-degree midpoint.
     */
    private static final String ANIMATION = """
            {"animations": {"animation.test.raise": {"loop": true, "animation_length": 1.0,
              "bones": {"arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [-90, 0, 0]}}}}}}""";

    /**
     * The clip prefix "animation.test." plus the requested name "raise" gives the animation key
     * "animation.test.raise" that ANIMATION defines.
     */
    private static MountedAuthoredRig rig(String geometry, String animation) {
        return MountedAuthoredRig.read(new StringReader(geometry), new StringReader(animation), "animation.test.",
                Set.of("raise"));
    }

    private static void assertNear(FlightVector expected, FlightVector actual) {
        // The message is built lazily through the supplier, so the vectors are formatted only when
        // the check fails.
        assertTrue(expected.subtract(actual).length() < 1.0E-9, () -> expected + " != " + actual);
    }

    @Test
    void locatorFollowsItsParentThroughTheClip() {
        MountedAuthoredRig rig = rig(GEOMETRY, ANIMATION);
        // Parents come first whatever the file order; the locator hangs one block ahead of the arm.
        assertEquals(-1, rig.parentIndex(rig.index("arm")));
        assertNear(new FlightVector(0, 1, -1), rig.locator(rig.restPose(), "locator_tip"));
        // Half way through the clip the arm has turned 45 degrees, and the loop wraps at 20 ticks.
        double half = Math.sqrt(0.5);
        // The locator hangs (0, 0, -1) from the arm pivot at y = 1. Turned 45 degrees, it lands at
        // y = 1 + sqrt(0.5) and z = -sqrt(0.5).
        assertNear(new FlightVector(0, 1 + half, -half), rig.locator(rig.sample("raise", 10), "locator_tip"));
        // Tick 25 of a 20-tick loop wraps to tick 5, so both samples must be the same pose.
        assertEquals(rig.sample("raise", 5), rig.sample("raise", 25));
    }

    @Test
    void nightFuryEatLowersTheMouthAndReturns() {
        MountedAuthoredRig rig = MountedAuthoredRig.nightFury();
        MountedAuthoredRig.Clip eat = rig.clip("eat");
        double rest = rig.locator(rig.restPose(), "locator_mouth").y();
        // Halfway through eat the mouth locator must sit at least half a block below rest.
        double lowest = rig.locator(rig.sample("eat", eat.lengthTicks() / 2), "locator_mouth").y();
        assertTrue(lowest < rest - 0.5);
        // A clip that does not loop holds its last frame.
        assertEquals(rig.sample("eat", eat.lengthTicks()), rig.sample("eat", eat.lengthTicks() + 40));
        // Holding the last frame also means the mouth is back at its rest height, within 1e-9.
        assertEquals(rest, rig.locator(rig.sample("eat", eat.lengthTicks() + 40), "locator_mouth").y(), 1.0E-9);
    }

    @Test
    void layeringAndBlendingAgree() {
        MountedAuthoredRig rig = MountedAuthoredRig.nightFury();
        MountedAuthoredPose flying = rig.sample("fly", 7);
        // Adding a clip to the rest pose is the clip itself; a pose relative to itself adds nothing.
        assertEquals(rig.sample("bite_overlay", 6), rig.additiveOverlay(rig.restPose(), "bite_overlay", 6, false));
        assertEquals(rig.restPose(), rig.relativeActionPose(flying, flying));
        // A blend weight of 0.0 leaves the base pose untouched, for both the additive blend and
        // the plain blend.
        assertEquals(flying, rig.blendAdditiveOwned(flying, rig.restPose(), "bite_overlay", 0.0));
        assertEquals(flying, rig.blendOwned(rig.restPose(), flying, "glide", 0.0));
        // A weight of 1.0 replaces the pose with glide's tick-0 sample.
        assertEquals(rig.sample("glide", 0), rig.blendOwned(rig.restPose(), flying, "glide", 1.0));
    }

    @Test
    void fingerprintFollowsContentNotFormatting() {
        String fingerprint = MountedAuthoredRig.resourceFingerprint(new StringReader(GEOMETRY),
                new StringReader(ANIMATION));
        // Collapsing newlines to spaces keeps the fingerprint, so whitespace is not part of what
        // is hashed.
        assertEquals(fingerprint, rig(GEOMETRY.replace("\n", " "), ANIMATION).fingerprint());
        // Changing one pivot value from -16 to -15 must change the fingerprint.
        assertNotEquals(fingerprint, MountedAuthoredRig.resourceFingerprint(
                new StringReader(GEOMETRY.replace("-16", "-15")), new StringReader(ANIMATION)));
        // An animation file with no clips at all, so no raise clip either, makes read throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> rig(GEOMETRY, "{\"animations\": {}}"));
    }
}
