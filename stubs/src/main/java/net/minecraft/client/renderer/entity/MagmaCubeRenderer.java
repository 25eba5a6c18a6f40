// Stand-in for the host's MagmaCubeRenderer: the inner slime model without an outer layer, scaled by size.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.MagmaCube;

public class MagmaCubeRenderer extends LivingEntityRenderer<MagmaCube, SlimeModel<MagmaCube>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/slime/magmacube.png");

    public MagmaCubeRenderer() { super(SlimeModel.inner()); }

    @Override public ResourceLocation m_5478_(MagmaCube entity) { return TEXTURE; }

    @Override
    protected void m_7546_(MagmaCube entity, PoseStack poseStack, float partialTick) {
        // Even scale by size; Minecraft also stretches it by the squish, ignored here.
        float s = 0.999F * entity.getSize();
        poseStack.m_85841_(s, s, s);
    }
}
