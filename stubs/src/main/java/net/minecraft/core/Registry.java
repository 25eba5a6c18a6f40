// Stand-in for the host's Registry: values known by their ResourceLocation keys.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    /** Host side: registers a value under a key and returns the value. */
    public T register(ResourceLocation key, T value) {
        keys.put(value, key);
        return value;
    }

    /** The key of a value, or null when it is not registered. */
    public ResourceLocation m_7981_(T value) { return keys.get(value); }
}
