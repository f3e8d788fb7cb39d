// Stand-in for Minecraft's ItemStack (class_1799): the members this mod calls, with plain behaviour.
package net.minecraft;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0, Map.of());
    /**
     * Writes the count and then the stack as NBT, unlike Minecraft, which sends the item's
     * registry entry and its component changes.
     */
    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.method_56437((buf, stack) -> {
        buf.method_10804(stack.method_7947());
        if (stack.method_7960()) return;
        try {
            class_2507.writeRoot((class_2487) stack.method_57358(buf.method_56349()), new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, buf -> {
        if (buf.method_10816() <= 0) return field_8037;
        try {
            return method_57359(buf.method_56349(), class_2507.readRoot(new ByteBufInputStream(buf)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    @Nullable private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this(item.method_8389(), count, item.method_8389().components);
    }

    private class_1799(@Nullable class_1792 item, int count, Map<class_9331<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(components);
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return class_7923.field_41178.method_47983(method_7909()).method_40220(tag);
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public void method_7933(int amount) {
        method_7939(count + amount);
    }

    public void method_7934(int amount) {
        method_7933(-amount);
    }

    public void method_58408(int maxCount) {
        if (count > maxCount) method_7939(maxCount);
    }

    /**
     * Reads the item's limit only; Minecraft reads the stack's own max-stack-size component, which
     * a stack can change.
     */
    public int method_7914() {
        return method_7909().maxCount;
    }

    public void method_57008(int amount, @Nullable class_1309 entity) {
        if (!(entity instanceof class_1657 player && player.method_7337())) method_7934(amount);
    }

    public int method_7919() {
        return damage;
    }

    /**
     * No unbreaking enchantment or unbreakable component reduces the damage here, unlike
     * Minecraft.
     */
    public void method_7970(int amount, class_1309 entity, class_1304 slot) {
        int maxDamage = method_7909().maxDamage;
        if (maxDamage <= 0 || entity instanceof class_1657 player && player.method_7337()) return;
        damage += amount;
        if (damage >= maxDamage) {
            method_7934(1);
            damage = 0;
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T method_57825(class_9331<? extends T> type, T fallback) {
        T value = method_57824(type);
        return value != null ? value : fallback;
    }

    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T method_57381(class_9331<? extends T> type) {
        return (T) components.remove(type);
    }

    /**
     * Always false here; Minecraft shows a glint for enchanted stacks or the glint-override
     * component.
     */
    public boolean method_7958() {
        return false;
    }

    public class_1839 method_7976() {
        return method_7909().method_7853(this);
    }

    public class_1269 method_7920(class_1657 user, class_1309 entity, class_1268 hand) {
        return method_7909().method_7847(this, user, entity, hand);
    }

    public class_1271<class_1799> method_7913(class_1937 world, class_1657 user, class_1268 hand) {
        return method_7909().method_7836(world, user, hand);
    }

    /**
     * Only delegates here; Minecraft also enforces adventure-mode placement rules and counts the
     * use statistic.
     */
    public class_1269 method_7981(class_1838 context) {
        return method_7909().method_7884(context);
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count, components);
        copy.damage = damage;
        return copy;
    }

    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    public class_1799 method_56701(class_1935 item, int count) {
        return method_7960() ? field_8037 : new class_1799(item.method_8389(), count, components);
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7909() != b.method_7909()) return false;
        return a.method_7960() && b.method_7960() || a.damage == b.damage && a.components.equals(b.components);
    }

    public class_2520 method_57358(class_7225.class_7874 registries) {
        if (method_7960()) throw new IllegalStateException("Cannot encode empty ItemStack");
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        // Damage gets its own top-level key here, while Minecraft stores it as a damage entry
        // among the components.
        if (damage > 0) nbt.method_10569("damage", damage);
        class_2487 encoded = new class_2487();
        for (Map.Entry<class_9331<?>, Object> entry : components.entrySet()) {
            if (Objects.equals(method_7909().components.get(entry.getKey()), entry.getValue())) continue;
            class_2520 value = encodeComponent(entry.getKey(), entry.getValue());
            if (value != null) encoded.method_10566(class_7923.field_49658.method_10221(entry.getKey()).toString(), value);
        }
        if (!encoded.method_33133()) nbt.method_10566("components", encoded);
        return nbt;
    }

    public class_2520 method_57375(class_7225.class_7874 registries) {
        return method_7960() ? new class_2487() : method_57358(registries);
    }

    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 nbt) {
        if (!(nbt instanceof class_2487 compound) || !compound.method_10545("id")) return Optional.empty();
        class_2960 id = class_2960.method_12829(compound.method_10558("id"));
        Optional<class_1792> item = id == null ? Optional.empty() : class_7923.field_41178.method_17966(id);
        if (item.isEmpty()) return Optional.empty();
        // Any count is accepted here, zero or negative included, while Minecraft's codec only
        // allows 1 to 99.
        class_1799 stack = new class_1799(item.get(), compound.method_10545("count") ? compound.method_10550("count") : 1);
        stack.damage = compound.method_10550("damage");
        class_2487 encoded = compound.method_10562("components");
        for (String key : encoded.method_10541()) {
            class_2960 typeId = class_2960.method_12829(key);
            class_9331<?> type = typeId == null ? null : class_7923.field_49658.method_17966(typeId).orElse(null);
            if (type != null) decodeComponent(stack, type, encoded.method_10580(key));
        }
        return Optional.of(stack);
    }

    public static class_1799 method_57359(class_7225.class_7874 registries, class_2487 nbt) {
        return nbt.method_10545("id") ? method_57360(registries, nbt).orElse(field_8037) : field_8037;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> class_2520 encodeComponent(class_9331<T> type, Object value) {
        if (value instanceof class_9279 nbt) return nbt.method_57461();
        return type.method_57875() == null ? null : type.method_57875().encodeStart(class_2509.field_11560, (T) value).result().orElse(null);
    }

    private static <T> void decodeComponent(class_1799 stack, class_9331<T> type, class_2520 value) {
        if (type.method_57875() != null) {
            type.method_57875().parse(class_2509.field_11560, value).result().ifPresent(decoded -> stack.components.put(type, decoded));
        } else if (value instanceof class_2487 nbt) {
            stack.components.put(type, class_9279.method_57456(nbt));
        }
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
