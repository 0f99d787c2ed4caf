package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;
import com.example.advancedspawn.util.SpawnWand;
import com.example.advancedspawn.util.SpawnWand.Mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /spawnwand [mode]}: gives the player the spawn-setter wand. */
public class SpawnWandCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "advancedspawn.wand";

    private final AdvancedSpawn plugin;

    public SpawnWandCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Runs the command; always returns true. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandChecks.allowed(plugin, sender, PERMISSION, true)) {
            return true;
        }
        if (!plugin.settings().wandEnabled) {
            plugin.msg().send(sender, "wand-disabled");
            return true;
        }
        Mode mode = args.length > 0 ? Mode.parse(args[0]) : Mode.SPAWN;
        if (mode == null) {
            plugin.msg().sendRaw(sender, "&7Usage: &c/spawnwand [" + String.join("|", modeNames()) + "]");
            return true;
        }
        Player player = (Player) sender;
        player.getInventory().addItem(SpawnWand.create(plugin, player, mode));
        plugin.msg().send(player, "wand-given", "{mode}", plugin.lang().get(player, mode.nameKey()));
        return true;
    }

    /** Suggests the wand modes. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        return CommandChecks.matching(args[0], modeNames());
    }

    private static List<String> modeNames() {
        List<String> names = new ArrayList<String>();
        for (Mode mode : Mode.values()) {
            names.add(mode.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
