package com.cymevel.core;

import java.util.Collections;
import java.util.Set;

/**
 * Terrain-noise counters read by /gpustat. No GPU noise path feeds them yet.
 */
public class NoiseBatchManager {
    private static int cpuFallbackChunkEstimate = 0;
    private static final Set<String> REPORTED_UNHANDLED_TYPES = Collections.synchronizedSet(new java.util.TreeSet<>());

    public static int getCpuFallbackChunkEstimate() {
        return cpuFallbackChunkEstimate;
    }

    public static Set<String> getReportedUnhandledTypes() {
        return REPORTED_UNHANDLED_TYPES;
    }
}
