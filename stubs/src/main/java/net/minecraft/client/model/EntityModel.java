// Stand-in for the host's EntityModel: a model posed for one entity before it is drawn.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    /** Attack time. */
    public float f_102608_;
    /** Riding. */
    public boolean f_102609_;
    /** Young. */
    public boolean f_102610_ = true;

    /** Prepares the model for an entity (limb swing, amount, partial tick). */
    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}

    /** Poses the parts (limb swing, amount, age in ticks, head yaw and pitch in degrees). */
    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float netHeadYaw, float headPitch);
}
