// Stand-in for Minecraft's Item (class_1792): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1792 implements class_1935 {
    public static final class_2960 field_8006 = class_2960.method_60656("base_attack_damage");
    public static final class_2960 field_8001 = class_2960.method_60656("base_attack_speed");

    final Map<class_9331<?>, Object> components;
    final int maxCount;
    final int maxDamage;
    final class_1814 rarity;
    final class_9285 attributeModifiers;

    public class_1792(class_1793 settings) {
        this.components = Map.copyOf(settings.components);
        this.maxCount = settings.maxDamage > 0 ? 1 : settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.rarity = settings.rarity;
        this.attributeModifiers = settings.attributeModifiers;
    }

    /**
     * Always true here; Minecraft checks the item's required features against the enabled ones.
     */
    public boolean method_45382(class_7699 enabledFeatures) {
        return true;
    }

    public class_9285 method_7844() {
        return attributeModifiers;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public class_1799 method_7854() {
        return new class_1799(this);
    }

    public int method_7837() {
        return 0;
    }

    /**
     * Always passes here; Minecraft's default starts eating when the stack has a food component
     * and the player can eat.
     */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return new class_1271<>(class_1269.field_5811, user.method_5998(hand));
    }

    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) {
        return class_1269.field_5811;
    }

    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
    }

    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {
    }

    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8952;
    }

    /**
     * Always zero here, even for food, whose eating time Minecraft returns.
     */
    public int method_7881(class_1799 stack, class_1309 user) {
        return 0;
    }

    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        return false;
    }

    public void method_59978(class_1799 stack, class_1309 target, class_1309 attacker) {
    }

    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
    }

    public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 type) {
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }

    public static class class_1793 {
        final Map<class_9331<?>, Object> components = new HashMap<>();
        int maxCount = 64;
        int maxDamage;
        /**
         * Left null unless set, while Minecraft's settings default to common rarity.
         */
        class_1814 rarity;
        class_9285 attributeModifiers;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_7895(int maxDamage) {
            this.maxDamage = maxDamage;
            return this;
        }

        public class_1793 method_7894(class_1814 rarity) {
            this.rarity = rarity;
            return this;
        }

        public class_1793 method_57348(class_9285 attributeModifiers) {
            this.attributeModifiers = attributeModifiers;
            return this;
        }

        public <T> class_1793 method_57349(class_9331<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }

    public interface class_9635 {
    }
}
