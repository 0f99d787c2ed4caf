// Stand-in for the WorldGuard 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The regions of one world. */
public final class RegionManager {

    private final Map<String, ProtectedRegion> regions;

    /**
     * Creates a manager holding the given regions.
     *
     * @param regions region id to region
     */
    public RegionManager(Map<String, ProtectedRegion> regions) {
        this.regions = Collections.unmodifiableMap(new LinkedHashMap<>(regions));
    }

    /**
     * The regions by id.
     *
     * @return an unmodifiable map of region id to region
     */
    public Map<String, ProtectedRegion> getRegions() {
        return regions;
    }
}
