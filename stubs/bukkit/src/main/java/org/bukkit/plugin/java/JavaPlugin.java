// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base class of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server right after it creates the plugin. */
    public final void init(final Server server, final String name, URLClassLoader loader) {
        this.server = server;
        this.name = name;
        this.loader = loader;
        this.dataFolder = new File(server.getFolder(), "plugins/" + name);
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                if (isLoggable(record.getLevel())) {
                    String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                    server.print(name, level + record.getMessage());
                }
            }
        };
        logger.setLevel(Level.INFO);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String command) {
        // Unlike Bukkit, which returns a command only when this plugin owns it and otherwise null,
        // this stub returns whatever the server has under that name.
        return server.getCommand(command);
    }

    /** A file of the plugin's own jar (or classes folder), or null. */
    public InputStream getResource(String path) {
        URL url = loader.findResource(path);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            // Bukkit also sets the jar's config.yml as this configuration's defaults; this stub
            // loads only the file.
            config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        } catch (RuntimeException e) {
            logger.severe("Cannot load config.yml: " + e.getMessage());
            config = new YamlConfiguration();
        }
    }

    public void saveConfig() {
        dataFolder.mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dataFolder, "config.yml")),
                StandardCharsets.UTF_8)) {
            out.write(getConfig().saveToString());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getResource("config.yml")) {
            // With no config.yml resource, Bukkit throws IllegalArgumentException; this stub
            // writes nothing and returns quietly.
            if (in != null) {
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
