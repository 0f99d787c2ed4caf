package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /back}: returns the player to where they died. */
public class BackCommand implements CommandExecutor {

    private final AdvancedSpawn plugin;

    public BackCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (CommandChecks.allowed(plugin, sender, "advancedspawn.back", true)) {
            plugin.getSpawnManager().requestBack((Player) sender);
        }
        return true;
    }
}
