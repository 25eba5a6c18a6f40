package com.cymevel.gl;

/**
 * Terrain-noise GPU counters read by /gpustat. No GPU noise path feeds them yet.
 */
public class NoiseComputeTask {
    private static long terrainTotalChunks = 0;
    private static long terrainBatchCount = 0;
    private static long terrainTotalTimeNs = 0;

    public static long getTerrainTotalChunks() {
        return terrainTotalChunks;
    }

    public static long getTerrainBatchCount() {
        return terrainBatchCount;
    }

    public static double getAverageLatencyMs() {
        return terrainBatchCount == 0 ? 0.0 : terrainTotalTimeNs / 1_000_000.0 / terrainBatchCount;
    }
}
