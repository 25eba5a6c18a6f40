// Stand-in for the host's MoveControl: the position a mob wants to walk to, its speed, and a tick that walks there.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    /** Tick: steps the mob toward the wanted position, a quarter block times the speed at most. */
    public void m_8126_() {
        if (!hasWanted) return;
        Vec3 pos = mob.m_20182_();
        double dx = wantedX - pos.f_82479_, dz = wantedZ - pos.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance == 0) return;
        double step = Math.min(distance, 0.25 * speedModifier) / distance;
        mob.m_6034_(pos.f_82479_ + dx * step, pos.f_82480_, pos.f_82481_ + dz * step);
    }

    public boolean m_24995_() { return hasWanted; }

    public double m_25000_() { return wantedX; }

    public double m_25001_() { return wantedY; }

    public double m_25002_() { return wantedZ; }

    public double m_24999_() { return speedModifier; }
}
