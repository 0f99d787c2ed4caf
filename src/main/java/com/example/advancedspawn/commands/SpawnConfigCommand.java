package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /spawnconfig [set VALUE...]}: opens the settings menu or answers its pending prompt. */
public class SpawnConfigCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "advancedspawn.config";

    private final AdvancedSpawn plugin;

    public SpawnConfigCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, PERMISSION, true)) {
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            plugin.gui().open(player);
        } else if (args.length > 1 && args[0].equalsIgnoreCase("set")) {
            String value = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            if (!plugin.gui().handleInput(player, value)) {
                plugin.msg().send(player, "gui-no-prompt");
            }
        } else {
            plugin.msg().sendRaw(player, "&7Usage: &c/spawnconfig [set <value>]");
        }
        return true;
    }

    /** Suggests {@code set}. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[0], Collections.singletonList("set"));
    }
}
