// Stand-in for the host's VillagerData: a villager's biome type, profession and level.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = level;
    }

    public VillagerType m_35560_() { return type; }

    public VillagerProfession m_35571_() { return profession; }

    public int m_35576_() { return level; }
}
