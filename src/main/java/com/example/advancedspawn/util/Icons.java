package com.example.advancedspawn.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Resolves the icon materials used by menu entries, trying several candidate
 * names so a material renamed between server versions still resolves.
 */
public final class Icons {

    /** Resolved materials, keyed by the joined candidate names. */
    private static final Map<String, Material> RESOLVED = new HashMap<>();

    private Icons() {
    }

    /** The first name the server knows, else PAPER, else STONE. */
    public static Material material(String... candidates) {
        final StringBuilder key = new StringBuilder();
        for (String c : candidates) {
            key.append(c).append('|');
        }
        final Material cached = RESOLVED.get(key.toString());
        if (cached != null) {
            return cached;
        }
        Material resolved = null;
        for (String c : candidates) {
            resolved = lookup(c);
            if (resolved != null) {
                break;
            }
        }
        if (resolved == null) {
            // Falls back to PAPER, then STONE, when no candidate exists here.
            resolved = lookup("PAPER");
        }
        if (resolved == null) {
            resolved = lookup("STONE");
        }
        // null is never stored, so a complete miss is looked up again on every call.
        if (resolved != null) {
            RESOLVED.put(key.toString(), resolved);
        }
        return resolved;
    }

    /** null for a name that does not exist here, since valueOf throws for it. */
    private static Material lookup(String name) {
        try {
            return Material.valueOf(name);
        } catch (Throwable t) {
            return null;
        }
    }

    public static ItemStack item(String[] candidates, String name, List<String> lore) {
        final ItemStack item = new ItemStack(material(candidates), 1);
        final ItemMeta meta = item.getItemMeta();
        // getItemMeta can be null (for AIR); the item is then returned without name or lore.
        if (meta != null) {
            meta.setDisplayName(Text.color(name));
            // null or empty lore leaves the lore unset.
            if (lore != null && !lore.isEmpty()) {
                final List<String> colored = new ArrayList<>(lore.size());
                for (String line : lore) {
                    colored.add(Text.color(line));
                }
                meta.setLore(colored);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
