// Stand-in for the host's PoseStack: a stack of model-view matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    /** The top pose. */
    public Pose m_85850_() { return stack.peek(); }

    /** Push: a copy of the top pose. */
    public void m_85836_() { stack.push(new Pose(new Matrix4f(stack.peek().pose))); }

    /** Pop. */
    public void m_85849_() {
        if (stack.size() == 1) throw new IllegalStateException("pose stack underflow");
        stack.pop();
    }

    /** Translate. */
    public void m_252880_(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }

    /** Scale. */
    public void m_85841_(float x, float y, float z) { stack.peek().pose.scale(x, y, z); }

    /** Multiplies the top pose by a rotation. */
    public void m_252781_(Quaternionf rotation) { stack.peek().pose.rotate(rotation); }

    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        /** The pose matrix, live. */
        public Matrix4f m_252922_() { return pose; }
    }
}
