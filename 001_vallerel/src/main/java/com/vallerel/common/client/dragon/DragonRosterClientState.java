/*
 * Keeps the client's copy of the dragon roster order, replaces it with each server snapshot, and
 * pushes it to an open Book of Dragons screen. move reorders the local list right away. It then
 * tells the server the new place as the dragon that now follows the moved one, with null meaning
 * the end. requestRefresh asks the server for a new snapshot.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.client.book.BookOfDragonsScreen;
import com.vallerel.common.dragon.DragonRosterOrder;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import com.vallerel.common.network.dragon.MoveDragonRosterPayload;
import com.vallerel.common.network.dragon.RequestDragonRosterPayload;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;

public final class DragonRosterClientState {
    /**
     * Always an unmodifiable list; it starts empty and clear restores that.
     */
    private static List<DragonRosterSnapshotPayload.Entry> entries = List.of();

    private DragonRosterClientState() {
    }

    public static void requestRefresh() {
        BDANetwork.sendToServer(new RequestDragonRosterPayload());
    }

    public static void accept(DragonRosterSnapshotPayload snapshot, class_310 minecraft) {
        // Copied so that later changes to the payload's list cannot change the roster kept here.
        entries = List.copyOf(snapshot.entries());
        if (minecraft.field_1755 instanceof BookOfDragonsScreen bookScreen) {
            bookScreen.applyDragonRoster(entries);
        }
    }

    public static List<DragonRosterSnapshotPayload.Entry> entries() {
        return entries;
    }

    public static void move(UUID dragon, int finalIndex) {
        List<UUID> order = DragonRosterOrder.move(entries.stream().map(DragonRosterSnapshotPayload.Entry::dragonId).toList(), dragon, finalIndex);
        HashMap<UUID, DragonRosterSnapshotPayload.Entry> byId = new HashMap<>();
        for (DragonRosterSnapshotPayload.Entry entry : entries) {
            byId.put(entry.dragonId(), entry);
        }
        entries = order.stream().map(byId::get).toList();
        int index = order.indexOf(dragon);
        if (index >= 0) {
            // Example: if the new order is [B, A, C] after moving A, the server gets A with C as
            // its successor; a dragon moved to the end is sent with null.
            BDANetwork.sendToServer(new MoveDragonRosterPayload(dragon, index + 1 < order.size() ? order.get(index + 1) : null));
        }
    }

    static void clear() {
        entries = List.of();
    }
}
