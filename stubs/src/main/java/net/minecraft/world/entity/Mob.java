// Stand-in for the host's Mob: a move control and a plain server AI step that sets a goal the host gives, then ticks the move control.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    protected MoveControl f_21342_;
    private Vec3 goal;
    private double goalSpeed;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
    }

    public MoveControl m_21566_() { return f_21342_; }

    /** Host side: where this mob's plain AI wants to go. */
    public void setGoal(Vec3 goal, double speed) {
        this.goal = goal;
        this.goalSpeed = speed;
    }

    protected void serverAiStep() {
        if (goal != null) {
            f_21342_.m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, goalSpeed);
        }
        f_21342_.m_8126_();
    }

    @Override public void tick() {
        super.tick();
        if (!m_9236_().m_5776_()) serverAiStep();
    }
}
