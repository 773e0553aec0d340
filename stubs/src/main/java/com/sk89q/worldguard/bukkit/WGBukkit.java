// WorldGuard stand-in.
package com.sk89q.worldguard.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;

import com.sk89q.worldguard.protection.managers.RegionManager;

public final class WGBukkit {
    private static final Map<World, RegionManager> managers = new HashMap<>();

    public static RegionManager getRegionManager(World world) {
        return managers.computeIfAbsent(world, key -> new RegionManager());
    }
}
