// Stand-in for Minecraft's AbstractBlock (class_4970): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 world, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        return class_9062.field_47731;
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1078(new class_238(0, 0, 0, 1, 1, 1));
    }

    /**
     * Empty here; Minecraft removes the block entity when a block with one is replaced by another
     * block.
     */
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
    }

    protected class_3610 method_9545(class_2680 state) {
        return class_3612.field_15906.method_15785();
    }

    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world,
                                     class_2338 pos, class_2338 neighborPos) {
        return state;
    }

    /**
     * The loot context is ignored and the drop is one item of this block, or nothing for
     * field_8162; Minecraft rolls the block's loot table.
     */
    protected List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        class_1792 item = ((class_2248) this).method_8389();
        return item == class_1802.field_8162 ? List.of() : List.of(new class_1799(item));
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    protected void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock,
                               class_2338 sourcePos, boolean notify) {
    }

    /**
     * The codec reads and writes no settings and always builds the block from fresh default
     * settings, unlike Minecraft's, which encodes them.
     */
    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> factory) {
        return MapCodec.unit(() -> factory.apply(class_2251.method_9637()));
    }

    public static class class_2251 {
        float hardness;
        float resistance;
        boolean collidable = true;
        boolean opaque = true;
        boolean air;
        boolean replaceable;
        class_3619 pistonBehavior = class_3619.field_15974;
        class_2498 soundGroup;
        class_3620 mapColor = class_3620.method_38479(11);

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }

        public class_2251 method_9632(float strength) {
            return method_9629(strength, strength);
        }

        public class_2251 method_9626(class_2498 soundGroup) {
            this.soundGroup = soundGroup;
            return this;
        }

        public class_2251 method_50012(class_3619 pistonBehavior) {
            this.pistonBehavior = pistonBehavior;
            return this;
        }

        public class_2251 method_9634() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        public class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        class_2251 replaceable() {
            this.replaceable = true;
            return this;
        }

        class_2251 air() {
            this.air = true;
            this.replaceable = true;
            this.mapColor = class_3620.field_16008;
            return method_9634();
        }

        class_2251 mapColor(class_3620 mapColor) {
            this.mapColor = mapColor;
            return this;
        }
    }
}
