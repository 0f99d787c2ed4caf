package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /spawn [all [world] | player]}: teleports yourself, another player or everyone to spawn. */
public class SpawnCommand implements CommandExecutor, TabCompleter {

    private static final String OTHERS = "advancedspawn.spawn.others";

    private final AdvancedSpawn plugin;

    public SpawnCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (CommandChecks.allowed(plugin, sender, "advancedspawn.spawn", true)) {
                plugin.getSpawnManager().requestTeleport((Player) sender);
            }
            return true;
        }
        if (!CommandChecks.allowed(plugin, sender, OTHERS, false)) {
            return true;
        }
        if (args[0].equalsIgnoreCase("all")) {
            int count = plugin.getSpawnManager().teleportAll(args.length > 1 ? args[1] : null);
            plugin.msg().send(sender, "teleported-all", "{count}", String.valueOf(count));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.msg().send(sender, "player-not-found", "{player}", args[0]);
            return true;
        }
        Location spawn = plugin.getSpawnManager().resolveSpawn(target.getWorld());
        if (spawn == null) {
            plugin.getSpawnManager().sendNoSpawn(sender, target.getWorld());
            return true;
        }
        plugin.getSpawnManager().doTeleport(target, spawn);
        plugin.msg().send(target, "teleported-by-other", "{player}", sender.getName());
        plugin.msg().send(sender, "teleported-other", "{player}", target.getName());
        return true;
    }

    /** Suggests {@code all} and online players, then world names after {@code all}. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(OTHERS)) {
            return Collections.emptyList();
        }
        List<String> options = new ArrayList<String>();
        if (args.length == 1) {
            options.add("all");
            for (Player p : Bukkit.getOnlinePlayers()) {
                options.add(p.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("all")) {
            for (World w : Bukkit.getWorlds()) {
                options.add(w.getName());
            }
        } else {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[args.length - 1], options);
    }
}
