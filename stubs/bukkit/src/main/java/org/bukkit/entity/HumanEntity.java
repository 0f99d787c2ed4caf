// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.entity;

/** A human in the world; the players are the only ones here. */
public interface HumanEntity {
}
