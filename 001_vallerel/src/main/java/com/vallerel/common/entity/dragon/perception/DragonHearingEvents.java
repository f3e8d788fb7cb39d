/*
 * Collects a few kinds of server-side game events per level into a short buffer that dragon
 * perception reads incrementally by sequence number. record maps five recognised events to a
 * label, hearing range and threat flag, ignores events from DragonThreat emitters or at non-finite
 * positions, throttles repeated footsteps, and appends the result. after returns entries newer
 * than the caller's last seen sequence that are still no older than 40 ticks. Buffers are keyed
 * weakly by level, so a buffer disappears with its level, and clear drops them all.
 */
package com.vallerel.common.entity.dragon.perception;

import com.vallerel.common.entity.dragon.DragonThreat;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5712;
import net.minecraft.class_6880;

/**
 * Bounded, per-level buffer of useful server-side game events that dragons can hear.
 */
public final class DragonHearingEvents {
    public record Sound(long sequence, String kind, UUID emitter, class_243 position,
                        long tick, double range, boolean threatening) {}

    private static final Map<class_3218, Buffer> WORLDS = new WeakHashMap<>();

    private DragonHearingEvents() {}

    public static void record(class_3218 level, class_6880<class_5712> event,
                              class_243 position, class_5712.class_7397 context) {
        class_1297 emitter = context.comp_713();
        if (emitter instanceof DragonThreat || !DragonSenseGeometry.finite(position)) return;

        String kind;
        double range;
        boolean threatening;
        // Any other event returns here before a buffer is created for the level.
        if (event.comp_349() == class_5712.field_28161.comp_349()) {
            kind = "projectile"; range = 32.0D; threatening = true;
        } else if (event.comp_349() == class_5712.field_28178.comp_349()) {
            kind = "explosion"; range = 64.0D; threatening = true;
        } else if (event.comp_349() == class_5712.field_28736.comp_349()) {
            kind = "impact"; range = 24.0D; threatening = true;
        } else if (event.comp_349() == class_5712.field_28155.comp_349()) {
            kind = "step"; range = 12.0D; threatening = false;
        } else if (event.comp_349() == class_5712.field_28160.comp_349()) {
            kind = "splash"; range = 16.0D; threatening = false;
        } else return;

        Buffer buffer = WORLDS.computeIfAbsent(level, ignored -> new Buffer());
        long now = level.method_8510();
        UUID id = emitter == null ? null : emitter.method_5667();
        // Footsteps from one emitter within 8 ticks of its last recorded step are dropped; steps
        // without an emitter are never throttled.
        if (kind.equals("step") && id != null) {
            Long last = buffer.steps.get(id);
            if (last != null && now >= last && now - last < 8L) return;
            // Removing before putting moves the emitter to the end, so the map's order is by
            // recency and the oldest entries are evicted past 256.
            buffer.steps.remove(id);
            buffer.steps.put(id, now);
            while (buffer.steps.size() > 256) buffer.steps.pollFirstEntry();
        }
        // Entries older than 40 ticks, or stamped ahead of the current tick, are pruned before
        // adding, then the deque is capped at 64 by dropping the oldest.
        buffer.sounds.removeIf(sound -> now < sound.tick() || now - sound.tick() > 40L);
        // Pre-incrementing makes the first sound sequence 1, so a reader passing 0 receives
        // everything still buffered.
        buffer.sounds.addLast(new Sound(++buffer.sequence, kind, id,
                position, now, range, threatening));
        while (buffer.sounds.size() > 64) buffer.sounds.removeFirst();
    }

    public static List<Sound> after(class_3218 level, long sequence) {
        Buffer buffer = WORLDS.get(level);
        if (buffer == null) return List.of();
        long now = level.method_8510();
        // Age is checked again because the buffer is pruned only when a new event is recorded.
        return buffer.sounds.stream()
                .filter(sound -> sound.sequence() > sequence
                        && now >= sound.tick() && now - sound.tick() <= 40L)
                .toList();
    }

    public static void clear() { WORLDS.clear(); }

    private static final class Buffer {
        private final ArrayDeque<Sound> sounds = new ArrayDeque<>();
        private final LinkedHashMap<UUID, Long> steps = new LinkedHashMap<>();
        private long sequence;
    }
}
