// Stand-in for the host's Entity: an id, a kind, a level, a position and the pose values the mod reads.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;

    /**
     * A plain static counter here; Minecraft draws ids from a shared atomic counter.
     */
    private final int id = nextId++;
    private final EntityType<?> type;
    private final Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    public int f_19797_;
    public float f_19860_;
    protected float xRot;
    protected Pose pose = Pose.STANDING;
    protected float height = 1.0F;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() { return id; }

    public Level m_9236_() { return level; }

    public EntityType<?> m_6095_() { return type; }

    public Vec3 m_20182_() { return position; }

    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }

    public float m_146909_() { return xRot; }

    public boolean m_20159_() { return false; }

    public Entity m_20202_() { return null; }

    public boolean shouldRiderSit() { return true; }

    public boolean m_217003_(Pose pose) { return this.pose == pose; }

    public float m_20236_(Pose pose) { return height * 0.85F; }

    public boolean m_146890_() { return false; }

    public float m_20206_() { return height; }

    public boolean m_6084_() { return true; }

    /** One game tick of this entity. */
    public void tick() { f_19797_++; }
}
