// Stand-in for the host's ZombieVillager: a hostile mob that keeps its villager data.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Mob implements VillagerDataHolder {
    /** Host side: the zombie villager's entity kind, minecraft:zombie_villager. */
    public static final EntityType<ZombieVillager> TYPE = new EntityType<>("zombie_villager");

    private VillagerData data = new VillagerData(VillagerType.PLAINS, VillagerProfession.f_35585_, 1);

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
        this.height = 1.95F;
    }

    /** Host side: a plains zombie villager without a profession. */
    public ZombieVillager(Level level) { this(TYPE, level); }

    @Override public VillagerData m_7141_() { return data; }

    /** Host side: gives this zombie villager other data. */
    public void setVillagerData(VillagerData data) { this.data = data; }
}
