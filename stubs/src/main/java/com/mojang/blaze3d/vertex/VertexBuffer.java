// Stand-in for the host's VertexBuffer: a vertex array object and its buffers.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL30;

public class VertexBuffer {
    private final int vertexArrayId = GL30.glGenVertexArrays();

    /** Host side: binds this buffer's vertex array. */
    public void bind() {
        GlStateManager._glBindVertexArray(vertexArrayId);
        BufferUploader.bound(this);
    }

    /** Unbinds any vertex array. */
    public static void m_85931_() {
        BufferUploader.m_166835_();
        GlStateManager._glBindVertexArray(0);
    }
}
