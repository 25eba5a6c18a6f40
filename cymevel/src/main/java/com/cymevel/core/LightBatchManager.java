/*
 * Gathers a requested chunk and nearby chunks, up to a configured count, into one batch. Each
 * chunk becomes a padded grid of packed opacity and emission values, and the batch goes to a GPU
 * task thread. processChunkBatch waits for the results, then writes block and sky light section by
 * section into the light engine. A shared, size-capped key map stops chunks from being batched
 * twice, and public static counters and strings record totals, timings and the last failure.
 */
package com.cymevel.core;

import com.cymevel.Config;
import com.cymevel.gl.GPUComputeThread;
import com.cymevel.gl.LightComputeTask;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.slf4j.Logger;

public class LightBatchManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Running totals shared by all callers; the counters change only inside a lock on the class,
     * while the two strings hold the latest outcome and fallback cause.
     */
    public static long totalGpuChunks = 0;
    public static long totalGpuBatches = 0;
    public static long totalFallbackChunks = 0;
    public static long totalGpuTimeMs = 0;
    public static double lastGpuElapsedMs = 0;
    public static String lastStatus = "未実行 (待機中)";
    public static String lastFallbackReason = "なし";

    /**
     * Keys of chunks already placed in a batch. The map keeps access order, so get and put refresh
     * an entry, and past 4096 keys the least recently used one is dropped, letting an evicted
     * chunk be batched again.
     */
    private static final java.util.Map<Long, Boolean> PROCESSED_CHUNKS = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<Long, Boolean>(512, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, Boolean> eldest) {
                    return size() > 4096;
                }
            });

    /**
     * One chunk's input: its position, the index of its lowest section, its section count and the
     * padded grid from extractBlockData.
     */
    public static class LightRequest {
        public final ChunkPos pos;
        public final int minSection;
        public final int sectionCount;
        public final int[] blockData;
        public final java.util.concurrent.CompletableFuture<LightComputeTask.LightResult> future = new java.util.concurrent.CompletableFuture<>();

        public LightRequest(ChunkPos pos, int minSection, int sectionCount, int[] blockData) {
            this.pos = pos;
            this.minSection = minSection;
            this.sectionCount = sectionCount;
            this.blockData = blockData;
        }
    }

    /**
     * Returns true when this call applied the target's light or an earlier batch already took the
     * target. Returns false when GPU lighting is off, the source gives no ChunkAccess for the
     * target, or the GPU batch fails.
     */
    public static boolean processChunkBatch(LevelLightEngine lightEngine, ChunkPos targetPos,
            net.minecraft.world.level.chunk.LightChunkGetter chunkSource) {

        if (!Config.gpuLighting) {
            lastFallbackReason = "コンフィグ (cymevel-server.toml) で無効化中";
            lastStatus = "無効";
            return false;
        }

        long targetKey = ChunkPos.m_45589_(targetPos.f_45578_, targetPos.f_45579_);
        // A marked chunk returns at once without work, since its light belongs to an earlier
        // batch.
        if (PROCESSED_CHUNKS.containsKey(targetKey)) {
            return true;
        }

        if (chunkSource.m_6196_(targetPos.f_45578_, targetPos.f_45579_) instanceof ChunkAccess targetChunk) {
            // A configured size of zero or less still gives a batch of one: the target alone.
            int batchLimit = Math.max(1, Config.lightBatchSize);
            List<LightRequest> batch = new ArrayList<>(batchLimit);

            // 要求されたチャンクを最優先でバッチの先頭に追加
            batch.add(new LightRequest(targetPos, targetChunk.m_151560_(), targetChunk.m_7103_().length, extractBlockData(targetChunk)));
            // Keys are marked before the GPU call, so a later request does not pick these chunks
            // again.
            PROCESSED_CHUNKS.put(targetKey, Boolean.TRUE);

            // 周囲のチャンクから追加 (バッチサイズまで)
            if (batchLimit > 1) {
                int maxRadius = 2;
                // Neighbours are taken in square rings: r = 1 gives the 8 surrounding chunks and r
                // = 2 the next 16. At most 25 chunks can enter one batch, whatever the limit.
                for (int r = 1; r <= maxRadius && batch.size() < batchLimit; r++) {
                    for (int dx = -r; dx <= r && batch.size() < batchLimit; dx++) {
                        for (int dz = -r; dz <= r && batch.size() < batchLimit; dz++) {
                            // Only cells on the ring's edge pass; for r = 2, offset (1, -1) is
                            // skipped because ring 1 held it.
                            if (Math.abs(dx) == r || Math.abs(dz) == r) {
                                int nx = targetPos.f_45578_ + dx;
                                int nz = targetPos.f_45579_ + dz;
                                long neighborKey = ChunkPos.m_45589_(nx, nz);

                                if (!PROCESSED_CHUNKS.containsKey(neighborKey)) {
                                    // Positions the source does not return as a ChunkAccess, and
                                    // chunks whose blocks are not all placed yet (before the
                                    // features step), are skipped and stay unmarked.
                                    if (chunkSource.m_6196_(nx, nz) instanceof ChunkAccess neighborChunk && neighborChunk.m_6415_().m_62427_(ChunkStatus.f_62322_)) {
                                        batch.add(new LightRequest(new ChunkPos(nx, nz), neighborChunk.m_151560_(), neighborChunk.m_7103_().length, extractBlockData(neighborChunk)));
                                        PROCESSED_CHUNKS.put(neighborKey, Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // GPUでバッチ計算を実行
            long startTime = System.nanoTime();
            try {
                LightComputeTask task = new LightComputeTask(batch);
                GPUComputeThread.submitTask(task);

                // A result not ready within 3 seconds throws TimeoutException, which the catch
                // below handles like any other failure.
                List<LightComputeTask.LightResult> results = task.getFuture().get(3, TimeUnit.SECONDS);
                double elapsedMs = (System.nanoTime() - startTime) / 1_000_000.0;
                lastGpuElapsedMs = elapsedMs;

                synchronized (LightBatchManager.class) {
                    totalGpuChunks += batch.size();
                    totalGpuBatches += 1;
                    totalGpuTimeMs += (long) elapsedMs;
                }

                lastStatus = String.format("GPU正常動作: %dチャンク一括 (%.2f ms)", batch.size(), elapsedMs);

                // 約100チャンクごと、または最初のバッチで状態をログに出力
                if (totalGpuChunks % 100 < batch.size() || totalGpuBatches == 1) {
                    LOGGER.info("[GPU Light] Processed batch of {} chunks on GPU ({} ms, Total: {} chunks, {} batches, Avg: {} ms/chunk)",
                            batch.size(), (long) elapsedMs, totalGpuChunks, totalGpuBatches,
                            totalGpuChunks == 0 ? 0 : (double) totalGpuTimeMs / totalGpuChunks);
                }

                // 結果をEngineに適用
                for (int i = 0; i < batch.size(); i++) {
                    LightRequest req = batch.get(i);
                    LightComputeTask.LightResult lightResult = results.get(i);

                    for (int s = 0; s < req.sectionCount; s++) {
                        int sectionY = req.minSection + s;
                        // Slot s in the result arrays is the section s above the chunk's lowest
                        // one.
                        SectionPos sectionPos = SectionPos.m_123196_(req.pos, sectionY);

                        lightEngine.m_284126_(LightLayer.BLOCK, sectionPos, new DataLayer(lightResult.blockLightSections[s]));
                        lightEngine.m_284126_(LightLayer.SKY, sectionPos, new DataLayer(lightResult.skyLightSections[s]));
                    }
                }
                return true;
            } catch (Throwable t) {
                synchronized (LightBatchManager.class) {
                    totalFallbackChunks += batch.size();
                }
                // 失敗したバッチのチャンクはPROCESSED_CHUNKSから削除し、再処理できるようにする
                for (LightRequest req : batch) {
                    PROCESSED_CHUNKS.remove(ChunkPos.m_45589_(req.pos.f_45578_, req.pos.f_45579_));
                }
                lastFallbackReason = t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : "null");
                lastStatus = "CPUフォールバック: " + lastFallbackReason;
                LOGGER.error("[GPU Light] GPU lighting failed for batch of {} chunks, falling back to CPU", batch.size(), t);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds an 18 x 18 x (16 * sections + 2) grid with one padding cell around the chunk, stored
     * Y, then Z, then X. For 24 sections that is 18 * 18 * 386 = 125064 cells. Opacity sits in
     * bits 16 to 19 and emission in bits 0 to 3, and the outer X and Z columns stay 0.
     */
    private static int[] extractBlockData(ChunkAccess chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        int sectionCount = sections.length;
        int height = sectionCount * 16;
        final int gridX = 18;
        final int gridZ = 18;
        final int gridY = height + 2;

        int totalVoxels = gridX * gridZ * gridY;
        int[] blockData = new int[totalVoxels]; // default 0

        // Extract actual section data
        for (int s = 0; s < sectionCount; s++) {
            LevelChunkSection section = sections[s];
            if (section == null || section.m_188008_()) continue; // empty sections stay 0

            int sectionBaseY = s * 16;
            for (int y = 0; y < 16; y++) {
                int paddedY = sectionBaseY + y + 1;
                for (int z = 0; z < 16; z++) {
                    int paddedZ = z + 1;
                    for (int x = 0; x < 16; x++) {
                        int paddedX = x + 1;
                        BlockState state = section.m_62982_(x, y, z);
                        int opacity = state.m_60739_(chunk, BlockPos.f_121853_);
                        int emission = state.getLightEmission(chunk, BlockPos.f_121853_);

                        // Example: block (0, 0, 0) of section 0 maps to padded (1, 1, 1), index 1
                        // * 324 + 1 * 18 + 1 = 343. Opacity 15 with emission 14 packs to 983040 |
                        // 14 = 983054.
                        int voxelIdx = paddedY * gridX * gridZ + paddedZ * gridX + paddedX;
                        blockData[voxelIdx] = (opacity & 0xF) << 16 | (emission & 0xF);
                    }
                }
            }
        }

        // Vertical padding layers: the layer below the chunk is fully opaque,
        // the layer above it is open.
        for (int z = 0; z < gridZ; z++) {
            for (int x = 0; x < gridX; x++) {
                // Bottom padding (Y=0), treat as opacity 15 (dark)
                int bottomIdx = z * gridX + x;
                blockData[bottomIdx] = 15 << 16;

                // Top padding (Y=gridY-1), treat as opacity 0 (open sky)
                int topIdx = (gridY - 1) * gridX * gridZ + z * gridX + x;
                blockData[topIdx] = 0;
            }
        }

        return blockData;
    }
}
