package com.vallerel.core.api.range.datatype;

import com.vallerel.core.api.range.Range;
import com.vallerel.core.api.range.RangeJsonFormat;
import com.vallerel.core.api.range.RangeSerializer;
import com.vallerel.core.api.utils.CodecUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mojang.serialization.Codec;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Inclusive, mutable-free range of 32-bit signed integers with typical Minecraft-style JSON formats.
 *
 * <p><b>Immutability:</b> {@code min} and {@code max} are read-only.</p>
 *
 * @param min lower bound (inclusive)
 * @param max upper bound (inclusive)
 */
public record IntRange(Integer min, Integer max) implements Range<Integer>, RangeSerializer<IntRange> {
    /**
     * Empty range.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    /**
     * Mojang Codec for this range type.
     */
    @NotNull
    public static final Codec<IntRange> CODEC = CodecUtils.fromNbt(IntRange::readFromNBT, IntRange::write);
    
    /**
     * The range data component.
     */
    @NotNull
    public static final DataComponentType<IntRange> INT_RANGE_DATA =
            DataComponentType.<IntRange>builder()
            .persistent(IntRange.CODEC)
            .build();

    @Override
    public boolean contains(@NotNull Integer val) {
        return this.min <= val && val <= this.max;
    }

    @Override
    public boolean isEmpty() {
        return this.min > this.max;
    }

    /**
     * Picks a random integer within [min, max]. If max==Integer.MAX_VALUE, the upper bound is handled
     * separately to avoid overflow.
     * @return sampled value
     */
    public int getRandomValue() {
        if (this.isEmpty()) throw new IllegalStateException("Cannot pick a random value from an empty range");

        // nextInt(min, max + 1) would overflow to Integer.MIN_VALUE here, so a single draw is
        // taken over longs, where max + 1 fits, and every value in [min, max] is equally likely.
        if (this.max == Integer.MAX_VALUE)
            return (int) ThreadLocalRandom.current().nextLong(this.min, (long) this.max + 1);
        // The exclusive upper bound needs max + 1; for [3, 5] that is nextInt(3, 6), giving 3, 4
        // or 5.
        return ThreadLocalRandom.current().nextInt(this.min, this.max + 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntRange other)) return false;
        // All empty ranges are equal regardless of bounds, so (1, 0) and (5, 2) both equal EMPTY;
        // hashCode must agree.
        if (this.isEmpty() && other.isEmpty()) return true;
        return this.min.equals(other.min) && this.max.equals(other.max);
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1 to keep the equals rule above; for [2, 3] the hash is 31
        // * 2 + 3 = 65.
        return this.isEmpty() ? -1 : 31 * this.min + this.max;
    }

    @Override
    public @NotNull String toString() {
        return "" + this.min + ".." + this.max;
    }

    @Override
    public @NotNull Codec<IntRange> codec() {
        return IntRange.CODEC;
    }

    /**
     * Deserialize from {@link CompoundTag} (keys: "min", "max").
     * @param nbt the compound tag containing range data
     * @return the IntRange instance
     */
    @NotNull
    public static IntRange readFromNBT(@NotNull CompoundTag nbt) {
        // A missing key reads as 0, so an empty tag yields the single-value range [0, 0] rather
        // than EMPTY.
        return new IntRange(nbt.getInt("min"), nbt.getInt("max"));
    }

    @Override
    public @NotNull IntRange read(@NotNull CompoundTag nbt) {
        return IntRange.readFromNBT(nbt);
    }

    @Override
    public void write(@NotNull CompoundTag nbt) {
        nbt.putInt("min", this.min());
        nbt.putInt("max", this.max());
    }

    /**
     * JSON adapter for {@link IntRange} supporting both object {"min","max"} and string "min-max" or single number.
     * Write form depends on {@link RangeJsonFormat} ctor param.
     * <p><b>Thread-safety:</b> Stateless aside from {@code format}; safe to share.</p>
     */
    public static class JsonAdapter implements JsonSerializer<@NotNull IntRange>, JsonDeserializer<@NotNull IntRange> {
        /** Output format to use for serialization (never null). */
        @NotNull
        private final RangeJsonFormat format;

        /**
         * Creates an adapter with a non-null format.
         * @param rangeFormat serialization format
         */
        public JsonAdapter(@NotNull RangeJsonFormat rangeFormat) {
            this.format = rangeFormat;
        }

        /**
         * Serialize to JSON based on the configured format.
         *
         * @param range        non-null range
         * @param srcType      unused
         * @param jsonSerializationContext unused
         * @return JsonElement representation
         */
        @Override
        public JsonElement serialize(@NotNull IntRange range, Type srcType, JsonSerializationContext jsonSerializationContext) {
            switch (this.format) {
                case OBJECT -> {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("min", range.min());
                    obj.addProperty("max", range.max());
                    return obj;
                }
                case STRING -> {
                    // A single-value range is written as a bare number, e.g. [4, 4] as 4, which
                    // deserialize reads back through the number branch.
                    if (Objects.equals(range.min(), range.max())) return new JsonPrimitive(range.min());
                    // Negative bounds give strings like "-5--2"; deserialize splits at the first
                    // dash after index 0, recovering -5 and -2.
                    return new JsonPrimitive(range.min() + "-" + range.max());
                }
                default -> throw new IllegalStateException("Unknown format: " + this.format);
            }
        }

        /**
         * Deserialize from JSON. Accepts:
         * <ul>
         *   <li>Object: {"min": a, "max": b}</li>
         *   <li>Number: a → [a,a]</li>
         *   <li>String: "a-b" or "a"</li>
         * </ul>
         *
         * @param jsonElement        non-null JSON element
         * @param type               ignored
         * @param jsonDeserializationContext unused
         * @return a non-null {@link IntRange}
         * @throws JsonParseException when the element is neither an object, a number nor a string
         */
        @Override
        public @NotNull IntRange deserialize(@NotNull JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            if (jsonElement.isJsonObject()) {
                JsonObject obj = jsonElement.getAsJsonObject();
                int min = GsonHelper.getAsInt(obj, "min");
                // A missing max defaults to min, so {"min": 3} reads as [3, 3].
                int max = GsonHelper.getAsInt(obj, "max", min);
                return new IntRange(min, max);
            }

            if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber()) {
                // A fractional number is truncated by getAsInt rather than rejected.
                int v = jsonElement.getAsInt();
                return new IntRange(v, v);
            }

            if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                String str = jsonElement.getAsString();
                // skip a leading minus sign so negative lower bounds are parsed correctly
                int dash = str.indexOf('-', 1);
                if (dash < 0) {
                    int v = Integer.parseInt(str);
                    return new IntRange(v, v);
                }
                // Bounds are not reordered, so "7-3" yields an empty range; malformed text throws
                // NumberFormatException instead of JsonParseException.
                int a = Integer.parseInt(str.substring(0, dash));
                int b = Integer.parseInt(str.substring(dash + 1));
                return new IntRange(a, b);
            }

            throw new JsonParseException("Unsupported range format: " + jsonElement);
        }
    }
}
