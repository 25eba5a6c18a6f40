// Stand-in for the host's QuadrupedModel: head, body and four legs that swing as it walks.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    protected final ModelPart head;
    protected final ModelPart body;
    protected final ModelPart rightHindLeg;
    protected final ModelPart leftHindLeg;
    protected final ModelPart rightFrontLeg;
    protected final ModelPart leftFrontLeg;

    protected QuadrupedModel(ModelPart head, ModelPart body, ModelPart rightHindLeg, ModelPart leftHindLeg,
                             ModelPart rightFrontLeg, ModelPart leftFrontLeg) {
        this.head = head;
        this.body = body;
        this.rightHindLeg = rightHindLeg;
        this.leftHindLeg = leftHindLeg;
        this.rightFrontLeg = rightFrontLeg;
        this.leftFrontLeg = leftFrontLeg;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        rightHindLeg.f_104203_ = swing;
        leftHindLeg.f_104203_ = -swing;
        rightFrontLeg.f_104203_ = -swing;
        leftFrontLeg.f_104203_ = swing;
    }
}
