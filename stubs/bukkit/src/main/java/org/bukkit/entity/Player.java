// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A connected player; what it receives is printed under its name. */
public class Player implements CommandSender, HumanEntity {
    private final String name;
    private final UUID id;
    private boolean playedBefore;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
    private Location location;
    private String locale;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean sneaking;
    private boolean online;
    private float fallDistance;
    private int teleports;
    private Inventory open;

    public Player(String name, boolean playedBefore, Location location, String locale) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.playedBefore = playedBefore;
        this.location = location;
        this.locale = locale;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /** Marks a player who comes back in the same run as having played before. */
    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the player without an event (the console's move verb and respawns). */
    public void setLocation(Location to) {
        location = to.clone();
    }

    public boolean teleport(Location to) {
        // Unlike Bukkit, where teleport fires a PlayerTeleportEvent and returns false when a
        // listener cancels it, this stub fires no event and always returns true.
        location = to.clone();
        teleports++;
        Bukkit.getServer().print(name, "teleported to " + location);
        return true;
    }

    /** How many teleports the player has had. */
    public int getTeleportCount() {
        return teleports;
    }

    public void setFallDistance(float distance) {
        // The stored fall distance is never read here, so setting it has no effect on later fall
        // damage, unlike Bukkit.
        fallDistance = distance;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission explicitly, overriding its plugin.yml default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : Bukkit.getServer().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(name, message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade times are ignored, and a null subtitle throws NullPointerException here, while
        // Bukkit accepts null for either text.
        Bukkit.getServer().print(name, "title: " + title + (subtitle.isEmpty() ? "" : " | subtitle: " + subtitle));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound.name(), volume, pitch);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        Bukkit.getServer().print(name, "sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).replaceAll("[\\x00-\\x1f]+", " ").trim();
        Bukkit.getServer().print(name, "plugin message on " + channel + ": " + text);
    }

    public String getLocale() {
        return locale;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * An empty body: Bukkit resends the inventory to the client, but here there is no client.
     */
    public void updateInventory() {
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** Opens a menu, closing the one open before. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
    }

    /** The open menu, or null. */
    public Inventory getOpenMenu() {
        return open;
    }

    public void closeInventory() {
        Inventory closing = open;
        if (closing != null) {
            open = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
        }
    }
}
