// Stand-in for the host's EntityType: an entity kind known by its registry name.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    private final ResourceLocation key;

    public EntityType(String key) { this.key = new ResourceLocation(key); }

    public static ResourceLocation m_20613_(EntityType<?> type) { return type.key; }
}
