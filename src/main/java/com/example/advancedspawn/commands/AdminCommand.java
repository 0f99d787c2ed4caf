package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** {@code /advancedspawn [reload]}: reloads the configuration or shows the help. */
public class AdminCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "advancedspawn.admin";

    private final AdvancedSpawn plugin;

    public AdminCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, PERMISSION, false)) {
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            plugin.applyConfigChanges(null);
            plugin.msg().send(sender, "reloaded");
        } else {
            plugin.msg().sendList(sender, "help");
        }
        return true;
    }

    /** Suggests {@code reload}. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[0], Collections.singletonList("reload"));
    }
}
