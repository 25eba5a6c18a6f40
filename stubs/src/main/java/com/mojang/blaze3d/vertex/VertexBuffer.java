// Stand-in for the host's VertexBuffer: only the unbinding of any vertex array.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;

public class VertexBuffer {
    /** Unbinds any vertex array. */
    public static void m_85931_() {
        BufferUploader.m_166835_();
        GlStateManager._glBindVertexArray(0);
    }
}
