/*
 * Tracks short-lived light emitters keyed by long positions, capped at limit entries, and passes
 * each position whose light changes to a caller-supplied callback. emit adds or strengthens a
 * source, evicting the oldest insertion when full. expire drops sources that have lapsed or whose
 * position is no longer loaded. emission and snapshot read only unexpired sources.
 */
package com.vallerel.common.client.render.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/** Small, time-bounded owner of client-only light emitters. */
final class TransientLightSources {

    private record Source(int strength, long expires) {}

    private final int limit;
    /**
     * Insertion order makes the first key the oldest emitter, which emit evicts. Re-emitting an
     * existing position keeps its place.
     */
    private final Map<Long, Source> sources = new LinkedHashMap<>();

    TransientLightSources(int limit) {
        this.limit = limit;
    }

    void emit(
        long position,
        int strength,
        long now,
        int lifetimeTicks,
        LongConsumer changed
    ) {
        if (!sources.containsKey(position) && sources.size() >= limit) {
            long eviction = sources.keySet().iterator().next();
            sources.remove(eviction);
            changed.accept(eviction);
        }
        Source existing = sources.get(position);
        // Strength keeps the higher of old and new (clamped to 0..15), but expiry is reset to now
        // plus 1..20 ticks, so a short re-emit can shorten it.
        sources.put(
            position,
            new Source(
                Math.max(
                    existing == null ? 0 : existing.strength(),
                    Math.clamp(strength, 0, 15)
                ),
                now + Math.clamp(lifetimeTicks, 1, 20)
            )
        );
        changed.accept(position);
    }

    void expire(
        long now,
        LongPredicate loaded,
        LongConsumer changed
    ) {
        var iterator = sources.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // A source survives only while unexpired and loaded. Unloaded positions are removed
            // without a callback.
            if (now < entry.getValue().expires() && loaded.test(entry.getKey())) continue;
            iterator.remove();
            if (loaded.test(entry.getKey())) changed.accept(entry.getKey());
        }
    }

    int emission(long position, long now) {
        Source source = sources.get(position);
        // A lapsed source that expire has not yet removed reads as 0.
        return source == null || now >= source.expires() ? 0 : source.strength();
    }

    void clear(LongConsumer changed) {
        // Keys are copied first so the callbacks run after the map is already empty.
        var removed = List.copyOf(sources.keySet());
        sources.clear();
        removed.forEach(changed::accept);
    }

    int size() {
        return sources.size();
    }

    Map<Long, Integer> snapshot(long now) {
        var result = new LinkedHashMap<Long, Integer>();
        sources.forEach((position, source) -> {
            if (now < source.expires()) result.put(position, source.strength());
        });
        return Map.copyOf(result);
    }

}
