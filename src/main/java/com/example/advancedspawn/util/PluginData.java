package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists internal counters that must survive restarts, kept in a small
 * {@code data.yml} file separate from {@code config.yml}.
 */
public class PluginData {
    private static final String FILE_NAME = "data.yml";

    private final AdvancedSpawn plugin;
    private final File file;
    private int firstJoins;

    public PluginData(AdvancedSpawn plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        // Loaded eagerly so getFirstJoins() is valid as soon as the object exists.
        load();
    }

    /** Reads the current values from disk (missing file is not an error). */
    private void load() {
        if (!file.exists()) {
            firstJoins = 0;
            return;
        }
        InputStreamReader reader = null;
        try {
            // Read as UTF-8 to match the writes.
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
            // A missing or non-numeric value reads as 0, because getInt returns the default for
            // anything that is not a number.
            firstJoins = yaml.getInt("first-joins", 0);
        } catch (Throwable e) {
            // A corrupt data file resets the counter instead of failing.
            plugin.getLogger().warning("Could not read " + FILE_NAME + ": " + e.getMessage());
            firstJoins = 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Number of unique players that have joined for the very first time. */
    public int getFirstJoins() {
        return firstJoins;
    }

    /** Increments the unique-first-join counter and saves it immediately. */
    public int incrementFirstJoins() {
        // The in-memory count advances even if the save fails. That failure is only logged, and
        // the new value is still returned.
        firstJoins++;
        save();
        return firstJoins;
    }

    /** Writes the current values to disk. */
    private void save() {
        try {
            File folder = plugin.getDataFolder();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // A fresh configuration rewrites the whole file, so only first-joins is kept. Any
            // other key in data.yml is dropped on save.
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("first-joins", firstJoins);
            // Write the serialized string as UTF-8.
            OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                // The header is written on every save because the serialized fresh configuration
                // carries no comments.
                writer.write("# AdvancedSpawn - persistent counters\n"
                        + "# first-joins: unique players who joined for the first time.\n"
                        + "# Available in any message as {firstjoins}.\n");
                writer.write(yaml.saveToString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + FILE_NAME + ": " + e.getMessage());
        }
    }
}
