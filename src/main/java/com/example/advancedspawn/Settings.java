/*
 * Copies config.yml values into public fields, using a fixed default for each key that is missing.
 * Most fields are direct copies. Two are derived from strings: the per-world fallback becomes one
 * deny flag, and the lobby mode becomes three flags of which exactly one is true. The fields
 * change only when load runs, from the constructor or from AdvancedSpawn.applyConfigChanges.
 */
package com.example.advancedspawn;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Caches the plugin's config values in public fields so hot paths (teleport loop, listeners, commands)
 * read plain fields instead of hitting the {@link FileConfiguration} map. Call {@link #load()} on
 * startup/reload to repopulate after a config change.
 */
public class Settings {

    /**
     * Supplies the live FileConfiguration on each load, so a reload picks up in-memory edits.
     */
    private final AdvancedSpawn plugin;

    // teleport
    public int delaySeconds;
    public boolean countdownMessages;
    public boolean cancelOnMove;
    public boolean cancelOnDamage;
    public int cooldownSeconds;
    /**
     * Holds the raw name from the config; nothing here checks that it names a real sound. The same
     * applies to particles.
     */
    public String sound;
    public float soundVolume;
    public float soundPitch;
    public String particles;
    public int particleCount;
    public int noFallDamageSeconds;

    // join
    public boolean joinFirst;
    public boolean joinAlways;
    public boolean firstJoinMessage;
    public boolean firstJoinBroadcast;
    public boolean joinBroadcast;
    public boolean hideDefaultJoinMessage;
    public boolean joinMessagePrivate;

    // random area
    public boolean randomAreaEnabled;
    public int randomAreaMaxAttempts;
    public boolean randomAreaAvoidLiquids;
    public int randomAreaYPadding;

    // worldguard
    public boolean wgEnabled;
    public boolean wgUseDelay;
    public int wgMaxAttempts;
    public int wgRandomAllBatch;
    public boolean wgAvoidLiquids;

    // wand
    public boolean wandEnabled;
    public boolean wandRequireCreative;
    // player heads in private join messages
    public boolean headEnabled;

    // respawn
    public boolean respawnAtSpawn;
    public boolean respectBedSpawn;

    // void
    public boolean voidEnabled;
    public int voidTriggerBelow;

    // per-world spawns
    public boolean perWorldEnabled;
    public boolean perWorldDeny;

    // /back
    public boolean backEnabled;
    public boolean backUseDelay;
    public boolean backSingleUse;
    public boolean backClearOnQuit;
    public int backCooldownSeconds;

    // lobby
    public boolean lobbyEnabled;
    public boolean lobbyModeServer;     // mode is SERVER (the default)
    public boolean lobbyModeLocation;   // mode is LOCATION
    public boolean lobbyModeSpawn;      // mode is SPAWN
    public String lobbyServerName;
    public boolean lobbyUseDelay;

    /**
     * Loading in the constructor means the fields are filled as soon as the object exists, before
     * any listener or command reads them.
     */
    public Settings(AdvancedSpawn plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Bukkit's typed getters return the given default when a key is absent or holds a value of
        // the wrong type, so every field gets a value here.
        FileConfiguration c = plugin.getConfig();

        delaySeconds = c.getInt("teleport.delay-seconds", 3);
        countdownMessages = c.getBoolean("teleport.countdown-messages", true);
        cancelOnMove = c.getBoolean("teleport.cancel-on-move", true);
        cancelOnDamage = c.getBoolean("teleport.cancel-on-damage", true);
        cooldownSeconds = c.getInt("teleport.cooldown-seconds", 0);
        sound = c.getString("teleport.sound", "ENTITY_ENDERMAN_TELEPORT");
        // The value is cast to float because FileConfiguration offers no float getter.
        soundVolume = (float) c.getDouble("teleport.sound-volume", 1.0D);
        soundPitch = (float) c.getDouble("teleport.sound-pitch", 1.0D);
        particles = c.getString("teleport.particles", "PORTAL");
        particleCount = c.getInt("teleport.particle-count", 40);
        noFallDamageSeconds = c.getInt("teleport.no-fall-damage-seconds", 2);

        joinFirst = c.getBoolean("join.teleport-first-join", true);
        joinAlways = c.getBoolean("join.teleport-always", false);
        firstJoinMessage = c.getBoolean("join.send-first-join-message", true);
        firstJoinBroadcast = c.getBoolean("join.send-first-join-broadcast", true);
        joinBroadcast = c.getBoolean("join.send-join-broadcast", false);
        hideDefaultJoinMessage = c.getBoolean("join.hide-default-join-message", false);
        joinMessagePrivate = c.getBoolean("join.send-join-message", false);

        randomAreaEnabled = c.getBoolean("random-area.enabled", false);
        randomAreaMaxAttempts = c.getInt("random-area.max-attempts", 20);
        randomAreaAvoidLiquids = c.getBoolean("random-area.avoid-liquids", true);
        randomAreaYPadding = c.getInt("random-area.y-padding", 3);

        wgEnabled = c.getBoolean("worldguard.enabled", false);
        wgUseDelay = c.getBoolean("worldguard.use-teleport-delay", true);
        wgMaxAttempts = c.getInt("worldguard.max-attempts", 30);
        wgRandomAllBatch = c.getInt("worldguard.randomtpall-batch-size", 5);
        wgAvoidLiquids = c.getBoolean("worldguard.avoid-liquids", true);

        wandEnabled = c.getBoolean("wand.enabled", true);
        wandRequireCreative = c.getBoolean("wand.require-creative", true);

        // This is read from the join section, under join.head-in-private-message, though it is
        // stored apart from the other join fields.
        headEnabled = c.getBoolean("join.head-in-private-message.enabled", false);

        respawnAtSpawn = c.getBoolean("respawn.teleport-to-spawn", true);
        respectBedSpawn = c.getBoolean("respawn.respect-bed-spawn", true);

        voidEnabled = c.getBoolean("void.enabled", true);
        voidTriggerBelow = c.getInt("void.trigger-below", 4);

        perWorldEnabled = c.getBoolean("per-world.enabled", false);
        String fallback = c.getString("per-world.fallback", "GLOBAL");
        // For example, "deny " and "Deny" both give true, while "GLOBAL", any other value or a
        // null give false.
        perWorldDeny = fallback != null && fallback.trim().equalsIgnoreCase("DENY");

        backEnabled = c.getBoolean("back.enabled", true);
        backUseDelay = c.getBoolean("back.use-teleport-delay", true);
        backSingleUse = c.getBoolean("back.single-use", false);
        backClearOnQuit = c.getBoolean("back.clear-on-quit", false);
        backCooldownSeconds = c.getInt("back.cooldown-seconds", 0);

        lobbyEnabled = c.getBoolean("lobby.enabled", false);
        String mode = c.getString("lobby.mode", "SERVER");
        // The value is trimmed and upper-cased with Locale.ROOT, so "location " matches "LOCATION"
        // regardless of the server's default locale.
        mode = mode == null ? "SERVER" : mode.trim().toUpperCase(Locale.ROOT);
        lobbyModeSpawn = mode.equals("SPAWN");
        lobbyModeLocation = mode.equals("LOCATION");
        // For example, "location" sets only lobbyModeLocation, while an unknown value such as
        // "BUNGEE" matches neither check and sets only lobbyModeServer.
        lobbyModeServer = !(lobbyModeSpawn || lobbyModeLocation);   // SERVER is the default
        lobbyServerName = c.getString("lobby.server-name", "lobby");
        lobbyUseDelay = c.getBoolean("lobby.use-teleport-delay", false);
    }
}
