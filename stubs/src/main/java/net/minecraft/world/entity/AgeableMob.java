// Stand-in for the host's AgeableMob: a mob that is a baby while its age is below zero.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public void m_146762_(int age) { this.age = age; }

    @Override public boolean m_6162_() { return age < 0; }
}
