// Stand-in for the host's math helpers.
package net.minecraft.util;

public class Mth {
    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float m_14189_(float delta, float start, float end) {
        float diff = (end - start) % 360.0F;
        if (diff >= 180.0F) diff -= 360.0F;
        if (diff < -180.0F) diff += 360.0F;
        return start + delta * diff;
    }

    public static int m_14045_(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float m_14116_(float value) { return (float) Math.sqrt(value); }
}
