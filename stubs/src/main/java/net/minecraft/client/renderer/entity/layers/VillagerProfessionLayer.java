// Stand-in for the host's VillagerProfessionLayer: the type, profession and level overlays of a villager.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.VillagerHeadModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.VillagerDataHolder;

public class VillagerProfessionLayer<T extends LivingEntity & VillagerDataHolder, M extends EntityModel<T> & VillagerHeadModel>
        extends RenderLayer<T, M> {
    private final String path;

    /** {@code path} is the texture folder, "villager" or "zombie_villager". */
    public VillagerProfessionLayer(RenderLayerParent<T, M> parent, String path) {
        super(parent);
        this.path = path;
    }

    /** Host side: the texture folder. */
    public String path() { return path; }

    /** The plain host draws no overlay. */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {}
}
