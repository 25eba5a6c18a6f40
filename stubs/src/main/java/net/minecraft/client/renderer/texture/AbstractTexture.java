// Stand-in for the host's AbstractTexture: an OpenGL texture.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    protected final int id;

    /** Host side: wraps a texture id. */
    public AbstractTexture(int id) { this.id = id; }

    /** The OpenGL texture id. */
    public int m_117963_() { return id; }
}
