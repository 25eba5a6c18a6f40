// Stand-in for the host's BufferUploader: the host keeps no immediate-draw buffer to forget.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Forgets the buffer last bound, so the next draw binds its own again; here none is kept. */
    public static void m_166835_() { }
}
