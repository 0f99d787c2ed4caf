package com.example.advancedspawn.storage;

import com.example.advancedspawn.AdvancedSpawn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps locations in spawns.yml in memory. Every change rewrites the whole file.
 */
public class YamlStorage implements SpawnStorage {

    private static final String WORLD_PREFIX = "world:";

    private static final String FILE_NAME = "spawns.yml";

    private final AdvancedSpawn plugin;
    private final File file;
    private YamlConfiguration data;

    public YamlStorage(AdvancedSpawn plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        this.data = load(plugin, file);
    }

    /**
     * Example: "world:world_nether" maps to "worldspawns.world_nether", while "spawn" stays
     * "spawn".
     */
    private static String toPath(String key) {
        return key.startsWith(WORLD_PREFIX)
                ? "worldspawns." + key.substring(WORLD_PREFIX.length())
                : key;
    }

    private static YamlConfiguration load(AdvancedSpawn plugin, File file) {
        // A missing or unreadable file yields an empty configuration; a read failure is logged
        // rather than thrown.
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Throwable e) {
            plugin.getLogger().severe("Could not read " + FILE_NAME + ": " + e.getMessage());
            return new YamlConfiguration();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void save() {
        try {
            File folder = plugin.getDataFolder();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                // The header lines are written ahead of the data on every save.
                writer.write("# AdvancedSpawn - stored locations\n"
                        + "# Managed by the plugin: use /setspawn, /setfirstspawn,\n"
                        + "# /setspawn world, /setlobby and /delspawn instead of\n"
                        + "# editing this file while the server is running.\n");
                writer.write(data.saveToString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + FILE_NAME + ": " + e.getMessage());
        }
    }

    @Override
    public Map<String, StoredLocation> loadAll() {
        Map<String, StoredLocation> out = new HashMap<String, StoredLocation>();
        // Only these five top-level keys and the children of worldspawns are loaded back.
        for (String key : new String[] {"spawn", "firstspawn", "lobby",
                "random-pos1", "random-pos2"}) {
            StoredLocation location = read(data, key);
            if (location != null) {
                out.put(key, location);
            }
        }
        ConfigurationSection worldSection = data.getConfigurationSection("worldspawns");
        if (worldSection != null) {
            for (String worldName : worldSection.getKeys(false)) {
                StoredLocation location = read(data, "worldspawns." + worldName);
                if (location != null) {
                    // World keys get the prefix again, so they round-trip with toPath.
                    out.put(WORLD_PREFIX + worldName, location);
                }
            }
        }
        return out;
    }

    private static StoredLocation read(YamlConfiguration configuration, String path) {
        String worldName = configuration.getString(path + ".world", "");
        // An entry with a missing or empty world is skipped. Missing numbers read as 0.
        if (worldName == null || worldName.isEmpty()) {
            return null;
        }
        return new StoredLocation(
                worldName,
                configuration.getDouble(path + ".x"),
                configuration.getDouble(path + ".y"),
                configuration.getDouble(path + ".z"),
                (float) configuration.getDouble(path + ".yaw"),
                (float) configuration.getDouble(path + ".pitch"));
    }

    @Override
    public void save(String key, StoredLocation location) {
        write(data, toPath(key), location);
        save();
    }

    private static void write(YamlConfiguration configuration, String path,
                              StoredLocation location) {
        configuration.set(path + ".world", location.world);
        configuration.set(path + ".x", location.x);
        configuration.set(path + ".y", location.y);
        configuration.set(path + ".z", location.z);
        // Yaw and pitch are stored as doubles and narrowed back to float in read.
        configuration.set(path + ".yaw", (double) location.yaw);
        configuration.set(path + ".pitch", (double) location.pitch);
    }

    @Override
    public void delete(String key) {
        data.set(toPath(key), null);
        save();
    }

    @Override
    public boolean supportsAsync() {
        // Methods change shared data and write the file without synchronization.
        return false;
    }

    @Override
    public void close() {
    }

    public static void migrateFromConfig(AdvancedSpawn plugin) {
        try {
            FileConfiguration config = plugin.getConfig();

            boolean hasSpawn = config.isSet("spawn.world")
                    && !"".equals(config.getString("spawn.world", ""));
            boolean hasFirst = config.isSet("firstspawn.world")
                    && !"".equals(config.getString("firstspawn.world", ""));
            ConfigurationSection worldSection = config.getConfigurationSection("worldspawns");
            boolean hasWorlds = worldSection != null
                    && !worldSection.getKeys(false).isEmpty();
            // Presence of a section is enough here, even if its world value is empty.
            boolean hasConfigData = config.isSet("spawn") || config.isSet("firstspawn")
                    || config.isSet("worldspawns");
            if (!hasConfigData) {
                return;
            }

            File folder = plugin.getDataFolder();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File yamlFile = new File(folder, FILE_NAME);
            YamlConfiguration data = load(plugin, yamlFile);
            int moved = 0;

            // Entries already in spawns.yml are never overwritten by config.yml.
            if (hasSpawn && !data.isSet("spawn.world")) {
                copy(config, "spawn", data, "spawn");
                moved++;
            }
            if (hasFirst && !data.isSet("firstspawn.world")) {
                copy(config, "firstspawn", data, "firstspawn");
                moved++;
            }
            if (hasWorlds) {
                for (String worldName : worldSection.getKeys(false)) {
                    if (!data.isSet("worldspawns." + worldName + ".world")) {
                        copy(config, "worldspawns." + worldName,
                                data, "worldspawns." + worldName);
                        moved++;
                    }
                }
            }

            // Nothing is written when every entry already existed; config.yml is still cleared
            // below.
            if (moved > 0) {
                OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(yamlFile), StandardCharsets.UTF_8);
                try {
                    writer.write("# AdvancedSpawn - stored locations\n");
                    writer.write(data.saveToString());
                } finally {
                    writer.close();
                }
                plugin.getLogger().info("Moved " + moved + " location(s) from config.yml to "
                        + FILE_NAME + ".");
            }

            // Cleared only once spawns.yml holds them: a failed write above leaves config.yml as it was.
            config.set("spawn", null);
            config.set("firstspawn", null);
            config.set("worldspawns", null);
            plugin.saveConfig();

            // Reloaded so the in-memory config matches the file just saved.
            plugin.reloadConfig();
        } catch (Throwable e) {
            plugin.getLogger().warning("Could not move locations to " + FILE_NAME + ": "
                    + e.getMessage());
        }
    }

    private static void copy(FileConfiguration source, String sourcePath,
                             YamlConfiguration target, String targetPath) {
        // A missing world copies as "", which read later treats as no location. Missing numbers
        // copy as 0.
        target.set(targetPath + ".world", source.getString(sourcePath + ".world", ""));
        target.set(targetPath + ".x", source.getDouble(sourcePath + ".x"));
        target.set(targetPath + ".y", source.getDouble(sourcePath + ".y"));
        target.set(targetPath + ".z", source.getDouble(sourcePath + ".z"));
        target.set(targetPath + ".yaw", source.getDouble(sourcePath + ".yaw"));
        target.set(targetPath + ".pitch", source.getDouble(sourcePath + ".pitch"));
    }
}
