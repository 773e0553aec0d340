// WorldGuard stand-in.
package com.sk89q.worldguard.protection.regions;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

import com.sk89q.worldguard.protection.flags.Flag;

/** A named box, corners included, that holds flag values. */
public class ProtectedRegion {
    private final String id;
    private final Location min;
    private final Location max;
    private final Map<Flag, Object> flags = new HashMap<>();

    /**
     * WorldGuard's ProtectedRegion is abstract with no such constructor; boxes there are
     * ProtectedCuboidRegion with block-vector corners.
     */
    public ProtectedRegion(String id, Location min, Location max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public Object getFlag(Flag flag) {
        return flags.get(flag);
    }

    public void setFlag(Flag flag, Object value) {
        flags.put(flag, value);
    }

    public boolean contains(Location location) {
        Location block = location.getBlock();
        return block.x() >= min.x() && block.x() <= max.x() && block.y() >= min.y() && block.y() <= max.y()
                && block.z() >= min.z() && block.z() <= max.z();
    }
}
