package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /setlobby}: stores the lobby at the player's position. */
public class SetLobbyCommand implements CommandExecutor {

    private final AdvancedSpawn plugin;

    public SetLobbyCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (CommandChecks.allowed(plugin, sender, "advancedspawn.setlobby", true)) {
            plugin.getSpawnManager().setLobbyHere((Player) sender);
        }
        return true;
    }
}
