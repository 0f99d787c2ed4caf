// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Plugin-message channels; every channel may be used here. */
public class Messenger {
    /**
     * Empty here, while Bukkit checks the channel name and throws on an invalid one.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    }
}
