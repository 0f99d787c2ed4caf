// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit;

/** A chunk; the in-memory worlds hold every chunk loaded. */
public class Chunk {
    /**
     * Always true here, unlike Bukkit, where chunks can unload.
     */
    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }
}
