// Stand-in for the Bukkit API.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
    public World getWorld() {
        return world;
    }

    /** The location of the block this one is in. */
    public Location getBlock() {
        return new Location(world, Math.floor(x), Math.floor(y), Math.floor(z));
    }
}
