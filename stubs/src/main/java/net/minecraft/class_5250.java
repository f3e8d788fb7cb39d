// Stand-in for Minecraft's MutableText (class_5250): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        // A translatable text gives its raw key here and drops its arguments, whereas Minecraft
        // looks the key up in the current language and fills in the arguments.
        StringBuilder b = new StringBuilder(literal != null ? literal : key);
        for (class_2561 s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> op) { return method_10862(op.apply(style)); }

    public class_5250 method_27692(class_124 formatting) { return method_10862(style.withFormatting(formatting)); }

    public class_5250 method_54663(int rgb) { return method_10862(style.withColor(rgb)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && java.util.Objects.equals(t.literal, literal) && java.util.Objects.equals(t.key, key)
                && java.util.Arrays.equals(t.args, args) && t.siblings.equals(siblings) && t.style.equals(style);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(literal, key, siblings); }

    @Override
    public String toString() { return getString(); }
}
