/*
 * Snapshots the cargo before the outermost click or quick-move and compares it with the contents
 * afterwards. The dragon_cargo advancement is awarded when the player is a class_3222 who passes
 * method_7597 and method_6171, the dragon is BROAD_WING, and some item's total count grew. Both
 * handlers share interactionDepth, so nested super calls skip both the snapshot and the check.
 */
package com.vallerel.common.menu.dragon;

import com.vallerel.common.BDAMenuTypes;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.server.advancement.BDAAdvancements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Three-row chest menu over a dragon's cargo container.
 *
 * Awards the {@code dragon_cargo} advancement when the owner of a Broad Wing
 * dragon deposits items through this menu.
 */
public final class DragonCargoMenu extends class_1707 {
    /**
     * Snapshots read this same container, which backs the chest rows.
     */
    private final class_1263 cargo;
    private final DragonProfileHost dragon;
    // Nested clicks from super calls are only compared once, by the outermost call.
    private int interactionDepth;

    public DragonCargoMenu(int id, class_1661 inventory, class_1263 cargo, DragonProfileHost dragon) {
        super(BDAMenuTypes.dragonCargo(), id, inventory, cargo, 3);
        this.cargo = cargo;
        this.dragon = dragon;
    }

    @Override
    public void method_7593(int slot, int button, class_1713 type, class_1657 player) {
        // Post-increment means only the call that sees 0 is outer. The finally block restores the
        // depth even if super throws. A throw skips the award check but does not block later
        // checks.
        boolean outer = interactionDepth++ == 0;
        List<class_1799> before = outer ? snapshot() : List.of();
        try {
            super.method_7593(slot, button, type, player);
            if (outer) completedInteraction(player, before);
        } finally { interactionDepth--; }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        boolean outer = interactionDepth++ == 0;
        List<class_1799> before = outer ? snapshot() : List.of();
        try {
            class_1799 moved = super.method_7601(player, slot);
            if (outer) completedInteraction(player, before);
            return moved;
        } finally { interactionDepth--; }
    }

    private void completedInteraction(class_1657 player, List<class_1799> before) {
        // The cheaper checks run first; the second snapshot is taken only when all of them hold.
        if (player instanceof class_3222 serverPlayer && method_7597(player)
                && dragon.profileLifeStage() == DragonLifeStage.BROAD_WING
                && dragon.profileEntity().method_6171(player)
                && hasDeposit(before, snapshot())) {
            BDAAdvancements.award(serverPlayer, "dragon_cargo");
        }
    }

    private List<class_1799> snapshot() {
        List<class_1799> items = new ArrayList<>(cargo.method_5439());
        // Copies each stack with method_7972 so that later moves cannot change the before list.
        for (int slot = 0; slot < cargo.method_5439(); slot++) items.add(cargo.method_5438(slot).method_7972());
        return items;
    }

    /**
     * Compares per-kind totals rather than slots. Moving 16 items from slot 0 to slot 5 gives 16
     * before and 16 after, so it is no deposit. Adding 4 to a stack of 16 gives 20 > 16, which is
     * true. Removals alone never return true.
     */
    static boolean hasDeposit(List<class_1799> before, List<class_1799> after) {
        for (class_1799 item : after) {
            if (item.method_7960()) continue;
            int previous = count(before, item);
            int current = count(after, item);
            if (current > previous) return true;
        }
        return false;
    }

    private static int count(List<class_1799> items, class_1799 match) {
        int count = 0;
        for (class_1799 item : items) {
            // Sums counts across all slots whose stacks match under method_31577.
            if (class_1799.method_31577(item, match)) count += item.method_7947();
        }
        return count;
    }
}
