/*
 * Wires the plugin together when the server enables it. It runs the message and spawn migrations
 * and the config update before anything else reads the config, then builds the shared helpers,
 * picks a spawn storage backend and binds every command executor and event listener. Other classes
 * reach those shared helpers through the accessors here. applyConfigChanges and setupStorage let
 * later config edits take effect without a restart. onDisable closes the GUI, calls cancelAll on
 * the spawn manager and closes the storage.
 */
package com.example.advancedspawn;

import com.example.advancedspawn.commands.AdminCommand;
import com.example.advancedspawn.commands.BackCommand;
import com.example.advancedspawn.commands.DelSpawnCommand;
import com.example.advancedspawn.commands.FirstSpawnCommand;
import com.example.advancedspawn.commands.LobbyCommand;
import com.example.advancedspawn.commands.RandomTpAllCommand;
import com.example.advancedspawn.commands.RandomTpCommand;
import com.example.advancedspawn.commands.SetLobbyCommand;
import com.example.advancedspawn.commands.SetSpawnCommand;
import com.example.advancedspawn.commands.SpawnCommand;
import com.example.advancedspawn.commands.SpawnConfigCommand;
import com.example.advancedspawn.commands.SpawnWandCommand;
import com.example.advancedspawn.gui.ChatPromptListener;
import com.example.advancedspawn.gui.ConfigGui;
import com.example.advancedspawn.listeners.PlayerListener;
import com.example.advancedspawn.listeners.WandListener;
import com.example.advancedspawn.storage.SpawnStorage;
import com.example.advancedspawn.storage.SqlStorage;
import com.example.advancedspawn.storage.YamlStorage;
import com.example.advancedspawn.util.ConfigUpdater;
import com.example.advancedspawn.util.LanguageManager;
import com.example.advancedspawn.util.Msg;
import com.example.advancedspawn.util.PluginData;
import com.example.advancedspawn.util.WorldGuardHook;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds one instance of each shared helper for the life of the plugin; the accessors return these
 * same objects rather than creating new ones.
 */
public final class AdvancedSpawn extends JavaPlugin {

    private Settings settings;
    private LanguageManager lang;
    private PluginData data;
    private WorldGuardHook worldGuard;
    private ConfigGui gui;
    private Msg msg;
    private SpawnManager spawnManager;
    private SpawnStorage storage;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        lang = new LanguageManager(this);
        // The legacy-message migration and YamlStorage.migrateFromConfig run before
        // ConfigUpdater.update, and lang.load runs only after the update, so the language loads
        // from the config as left by those steps.
        lang.migrateLegacyMessages();
        YamlStorage.migrateFromConfig(this);
        ConfigUpdater.update(this);
        lang.load();
        data = new PluginData(this);
        // Settings is built after the migrations and the update, so its cached fields reflect the
        // updated config.
        settings = new Settings(this);
        worldGuard = new WorldGuardHook(this);
        gui = new ConfigGui(this);
        msg = new Msg(this);
        spawnManager = new SpawnManager(this);
        // setupStorage calls spawnManager.setStorage, so it must run after spawnManager is
        // assigned on the line above or it fails with a NullPointerException.
        setupStorage();

        SpawnCommand spawnCommand = new SpawnCommand(this);
        // Bukkit's getCommand returns null for a name not declared in plugin.yml, so each name
        // bound here must be declared there or enabling fails.
        getCommand("spawn").setExecutor(spawnCommand);
        getCommand("spawn").setTabCompleter(spawnCommand);
        // setspawn and setfirstspawn share the SetSpawnCommand class; the boolean picks the
        // first-spawn variant, and only the setspawn instance is also used as a tab completer.
        SetSpawnCommand setSpawnCommand = new SetSpawnCommand(this, false);
        getCommand("setspawn").setExecutor(setSpawnCommand);
        getCommand("setspawn").setTabCompleter(setSpawnCommand);
        getCommand("setfirstspawn").setExecutor(new SetSpawnCommand(this, true));
        getCommand("firstspawn").setExecutor(new FirstSpawnCommand(this));
        getCommand("lobby").setExecutor(new LobbyCommand(this));
        getCommand("back").setExecutor(new BackCommand(this));
        getCommand("setlobby").setExecutor(new SetLobbyCommand(this));
        RandomTpCommand randomTpCommand = new RandomTpCommand(this);
        getCommand("randomtp").setExecutor(randomTpCommand);
        getCommand("randomtp").setTabCompleter(randomTpCommand);
        RandomTpAllCommand randomTpAllCommand = new RandomTpAllCommand(this);
        getCommand("randomtpall").setExecutor(randomTpAllCommand);
        getCommand("randomtpall").setTabCompleter(randomTpAllCommand);
        SpawnConfigCommand spawnConfigCommand = new SpawnConfigCommand(this);
        getCommand("spawnconfig").setExecutor(spawnConfigCommand);
        getCommand("spawnconfig").setTabCompleter(spawnConfigCommand);
        SpawnWandCommand spawnWandCommand = new SpawnWandCommand(this);
        getCommand("spawnwand").setExecutor(spawnWandCommand);
        getCommand("spawnwand").setTabCompleter(spawnWandCommand);
        DelSpawnCommand delSpawnCommand = new DelSpawnCommand(this);
        getCommand("delspawn").setExecutor(delSpawnCommand);
        getCommand("delspawn").setTabCompleter(delSpawnCommand);
        AdminCommand adminCommand = new AdminCommand(this);
        getCommand("advancedspawn").setExecutor(adminCommand);
        getCommand("advancedspawn").setTabCompleter(adminCommand);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new WandListener(this), this);
        // The same ConfigGui instance that gui() returns is registered as a listener, so its event
        // handlers and its callers share one state.
        getServer().getPluginManager().registerEvents(gui, this);
        // Catching Throwable rather than Exception also covers linkage errors such as
        // NoClassDefFoundError, so a server that lacks what ChatPromptListener needs still
        // finishes enabling without chat input.
        try {
            getServer().getPluginManager().registerEvents(new ChatPromptListener(this, gui), this);
        } catch (Throwable t) {
            getLogger().warning("Chat input for the settings GUI is unavailable on this server ("
                    + t.getClass().getSimpleName() + "); use /spawnconfig set <value> instead.");
        }

        // Outgoing BungeeCord plugin messaging channel
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        getLogger().info("AdvancedSpawn enabled. Compatible with 1.8.8+ (Java) and Bedrock via Geyser/Floodgate.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run when onEnable stopped before that
        // field was assigned.
        if (gui != null) gui.closeAll();
        if (spawnManager != null) spawnManager.cancelAll();
        if (storage != null) storage.close();
    }

    /**
     * Initializes (or re-initializes) the spawn storage based on the {@code storage.type} config key.
     * SQLITE/MYSQL fall back to YAML if the storage can't be initialized.
     */
    public void setupStorage() {
        // Closing the previous backend first matters when applyConfigChanges re-runs this method
        // for a storage key.
        if (storage != null) storage.close();
        String type = getConfig().getString("storage.type", "YAML");
        // For example, " mysql " becomes "MYSQL". Any value other than SQLITE or MYSQL, such as
        // "H2", falls through to the YAML branch.
        type = type == null ? "YAML" : type.trim().toUpperCase(Locale.ROOT);

        SpawnStorage chosen;
        if (type.equals("SQLITE") || type.equals("MYSQL")) {
            try {
                // The boolean argument selects MySQL when true and SQLite when false.
                chosen = new SqlStorage(this, type.equals("MYSQL"));
                getLogger().info("Spawn storage: " + type);
            } catch (Exception e) {
                getLogger().severe("Could not initialize " + type + " storage (" + e.getMessage()
                        + "). Falling back to YAML (config.yml).");
                chosen = new YamlStorage(this);
            }
        } else {
            chosen = new YamlStorage(this);
        }
        // The field and the spawn manager are updated together, so both always point at the same
        // backend.
        storage = chosen;
        spawnManager.setStorage(storage);
    }

    public SpawnManager getSpawnManager() {
        return spawnManager;
    }

    public ConfigGui gui() {
        return gui;
    }

    /**
     * Reloads the cached settings after a config change. Depending on the changed key (null means
     * everything), also reloads the language, resets the WorldGuard hook and re-initializes storage.
     */
    public void applyConfigChanges(String key) {
        // For example, key "storage.type" reloads settings and re-runs setupStorage. Key
        // "teleport.delay-seconds" matches no prefix, so only settings.load runs. A null key takes
        // every branch.
        boolean all = key == null;
        // Settings are reloaded for every key, because any value may be cached in a Settings
        // field.
        settings.load();
        if (all || key.startsWith("language.")) {
            lang.load();
        }
        if (all || key.startsWith("worldguard.")) {
            worldGuard.reset();
        }
        if (all || key.startsWith("storage.")) {
            setupStorage();
        }
    }

    /**
     * Writes the in-memory config to {@code config.yml} through {@link ConfigUpdater}, falling back to
     * a plain {@code saveConfig()} if that does not succeed.
     */
    public void persistConfig() {
        // ConfigUpdater.update reports success as a boolean. On false, Bukkit's saveConfig writes
        // the in-memory config directly.
        if (!ConfigUpdater.update(this, true)) {
            saveConfig();
        }
    }

    public WorldGuardHook wg() {
        return worldGuard;
    }

    public PluginData data() {
        return data;
    }

    public LanguageManager lang() {
        return lang;
    }

    public Settings settings() {
        return settings;
    }

    public Msg msg() {
        return msg;
    }
}
