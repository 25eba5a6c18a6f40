// Stand-in for Forge's ModLoadingContext: the mod being loaded, its bus and the configs it registers.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

public class ModLoadingContext {
    private static volatile ModLoadingContext current;

    private final String modId;
    private final IEventBus modEventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    /** Made by the host loader, one per mod. */
    public ModLoadingContext(String modId, IEventBus modEventBus) {
        this.modId = modId;
        this.modEventBus = modEventBus;
    }

    /** The context of the mod being loaded now; throws when no mod is being loaded. */
    public static ModLoadingContext get() {
        ModLoadingContext context = current;
        if (context == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return context;
    }

    /** Called by the host loader around each mod's loading steps; null clears it. */
    public static void setCurrent(ModLoadingContext context) {
        current = context;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    /** The configs this mod registered, in order. */
    public List<ModConfig> getConfigs() {
        return configs;
    }
}
