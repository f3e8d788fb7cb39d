/*
 * Represents an inclusive span of ints that can be tested, sampled at random and written three
 * ways: as NBT with "min" and "max" int keys, through a Codec and a data component built on that
 * NBT form, and as JSON through the nested adapter in object or string form. Every range with min
 * above max counts as empty, all empty ranges compare equal, and hashCode follows that rule.
 */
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

import net.minecraft.class_2487;
import net.minecraft.class_3518;
import net.minecraft.class_9331;

import org.jetbrains.annotations.NotNull;

public record IntRange(Integer min, Integer max) implements Range<Integer>, RangeSerializer<IntRange> {

    /**
     * Min 1 above max 0 makes this empty; by equals it matches every other empty range, such as
     * 9..2.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    /**
     * Goes through the NBT form, so readFromNBT and write must agree on the key names.
     */
    @NotNull
    public static final Codec<@NotNull IntRange> CODEC = CodecUtils.fromNbt(IntRange::readFromNBT, IntRange::write);

    /**
     * Persisted with CODEC, so stored component values use the same NBT layout.
     */
    @NotNull
    public static final class_9331<@NotNull IntRange> INT_RANGE_DATA = class_9331.<@NotNull IntRange>method_57873().method_57881(CODEC).method_57880();

    @Override
    public boolean contains(@NotNull Integer pValue) {
        // Both ends are inclusive: 3..5 contains 3 and 5 but not 6. A null argument fails with
        // NullPointerException when unboxed.
        return this.min <= pValue && pValue <= this.max;
    }

    @Override
    public boolean isEmpty() {
        return this.min > this.max;
    }

    public int getRandomValue() {
        // Check if the range is empty

        if (isEmpty()) {
            // Checked first so an empty range fails with this message instead of the random
            // generator's argument error.
            throw new IllegalStateException("Cannot pick a random value from an empty range");
        }

        // Generate a random value where the maximum value is included

        if (this.max == Integer.MAX_VALUE) {
            // max + 1 would overflow at Integer.MAX_VALUE, so the draw uses a long exclusive bound
            // of max + 1 and narrows the result back to int.
            return (int) ThreadLocalRandom.current().nextLong(this.min, (long) this.max + 1);
        } else {
            // The bound is exclusive, hence max + 1: for 3..5 this calls nextInt(3, 6) and returns
            // 3, 4 or 5.
            return ThreadLocalRandom.current().nextInt(this.min, this.max + 1);
        }
    }

    @Override
    public boolean equals(Object pOther) {
        if (pOther instanceof IntRange intRange) {
            // All empty ranges are equal regardless of bounds, so 1..0 equals 5..2.
            if (this.isEmpty() && intRange.isEmpty()) {
                return true;
            }
            return this.min.equals(intRange.min) && this.max.equals(intRange.max);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Empty ranges share -1 to stay consistent with equals; otherwise 2..5 hashes to 31 * 2 +
        // 5 = 67, with int overflow wrapping for large bounds.
        return this.isEmpty() ? -1 : 31 * this.min + this.max;
    }

    @Override
    @NotNull
    public String toString() {
        // Gives e.g. 3..7; an empty range prints its actual bounds, such as 1..0.
        return this.min + ".." + this.max;
    }

    @Override
    @NotNull
    public Codec<@NotNull IntRange> codec() {
        return CODEC;
    }

    @NotNull
    public static IntRange readFromNBT(@NotNull class_2487 pTag) {
        return new IntRange(pTag.method_10550("min"), pTag.method_10550("max"));
    }

    @Override
    @NotNull
    public IntRange read(@NotNull class_2487 pTag) {
        return readFromNBT(pTag);
    }

    @Override
    public void write(@NotNull class_2487 pTag) {
        // Writes the same keys readFromNBT reads, which CODEC relies on.
        pTag.method_10569("min", this.min());
        pTag.method_10569("max", this.max());
    }

    public static class JsonAdapter implements JsonSerializer<@NotNull IntRange>, JsonDeserializer<@NotNull IntRange> {

        @NotNull
        private final RangeJsonFormat format;

        public JsonAdapter(@NotNull RangeJsonFormat pFormat) {
            this.format = pFormat;
        }

        @Override
        public JsonElement serialize(@NotNull IntRange pIntRange, Type pTypeOfSrc,
                                     JsonSerializationContext pContext) {
            switch (this.format) {
                case OBJECT -> {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("min", pIntRange.min());
                    obj.addProperty("max", pIntRange.max());
                    return obj;
                }
                case STRING -> {
                    // Objects.equals compares the boxed values; equal bounds collapse to a bare
                    // number, so 4..4 becomes 4 while 5..7 becomes "5-7".
                    if (Objects.equals(pIntRange.min(), pIntRange.max())) {
                        return new JsonPrimitive(pIntRange.min());
                    } else {
                        // Negative bounds keep their signs, e.g. -3..-1 becomes "-3--1", which
                        // deserialize splits at the second dash.
                        return new JsonPrimitive(pIntRange.min() + "-" + pIntRange.max());
                    }
                }
                default -> throw new IllegalStateException("Unknown format: " + this.format);
            }
        }

        @SuppressWarnings("DuplicateExpressions")
        @Override
        @NotNull
        public IntRange deserialize(@NotNull JsonElement pJson, Type pTypeOfT,
                                    JsonDeserializationContext pContext) {
            if (pJson.isJsonObject()) {
                JsonObject obj = pJson.getAsJsonObject();
                // min must be present; its value is passed as the fallback for max, so {"min": 4}
                // reads as 4..4.
                int min = class_3518.method_15260(obj, "min");
                int max = class_3518.method_15282(obj, "max", min);
                return new IntRange(min, max);
            } else if (pJson.isJsonPrimitive() && pJson.getAsJsonPrimitive().isNumber()) {
                int v = pJson.getAsInt();
                return new IntRange(v, v);
            } else if (pJson.isJsonPrimitive() && pJson.getAsJsonPrimitive().isString()) {
                String text = pJson.getAsString();
                // Skip the first character so a leading minus sign is not taken as the separator
                int dash = text.indexOf('-', 1);
                if (dash < 0) {
                    int v = Integer.parseInt(text);
                    return new IntRange(v, v);
                } else {
                    // For "-3--1" the dash found is at index 2, giving start -3 and end -1. Text
                    // such as "5 - 7" or "abc" makes parseInt throw NumberFormatException, which
                    // is not wrapped.
                    int start = Integer.parseInt(text.substring(0, dash));
                    int end = Integer.parseInt(text.substring(dash + 1));
                    return new IntRange(start, end);
                }
            } else {
                // Arrays, null and boolean values all end up here.
                throw new JsonParseException("Unsupported range format: " + pJson);
            }
        }
    }

}
