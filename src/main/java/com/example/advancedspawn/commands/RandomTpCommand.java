package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /randomtp [region]}: teleports the player to a random spot in a WorldGuard region. */
public class RandomTpCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "advancedspawn.randomtp";

    private final AdvancedSpawn plugin;

    public RandomTpCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (CommandChecks.allowed(plugin, sender, PERMISSION, true)) {
            plugin.getSpawnManager().requestRandomTp((Player) sender, args.length > 0 ? args[0] : null);
        }
        return true;
    }

    /** Suggests the region names of the player's world. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !(sender instanceof Player) || !sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[0], plugin.wg().regionNames(((Player) sender).getWorld()));
    }
}
