/*
 * Writes JSON Lines audit rows about collision queries made by nadder spine and gronckle lava
 * projectiles. The work happens only when the system properties bda.audit.spineCollision or
 * bda.audit.lavaCollision are set. A projectile claims a numbered slot when it is created. Then
 * begin and finish bracket one selected tick in a Frame kept in a per-thread chain, and the query,
 * predicate and hit hooks add to that frame while observing matches the projectile by identity.
 * Frame rows are written whole on finish, while enrollment, quota and release rows are written at
 * once. All output goes through one synchronized append method, and the first failure sets a flag
 * that stops further output.
 */
package com.vallerel.common.entity.projectile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3966;
import net.minecraft.class_9109;

/**
 * Opt-in server-only collision-query audit for nadder spines and gronckle lava.
 * It records selected ages for a bounded number of server projectiles, a bounded
 * candidate sequence for a bounded number of entity queries per tick and the
 * Neo hook result. It is completely disabled by default.
 */
public final class SpineCollisionAudit {
    /**
     * Read once when the class initializes, so the property has to be set before this class loads;
     * changing it later has no effect.
     */
    public static final boolean ENABLED =
            Boolean.getBoolean("bda.audit.spineCollision");
    public static final boolean LAVA_ENABLED =
            Boolean.getBoolean("bda.audit.lavaCollision");
    /**
     * When both flags are off, the budgets, CURRENT and JSON stay null, so each public entry point
     * checks its flag before touching them.
     */
    private static final boolean ANY_ENABLED = ENABLED || LAVA_ENABLED;
    private static final SpineCollisionAuditBudget BUDGET =
            ENABLED ? new SpineCollisionAuditBudget() : null;
    /**
     * Lava gets its own counter capped at 16 slots, so spine and lava slot numbers overlap and are
     * told apart by the row kind.
     */
    private static final SpineCollisionAuditBudget LAVA_BUDGET =
            LAVA_ENABLED ? new SpineCollisionAuditBudget(
                    SpineCollisionAuditBudget.LAVA_PROJECTILES) : null;
    /**
     * Holds the innermost open Frame for this thread; each frame links to the one it replaced, so
     * nested begin calls unwind in order.
     */
    private static final ThreadLocal<Frame> CURRENT =
            ANY_ENABLED ? new ThreadLocal<>() : null;
    private static final Gson JSON = ANY_ENABLED ? new Gson() : null;
    /**
     * Resolved lazily on the first write, under the class lock held by write.
     */
    private static Path output;
    /**
     * Volatile because hooks read it without the lock while fail sets it inside the lock; once
     * true it is never cleared.
     */
    private static volatile boolean failed;
    /**
     * These three flags are read and set only inside synchronized methods, so each message is
     * emitted at most once per process.
     */
    private static boolean announced;
    private static boolean spineQuotaReported;
    private static boolean lavaQuotaReported;

    private SpineCollisionAudit() {
    }

    /**
     * The first thirty-two non-client spines claim an audit slot; later spines
     * get -1 and the exhausted quota is reported once.
     */
    public static int claim(DeadlyNadderSpikeProjectile projectile) {
        // A true field_9236 on the projectile's level returns -1, the same value as an exhausted
        // quota, so callers handle both alike.
        if (!ENABLED || failed || projectile.method_37908().field_9236) {
            return -1;
        }
        // Slots run from 1 to 32; for example, the 33rd server spine gets -1 and triggers the
        // single quota row.
        int slot = BUDGET.claim();
        enrollment(projectile, slot, false);
        return slot;
    }

    public static int claim(GronckleLavaProjectile projectile) {
        if (!LAVA_ENABLED || failed || projectile.method_37908().field_9236) {
            return -1;
        }
        int slot = LAVA_BUDGET.claim();
        enrollment(projectile, slot, true);
        return slot;
    }

    /**
     * A positive slot writes a SELECTED_SERVER row with projectile and owner snapshots; -1 goes to
     * quotaExceeded, which reports only once per kind.
     */
    private static void enrollment(class_1676 projectile, int slot, boolean lava) {
        if (slot > 0) {
            try {
                JsonObject row = new JsonObject();
                row.addProperty("kind", lava ? "SELECTED_SERVER_LAVA"
                        : "SELECTED_SERVER_SPINE");
                row.addProperty("slot", slot);
                row.add("projectile", entity(projectile));
                row.add("owner", entity(projectile.method_24921()));
                write(row);
            } catch (RuntimeException failure) {
                fail(failure);
            }
        } else {
            quotaExceeded(lava);
        }
    }

    /**
     * Synchronized so the check and set of each kind's flag is atomic; for example, the 17th lava
     * claim writes maximum 16, and the 18th writes nothing.
     */
    private static synchronized void quotaExceeded(boolean lava) {
        if (failed || (lava ? lavaQuotaReported : spineQuotaReported)) {
            return;
        }
        if (lava) {
            lavaQuotaReported = true;
        } else {
            spineQuotaReported = true;
        }
        try {
            JsonObject row = new JsonObject();
            row.addProperty("kind", "PROJECTILE_QUOTA_EXHAUSTED");
            row.addProperty("projectileKind", lava ? "lava" : "spine");
            row.addProperty("maximum", lava
                    ? SpineCollisionAuditBudget.LAVA_PROJECTILES
                    : SpineCollisionAuditBudget.PROJECTILES);
            row.addProperty("furtherEnrollmentRequestsOmitted", true);
            write(row);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /**
     * Observes the server-only fire edge that immediately precedes the real
     * {@code addFreshEntity} call.
     */
    public static void lavaRelease(GronckleLavaProjectile projectile,
                                   class_1309 target, int slot) {
        // The range check skips projectiles holding -1 or a slot the lava budget could not have
        // issued.
        if (!LAVA_ENABLED || failed || slot <= 0
                || slot > SpineCollisionAuditBudget.LAVA_PROJECTILES
                || projectile.method_37908().field_9236) {
            return;
        }
        try {
            JsonObject row = new JsonObject();
            row.addProperty("kind", "ACTUAL_LAVA_RELEASE");
            row.addProperty("slot", slot);
            row.add("projectile", entity(projectile));
            row.add("owner", entity(projectile.method_24921()));
            row.add("targetAtRelease", entity(target));
            row.addProperty("observation",
                    "after constructor, before original addFreshEntity");
            write(row);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /**
     * Starts a frame for the server tick of a selected projectile; returns null
     * when the slot or the current age is not captured.
     */
    public static Frame begin(DeadlyNadderSpikeProjectile projectile, int slot) {
        // Slot and age must both fall in range; for example, spine slot 5 is captured at ages 2
        // through 6 and returns null at age 7, while lava starts at age 1.
        if (!ENABLED || failed || !SpineCollisionAuditBudget.captures(slot,
                projectile.field_6012)) {
            return null;
        }
        return beginCaptured(projectile, slot);
    }

    public static Frame begin(GronckleLavaProjectile projectile, int slot) {
        if (!LAVA_ENABLED || failed
                || !SpineCollisionAuditBudget.capturesLava(slot,
                        projectile.field_6012)) {
            return null;
        }
        return beginCaptured(projectile, slot);
    }

    /**
     * The new frame records the current one as its previous before replacing it, so observing sees
     * only this projectile until finish restores the chain.
     */
    private static Frame beginCaptured(class_1676 projectile, int slot) {
        try {
            Frame frame = new Frame(CURRENT.get(), projectile, slot);
            CURRENT.set(frame);
            return frame;
        } catch (RuntimeException failure) {
            fail(failure);
            return null;
        }
    }

    /**
     * Only the non-null frame returned by begin should be passed here; the thread-local is
     * restored even when failed is set, so the chain never stays pointing at a finished frame.
     */
    public static void finish(Frame frame, boolean nativeTickReturned) {
        if (frame == null) {
            return;
        }
        // remove, rather than set(null), drops this thread's entry entirely once the outermost
        // frame closes.
        if (frame.previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(frame.previous);
        }
        try {
            frame.row.addProperty("nativeTickReturned", nativeTickReturned);
            frame.row.addProperty("queriesObserved", frame.queryCount);
            // For example, six queries in one tick with a limit of 4 give queriesOmitted 2; only
            // the first four appear in the queries array.
            frame.row.addProperty("queriesOmitted",
                    Math.max(0, frame.queryCount - SpineCollisionAuditBudget.QUERIES));
            frame.row.add("after", entity(frame.projectile));
            // An actualLavaImpact object is added only for lava projectiles that expose a non-null
            // impact observation; the direct target is stored as its string form or JSON null.
            if (frame.projectile instanceof GronckleLavaProjectile lava
                    && lava.impactObservation() != null) {
                GronckleLavaProjectile.ImpactObservation impact =
                        lava.impactObservation();
                JsonObject observed = new JsonObject();
                observed.addProperty("entityTick", impact.entityTick());
                observed.add("position", vector(impact.position()));
                observed.addProperty("directTarget",
                        impact.directTarget() == null
                                ? null : impact.directTarget().toString());
                observed.addProperty("affectedTargets",
                        impact.affectedTargets());
                observed.addProperty("damagedTargets",
                        impact.damagedTargets());
                frame.row.add("actualLavaImpact", observed);
            }
            // The frame row, including every retained query and candidate, leaves memory only here
            // as one line; earlier hooks only changed it in place.
            write(frame.row);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /** Only the selected server projectile currently being ticked may pay query cost. */
    public static boolean observing(class_1297 projectile) {
        if (!ANY_ENABLED || failed) {
            return false;
        }
        Frame frame = CURRENT.get();
        return frame != null && frame.projectile == projectile;
    }

    /**
     * Starts one entity query; nested queries are stacked on the current frame.
     */
    public static Query beginQuery(
            class_1297 projectile,
            class_243 start,
            class_243 end,
            class_238 broadphase,
            float inflation
    ) {
        if (!observing(projectile)) {
            return null;
        }
        Frame frame = CURRENT.get();
        try {
            // The count grows for every query, even past the limit, so totals stay exact; only
            // indexes 1 through 4 get a row.
            int index = ++frame.queryCount;
            // Queries past the limit are still pushed with a null row, so finishQuery can pop them
            // and keep the nesting in step.
            Query query = new Query(frame.currentQuery,
                    index <= SpineCollisionAuditBudget.QUERIES);
            frame.currentQuery = query;
            if (query.row != null) {
                query.row.addProperty("projectileTickAtQuery", projectile.field_6012);
                query.row.addProperty("gameTime", projectile.method_37908().method_8510());
                query.row.add("start", vector(start));
                query.row.add("end", vector(end));
                query.row.add("broadphase", box(broadphase));
                query.row.addProperty("targetInflation", inflation);
                query.row.add("ownerAtQuery", entity(frame.projectile.method_24921()));
                // The owner is read a second time to find the intended target, which is present
                // only when the owner is a class_1308; otherwise the entry is marked absent.
                class_1297 owner = frame.projectile.method_24921();
                query.row.add("intendedTargetAtQuery", entity(
                        owner instanceof class_1308 mob ? mob.method_5968() : null));
                // The query row joins the frame's queries array, which is already attached to the
                // frame row, so fields added later still reach the output.
                frame.queries.add(query.row);
            }
            return query;
        } catch (RuntimeException failure) {
            fail(failure);
            return null;
        }
    }

    public static void finishQuery(Query query, class_3966 result,
                                   boolean nativeQueryReturned) {
        if (query == null) {
            return;
        }
        // The query is popped before the row check, so omitted queries still unwind; a missing
        // frame only skips the pop.
        Frame frame = CURRENT.get();
        if (frame != null) {
            frame.currentQuery = query.previous;
        }
        if (query.row == null) {
            return;
        }
        try {
            query.row.addProperty("nativeQueryReturned", nativeQueryReturned);
            query.row.addProperty("predicateCalls", query.candidateCount);
            // For example, 40 predicate calls with a limit of 32 record 32 candidates and
            // candidatesOmitted 8.
            query.row.addProperty("candidatesOmitted",
                    Math.max(0, query.candidateCount
                            - SpineCollisionAuditBudget.CANDIDATES));
            query.row.add("actualEntityHit", hit(result));
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    public static void predicate(
            class_1297 projectile,
            class_1297 candidate,
            boolean ownerExcluded,
            boolean allianceEvaluated,
            boolean allied,
            Boolean superclassAccepted,
            boolean accepted
    ) {
        if (!observing(projectile)) {
            return;
        }
        // Candidates go to the innermost open query; a predicate call with no open query is
        // ignored and is not counted.
        Query query = CURRENT.get().currentQuery;
        if (query == null) {
            return;
        }
        // The post-increment gives a zero-based index, so calls 1 through 32 are recorded and
        // later calls are counted only.
        int index = query.candidateCount++;
        if (query.row == null
                || !SpineCollisionAuditBudget.recordsCandidate(index)) {
            return;
        }
        try {
            JsonObject value = entity(candidate);
            value.addProperty("ownerExcluded", ownerExcluded);
            value.addProperty("allianceEvaluated", allianceEvaluated);
            value.addProperty("allied", allied);
            // A null superclassAccepted leaves the key out entirely instead of writing false.
            if (superclassAccepted != null) {
                value.addProperty("superclassAccepted", superclassAccepted);
            }
            value.addProperty("accepted", accepted);
            query.candidates.add(value);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /** Records the accepted candidate count and the ids of the first accepted candidates. */
    public static void queryReturned(class_1297 projectile,
                                     List<class_1297> actualCandidates) {
        if (!observing(projectile)) {
            return;
        }
        // Applies to the innermost open query; an omitted query has a null row and gets no
        // accepted-candidate data.
        Query query = CURRENT.get().currentQuery;
        if (query == null || query.row == null) {
            return;
        }
        try {
            query.row.addProperty("acceptedCandidateCount",
                    actualCandidates.size());
            JsonArray ids = new JsonArray();
            // Only the first min(32, size) UUIDs are listed, while acceptedCandidateCount keeps
            // the full size.
            for (int index = 0; index < Math.min(
                    SpineCollisionAuditBudget.CANDIDATES,
                    actualCandidates.size()); index++) {
                ids.add(actualCandidates.get(index).method_5667().toString());
            }
            query.row.add("acceptedCandidateIds", ids);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /** Records the final combined hit result. */
    public static void finalHit(class_1297 projectile, class_239 actual) {
        if (!observing(projectile)) {
            return;
        }
        try {
            // Gson's JsonObject.add replaces an existing member, so a second call in the same tick
            // overwrites the earlier hit instead of adding another.
            CURRENT.get().row.add("actualCombinedHit", hit(actual));
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /** Records the Neo hook result and whether the hook cancelled it. */
    public static void platformCancellation(class_1676 projectile,
                                            class_239 actual,
                                            boolean cancelled) {
        if (!observing(projectile)) {
            return;
        }
        try {
            // The Frame constructor starts neoHookObserved at false, so a tick row shows false
            // whenever this hook never ran during the captured tick.
            CURRENT.get().row.addProperty("neoHookObserved", true);
            CURRENT.get().row.addProperty("neoHookCancelled", cancelled);
            CURRENT.get().row.add("neoHookHit", hit(actual));
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    public static void deflection(class_1297 projectile,
                                  class_9109 actual) {
        if (!observing(projectile)) {
            return;
        }
        try {
            // Only an identity comparison with class_9109.field_48347 is stored, not which
            // deflection value occurred.
            CURRENT.get().row.addProperty("deflectionWasNone",
                    actual == class_9109.field_48347);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /** Records the hit result that reaches onHit. */
    public static void appliedHit(class_1297 projectile, class_239 actual) {
        if (!observing(projectile)) {
            return;
        }
        try {
            CURRENT.get().row.add("onHitReached", hit(actual));
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    /**
     * A null entity becomes an object holding only absent true, so owner and target snapshots
     * always have the same shape for a reader.
     */
    private static JsonObject entity(class_1297 entity) {
        JsonObject row = new JsonObject();
        if (entity == null) {
            row.addProperty("absent", true);
            return row;
        }
        row.addProperty("uuid", entity.method_5667().toString());
        row.addProperty("id", entity.method_5628());
        row.addProperty("type", entity.method_5864().method_5882());
        row.addProperty("tick", entity.field_6012);
        row.addProperty("gameTime", entity.method_37908().method_8510());
        row.addProperty("dimension", entity.method_37908().method_27983()
                .method_29177().toString());
        row.add("position", vector(entity.method_19538()));
        row.add("velocity", vector(entity.method_18798()));
        row.add("body", box(entity.method_5829()));
        row.addProperty("alive", entity.method_5805());
        row.addProperty("removed", entity.method_31481());
        row.addProperty("noPhysics", entity.field_5960);
        row.addProperty("removalReason", String.valueOf(entity.method_35049()));
        row.addProperty("rootVehicle",
                entity.method_5668().method_5667().toString());
        // Health and hurt time are added only for class_1309 instances.
        if (entity instanceof class_1309 living) {
            row.addProperty("health", living.method_6032());
            row.addProperty("hurtTime", living.field_6235);
        }
        return row;
    }

    /**
     * Null gives an absent marker; the nested entity snapshot is added only when the result is a
     * class_3966.
     */
    private static JsonObject hit(class_239 result) {
        JsonObject row = new JsonObject();
        if (result == null) {
            row.addProperty("absent", true);
            return row;
        }
        row.addProperty("type", result.method_17783().name());
        row.add("position", vector(result.method_17784()));
        if (result instanceof class_3966 entityHit) {
            row.add("entity", entity(entityHit.method_17782()));
        }
        return row;
    }

    /**
     * Writes three components in the fixed order field_1352, field_1351, field_1350 as a JSON
     * array.
     */
    private static JsonArray vector(class_243 v) {
        JsonArray array = new JsonArray();
        array.add(v.field_1352);
        array.add(v.field_1351);
        array.add(v.field_1350);
        return array;
    }

    /**
     * Six box fields in a fixed order, so readers index them by position.
     */
    private static JsonArray box(class_238 box) {
        JsonArray array = new JsonArray();
        array.add(box.field_1323);
        array.add(box.field_1322);
        array.add(box.field_1321);
        array.add(box.field_1320);
        array.add(box.field_1325);
        array.add(box.field_1324);
        return array;
    }

    /**
     * Synchronized so rows from different threads never interleave within the file and the path is
     * resolved only once.
     */
    private static synchronized void write(JsonObject row) {
        if (failed) {
            return;
        }
        try {
            if (output == null) {
                // The file kind follows the flags: both on gives projectile, lava alone gives
                // gronckle-lava, spine alone gives nadder. The path property follows the spine
                // flag whenever it is on.
                String kind = ENABLED && LAVA_ENABLED ? "projectile"
                        : LAVA_ENABLED ? "gronckle-lava" : "nadder";
                // The default path is relative to the working directory and includes the process
                // id; for example, spine only with pid 4242 gives
                // gameTestEvidence/nadder-collision-query-4242.jsonl.
                output = Path.of(System.getProperty(ENABLED
                                        ? "bda.audit.spineCollisionPath"
                                        : "bda.audit.lavaCollisionPath",
                                "gameTestEvidence/" + kind + "-collision-query-"
                                        + ProcessHandle.current().pid()
                                        + ".jsonl"))
                        .toAbsolutePath();
                if (output.getParent() != null) {
                    Files.createDirectories(output.getParent());
                }
            }
            // The file is opened, appended and closed for every row, so each line is on disk when
            // write returns; the budgets keep the number of opens small.
            try (BufferedWriter writer = Files.newBufferedWriter(output,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND)) {
                JSON.toJson(row, writer);
                writer.newLine();
            }
            // The banner prints to standard output only after the first successful write, listing
            // the path and every limit.
            if (!announced) {
                announced = true;
                System.out.println("BDA_SPINE_COLLISION_AUDIT path=" + output
                        + " spineEnabled=" + ENABLED
                        + " lavaEnabled=" + LAVA_ENABLED
                        + " firstServerSpines="
                        + SpineCollisionAuditBudget.PROJECTILES
                        + " spineActualAges=" + SpineCollisionAuditBudget.FIRST_AGE
                        + ".." + SpineCollisionAuditBudget.LAST_AGE
                        + " firstServerLava="
                        + SpineCollisionAuditBudget.LAVA_PROJECTILES
                        + " lavaActualAges=" + SpineCollisionAuditBudget.LAVA_FIRST_AGE
                        + ".." + SpineCollisionAuditBudget.LAST_AGE
                        + " candidatesPerQuery="
                        + SpineCollisionAuditBudget.CANDIDATES
                        + " queriesPerTick=" + SpineCollisionAuditBudget.QUERIES);
            }
        } catch (IOException | RuntimeException failure) {
            // IO and runtime errors both end auditing for the rest of the process.
            fail(failure);
        }
    }

    /**
     * Only the exception's simple class name is printed, and only for the first failure; the flag
     * is sticky.
     */
    private static synchronized void fail(Exception failure) {
        if (!failed) {
            System.err.println("BDA_SPINE_COLLISION_AUDIT_FAILED type="
                    + failure.getClass().getSimpleName());
        }
        failed = true;
    }

    /**
     * One per captured tick; it snapshots the projectile before the tick and attaches the queries
     * array right away so retained queries appear inside the final row.
     */
    public static final class Frame {
        private final Frame previous;
        private final class_1676 projectile;
        private final JsonObject row = new JsonObject();
        private final JsonArray queries = new JsonArray();
        /**
         * Top of this tick's stack of open queries, linked through Query.previous.
         */
        private Query currentQuery;
        private int queryCount;

        private Frame(Frame previous, class_1676 projectile, int slot) {
            this.previous = previous;
            this.projectile = projectile;
            row.addProperty("kind", "ACTUAL_COLLISION_TICK");
            row.addProperty("slot", slot);
            row.addProperty("capturedNativeAge", projectile.field_6012);
            row.addProperty("neoHookObserved", false);
            row.add("before", entity(projectile));
            row.add("queries", queries);
        }
    }

    /**
     * A query past the limit has null row and candidates but still counts predicate calls and
     * keeps its previous link.
     */
    public static final class Query {
        private final Query previous;
        private final JsonObject row;
        private final JsonArray candidates;
        private int candidateCount;

        private Query(Query previous, boolean retained) {
            this.previous = previous;
            row = retained ? new JsonObject() : null;
            candidates = retained ? new JsonArray() : null;
            if (row != null) {
                // The candidate array is attached under actualPredicateCalls at construction, so
                // later predicate additions appear in the written row.
                row.add("actualPredicateCalls", candidates);
            }
        }
    }
}
