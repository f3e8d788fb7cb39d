// Stand-in for Minecraft's PlayerInventory (class_1661): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 implements class_1263 {
    public final List<class_1799> field_7547 = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));
    public final class_1657 field_7546;
    public int field_7545;

    public class_1661(class_1657 player) { this.field_7546 = player; }

    /**
     * Counts only the 36 main slots, while Minecraft's player inventory also counts the armour and
     * off hand slots, 41 in all.
     */
    @Override
    public int method_5439() { return field_7547.size(); }

    @Override
    public boolean method_5442() { return field_7547.stream().allMatch(class_1799::method_7960); }

    @Override
    public class_1799 method_5438(int slot) { return field_7547.get(slot); }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = field_7547.get(slot);
        if (stack.method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 taken = stack.method_46651(Math.min(amount, stack.method_7947()));
        stack.method_7934(taken.method_7947());
        return taken;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = field_7547.get(slot);
        field_7547.set(slot, class_1799.field_8037);
        return stack;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) { field_7547.set(slot, stack); }

    @Override
    public void method_5431() { }

    @Override
    public boolean method_5443(class_1657 player) { return player == field_7546; }

    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }

    /** Writes the main slots (0-35) and the off hand (150), each stack with its "Slot" byte. */
    public class_2499 method_7384(class_2499 list) {
        // No armour slots are written, since this stub has none; Minecraft also writes armour at
        // slots 100 to 103.
        for (int slot = 0; slot < field_7547.size(); slot++) writeSlot(list, slot, field_7547.get(slot));
        writeSlot(list, 150, field_7546.method_6079());
        return list;
    }

    private void writeSlot(class_2499 list, int slot, class_1799 stack) {
        if (stack.method_7960()) return;
        class_2487 entry = (class_2487) stack.method_57358(field_7546.method_56673());
        entry.method_10567("Slot", (byte) slot);
        list.add(entry);
    }

    public int method_7376() {
        for (int i = 0; i < field_7547.size(); i++) if (field_7547.get(i).method_7960()) return i;
        return -1;
    }

    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        for (class_1799 present : field_7547) {
            if (!present.method_7960() && class_1799.method_31577(present, stack) && present.method_7947() < present.method_7914()) {
                int moved = Math.min(stack.method_7947(), present.method_7914() - present.method_7947());
                present.method_7933(moved);
                stack.method_7934(moved);
                if (stack.method_7960()) return true;
            }
        }
        int empty = method_7376();
        if (empty < 0) return false;
        field_7547.set(empty, stack.method_7972());
        stack.method_7939(0);
        return true;
    }
}
