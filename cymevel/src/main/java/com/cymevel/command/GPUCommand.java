/*
 * Registers two Brigadier commands that report the runtime counters of the GPU subsystems, either
 * in chat or in the log. /gpustat with no argument, or with an unknown word, prints a combined
 * overview; a module word selects a detail view. /gpudebug is gated by source.m_6761_(2); it
 * writes its dump to the logger and sends the caller only a one-line notice. Every value is read
 * from static fields and getters of LightBatchManager, NoiseComputeTask, NoiseBatchManager,
 * MobAiManager, EntityMdiManager, GLShaderManager and Config at the moment the command runs.
 * Nothing here modifies those values.
 */
package com.cymevel.command;

import com.cymevel.Config;
import com.cymevel.core.LightBatchManager;
import com.cymevel.core.MobAiManager;
import com.cymevel.core.NoiseBatchManager;
import com.cymevel.gl.EntityMdiManager;
import com.cymevel.gl.GLShaderManager;
import com.cymevel.gl.NoiseComputeTask;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Holds no state; every member is static, and register has to be called with the dispatcher before
 * either command exists.
 */
public class GPUCommand {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every executes branch returns 1 unconditionally, so each command reports success whatever
     * state it prints.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // メインコマンド：/gpustat [モジュール]
        dispatcher.register(Commands.m_82127_("gpustat")
            .executes(ctx -> {
                showOverview(ctx.getSource());
                return 1;
            })
            .then(Commands.m_82129_("module", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // "overview" has no case of its own and reaches the default branch. "mdi" is
                    // accepted as an alias of "render" in the switch but is not offered as a
                    // suggestion.
                    builder.suggest("overview");
                    builder.suggest("light");
                    builder.suggest("noise");
                    builder.suggest("ai");
                    builder.suggest("render");
                    return builder.buildFuture();
                })
                .executes(ctx -> {
                    // StringArgumentType.word() limits the argument to a single word, and
                    // lowercasing lets "LIGHT" or "Light" select the light view.
                    String module = StringArgumentType.getString(ctx, "module").toLowerCase();
                    switch (module) {
                        case "light": showLightStats(ctx.getSource()); break;
                        case "noise": showNoiseStats(ctx.getSource()); break;
                        case "ai": showAiStats(ctx.getSource()); break;
                        case "render":
                        case "mdi": showRenderStats(ctx.getSource()); break;
                        // Any word without a case, for example "foo" or "overview", falls through
                        // to the overview instead of producing an error.
                        default: showOverview(ctx.getSource()); break;
                    }
                    return 1;
                })
            )
        );

        // デバッグダンプ：/gpudebug (OP権限要)
        dispatcher.register(Commands.m_82127_("gpudebug")
            .requires(source -> source.m_6761_(2))
            .executes(ctx -> {
                ctx.getSource().m_288197_(() -> Component.m_237113_("§6[GPU Loader] §fLogging diagnostic scan to console..."), false);
                // The dump uses SLF4J placeholders, so each counter is read once here and
                // formatted into the server log, not into chat.
                LOGGER.info("=== [GPU Loader] DIAGNOSTIC DUMP ===");
                LOGGER.info("Light Status: {}, GPU Chunks: {}, GPU Batches: {}, Fallback Chunks: {}, Last Reason: {}",
                    LightBatchManager.lastStatus,
                    LightBatchManager.totalGpuChunks,
                    LightBatchManager.totalGpuBatches,
                    LightBatchManager.totalFallbackChunks,
                    LightBatchManager.lastFallbackReason);
                // The unhandled types are a Set and appear in the log in its toString form.
                LOGGER.info("Noise GPU Chunks: {}, Fallback Est: {}, Unhandled Types: {}",
                    NoiseComputeTask.getTerrainTotalChunks(),
                    NoiseBatchManager.getCpuFallbackChunkEstimate(),
                    NoiseBatchManager.getReportedUnhandledTypes());
                LOGGER.info("Mob AI Tracked: {}, Results: {}",
                    MobAiManager.getTrackedMobCount(),
                    MobAiManager.getComputedResultCount());
                LOGGER.info("=== [GPU Loader] DUMP END ===");
                return 1;
            })
        );
    }

    private static void showOverview(CommandSourceStack source) {
        // The GPU details are read once at the start, so the header lines all reflect the same
        // query.
        boolean computeSupported = GLShaderManager.isSupported();
        String gpuRenderer = GLShaderManager.getGpuRenderer();
        boolean integratedGpu = GLShaderManager.isIntegratedGPU();

        source.m_288197_(() -> Component.m_237113_("§6====== [GPU Loader 診断ステータス] ======"), false);
        source.m_288197_(() -> Component.m_237113_("§7GPU: §f" + gpuRenderer + (integratedGpu ? " §c[内蔵GPU]" : " §a[専用GPU]")), false);
        source.m_288197_(() -> Component.m_237113_("§7Compute Shaders: " + (computeSupported ? "§aREADY" : "§cNOT SUPPORTED")), false);
        // An empty component produces a blank separator line before the per-module sections.
        source.m_288197_(() -> Component.m_237113_(""), false);
        
        // 1. 光源伝播
        String lightState;
        // The order of checks matters: a disabled config wins first. Fallback-only comes next, so
        // gpu=0 with fallback=5 shows CPU fallback, gpu=3 with fallback=5 shows running, and gpu=0
        // with fallback=0 shows idle.
        if (!Config.gpuLighting) {
            lightState = "§7[無効 (Config)]";
        } else if (LightBatchManager.totalFallbackChunks > 0 && LightBatchManager.totalGpuChunks == 0) {
            lightState = "§c[CPUフォールバック中]";
        } else if (LightBatchManager.totalGpuChunks > 0) {
            lightState = "§a[GPU稼働中]";
        } else {
            lightState = "§e[待機中 (0件)]";
        }
        // Average latency is total GPU time divided by GPU chunk count, guarded so that zero
        // chunks gives 0.0. The double cast makes the division floating-point, so 7 ms over 2
        // chunks gives 3.50 rather than 3.
        double lightAvgLatency = LightBatchManager.totalGpuChunks == 0 ? 0.0 : (double) LightBatchManager.totalGpuTimeMs / LightBatchManager.totalGpuChunks;
        source.m_288197_(() -> Component.m_237113_("§e1. 光源伝播 (Light): " + lightState), false);
        source.m_288197_(() -> Component.m_237113_(String.format("   §7GPU: §a%d§7 チャンク (§b%d§7 バッチ, 平均 §b%.2f§7 ms) | CPUフォールバック: §c%d§7 チャンク",
            LightBatchManager.totalGpuChunks, LightBatchManager.totalGpuBatches, lightAvgLatency, LightBatchManager.totalFallbackChunks)), false);
        // The reason line appears only when the reason differs from the "なし" sentinel. Calling
        // equals on the literal means a null reason does not throw; it is printed as "null".
        if (!"なし".equals(LightBatchManager.lastFallbackReason)) {
            source.m_288197_(() -> Component.m_237113_("   §c直近のフォールバック理由: §e" + LightBatchManager.lastFallbackReason), false);
        }

        // 2. 地形生成ノイズ
        String noiseState;
        // Noise has no fallback-only state: it depends only on the config flag and whether any
        // terrain chunks have run on the GPU.
        if (!Config.terrainNoise) {
            noiseState = "§7[無効 (Config)]";
        } else if (NoiseComputeTask.getTerrainTotalChunks() > 0) {
            noiseState = "§a[GPU稼働中]";
        } else {
            noiseState = "§e[待機中]";
        }
        int noiseFallbackEst = NoiseBatchManager.getCpuFallbackChunkEstimate();
        source.m_288197_(() -> Component.m_237113_("§e2. 地形ノイズ (Terrain Noise): " + noiseState), false);
        source.m_288197_(() -> Component.m_237113_(String.format("   §7GPU: §a%d§7 チャンク (平均 §b%.2f§7 ms) | CPUフォールバック推定: §c%d§7 チャンク",
            NoiseComputeTask.getTerrainTotalChunks(), NoiseComputeTask.getAverageLatencyMs(), noiseFallbackEst)), false);
        
        // The set is held in a local so the lambda can capture it, and the line is shown only when
        // the set has at least one entry.
        Set<String> unhandledSet = NoiseBatchManager.getReportedUnhandledTypes();
        if (!unhandledSet.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("   §7未対応ノイズ型 (CPU移行要因): §6" + unhandledSet), false);
        }

        // 3. GPU AI
        String aiState = Config.gpuAi ? "§a[GPU稼働中]" : "§7[無効 (Config)]";
        source.m_288197_(() -> Component.m_237113_("§e3. Mob AI: " + aiState), false);
        source.m_288197_(() -> Component.m_237113_(String.format("   §7追跡中モブ: §a%d§7 体 | 計算済み結果: §a%d§7 件",
            MobAiManager.getTrackedMobCount(), MobAiManager.getComputedResultCount())), false);

        // 4. GPU描画最適化 (Entity MDI)
        String mdiState = Config.entityMDI ? "§a[有効]" : "§7[無効 (Config)]";
        source.m_288197_(() -> Component.m_237113_("§e4. Entity MDI (描画最適化): " + mdiState), false);
        // These are whatever values EntityMdiManager last stored in its lastFrame fields, shown as
        // entity count and batch count.
        source.m_288197_(() -> Component.m_237113_(String.format("   §7直近フレーム描画: §a%d§7 体 (§b%d§7 バッチ)",
            EntityMdiManager.lastFrameRenderedEntities, EntityMdiManager.lastFrameBatches)), false);

        source.m_288197_(() -> Component.m_237113_("§6=========================================="), false);
        // A closing hint lists the module words the detail views accept.
        source.m_288197_(() -> Component.m_237113_("§7詳細コマンド: §f/gpustat <light|noise|ai|render>"), false);
    }

    /**
     * Unlike the overview, this view prints the last fallback reason unconditionally and adds the
     * last single GPU elapsed time, formatted to two decimals.
     */
    private static void showLightStats(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6--- [GPU Loader: 光源伝播 詳細] ---"), false);
        source.m_288197_(() -> Component.m_237113_("§7設定有効化 (Config): " + (Config.gpuLighting ? "§a有効" : "§c無効")), false);
        source.m_288197_(() -> Component.m_237113_("§7シェーダー対応: " + (GLShaderManager.isSupported() ? "§a対応" : "§c非対応")), false);
        source.m_288197_(() -> Component.m_237113_("§7直近ステータス: §f" + LightBatchManager.lastStatus), false);
        source.m_288197_(() -> Component.m_237113_("§7直近GPU処理時間: §b" + String.format("%.2f ms", LightBatchManager.lastGpuElapsedMs)), false);
        source.m_288197_(() -> Component.m_237113_("§7累計GPU成功チャンク数: §a" + LightBatchManager.totalGpuChunks), false);
        source.m_288197_(() -> Component.m_237113_("§7累計GPUバッチ数: §a" + LightBatchManager.totalGpuBatches), false);
        source.m_288197_(() -> Component.m_237113_("§7累計CPUフォールバック数: §c" + LightBatchManager.totalFallbackChunks), false);
        source.m_288197_(() -> Component.m_237113_("§7直近フォールバック理由: §e" + LightBatchManager.lastFallbackReason), false);
    }

    /**
     * This view adds the terrain batch count, which the overview omits, and prints the
     * unhandled-type set even when it is empty.
     */
    private static void showNoiseStats(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6--- [GPU Loader: 地形生成ノイズ 詳細] ---"), false);
        source.m_288197_(() -> Component.m_237113_("§7設定有効化 (Config): " + (Config.terrainNoise ? "§a有効" : "§c無効")), false);
        source.m_288197_(() -> Component.m_237113_("§7累計GPUチャンク数: §a" + NoiseComputeTask.getTerrainTotalChunks()), false);
        source.m_288197_(() -> Component.m_237113_("§7累計GPUバッチ数: §a" + NoiseComputeTask.getTerrainBatchCount()), false);
        source.m_288197_(() -> Component.m_237113_("§7平均レイテンシ: §b" + String.format("%.2f ms", NoiseComputeTask.getAverageLatencyMs())), false);
        source.m_288197_(() -> Component.m_237113_("§7CPUフォールバック推定: §c" + NoiseBatchManager.getCpuFallbackChunkEstimate() + " チャンク"), false);
        source.m_288197_(() -> Component.m_237113_("§7検知された未対応型: §6" + NoiseBatchManager.getReportedUnhandledTypes()), false);
    }

    /**
     * Shows the config flag and the two MobAiManager counts, with no derived status label.
     */
    private static void showAiStats(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6--- [GPU Loader: Mob AI 詳細] ---"), false);
        source.m_288197_(() -> Component.m_237113_("§7設定有効化 (Config): " + (Config.gpuAi ? "§a有効" : "§c無効")), false);
        source.m_288197_(() -> Component.m_237113_("§7追跡中エンティティ数: §a" + MobAiManager.getTrackedMobCount()), false);
        source.m_288197_(() -> Component.m_237113_("§7GPU計算結果保持数: §a" + MobAiManager.getComputedResultCount()), false);
    }

    /**
     * Besides the MDI counters, this view reports the chunkMesh and culling config flags, which
     * appear nowhere else in these commands.
     */
    private static void showRenderStats(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6--- [GPU Loader: 描画最適化 詳細] ---"), false);
        source.m_288197_(() -> Component.m_237113_("§7MDI設定有効化 (Config): " + (Config.entityMDI ? "§a有効" : "§c無効")), false);
        source.m_288197_(() -> Component.m_237113_("§7チャンクメッシュ設定: " + (Config.chunkMesh ? "§a有効" : "§c無効")), false);
        source.m_288197_(() -> Component.m_237113_("§7オクルージョンカリング: " + (Config.culling ? "§a有効" : "§c無効")), false);
        source.m_288197_(() -> Component.m_237113_("§7直近MDI描画エンティティ数: §a" + EntityMdiManager.lastFrameRenderedEntities), false);
        source.m_288197_(() -> Component.m_237113_("§7直近MDIバッチ数: §b" + EntityMdiManager.lastFrameBatches), false);
    }
}
