package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.entity.Player;

/**
 * Sends a player to another server on the network through the "BungeeCord"
 * plugin-message channel, over the player's current connection.
 */
public final class Bungee {

    private Bungee() {
    }

    /**
     * Fire-and-forget: any failure is only logged, and the player then stays on this server.
     */
    public static void connect(AdvancedSpawn plugin, Player player, String target) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The subchannel name must come first. writeUTF prefixes each string with its two-byte
            // length, which is the framing the channel expects.
            out.writeUTF("Connect");
            out.writeUTF(target);
            player.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not send " + player.getName()
                    + " to server '" + target + "': " + t.getMessage());
        }
    }
}
