// Stand-in for Minecraft's EntityType (class_1299): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Optional;
import org.jetbrains.annotations.Nullable;

/**
 * Registers a handful of types at class load, each built from a builder that keeps only factory,
 * group, size, fire immunity and saving.
 */
public class class_1299<T extends class_1297> {
    public static final class_1299<class_1428> field_6132 = register("chicken", class_1300.method_5903(class_1428::new, class_1311.field_6294).method_17687(0.4F, 0.7F));
    public static final class_1299<class_1430> field_6085 = register("cow", class_1300.method_5903(class_1430::new, class_1311.field_6294).method_17687(0.9F, 1.4F));
    public static final class_1299<class_1472> field_6115 = register("sheep", class_1300.method_5903(class_1472::new, class_1311.field_6294).method_17687(0.9F, 1.3F));
    /**
     * Its factory returns null, so method_5883 gives null for this type here, whereas Minecraft's
     * parrot type creates an entity.
     */
    public static final class_1299<class_1471> field_6104 = register("parrot", class_1300.<class_1471>method_5903((type, world) -> null, class_1311.field_6294).method_17687(0.5F, 0.9F));
    public static final class_1299<class_1542> field_6052 = register("item", class_1300.<class_1542>method_5903(class_1542::new, class_1311.field_17715).method_17687(0.25F, 0.25F));
    public static final class_1299<class_1303> field_6044 = register("experience_orb", class_1300.<class_1303>method_5903(class_1303::new, class_1311.field_17715).method_17687(0.5F, 0.5F));
    public static final class_1299<class_1657> field_6097 = register("player", class_1300.<class_1657>method_5903((type, world) -> null, class_1311.field_17715).method_5904().method_17687(0.6F, 1.8F).method_55687(1.62F));

    static {
        class_5132.register(field_6132, class_1428.method_26882().method_26866());
        class_5132.register(field_6085, class_1430.method_26883().method_26866());
        class_5132.register(field_6115, class_1472.method_26893().method_26866());
        class_5132.register(field_6097, class_1657.method_26956().method_26866());
    }

    private final class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final class_4048 dimensions;
    private final boolean fireImmune;
    private final boolean saveable;

    private static <T extends class_1297> class_1299<T> register(String id, class_1300<T> builder) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), builder.method_5905(id));
    }

    private class_1299(class_1300<T> b) {
        factory = b.factory;
        spawnGroup = b.spawnGroup;
        dimensions = b.dimensions;
        fireImmune = b.fireImmune;
        saveable = b.saveable;
    }

    public static class_2960 method_5890(class_1299<?> type) { return class_7923.field_41177.method_10221(type); }

    public static Optional<class_1299<?>> method_5898(String id) {
        class_2960 key = class_2960.method_12829(id);
        return key == null ? Optional.empty() : class_7923.field_41177.method_17966(key).map(t -> (class_1299<?>) t);
    }

    public static Optional<class_1297> method_5892(class_2487 nbt, class_1937 world) {
        return method_5898(nbt.method_10558("id")).map(type -> type.method_5883(world)).map(entity -> {
            entity.method_5651(nbt);
            return entity;
        });
    }

    @Nullable
    public T method_5883(class_1937 world) { return factory.create(this, world); }

    public class_4048 method_18386() { return dimensions; }

    public class_238 method_58629(double x, double y, double z) {
        float half = dimensions.comp_2185() / 2.0F;
        return new class_238(x - half, y, z - half, x + half, y + dimensions.comp_2186(), z + half);
    }

    public boolean method_19946() { return fireImmune; }

    public boolean method_5893() { return saveable; }

    public String method_5882() {
        class_2960 id = method_5890(this);
        // Minecraft also turns slashes in the path into dots and uses a different fallback when
        // the type is unregistered.
        return id == null ? "entity.unregistered" : "entity." + id.method_12836() + "." + id.method_12832();
    }

    public class_5321<class_52> method_16351() {
        class_2960 id = method_5890(this);
        return class_5321.method_29181(class_2960.method_60656("loot_table"), id.method_45136("entities/" + id.method_12832()));
    }

    @Override
    public String toString() {
        class_2960 id = method_5890(this);
        return id == null ? "EntityType[unregistered]" : id.toString();
    }

    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        @SuppressWarnings("rawtypes")
        T create(class_1299 type, class_1937 world);
    }

    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 spawnGroup;
        private class_4048 dimensions = class_4048.method_18384(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean saveable = true;

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
            this.spawnGroup = spawnGroup;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory, spawnGroup);
        }

        public class_1300<T> method_17687(float width, float height) {
            dimensions = class_4048.method_18384(width, height);
            return this;
        }

        public class_1300<T> method_55687(float eyeHeight) {
            dimensions = dimensions.method_55685(eyeHeight);
            return this;
        }

        public class_1300<T> method_19947() {
            fireImmune = true;
            return this;
        }

        /**
         * These three store nothing and return the builder as is, whereas Minecraft's builder
         * records each setting.
         */
        public class_1300<T> method_5901() { return this; }

        public class_1300<T> method_5904() {
            saveable = false;
            return this;
        }

        public class_1300<T> method_27299(int range) { return this; }

        public class_1300<T> method_27300(int interval) { return this; }

        public class_1299<T> method_5905(@Nullable String id) { return new class_1299<>(this); }
    }
}
