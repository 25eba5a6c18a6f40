// Stand-in for the host's BufferUploader: remembers the vertex buffer last bound for immediate draws.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static VertexBuffer lastBound;

    /** Forgets the buffer last bound, so the next draw binds its own again. */
    public static void m_166835_() { lastBound = null; }

    /** Host side: records the buffer now bound. */
    static void bound(VertexBuffer buffer) { lastBound = buffer; }

    /** Host side: the buffer last bound, or null. */
    public static VertexBuffer lastBound() { return lastBound; }
}
