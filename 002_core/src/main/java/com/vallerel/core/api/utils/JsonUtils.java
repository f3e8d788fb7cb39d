/*
 * Static helpers over Gson trees: one turns a JSON array into floats in element order, the other
 * fetches a key's value only when it is an array.
 */
package com.vallerel.core.api.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JsonUtils {

	private JsonUtils() {
	}

	@NotNull
	public static List<@NotNull Float> jsonArrayToFloatList(@NotNull JsonArray pArray) {
		List<Float> values = new ArrayList<>(pArray.size());
		for (JsonElement element : pArray) {
			// An element that getAsFloat cannot convert throws and ends the whole conversion.
			values.add(element.getAsFloat());
		}
		return values;
	}

	/**
	 * Returns null when the key is missing or does not hold an array.
	 */
	@Nullable
	public static JsonArray getOptionalJsonArray(@NotNull JsonObject pObject, @NotNull String pKey) {
		JsonElement element = pObject.get(pKey);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
	}

}
