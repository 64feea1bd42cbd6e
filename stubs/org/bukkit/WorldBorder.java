// Stand-in for Bukkit's WorldBorder: a square of the given size centred on 0, 0.
package org.bukkit;

public class WorldBorder {
    private final double size;

    public WorldBorder(double size) { this.size = size; }

    public double getSize() { return size; }

    public boolean isInside(Location location) {
        double half = size / 2;
        return location.getX() >= -half && location.getX() < half
                && location.getZ() >= -half && location.getZ() < half;
    }
}
