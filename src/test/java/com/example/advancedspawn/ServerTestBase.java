package com.example.advancedspawn;

import java.io.File;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.craftbukkit.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in server in a temporary folder with the plugin as built, driven by console verbs. */
public abstract class ServerTestBase {

    @TempDir
    protected File dir;
    protected Server server;
    protected Console console;
    protected AdvancedSpawn plugin;

    /** Starts the server with the plugin, and the WorldGuard stand-in when asked. */
    protected void start(boolean worldGuard) throws Exception {
        server = new Server(dir, null);
        // target/classes must already hold the built plugin.
        server.load(new File("target/classes"));
        if (worldGuard) {
            // The class is only used to find the jar or folder WorldGuard was loaded from, which
            // is then loaded as a plugin; this throws ClassNotFoundException if it is not on the
            // test classpath.
            Class<?> wg = Class.forName("com.sk89q.worldguard.WorldGuard");
            server.load(new File(wg.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        server.start();
        console = new Console(server);
        plugin = (AdvancedSpawn) server.getPluginManager().getPlugin("AdvancedSpawn");
    }

    /** Stops and starts the server again on the same folder. */
    protected void restart(boolean worldGuard) throws Exception {
        // The folder is the same TempDir, so config and spawn files written before the restart are
        // read again.
        server.stop();
        start(worldGuard);
    }

    @AfterEach
    void stopServer() {
        // server is null when a test failed before start.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines and returns their output, one line each. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            List<String> produced = console.run(line);
            for (String l : produced) {
                out.append(l).append('\n');
            }
        }
        return out.toString();
    }

    /** Sets a config value and applies it as the settings menu does. */
    protected void set(String key, Object value) {
        plugin.getConfig().set(key, value);
        // The key tells applyConfigChanges which setting changed.
        plugin.applyConfigChanges(key);
    }
}
