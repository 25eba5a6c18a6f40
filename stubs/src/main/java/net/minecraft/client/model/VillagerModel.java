// Stand-in for the host's VillagerModel: head with hat and nose, robed body, folded arms, two legs, on a 64x64 texture.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelPart.Cube;
import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends EntityModel<T> implements VillagerHeadModel {
    private static final float TW = 64, TH = 64;

    private final ModelPart head;
    private final ModelPart hat;
    private final ModelPart hatRim;
    private final ModelPart nose;
    private final ModelPart body;
    private final ModelPart arms;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public VillagerModel() {
        head = ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(0, 0, -4, -10, -4, 8, 10, 8, 0, TW, TH));
        hat = head.addChild("hat", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(32, 0, -4, -10, -4, 8, 10, 8, 0.51F, TW, TH)));
        hatRim = hat.addChild("hat_rim", ModelPart.of(0, 0, 0, -(float) Math.PI / 2F, 0, 0,
                new Cube(30, 47, -8, -8, -6, 16, 16, 1, 0, TW, TH)));
        nose = head.addChild("nose", ModelPart.of(0, -2, 0, 0, 0, 0, new Cube(24, 0, -1, -1, -6, 2, 4, 2, 0, TW, TH)));
        body = ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(16, 20, -4, 0, -3, 8, 12, 6, 0, TW, TH));
        body.addChild("jacket", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(0, 38, -4, 0, -3, 8, 18, 6, 0.5F, TW, TH)));
        arms = ModelPart.of(0, 3, -1, -0.75F, 0, 0,
                new Cube(44, 22, -8, -2, -2, 4, 8, 4, 0, TW, TH),
                new Cube(44, 22, 4, -2, -2, 4, 8, 4, 0, TW, TH),
                new Cube(40, 38, -4, 2, -2, 8, 4, 4, 0, TW, TH));
        rightLeg = ModelPart.of(-2, 12, 0, 0, 0, 0, new Cube(0, 22, -2, 0, -2, 4, 12, 4, 0, TW, TH));
        leftLeg = ModelPart.of(2, 12, 0, 0, 0, 0, new Cube(0, 22, -2, 0, -2, 4, 12, 4, 0, TW, TH));
    }

    @Override
    public void m_7491_(boolean visible) {
        hat.f_104207_ = visible;
        hatRim.f_104207_ = visible;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount * 0.5F;
        rightLeg.f_104203_ = swing;
        leftLeg.f_104203_ = -swing;
    }
}
