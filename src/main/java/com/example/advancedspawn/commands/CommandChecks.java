package com.example.advancedspawn.commands;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** What the commands share: the permission and player-only gates, and tab-completion filtering. */
final class CommandChecks {

    private CommandChecks() {
    }

    /**
     * True when the sender holds the permission (and is a player, where one is needed);
     * otherwise sends {@code no-permission} or {@code player-only} and returns false.
     */
    static boolean allowed(AdvancedSpawn plugin, CommandSender sender, String permission, boolean playerOnly) {
        if (!sender.hasPermission(permission)) {
            plugin.msg().send(sender, "no-permission");
            return false;
        }
        if (playerOnly && !(sender instanceof Player)) {
            plugin.msg().send(sender, "player-only");
            return false;
        }
        return true;
    }

    /** The options starting with {@code prefix}, ignoring case. */
    static List<String> matching(String prefix, Collection<String> options) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }
}
