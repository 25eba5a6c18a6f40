// Stand-in for the host's LightChunkGetter: hands the light engine the chunk at a chunk position, or null.
package net.minecraft.world.level.chunk;

public interface LightChunkGetter {
    LightChunk m_6196_(int chunkX, int chunkZ);
}
