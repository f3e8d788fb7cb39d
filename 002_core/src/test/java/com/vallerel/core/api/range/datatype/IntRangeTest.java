/*
 * Tests IntRange, an inclusive range of ints: its Gson adapter reads a bare number, a signed
 * min-max or single-number string, or an object with min and an optional max, and writes the
 * string or the object form as chosen; its codec writes and reads tags; and equality, containment,
 * emptiness and random draws are checked at the edges.
 */
package com.vallerel.core.api.range.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.core.api.range.RangeJsonFormat;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2519;

import org.junit.jupiter.api.Test;

class IntRangeTest {

	/**
	 * Reading accepts every form whatever format the adapter holds, as the round-trip loop shows;
	 * the format only picks what is written.
	 */
	private static final IntRange.JsonAdapter ADAPTER = new IntRange.JsonAdapter(RangeJsonFormat.STRING);

	private static IntRange parse(String json) {
		return ADAPTER.deserialize(JsonParser.parseString(json), IntRange.class, null);
	}

	private static String format(RangeJsonFormat format, IntRange range) {
		return new IntRange.JsonAdapter(format).serialize(range, IntRange.class, null).toString();
	}

	@Test
	void parsesEveryFormAndRejectsMalformedInput() {
		assertEquals(new IntRange(3, 7), parse("\"3-7\""));
		// A leading minus is a sign, not the separator.
		assertEquals(new IntRange(-5, -1), parse("\"-5--1\""));
		assertEquals(new IntRange(-4, -4), parse("\"-4\""));
		assertEquals(new IntRange(6, 6), parse("6"));
		assertEquals(new IntRange(2, 9), parse("{\"min\": 2, \"max\": 9}"));
		// A missing max defaults to min.
		assertEquals(new IntRange(2, 2), parse("{\"min\": 2}"));
		// A bad number escapes as NumberFormatException, not wrapped in JsonParseException.
		assertThrows(NumberFormatException.class, () -> parse("\"3-x\""));
		assertThrows(JsonParseException.class, () -> parse("[3, 7]"));
	}

	@Test
	void formatsInTheChosenFormAndReadsBackFromJsonAndNbt() {
		assertEquals("\"-5--1\"", format(RangeJsonFormat.STRING, new IntRange(-5, -1)));
		// A one-value range is written as a bare number even in the STRING format.
		assertEquals("4", format(RangeJsonFormat.STRING, new IntRange(4, 4)));
		assertEquals("{\"min\":3,\"max\":7}", format(RangeJsonFormat.OBJECT, new IntRange(3, 7)));
		assertEquals("-5..-1", new IntRange(-5, -1).toString());
		for (RangeJsonFormat format : RangeJsonFormat.values())
			for (IntRange range : new IntRange[] {new IntRange(-5, -1), new IntRange(4, 4)})
				assertEquals(range, parse(format(format, range)));

		class_2487 tag = (class_2487) IntRange.CODEC.encodeStart(class_2509.field_11560, new IntRange(3, 7)).getOrThrow();
		assertEquals(7, tag.method_10550("max"));
		assertEquals(new IntRange(3, 7), IntRange.CODEC.parse(class_2509.field_11560, tag).getOrThrow());
		// Unlike the JSON adapter, the codec rejects a tag built from the string form.
		assertFalse(IntRange.CODEC.parse(class_2509.field_11560, class_2519.method_23256("3-7")).isSuccess());
	}

	@Test
	void boundsAreInclusiveAndEveryInvertedRangeIsTheEmptyOne() {
		IntRange range = new IntRange(2, 4);
		assertTrue(range.contains(2) && range.contains(4));
		assertFalse(range.contains(1) || range.contains(5));
		assertFalse(new IntRange(3, 3).isEmpty());
		assertTrue(new IntRange(5, 3).isEmpty());
		assertEquals(IntRange.EMPTY, new IntRange(5, 3));
		// Sharing EMPTY's hash as well lets an inverted range stand for EMPTY in hash-based sets
		// and maps.
		assertEquals(IntRange.EMPTY.hashCode(), new IntRange(5, 3).hashCode());
		assertNotEquals(new IntRange(2, 4), new IntRange(2, 5));
		Set<Integer> drawn = new HashSet<>();
		// With 200 fair draws from two values, missing either end has odds of 2^-199, so a failure
		// here means a biased draw.
		for (int i = 0; i < 200; i++) drawn.add(new IntRange(2, 3).getRandomValue());
		assertEquals(Set.of(2, 3), drawn);
		// At the largest int both ends are drawn, and a one-value range there gives its value.
		drawn.clear();
		// Here max + 1 would overflow an int, so the draw must not add one to the upper bound.
		for (int i = 0; i < 200; i++) drawn.add(new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE).getRandomValue());
		assertEquals(Set.of(Integer.MAX_VALUE - 1, Integer.MAX_VALUE), drawn);
		assertEquals(Integer.MAX_VALUE, new IntRange(Integer.MAX_VALUE, Integer.MAX_VALUE).getRandomValue());
		assertThrows(IllegalStateException.class, IntRange.EMPTY::getRandomValue);
	}

}
