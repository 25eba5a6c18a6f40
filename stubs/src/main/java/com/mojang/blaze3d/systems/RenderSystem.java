// Stand-in for the host's RenderSystem: render state set straight into OpenGL, and the shader texture slots.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public class RenderSystem {
    public static void activeTexture(int unit) { GlStateManager._activeTexture(unit); }

    /** Puts a texture in a shader slot; here it is only loaded when it is not yet. */
    public static void setShaderTexture(int slot, ResourceLocation texture) {
        Minecraft.m_91087_().m_91097_().m_118506_(texture);
    }

    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }

    public static void depthMask(boolean write) { GL11.glDepthMask(write); }

    public static void depthFunc(int func) { GL11.glDepthFunc(func); }

    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }

    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }

    /** Straight alpha blending for colour, alpha replaced. */
    public static void defaultBlendFunc() {
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }
}
