package com.bralara.common.math;

/**
 * A 3D vector; Rajawali's {@link org.rajawali3d.math.vector.Vector3} does the work.
 * The unit vectors are shared, mutable instances, as in Rajawali.
 */
public class Vector3 extends org.rajawali3d.math.vector.Vector3 {
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);
    public static final Vector3 NEG_X = new Vector3(-1, 0, 0);

    public Vector3() {
        super();
    }

    public Vector3(double x, double y, double z) {
        super(x, y, z);
    }
}
