/*
 * Tracks each dragon's recall status on the client and redraws the Book of Dragons screen when a
 * status changes. Server payloads go through accept, and local requests go through requested. An
 * ARRIVED report for a dragon that is not yet seen near the player is shown as COMING and parked
 * with a countdown. clientTick later turns that into ARRIVED once the dragon is close, or into
 * FAILED when time runs out. All state is static and shared by every caller; status reads it for
 * the UI and clear empties it.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.client.book.BookOfDragonsScreen;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;

public final class DragonRecallClientState {
    /**
     * Latest status per dragon; a missing key means nothing has been recorded since the last
     * clear.
     */
    private static final Map<UUID, DragonRecallStatusPayload.Status> STATUSES = new HashMap<>();
    /**
     * Dragons whose ARRIVED report still waits to be confirmed by sight, mapped to the ticks left
     * before they count as FAILED.
     */
    private static final Map<UUID, Integer> AWAITING_VISIBLE_ARRIVAL = new HashMap<>();

    private DragonRecallClientState() {
    }

    public static void accept(DragonRecallStatusPayload payload, class_310 minecraft) {
        // Any new payload first cancels a pending sight check, so this status replaces it instead
        // of being overwritten when the countdown resolves.
        AWAITING_VISIBLE_ARRIVAL.remove(payload.dragonId());
        if (payload.status() == DragonRecallStatusPayload.Status.ARRIVED
                && !isPresentNearby(payload.dragonId(), minecraft)) {
            // clientTick lowers this by one per call, so an unseen dragon goes from 200 to 0 in
            // 200 calls and is marked FAILED on the 201st.
            AWAITING_VISIBLE_ARRIVAL.put(payload.dragonId(), 200);
            STATUSES.put(payload.dragonId(), DragonRecallStatusPayload.Status.COMING);
        } else {
            STATUSES.put(payload.dragonId(), payload.status());
        }
        refreshButton(payload.dragonId(), minecraft);
    }

    /**
     * Shows SEARCHING as soon as the player asks for a recall, before any server reply, and drops
     * any pending sight check.
     */
    static void requested(UUID dragonId, class_310 minecraft) {
        AWAITING_VISIBLE_ARRIVAL.remove(dragonId);
        STATUSES.put(dragonId, DragonRecallStatusPayload.Status.SEARCHING);
        refreshButton(dragonId, minecraft);
    }

    /**
     * Uses the iterator so entries can be removed during the loop; presence is tested before the
     * countdown, so a dragon seen on the last tick still counts as ARRIVED.
     */
    static void clientTick(class_310 minecraft) {
        Iterator<Map.Entry<UUID, Integer>> pending = AWAITING_VISIBLE_ARRIVAL.entrySet().iterator();
        while (pending.hasNext()) {
            var entry = pending.next();
            if (isPresentNearby(entry.getKey(), minecraft)) {
                STATUSES.put(entry.getKey(), DragonRecallStatusPayload.Status.ARRIVED);
                pending.remove();
                refreshButton(entry.getKey(), minecraft);
            } else if (entry.getValue() <= 0) {
                STATUSES.put(entry.getKey(), DragonRecallStatusPayload.Status.FAILED);
                pending.remove();
                refreshButton(entry.getKey(), minecraft);
            } else {
                entry.setValue(entry.getValue() - 1);
            }
        }
    }

    /**
     * A match needs a living, not-removed entity with this UUID that is a DragonProfileHost whose
     * profile entity's method_6139 UUID equals the player's UUID; its box, grown by 4 on X and Z
     * and 2 on Y, must overlap the player's box. With no world or player this returns false.
     */
    private static boolean isPresentNearby(UUID dragonId, class_310 minecraft) {
        if (minecraft.field_1687 == null || minecraft.field_1724 == null) {
            return false;
        }
        for (class_1297 entity : minecraft.field_1687.method_18112()) {
            if (entity.method_5667().equals(dragonId) && entity instanceof DragonProfileHost host
                    && entity.method_5805() && !entity.method_31481()
                    && minecraft.field_1724.method_5667().equals(host.profileEntity().method_6139())
                    && entity.method_5829().method_1009(4.0D, 2.0D, 4.0D)
                    .method_994(minecraft.field_1724.method_5829())) {
                return true;
            }
        }
        return false;
    }

    private static void refreshButton(UUID dragonId, class_310 minecraft) {
        // Only the open book screen is told; otherwise the change is picked up later through
        // status.
        if (minecraft.field_1755 instanceof BookOfDragonsScreen bookScreen) {
            bookScreen.applyDragonRecallStatus(dragonId);
        }
    }

    public static Optional<DragonRecallStatusPayload.Status> status(UUID dragonId) {
        return Optional.ofNullable(STATUSES.get(dragonId));
    }

    static void clear() {
        STATUSES.clear();
        AWAITING_VISIBLE_ARRIVAL.clear();
    }
}
