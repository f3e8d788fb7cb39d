// Stand-in for Minecraft's Identifier (class_2960): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class class_2960 implements Comparable<class_2960> {
    public static final Codec<class_2960> field_25139 = Codec.STRING.comapFlatMap(s -> {
        class_2960 id = method_12829(s);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid identifier: " + s);
    }, class_2960::toString);
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        // Bad input throws IllegalArgumentException here; the game throws its own identifier
        // exception, which is not an IllegalArgumentException.
        if (!valid(namespace, false) || !valid(path, true))
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
        }
        return true;
    }

    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    public static class_2960 method_60656(String path) { return new class_2960("minecraft", path); }

    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? method_60656(id) : new class_2960(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String method_12836() { return namespace; }

    public String method_12832() { return path; }

    public class_2960 method_45136(String path) { return new class_2960(namespace, path); }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
