// Stand-in for the host's ZombieVillagerRenderer: the villager model with the zombie villager's profession layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.ZombieVillager;

public class ZombieVillagerRenderer extends LivingEntityRenderer<ZombieVillager, VillagerModel<ZombieVillager>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/zombie_villager/zombie_villager.png");

    public ZombieVillagerRenderer() {
        // Villager model here; Minecraft uses a humanoid zombie villager model with armor layers.
        super(new VillagerModel<>());
        addLayer(new VillagerProfessionLayer<>(this, "zombie_villager"));
    }

    @Override public ResourceLocation m_5478_(ZombieVillager entity) { return TEXTURE; }
}
