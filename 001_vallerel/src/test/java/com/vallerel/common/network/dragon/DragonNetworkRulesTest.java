/*
 * Checks the dragon payloads on a registry-aware packet buffer backed by an unpooled Netty buffer.
 * A value that is encoded and then decoded must equal the original, and hand-written headers with
 * a wrong version, count or rig must make decoding throw IllegalArgumentException. Entry
 * constructors and the text limits are checked to refuse or cut values before they are written.
 */
package com.vallerel.common.network.dragon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedAnatomyFrame;
import com.vallerel.common.entity.dragon.MountedAuthoredAnimationClock;
import com.vallerel.common.entity.dragon.MountedAuthoredPose;
import com.vallerel.common.entity.dragon.MountedAuthoredRig;
import com.vallerel.common.entity.dragon.MountedRiderIntent;
import com.vallerel.common.entity.dragon.NightFuryFlightAnimationRules;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_9129;
import org.junit.jupiter.api.Test;

/** What the payloads carry over the wire, and what they refuse. */
class DragonNetworkRulesTest {
    /**
     * A fixed dragon id shared by the roster and id checks.
     */
    private static final UUID DRAGON = new UUID(7L, 9L);
    private static final class_2960 NIGHT_FURY = class_2960.method_60655("bda", "dragon");

    /**
     * Each call gives a new empty buffer, so every encode and decode starts with nothing else in
     * it.
     */
    private static class_9129 buffer() {
        return new class_9129(Unpooled.buffer(), class_5455.create());
    }

    @Test
    void rosterRoundTripsAndRefusesUnknownVersionsOversizedListsAndInconsistentEntries() {
        // away uses the short constructor with -1 as its entity id and every flag cleared; here
        // uses the longer constructor with entity id 12, a life stage, a dimension id and further
        // numbers.
        var away = new DragonRosterSnapshotPayload.Entry(DRAGON, -1, NIGHT_FURY, "Toothless", "Night Fury", false, false, false);
        var here = new DragonRosterSnapshotPayload.Entry(new UUID(7L, 10L), 12, NIGHT_FURY, "Stormfly", "Deadly Nadder", true,
                DragonLifeStage.TINY_TOOTH, 5, false, true, true, class_2960.method_60656("overworld"), 3, 64, -9);
        var roster = new DragonRosterSnapshotPayload(List.of(away, here));
        class_9129 wire = buffer();
        // Encoding and then decoding the two-entry roster gives an equal payload.
        DragonRosterSnapshotPayload.CODEC.encode(wire, roster);
        assertEquals(roster, DragonRosterSnapshotPayload.CODEC.decode(wire));

        // A header with a version one above WIRE_VERSION is refused; with the right version, a
        // count of 513 is refused even though no entries follow it.
        class_9129 future = buffer();
        future.method_10804(DragonRosterSnapshotPayload.WIRE_VERSION + 1);
        assertThrows(IllegalArgumentException.class, () -> DragonRosterSnapshotPayload.CODEC.decode(future));
        class_9129 flood = buffer();
        flood.method_10804(DragonRosterSnapshotPayload.WIRE_VERSION);
        flood.method_10804(513);
        assertThrows(IllegalArgumentException.class, () -> DragonRosterSnapshotPayload.CODEC.decode(flood));

        // Loaded needs an entity id, the baby flag must match the stage, and the empty UUID is no dragon.
        assertThrows(IllegalArgumentException.class, () -> new DragonRosterSnapshotPayload.Entry(DRAGON, -1, NIGHT_FURY, "a", "b", false, false, true));
        assertThrows(IllegalArgumentException.class, () -> new DragonRosterSnapshotPayload.Entry(DRAGON, 1, NIGHT_FURY, "a", "b", true,
                DragonLifeStage.BROAD_WING, 0, false, true));
        assertThrows(IllegalArgumentException.class, () -> new DragonRosterSnapshotPayload.Entry(new UUID(0L, 0L), -1, NIGHT_FURY, "a", "b", false, false, false));
        // A 97-character name is over the 96-character limit, so the constructor refuses it.
        assertThrows(IllegalArgumentException.class, () -> new DragonRosterSnapshotPayload.Entry(DRAGON, -1, NIGHT_FURY, "x".repeat(97), "b", false, false, false));
    }

    @Test
    void textIsCutToItsLimitWithoutSplittingASurrogatePair() {
        // Short text keeps at most 96 characters; when the 96th is the first half of a surrogate
        // pair, the cut moves back one and leaves 95. Summary text is cut to 256.
        assertEquals("a".repeat(96), DragonProfileNetworkLimits.boundShortText("a".repeat(100)));
        assertEquals("a".repeat(95), DragonProfileNetworkLimits.boundShortText("a".repeat(95) + "\uD83D\uDC09tail"));
        assertEquals(256, DragonProfileNetworkLimits.boundSummaryText("b".repeat(300)).length());
        assertEquals(DRAGON, DragonProfileNetworkLimits.requireDragonId(DRAGON, "dragonId"));
        assertThrows(IllegalArgumentException.class, () -> DragonProfileNetworkLimits.requireDragonId(new UUID(0L, 0L), "dragonId"));
    }

    @Test
    void anatomyFrameRoundTripsWithItsSourcePoseAndRejectsAnotherVersionOrRig() {
        // Starts from the rig's rest pose and changes the first and last values, so the decoded
        // source pose must differ from rest at both ends of the array.
        MountedAuthoredRig rig = MountedAuthoredRig.nightFury();
        float[] pose = rig.restPose().networkValues();
        pose[0] += 0.5F;
        pose[pose.length - 1] -= 0.25F;
        var base = MountedAuthoredAnimationClock.restore(rig, "walk", 3.0, 1.0, MountedAuthoredPose.fromNetwork(rig, pose), 2.0, 5.0);
        // Only support[1] is non-zero, so the decoded end support can be told apart from the
        // all-zero start support.
        float[] support = new float[MountedAnatomyFrame.SUPPORT_VALUES];
        support[1] = 0.75F;
        MountedAnatomyFrame frame = new MountedAnatomyFrame(100L, 3L, base, null, 4, 2, 0.25, true, true,
                NightFuryFlightAnimationRules.Route.GLIDE, MountedRiderIntent.NONE, FlightVector.BODY_FORWARD, 1.0,
                0, 0, 0, 0, 0, 0, 0, 0, new double[4], new double[4], new double[4], new float[MountedAnatomyFrame.SUPPORT_VALUES], support)
                .withGazeStart(FlightVector.BODY_UP);
        class_9129 wire = buffer();
        // A frame and then a null are written one after the other; reading gives back the frame
        // and then null, which the next read checks.
        MountedAnatomyCodec.write(wire, frame);
        MountedAnatomyCodec.write(wire, null);
        MountedAnatomyFrame read = MountedAnatomyCodec.read(wire);

        // Tick, epoch, clip name and phase survive the trip, the source pose comes back value for
        // value, and the gaze set with withGazeStart is kept.
        assertEquals(List.of(100L, 3L, "walk", 3.0), List.of(read.tick(), read.epoch(), read.base().clip(), read.base().phaseTicks()));
        assertArrayEquals(pose, read.base().transitionSource().networkValues());
        assertEquals(FlightVector.BODY_UP, read.rawGazeStart());
        assertArrayEquals(support, read.supportEnd());
        assertNull(MountedAnatomyCodec.read(wire));

        // The hand-built headers begin with a true presence flag and a version number; version 4
        // is refused, and version 3 followed by an unknown rig name, written as a string of at
        // most 64 characters, is refused too.
        class_9129 newer = buffer();
        newer.method_52964(true);
        newer.method_10804(4);
        assertThrows(IllegalArgumentException.class, () -> MountedAnatomyCodec.read(newer));
        class_9129 otherRig = buffer();
        otherRig.method_52964(true);
        otherRig.method_10804(3);
        otherRig.method_10788("another rig", 64);
        assertThrows(IllegalArgumentException.class, () -> MountedAnatomyCodec.read(otherRig));
    }
}
