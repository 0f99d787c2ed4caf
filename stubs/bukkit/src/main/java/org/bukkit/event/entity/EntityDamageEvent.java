// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** An entity (here always a player) takes damage. */
public class EntityDamageEvent extends CancellableEvent {
    /** Where the damage comes from. */
    public enum DamageCause {
        FALL, ENTITY_ATTACK, VOID, LAVA, FIRE, DROWNING
    }

    private final Player entity;
    private final DamageCause cause;

    public EntityDamageEvent(Player entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    /**
     * Typed Player here; Bukkit returns Entity.
     */
    public Player getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }
}
