// Stand-in for the host's limb swing state of a walking entity.
package net.minecraft.world.entity;

public class WalkAnimationState {
    public float position;
    public float speed;

    public float m_267756_() { return position; }

    public float m_267731_() { return speed; }
}
