// Stand-in for the host's EntityRenderDispatcher: the renderer of each entity kind.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher() {
        // Only these five kinds get a renderer here, so any other kind gives null; Minecraft
        // registers one for every entity type.
        register(Pig.TYPE, new PigRenderer());
        register(Villager.TYPE, new VillagerRenderer());
        register(Slime.TYPE, new SlimeRenderer());
        register(ZombieVillager.TYPE, new ZombieVillagerRenderer());
        register(MagmaCube.TYPE, new MagmaCubeRenderer());
    }

    private <T extends Entity> void register(EntityType<T> type, EntityRenderer<? super T> renderer) {
        renderers.put(type, renderer);
    }

    /** The renderer for an entity's kind, or null when the kind has none. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
}
