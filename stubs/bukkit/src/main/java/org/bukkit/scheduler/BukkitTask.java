// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    /**
     * Only cancel here; Bukkit's BukkitTask also has getTaskId, getOwner, isSync and isCancelled.
     */
    void cancel();
}
