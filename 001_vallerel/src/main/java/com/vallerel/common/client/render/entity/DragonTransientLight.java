/*
 * Keeps short-lived light sources at block cells and publishes them as an immutable snapshot that
 * emission() reads. Each tick follows the client's current level, drops every source when that
 * level changes, and expires old ones. emit() places a source, moving it to an open neighbour when
 * needed. After any change the snapshot is replaced first. Then the light engine is asked to
 * recheck each changed cell the level accepts, so lookups during those rechecks already see the
 * new values.
 */
package com.vallerel.common.client.render.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3562;
import net.minecraft.class_638;

/** Client-local point emitters for events that have no true block position. */
public final class DragonTransientLight {
    private static final TransientLightSources SOURCES = new TransientLightSources(32);
    private static class_638 level;
    private static class_3562 engine;
    /** Immutable snapshot of the published sources for one light engine. */
    private record Emissions(Object engine, Map<Long, Integer> sources) {
    }

    /**
     * Replaced whole on every change and marked volatile, so a reader gets the engine and its
     * sources from one publication.
     */
    private static volatile Emissions emissions = new Emissions(null, Map.of());

    private DragonTransientLight() {
    }

    /** Follows level changes and expires old sources. */
    public static void tick(class_310 client) {
        if (client.field_1687 != level) {
            // Old keys are rechecked against the old level and engine before the fields move on.
            // The empty snapshot is already published, so their emission reads 0 during that
            // recheck.
            final ArrayList<Long> cleared = new ArrayList<>();
            SOURCES.clear(cleared::add);
            emissions = new Emissions(null, Map.of());
            for (final long key : cleared) {
                if (engine != null && level != null && level.method_22340(class_2338.method_10092(key))) {
                    engine.method_15513(class_2338.method_10092(key));
                }
            }
            level = client.field_1687;
            engine = level == null ? null : level.method_22336().method_15562(class_1944.field_9282);
        }
        if (level == null) {
            return;
        }
        final ArrayList<Long> expired = new ArrayList<>();
        SOURCES.expire(level.method_8510(), key -> level.method_22340(class_2338.method_10092(key)),
                expired::add);
        publishAndCheck(expired);
    }

    /** Emits at the position's cell, or at a neighbouring open cell when that one is solid. */
    public static void emit(class_243 position, int strength, int ticks) {
        // Runs tick first so that level and engine match the current client before the source is
        // placed.
        tick(class_310.method_1551());
        if (level == null || position == null || !Double.isFinite(position.method_1027())) {
            return; // no engine update for an invalid position
        }
        class_2338 blockPosition = class_2338.method_49638(position);
        if (!level.method_22340(blockPosition)) {
            return;
        }
        if (level.method_8320(blockPosition).method_26216(level, blockPosition)) {
            class_2338 emitter = null;
            // Directions are tried in class_2350.values() order and the first open cell wins. If
            // all six are blocked, nothing is emitted.
            for (class_2350 direction : class_2350.values()) {
                class_2338 candidate = blockPosition.method_10093(direction);
                if (level.method_22340(candidate) && !level.method_8320(candidate).method_26216(level, candidate)) {
                    emitter = candidate;
                    break;
                }
            }
            if (emitter == null) {
                return;
            }
            blockPosition = emitter;
        }
        final ArrayList<Long> changed = new ArrayList<>();
        // The position is packed into the long key that class_2338.method_10092 turns back into a
        // position for the rechecks.
        SOURCES.emit(blockPosition.method_10063(), strength, level.method_8510(), ticks, changed::add);
        publishAndCheck(changed);
    }

    /**
     * Callers reach this only after the level has been checked as set; the snapshot is built
     * before any recheck runs.
     */
    private static void publishAndCheck(List<Long> changed) {
        emissions = new Emissions(engine, SOURCES.snapshot(level.method_8510()));
        for (final long key : changed) {
            if (level.method_22340(class_2338.method_10092(key))) {
                engine.method_15513(class_2338.method_10092(key));
            }
        }
    }

    /** Published emission at the position for the given engine; 0 for any other engine. */
    public static int emission(Object queriedEngine, long key) {
        // Reading the volatile field once keeps the engine comparison and the map lookup on the
        // same snapshot.
        final Emissions snapshot = emissions;
        return queriedEngine == snapshot.engine()
                ? snapshot.sources().getOrDefault(key, 0) : 0;
    }
}
