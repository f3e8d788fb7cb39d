/*
 * Decides whether a fence gate can really be walked through, and is used by HooliganFenceGateGoal
 * before it opens one. isFunctional checks the gate block and the block above it, then runs
 * supportedPassage on the blocks on both sides along the gate's facing. supportedPassage first
 * finds a floor height and then tests a body-sized box standing on it.
 */
package com.vallerel.common.entity.hooligan;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2680;

/**
 * Geometry test for a usable fence gate: no fluid in the gate, clear headroom above it, and on both
 * sides a dry spot with a floor near the gate's level and room for a body.
 */
final class HooliganGatePassage {
    private HooliganGatePassage() {}

    static boolean isFunctional(class_1922 level, class_2338 gate, class_2680 state) {
        if (!(state.method_26204() instanceof class_2349)
                || !state.method_26227().method_15769()) return false;

        class_2350 facing = state.method_11654(class_2349.field_11177);
        return clearHeadroom(level, gate.method_10084())
                && supportedPassage(level, gate.method_10093(facing), gate.method_10264())
                && supportedPassage(level, gate.method_10093(facing.method_10153()), gate.method_10264());
    }

    private static boolean clearHeadroom(class_1922 level, class_2338 pos) {
        return level.method_8320(pos).method_26227().method_15769()
                && level.method_8320(pos).method_26220(level, pos).method_1110();
    }

    private static boolean supportedPassage(class_1922 level, class_2338 feet, int gateY) {
        double floor = Double.NEGATIVE_INFINITY;
        // Only boxes overlapping the middle of the column (0.2 to 0.8 on x and z) in the feet
        // block or the one below count, and their top must lie from 0.625 below to just above the
        // gate's y. Example: with the gate at y = 64, a full block below gives a top of 64 and
        // counts; a bottom slab at feet level gives 64.5 and does not.
        for (int dy = -1; dy <= 0; dy++) {
            class_2338 current = feet.method_10069(0, dy, 0);
            class_2680 state = level.method_8320(current);
            if (!state.method_26227().method_15769()) return false;
            for (class_238 shape : state.method_26220(level, current).method_1090()) {
                if (shape.field_1323 >= 0.8D || shape.field_1320 <= 0.2D
                        || shape.field_1321 >= 0.8D || shape.field_1324 <= 0.2D) continue;

                double top = current.method_10264() + shape.field_1325;
                // Only tops close below or level with the gate's own floor count as support.
                if (top <= gateY + 0.001D && top >= gateY - 0.625D) {
                    floor = Math.max(floor, top);
                }
            }
        }
        // No qualifying top means there is nothing to stand on.
        if (!Double.isFinite(floor)) return false;

        // A box 0.6 wide and 1.8 tall, lifted 0.001 above the floor so the supporting surface
        // itself does not count as an obstruction.
        class_238 body = new class_238(
                feet.method_10263() + 0.20D,
                floor + 0.001D,
                feet.method_10260() + 0.20D,
                feet.method_10263() + 0.80D,
                floor + 1.80D,
                feet.method_10260() + 0.80D);
        // Any fluid, or any collision box touching the body, from one block below to two above the
        // feet rejects the side.
        for (int dy = -1; dy <= 2; dy++) {
            class_2338 current = feet.method_10069(0, dy, 0);
            class_2680 state = level.method_8320(current);
            if (!state.method_26227().method_15769()) return false;
            for (class_238 shape : state.method_26220(level, current).method_1090()) {
                if (shape.method_996(current).method_994(body)) return false;
            }
        }
        return true;
    }
}
