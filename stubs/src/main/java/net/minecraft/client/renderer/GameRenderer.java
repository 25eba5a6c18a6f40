// Stand-in for the host's GameRenderer: owns the light map.
package net.minecraft.client.renderer;

public class GameRenderer {
    private final LightTexture lightTexture = new LightTexture();

    /** The light map. */
    public LightTexture m_109154_() { return lightTexture; }
}
