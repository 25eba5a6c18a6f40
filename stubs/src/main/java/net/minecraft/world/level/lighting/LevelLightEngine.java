// Stand-in for the host's LevelLightEngine: keeps the section light queued to it; its own CPU path only notes the chunk.
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final Map<LightLayer, Map<SectionPos, DataLayer>> queued = new HashMap<>();
    /** Chunks whose light sources went through the engine's own (CPU) path. */
    public final List<ChunkPos> cpuPropagated = new ArrayList<>();

    public LevelLightEngine(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        queued.put(LightLayer.BLOCK, new HashMap<>());
        queued.put(LightLayer.SKY, new HashMap<>());
    }

    public void m_142519_(ChunkPos pos) { cpuPropagated.add(pos); }

    public void m_284126_(LightLayer layer, SectionPos pos, DataLayer data) { queued.get(layer).put(pos, data); }

    /** Host side: the light queued for a section, or null. */
    public DataLayer getQueued(LightLayer layer, SectionPos pos) { return queued.get(layer).get(pos); }
}
