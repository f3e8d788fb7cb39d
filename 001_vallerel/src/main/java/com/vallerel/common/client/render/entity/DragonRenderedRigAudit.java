/*
 * Keeps, for each entity, the bone world points reported during one render time, plus a rolling
 * history of the last four such times, all gated by a system property read once when the class
 * loads. capture groups points by world time plus partial tick and starts a new record whenever
 * that time changes. The two sample methods return copies of either the latest record or the
 * record matching a given time.
 */
package com.vallerel.common.client.render.entity;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_243;

/// Records rendered bone world positions per dragon when the `bda.clientAudit` system property is
/// set, keeping the last four render times.
public final class DragonRenderedRigAudit {

    static final boolean ENABLED = Boolean.getBoolean("bda.clientAudit");
    /**
     * Weak keys let an entity's entry drop once nothing else holds that entity, so audit data does
     * not keep it alive.
     */
    private static final Map<class_1297, Points> OBSERVED =
            new WeakHashMap<>();
    private static final Map<class_1297, ArrayDeque<Points>> HISTORY =
            new WeakHashMap<>();

    private DragonRenderedRigAudit() {
    }

    static void capture(class_1297 pDragon, float pPartial, String pBone, class_243 pWorldPoint) {
        if (!ENABLED || pWorldPoint == null || !Double.isFinite(pWorldPoint.method_1027())) {
            return;
        }
        double time = (double) pDragon.method_37908().method_8510() + pPartial;
        Points points = OBSERVED.get(pDragon);
        // A new record starts whenever the time differs: tick 100 with partial 0.25 gives 100.25,
        // and a later bone reported at the same 100.25 joins that record.
        if (points == null || points.time() != time) {
            points = new Points(time, new LinkedHashMap<>());
            OBSERVED.put(pDragon, points);
            ArrayDeque<Points> history =
                    HISTORY.computeIfAbsent(pDragon, ignored -> new ArrayDeque<>());
            history.addLast(points);
            // Trims to the four newest records so the history stays bounded.
            while (history.size() > 4) {
                history.removeFirst();
            }
        }
        points.positions().put(pBone, pWorldPoint);
    }

    public static Points sample(class_1297 pDragon) {
        Points points = ENABLED
                ? OBSERVED.get(pDragon)
                : null;
        return points == null
                ? null
                : new Points(points.time(), Map.copyOf(points.positions()));
    }

    public static Points sample(class_1297 pDragon, double pTime) {
        ArrayDeque<Points> history = ENABLED
                ? HISTORY.get(pDragon)
                : null;
        if (history == null) {
            return null;
        }
        for (Points points : history) {
            // Matches within 1e-4 instead of exact equality, and the first match from oldest to
            // newest wins.
            if (Math.abs(points.time() - pTime) < 1.0e-4) {
                return new Points(points.time(), Map.copyOf(points.positions()));
            }
        }
        return null;
    }

    public record Points(double time, Map<String, class_243> positions) {
    }
}
