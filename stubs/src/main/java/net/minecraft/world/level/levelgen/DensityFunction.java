// Stand-in for the host's DensityFunction: a value over the world's positions.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
}
