// Replacement for brigadier's CommandContext: the source and parsed arguments of a running command.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        // int.class always fails here; brigadier maps primitive classes to their wrappers.
        if (!type.isInstance(value)) throw new IllegalArgumentException("No argument '" + name + "' of type " + type.getSimpleName());
        return type.cast(value);
    }
}
