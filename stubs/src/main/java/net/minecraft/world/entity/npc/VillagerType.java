// Stand-in for the host's VillagerType: the biome look of a villager, known by name.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    public static final VillagerType PLAINS = new VillagerType("plains");
    public static final VillagerType DESERT = new VillagerType("desert");
    public static final VillagerType TAIGA = new VillagerType("taiga");

    private final String name;

    private VillagerType(String name) { this.name = name; }

    /** Host side: the registry path of this type. */
    public String name() { return name; }

    @Override public String toString() { return name; }
}
