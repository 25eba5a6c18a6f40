// Stand-in for the host's ChunkStatus: the steps of a chunk's generation, in order.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** Empty: nothing generated yet. */
    public static final ChunkStatus f_62314_ = new ChunkStatus(0);
    /** Features: every block of the chunk is placed. */
    public static final ChunkStatus f_62322_ = new ChunkStatus(8);
    /** Full: a loaded chunk. */
    public static final ChunkStatus f_62326_ = new ChunkStatus(12);

    private final int index;

    private ChunkStatus(int index) { this.index = index; }

    /** Whether this step is the given one or comes after it. */
    public boolean m_62427_(ChunkStatus other) { return index >= other.index; }
}
