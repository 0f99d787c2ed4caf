/*
 * Wraps server APIs that differ between versions so the same calls work everywhere: optional
 * methods are looked up once by reflection into static fields, and each helper calls the method
 * when present and otherwise falls back to an older method or a neutral result (0, false, null or
 * doing nothing). Exceptions inside the helpers are swallowed, except in createInventory, which
 * throws IllegalStateException when neither of its paths works. Sound and particle names from
 * configuration are normalized, matched against enum constants and then against alias groups, so
 * renamed constants still resolve.
 */
package com.example.advancedspawn.util;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Version-compatibility helpers. Version-specific API methods, renamed enum
 * constants and newer classes are resolved by reflection so one JAR works
 * across server versions.
 */
public final class Compat {

    private Compat() {
    }

    /**
     * Returns null instead of throwing when the method does not exist here, so each handle below
     * is either usable or null and every caller tests for null before invoking it.
     */
    private static Method find(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolved once when the class loads; a null handle means this server lacks the method and the
     * matching helper uses its fallback.
     */
    private static final Method GET_MIN_HEIGHT = find(World.class, "getMinHeight");
    private static final Method IS_ANCHOR_SPAWN = find(PlayerRespawnEvent.class, "isAnchorSpawn");
    private static final Method SEND_TITLE_TIMES =
            find(Player.class, "sendTitle", String.class, String.class, int.class, int.class, int.class);
    private static final Method SEND_TITLE_SIMPLE = find(Player.class, "sendTitle", String.class, String.class);
    private static final Method GET_HAND = find(PlayerInteractEvent.class, "getHand");
    // Player.getLocale() where available, otherwise Player.spigot().getLocale().
    private static final Method GET_LOCALE = find(Player.class, "getLocale");
    /**
     * Consulted only when GET_LOCALE is null.
     */
    private static final Method SPIGOT = find(Player.class, "spigot");

    // Groups of names for the same sound/particle across server versions.
    private static final String[][] SOUND_ALIASES = {
            {"ENTITY_ENDERMAN_TELEPORT", "ENTITY_ENDERMEN_TELEPORT", "ENDERMAN_TELEPORT"},
            {"ENTITY_PLAYER_LEVELUP", "LEVEL_UP"},
            {"ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"},
            {"BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING", "NOTE_PLING"}
    };
    /**
     * Within a group, names are tried in the listed order and the first one the running server
     * knows wins.
     */
    private static final String[][] PARTICLE_ALIASES = {
            {"HAPPY_VILLAGER", "VILLAGER_HAPPY"},
            {"ENCHANT", "ENCHANTMENT_TABLE"},
            {"WITCH", "SPELL_WITCH"},
            {"POOF", "EXPLOSION_NORMAL"}
    };

    /**
     * Falls back to 0 when the method is missing or the reflective call fails.
     */
    public static int getMinHeight(World world) {
        if (GET_MIN_HEIGHT != null) {
            try {
                return (Integer) GET_MIN_HEIGHT.invoke(world);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * Without isAnchorSpawn, or if the call fails, no respawn counts as an anchor spawn.
     */
    public static boolean isAnchorSpawn(PlayerRespawnEvent event) {
        if (IS_ANCHOR_SPAWN != null) {
            try {
                return (Boolean) IS_ANCHOR_SPAWN.invoke(event);
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Prefers the overload that takes fade-in, stay and fade-out; where only the two-string
     * overload exists the timings are dropped, and where neither exists nothing is sent.
     */
    public static void sendTitle(Player player, String title, String subtitle,
                                 int fadeIn, int stay, int fadeOut) {
        try {
            if (SEND_TITLE_TIMES != null) {
                SEND_TITLE_TIMES.invoke(player, title, subtitle, fadeIn, stay, fadeOut);
            } else if (SEND_TITLE_SIMPLE != null) {
                SEND_TITLE_SIMPLE.invoke(player, title, subtitle);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The player's locale, or null when the server offers no locale API.
     */
    public static String getLocale(Player player) {
        try {
            if (GET_LOCALE != null) {
                return (String) GET_LOCALE.invoke(player);
            }
            // Fallback through the Spigot API: player.spigot().getLocale().
            if (SPIGOT != null) {
                // The object returned by spigot() is handled as Object because its type is only
                // known at runtime, so getLocale is looked up on its class on every call.
                Object spigot = SPIGOT.invoke(player);
                if (spigot != null) {
                    final Method getLocale = spigot.getClass().getMethod("getLocale");
                    getLocale.setAccessible(true);
                    return (String) getLocale.invoke(spigot);
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when neither API exists, spigot() returned null, or any reflective call failed.
        return null;
    }

    /**
     * Create an inventory with the given title. Tries the String-title
     * Bukkit.createInventory first; if that fails, builds an Adventure
     * {@code Component} from the legacy-formatted title (falling back to plain
     * {@code Component.text}) and calls the Component overload by reflection.
     * Throws IllegalStateException when neither path works.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        try {
            // Any failure here, including a missing overload, leads to the Adventure branch, and
            // this first failure becomes the cause of the final exception.
            return Bukkit.createInventory(holder, size, title);
        } catch (Throwable failure) {
            // Adventure path.
            try {
                final Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");

                // Legacy text (§) -> Component.
                Object component = null;
                try {
                    final Class<?> serializerClass = Class.forName(
                            "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
                    // deserialize is chosen by name and a single parameter by scanning, because
                    // its declared parameter type is not referenced here; the first match is used.
                    final Object serializer = serializerClass.getMethod("legacySection").invoke(null);
                    for (Method m : serializer.getClass().getMethods()) {
                        if (m.getName().equals("deserialize") && m.getParameterTypes().length == 1) {
                            m.setAccessible(true);
                            component = m.invoke(serializer, title);
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // When the serializer is absent or fails, the raw title, including any
                // section-sign codes, becomes a plain text component.
                if (component == null) {
                    component = componentClass.getMethod("text", String.class).invoke(null, title);
                }

                // The Component overload has to be found through the class loaded above, since
                // Component cannot be named directly in this code.
                return (Inventory) Bukkit.class
                        .getMethod("createInventory", InventoryHolder.class, int.class, componentClass)
                        .invoke(null, holder, size, component);
            } catch (Throwable ignored) {
                // both paths failed
                throw new IllegalStateException("This server version cannot create custom inventories", failure);
            }
        }
    }

    /**
     * Failures are ignored, so callers may call this on any server.
     */
    public static void refreshInventory(Player player) {
        try {
            player.updateInventory();
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when the interaction came from the off hand. Always false on servers
     * without PlayerInteractEvent.getHand().
     */
    public static boolean isOffHandInteract(PlayerInteractEvent event) {
        if (GET_HAND == null) {
            return false;
        }
        try {
            final Object hand = GET_HAND.invoke(event);
            // The hand is compared by its string form, so its enum type is never referenced here;
            // a null hand counts as not the off hand.
            return hand != null && "OFF_HAND".equals(hand.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The item held in the main hand: getInventory().getItemInMainHand() when it
     * exists, otherwise the older Player.getItemInHand().
     */
    public static ItemStack getItemInHand(Player player) {
        try {
            final PlayerInventory inventory = player.getInventory();
            // Looked up on the inventory's runtime class on each call; if the method is absent or
            // returns something other than an ItemStack, the legacy Player method is tried next.
            final Method modern = inventory.getClass().getMethod("getItemInMainHand");
            final Object item = modern.invoke(inventory);
            if (item instanceof ItemStack) {
                return (ItemStack) item;
            }
        } catch (Throwable ignored) {
        }
        try {
            final Method legacy = Player.class.getMethod("getItemInHand");
            final Object item = legacy.invoke(player);
            // Returns null when both methods fail or neither returns an ItemStack.
            return item instanceof ItemStack ? (ItemStack) item : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Put an item in the main hand: getInventory().setItemInMainHand() when it
     * exists, otherwise the older Player.setItemInHand().
     */
    public static void setItemInHand(Player player, ItemStack item) {
        try {
            final PlayerInventory inventory = player.getInventory();
            // A successful call returns at once so the legacy setter is not also called; any
            // failure falls through to it, and a failure there is ignored.
            final Method modern = inventory.getClass().getMethod("setItemInMainHand", ItemStack.class);
            modern.invoke(inventory, item);
            return;
        } catch (Throwable ignored) {
        }
        try {
            final Method legacy = Player.class.getMethod("setItemInHand", ItemStack.class);
            legacy.invoke(player, item);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Play a sound by name, resolving renamed/removed constants across versions
     * and falling back to the namespaced key form. Silently ignores unknown names.
     */
    public static void playSound(Player player, String name, float volume, float pitch) {
        // Null, blank or "none" in any case disables the sound.
        if (isNone(name)) {
            return;
        }
        // Example: " entity.player.levelup " becomes "ENTITY_PLAYER_LEVELUP", which is looked up
        // as an enum constant first and then through the alias groups.
        final String key = normalize(name);
        final Sound sound = resolveSound(key);
        try {
            if (sound != null) {
                player.playSound(player.getLocation(), sound, volume, pitch);
            } else {
                // With no matching constant, the name is passed as a string key in lower case,
                // with underscores turned into dots unless it already holds a colon or dot, so
                // "ENTITY_PLAYER_LEVELUP" becomes "entity.player.levelup".
                final String raw = name.trim().toLowerCase(Locale.ROOT);
                // A namespaced key (minecraft:entity.ender_dragon.growl) keeps its underscores.
                player.playSound(player.getLocation(),
                        raw.contains(":") || raw.contains(".") ? raw : raw.replace('_', '.'), volume, pitch);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries the key directly; if that fails and the key belongs to an alias group, every name in
     * that group is tried in order, so "LEVEL_UP" resolves to ENTITY_PLAYER_LEVELUP where that
     * exists and to LEVEL_UP otherwise.
     */
    private static Sound resolveSound(String key) {
        final Sound direct = soundOf(key);
        if (direct != null) {
            return direct;
        }
        for (String[] group : SOUND_ALIASES) {
            for (String alias : group) {
                if (alias.equals(key)) {
                    for (String candidate : group) {
                        final Sound next = soundOf(candidate);
                        if (next != null) {
                            return next;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * valueOf throws for an unknown name, and that is turned into null.
     */
    private static Sound soundOf(String key) {
        try {
            return Sound.valueOf(key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Spawn particles around a location if the named particle exists on this server.
     */
    public static void spawnParticles(Location location, String name, int count) {
        // Skips a disabled name, a count of zero or less, and a location without a world.
        if (isNone(name) || count <= 0 || location == null || location.getWorld() == null) {
            return;
        }
        final String key = normalize(name);
        final Particle particle = resolveParticle(key);
        if (particle == null) {
            return;
        }
        try {
            // The location is cloned because add changes it in place; particles are centred one
            // block higher, spread 0.4, 0.8 and 0.4 on x, y and z, with an extra value of 0.05.
            location.getWorld().spawnParticle(particle,
                    location.clone().add(0, 1.0, 0), count, 0.4, 0.8, 0.4, 0.05);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same order as resolveSound over PARTICLE_ALIASES; for example "VILLAGER_HAPPY" can still
     * resolve to HAPPY_VILLAGER.
     */
    private static Particle resolveParticle(String key) {
        final Particle direct = particleOf(key);
        if (direct != null) {
            return direct;
        }
        for (String[] group : PARTICLE_ALIASES) {
            for (String alias : group) {
                if (alias.equals(key)) {
                    for (String candidate : group) {
                        final Particle next = particleOf(candidate);
                        if (next != null) {
                            return next;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Particle particleOf(String key) {
        try {
            return Particle.valueOf(key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Example: " happy.villager " and "happy villager" both become "HAPPY_VILLAGER".
     */
    private static String normalize(String s) {
        return s.trim().toUpperCase(Locale.ROOT).replace('.', '_').replace(' ', '_');
    }

    private static boolean isNone(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equalsIgnoreCase("none");
    }
}
