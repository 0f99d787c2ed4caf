// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit;

/** The particles this server knows. */
public enum Particle {
    PORTAL, FLAME
}
