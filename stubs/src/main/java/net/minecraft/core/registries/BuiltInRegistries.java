// Stand-in for the host's BuiltInRegistries: the villager type and profession registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;

public final class BuiltInRegistries {
    /** Villager types. */
    public static final Registry<VillagerType> f_256934_ = new Registry<>();
    /** Villager professions. */
    public static final Registry<VillagerProfession> f_256735_ = new Registry<>();

    static {
        // Registers only these few types and professions; Minecraft's registries hold every
        // vanilla one.
        for (VillagerType type : new VillagerType[] {VillagerType.PLAINS, VillagerType.DESERT, VillagerType.TAIGA}) {
            f_256934_.register(new ResourceLocation(type.name()), type);
        }
        for (VillagerProfession p : new VillagerProfession[] {VillagerProfession.f_35585_, VillagerProfession.f_35596_,
                VillagerProfession.FARMER, VillagerProfession.LIBRARIAN}) {
            f_256735_.register(new ResourceLocation(p.name()), p);
        }
    }

    private BuiltInRegistries() {}
}
