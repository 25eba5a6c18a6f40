// Stand-in for the host's LivingEntityRenderer: a model, its layers and the steps that place it.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    /** The layers, drawn after the model. */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(M model) { this.model = model; }

    /** Host side: adds a layer. */
    public final boolean addLayer(RenderLayer<T, M> layer) { return f_115291_.add(layer); }

    @Override public M m_7200_() { return model; }

    /** Whether an entity is drawn upside down; no entity here has such a name. */
    public static boolean m_194453_(LivingEntity entity) { return false; }

    /** The bob: age in ticks. */
    protected float m_6930_(T entity, float partialTick) { return entity.f_19797_ + partialTick; }

    /** Scales the pose for an entity; none by default. */
    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {}

    /** Turns the pose to the body yaw, and over on its side while dying. */
    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float bodyYaw, float partialTick) {
        if (!entity.m_217003_(Pose.SLEEPING)) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        }
        if (entity.f_20919_ > 0) {
            float f = Math.min(1.0F, Mth.m_14116_((entity.f_20919_ + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(f * 90.0F));
        }
    }

    /**
     * Host side, the plain vanilla draw: poses the model and runs the layers; no geometry is
     * drawn.
     */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) - bodyYaw;
        float age = m_6930_(entity, partialTick);
        float swing = entity.f_267362_.m_267756_();
        float amount = Math.min(1.0F, entity.f_267362_.m_267731_());
        poseStack.m_85836_();
        m_7523_(entity, poseStack, age, bodyYaw, partialTick);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        model.m_6839_(entity, swing, amount, partialTick);
        model.m_6973_(entity, swing, amount, age, headYaw, entity.m_146909_());
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(poseStack, buffers, packedLight, entity, swing, amount, partialTick, age, headYaw, entity.m_146909_());
        }
        poseStack.m_85849_();
    }
}
