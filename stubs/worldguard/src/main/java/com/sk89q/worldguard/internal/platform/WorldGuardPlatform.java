// Stand-in for the WorldGuard 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;

/** The platform WorldGuard runs on; gives access to the region container. */
public final class WorldGuardPlatform {

    private final RegionContainer regionContainer;

    /**
     * Creates the platform.
     *
     * @param dataFolder the WorldGuard data folder that holds {@code worlds/<world>/regions.yml}
     */
    public WorldGuardPlatform(File dataFolder) {
        // WorldGuard's WorldGuardPlatform is an interface, but here it is a final class built from
        // a folder.
        this.regionContainer = new RegionContainer(dataFolder);
    }

    /**
     * The region container.
     *
     * @return the container
     */
    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
