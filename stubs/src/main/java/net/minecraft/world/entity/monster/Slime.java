// Stand-in for the host's Slime: a bouncing cube whose size scales it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob {
    /** Host side: the slime's entity kind, minecraft:slime. */
    public static final EntityType<Slime> TYPE = new EntityType<>("slime");

    private int size;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(1);
    }

    /** Host side: a slime of size 1. */
    public Slime(Level level) { this(TYPE, level); }

    /** Host side: the size, 1 for the smallest; the body is 0.52 blocks across per unit. */
    public int getSize() { return size; }

    /** Host side: sets the size (at least 1). */
    public void setSize(int size) {
        this.size = Math.max(1, size);
        this.height = 0.52F * this.size;
    }
}
