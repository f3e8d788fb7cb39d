/*
 * Persists, per owner, an ordered list of dragon UUIDs as saved data under the name
 * bda_dragon_roster_order. order reconciles the stored list with the dragons currently available
 * and marks the data dirty only when the list changed. move builds on that reconciled list.
 * method_75 writes the map to a tag, and load rebuilds it, capping and reconciling each list.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.dragon.DragonRosterOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_4284;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class DragonRosterOrderSavedData extends class_18 {
    /**
     * Fresh data comes from the constructor and saved data from load.
     */
    private static final class_18.class_8645<DragonRosterOrderSavedData> FACTORY =
            new class_18.class_8645<>(
                    DragonRosterOrderSavedData::new,
                    DragonRosterOrderSavedData::load,
                    class_4284.field_45077
            );

    /**
     * Maps owner UUID to dragon UUIDs in display order. order removes owners whose reconciled list
     * is empty instead of storing an empty list.
     */
    private final Map<UUID, List<UUID>> orders = new HashMap<>();

    public static DragonRosterOrderSavedData get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(FACTORY, "bda_dragon_roster_order");
    }

    public List<UUID> order(UUID owner, List<UUID> available) {
        // The stored list is compared again below, so repeated calls with unchanged input neither
        // write nor mark dirty.
        List<UUID> next = DragonRosterOrder.reconcile(orders.getOrDefault(owner, List.of()), available);
        if (!next.equals(orders.getOrDefault(owner, List.of()))) {
            if (next.isEmpty()) {
                orders.remove(owner);
            } else {
                orders.put(owner, next);
            }
            method_80();
        }
        return next;
    }

    /**
     * Reconciles first, so positions refer to the current list. Returns false if the dragon is
     * absent, equals before, or before is unknown. Otherwise returns true even when the order is
     * unchanged.
     */
    public boolean move(UUID owner, List<UUID> available, UUID dragon, UUID before) {
        List<UUID> current = order(owner, available);
        if (!current.contains(dragon)
                || dragon.equals(before)
                || before != null && !current.contains(before)) {
            return false;
        }
        ArrayList<UUID> without = new ArrayList<>(current);
        without.remove(dragon);
        // The target index is counted in the list without the dragon, and a null before means the
        // end. Example: [A,B,C] moving C before A gives without = [A,B], so the index is 0.
        List<UUID> next = DragonRosterOrder.move(current, dragon, before == null ? without.size() : without.indexOf(before));
        if (!next.equals(current)) {
            orders.put(owner, next);
            method_80();
        }
        return true;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // Layout is Version 1, with a Players list of Owner plus a Dragons list of Id compounds.
        tag.method_10569("Version", 1);
        class_2499 players = new class_2499();
        orders.forEach((owner, order) -> {
            class_2487 row = new class_2487();
            row.method_25927("Owner", owner);
            class_2499 dragons = new class_2499();
            for (UUID id : order) {
                class_2487 dragon = new class_2487();
                dragon.method_25927("Id", id);
                dragons.add(dragon);
            }
            row.method_10566("Dragons", dragons);
            players.add(row);
        });
        tag.method_10566("Players", players);
        return tag;
    }

    static DragonRosterOrderSavedData load(class_2487 tag, class_7225.class_7874 registries) {
        DragonRosterOrderSavedData data = new DragonRosterOrderSavedData();
        // 10 is the compound tag type id
        for (class_2520 value : tag.method_10554("Players", 10)) {
            class_2487 row = (class_2487) value;
            if (!row.method_25928("Owner")) {
                continue;
            }
            ArrayList<UUID> ids = new ArrayList<>();
            for (class_2520 entry : row.method_10554("Dragons", 10)) {
                class_2487 dragon = (class_2487) entry;
                // Entries without an Id are skipped, and at most 512 ids are read per owner.
                if (dragon.method_25928("Id") && ids.size() < 512) {
                    ids.add(dragon.method_25926("Id"));
                }
            }
            // Reconciling against an empty prior order normalizes the saved list. A later row with
            // the same Owner replaces an earlier one.
            data.orders.put(row.method_25926("Owner"), DragonRosterOrder.reconcile(List.of(), ids));
        }
        return data;
    }
}
