package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Resolves all player-facing messages from the {@code lang} folder, one YAML
 * file per language code (for example {@code en.yml}, {@code es.yml},
 * {@code fr.yml}). This replaces the old {@code messages} section of
 * {@code config.yml}: all message text, plus the {@code prefix},
 * {@code first-join-message} and {@code first-join-broadcast} keys, now live in
 * the language files.
 *
 * <p>Which file a player sees depends on their Minecraft client language when
 * per-player language is enabled. The file is chosen as follows:
 * <ol>
 *   <li>the player's locale (for example {@code es_es} then {@code es}),</li>
 *   <li>the configured {@code language.default} file,</li>
 *   <li>{@code en}.</li>
 * </ol>
 * Console always receives the configured default file. Translations can be
 * partial: any key missing from a file is filled in from the default language,
 * then English, so a half-finished translation never shows raw keys.
 */
public class LanguageManager {
    /** Languages shipped inside the jar and copied into the lang folder. */
    private static final String[] BUNDLED = {"en", "es", "ru", "fr"};

    private final AdvancedSpawn plugin;
    private final Map<String, YamlConfiguration> languages = new HashMap<String, YamlConfiguration>();

    /** Bundled English straight from the jar; the final fallback so every key resolves. */
    private YamlConfiguration bundledEn;

    private String defaultCode = "en";
    private boolean perPlayer = true;

    public LanguageManager(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** (Re)loads all language files. */
    public void load() {
        // Clearing first means a file removed from the folder stops resolving after a reload.
        languages.clear();

        File dir = new File(plugin.getDataFolder(), "lang");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Install the bundled files the first time, and add any message keys a
        // newer plugin version introduced to the files that already exist
        // (see LangFiles).
        for (String code : BUNDLED) {
            File file = new File(dir, code + ".yml");
            // Existing files are only merged, never overwritten, so edits the server owner made to
            // bundled languages are kept.
            if (!file.exists()) {
                copyResource("lang/" + code + ".yml", file);
            } else {
                mergeNewMessages(code, file);
            }
        }

        // Read from the jar rather than the folder, so every key still resolves if lang/en.yml is
        // deleted, broken or partial.
        bundledEn = loadBundled("en");

        // Load every language file present in the folder (covers the bundled ones
        // and any the server owner added or translated).
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!name.toLowerCase(Locale.ROOT).endsWith(".yml")) {
                    continue;
                }
                // Codes are lowercased, so "ES.yml" loads as "es". Two files differing only by
                // case map to one code, and the one listed later replaces the earlier.
                String code = name.substring(0, name.length() - ".yml".length()).toLowerCase(Locale.ROOT);
                YamlConfiguration yaml = loadUtf8(file);
                if (yaml != null) {
                    languages.put(code, yaml);
                }
            }
        }

        String configured = plugin.getConfig().getString("language.default", "en");
        // Trimmed and lowercased to match the lowercased codes used as map keys.
        defaultCode = (configured == null ? "en" : configured).trim().toLowerCase(Locale.ROOT);
        perPlayer = plugin.getConfig().getBoolean("language.per-player", true);

        // Falls back to "en" even when no en.yml loaded. get() then resolves through bundledEn.
        if (!languages.containsKey(defaultCode)) {
            plugin.getLogger().warning("Language '" + defaultCode + "' not found in the lang folder; falling back to 'en'.");
            defaultCode = "en";
        }

        plugin.getLogger().info("Loaded " + languages.size() + " language file(s); default: " + defaultCode
                + (perPlayer ? " (per-player client language enabled)" : ""));
    }

    /** Loads a language file reading it as UTF-8 explicitly. */
    private YamlConfiguration loadUtf8(File file) {
        InputStreamReader reader = null;
        try {
            // An explicit UTF-8 reader makes non-ASCII translations load the same regardless of
            // the platform default charset.
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Throwable e) {
            plugin.getLogger().warning("Could not load language file " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) { }
            }
        }
    }

    private void copyResource(String resourcePath, File target) {
        InputStream in = plugin.getResource(resourcePath);
        // A code with no bundled resource writes nothing. The caller sees the target still absent.
        if (in == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write " + target.getName() + ": " + e.getMessage());
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
    }

    /** Reads one of the bundled files straight from the jar. */
    private YamlConfiguration loadBundled(String code) {
        // Returns null when the jar lacks the file; rawLines treats a null configuration as "key
        // absent".
        InputStream in = plugin.getResource("lang/" + code + ".yml");
        if (in == null) {
            return null;
        }
        try {
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Throwable e) {
            return null;
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
    }

    /** Reads a stream fully into a UTF-8 string; the stream is closed. */
    private static String readStream(InputStream in) throws IOException {
        // Passing a null stream through lets a missing jar resource surface as bundledText ==
        // null.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Adds to the existing language file every message key the bundled file of
     * the same language has that the existing file lacks (see
     * {@link LangFiles#merge}). Keys the file already has are never touched.
     */
    private void mergeNewMessages(String code, File file) {
        try {
            String bundledText = readStream(plugin.getResource("lang/" + code + ".yml"));
            if (bundledText == null) {
                return;
            }
            String existingText = readStream(new FileInputStream(file));

            LangFiles.Merge merge = LangFiles.merge(existingText, bundledText);
            // No write when nothing is missing, so an up-to-date file is left byte-for-byte as it
            // is.
            if (merge.added.isEmpty()) {
                return;
            }

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                out.write(merge.text);
            } finally {
                out.close();
            }
            plugin.getLogger().info("lang/" + code + ".yml: added " + merge.added.size()
                    + " message(s) introduced by this plugin version.");
        } catch (Throwable e) {
            plugin.getLogger().warning("Could not update lang/" + code + ".yml: " + e.getMessage());
        }
    }

    // ---- resolution ----------------------------------------------------------

    /** Language code used for the given sender: the player's locale, or the default for console/missing. */
    public String codeFor(CommandSender sender) {
        if (perPlayer && sender instanceof Player) {
            String locale = Compat.getLocale((Player) sender);
            if (locale != null && !locale.isEmpty()) {
                // Normalises both "es_ES" and "es-es" to "es_es". An exact match wins before the
                // base "es".
                String code = locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
                if (languages.containsKey(code)) {
                    return code;
                }
                int underscore = code.indexOf('_');
                // A leading underscore (index 0) keeps the whole code as the base.
                String base = underscore > 0 ? code.substring(0, underscore) : code;
                if (languages.containsKey(base)) {
                    return base;
                }
            }
        }
        return defaultCode;
    }

    /**
     * Returns the message for {@code key} in the sender's language. Lists are
     * joined with newlines. Unresolved keys fall back to the default language,
     * then English, then the bundled English; otherwise {@code null}.
     */
    public String get(CommandSender sender, String key) {
        // An empty YAML list counts as resolved here and yields "". Msg then sends nothing,
        // whereas getList keeps falling back on an empty list.
        List<String> lines = rawLines(codeFor(sender), key);
        if (lines == null) {
            lines = rawLines(defaultCode, key);
        }
        if (lines == null) {
            // The folder's en.yml is tried before the jar copy so owner edits to English take
            // effect.
            lines = rawLines("en", key);
        }
        if (lines == null) {
            lines = rawLines(bundledEn, key);
        }
        if (lines == null) {
            return null;
        }
        // Join the lines with newlines so callers can treat a multi-line
        // message uniformly.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                joined.append("\n");
            }
            joined.append(lines.get(i));
        }
        return joined.toString();
    }

    /** Returns the lines for {@code key} in the sender's language, for sending a block. */
    public List<String> getList(CommandSender sender, String key) {
        List<String> lines = rawLines(codeFor(sender), key);
        if (lines == null || lines.isEmpty()) {
            lines = rawLines(defaultCode, key);
        }
        if (lines == null || lines.isEmpty()) {
            lines = rawLines("en", key);
        }
        if (lines == null || lines.isEmpty()) {
            lines = rawLines(bundledEn, key);
        }
        // Never null, so callers can iterate the result directly.
        return lines == null ? new ArrayList<String>() : lines;
    }

    /** Raw (uncolored) lines for {@code code}/{@code key}, or null when absent. */
    private List<String> rawLines(String code, String key) {
        return rawLines(languages.get(code), key);
    }

    private List<String> rawLines(YamlConfiguration yaml, String key) {
        if (yaml == null || !yaml.isSet(key)) {
            return null;
        }
        Object value = yaml.get(key);
        if (value instanceof List) {
            List<?> raw = (List<?>) value;
            List<String> out = new ArrayList<String>();
            for (Object o : raw) {
                // Null list items become empty lines; sendList skips them.
                out.add(o == null ? "" : o.toString());
            }
            return out;
        }
        String text = yaml.getString(key, null);
        if (text == null) {
            return null;
        }
        // Split on real newlines (YAML double-quoted strings already turn \n into a newline).
        List<String> out = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The piece after the last newline is always added. "a\n" gives ["a", ""] and "" gives
        // [""].
        out.add(text.substring(start));
        return out;
    }

    /** The prefix for the given sender's language (empty string if unset). */
    public String prefix(CommandSender sender) {
        String value = get(sender, "prefix");
        return value == null ? "" : value;
    }

    /** Sorted list of language codes currently loaded. */
    public List<String> codes() {
        ArrayList<String> list = new ArrayList<String>(languages.keySet());
        Collections.sort(list);
        return list;
    }

    /**
     * Moves messages out of {@code config.yml} (where a previous version kept
     * them under {@code messages}, plus {@code prefix},
     * {@code join.first-join-message} and {@code join.first-join-broadcast})
     * into the language file for the configured default. Any value set in
     * {@code config.yml} wins over the language file. Runs once: after
     * migration the keys no longer exist in {@code config.yml}.
     */
    public void migrateLegacyMessages() {
        try {
            FileConfiguration config = plugin.getConfig();
            ConfigurationSection old = config.getConfigurationSection("messages");
            boolean hasPrefix = config.isSet("prefix");
            boolean hasFirstMessage = config.isSet("join.first-join-message");
            boolean hasFirstBroadcast = config.isSet("join.first-join-broadcast");

            // Nothing left to move, so no file is touched. This is what makes later calls no-ops.
            if (old == null && !hasPrefix && !hasFirstMessage && !hasFirstBroadcast) {
                return;
            }

            String configured = config.getString("language.default", "en");
            // Unlike load(), this code is not checked against loaded languages. The values go to
            // lang/<code>.yml whatever the code is.
            String code = ((configured == null ? "en" : configured).trim().toLowerCase(Locale.ROOT));

            File dir = new File(plugin.getDataFolder(), "lang");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, code + ".yml");
            if (!file.exists()) {
                // Seeding from the bundled file first layers the migrated values over the full
                // message set, not into a near-empty file.
                copyResource("lang/" + code + ".yml", file);
            }
            // When the jar has no file for this code, English is used as the starting content.
            if (!file.exists()) {
                copyResource("lang/en.yml", file);
            }

            YamlConfiguration lang = loadUtf8(file);
            if (lang == null) {
                // An unreadable file starts empty, and saving then rewrites it with only the
                // migrated keys.
                lang = new YamlConfiguration();
            }

            int migrated = 0;

            if (old != null) {
                // Only leaf values transfer as-is (including their line breaks);
                // section nodes are recreated by the dotted keys they contain.
                for (String key : old.getKeys(true)) {
                    Object value = old.get(key);
                    if (value instanceof ConfigurationSection) {
                        continue;
                    }
                    lang.set(key, value);
                    migrated++;
                }
                config.set("messages", null);
            }

            if (hasPrefix) {
                lang.set("prefix", config.get("prefix"));
                config.set("prefix", null);
                migrated++;
            }
            if (hasFirstMessage) {
                lang.set("first-join-message", config.get("join.first-join-message"));
                config.set("join.first-join-message", null);
                migrated++;
            }
            if (hasFirstBroadcast) {
                lang.set("first-join-broadcast", config.get("join.first-join-broadcast"));
                config.set("join.first-join-broadcast", null);
                migrated++;
            }

            // The language file is written before config.yml. If that write throws, config.yml on
            // disk still holds the old keys and migration runs again next start.
            saveUtf8(lang, file);
            plugin.saveConfig();
            plugin.reloadConfig();

            plugin.getLogger().info("Migrated " + migrated + " message(s) from config.yml to lang/" + code
                    + ".yml. Messages now live in the lang folder.");
        } catch (Throwable e) {
            plugin.getLogger().warning("Could not migrate messages to the lang folder: " + e.getMessage());
        }
    }

    /** Saves a YAML file as UTF-8. */
    private void saveUtf8(YamlConfiguration yaml, File target) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8);
        try {
            out.write(yaml.saveToString());
        } finally {
            out.close();
        }
    }
}
