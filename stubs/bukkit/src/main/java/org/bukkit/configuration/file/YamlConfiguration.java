// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** The values in block style with a 2-space indent; empty text for an empty configuration. */
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        String dump = new Yaml(options).dump(toMap());
        return dump.equals("{}\n") ? "" : dump;
    }

    /** Reads YAML text; throws IllegalArgumentException when it is not valid YAML. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Object root;
        try {
            root = new Yaml().load(reader);
        } catch (RuntimeException e) {
            // This stub throws; Bukkit's loadConfiguration logs invalid YAML and returns an empty
            // configuration.
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                config.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return config;
    }

    /** Reads YAML text into this configuration; throws InvalidConfigurationException when it is not valid YAML. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        try {
            for (Map.Entry<String, Object> entry : loadConfiguration(new StringReader(contents)).toMap().entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    /** Reads a UTF-8 YAML file. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Bukkit logs an unreadable file and returns an empty configuration rather than
            // throwing.
            throw new IllegalArgumentException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }
}
