// Stand-in for the host's LightTexture: the 16x16 light map (x block light, y sky light) and the packed light format.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Packed light: block light 0..15 in bits 4-7, sky light 0..15 in bits 20-23. */
public class LightTexture {
    /** Block and sky light 15. */
    public static final int FULL_BRIGHT = pack(15, 15);

    private final int id;

    /** Host side: makes the light map; texel (block, sky) is grey max(block, sky) / 15, at least 0.05, opaque. */
    public LightTexture() {
        ByteBuffer buf = BufferUtils.createByteBuffer(16 * 16 * 4);
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float v = Math.max(0.05F, Math.max(block, sky) / 15.0F);
                byte b = (byte) Math.round(v * 255);
                buf.put(b).put(b).put(b).put((byte) 255);
            }
        }
        buf.flip();
        id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** Turns the light layer on: binds the light map on the active unit. */
    public void m_109896_() { GlStateManager._bindTexture(id); }

    /** Turns the light layer off: unbinds the texture on the active unit. */
    public void m_109891_() { GlStateManager._bindTexture(0); }

    /** Block light of packed light. */
    public static int m_109883_(int packed) { return (packed >>> 4) & 0xF; }

    /** Sky light of packed light. */
    public static int m_109894_(int packed) { return (packed >>> 20) & 0xF; }

    /** Host side: packs block and sky light (0..15 each). */
    public static int pack(int block, int sky) { return (block & 0xF) << 4 | (sky & 0xF) << 20; }
}
