// Stand-in for the WorldEdit 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Converts Bukkit objects to WorldEdit ones. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /**
     * The WorldEdit view of a Bukkit world.
     *
     * @param world the Bukkit world
     * @return the WorldEdit world
     */
    public static World adapt(org.bukkit.World world) {
        // Each call builds a new World holding only the name, while WorldEdit wraps the Bukkit
        // world in a BukkitWorld.
        return new World(world.getName());
    }
}
