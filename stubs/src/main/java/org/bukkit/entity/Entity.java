// Bukkit API stand-in.
package org.bukkit.entity;

import java.util.*;

import org.bukkit.*;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final Location location;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Only players are tracked here. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Distances are between locations, not bounding boxes as in Bukkit; players exactly x
        // apart still count.
        nearby.removeIf(other -> other == this || other.getWorld() != getWorld()
                || Math.abs(other.location.x() - location.x()) > x
                || Math.abs(other.location.y() - location.y()) > y
                || Math.abs(other.location.z() - location.z()) > z);
        return nearby;
    }
}
