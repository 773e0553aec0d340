// WorldGuard stand-in.
package com.sk89q.worldguard.protection.managers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {
    private final List<ProtectedRegion> regions = new ArrayList<>();

    public void addRegion(ProtectedRegion region) {
        // Duplicate ids both stay; WorldGuard replaces the region with that id.
        regions.add(region);
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        return new ApplicableRegionSet(regions.stream().filter(region -> region.contains(location)).toList());
    }
}
