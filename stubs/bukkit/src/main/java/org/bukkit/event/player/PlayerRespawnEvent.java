// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A dead player comes back, at the respawn location. */
public class PlayerRespawnEvent extends PlayerEvent {
    private final boolean bedSpawn;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    /**
     * Null is accepted here; Bukkit rejects it.
     */
    public void setRespawnLocation(Location location) {
        respawnLocation = location;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }
}
