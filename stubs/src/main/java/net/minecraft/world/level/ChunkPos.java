// Stand-in for the host's ChunkPos: a chunk's X and Z.
package net.minecraft.world.level;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_; }

    /**
     * Hashes the packed long, unlike the host's separate X/Z mixing.
     */
    @Override public int hashCode() { return Long.hashCode(m_45589_(f_45578_, f_45579_)); }

    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
