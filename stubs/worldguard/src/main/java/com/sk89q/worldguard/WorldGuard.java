// Stand-in for the WorldGuard 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

/** The WorldGuard entry point. */
public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private volatile WorldGuardPlatform platform;

    private WorldGuard() {
    }

    /**
     * The single WorldGuard instance.
     *
     * @return the instance
     */
    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    /**
     * The platform set when the WorldGuard plugin was enabled.
     *
     * @return the platform, or null before the plugin is enabled
     */
    public WorldGuardPlatform getPlatform() {
        // Null before enable here, while WorldGuard throws NullPointerException.
        return platform;
    }

    /**
     * Sets the platform; called by the WorldGuard plugin when it is enabled.
     *
     * @param platform the platform
     */
    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }
}
