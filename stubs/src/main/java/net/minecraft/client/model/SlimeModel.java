// Stand-in for the host's SlimeModel: either the slime's inner cube with eyes and mouth, or its outer shell, on a 64x32 texture.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelPart.Cube;
import net.minecraft.world.entity.Entity;

public class SlimeModel<T extends Entity> extends EntityModel<T> {
    private static final float TW = 64, TH = 32;

    private final ModelPart root;

    private SlimeModel(ModelPart root) { this.root = root; }

    /** Host side: the inner model, a 6-pixel cube with two eyes and a mouth. */
    public static <T extends Entity> SlimeModel<T> inner() {
        ModelPart root = ModelPart.of(0, 0, 0, 0, 0, 0);
        root.addChild("cube", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(0, 16, -3, 17, -3, 6, 6, 6, 0, TW, TH)));
        root.addChild("right_eye", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(32, 0, -3.25F, 18, -3.5F, 2, 2, 2, 0, TW, TH)));
        root.addChild("left_eye", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(32, 4, 1.25F, 18, -3.5F, 2, 2, 2, 0, TW, TH)));
        root.addChild("mouth", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(32, 8, 0, 21, -3.5F, 1, 1, 1, 0, TW, TH)));
        return new SlimeModel<>(root);
    }

    /** Host side: the outer model, one 8-pixel cube around the inner one. */
    public static <T extends Entity> SlimeModel<T> outer() {
        ModelPart root = ModelPart.of(0, 0, 0, 0, 0, 0);
        root.addChild("cube", ModelPart.of(0, 0, 0, 0, 0, 0, new Cube(0, 0, -4, 16, -4, 8, 8, 8, 0, TW, TH)));
        return new SlimeModel<>(root);
    }

    /** Host side: the root part. */
    public ModelPart root() { return root; }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}
