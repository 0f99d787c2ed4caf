package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** {@code /delspawn [type] [world]}: deletes a stored spawn, lobby, random area or world spawn. */
public class DelSpawnCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "advancedspawn.delspawn";
    private static final List<String> TYPES =
            Arrays.asList("spawn", "firstspawn", "lobby", "random", "world", "all");

    private final AdvancedSpawn plugin;

    public DelSpawnCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, PERMISSION, false)) {
            return true;
        }
        plugin.getSpawnManager().handleDelete(sender,
                args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
        return true;
    }

    /** Suggests the deletable types, then the worlds with a stored spawn after {@code world}. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return CommandChecks.matching(args[0], TYPES);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("world")) {
            return CommandChecks.matching(args[1], plugin.getSpawnManager().getWorldSpawnNames());
        }
        return Collections.emptyList();
    }
}
