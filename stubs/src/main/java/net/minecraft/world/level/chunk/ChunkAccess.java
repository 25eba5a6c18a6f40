// Stand-in for the host's ChunkAccess: a chunk's position, its generation step and its column of sections from a lowest section Y.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkAccess implements LightChunk {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;
    private ChunkStatus status = ChunkStatus.f_62326_;

    public ChunkAccess(ChunkPos pos, int minSection, int sectionCount) {
        this.pos = pos;
        this.minSection = minSection;
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() { return pos; }

    public int m_151560_() { return minSection; }

    public LevelChunkSection[] m_7103_() { return sections; }

    public ChunkStatus m_6415_() { return status; }

    /** Host side: sets the generation step the chunk has reached. */
    public void setStatus(ChunkStatus status) { this.status = status; }

    /** Sets a block by its local X and Z (0 to 15) and its world Y. */
    public void setBlock(int x, int y, int z, BlockState state) {
        sections[(y >> 4) - minSection].m_62986_(x, y & 15, z, state);
    }
}
