// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.event.block;

/** What a player did with the held item. */
public enum Action {
    /**
     * No PHYSICAL action here, unlike Bukkit.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR
}
