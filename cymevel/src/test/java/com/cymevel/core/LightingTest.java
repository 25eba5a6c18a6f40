/*
 * Builds small chunk worlds in a map, gives them to a LevelLightEngine through a lookup lambda,
 * and lights a chunk by calling m_142519_. Each test then reads the queued light data and checks
 * the LightBatchManager counters. The counters are static and accumulate across tests, so each
 * test reads them first and asserts on the difference. A chunk handed to vanilla shows up in the
 * engine's cpuPropagated list; an empty list means the GPU path took the chunk. Tests that change
 * Config rely on the server restart after each test to undo it.
 */
package com.cymevel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymevel.Config;
import com.cymevel.TestHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lighting through the light engine as LevelLightEngineMixin weaves it. */
class LightingTest {
    /**
     * Chunks keyed by the long that ChunkPos.m_45589_ gives for (x, z); the engine's lookup
     * returns null for any chunk not added here.
     */
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    @AfterEach
    void restoreConfig() {
        // The restart reloads Config from the file, which undoes changes to lightBatchSize and
        // gpuLighting made by a test.
        TestHost.restartServer();
    }

    /** A stone floor at Y 63; in the chunk at (x, z) also a glowstone at (8, 65, 8) under a stone roof at Y 70. */
    private ChunkAccess addChunk(int x, int z, boolean litRoom) {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(x, z), -4, 24);
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                chunk.setBlock(bx, 63, bz, BlockState.STONE);
                // The roof covers only columns 2 to 14 on both axes, so the outer columns stay
                // open to the sky. Column 0 is the "open column" checked below.
                if (litRoom && bx >= 2 && bx <= 14 && bz >= 2 && bz <= 14) chunk.setBlock(bx, 70, bz, BlockState.STONE);
            }
        }
        if (litRoom) chunk.setBlock(8, 65, 8, BlockState.GLOWSTONE);
        chunks.put(ChunkPos.m_45589_(x, z), chunk);
        return chunk;
    }

    private LevelLightEngine engine() {
        return new LevelLightEngine((x, z) -> chunks.get(ChunkPos.m_45589_(x, z)), true, true);
    }

    private static int light(LevelLightEngine engine, LightLayer layer, ChunkPos pos, int x, int y, int z) {
        // y >> 4 picks the section and y & 15 the height inside it; for y = 65 that is section 4,
        // local height 1.
        DataLayer data = engine.getQueued(layer, SectionPos.m_123196_(pos, y >> 4));
        // A missing section fails with a message naming the layer and section instead of a
        // NullPointerException.
        assertNotNull(data, layer + " light of section " + (y >> 4));
        return data.m_62560_(x, y & 15, z);
    }

    @Test
    void gpuLightsBlockAndSkyLightAsVanillaWould() {
        ChunkPos pos = new ChunkPos(0, 0);
        addChunk(0, 0, true);
        LevelLightEngine engine = engine();
        long gpuChunks = LightBatchManager.totalGpuChunks;

        engine.m_142519_(pos);

        assertEquals(List.of(), engine.cpuPropagated, "the vanilla path is cancelled");
        assertEquals(gpuChunks + 1, LightBatchManager.totalGpuChunks);
        // Block light falls by one per step from the glowstone's 15. (8,64,8) is 1 step away, so
        // 14. (8,65,11) is 3 steps away, so 12. (10,66,11) is 2+1+3 = 6 steps away, so 9.
        assertEquals(15, light(engine, LightLayer.BLOCK, pos, 8, 65, 8));
        assertEquals(14, light(engine, LightLayer.BLOCK, pos, 8, 64, 8));
        assertEquals(12, light(engine, LightLayer.BLOCK, pos, 8, 65, 11));
        assertEquals(9, light(engine, LightLayer.BLOCK, pos, 10, 66, 11));
        assertEquals(0, light(engine, LightLayer.BLOCK, pos, 8, 63, 8), "stone stops the light");
        assertEquals(0, light(engine, LightLayer.BLOCK, pos, 8, 71, 8), "the roof stops the light");
        assertEquals(15, light(engine, LightLayer.SKY, pos, 0, 64, 0), "open column");
        assertEquals(15, light(engine, LightLayer.SKY, pos, 8, 71, 8), "on the roof");
        assertEquals(0, light(engine, LightLayer.SKY, pos, 0, 63, 0), "stone stops the light");
        // The nearest open column to (8,66,8) is x = 1, seven blocks away, so sky light is 15 - 7
        // = 8.
        assertEquals(8, light(engine, LightLayer.SKY, pos, 8, 66, 8), "seven steps in under the roof");
    }

    @Test
    void neighboursJoinTheBatchUpToLightBatchSize() {
        // A 3 by 3 grid of chunks from 99 to 101 with floors only, so every column above the floor
        // is open sky.
        for (int x = 99; x <= 101; x++) for (int z = 99; z <= 101; z++) addChunk(x, z, false);
        ChunkAccess generating = chunks.get(ChunkPos.m_45589_(99, 99));
        // Chunk (99, 99) gets status f_62314_, which the batch must skip as still generating.
        generating.setStatus(ChunkStatus.f_62314_);
        Config.lightBatchSize = 4;
        LevelLightEngine engine = engine();
        long batches = LightBatchManager.totalGpuBatches;
        long gpuChunks = LightBatchManager.totalGpuChunks;

        engine.m_142519_(new ChunkPos(100, 100));

        assertEquals(batches + 1, LightBatchManager.totalGpuBatches);
        // Batch size 4 is the centre chunk plus three neighbours. (99,99) is skipped for its
        // status and (100,101) is left out once the cap is reached. The test pins exactly which
        // three neighbours join.
        assertEquals(gpuChunks + 4, LightBatchManager.totalGpuChunks);
        for (ChunkPos lit : List.of(new ChunkPos(100, 100), new ChunkPos(99, 100), new ChunkPos(99, 101), new ChunkPos(100, 99))) {
            // (3,64,3) sits on the floor under open sky, so every batched chunk must show full sky
            // light there.
            assertEquals(15, light(engine, LightLayer.SKY, lit, 3, 64, 3));
        }
        // Section 4 covers Y 64 to 79, so a null here means the chunk received no sky light at
        // all.
        assertNull(engine.getQueued(LightLayer.SKY, SectionPos.m_123196_(new ChunkPos(99, 99), 4)), "a chunk still generating is left out");
        assertNull(engine.getQueued(LightLayer.SKY, SectionPos.m_123196_(new ChunkPos(100, 101), 4)));

        // A chunk that came with a batch counts as handled.
        engine.m_142519_(new ChunkPos(99, 100));
        // No new batch is counted, and the empty cpuPropagated shows the chunk was not sent to
        // vanilla either.
        assertEquals(batches + 1, LightBatchManager.totalGpuBatches);
        assertEquals(List.of(), engine.cpuPropagated);

        // The one left out is lit on its own turn.
        generating.setStatus(ChunkStatus.f_62326_);
        engine.m_142519_(new ChunkPos(99, 99));
        // It is lit in a second batch of its own.
        assertEquals(batches + 2, LightBatchManager.totalGpuBatches);
        assertEquals(15, light(engine, LightLayer.SKY, new ChunkPos(99, 99), 3, 64, 3));
    }

    @Test
    void disabledLightingLeavesTheChunkToVanilla() {
        addChunk(50, 50, true);
        Config.gpuLighting = false;
        LevelLightEngine engine = engine();

        engine.m_142519_(new ChunkPos(50, 50));

        // With GPU lighting off, the chunk goes to vanilla and nothing is queued for it.
        assertEquals(List.of(new ChunkPos(50, 50)), engine.cpuPropagated);
        assertNull(engine.getQueued(LightLayer.BLOCK, SectionPos.m_123196_(new ChunkPos(50, 50), 4)));
    }

    @Test
    void aFailedGpuRunFallsBackAndLeavesTheChunkUnmarked() {
        ChunkPos pos = new ChunkPos(-40, 7);
        addChunk(-40, 7, true);
        // Every call to m_284126_ on this engine throws. The fallback reason asserted below shows
        // that this exception is what the GPU run fails on.
        LevelLightEngine failing = new LevelLightEngine((x, z) -> chunks.get(ChunkPos.m_45589_(x, z)), true, true) {
            @Override
            public void m_284126_(LightLayer layer, SectionPos section, DataLayer data) {
                throw new IllegalStateException("engine closed");
            }
        };
        long fallbacks = LightBatchManager.totalFallbackChunks;

        failing.m_142519_(pos);

        assertEquals(List.of(pos), failing.cpuPropagated, "vanilla lights the chunk");
        assertEquals(fallbacks + 1, LightBatchManager.totalFallbackChunks);
        // The reason is recorded as the exception's simple class name, a colon, and its message.
        assertEquals("IllegalStateException: engine closed", LightBatchManager.lastFallbackReason);
        assertTrue(LightBatchManager.lastStatus.startsWith("CPUフォールバック"));
        // The light view of gpustat shows the last fallback reason.
        assertTrue(TestHost.run("gpustat light", 0).contains("§7直近フォールバック理由: §eIllegalStateException: engine closed"));

        // Left unmarked, the chunk is batched again next time.
        LevelLightEngine engine = engine();
        // A fresh engine lights the same chunk on the GPU path, which shows the failed run did not
        // mark it as handled.
        engine.m_142519_(pos);
        assertEquals(List.of(), engine.cpuPropagated);
        assertEquals(15, light(engine, LightLayer.BLOCK, pos, 8, 65, 8));
    }
}
