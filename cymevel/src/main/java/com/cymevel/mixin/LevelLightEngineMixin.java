package com.cymevel.mixin;

import com.cymevel.Config;
import com.cymevel.core.LightBatchManager;
import com.cymevel.gl.GLShaderManager;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 光照引擎拦截。
 * <p>
 * 拦截 {@link LevelLightEngine#propagateLightSources(ChunkPos)}，
 * 将光照传播计算从 CPU 迁移到 GPU 计算着色器（Compute Shader）执行。
 * <p>
 * 工作流程：
 * <ol>
 *   <li>从引擎实例缓存的 LightChunkGetter 获取所需区块的方块数据</li>
 *   <li>打包为 18×18 填充网格的 SSBO 格式</li>
 *   <li>执行 Compute Shader 进行光照传播（方块光 + 天空光）</li>
 *   <li>读回结果</li>
 *   <li>取消原方法调用（CallbackInfo.cancel()），确保 CPU 光照计算不会执行</li>
 * </ol>
 * <p>
 * 不支持计算着色器的平台上，光照引擎回退到原版 CPU 路径。
 */
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineMixin {

    /** 缓存的区块源引用，在构造时捕获，供后续 GPU 光照计算使用 */
    @Unique
    private LightChunkGetter gpu_chunkSource;

    /**
     * 构造时捕获 LightChunkGetter 引用。
     * <p>
     * 假设 LevelLightEngine 的第一个参数始终为 LightChunkGetter。
     * 如果未来版本变更了构造器签名，需要同步更新此处。
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void onInit(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight, CallbackInfo ci) {
        this.gpu_chunkSource = chunkSource;
    }

    /**
     * 拦截光照传播调用。
     * <p>
     * 使用头部注入 + CallbackInfo.cancel() 以确保：
     * <ul>
     *   <li>GPU 模式激活时，原方法不会执行 CPU 光照计算</li>
     *   <li>如果 GPU 批量处理失败（返回 false），原方法自动执行回退</li>
     * </ul>
     * <p>
     * 双标识符匹配：开发环境使用反混淆名称 {@code propagateLightSources}，
     * 生产环境使用 SRG 名称 {@code m_142519_}。
     */
    @Inject(method = {"propagateLightSources", "m_142519_"}, at = @At("HEAD"), cancellable = true)
    private void onPropagateLightSources(ChunkPos chunkPos, CallbackInfo ci) {
        // Disabled or unsupported means an early return without cancelling, so the vanilla CPU
        // path runs.
        if (!Config.gpuLighting || !GLShaderManager.isSupported()) {
            return;
        }

        LightChunkGetter chunkSource = this.gpu_chunkSource;
        // Without a captured chunk source there is no block data to upload, so vanilla handles the
        // chunk.
        if (chunkSource == null) {
            return;
        }

        boolean handled = LightBatchManager.processChunkBatch(
            (LevelLightEngine)(Object)this,
            chunkPos,
            chunkSource
        );

        // Cancel only after the batch reports success. Either the GPU path or the original method
        // lights the chunk, never both and never neither.
        if (handled) {
            ci.cancel();
        }
    }
}
