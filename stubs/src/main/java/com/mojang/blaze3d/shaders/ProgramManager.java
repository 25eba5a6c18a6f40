// Stand-in for the host's ProgramManager.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;

public class ProgramManager {
    /** Uses a shader program (0 for none). */
    public static void m_85578_(int program) { GlStateManager._glUseProgram(program); }
}
