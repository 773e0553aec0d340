// WorldGuard stand-in.
package com.sk89q.worldguard.protection;

import java.util.List;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public record ApplicableRegionSet(List<ProtectedRegion> regions) {
    public List<ProtectedRegion> getRegions() {
        return regions;
    }
}
