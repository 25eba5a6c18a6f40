// Stand-in for the host's LightChunk: what the light engine is handed for a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunk extends BlockGetter {
}
