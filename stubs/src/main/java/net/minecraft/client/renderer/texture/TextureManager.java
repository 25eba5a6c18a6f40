// Stand-in for the host's TextureManager: textures loaded once from the class path, a white placeholder for missing art.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private AbstractTexture placeholder;

    /**
     * The texture of a location: the PNG at /assets/&lt;namespace&gt;/&lt;path&gt; on the class path,
     * else the one opaque white placeholder. Loading binds it on the active unit.
     */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, this::load);
    }

    /** The placeholder texture shared by every missing location. */
    private AbstractTexture placeholder() {
        if (placeholder == null) {
            BufferedImage white = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) white.setRGB(x, y, 0xFFFFFFFF);
            placeholder = new AbstractTexture(upload(white));
        }
        return placeholder;
    }

    private AbstractTexture load(ResourceLocation location) {
        String resource = "/assets/" + location.m_135827_() + "/" + location.m_135815_();
        try (InputStream in = TextureManager.class.getResourceAsStream(resource)) {
            if (in == null) return placeholder();
            BufferedImage image = ImageIO.read(in);
            if (image == null) return placeholder();
            return new AbstractTexture(upload(image));
        } catch (IOException e) {
            throw new UncheckedIOException("could not read " + resource, e);
        }
    }

    /** Uploads an image as an RGBA8 texture with nearest filtering; row 0 is v = 0. */
    private static int upload(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        buf.flip();
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        return id;
    }
}
