/*
 * Builds the mod's server config spec and copies its values into public static fields each time a
 * ModConfigEvent reaches this class on the mod bus. Static fields initialise in source order, so
 * every define call on the shared builder must come before build() creates SPEC. Other code reads
 * the plain fields, not the spec values.
 */
package com.cymevel;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * The server config (serverconfig/cymevel-server.toml). Loaded values land in the static fields
 * the rest of the mod reads.
 */
@Mod.EventBusSubscriber(modid = GPUMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue GPU_LIGHTING = BUILDER
            .comment("Propagate chunk light with a compute shader")
            .define("gpuLighting", true);
    private static final ForgeConfigSpec.BooleanValue TERRAIN_NOISE = BUILDER
            .comment("Compute terrain noise on the GPU")
            .define("terrainNoise", true);
    private static final ForgeConfigSpec.BooleanValue GPU_AI = BUILDER
            .comment("Blend mob movement with GPU steering results")
            .define("gpuAi", true);
    private static final ForgeConfigSpec.BooleanValue ENTITY_MDI = BUILDER
            .comment("Draw living entities with multi-draw-indirect batches")
            .define("entityMDI", true);
    private static final ForgeConfigSpec.BooleanValue CHUNK_MESH = BUILDER
            .comment("Chunk mesh optimisation")
            .define("chunkMesh", true);
    private static final ForgeConfigSpec.BooleanValue CULLING = BUILDER
            .comment("Occlusion culling")
            .define("culling", true);
    private static final ForgeConfigSpec.IntValue LIGHT_BATCH_SIZE = BUILDER
            .comment("Most chunks lit in one GPU batch")
            .defineInRange("lightBatchSize", 16, 1, 64);
    /**
     * MobAiManager uses this value as the modulus for GPU ticks: with 4, ticks 0, 4, 8 and so on
     * are GPU ticks.
     */
    private static final ForgeConfigSpec.IntValue AI_COMPUTE_INTERVAL = BUILDER
            .comment("Ticks between two GPU mob steering computations")
            .defineInRange("aiComputeInterval", 4, 1, 100);

    /**
     * An entry defined on BUILDER after this line would not be part of SPEC.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Until onLoad first runs, these fields hold Java defaults (false and 0), not the spec
     * defaults. This is why MobAiManager guards the interval with Math.max(1, …).
     */
    public static boolean gpuLighting;
    public static boolean terrainNoise;
    public static boolean gpuAi;
    public static boolean entityMDI;
    public static boolean chunkMesh;
    public static boolean culling;
    public static int lightBatchSize;
    public static int aiComputeInterval;

    /**
     * The event is not filtered by config, so it refreshes every field from the spec on each load
     * or reload event.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        gpuLighting = GPU_LIGHTING.get();
        terrainNoise = TERRAIN_NOISE.get();
        gpuAi = GPU_AI.get();
        entityMDI = ENTITY_MDI.get();
        chunkMesh = CHUNK_MESH.get();
        culling = CULLING.get();
        lightBatchSize = LIGHT_BATCH_SIZE.get();
        aiComputeInterval = AI_COMPUTE_INTERVAL.get();
    }
}
