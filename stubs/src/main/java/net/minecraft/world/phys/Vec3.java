// Stand-in for Minecraft's Vec3: an immutable point in the world.
package net.minecraft.world.phys;

public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceTo(Vec3 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString() {
        // Rounds to one decimal; Minecraft's Vec3 prints full doubles.
        return String.format("(%.1f, %.1f, %.1f)", x, y, z);
    }
}
