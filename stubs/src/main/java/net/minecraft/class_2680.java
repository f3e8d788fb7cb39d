// Stand-in for Minecraft's BlockState (class_2680): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    public boolean method_26215() {
        return block.settings.air;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    /**
     * Minecraft throws when the value is not one the property allows, while this stub accepts any
     * value and makes a state for it on demand.
     */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<class_2769<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return block.stateManager.get(copy);
    }

    /** This state with the named property set from its text form (a palette entry); unknown names or values change nothing. */
    class_2680 withText(String name, String text) {
        for (Map.Entry<class_2769<?>, Comparable<?>> entry : values.entrySet()) {
            if (!entry.getKey().method_11899().equals(name)) continue;
            for (Comparable<?> value : entry.getKey().method_11898()) {
                if ((value instanceof class_3542 named ? named.method_15434() : String.valueOf(value)).equals(text)) {
                    Map<class_2769<?>, Comparable<?>> copy = new HashMap<>(values);
                    copy.put(entry.getKey(), value);
                    return block.stateManager.get(copy);
                }
            }
        }
        return this;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return class_7923.field_41175.method_47983(block).method_40220(tag);
    }

    public boolean method_45474() {
        return block.settings.replaceable;
    }

    public boolean method_51366() {
        return block.settings.collidable && !block.settings.replaceable;
    }

    public class_3610 method_26227() {
        return block.method_9545(this);
    }

    public boolean method_26184(class_4538 world, class_2338 pos) {
        return block.method_9558(this, world, pos);
    }

    public class_3620 method_26205(class_1922 world, class_2338 pos) {
        return block.settings.mapColor;
    }

    public class_265 method_26218(class_1922 world, class_2338 pos) {
        return block.method_9530(this, world, pos, class_3726.method_16194());
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return method_26194(world, pos, class_3726.method_16194());
    }

    public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) {
        return block.settings.collidable ? block.method_9530(this, world, pos, context) : class_259.method_1073();
    }

    /**
     * Only a single box covering the unit cube counts here, whereas Minecraft compares the whole
     * collision shape with the full cube, so there several boxes that fill it count and an
     * oversized box does not.
     */
    public boolean method_26234(class_1922 world, class_2338 pos) {
        List<class_238> boxes = method_26220(world, pos).method_1090();
        if (boxes.size() != 1) return false;
        class_238 box = boxes.get(0);
        return box.field_1323 <= 0 && box.field_1322 <= 0 && box.field_1321 <= 0 && box.field_1320 >= 1 && box.field_1325 >= 1 && box.field_1324 >= 1;
    }

    public boolean method_26216(class_1922 world, class_2338 pos) {
        return block.settings.opaque && method_26234(world, pos);
    }

    /**
     * The direction is ignored and a full cube is required, whereas Minecraft checks only that the
     * face on that side is a full square, so a bottom slab's underside counts there.
     */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) {
        return method_26234(world, pos);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
