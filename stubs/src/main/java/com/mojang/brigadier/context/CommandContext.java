// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one typed line.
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

    /** The parsed value of argument {@code name}, as a {@code clazz}. */
    public <V> V getArgument(String name, Class<V> clazz) {
        return clazz.cast(arguments.get(name));
    }
}
