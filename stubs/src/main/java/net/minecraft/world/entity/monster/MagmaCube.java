// Stand-in for the host's MagmaCube: a slime of its own kind, from the Nether.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagmaCube extends Slime {
    /** Host side: the magma cube's entity kind, minecraft:magma_cube. */
    public static final EntityType<MagmaCube> TYPE = new EntityType<>("magma_cube");

    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) { super(type, level); }

    /** Host side: a magma cube of size 1. */
    public MagmaCube(Level level) { this(TYPE, level); }
}
