/*
 * Client-only Forge event handlers that move living-entity rendering into EntityMdiManager's batch
 * queue and draw that queue later in the frame. Before each living entity renders, the manager is
 * set up on first use and the entity is queued. If queueing succeeds, the vanilla render is
 * canceled so the entity is not drawn twice. On each level render stage the projection matrix is
 * cached on the manager, and at AFTER_ENTITIES the queue is flushed. Both handlers do nothing
 * unless GPUMod.initialized and Config.entityMDI are both true.
 */
package com.cymevel.client;

import com.cymevel.Config;
import com.cymevel.GPUMod;
import com.cymevel.gl.EntityMdiManager;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = GPUMod.MODID, value = Dist.CLIENT)
public class EntityMdiEventHandler {

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (!GPUMod.initialized) return;
        if (!Config.entityMDI) return;
        
        // Setup happens lazily on the first entity render. The check below runs again so that, if
        // init leaves the manager uninitialized, the event stays uncanceled and vanilla rendering
        // goes ahead.
        if (!EntityMdiManager.isInitialized()) {
            EntityMdiManager.init();
        }
        
        if (EntityMdiManager.isInitialized()) {
            // The event's renderer has wildcard types, so it is cast to an Entity renderer to pass
            // the event's entity to it.
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) event.getRenderer();
            ResourceLocation texture = renderer.m_5478_(event.getEntity());
            
            boolean queued = EntityMdiManager.queueEntity(
                event.getEntity(),
                event.getPoseStack(),
                event.getPackedLight(),
                texture,
                event.getMultiBufferSource(),
                event.getPartialTick());
            
            // When queueEntity returns false, the event is left uncanceled and the vanilla path
            // draws the entity itself.
            if (queued) {
                // キューに追加された場合、元の描画をキャンセルする
                event.setCanceled(true);
            }
        }
    }
    
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (!GPUMod.initialized) return;
        if (!Config.entityMDI) return;
        
        if (EntityMdiManager.isInitialized()) {
            // This runs on every stage the event fires for, not only AFTER_ENTITIES, so the cached
            // matrix is the one from the most recent stage.
            EntityMdiManager.cachedProjMatrix = event.getProjectionMatrix();
        }

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            if (EntityMdiManager.isInitialized()) {
                // 全エンティティの準備が終わったあとのフェーズで、溜まったバッチをすべて一度に描画！
                EntityMdiManager.flush(event.getPoseStack(), event.getProjectionMatrix());
            }
        }
    }
}
