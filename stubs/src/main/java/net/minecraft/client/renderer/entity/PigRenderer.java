// Stand-in for the host's PigRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.PigModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Pig;

public class PigRenderer extends LivingEntityRenderer<Pig, PigModel<Pig>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/pig/pig.png");

    /**
     * Adds no saddle layer, unlike Minecraft's pig renderer.
     */
    public PigRenderer() { super(new PigModel<>()); }

    @Override public ResourceLocation m_5478_(Pig entity) { return TEXTURE; }
}
