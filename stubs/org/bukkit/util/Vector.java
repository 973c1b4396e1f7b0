// Stand-in for the Bukkit API: a mutable 3D vector; each change returns this one.
package org.bukkit.util;

/**
 * Without equals here, equal coordinates do not make two vectors equal, unlike Bukkit.
 */
public class Vector {

    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector subtract(Vector o) {
        x -= o.x;
        y -= o.y;
        z -= o.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public Vector normalize() {
        return multiply(1 / Math.sqrt(lengthSquared()));
    }
}
