// Stand-in for Minecraft's ScreenHandler (class_1703): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = new class_2371<>(new java.util.ArrayList<>(), null);
    @Nullable private final class_3917<?> type;
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(@Nullable class_3917<?> type, int syncId) {
        // syncId is dropped here; Minecraft keeps it in a public field.
        this.type = type;
    }

    public class_3917<?> method_17358() {
        if (type == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return type;
    }

    protected static void method_17359(class_1263 inventory, int expectedSize) {
        if (inventory.method_5439() < expectedSize) {
            throw new IllegalArgumentException("Container size " + inventory.method_5439() + " is smaller than expected " + expectedSize);
        }
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    public class_1799 method_34255() {
        return cursorStack;
    }

    public abstract boolean method_7597(class_1657 player);

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
        class_1735 slot = field_7761.get(slotIndex);
        if (actionType == class_1713.field_7794) {
            // Shift-click repeats while the slot still holds the same item, so a result slot sells as often as it is paid.
            class_1799 moved = method_7601(player, slotIndex);
            while (!moved.method_7960() && slot.method_7677().method_31574(moved.method_7909())) moved = method_7601(player, slotIndex);
            return;
        }
        // button is ignored and any action but a shift-click acts as a left-click pick up or
        // place; Minecraft also splits stacks on right-click and handles swap, clone, throw and
        // drag.
        class_1799 inSlot = slot.method_7677();
        if (cursorStack.method_7960()) {
            if (!inSlot.method_7960() && slot.method_7674(player)) {
                cursorStack = inSlot;
                slot.method_53512(class_1799.field_8037);
                slot.method_7667(player, cursorStack);
            }
        } else if (slot.method_7680(cursorStack)) {
            if (inSlot.method_7960()) {
                int moved = Math.min(cursorStack.method_7947(), slot.method_7676(cursorStack));
                slot.method_53512(cursorStack.method_46651(moved));
                cursorStack.method_7934(moved);
            } else if (slot.method_7674(player)) {
                slot.method_53512(cursorStack);
                cursorStack = inSlot;
            }
        }
        slot.method_7668();
    }

    public void method_7595(class_1657 player) {
        if (!cursorStack.method_7960()) {
            // Whatever does not fit is lost, while Minecraft drops it at the player.
            player.method_31548().method_7394(cursorStack);
            cursorStack = class_1799.field_8037;
        }
    }

    /**
     * Empty here, so no changes are sent; Minecraft syncs changed slots and the cursor to the
     * client.
     */
    public void method_7623() {
    }

    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean inserted = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int n = 0; n < endIndex - startIndex && !stack.method_7960(); n++) {
                class_1735 slot = field_7761.get(fromLast ? endIndex - 1 - n : startIndex + n);
                class_1799 target = slot.method_7677();
                if (pass == 0 && !target.method_7960() && class_1799.method_31577(stack, target)) {
                    int moved = Math.min(stack.method_7947(), slot.method_7676(target) - target.method_7947());
                    if (moved > 0) {
                        target.method_7933(moved);
                        stack.method_7934(moved);
                        slot.method_7668();
                        inserted = true;
                    }
                } else if (pass == 1 && target.method_7960() && slot.method_7680(stack)) {
                    int moved = Math.min(stack.method_7947(), slot.method_7676(stack));
                    slot.method_53512(stack.method_46651(moved));
                    stack.method_7934(moved);
                    inserted = true;
                }
            }
        }
        return inserted;
    }

    /** Shift-click: moves the slot's stack into the slots [startIndex, endIndex); the stack as it was, or empty where nothing moved. */
    protected class_1799 quickMoveInto(int index, int startIndex, int endIndex, boolean fromLast) {
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        if (!method_7616(stack, startIndex, endIndex, fromLast)) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_53512(class_1799.field_8037);
        else slot.method_7668();
        return original;
    }

    protected void addPlayerInventory(class_1661 inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(inventory, column + row * 9 + 9, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) method_7621(new class_1735(inventory, column, x + column * 18, y + 58));
    }
}
