// Replacement for DataFixerUpper's DynamicOps: the few operations a codec needs over one data format.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(List<T> values);

    /** Keys keep their insertion order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.intValue() != 0);
    }

    /** Copies a value into another format: maps, lists, strings, numbers, then booleans. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // In DataFixerUpper each ops class writes its own convertTo. This default instead tries
        // getMap, getList, getStringValue, getNumberValue and then getBooleanValue in that order,
        // and a value that none of them accepts becomes out.empty().
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> converted.put(key, convertTo(out, value)));
            return out.createMap(converted);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().stream().map(value -> convertTo(out, value)).toList());
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        DataResult<Boolean> bool = getBooleanValue(input);
        return bool.isSuccess() ? out.createBoolean(bool.getOrThrow()) : out.empty();
    }
}
