// Stand-in for the host's BlockGetter: what block states are asked about.
package net.minecraft.world.level;

public interface BlockGetter {
}
