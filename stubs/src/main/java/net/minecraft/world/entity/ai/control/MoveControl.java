// Stand-in for the host's MoveControl: the position a mob wants to walk to and its speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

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

    public boolean m_24995_() { return hasWanted; }

    public double m_25000_() { return wantedX; }

    public double m_25001_() { return wantedY; }

    public double m_25002_() { return wantedZ; }

    public double m_24999_() { return speedModifier; }
}
