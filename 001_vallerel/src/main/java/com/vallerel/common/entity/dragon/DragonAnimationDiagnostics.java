/*
 * Keeps one process-wide, synchronized table of the latest animation controller snapshots per
 * dragon, keyed by the dragon UUID. record stores a snapshot after purging entries unseen for over
 * three seconds, then evicts the least recently recorded controllers beyond four per dragon and
 * dragons beyond thirty-two. current purges the same way and returns immutable copies. The record
 * constructors cut text to 96 chars with fallbacks and zero out negative counts and non-finite
 * numbers.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class DragonAnimationDiagnostics {
    static final int MAX_ENTITIES = 32;
    static final int MAX_CONTROLLERS_PER_ENTITY = 4;
    static final long STALE_AFTER_NANOS = 3_000_000_000L;

    private static final int TEXT_LIMIT = 96;
    /**
     * With access order on, computeIfAbsent moves the touched dragon to the end, so the first key
     * is the one recorded longest ago and is the one evicted.
     */
    private static final Map<UUID, MutableEntitySnapshot> SNAPSHOTS =
            new LinkedHashMap<>(MAX_ENTITIES, 0.75f, true);

    private DragonAnimationDiagnostics() {
    }

    public static boolean enabled() {
        return BDAConstants.config != null && BDAConstants.config.showTamingDiagnostics;
    }

    public static void record(EntityContext context, ControllerSnapshot controller) {
        recordAtNanos(context, controller, System.nanoTime());
    }

    static synchronized void recordAtNanos(EntityContext context, ControllerSnapshot controller, long nowNanos) {
        // Null arguments throw even when diagnostics are off. The enabled check still follows,
        // because record is public and can be reached without the controller's own check.
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(controller, "controller");
        if (!enabled()) {
            return;
        }
        // Purging first means a dragon silent for over three seconds is recreated with an empty
        // controller map instead of keeping its old controllers.
        purgeStale(nowNanos);
        MutableEntitySnapshot entity = SNAPSHOTS.computeIfAbsent(context.dragonId(),
                ignored -> new MutableEntitySnapshot());
        entity.context = context;
        entity.observedAtNanos = nowNanos;
        entity.controllers.put(controller.controllerName(), controller);
        // Controllers are access-ordered too, so re-recording a name moves it last. With four
        // names held, a fifth distinct name drops the one updated longest ago.
        while (entity.controllers.size() > MAX_CONTROLLERS_PER_ENTITY) {
            String eldest = entity.controllers.keySet().iterator().next();
            entity.controllers.remove(eldest);
        }
        while (SNAPSHOTS.size() > MAX_ENTITIES) {
            UUID eldest = SNAPSHOTS.keySet().iterator().next();
            SNAPSHOTS.remove(eldest);
        }
    }

    public static synchronized List<EntitySnapshot> current() {
        return currentAtNanos(System.nanoTime());
    }

    static synchronized List<EntitySnapshot> currentAtNanos(long nowNanos) {
        purgeStale(nowNanos);
        if (SNAPSHOTS.isEmpty()) {
            return List.of();
        }
        List<EntitySnapshot> snapshots = new ArrayList<>(SNAPSHOTS.size());
        for (MutableEntitySnapshot entity : SNAPSHOTS.values()) {
            snapshots.add(new EntitySnapshot(entity.context, List.copyOf(entity.controllers.values()),
                    entity.observedAtNanos));
        }
        return List.copyOf(snapshots);
    }

    public static synchronized void clear() {
        SNAPSHOTS.clear();
    }

    /**
     * Ages over three seconds are dropped, and so are negative ages from a timestamp later than
     * nowNanos. Example: observed at 1e9 and read at 4e9 gives exactly 3e9, which stays; one
     * nanosecond later the entry goes.
     */
    private static void purgeStale(long nowNanos) {
        SNAPSHOTS.entrySet().removeIf(entry -> {
            long age = nowNanos - entry.getValue().observedAtNanos;
            return age < 0L || age > STALE_AFTER_NANOS;
        });
    }

    /**
     * Trims the text and swaps a null or empty result for the fallback, then cuts it to 96 chars.
     * It stops one char short when the last kept char is a high surrogate, so a surrogate pair is
     * never split.
     */
    private static String bounded(String text, String fallback) {
        String bounded = text == null ? "" : text.trim();
        if (bounded.isEmpty()) {
            bounded = fallback;
        }
        if (bounded.length() <= TEXT_LIMIT) {
            return bounded;
        }
        int end = TEXT_LIMIT;
        if (Character.isHighSurrogate(bounded.charAt(end - 1))) {
            end--;
        }
        return bounded.substring(0, end);
    }

    public record EntityContext(
            UUID dragonId,
            int entityId,
            String species,
            String displayName,
            long poseEpoch,
            String locomotion,
            String command,
            String action,
            boolean flightPresentation,
            boolean substantialSupport,
            boolean onGround,
            boolean noGravity,
            double horizontalSpeed,
            double verticalSpeed
    ) {
        public EntityContext {
            Objects.requireNonNull(dragonId, "dragonId");
            if (entityId < 0) {
                throw new IllegalArgumentException("entityId cannot be negative");
            }
            species = bounded(species, "Dragon");
            // The display name falls back to the species value, which is already bounded.
            displayName = bounded(displayName, species);
            locomotion = bounded(locomotion, "unknown");
            command = bounded(command, "none");
            action = bounded(action, "none");
            horizontalSpeed = finiteNonNegative(horizontalSpeed);
            // Vertical speed keeps its sign, unlike horizontal speed, which is floored at zero; a
            // non-finite value of either becomes zero.
            verticalSpeed = Double.isFinite(verticalSpeed) ? verticalSpeed : 0D;
        }

        private static double finiteNonNegative(double value) {
            return Double.isFinite(value) ? Math.max(0D, value) : 0D;
        }
    }

    public record ControllerSnapshot(
            String controllerName,
            String requestedStage,
            String activeStage,
            String queuedStage,
            String controllerState,
            String playState,
            int queueDepth,
            boolean needsReload,
            long resetCount,
            long recoveryCount,
            String lastResetCause,
            double animationTick,
            long observedAtNanos
    ) {
        public ControllerSnapshot {
            controllerName = bounded(controllerName, "unnamed");
            requestedStage = bounded(requestedStage, "<none>");
            activeStage = bounded(activeStage, "<none>");
            queuedStage = bounded(queuedStage, "<none>");
            controllerState = bounded(controllerState, "UNKNOWN");
            playState = bounded(playState, "UNKNOWN");
            queueDepth = Math.max(0, queueDepth);
            resetCount = Math.max(0L, resetCount);
            recoveryCount = Math.max(0L, recoveryCount);
            lastResetCause = bounded(lastResetCause, "none");
            animationTick = Double.isFinite(animationTick) ? animationTick : 0D;
        }

        public boolean queueEmpty() {
            return queueDepth == 0;
        }

        public boolean requestedStageMatchesActive() {
            return requestedStage.equals(activeStage)
                    || ("STOP".equals(requestedStage) && "<none>".equals(activeStage));
        }
    }

    public record EntitySnapshot(
            EntityContext context,
            List<ControllerSnapshot> controllers,
            long observedAtNanos
    ) {
        public EntitySnapshot {
            Objects.requireNonNull(context, "context");
            // List.copyOf makes the list immutable and rejects null elements with a
            // NullPointerException.
            controllers = List.copyOf(Objects.requireNonNull(controllers, "controllers"));
        }
    }

    /**
     * This mutable per-dragon holder is touched only from the class's synchronized methods.
     */
    private static final class MutableEntitySnapshot {
        private EntityContext context;
        private long observedAtNanos;
        private final Map<String, ControllerSnapshot> controllers =
                new LinkedHashMap<>(MAX_CONTROLLERS_PER_ENTITY, 0.75f, true);
    }
}
