/*
 * Client-only helper that returns the long handle reached through three chained Minecraft client
 * calls.
 */
package com.cymevel.gl;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientWindowHelper {
    public static long getMainWindowHandle() {
        return Minecraft.m_91087_().m_91268_().m_85439_();
    }
}
