// Stand-in for Minecraft's NbtList (class_2499): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    @Override
    public byte method_10711() { return 9; }

    public byte method_10601() { return items.isEmpty() ? 0 : items.get(0).method_10711(); }

    @Override
    public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 e : items) copy.items.add(e.method_10707());
        return copy;
    }

    @Override
    public class_2520 get(int i) { return items.get(i); }

    @Override
    public int size() { return items.size(); }

    /**
     * There is no type check here, unlike Minecraft, whose set throws when the element type
     * differs from the list's.
     */
    @Override
    public class_2520 set(int i, class_2520 e) { return items.set(i, e); }

    @Override
    public void add(int i, class_2520 e) {
        if (!items.isEmpty() && e.method_10711() != method_10601())
            throw new UnsupportedOperationException("Mixed NBT list element types");
        items.add(i, e);
    }

    @Override
    public class_2520 remove(int i) { return items.remove(i); }

    public class_2487 method_10602(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof class_2487 c ? c : new class_2487();
    }

    public int method_10600(int i) {
        // Any number tag yields its int here, while Minecraft returns 0 unless the element is an
        // int tag.
        return i >= 0 && i < items.size() && items.get(i) instanceof class_2514 n ? n.value().intValue() : 0;
    }

    public String method_10608(int i) {
        return i >= 0 && i < items.size() ? items.get(i).method_10714() : "";
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (class_2520 e : items) b.append(b.length() > 1 ? "," : "").append(e);
        return b.append(']').toString();
    }
}
