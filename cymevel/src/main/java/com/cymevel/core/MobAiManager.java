package com.cymevel.core;

import com.cymevel.Config;
import com.cymevel.GPUMod;
import com.cymevel.gl.GLShaderManager;
import com.cymevel.gl.GPUComputeThread;
import com.cymevel.gl.MobSteeringTask;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Mob steering on the GPU. At the end of every GPU tick each server level's mobs are tracked:
 * their vanilla move intent is captured and one steering task computes each mob's push away from
 * the others close to it. MobMixin then drives the move control with the intent moved by that
 * push until the next GPU tick.
 */
@Mod.EventBusSubscriber(modid = GPUMod.MODID)
public class MobAiManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The move target vanilla chose for a mob, and the game tick it was read at. */
    public static class VanillaIntent {
        public final Level level;
        public final double x, y, z;
        public final double speed;
        public final long capturedTick;

        public VanillaIntent(Level level, double x, double y, double z, double speed, long capturedTick) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.speed = speed;
            this.capturedTick = capturedTick;
        }
    }

    /** A mob's GPU steering push in blocks, horizontal only. */
    public static class MobResult {
        public final double pushX, pushZ;

        public MobResult(double pushX, double pushZ) {
            this.pushX = pushX;
            this.pushZ = pushZ;
        }
    }

    private static final Map<Integer, VanillaIntent> INTENTS = new ConcurrentHashMap<>();
    private static final Map<Integer, MobResult> RESULTS = new ConcurrentHashMap<>();

    public static boolean isGpuTick(long tick) {
        return tick % Math.max(1, Config.aiComputeInterval) == 0;
    }

    public static MobResult getResult(int mobId) {
        return RESULTS.get(mobId);
    }

    public static VanillaIntent getVanillaIntent(int mobId) {
        return INTENTS.get(mobId);
    }

    public static int getTrackedMobCount() {
        return INTENTS.size();
    }

    public static int getComputedResultCount() {
        return RESULTS.size();
    }

    /**
     * The intent's target moved by the GPU push. On a GPU tick vanilla has just chosen a fresh
     * target (MobMixin.steerOnGpuTick), so that target becomes the mob's intent first.
     */
    public static Vec3 blendWithGPU(Mob mob, VanillaIntent intent, MobResult result) {
        long tick = mob.m_9236_().m_46467_();
        if (isGpuTick(tick) && intent.capturedTick != tick) {
            intent = capture(mob, tick);
        }
        return new Vec3(intent.x + result.pushX, intent.y, intent.z + result.pushZ);
    }

    private static VanillaIntent capture(Mob mob, long tick) {
        MoveControl control = mob.m_21566_();
        VanillaIntent intent = new VanillaIntent(mob.m_9236_(), control.m_25000_(), control.m_25001_(), control.m_25002_(), control.m_24999_(), tick);
        INTENTS.put(mob.m_19879_(), intent);
        return intent;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        Level level = event.level;
        if (event.phase != TickEvent.Phase.END || level.m_5776_()) return;
        if (!Config.gpuAi || !GLShaderManager.isSupported()) return;
        long tick = level.m_46467_();
        if (!isGpuTick(tick)) return;

        List<Mob> mobs = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (Entity entity : level.m_142646_()) {
            if (entity instanceof Mob mob && mob.m_21566_().m_24995_()) {
                mobs.add(mob);
                ids.add(mob.m_19879_());
            }
        }
        // Mobs of this level that are gone, or no longer want to move, are dropped.
        INTENTS.entrySet().removeIf(e -> e.getValue().level == level && !ids.contains(e.getKey()));
        RESULTS.keySet().removeIf(id -> !INTENTS.containsKey(id));
        if (mobs.isEmpty()) return;

        float[] positions = new float[mobs.size() * 4];
        for (int i = 0; i < mobs.size(); i++) {
            Mob mob = mobs.get(i);
            VanillaIntent intent = INTENTS.get(mob.m_19879_());
            if (intent == null || intent.capturedTick != tick) capture(mob, tick);
            Vec3 pos = mob.m_20182_();
            positions[i * 4] = (float) pos.f_82479_;
            positions[i * 4 + 1] = (float) pos.f_82480_;
            positions[i * 4 + 2] = (float) pos.f_82481_;
        }
        MobSteeringTask task = new MobSteeringTask(positions);
        task.getFuture().whenComplete((pushes, error) -> {
            if (error != null) {
                LOGGER.warn("[GPU AI] Steering batch of {} mobs failed: {}", mobs.size(), error.toString());
                return;
            }
            for (int i = 0; i < mobs.size(); i++) {
                RESULTS.put(mobs.get(i).m_19879_(), new MobResult(pushes[i * 4], pushes[i * 4 + 2]));
            }
        });
        GPUComputeThread.submitTask(task);
    }
}
