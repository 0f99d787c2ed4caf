// Stand-in for the WorldEdit 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldedit.world;

/** WorldEdit's view of a world: here just its name. */
public final class World {

    private final String name;

    /**
     * Creates the view of the world with the given name.
     *
     * @param name the Bukkit world's name
     */
    public World(String name) {
        this.name = name;
    }

    /**
     * The world's name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
