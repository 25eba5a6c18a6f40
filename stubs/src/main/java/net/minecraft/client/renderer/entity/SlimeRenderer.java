// Stand-in for the host's SlimeRenderer: the inner slime model with the outer layer, scaled by size.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.renderer.entity.layers.SlimeOuterLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Slime;

public class SlimeRenderer extends LivingEntityRenderer<Slime, SlimeModel<Slime>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/slime/slime.png");

    public SlimeRenderer() {
        super(SlimeModel.inner());
        addLayer(new SlimeOuterLayer<>(this));
    }

    @Override public ResourceLocation m_5478_(Slime entity) { return TEXTURE; }

    @Override
    protected void m_7546_(Slime entity, PoseStack poseStack, float partialTick) {
        // Even scale by size; Minecraft also stretches by the interpolated squish, ignored here.
        float s = 0.999F * entity.getSize();
        poseStack.m_85841_(s, s, s);
    }
}
