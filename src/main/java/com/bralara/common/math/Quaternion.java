package com.bralara.common.math;

/**
 * A quaternion with the shape of Rajawali's org.rajawali3d.math.Quaternion (public w, x, y, z;
 * a new one is the identity). Rajawali's class is final, so this one holds the values and hands
 * the comparison on to it.
 */
public class Quaternion {

    public double w;
    public double x;
    public double y;
    public double z;

    public Quaternion() {
        setAll(1, 0, 0, 0);
    }

    public Quaternion(Quaternion other) {
        setAll(other);
    }

    public Quaternion setAll(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Quaternion setAll(Quaternion other) {
        return setAll(other.w, other.x, other.y, other.z);
    }

    /**
     * Rajawali's rule: true when the two rotations lie within the tolerance (radians) of each other.
     */
    public boolean equals(Quaternion other, double tolerance) {
        return (other != null) && toRajawali().equals(other.toRajawali(), tolerance);
    }

    private org.rajawali3d.math.Quaternion toRajawali() {
        return new org.rajawali3d.math.Quaternion(w, x, y, z);
    }

    @Override
    public String toString() {
        return "Quaternion{w=" + w + ", x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
