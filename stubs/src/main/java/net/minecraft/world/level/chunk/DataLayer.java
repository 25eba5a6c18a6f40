// Stand-in for the host's DataLayer: 4096 nibbles, one per block of a section, x fastest, then z, then y.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data;

    public DataLayer(byte[] data) { this.data = data; }

    public int m_62560_(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 0xF;
    }
}
