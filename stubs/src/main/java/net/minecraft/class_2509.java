// Stand-in for Minecraft's NbtOps (class_2509): DynamicOps over NBT values, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {
    }

    @Override
    public class_2520 empty() { return class_2491.field_21033; }

    @Override
    public class_2520 createNumeric(Number n) {
        // Picks the tag kind from the boxed type, so an Integer gives an int tag, whereas
        // Minecraft's NbtOps turns any number given to this method into a double tag.
        byte type = n instanceof Byte ? class_2514.BYTE : n instanceof Short ? class_2514.SHORT : n instanceof Integer ? class_2514.INT
                : n instanceof Long ? class_2514.LONG : n instanceof Float ? class_2514.FLOAT : class_2514.DOUBLE;
        return new class_2514(type, n);
    }

    @Override
    public class_2520 createString(String s) { return new class_2519(s); }

    @Override
    public class_2520 createList(List<class_2520> values) {
        class_2499 list = new class_2499();
        list.addAll(values);
        return list;
    }

    @Override
    public class_2520 createMap(Map<String, class_2520> entries) {
        class_2487 c = new class_2487();
        entries.forEach(c::method_10566);
        return c;
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<class_2520>> getList(class_2520 input) {
        if (input instanceof class_2499 l) return DataResult.success(new ArrayList<>(l));
        if (input instanceof class_2495 a) {
            List<class_2520> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(a.array()); i++) out.add(createNumeric((Number) Array.get(a.array(), i)));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, class_2520>> getMap(class_2520 input) {
        if (!(input instanceof class_2487 c)) return DataResult.error(() -> "Not a compound: " + input);
        Map<String, class_2520> out = new LinkedHashMap<>();
        for (String k : c.method_10541()) out.put(k, c.method_10580(k));
        return DataResult.success(out);
    }

    /** NBT to NBT is a copy, which keeps the byte, int and long arrays. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, class_2520 input) {
        return out == this ? (U) input.method_10707() : DynamicOps.super.convertTo(out, input);
    }

    @Override
    public String toString() { return "NBT"; }
}
