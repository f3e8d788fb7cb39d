/*
 * Builds a saddle slot at index 0, 27 inventory slots at 1–27 and 9 hotbar slots at 28–36, and
 * routes quick-moves between them by these index ranges. The saddle slot accepts only stacks that
 * pass DragonSaddleItem.isDragonSaddle and holds one item. The container's player hooks are called
 * once on construction and once in method_7595. Validity is decided by the container's
 * method_5443.
 */
package com.vallerel.common.menu.dragon;

import com.vallerel.common.BDAMenuTypes;
import com.vallerel.common.item.DragonSaddleItem;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

/**
 * Menu with a single dragon-saddle slot above the player's inventory and hotbar.
 */
public final class DragonSaddleMenu extends class_1703 {
    public static final int SADDLE_SLOT = 0;
    public static final int SADDLE_SLOT_X = 8;
    public static final int SADDLE_SLOT_Y = 18;
    private static final int PLAYER_INVENTORY_X = 8;
    private static final int PLAYER_INVENTORY_Y = 84;
    private static final int HOTBAR_Y = 142;
    private static final int PLAYER_INVENTORY_START = 1;
    /**
     * These are exclusive bounds: 1 + 27 = 28, which is also where the hotbar starts, and
     * MENU_SLOT_END is 28 + 9 = 37, one past the last slot.
     */
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int MENU_SLOT_END = HOTBAR_START + 9;

    private final class_1263 saddleContainer;

    public DragonSaddleMenu(int pContainerId, class_1661 pPlayerInventory) {
        // Creates a new one-slot container when none is given.
        this(pContainerId, pPlayerInventory, new class_1277(1));
    }

    public DragonSaddleMenu(int pContainerId, class_1661 pPlayerInventory, class_1263 pSaddleContainer) {
        super(BDAMenuTypes.dragonSaddle(), pContainerId);
        // Checks the container against size 1 before any slot is added.
        method_17359(pSaddleContainer, 1);
        this.saddleContainer = pSaddleContainer;
        pSaddleContainer.method_5435(pPlayerInventory.field_7546);
        this.method_7621(new SaddleSlot(pSaddleContainer, SADDLE_SLOT, SADDLE_SLOT_X, SADDLE_SLOT_Y));

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Inventory indices 9..35 fill three rows that start at y 84 and are 18 pixels
                // apart. Indices 0..8 below form the hotbar at y 142.
                this.method_7621(new class_1735(pPlayerInventory, column + row * 9 + 9,
                        PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            this.method_7621(new class_1735(pPlayerInventory, column, PLAYER_INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    @Override
    public boolean method_7597(class_1657 pPlayer) {
        return this.saddleContainer.method_5443(pPlayer);
    }

    @Override
    public class_1799 method_7601(class_1657 pPlayer, int pSlotIndex) {
        // Out-of-range indices and empty slots move nothing.
        if (pSlotIndex < 0 || pSlotIndex >= this.field_7761.size()) return class_1799.field_8037;

        class_1735 slot = this.field_7761.get(pSlotIndex);
        if (!slot.method_7681()) return class_1799.field_8037;

        class_1799 stack = slot.method_7677();
        // The copy keeps the pre-move count for the comparison below and serves as the return
        // value.
        class_1799 original = stack.method_7972();
        if (pSlotIndex == SADDLE_SLOT) {
            // Moves from the saddle into 1..36. The true flag is the reverse-order argument, so
            // filling starts from the hotbar end.
            if (!this.method_7616(stack, PLAYER_INVENTORY_START, MENU_SLOT_END, true)) {
                return class_1799.field_8037;
            }
        } else if (DragonSaddleItem.isDragonSaddle(stack)) {
            // A saddle in either player region goes only to slot 0. If that fails, for example
            // because the slot already holds a saddle, the method returns empty and does not fall
            // back to the region swap.
            if (!this.method_7616(stack, SADDLE_SLOT, SADDLE_SLOT + 1, false)) return class_1799.field_8037;
        } else if (pSlotIndex >= PLAYER_INVENTORY_START && pSlotIndex < PLAYER_INVENTORY_END) {
            // Other items swap between the main inventory and the hotbar.
            if (!this.method_7616(stack, HOTBAR_START, MENU_SLOT_END, false)) return class_1799.field_8037;
        } else if (pSlotIndex >= HOTBAR_START && pSlotIndex < MENU_SLOT_END) {
            if (!this.method_7616(stack, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, false)) {
                return class_1799.field_8037;
            }
        } else {
            return class_1799.field_8037;
        }

        // A fully moved stack clears the slot; otherwise the slot is marked changed.
        if (stack.method_7960()) slot.method_53512(class_1799.field_8037);
        else slot.method_7668();
        // An unchanged count means nothing moved, so the method returns empty and the take hook is
        // skipped.
        if (stack.method_7947() == original.method_7947()) return class_1799.field_8037;

        slot.method_7667(pPlayer, stack);
        return original;
    }

    @Override
    public void method_7595(class_1657 pPlayer) {
        super.method_7595(pPlayer);
        // Runs the container hook with the player after the base close handling, matching the call
        // made in the constructor.
        this.saddleContainer.method_5432(pPlayer);
    }

    private static final class SaddleSlot extends class_1735 {
        private SaddleSlot(class_1263 pContainer, int pSlot, int pX, int pY) {
            super(pContainer, pSlot, pX, pY);
        }

        @Override
        public boolean method_7680(class_1799 pStack) {
            return DragonSaddleItem.isDragonSaddle(pStack) && super.method_7680(pStack);
        }

        @Override
        public int method_7675() {
            // Together with method_7676, this caps the slot at one saddle whatever the stack size.
            return 1;
        }

        @Override
        public int method_7676(class_1799 pStack) {
            return 1;
        }
    }
}
