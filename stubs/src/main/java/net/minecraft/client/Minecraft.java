// Stand-in for the host's Minecraft client: the window, the main render target, textures, entity renderers, and one plain frame.
package net.minecraft.client;

import java.nio.file.Path;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * The instance is made by {@link #start(int, int)}, or by the first {@link #m_91087_()} at
 * 854x480; either way on the calling thread, which then holds the current OpenGL context.
 */
public class Minecraft {
    /** Host side: the colour a frame is cleared to, ARGB. */
    public static final int CLEAR_COLOR = 0xFF6E9CE6;

    private static volatile Minecraft instance;

    /** The game renderer. */
    public final GameRenderer f_91063_;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    private Minecraft(int width, int height) {
        window = new Window(width, height, "Minecraft");
        mainRenderTarget = new RenderTarget(width, height);
        f_91063_ = new GameRenderer();
    }

    /**
     * Host side: opens the hidden window (GLFW started on this thread, core 3.2 forward-compatible
     * context made current here) and the main render target of the same size. Returns the
     * instance already running when there is one.
     */
    public static synchronized Minecraft start(int width, int height) {
        if (instance == null) instance = new Minecraft(width, height);
        return instance;
    }

    /** The instance; the first call, when {@link #start} was not called, starts one at 854x480. */
    public static Minecraft m_91087_() {
        Minecraft mc = instance;
        return mc != null ? mc : start(854, 480);
    }

    /** Host side: closes the window and stops GLFW; a later m_91087_() starts a new instance. */
    public static synchronized void stop() {
        if (instance == null) return;
        instance.mainRenderTarget.destroy();
        instance.window.close();
        instance = null;
    }

    /** The window. */
    public Window m_91268_() { return window; }

    /** The entity render dispatcher. */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** The texture manager. */
    public TextureManager m_91097_() { return textureManager; }

    /** Host side: the render target frames are drawn into. */
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** Host side: {@link #renderFrame(Level, Vec3, float, float, float)} with pitch 0. */
    public int renderFrame(Level level, Vec3 camera, float yawDegrees, float partialTick) {
        return renderFrame(level, camera, yawDegrees, 0.0F, partialTick);
    }

    /**
     * Host side: draws one frame into the main render target. Yaw 0 looks toward +z, 90 toward -x;
     * positive pitch looks down. The target is bound and cleared to {@link #CLEAR_COLOR}, the
     * stages AFTER_SKY and AFTER_SOLID_BLOCKS are posted, then for each living entity in the level
     * a {@link RenderLivingEvent.Pre} with the level pose stack translated to its feet relative
     * to the camera; unless cancelled the entity gets its plain vanilla draw (posed and counted,
     * no geometry). Then the buffer source's endBatch() runs once, and AFTER_ENTITIES and
     * AFTER_LEVEL are posted. Returns how many entities were drawn the vanilla way.
     */
    public int renderFrame(Level level, Vec3 camera, float yawDegrees, float pitchDegrees, float partialTick) {
        mainRenderTarget.bindWrite();
        ProgramManager.m_85578_(0);
        VertexBuffer.m_85931_();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glClearColor((CLEAR_COLOR >> 16 & 0xFF) / 255F, (CLEAR_COLOR >> 8 & 0xFF) / 255F, (CLEAR_COLOR & 0xFF) / 255F, 1.0F);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70),
                (float) mainRenderTarget.width / mainRenderTarget.height, 0.05F, 256.0F);
        PoseStack poseStack = new PoseStack();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitchDegrees));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yawDegrees + 180.0F));

        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, projection);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, projection);

        int vanillaDrawn = 0;
        for (Entity entity : level.m_142646_()) {
            if (!(entity instanceof LivingEntity living)) continue;
            EntityRenderer<? super LivingEntity> renderer = entityRenderDispatcher.m_114382_(living);
            if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) continue;
            Vec3 pos = living.m_20182_();
            poseStack.m_85836_();
            poseStack.m_252880_((float) (pos.f_82479_ - camera.f_82479_), (float) (pos.f_82480_ - camera.f_82480_),
                    (float) (pos.f_82481_ - camera.f_82481_));
            if (drawLiving(living, livingRenderer, poseStack, partialTick)) vanillaDrawn++;
            poseStack.m_85849_();
        }
        bufferSource.endBatch();

        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, projection);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, projection);
        GL11.glFinish();
        return vanillaDrawn;
    }

    @SuppressWarnings("unchecked")
    private boolean drawLiving(LivingEntity entity, LivingEntityRenderer<?, ?> renderer, PoseStack poseStack, float partialTick) {
        LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> r =
                (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer;
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, r, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT))) {
            return false;
        }
        r.render(entity, entity.f_20883_, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT);
        return true;
    }

    private static void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f projection) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, new Matrix4f(projection)));
    }

    /** Host side: the main render target's pixels as ARGB ints, rows top to bottom. */
    public int[] readPixels() { return mainRenderTarget.readPixels(); }

    /** Host side: writes the main render target to a PNG file. */
    public void saveScreenshot(Path png) { mainRenderTarget.saveScreenshot(png); }
}
