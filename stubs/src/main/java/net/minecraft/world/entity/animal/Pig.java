// Stand-in for the host's Pig: a four-legged animal of its own entity kind.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends AgeableMob {
    /** Host side: the pig's entity kind, minecraft:pig. */
    public static final EntityType<Pig> TYPE = new EntityType<>("pig");

    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        this.height = 0.9F;
    }

    /** Host side: a pig of the pig kind. */
    public Pig(Level level) { this(TYPE, level); }
}
