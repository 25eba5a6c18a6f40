// Stand-in for the host's LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() { java.util.Arrays.fill(states, BlockState.AIR); }

    public BlockState m_62982_(int x, int y, int z) { return states[y << 8 | z << 4 | x]; }

    /**
     * Unlike the host, this set takes no lock on the block storage.
     */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        int index = y << 8 | z << 4 | x;
        BlockState old = states[index];
        nonAir += (state.m_60795_() ? 0 : 1) - (old.m_60795_() ? 0 : 1);
        states[index] = state;
        return old;
    }

    public boolean m_188008_() { return nonAir == 0; }
}
