/*
 * Builds the settings menu's layout once, when the class loads, as a fixed list of categories,
 * each holding its setting definitions in the order they are shown. Callers read it through three
 * lookups: the ordered category list, a lookup of a single category by id, and a flattened list of
 * every setting. The outer list is wrapped as unmodifiable after it is built. Each category's own
 * setting list is a plain ArrayList that only add() fills, and only during the build.
 */
package com.example.advancedspawn.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static, ordered description of the whole settings menu: the hub categories
 * and every editable setting inside them, in display order.
 */
public final class SettingsRegistry {

    /** A hub category: an icon and an ordered list of settings. */
    public static final class Category {
        /** Section id. */
        public final String id;
        /** Item icon candidates, preferred form first ("GRASS_BLOCK", "GRASS"). */
        public final String[] icon;
        /**
         * Settings in insertion order, which is also display order. Only add() appends here, and
         * only build() calls it.
         */
        public final List<SettingDef> settings = new ArrayList<>();

        /**
         * The varargs let a category give several icon names in order of preference. For example,
         * "GOLDEN_AXE", "GOLD_AXE" keeps the preferred name at index 0.
         */
        Category(String id, String... icon) {
            this.id = id;
            this.icon = icon;
        }

        /**
         * Returns this so that build() can chain add calls straight off the constructor. Appending
         * the same definition twice would show it twice, because nothing checks for duplicates.
         */
        Category add(SettingDef def) {
            settings.add(def);
            return this;
        }
    }

    /**
     * Built during static initialisation, so every accessor sees the same complete list and it is
     * never rebuilt.
     */
    private static final List<Category> CATEGORIES = build();

    private SettingsRegistry() {
    }

    /** All categories, in hub display order. */
    public static List<Category> categories() {
        // Returns the shared list itself rather than a copy. The wrapper rejects adding or
        // removing categories, but each category is still reached by reference.
        return CATEGORIES;
    }

    /** The category with the given id, or {@code null}. */
    public static Category category(String id) {
        // Linear scan in display order, returning the first category whose id matches exactly
        // (case-sensitive). For example, "storage" is checked against language, wand, random-area
        // and worldguard before it matches as the fifth entry. A null id matches nothing, because
        // equals(null) is false.
        for (Category category : CATEGORIES) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        // Reached for any id that no category declares, so callers must handle null.
        return null;
    }

    /** Every setting across all categories, in display order. */
    public static List<SettingDef> all() {
        // A new list is made on every call, so each call concatenates the categories again. With
        // the current tree that gives 64 entries: language's 2, then wand's 3, and so on.
        List<SettingDef> all = new ArrayList<>();
        for (Category category : CATEGORIES) {
            all.addAll(category.settings);
        }
        // The flattened copy is unmodifiable too, but it still holds the same SettingDef objects
        // as the categories.
        return Collections.unmodifiableList(all);
    }

    /** Builds the full, ordered settings tree. */
    private static List<Category> build() {
        // Thirteen categories are appended in hub order. Within each one, the chain order of add()
        // calls sets the order in which that category's settings appear. Numeric settings give
        // their bounds and increment as trailing numbers, for example 1, 65535, 1 for the MySQL
        // port. Text settings can be marked as a material, as secret or as allowed to be empty,
        // and a choice lists its options in cycling order.
        List<Category> categories = new ArrayList<>();

        // 1. Language.
        categories.add(new Category("language", "BOOK")
                .add(SettingDef.languages("language.default", "Default language (console and fallback)"))
                .add(SettingDef.bool("language.per-player", "Use each player's client language")));

        // 2. Wand.
        categories.add(new Category("wand", "BLAZE_ROD")
                .add(SettingDef.bool("wand.enabled", "Enable the Spawn Wand"))
                .add(SettingDef.text("wand.material", "Item the wand is made of")
                        .material().icon("BLAZE_ROD"))
                .add(SettingDef.bool("wand.require-creative", "Wand only works in Creative mode")));

        // 3. Random area.
        categories.add(new Category("random-area", "COMPASS")
                .add(SettingDef.bool("random-area.enabled", "Spawn at a random spot of the wand area"))
                .add(SettingDef.integer("random-area.max-attempts", "Tries before using the fixed spawn", 1, 200, 1))
                .add(SettingDef.bool("random-area.avoid-liquids", "Skip spots with water or lava"))
                .add(SettingDef.integer("random-area.y-padding", "Extra blocks above/below the corners", 0, 64, 1)));

        // 4. WorldGuard.
        categories.add(new Category("worldguard", "GOLDEN_AXE", "GOLD_AXE")
                .add(SettingDef.bool("worldguard.enabled", "Enable /randomtp (WorldGuard 7+)"))
                .add(SettingDef.bool("worldguard.use-teleport-delay", "Use the /spawn countdown"))
                .add(SettingDef.integer("worldguard.max-attempts", "Tries to find a safe spot", 1, 200, 1))
                .add(SettingDef.bool("worldguard.avoid-liquids", "Skip spots with water or lava"))
                .add(SettingDef.integer("worldguard.randomtpall-batch-size", "Players moved per tick by /randomtpall",
                        1, 50, 1)));

        // 5. Storage.
        categories.add(new Category("storage", "CHEST")
                .add(SettingDef.choice("storage.type", "Where spawn locations are stored",
                        "YAML", "SQLITE", "MYSQL"))
                .add(SettingDef.text("storage.sqlite.file", "SQLite database file name"))
                .add(SettingDef.text("storage.mysql.host", "MySQL host"))
                .add(SettingDef.integer("storage.mysql.port", "MySQL port", 1, 65535, 1))
                .add(SettingDef.text("storage.mysql.database", "MySQL database name"))
                .add(SettingDef.text("storage.mysql.username", "MySQL user"))
                .add(SettingDef.text("storage.mysql.password", "MySQL password (hidden)").secret())
                .add(SettingDef.text("storage.mysql.table-prefix", "Prefix of the MySQL table name").allowEmpty())
                .add(SettingDef.bool("storage.mysql.use-ssl", "Use SSL for MySQL")));

        // 6. Per-world.
        categories.add(new Category("per-world", "GRASS_BLOCK", "GRASS")
                .add(SettingDef.bool("per-world.enabled", "Each world can have its own spawn"))
                .add(SettingDef.choice("per-world.fallback", "Worlds without their own spawn",
                        "GLOBAL", "DENY")));

        // 7. /back.
        categories.add(new Category("back", "ARROW")
                .add(SettingDef.bool("back.enabled", "Enable /back"))
                .add(SettingDef.bool("back.use-teleport-delay", "Use the /spawn countdown"))
                .add(SettingDef.bool("back.single-use", "Forget the spot after one /back"))
                .add(SettingDef.bool("back.clear-on-quit", "Forget the spot when leaving"))
                .add(SettingDef.integer("back.cooldown-seconds", "Wait between /back uses", 0, 3600, 5)));

        // 8. /lobby.
        categories.add(new Category("lobby", "NETHER_STAR")
                .add(SettingDef.bool("lobby.enabled", "Enable /lobby"))
                .add(SettingDef.choice("lobby.mode", "Proxy server, local point or spawn",
                        "SERVER", "LOCATION", "SPAWN"))
                .add(SettingDef.text("lobby.server-name", "Proxy server name (SERVER mode)"))
                .add(SettingDef.bool("lobby.use-teleport-delay", "Use the /spawn countdown")));

        // 9. Titles.
        categories.add(new Category("titles", "NAME_TAG")
                .add(SettingDef.choice("titles.mode", "How teleport messages are shown", "CHAT", "TITLE", "BOTH"))
                .add(SettingDef.integer("titles.fade-in-ticks", "Title fade-in time (ticks)", 0, 200, 1))
                .add(SettingDef.integer("titles.stay-ticks", "Title stay time (ticks)", 0, 1000, 5))
                .add(SettingDef.integer("titles.fade-out-ticks", "Title fade-out time (ticks)", 0, 200, 1)));

        // 10. Teleport.
        categories.add(new Category("teleport", "ENDER_PEARL")
                .add(SettingDef.integer("teleport.delay-seconds", "Countdown before /spawn (0 = instant)", 0, 60, 1))
                .add(SettingDef.bool("teleport.countdown-messages", "Show the countdown every second"))
                .add(SettingDef.bool("teleport.cancel-on-move", "Cancel if the player moves"))
                .add(SettingDef.bool("teleport.cancel-on-damage", "Cancel if the player is hurt"))
                .add(SettingDef.integer("teleport.cooldown-seconds", "Wait between /spawn uses", 0, 3600, 5))
                .add(SettingDef.text("teleport.sound", "Arrival sound (none to disable)").allowEmpty())
                .add(SettingDef.decimal("teleport.sound-volume", "Arrival sound volume", 0, 10, 0.1))
                .add(SettingDef.decimal("teleport.sound-pitch", "Arrival sound pitch", 0, 2, 0.1))
                .add(SettingDef.text("teleport.particles", "Arrival particle (none to disable)")
                        .allowEmpty())
                .add(SettingDef.integer("teleport.particle-count", "Particles shown on arrival", 0, 500, 5))
                .add(SettingDef.integer("teleport.no-fall-damage-seconds", "Fall protection after teleporting", 0, 30, 1)));

        // 11. Join.
        categories.add(new Category("join", "OAK_DOOR", "WOOD_DOOR")
                .add(SettingDef.bool("join.teleport-first-join", "New players start at the first spawn"))
                .add(SettingDef.bool("join.teleport-always", "Teleport to spawn on every join"))
                .add(SettingDef.bool("join.send-first-join-message", "Private welcome for new players"))
                .add(SettingDef.bool("join.send-first-join-broadcast", "Announce new players to everyone"))
                .add(SettingDef.bool("join.send-join-broadcast", "Announce every join to everyone"))
                .add(SettingDef.bool("join.hide-default-join-message", "Hide the vanilla yellow join line"))
                .add(SettingDef.bool("join.send-join-message", "Private message on every later join"))
                .add(SettingDef.bool("join.head-in-private-message.enabled", "Show the player's skin head (1.16+)"))
                .add(SettingDef.integer("join.head-in-private-message.size", "Skin head size in pixels", 4, 16, 1))
                .add(SettingDef.text("join.head-in-private-message.api-url", "Skin render API ({uuid}, {size})"))
                .add(SettingDef.integer("join.head-in-private-message.timeout-ms", "Skin download timeout (ms)",
                        500, 30000, 500)));

        // 12. Respawn.
        categories.add(new Category("respawn", "RED_BED", "BED")
                .add(SettingDef.bool("respawn.teleport-to-spawn", "Respawn at the spawn after dying"))
                .add(SettingDef.bool("respawn.respect-bed-spawn", "Keep bed/anchor respawn points")));

        // 13. Void / safe-spawn.
        categories.add(new Category("void", "BEDROCK")
                .add(SettingDef.bool("void.enabled", "Rescue players who fall into the void"))
                .add(SettingDef.integer("void.trigger-below", "Blocks below the world limit to trigger", 0, 64, 1)));

        // Wrapped so that the static list cannot gain or lose categories after the class has
        // initialised.
        return Collections.unmodifiableList(categories);
    }
}
