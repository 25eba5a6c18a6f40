package com.cymevel;

import com.cymevel.command.GPUCommand;
import com.cymevel.gl.ClientWindowHelper;
import com.cymevel.gl.GPUComputeThread;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The mod's start: registers the server config and the commands; on the client it starts the GPU
 * compute thread. On a dedicated server no GPU thread starts, so every job keeps its vanilla path.
 */
@Mod(GPUMod.MODID)
public class GPUMod {
    public static final String MODID = "cymevel";

    /** Set once the client's GPU thread has been started. */
    public static boolean initialized = false;

    public GPUMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.SPEC, "cymevel-server.toml");
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        GPUCommand.register(event.getDispatcher());
    }

    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // GLFW creates windows on the main thread only, so the shared context is made there.
            event.enqueueWork(() -> {
                GPUComputeThread.start(ClientWindowHelper.getMainWindowHandle());
                initialized = true;
            });
        }
    }
}
