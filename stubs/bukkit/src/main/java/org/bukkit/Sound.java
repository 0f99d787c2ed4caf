// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit;

/** The sounds this server knows by constant; other names are played by key. */
public enum Sound {
    ENTITY_ENDERMAN_TELEPORT
}
