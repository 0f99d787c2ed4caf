package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Helper for the spawn-setter wand item, which carries a stored {@link Mode}.
 * The mode is encoded as a hidden marker lore line ({@code ASW:MODE}) so it can
 * be both written and updated purely by editing the item's lore.
 */
public final class SpawnWand {

    private static final String MARKER_PREFIX = "ASW:";

    /** Which spawn the wand (re)defines. */
    public enum Mode {
        /**
         * Constant names are written into wand lore as the marker. Renaming one makes existing
         * wands unreadable, because parse returns null and isWand turns false.
         */
        SPAWN, FIRSTSPAWN, WORLD, LOBBY, RANDOM;

        public Mode next() {
            Mode[] v = values();
            // Cycles in declaration order and wraps around, so RANDOM.next() is SPAWN. Reordering
            // or adding constants changes the cycle.
            return v[(ordinal() + 1) % v.length];
        }

        /** Lang key for this mode's user-facing name. */
        public String nameKey() {
            // For example, FIRSTSPAWN gives "wand-mode-firstspawn".
            return "wand-mode-" + name().toLowerCase(Locale.ROOT);
        }

        public static Mode parse(String s) {
            if (s == null) return null;
            try {
                // Trimmed and upper-cased, so lore text in any case still parses. Unknown or empty
                // text returns null instead of throwing.
                return Mode.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private SpawnWand() {}

    /** Build the wand item in the given mode, localized for the recipient. */
    public static ItemStack create(AdvancedSpawn plugin, CommandSender recipient, Mode mode) {
        ItemStack item = new ItemStack(resolveMaterial(plugin), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.color(plugin.lang().get(recipient, "wand-name")));
            meta.setLore(buildLore(plugin, recipient, mode));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static Material resolveMaterial(AdvancedSpawn plugin) {
        String raw = plugin.getConfig().getString("wand.material", "BLAZE_ROD");
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
            plugin.getLogger().warning("Invalid wand.material '" + raw + "'; using BLAZE_ROD.");
            return Material.BLAZE_ROD;
        }
    }

    private static List<String> buildLore(AdvancedSpawn plugin, CommandSender recipient, Mode mode) {
        List<String> lore = new ArrayList<>();
        if (mode == Mode.RANDOM) {
            lore.add(Text.color(plugin.lang().get(recipient, "wand-lore-random-line1")));
            lore.add(Text.color(plugin.lang().get(recipient, "wand-lore-random-line2")));
            lore.add(Text.color(plugin.lang().get(recipient, "wand-lore-random-line3")));
        } else {
            lore.add(Text.color(plugin.lang().get(recipient, "wand-lore-line1")));
            lore.add(Text.color(plugin.lang().get(recipient, "wand-lore-line2")));
        }
        String modeName = plugin.lang().get(recipient, mode.nameKey());
        lore.add(Text.color(plugin.lang().get(recipient, "wand-lore-mode").replace("{mode}", modeName)));
        // Hidden marker — rendered in black, but carries the mode.
        lore.add(Text.color("&0" + MARKER_PREFIX + mode.name()));
        return lore;
    }

    /** True if this item carries the wand marker. */
    public static boolean isWand(ItemStack item) {
        return readMode(item) != null;
    }

    /** The wand's stored mode, or null if this isn't a wand. */
    public static Mode readMode(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return null;
        // Colored the same way buildLore writes it, so the prefix matches the stored line
        // character for character.
        String marker = Text.color("&0" + MARKER_PREFIX);
        for (String line : meta.getLore()) {
            if (line != null && line.startsWith(marker)) {
                // Only the first marker line is read. A marker with an unknown mode yields null,
                // so the item is not treated as a wand.
                return Mode.parse(line.substring(marker.length()));
            }
        }
        return null;
    }

    /** Re-render this item's lore for a new mode. */
    public static void setMode(AdvancedSpawn plugin, Player player, ItemStack item, Mode mode) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Replaces the whole lore list, so any lines added to the item elsewhere are lost. The
        // display name is left as it was.
        meta.setLore(buildLore(plugin, player, mode));
        item.setItemMeta(meta);
    }
}
