// The example: the host's part and no more. It opens the window, loads the mod, starts the server
// side, lights a few chunks, ticks a few mobs, draws one frame of living entities to frame.png,
// then runs each line typed on standard input as a command until the input ends.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

public class Example {
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Minecraft.start(854, 480);
        ModLoader.loadMods(Dist.CLIENT);
        ModLoader.startServer(gameDir);
        lightChunks();
        tickMobs();
        drawFrame(gameDir.resolve("frame.png"));

        CommandSourceStack console = new CommandSourceStack(4);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            ModLoader.runCommand(line, console);
        }
        Minecraft.stop();
    }

    /** A pig, a farmer villager and a slime, seen from four blocks away. */
    private static void drawFrame(Path png) {
        Level level = new Level(true);
        Villager villager = new Villager(level);
        villager.setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.FARMER, 2));
        double x = 2;
        for (var entity : new net.minecraft.world.entity.LivingEntity[] {new Pig(level), villager, new Slime(level)}) {
            entity.m_6034_(x, 0, 0);
            level.m_7967_(entity);
            x -= 2;
        }
        int vanilla = Minecraft.m_91087_().renderFrame(level, new Vec3(0, 1, -4), 0, 0);
        Minecraft.m_91087_().saveScreenshot(png);
        System.out.println("frame drawn to " + png + ", " + vanilla + " entities the vanilla way");
    }

    /** Five pigs on one spot, all wanting to walk to (10, 64, 0), ticked at 20 ticks a second. */
    private static void tickMobs() throws InterruptedException {
        Level level = new Level(false);
        for (int i = 0; i < 5; i++) {
            Pig pig = new Pig(level);
            pig.m_6034_(0, 64, 0);
            pig.setGoal(new Vec3(10, 64, 0), 1.0);
            level.m_7967_(pig);
        }
        for (int tick = 0; tick < 14; tick++) {
            level.tick();
            Thread.sleep(50);
        }
        for (var entity : level.m_142646_()) {
            MoveControl control = ((Pig) entity).m_21566_();
            System.out.printf("pig %d wants to walk to (%.2f, %.2f, %.2f)%n", entity.m_19879_(), control.m_25000_(), control.m_25001_(), control.m_25002_());
        }
    }

    /** Nine chunks with a stone floor at Y 63; the middle one has a glowstone under a stone roof. */
    private static void lightChunks() {
        Map<Long, ChunkAccess> chunks = new HashMap<>();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                ChunkAccess chunk = new ChunkAccess(new ChunkPos(cx, cz), -4, 24);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlock(x, 63, z, BlockState.STONE);
                        if (cx == 0 && cz == 0 && x >= 2 && x <= 14 && z >= 2 && z <= 14) chunk.setBlock(x, 70, z, BlockState.STONE);
                    }
                }
                chunks.put(ChunkPos.m_45589_(cx, cz), chunk);
            }
        }
        chunks.get(ChunkPos.m_45589_(0, 0)).setBlock(8, 65, 8, BlockState.GLOWSTONE);
        LevelLightEngine engine = new LevelLightEngine((x, z) -> chunks.get(ChunkPos.m_45589_(x, z)), true, true);
        ChunkPos middle = new ChunkPos(0, 0);
        engine.m_142519_(middle);
        int[][] spots = {{8, 65, 8}, {8, 65, 11}, {8, 68, 8}, {0, 64, 0}, {8, 71, 8}};
        for (int[] p : spots) {
            SectionPos section = SectionPos.m_123196_(middle, p[1] >> 4);
            var block = engine.getQueued(LightLayer.BLOCK, section);
            var sky = engine.getQueued(LightLayer.SKY, section);
            System.out.printf("light at (%d, %d, %d): block %s, sky %s%n", p[0], p[1], p[2],
                    block == null ? "-" : block.m_62560_(p[0], p[1] & 15, p[2]), sky == null ? "-" : sky.m_62560_(p[0], p[1] & 15, p[2]));
        }
    }
}
