// Stand-in for Minecraft's PointOfInterestStorage (class_4153): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_4153 {
    private final Map<class_2338, class_4156> pointsOfInterest = new LinkedHashMap<>();

    public void method_19115(class_2338 pos, class_6880<class_4158> type) {
        pointsOfInterest.put(pos.method_10062(), new class_4156(pos, type));
    }

    /** Keeps the points of interest in step with the blocks: a change of type replaces the point at that position. */
    void onBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState) {
        // Applies the change at once; the game queues the removal and the addition as tasks on the
        // server thread.
        Optional<class_6880<class_4158>> type = class_7477.typeOf(newState);
        if (type.equals(class_7477.typeOf(oldState))) return;
        if (type.isPresent()) method_19115(pos, type.get());
        else pointsOfInterest.remove(pos.method_10062());
    }

    public Optional<class_6880<class_4158>> method_19132(class_2338 pos) {
        return Optional.ofNullable(pointsOfInterest.get(pos)).map(class_4156::method_19142);
    }

    public int method_35155(class_2338 pos) {
        class_4156 poi = pointsOfInterest.get(pos);
        return poi == null ? 0 : poi.freeTickets;
    }

    public boolean method_19129(class_2338 pos) {
        class_4156 poi = pointsOfInterest.get(pos);
        // A position with no point of interest gives false here; the game throws an
        // IllegalStateException for a position that was never registered.
        if (poi == null || poi.freeTickets >= poi.method_19142().comp_349().ticketCount()) return false;
        poi.freeTickets++;
        return true;
    }

    public Stream<class_4156> method_19123(Predicate<class_6880<class_4158>> typePredicate, class_1923 chunkPos, class_4155 status) {
        return pointsOfInterest.values().stream()
                .filter(poi -> poi.method_19141().method_10263() >> 4 == chunkPos.field_9181 && poi.method_19141().method_10260() >> 4 == chunkPos.field_9180)
                .filter(poi -> typePredicate.test(poi.method_19142()) && status.test(poi));
    }

    public Optional<class_2338> method_19126(Predicate<class_6880<class_4158>> typePredicate, BiPredicate<class_6880<class_4158>, class_2338> posPredicate,
                                             class_2338 pos, int radius) {
        Optional<class_4156> found = pointsOfInterest.values().stream()
                .filter(poi -> poi.freeTickets > 0 && poi.method_19141().method_10262(pos) <= (double) radius * radius)
                .filter(poi -> typePredicate.test(poi.method_19142()) && posPredicate.test(poi.method_19142(), poi.method_19141()))
                .min(Comparator.comparingDouble(poi -> poi.method_19141().method_10262(pos)));
        found.ifPresent(poi -> poi.freeTickets--);
        return found.map(class_4156::method_19141);
    }

    public enum class_4155 {
        field_18487(poi -> true);

        private final Predicate<class_4156> predicate;

        class_4155(Predicate<class_4156> predicate) {
            this.predicate = predicate;
        }

        boolean test(class_4156 poi) {
            return predicate.test(poi);
        }
    }
}
