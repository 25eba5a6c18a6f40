package com.cymevel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymevel.Config;
import com.cymevel.TestHost;
import com.cymevel.gl.EntityMdiManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entity drawing through the render events the client frame posts. */
class EntityMdiTest {
    /** Looking toward +z from here, +x is on the left of the picture. */
    private static final Vec3 CAMERA = new Vec3(0, 1, -4);

    private final Level level = new Level(true);

    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    @AfterEach
    void restoreConfig() {
        TestHost.restartServer();
    }

    private <T extends LivingEntity> T add(T entity, double x) {
        entity.m_6034_(x, 0, 0);
        level.m_7967_(entity);
        return entity;
    }

    private static Villager villager(Level level, VillagerProfession profession) {
        Villager villager = new Villager(level);
        villager.setVillagerData(new VillagerData(VillagerType.PLAINS, profession, 2));
        return villager;
    }

    /** Pixels that are not the cleared background in a vertical third of the picture (0 left, 2 right). */
    private static int drawnInThird(int third) {
        int[] pixels = Minecraft.m_91087_().readPixels();
        int width = Minecraft.m_91087_().getMainRenderTarget().width;
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            if (x * 3 / width == third && pixels[i] != Minecraft.CLEAR_COLOR) drawn++;
        }
        return drawn;
    }

    @Test
    void livingEntitiesAreDrawnInBatchesInsteadOfVanilla() {
        add(new Pig(level), 2);
        add(villager(level, VillagerProfession.FARMER), 0);
        add(new Slime(level), -2);

        int vanilla = Minecraft.m_91087_().renderFrame(level, CAMERA, 0, 0);

        assertEquals(0, vanilla, "every render event is cancelled");
        // Pig 1, villager 4 (body, type, profession, level), slime 2 (body, outer shell).
        assertEquals(7, EntityMdiManager.lastFrameBatches);
        assertEquals(7, EntityMdiManager.lastFrameRenderedEntities);
        for (int third = 0; third < 3; third++) {
            assertTrue(drawnInThird(third) > 100, "an entity is drawn in third " + third);
        }
        assertTrue(TestHost.run("gpustat render", 0).contains("§7直近MDIバッチ数: §b7"));
    }

    @Test
    void villagerLayersFollowItsProfession() {
        add(villager(level, VillagerProfession.f_35585_), 0);
        Minecraft.m_91087_().renderFrame(level, CAMERA, 0, 0);
        assertEquals(2, EntityMdiManager.lastFrameBatches, "no profession: body and type");

        level.m_142646_().forEach(e -> ((Villager) e).setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.f_35596_, 2)));
        Minecraft.m_91087_().renderFrame(level, CAMERA, 0, 0);
        assertEquals(3, EntityMdiManager.lastFrameBatches, "a nitwit has no level badge");

        Level other = new Level(true);
        ZombieVillager zombie = new ZombieVillager(other);
        zombie.setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.f_35596_, 2));
        other.m_7967_(zombie);
        assertEquals(0, Minecraft.m_91087_().renderFrame(other, CAMERA, 0, 0));
        assertEquals(3, EntityMdiManager.lastFrameBatches, "a zombie villager nitwit has no level badge either");

        Level nether = new Level(true);
        nether.m_7967_(new MagmaCube(nether));
        assertEquals(0, Minecraft.m_91087_().renderFrame(nether, CAMERA, 0, 0));
        assertEquals(1, EntityMdiManager.lastFrameBatches, "a magma cube has no outer shell");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aLayerThatThrowsLeavesTheCallersPoseStackAsItWas() {
        Pig pig = add(new Pig(level), 0);
        var renderer = (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) Minecraft.m_91087_().m_91290_().m_114382_(pig);
        renderer.addLayer(new RenderLayer<>(renderer) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, LivingEntity entity,
                                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                if (entity == pig) throw new IllegalStateException("layer failed");
            }
        });
        EntityMdiManager.init();
        PoseStack poseStack = new PoseStack();
        PoseStack.Pose top = poseStack.m_85850_();

        assertTrue(EntityMdiManager.queueEntity(pig, poseStack, LightTexture.FULL_BRIGHT, renderer.m_5478_(pig), new MultiBufferSource.BufferSource(), 0));
        assertSame(top, poseStack.m_85850_(), "the layers' push is popped");
        EntityMdiManager.clearQueue();
    }

    @Test
    void disabledMdiLeavesVanillaDrawing() {
        Config.entityMDI = false;
        add(new Pig(level), 2);
        add(new Slime(level), -2);

        assertEquals(2, Minecraft.m_91087_().renderFrame(level, CAMERA, 0, 0));
        assertEquals(0, drawnInThird(0) + drawnInThird(1) + drawnInThird(2));
    }
}
