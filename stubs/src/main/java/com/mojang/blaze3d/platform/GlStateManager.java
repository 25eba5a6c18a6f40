// Stand-in for the host's GlStateManager: thin calls into OpenGL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class GlStateManager {
    /** Binds a 2D texture on the active unit. */
    public static void _bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }

    public static void _glBindVertexArray(int array) { GL30.glBindVertexArray(array); }

    public static void _activeTexture(int unit) { GL13.glActiveTexture(unit); }

    public static void _glUseProgram(int program) { GL20.glUseProgram(program); }
}
