package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps config.yml in sync with the version bundled in the jar without losing
 * what the admin already configured.
 *
 * How it works: the bundled config.yml is the template (with all its comments).
 * For every option it keeps YOUR saved value instead of the default's, and it
 * also preserves the options YOU added yourself that the template does not know
 * about. So a new option arrives with its comment and default, while everything
 * you changed stays as you left it.
 *
 * Options the template does not have are written back inside their template
 * section, or appended at the end when the template has no such top-level key.
 *
 * The file is rewritten whenever its content differs from the result.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * Bring config.yml up to date for the running version, logging what changed.
     *
     * @return true when the file is already in sync or was updated, false when
     *         something unexpected prevented the update (the old file is kept).
     */
    public static boolean update(AdvancedSpawn plugin) {
        return update(plugin, false);
    }

    /**
     * quiet only suppresses the info messages; failures are still logged as warnings.
     */
    public static boolean update(AdvancedSpawn plugin, boolean quiet) {
        try {
            final String templateText = readAll(plugin.getResource("config.yml"));
            if (templateText == null || templateText.isEmpty()) {
                return false;
            }

            final FileConfiguration old = plugin.getConfig();
            final File target = new File(plugin.getDataFolder(), "config.yml");
            // current is null when there is no file yet; the result is then always written.
            final String current = target.exists() ? readAll(new FileInputStream(target)) : null;
            if (current != null) {
                // A file with a syntax error was read as empty: it throws here and is kept as it is.
                new YamlConfiguration().loadFromString(current);
            }

            final StringBuilder out = new StringBuilder();
            final List<String> pending = new ArrayList<>();
            final List<Integer> indents = new ArrayList<>();
            final List<String> keys = new ArrayList<>();
            final Set<String> handled = new HashSet<>();
            String lastTopKey = null;
            int added = 0;

            // Limit -1 keeps trailing empty strings, so the template's trailing blank lines reach
            // pending and are trimmed after the loop.
            final String[] lines = templateText.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                final String line = lines[i];
                final String trimmed = line.trim();

                // Comments and blank lines stay attached to the key below them.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    pending.add(line);
                    continue;
                }

                // Only plain keys made of letters, digits, '_' and '-' match. Quoted keys, list
                // items and continuation lines are copied as they are.
                final Matcher m = KEY_LINE.matcher(line);
                if (!m.matches()) {
                    // Lines that are not simple "key: value" are copied as they are.
                    flushBuffer(out, pending);
                    out.append(line).append('\n');
                    continue;
                }

                final int indent = m.group(1).length();
                final String key = m.group(2);
                final String rest = m.group(3).trim();

                // Closes every open section at this indent or deeper. Nested sections get their
                // extras now, while the top-level section waits for the next indent-0 key.
                while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                    if (keys.size() > 1) {
                        // Leaving a subsection restores the options you added inside it.
                        appendSectionExtras(out, old, String.join(".", keys), handled);
                    }
                    indents.remove(indents.size() - 1);
                    keys.remove(keys.size() - 1);
                }

                if (indent == 0) {
                    // Leaving a section restores the options you added inside it.
                    if (lastTopKey != null) {
                        appendSectionExtras(out, old, lastTopKey, handled);
                    }
                    lastTopKey = null;
                }

                flushBuffer(out, pending);
                // Example: keys [join, head-in-private-message] plus "size" give
                // "join.head-in-private-message.size". Recording it in handled keeps it from being
                // re-added as an extra.
                final String path = buildPath(keys, key);
                handled.add(path);

                if (rest.isEmpty()) {
                    // An empty value is a list when the next template line starts with "- ", or
                    // when the saved value is a list.
                    final boolean followedByList = i + 1 < lines.length
                            && lines[i + 1].trim().startsWith("- ");
                    final boolean oldList = old.isSet(path) && old.get(path) instanceof List;

                    if (followedByList || oldList) {
                        // A list: the saved items replace the template ones.
                        out.append(line).append('\n');
                        if (oldList) {
                            // Items are written two spaces deeper than their key.
                            final String itemIndent = spaces(indent + 2);
                            for (Object item : (List<?>) old.get(path)) {
                                out.append(itemIndent).append("- ").append(serialize(item)).append('\n');
                            }
                        }
                        // added counts only options absent from the saved config.
                        if (!old.isSet(path)) {
                            added++;
                        }
                        int j = i + 1;
                        while (j < lines.length && lines[j].trim().startsWith("- ")) {
                            if (!oldList) {
                                out.append(lines[j]).append('\n');
                            }
                            j++;
                        }
                        // Set to the last list line so the loop's i++ lands on the first line
                        // after the list.
                        i = j - 1;
                        continue;
                    }

                    // A section: descend into it, its keys decide what is kept.
                    out.append(line).append('\n');
                    indents.add(indent);
                    keys.add(key);
                    if (indent == 0) {
                        lastTopKey = key;
                    }
                } else {
                    // A scalar: keep the saved value unless the option is new.
                    final boolean keepSaved = old.isSet(path)
                            && !(old.get(path) instanceof ConfigurationSection);
                    if (keepSaved) {
                        // The template line is rebuilt with its indent, so any inline comment on
                        // it is not carried over.
                        out.append(m.group(1)).append(key).append(": ")
                                .append(serialize(old.get(path))).append('\n');
                    } else {
                        out.append(line).append('\n');
                        if (!old.isSet(path)) {
                            added++;
                        }
                    }
                }
            }

            // At end of input, still-open nested sections get their extras deepest first, then the
            // last top-level section.
            for (int depth = keys.size(); depth > 1; depth--) {
                appendSectionExtras(out, old, String.join(".", keys.subList(0, depth)), handled);
            }
            if (lastTopKey != null) {
                appendSectionExtras(out, old, lastTopKey, handled);
            }
            // Trailing comments are kept, trailing blank lines dropped.
            while (!pending.isEmpty() && pending.get(pending.size() - 1).trim().isEmpty()) {
                pending.remove(pending.size() - 1);
            }
            flushBuffer(out, pending);

            // Options you added under top-level keys the template does not know are appended.
            final YamlConfiguration extras = new YamlConfiguration();
            boolean any = false;
            // Only leaf values are considered. Top-level keys the template wrote have had their
            // extras handled inside their section.
            for (String path : old.getKeys(true)) {
                final Object value = old.get(path);
                if (value instanceof ConfigurationSection) {
                    continue;
                }
                final int separator = path.indexOf('.');
                final String topKey = separator < 0 ? path : path.substring(0, separator);
                if (!handled.contains(topKey)) {
                    extras.set(path, value);
                    any = true;
                }
            }
            if (any) {
                out.append('\n').append("# Values kept from your previous configuration\n")
                        .append(extras.saveToString());
            }

            final String updated = out.toString();

            // CRLF is compared as LF, so line endings alone never trigger a rewrite.
            if (current != null && current.replace("\r\n", "\n").equals(updated)) {
                // Already identical to the result.
                return true;
            }

            writeSafely(target, updated);
            // Reloaded so getConfig reflects the file just written.
            plugin.reloadConfig();
            if (!quiet) {
                if (added > 0) {
                    plugin.getLogger().info("config.yml updated automatically: " + added
                            + " new option(s) added; your values were kept.");
                } else {
                    plugin.getLogger().info("config.yml refreshed with the latest structure and comments; your values were kept.");
                }
            }
            return true;
        } catch (Throwable t) {
            // Failures before writeSafely, including the syntax check, leave config.yml unchanged.
            plugin.getLogger().warning("Could not update config.yml automatically: " + t.getMessage());
            return false;
        }
    }

    /**
     * Groups: indent, key, and everything after the colon. The last group is empty for sections
     * and lists.
     */
    private static final Pattern KEY_LINE = Pattern.compile("^(\\s*)([A-Za-z0-9_-]+):\\s*(.*)$");

    /** Writes the buffered comments/blank lines before the key they belong to. */
    private static void flushBuffer(StringBuilder out, List<String> pending) {
        for (String line : pending) {
            out.append(line).append('\n');
        }
        pending.clear();
    }

    /** Dotted path of the keys currently in scope plus the new key. */
    private static String buildPath(List<String> keys, String key) {
        final StringBuilder path = new StringBuilder();
        for (String k : keys) {
            path.append(k).append('.');
        }
        return path.append(key).toString();
    }

    /** Writes a value as YAML text; strings are double-quoted and escaped. */
    private static String serialize(Object value) {
        // Example: a"b\ becomes "a\"b\\". CR is dropped and LF becomes \n, so the value stays on
        // one line.
        if (value instanceof String) {
            final String escaped = ((String) value)
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\r", "")
                    .replace("\n", "\\n");
            return "\"" + escaped + "\"";
        }
        // Flow style with unlimited width keeps the value on one line after "key: " or "- ".
        if (value instanceof Map || value instanceof List) {
            // Maps and lists (list items) are written as YAML in flow style: {a: 1} and [x, y].
            final DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
            options.setWidth(Integer.MAX_VALUE);
            return new Yaml(options).dump(value).trim();
        }
        // Numbers and booleans as written by toString; null becomes "null".
        return String.valueOf(value);
    }

    private static String spaces(int count) {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(' ');
        }
        return b.toString();
    }

    /**
     * Adds, inside the template section just written, the saved options under
     * that section that the template did not write, and marks them handled.
     */
    private static void appendSectionExtras(StringBuilder out, FileConfiguration old,
                                            String section, Set<String> handled) {
        final YamlConfiguration extras = new YamlConfiguration();
        boolean any = false;
        final String prefix = section + ".";
        for (String path : old.getKeys(true)) {
            if (!path.startsWith(prefix)) {
                continue;
            }
            final Object value = old.get(path);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            // Paths the template wrote, or an inner section already appended, are skipped. Marking
            // new ones handled stops an enclosing section from repeating them.
            if (handled.contains(path)) {
                continue;
            }
            extras.set(path.substring(prefix.length()), value);
            handled.add(path);
            any = true;
        }
        if (!any) {
            return;
        }
        // Two spaces per path level, e.g. "join.head-in-private-message" gives 4. This matches a
        // template indented by two.
        final String indent = spaces(2 * section.split("\\.").length);
        for (String line : extras.saveToString().split("\n")) {
            if (!line.trim().isEmpty()) {
                out.append(indent).append(line).append('\n');
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void writeSafely(File target, String content) throws IOException {
        // Writes config.yml.tmp first and then renames it, so a failed write leaves the old file
        // in place.
        final File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
        if (!temp.renameTo(target)) {
            // Rename may fail while the target exists; delete it and retry, else write directly.
            target.delete();
            if (!temp.renameTo(target)) {
                final OutputStreamWriter direct = new OutputStreamWriter(
                        new FileOutputStream(target), StandardCharsets.UTF_8);
                try {
                    direct.write(content);
                } finally {
                    direct.close();
                }
                // Clears the leftover temp file once the direct write has succeeded.
                temp.delete();
            }
        }
    }
}
