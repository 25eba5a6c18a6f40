// Stand-in for the host's LivingEntity: body and head rotation, hurt and death timers, limb swing.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public int f_20916_;
    public int f_20919_;
    public float f_20884_;
    public float f_20883_;
    public float f_20886_;
    public float f_20885_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public boolean m_6162_() { return false; }

    public float m_21324_(float partialTick) { return 0.0F; }

    public Direction m_21259_() { return null; }

    public boolean m_21209_() { return false; }

    /**
     * Alive while f_20919_ is 0, unlike the host, which checks removal and health.
     */
    @Override public boolean m_6084_() { return f_20919_ == 0; }
}
