// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
