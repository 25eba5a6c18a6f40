// Stand-in for the host's BlockState: a few blocks with the light they stop and give.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class BlockState {
    public static final BlockState AIR = new BlockState("air", 0, 0);
    public static final BlockState STONE = new BlockState("stone", 15, 0);
    public static final BlockState GLASS = new BlockState("glass", 0, 0);
    public static final BlockState LEAVES = new BlockState("leaves", 1, 0);
    public static final BlockState WATER = new BlockState("water", 1, 0);
    public static final BlockState GLOWSTONE = new BlockState("glowstone", 15, 15);
    public static final BlockState TORCH = new BlockState("torch", 0, 14);

    private final String name;
    private final int lightBlock;
    private final int emission;

    private BlockState(String name, int lightBlock, int emission) {
        this.name = name;
        this.lightBlock = lightBlock;
        this.emission = emission;
    }

    public boolean m_60795_() { return this == AIR; }

    /**
     * Both light getters ignore level and position and return this stub's fixed numbers, whereas
     * the host consults the block.
     */
    public int m_60739_(BlockGetter level, BlockPos pos) { return lightBlock; }

    public int getLightEmission(BlockGetter level, BlockPos pos) { return emission; }

    @Override public String toString() { return name; }
}
