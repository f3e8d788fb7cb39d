/*
 * Holds the client's latest Red Death chart view in a single static field and replaces it when a
 * snapshot payload arrives. Each payload becomes a View matching its state. That View is then
 * reconciled against the current one, so a READY chart for the same destination never steps back
 * to an earlier stage. clear resets the view to UNKNOWN.
 */
package com.vallerel.common.client.map;

import com.vallerel.common.map.RedDeathMapStage;
import com.vallerel.common.network.map.RedDeathMapSnapshotPayload;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client-side copy of the latest Red Death map snapshot.
 */
public final class RedDeathMapClientState {
    /**
     * Starts as UNKNOWN and returns to it only through clear; payloads never produce UNKNOWN.
     */
    private static View view = View.unknown();

    private RedDeathMapClientState() {
    }

    public static void accept(
            final RedDeathMapSnapshotPayload payload,
            final class_310 minecraft) {
        // The client instance is only checked for null, then the payload-only overload does the
        // work.
        Objects.requireNonNull(minecraft, "minecraft");
        accept(payload);
    }

    static void accept(final RedDeathMapSnapshotPayload payload) {
        Objects.requireNonNull(payload, "snapshot");
        final View incoming = switch (payload.state()) {
            case LOCKED -> View.locked();
            case PENDING -> View.pending();
            // READY needs a destination: readyView throws IllegalArgumentException without one,
            // and the view stays unchanged.
            case READY -> readyView(payload.destination());
        };
        view = reconcile(view, incoming);
    }

    public static View view() {
        return view;
    }

    /**
     * Keeps the current view when both views are READY for the same destination and the current
     * stage is at least as far as the incoming one; otherwise takes the incoming view.
     */
    static View reconcile(final View current, final View incoming) {
        Objects.requireNonNull(current, "current view");
        Objects.requireNonNull(incoming, "incoming view");
        if (current.availability() != Availability.READY
                || incoming.availability() != Availability.READY) {
            return incoming;
        }
        // Optional equality compares the dimension ids; a different dimension or start chunk
        // counts as a new destination and replaces the chart outright.
        if (!current.dimension().equals(incoming.dimension())
                || current.startChunkX() != incoming.startChunkX()
                || current.startChunkZ() != incoming.startChunkZ()) {
            return incoming;
        }
        // orElseThrow cannot fail here, because the View constructor makes every READY view carry
        // a stage.
        final RedDeathMapStage currentStage = current.stage().orElseThrow();
        final RedDeathMapStage incomingStage = incoming.stage().orElseThrow();
        return currentStage.atLeast(incomingStage) ? current : incoming;
    }

    public static void clear() {
        view = View.unknown();
    }

    private static View readyView(
            final Optional<RedDeathMapSnapshotPayload.Destination> maybeDestination) {
        final RedDeathMapSnapshotPayload.Destination destination = maybeDestination
            .orElseThrow(() -> new IllegalArgumentException(
                "READY Red Death map snapshot has no destination"));
        // The destination's stage is taken as sent; reconcile later guards against stepping back.
        return View.ready(
            destination.dimension(),
            destination.startChunkX(),
            destination.startChunkZ(),
            destination.stage());
    }

    public enum Availability {
        UNKNOWN,
        LOCKED,
        PENDING,
        READY
    }

    public record View(
            Availability availability,
            Optional<class_2960> dimension,
            int startChunkX,
            int startChunkZ,
            Optional<RedDeathMapStage> stage) {
        public View {
            Objects.requireNonNull(availability, "availability");
            dimension = Objects.requireNonNull(dimension, "dimension");
            stage = Objects.requireNonNull(stage, "stage");

            final boolean ready = availability == Availability.READY;
            // READY must carry both a dimension and a stage, and any other availability must carry
            // neither; a view with only one of them is rejected.
            if (ready != (dimension.isPresent() && stage.isPresent())) {
                throw new IllegalArgumentException(
                    "Only READY chart views carry a destination and stage");
            }
            // Non-READY views must keep both coordinates at 0, which is why the factory methods
            // below pass zeros.
            if (!ready && (startChunkX != 0 || startChunkZ != 0)) {
                throw new IllegalArgumentException(
                    "A chart without a destination cannot carry coordinates");
            }
            // Widening to long before Math.abs stops Integer.MIN_VALUE from staying negative and
            // slipping past the bound.
            if (Math.abs((long) startChunkX) > RedDeathMapSnapshotPayload.MAX_ABSOLUTE_START_CHUNK
                    || Math.abs((long) startChunkZ) > RedDeathMapSnapshotPayload.MAX_ABSOLUTE_START_CHUNK) {
                throw new IllegalArgumentException(
                    "Chart destination lies beyond the world border");
            }
        }

        public static View unknown() {
            return new View(
                Availability.UNKNOWN,
                Optional.empty(),
                0,
                0,
                Optional.empty());
        }

        public static View locked() {
            return new View(
                Availability.LOCKED,
                Optional.empty(),
                0,
                0,
                Optional.empty());
        }

        public static View pending() {
            return new View(
                Availability.PENDING,
                Optional.empty(),
                0,
                0,
                Optional.empty());
        }

        public static View ready(
                final class_2960 dimension,
                final int startChunkX,
                final int startChunkZ,
                final RedDeathMapStage stage) {
            // Null-checking before Optional.of makes the READY rule hold for any non-null
            // arguments; the constructor still checks the coordinate bounds.
            return new View(
                Availability.READY,
                Optional.of(Objects.requireNonNull(dimension, "dimension")),
                startChunkX,
                startChunkZ,
                Optional.of(Objects.requireNonNull(stage, "stage")));
        }
    }
}
