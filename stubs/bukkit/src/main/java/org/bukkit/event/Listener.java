// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.event;

/** A class whose @EventHandler methods receive events. */
public interface Listener {
}
