/*
 * Declares how an implementer takes slice data from a FloatBuffer, exposes slice arrays, and
 * reports its GPU index and noise filler.
 */
package com.cymevel.core;

import java.nio.FloatBuffer;

import net.minecraft.world.level.levelgen.DensityFunction;

public interface NoiseInterpolatorAccessor {
    void setSliceFromGpu(FloatBuffer data, boolean isEnd, int overrideIndex);
    double[] getSliceArray(boolean isEnd, int index);
    boolean shouldSubstitute();
    void setGpuIndex(int gpuIndex);
    int getGpuIndex();
    DensityFunction getNoiseFiller();
}
