package com.cymevel.gl;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;

/**
 * What the GPU compute context offers, and compute program building. Until the GPU thread has
 * made its context current, compute is reported unsupported.
 */
public class GLShaderManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile boolean supported = false;
    private static volatile String gpuRenderer = "Unknown";
    private static volatile boolean integratedGPU = false;

    /**
     * Called on the GPU thread once its context is current.
     */
    static void detect(GLCapabilities caps) {
        gpuRenderer = GL11.glGetString(GL11.GL_RENDERER);
        String name = (GL11.glGetString(GL11.GL_VENDOR) + " " + gpuRenderer).toLowerCase(Locale.ROOT);
        integratedGPU = name.contains("intel") || name.contains("radeon(tm) graphics") || name.contains("llvmpipe");
        supported = caps.OpenGL43;
        LOGGER.info("[GPU] {} (OpenGL {}), compute shaders {}", gpuRenderer, GL11.glGetString(GL11.GL_VERSION),
                supported ? "supported" : "not supported");
    }

    public static boolean isSupported() {
        return supported;
    }

    public static String getGpuRenderer() {
        return gpuRenderer;
    }

    public static boolean isIntegratedGPU() {
        return integratedGPU;
    }

    /**
     * Compiles and links one compute shader on the current context. Returns the program id, or
     * -1 with the compile or link log in the log.
     */
    public static int createComputeProgram(String name, String source) {
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("[GPU] Compute shader {} failed to compile: {}", name, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return -1;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("[GPU] Compute program {} failed to link: {}", name, GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            return -1;
        }
        return program;
    }
}
