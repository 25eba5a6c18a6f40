// Stand-in for the host's Villager: an ageable mob with villager data.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob implements VillagerDataHolder {
    /** Host side: the villager's entity kind, minecraft:villager. */
    public static final EntityType<Villager> TYPE = new EntityType<>("villager");

    private VillagerData data = new VillagerData(VillagerType.PLAINS, VillagerProfession.f_35585_, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        this.height = 1.95F;
    }

    /** Host side: a plains villager without a profession, level 1. */
    public Villager(Level level) { this(TYPE, level); }

    @Override public VillagerData m_7141_() { return data; }

    /** Host side: gives this villager other data. */
    public void setVillagerData(VillagerData data) { this.data = data; }
}
