// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player chats; fired off the main thread. */
public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;

    /**
     * The async flag is ignored here, unlike Bukkit.
     */
    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
