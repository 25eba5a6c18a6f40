// Stand-in for the host's PigModel: a quadruped with a snout, on a 64x32 texture.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelPart.Cube;
import net.minecraft.world.entity.Entity;

public class PigModel<T extends Entity> extends QuadrupedModel<T> {
    private static final float TW = 64, TH = 32;

    public PigModel() {
        super(ModelPart.of(0, 12, -6, 0, 0, 0,
                      new Cube(0, 0, -4, -4, -8, 8, 8, 8, 0, TW, TH),
                      new Cube(16, 16, -2, 0, -9, 4, 3, 1, 0, TW, TH)),
              ModelPart.of(0, 11, 2, (float) Math.PI / 2F, 0, 0,
                      new Cube(28, 8, -5, -10, -7, 10, 16, 8, 0, TW, TH)),
              leg(-3, 7), leg(3, 7), leg(-3, -5), leg(3, -5));
    }

    private static ModelPart leg(float x, float z) {
        return ModelPart.of(x, 18, z, 0, 0, 0, new Cube(0, 16, -2, 0, -2, 4, 6, 4, 0, TW, TH));
    }
}
