// Stand-in for Minecraft's NbtCompound (class_2487): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    public static final class_4614<class_2487> field_21029 = new class_4614<>(10);
    /**
     * A LinkedHashMap keeps insertion order for the key set and toString here, while Minecraft's
     * compound is backed by a plain hash map with no such order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    @Override
    public byte method_10711() { return 10; }

    @Override
    public class_2487 method_10707() { return method_10553(); }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    public Set<String> method_10541() { return entries.keySet(); }

    public boolean method_33133() { return entries.isEmpty(); }

    public boolean method_10545(String key) { return entries.containsKey(key); }

    public boolean method_10573(String key, int type) {
        class_2520 e = entries.get(key);
        if (e == null) return false;
        byte t = e.method_10711();
        return t == type || type == 99 && t >= 1 && t <= 6;
    }

    public class_2520 method_10580(String key) { return entries.get(key); }

    /**
     * A null value is stored as given here, while Minecraft's put rejects a null value with an
     * IllegalArgumentException.
     */
    public class_2520 method_10566(String key, class_2520 value) { return entries.put(key, value); }

    public void method_10551(String key) { entries.remove(key); }

    public class_2487 method_10543(class_2487 other) {
        other.entries.forEach((k, v) -> {
            if (v instanceof class_2487 c && entries.get(k) instanceof class_2487 mine) mine.method_10543(c);
            else entries.put(k, v.method_10707());
        });
        return this;
    }

    private void num(String key, byte type, Number n) { entries.put(key, new class_2514(type, n)); }

    private Number num(String key) {
        return entries.get(key) instanceof class_2514 n ? n.value() : 0;
    }

    public void method_10567(String key, byte v) { num(key, class_2514.BYTE, v); }

    public void method_10569(String key, int v) { num(key, class_2514.INT, v); }

    public void method_10544(String key, long v) { num(key, class_2514.LONG, v); }

    public void method_10548(String key, float v) { num(key, class_2514.FLOAT, v); }

    public void method_10549(String key, double v) { num(key, class_2514.DOUBLE, v); }

    public void method_10556(String key, boolean v) { method_10567(key, (byte) (v ? 1 : 0)); }

    public void method_10582(String key, String v) { entries.put(key, new class_2519(v)); }

    public void method_10570(String key, byte[] v) { entries.put(key, new class_2495(class_2495.BYTES, v)); }

    public void method_10539(String key, int[] v) { entries.put(key, new class_2495(class_2495.INTS, v)); }

    public void method_10564(String key, long[] v) { entries.put(key, new class_2495(class_2495.LONGS, v)); }

    public void method_25927(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        method_10539(key, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public byte method_10571(String key) { return num(key).byteValue(); }

    public int method_10550(String key) { return num(key).intValue(); }

    public long method_10537(String key) { return num(key).longValue(); }

    public float method_10583(String key) { return num(key).floatValue(); }

    public double method_10574(String key) { return num(key).doubleValue(); }

    public boolean method_10577(String key) { return method_10571(key) != 0; }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.value() : "";
    }

    private Object array(String key, byte type, Object empty) {
        return entries.get(key) instanceof class_2495 a && a.method_10711() == type ? a.array() : empty;
    }

    public byte[] method_10547(String key) { return (byte[]) array(key, class_2495.BYTES, new byte[0]); }

    public int[] method_10561(String key) { return (int[]) array(key, class_2495.INTS, new int[0]); }

    public long[] method_10565(String key) { return (long[]) array(key, class_2495.LONGS, new long[0]); }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 a && a.method_10711() == class_2495.INTS && ((int[]) a.array()).length == 4;
    }

    public UUID method_25926(String key) {
        int[] a = method_10561(key);
        if (a.length != 4) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.method_10601() == type)) return l;
        return new class_2499();
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }

    @Override
    public int hashCode() { return entries.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        entries.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
