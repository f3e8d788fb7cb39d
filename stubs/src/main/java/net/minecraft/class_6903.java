// Stand-in for Minecraft's RegistryOps (class_6903): a format's DynamicOps that also carries the registries.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * Stored but never read here, whereas the game's registry ops let codecs look up registry
     * entries through it.
     */
    private final class_7225.class_7874 registries;

    private class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> class_6903<T> method_46632(DynamicOps<T> ops, class_7225.class_7874 registries) {
        return new class_6903<>(ops instanceof class_6903<T> r ? r.delegate : ops, registries);
    }

    @Override
    public T empty() { return delegate.empty(); }

    @Override
    public T createNumeric(Number value) { return delegate.createNumeric(value); }

    @Override
    public T createString(String value) { return delegate.createString(value); }

    @Override
    public T createList(List<T> values) { return delegate.createList(values); }

    @Override
    public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }

    @Override
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override
    public DataResult<List<T>> getList(T input) { return delegate.getList(input); }

    @Override
    public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }

    @Override
    public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
}
