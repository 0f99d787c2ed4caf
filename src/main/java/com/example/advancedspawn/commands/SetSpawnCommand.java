package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /setspawn [world]} and {@code /setfirstspawn}: stores a spawn at the player's position. */
public class SetSpawnCommand implements CommandExecutor, TabCompleter {

    private final AdvancedSpawn plugin;
    private final boolean firstSpawn;

    public SetSpawnCommand(AdvancedSpawn plugin, boolean firstSpawn) {
        this.plugin = plugin;
        this.firstSpawn = firstSpawn;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, firstSpawn ? "advancedspawn.setfirstspawn" : "advancedspawn.setspawn", true)) {
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            plugin.getSpawnManager().setSpawnHere(player, firstSpawn);
        } else if (!firstSpawn && args.length == 1 && args[0].equalsIgnoreCase("world")) {
            plugin.getSpawnManager().setWorldSpawnHere(player);
        } else {
            plugin.msg().sendRaw(sender, firstSpawn ? "&7Usage: &c/setfirstspawn" : "&7Usage: &c/setspawn [world]");
        }
        return true;
    }

    /** Suggests {@code world} for {@code /setspawn}. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (firstSpawn || args.length != 1 || !sender.hasPermission("advancedspawn.setspawn")) {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[0], Collections.singletonList("world"));
    }
}
