package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /firstspawn}: teleports the player to the first-join spawn (or the global spawn). */
public class FirstSpawnCommand implements CommandExecutor {

    private final AdvancedSpawn plugin;

    public FirstSpawnCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, "advancedspawn.firstspawn", true)) {
            return true;
        }
        Location target = plugin.getSpawnManager().getFirstSpawnOrDefault();
        if (target == null) {
            plugin.msg().send(sender, "spawn-not-set");
            return true;
        }
        plugin.getSpawnManager().doTeleport((Player) sender, target);
        plugin.msg().send(sender, "teleported-firstspawn");
        return true;
    }
}
