// Stand-in for the WorldGuard 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The WorldGuard plugin: on enable it gives WorldGuard a platform that reads regions from
 * this plugin's data folder ({@code plugins/WorldGuard/}).
 */
public class WorldGuardPlugin extends JavaPlugin {

    /** Hands this plugin's data folder to WorldGuard. */
    @Override
    public void onEnable() {
        // Only the platform is set; nothing else is loaded.
        WorldGuard.getInstance().setPlatform(new WorldGuardPlatform(getDataFolder()));
    }
}
