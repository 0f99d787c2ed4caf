package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /randomtpall [region] [world]}: scatters every online player across a WorldGuard region. */
public class RandomTpAllCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "advancedspawn.randomtpall";

    private final AdvancedSpawn plugin;

    public RandomTpAllCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, PERMISSION, false)) {
            return true;
        }
        plugin.getSpawnManager().randomTpAll(sender,
                args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
        return true;
    }

    /** Suggests region names (the player's world, or every world for the console), then world names. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        Set<String> options = new LinkedHashSet<String>();
        if (args.length == 1) {
            List<World> worlds = sender instanceof Player
                    ? Collections.singletonList(((Player) sender).getWorld()) : Bukkit.getWorlds();
            for (World w : worlds) {
                options.addAll(plugin.wg().regionNames(w));
            }
        } else if (args.length == 2) {
            for (World w : Bukkit.getWorlds()) {
                options.add(w.getName());
            }
        } else {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[args.length - 1], options);
    }
}
