// Bukkit API stand-in.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
    public World getWorld() {
        return world;
    }

    /**
     * Bukkit returns a Block here, not a Location.
     */
    public Location getBlock() {
        return new Location(world, Math.floor(x), Math.floor(y), Math.floor(z));
    }
}
