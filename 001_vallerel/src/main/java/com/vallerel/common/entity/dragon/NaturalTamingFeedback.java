/*
 * Turns a taming reason into a translation key and sends it to the player, suppressing repeats
 * with per-player notice state kept in one insertion-ordered map.
 */
package com.vallerel.common.entity.dragon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

/** Rate-limited action-bar hints for natural taming, timed by game ticks. */
final class NaturalTamingFeedback {
    /**
     * Holds at most 8 players. Inserting a ninth evicts the earliest inserted entry, which also
     * forgets whether that player saw the ready notice.
     */
    private final Map<UUID, Notice> players = new LinkedHashMap<>();

    void send(class_1657 player, String reason) {
        if (player == null || player.method_37908().field_9236) {
            return;
        }
        String message = message(player.method_5667(), reason, player.method_37908().method_8510());
        if (message != null) {
            player.method_7353(class_2561.method_43471(message), true);
        }
    }

    /** The ready notice is shown once per player; other notices repeat at most every 100 ticks. */
    String message(UUID player, String reason, long gameTime) {
        // Unknown reasons map to null and leave the stored state untouched. come_to_head shares
        // the ready key but is throttled like the other notices.
        String key = switch (reason) {
            case "ready", "come_to_head" -> "bda.taming.natural.ready";
            case "other_player", "wrong_food", "offer_food", "unreachable_hand" -> "bda.taming.natural." + reason;
            default -> null;
        };
        if (key == null) {
            return null;
        }
        Notice previous = players.get(player);
        boolean ready = reason.equals("ready");
        // A notice at tick 50 blocks non-ready notices until tick 150. A ready notice is blocked
        // only once one has been recorded, since the flag carries into every later entry.
        if (previous != null && (ready ? previous.ready : gameTime - previous.tick < 100L)) {
            return null;
        }
        players.put(player, new Notice(ready || previous != null && previous.ready, gameTime));
        if (players.size() > 8) {
            players.remove(players.keySet().iterator().next());
        }
        return key;
    }

    private record Notice(boolean ready, long tick) {
    }
}
