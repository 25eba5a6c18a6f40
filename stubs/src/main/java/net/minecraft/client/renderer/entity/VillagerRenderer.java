// Stand-in for the host's VillagerRenderer: the villager model with the profession layer; babies at half size.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

public class VillagerRenderer extends LivingEntityRenderer<Villager, VillagerModel<Villager>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/villager/villager.png");

    public VillagerRenderer() {
        super(new VillagerModel<>());
        addLayer(new VillagerProfessionLayer<>(this, "villager"));
    }

    @Override public ResourceLocation m_5478_(Villager entity) { return TEXTURE; }

    @Override
    protected void m_7546_(Villager entity, PoseStack poseStack, float partialTick) {
        // Minecraft scales adults by 0.9375 and babies by half that; adults stay unscaled here.
        if (entity.m_6162_()) poseStack.m_85841_(0.5F, 0.5F, 0.5F);
    }
}
