// Stand-in for the host's SectionPos: a 16-block cube of a chunk, by chunk X, section Y and chunk Z.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) { return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_); }
}
