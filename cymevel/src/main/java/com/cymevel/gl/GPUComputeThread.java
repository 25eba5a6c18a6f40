package com.cymevel.gl;

import com.cymevel.core.GPUTask;
import com.mojang.logging.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.slf4j.Logger;

/**
 * The one thread that owns the compute GL context. Tasks run on it one at a time, in the order
 * they were submitted.
 */
public class GPUComputeThread {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final BlockingQueue<GPUTask<?>> QUEUE = new LinkedBlockingQueue<>();
    private static volatile Thread thread;

    /**
     * Main thread only (GLFW makes windows there): creates a hidden window whose context shares
     * objects with the given window, then starts the thread that makes it current. Returns once
     * that context's capabilities are known.
     */
    public static synchronized void start(long sharedWindow) {
        if (thread != null) return;
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(1, 1, "cymevel compute", 0L, sharedWindow);
        if (window == 0L) {
            LOGGER.warn("[GPU] Could not create the compute context; GPU paths stay on the CPU");
            return;
        }
        CountDownLatch ready = new CountDownLatch(1);
        thread = new Thread(() -> {
            try {
                GLFW.glfwMakeContextCurrent(window);
                GLShaderManager.detect(GL.createCapabilities());
            } finally {
                ready.countDown();
            }
            while (true) {
                GPUTask<?> task;
                try {
                    task = QUEUE.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    task.execute();
                } catch (Throwable t) {
                    task.getFuture().completeExceptionally(t);
                }
            }
        }, "cymevel GPU compute");
        thread.setDaemon(true);
        thread.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queues a task for the GPU thread. Without a running thread with compute support the task's
     * future fails at once, so the caller falls back.
     */
    public static void submitTask(GPUTask<?> task) {
        if (thread == null || !GLShaderManager.isSupported()) {
            task.getFuture().completeExceptionally(new IllegalStateException("GPU compute thread is not running"));
            return;
        }
        QUEUE.add(task);
    }
}
