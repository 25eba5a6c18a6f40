// Stand-in for the host's light layers.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
