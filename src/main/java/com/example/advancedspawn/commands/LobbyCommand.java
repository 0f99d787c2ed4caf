package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /lobby}: sends the player to the lobby. */
public class LobbyCommand implements CommandExecutor {

    private final AdvancedSpawn plugin;

    public LobbyCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (CommandChecks.allowed(plugin, sender, "advancedspawn.lobby", true)) {
            plugin.getSpawnManager().requestLobby((Player) sender);
        }
        return true;
    }
}
