// Stand-in for the host's Axis: rotations about the x, y and z axes.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** Positive x. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** Positive y. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** Positive z. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** Host side: the rotation by an angle in radians. */
    Quaternionf rotation(float radians);

    /** The rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
