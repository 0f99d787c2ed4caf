// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.command;

import org.bukkit.Bukkit;

/** The server console: holds every permission. */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("console", message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit's console lacks default-false permissions.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
