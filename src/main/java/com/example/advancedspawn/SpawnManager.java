package com.example.advancedspawn;

import com.example.advancedspawn.storage.SpawnStorage;
import com.example.advancedspawn.storage.StoredLocation;
import com.example.advancedspawn.storage.YamlStorage;
import com.example.advancedspawn.util.Bungee;
import com.example.advancedspawn.util.Compat;
import com.example.advancedspawn.util.RandomSpot;
import com.example.advancedspawn.util.WorldGuardHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps every stored location in an in-memory cache keyed by name. The asynchronous persistence
 * tasks touch only the storage, never these maps.
 */
public class SpawnManager {

    public static final String SPAWN = "spawn";
    public static final String FIRST_SPAWN = "firstspawn";
    public static final String LOBBY = "lobby";
    public static final String RANDOM_POS1 = "random-pos1";
    public static final String RANDOM_POS2 = "random-pos2";

    /**
     * A per-world spawn is stored under "world:" plus the world name. For example, world "nether"
     * becomes "world:nether".
     */
    private static final String WORLD_PREFIX = "world:";

    public static String worldKey(String world) {
        return WORLD_PREFIX + world;
    }

    private final AdvancedSpawn plugin;
    /**
     * Writes update the cache first and then persist, so lookups never wait on storage and keep
     * the new value even if saving fails.
     */
    private final Map<String, StoredLocation> cache = new HashMap<>();
    private SpawnStorage storage;

    private final Map<UUID, PendingTeleport> pending = new HashMap<>();
    /**
     * Holds absolute expiry times in epoch milliseconds, not start times.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    private final Map<UUID, Long> fallProtected = new HashMap<>();
    private final Map<UUID, StoredLocation> deathLocations = new HashMap<>();
    private final Map<UUID, Long> backCooldowns = new HashMap<>();

    /** A pending teleport countdown: the start location and its scheduler task. */
    public static class PendingTeleport {
        public final Location start;
        public BukkitTask task;
        public PendingTeleport(Location start) { this.start = start; }
    }

    public SpawnManager(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    public void setStorage(SpawnStorage storage) {
        this.storage = storage;
        reloadFromStorage();
    }

    public void reloadFromStorage() {
        // Cleared before loading, so a failed load leaves an empty cache and skips migration.
        cache.clear();
        try {
            cache.putAll(storage.loadAll());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load spawns: " + e.getMessage());
            return; // without the stored spawns, migrating would overwrite them
        }
        migrateFromYaml();
    }

    /** Imports legacy spawns from config.yml that the active (DB) storage doesn't have yet. */
    private void migrateFromYaml() {
        if (storage instanceof YamlStorage) {
            return; // config.yml is already the source of truth
        }
        YamlStorage yaml = new YamlStorage(plugin);
        Map<String, StoredLocation> legacy = yaml.loadAll();
        boolean any = false;
        for (Map.Entry<String, StoredLocation> e : legacy.entrySet()) {
            // Keys the database already has win. Their config.yml copy is neither imported nor
            // deleted.
            if (!cache.containsKey(e.getKey())) {
                cache.put(e.getKey(), e.getValue());
                // Saved at once, and the legacy copy removed only when the database has it.
                if (trySave(e.getKey(), e.getValue())) {
                    // trySave is called directly here, even for async-capable storage, so the
                    // config.yml copy is deleted only after a save that has already succeeded.
                    yaml.delete(e.getKey());
                    any = true;
                }
            }
        }
        if (any) {
            plugin.getLogger().info("Spawns migrated from config.yml to the database.");
        }
    }

    // ---- Storage persistence ----

    /** Persists a save through the configured storage (off the main thread when supported). */
    private void persistSave(String key, StoredLocation loc) {
        // Before setStorage there is no storage, and changes live only in the cache.
        if (storage == null) {
            return;
        }
        if (storage.supportsAsync()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> trySave(key, loc));
        } else {
            trySave(key, loc);
        }
    }

    /**
     * Failures are only logged. The cache keeps the value either way.
     */
    private boolean trySave(String key, StoredLocation loc) {
        try {
            storage.save(key, loc);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Error saving '" + key + "': " + e.getMessage());
            return false;
        }
    }

    private void persistDelete(String key) {
        if (storage == null) {
            return;
        }
        if (storage.supportsAsync()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> tryDelete(key));
        } else {
            tryDelete(key);
        }
    }

    private void tryDelete(String key) {
        try {
            storage.delete(key);
        } catch (Exception e) {
            plugin.getLogger().severe("Error deleting '" + key + "': " + e.getMessage());
        }
    }

    // ---- Global spawn ----

    public Location getSpawn() {
        StoredLocation s = cache.get(SPAWN);
        return s == null ? null : s.toLocation();
    }

    public Location getFirstSpawn() {
        StoredLocation s = cache.get(FIRST_SPAWN);
        return s == null ? null : s.toLocation();
    }

    /** Destination for first-ever joins: firstspawn, or the global spawn as fallback. */
    public Location getFirstSpawnOrDefault() {
        Location first = getFirstSpawn();
        // The fallback goes through the random area when it is enabled, not only the fixed spawn.
        return first != null ? first : globalSpawnDestination();
    }

    // ---- Per-world spawns ----

    public Location getWorldSpawn(String worldName) {
        StoredLocation s = cache.get(worldKey(worldName));
        return s == null ? null : s.toLocation();
    }

    /**
     * Order follows HashMap iteration and is not sorted.
     */
    public List<String> getWorldSpawnNames() {
        List<String> worlds = new ArrayList<>();
        for (String key : cache.keySet()) {
            if (key.startsWith(WORLD_PREFIX)) {
                worlds.add(key.substring(WORLD_PREFIX.length()));
            }
        }
        return worlds;
    }

    /**
     * Resolves where a player standing in {@code world} should be teleported /
     * spawned to, applying the per-world → (perWorldDeny?) → global chain.
     *
     * @return the destination, or {@code null} if nothing resolves (deny mode with
     *         no world spawn, or neither a spawn nor a random area is set and no
     *         per-world spawn exists)
     */
    public Location resolveSpawn(World world) {
        Settings s = plugin.settings();
        // A null world skips the per-world step, and deny mode applies only while per-world spawns
        // are enabled.
        if (s.perWorldEnabled && world != null) {
            Location w = getWorldSpawn(world.getName());
            if (w != null) {
                return w;
            }
            if (s.perWorldDeny) {
                return null;
            }
        }
        return globalSpawnDestination();
    }

    /** Global spawn, routed through the random area when enabled. */
    private Location globalSpawnDestination() {
        // Each call rolls a new position. If the search returns null, the fixed global spawn is
        // used instead.
        if (plugin.settings().randomAreaEnabled) {
            Location area = randomAreaLocation();
            if (area != null) {
                return area;
            }
        }
        return getSpawn();
    }

    // ---- Random area ----

    public boolean randomAreaDefined() {
        return cache.containsKey(RANDOM_POS1) && cache.containsKey(RANDOM_POS2);
    }

    /**
     * Resolves a safe random position inside the stored random area, or
     * {@code null} if the area is incomplete, crosses worlds, or its world is
     * unloaded. Uses the global spawn's facing direction.
     */
    private Location randomAreaLocation() {
        StoredLocation p1 = cache.get(RANDOM_POS1);
        StoredLocation p2 = cache.get(RANDOM_POS2);
        // Both corners must name the same world. Otherwise there is no area.
        if (p1 == null || p2 == null || !p1.world.equals(p2.world)) {
            return null;
        }
        World world = Bukkit.getWorld(p1.world);
        if (world == null) {
            return null;
        }
        Settings s = plugin.settings();
        // A negative padding is clamped to 0. With corners at y 64 and 70 and a padding of 3, the
        // search spans y 61 to 73.
        int pad = Math.max(0, s.randomAreaYPadding);
        StoredLocation sp = cache.get(SPAWN);
        // The facing comes from the global spawn, or 0/0 when no spawn is stored.
        float yaw = sp == null ? 0f : sp.yaw;
        float pitch = sp == null ? 0f : sp.pitch;
        // Math.floor rounds negative coordinates down (x = -3.5 gives -4), where an int cast would
        // give -3.
        return RandomSpot.find(world,
                (int) Math.floor(Math.min(p1.x, p2.x)), (int) Math.floor(Math.max(p1.x, p2.x)),
                (int) Math.floor(Math.min(p1.z, p2.z)), (int) Math.floor(Math.max(p1.z, p2.z)),
                (int) Math.floor(Math.min(p1.y, p2.y)) - pad,
                (int) Math.floor(Math.max(p1.y, p2.y)) + pad,
                s.randomAreaMaxAttempts, s.randomAreaAvoidLiquids, null, yaw, pitch);
    }

    /**
     * Whether {@code /spawn} has any destination configured for the world.
     * True when {@link #resolveSpawn} would succeed; when false, the command
     * blocks with the same message.
     */
    public boolean canResolveSpawn(World world) {
        // Mirrors the branching of resolveSpawn and must change with it. A configured random area
        // counts as resolvable here even though the search may still find no spot, which is why
        // completeTeleport resolves again and handles null.
        Settings s = plugin.settings();
        if (s.perWorldEnabled && world != null) {
            if (getWorldSpawn(world.getName()) != null) {
                return true;
            }
            if (s.perWorldDeny) {
                return false;
            }
        }
        return hasStored(SPAWN) || (s.randomAreaEnabled && randomAreaDefined());
    }

    /** Chooses the most specific "spawn not set" message (per-world first) and sends it. */
    public void sendNoSpawn(CommandSender target, World world) {
        Settings s = plugin.settings();
        // The world-specific message is sent only when deny mode is what blocks the teleport.
        if (s.perWorldEnabled && s.perWorldDeny && world != null
                && getWorldSpawn(world.getName()) == null) {
            plugin.msg().send(target, "world-spawn-not-set", "{world}", world.getName());
        } else {
            plugin.msg().send(target, "spawn-not-set");
        }
    }

    public boolean hasStored(String key) {
        return cache.containsKey(key);
    }

    public void setSpawnHere(Player player, boolean firstSpawn) {
        setSpawnAt(player, player.getLocation(), firstSpawn);
    }

    public void setSpawnAt(Player player, Location location, boolean firstSpawn) {
        String key = firstSpawn ? FIRST_SPAWN : SPAWN;
        StoredLocation stored = StoredLocation.of(location);
        // Cached before persisting, so the feedback and later lookups reflect the new value at
        // once.
        cache.put(key, stored);
        persistSave(key, stored);

        plugin.msg().send(player,
                firstSpawn ? "firstspawn-set" : "spawn-set",
                "{world}", stored.world,
                "{x}", fmt(stored.x), "{y}", fmt(stored.y), "{z}", fmt(stored.z));
    }

    // ---- Lobby ----

    public Location getLobbyLocation() {
        StoredLocation s = cache.get(LOBBY);
        return s == null ? null : s.toLocation();
    }

    public void setLobbyHere(Player player) {
        setLobbyAt(player, player.getLocation());
    }

    public void setLobbyAt(Player player, Location location) {
        StoredLocation stored = StoredLocation.of(location);
        cache.put(LOBBY, stored);
        persistSave(LOBBY, stored);

        plugin.msg().send(player, "lobby-set",
                "{world}", stored.world,
                "{x}", fmt(stored.x), "{y}", fmt(stored.y), "{z}", fmt(stored.z));
        // /lobby only uses the stored location when the lobby is enabled in location mode.
        Settings s = plugin.settings();
        if (!s.lobbyEnabled || !s.lobbyModeLocation) {
            plugin.msg().send(player, "lobby-mode-hint");
        }
    }

    // ---- Per-world spawn API ----

    public void setWorldSpawnHere(Player player) {
        setWorldSpawnAt(player, player.getLocation());
    }

    public void setWorldSpawnAt(Player player, Location location) {
        StoredLocation stored = StoredLocation.of(location);
        // The key comes from the location's world, which need not be the player's current world.
        String key = worldKey(stored.world);
        cache.put(key, stored);
        persistSave(key, stored);

        plugin.msg().send(player, "world-spawn-set",
                "{world}", stored.world,
                "{x}", fmt(stored.x), "{y}", fmt(stored.y), "{z}", fmt(stored.z));
        if (!plugin.settings().perWorldEnabled) {
            plugin.msg().send(player, "per-world-disabled-hint");
        }
    }

    // ---- Random area ----

    /** Stores a wand selection as a corner of the random area. */
    public void setRandomCorner(Player player, Location location, int corner) {
        // Any corner value other than 1 is treated as corner 2.
        String key = corner == 1 ? RANDOM_POS1 : RANDOM_POS2;
        String otherKey = corner == 1 ? RANDOM_POS2 : RANDOM_POS1;

        StoredLocation stored = StoredLocation.of(location);
        StoredLocation other = cache.get(otherKey);
        if (other != null && !other.world.equals(stored.world)) {
            // A selection in another world invalidates the opposite corner.
            cache.remove(otherKey);
            persistDelete(otherKey);
            plugin.msg().send(player, "wand-random-restarted");
            other = null;
        }

        cache.put(key, stored);
        persistSave(key, stored);

        plugin.msg().send(player, "wand-random-corner-set",
                "{corner}", String.valueOf(corner),
                "{world}", stored.world,
                "{x}", String.valueOf((int) stored.x),
                "{y}", String.valueOf((int) stored.y),
                "{z}", String.valueOf((int) stored.z));

        if (other != null) {
            // Both corners are inclusive. Corners at x 10 and 14 give a width of 5.
            int sx = Math.abs((int) stored.x - (int) other.x) + 1;
            int sy = Math.abs((int) stored.y - (int) other.y) + 1;
            int sz = Math.abs((int) stored.z - (int) other.z) + 1;
            plugin.msg().send(player, "wand-random-area-ready", "{size}", sx + "x" + sy + "x" + sz);
        }
        if (!plugin.settings().randomAreaEnabled) {
            plugin.msg().send(player, "random-area-disabled-hint");
        }
    }

    // ---- Deletion ----

    /**
     * Deletes a stored spawn location. If no TYPE is given, it must be unambiguous.
     * {@code world} is only needed for {@code world} and must name a world when run
     * from the console (a player's own world is used otherwise).
     */
    public void handleDelete(CommandSender sender, String type, String world) {
        // These flags are captured before anything is deleted, so the "all" branch acts on this
        // snapshot.
        boolean hasSpawn = hasStored(SPAWN);
        boolean hasFirst = hasStored(FIRST_SPAWN);
        boolean hasLobby = hasStored(LOBBY);
        boolean hasRandom = hasStored(RANDOM_POS1) || hasStored(RANDOM_POS2);
        // getWorldSpawnNames returns a fresh list, so the "all" branch below can remove world keys
        // from the cache while looping over it without a ConcurrentModificationException.
        List<String> worlds = getWorldSpawnNames();

        String target;
        if (type != null && !type.trim().isEmpty()) {
            // Locale.ROOT keeps lowercasing independent of the server locale, for example for the
            // Turkish dotted i.
            target = type.trim().toLowerCase(Locale.ROOT);
        } else {
            // All world spawns together count as one kind.
            int kinds = (hasSpawn ? 1 : 0) + (hasFirst ? 1 : 0) + (hasLobby ? 1 : 0)
                    + (hasRandom ? 1 : 0) + (worlds.isEmpty() ? 0 : 1);
            if (kinds == 0) {
                plugin.msg().send(sender, "nothing-to-delete");
                return;
            }
            if (kinds > 1 || !worlds.isEmpty()) {
                // world spawns need a name too, so they always force a pick
                plugin.msg().send(sender, "delspawn-specify");
                return;
            }
            // Reached only with exactly one kind present, and that kind is not a world spawn.
            target = hasSpawn ? SPAWN : hasFirst ? FIRST_SPAWN : hasLobby ? LOBBY : "random";
        }

        if (target.equals("world")) {
            String worldName = world;
            if (worldName == null || worldName.trim().isEmpty()) {
                // console must name the world; a player defaults to the one they stand in
                if (!(sender instanceof Player)) {
                    plugin.msg().sendRaw(sender, "&7Usage: &c/delspawn world <world>");
                    return;
                }
                worldName = ((Player) sender).getWorld().getName();
            } else {
                // The trimmed name must match the stored world name exactly.
                worldName = worldName.trim();
            }

            String key = worldKey(worldName);
            if (!cache.containsKey(key)) {
                plugin.msg().send(sender, "world-spawn-not-set", "{world}", worldName);
                return;
            }
            cache.remove(key);
            persistDelete(key);
            plugin.msg().send(sender, "world-spawn-deleted", "{world}", worldName);
        } else if (target.equals("random")) {
            if (!hasRandom) {
                plugin.msg().send(sender, "random-area-not-set");
                return;
            }
            deleteRandomArea(sender);
        } else if (target.equals("lobby")) {
            if (!hasLobby) {
                plugin.msg().send(sender, "lobby-not-set");
                return;
            }
            deleteStored(LOBBY, sender);
        } else if (target.equals("all")) {
            if (!hasSpawn && !hasFirst && !hasLobby && !hasRandom && worlds.isEmpty()) {
                plugin.msg().send(sender, "nothing-to-delete");
                return;
            }
            if (hasSpawn) {
                deleteStored(SPAWN, sender);
            }
            if (hasFirst) {
                deleteStored(FIRST_SPAWN, sender);
            }
            if (hasLobby) {
                deleteStored(LOBBY, sender);
            }
            if (hasRandom) {
                deleteRandomArea(sender);
            }
            if (!worlds.isEmpty()) {
                for (String w : worlds) {
                    String key = worldKey(w);
                    cache.remove(key);
                    persistDelete(key);
                }
                plugin.msg().send(sender, "world-spawns-deleted", "{count}", String.valueOf(worlds.size()));
            }
        } else if (target.equals(SPAWN) || target.equals(FIRST_SPAWN)) {
            if (!hasStored(target)) {
                plugin.msg().send(sender, "nothing-to-delete");
                return;
            }
            deleteStored(target, sender);
        } else {
            plugin.msg().sendRaw(sender, "&7Usage: &c/delspawn [spawn|firstspawn|lobby|random|world|all]");
        }
    }

    /** Removes both corners of the random area (one combined feedback message). */
    private void deleteRandomArea(CommandSender sender) {
        cache.remove(RANDOM_POS1);
        cache.remove(RANDOM_POS2);
        persistDelete(RANDOM_POS1);
        persistDelete(RANDOM_POS2);
        plugin.msg().send(sender, "random-area-deleted");
    }

    /** Deletes a global spawn value from cache + storage and sends its feedback. */
    private void deleteStored(String key, CommandSender sender) {
        cache.remove(key);
        persistDelete(key);
        // Any key other than spawn or lobby gets the firstspawn message, so only these three keys
        // belong here.
        String msg = key.equals(SPAWN) ? "spawn-deleted"
                : key.equals(LOBBY) ? "lobby-deleted" : "firstspawn-deleted";
        plugin.msg().send(sender, msg);
    }

    // ---- Teleport-to-spawn ----

    /** Entry point for {@code /spawn}: applies eligibility checks then starts a (possibly delayed) teleport. */
    public void requestTeleport(final Player player) {
        final UUID id = player.getUniqueId();

        // Checked before any countdown begins, so a player with no destination never waits.
        // completeTeleport still resolves again at the end.
        if (!canResolveSpawn(player.getWorld())) {
            sendNoSpawn(player, player.getWorld());
            return;
        }
        // At most one countdown per player. Every teleport entry point performs this check.
        if (pending.containsKey(id)) {
            plugin.msg().send(player, "already-teleporting");
            return;
        }

        Settings s = plugin.settings();

        // Cooldown check (bypassable)
        if (s.cooldownSeconds > 0 && !player.hasPermission("advancedspawn.bypass.cooldown")) {
            Long until = cooldowns.get(id);
            long now = System.currentTimeMillis();
            if (until != null && now < until) {
                // Rounds up to whole seconds. 1001 ms left shows 2 and 1000 ms shows 1.
                long remaining = (until - now + 999) / 1000;
                plugin.msg().send(player, "cooldown", "{seconds}", String.valueOf(remaining));
                return;
            }
        }

        // Delayed teleport or instant
        if (s.delaySeconds > 0 && !player.hasPermission("advancedspawn.bypass.delay")) {
            startCountdown(player, () -> completeTeleport(player));
        } else {
            completeTeleport(player);
        }
    }

    /**
     * Starts a teleport countdown for {@code player}, running {@code onComplete} when it
     * reaches the end uncancelled. The countdown is dropped if the player goes offline.
     * The caller checks that {@code delaySeconds > 0}. Shared by the spawn, lobby, back
     * and random-teleport paths.
     */
    private void startCountdown(final Player player, final Runnable onComplete) {
        final UUID id = player.getUniqueId();
        final Settings s = plugin.settings();

        // The first message shows the full delay. Later ticks show what remains.
        plugin.msg().send(player, "teleporting", "{seconds}", String.valueOf(s.delaySeconds));

        // The start position is recorded so callers of getPending can compare it with the player's
        // later position.
        PendingTeleport pt = new PendingTeleport(player.getLocation());
        // The first run comes 20 ticks after start and then every 20 ticks. remaining is
        // decremented before the check, so a delay of 3 shows 2 and 1, then teleports on the third
        // run, about three seconds in.
        pt.task = new BukkitRunnable() {
            private int remaining = s.delaySeconds;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancelPending(id, null);
                    return;
                }
                remaining--;
                if (remaining <= 0) {
                    // The entry is removed before onComplete runs, so the completion step is never
                    // blocked by the already-teleporting check, and a new request is accepted as
                    // soon as this one finishes.
                    pending.remove(id);
                    cancel();
                    onComplete.run();
                } else if (plugin.settings().countdownMessages) {
                    plugin.msg().send(player, "teleporting", "{seconds}", String.valueOf(remaining));
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);

        // Registered after scheduling. The first run is at least 20 ticks away, so the entry
        // always exists before the task can touch it.
        pending.put(id, pt);
    }

    /** Performs the actual spawn teleport at the end of the delayed/instant path. */
    private void completeTeleport(Player player) {
        Location spawn = resolveSpawn(player.getWorld());
        if (spawn == null) {
            sendNoSpawn(player, player.getWorld());
            return;
        }

        doTeleport(player, spawn);
        plugin.msg().send(player, "teleported");

        Settings s = plugin.settings();
        if (s.cooldownSeconds > 0) {
            // The long multiplier keeps a large number of seconds from overflowing int. For
            // example, 30 becomes 30000 ms.
            cooldowns.put(player.getUniqueId(),
                    System.currentTimeMillis() + s.cooldownSeconds * 1000L);
        }
    }

    // ---- Lobby ----

    /**
     * Entry point for {@code /lobby}. Routes to the configured destination:
     * {@code mode: spawn} (the spawn teleport), {@code mode: location} (a stored
     * in-server location), or otherwise a BungeeCord server hand-off.
     */
    public void requestLobby(final Player player) {
        Settings s = plugin.settings();
        if (!s.lobbyEnabled) {
            plugin.msg().send(player, "lobby-disabled");
            return;
        }

        // Mode 1: spawn — same machinery as /spawn.
        if (s.lobbyModeSpawn) {
            requestTeleport(player);
            return;
        }

        // Mode 2: in-server location.
        if (s.lobbyModeLocation) {
            // completeLobbyTeleport checks again, because the lobby may be deleted during the
            // countdown.
            if (getLobbyLocation() == null) {
                plugin.msg().send(player, "lobby-not-set");
                return;
            }
            if (pending.containsKey(player.getUniqueId())) {
                plugin.msg().send(player, "already-teleporting");
                return;
            }
            // Needs lobbyUseDelay as well as a positive delay. Otherwise the teleport is instant.
            if (s.lobbyUseDelay && s.delaySeconds > 0
                    && !player.hasPermission("advancedspawn.bypass.delay")) {
                startCountdown(player, () -> completeLobbyTeleport(player));
            } else {
                completeLobbyTeleport(player);
            }
            return;
        }

        // Mode 3: BungeeCord server hand-off.
        if (s.lobbyServerName == null || s.lobbyServerName.trim().isEmpty()) {
            plugin.msg().send(player, "lobby-not-configured");
            return;
        }
        if (pending.containsKey(player.getUniqueId())) {
            plugin.msg().send(player, "already-teleporting");
            return;
        }
        if (s.lobbyUseDelay && s.delaySeconds > 0
                && !player.hasPermission("advancedspawn.bypass.delay")) {
            startCountdown(player, () -> sendToLobby(player));
        } else {
            sendToLobby(player);
        }
    }

    private void completeLobbyTeleport(Player player) {
        Location lobby = getLobbyLocation();
        if (lobby == null) {
            plugin.msg().send(player, "lobby-not-set");
            return;
        }
        doTeleport(player, lobby);
        plugin.msg().send(player, "lobby-teleported");
    }

    private void sendToLobby(Player player) {
        plugin.msg().send(player, "lobby-sending");
        Bungee.connect(plugin, player, plugin.settings().lobbyServerName.trim());
    }

    // ---- /back ----

    /**
     * Stores the player's location at the moment they died, so {@code /back} can return
     * them there. Feature-gated and void-safe; overwrites any previous death location.
     */
    public void rememberDeath(Player player) {
        if (!plugin.settings().backEnabled) {
            return;
        }
        Location loc = player.getLocation();
        if (loc == null || loc.getWorld() == null) {
            return;
        }
        // Nothing is recorded below the world's minimum height.
        if (loc.getY() < Compat.getMinHeight(loc.getWorld())) {
            return; // died in the void — below the world's lowest block; no safe ground to return to
        }
        deathLocations.put(player.getUniqueId(), StoredLocation.of(loc));
    }

    /**
     * Entry point for {@code /back}. Applies the enabled/exists/cooldown gates, then teleports
     * the player to their stored death location, optionally through the shared delay countdown.
     */
    public void requestBack(final Player player) {
        final UUID id = player.getUniqueId();
        Settings s = plugin.settings();
        if (!s.backEnabled) {
            plugin.msg().send(player, "back-disabled");
            return;
        }
        StoredLocation stored = deathLocations.get(id);
        if (stored == null) {
            plugin.msg().send(player, "back-none");
            return;
        }
        // A location that does not resolve is reported and kept, not removed.
        if (stored.toLocation() == null) {
            plugin.msg().send(player, "back-world-unloaded");
            return;
        }
        if (pending.containsKey(id)) {
            plugin.msg().send(player, "already-teleporting");
            return;
        }
        if (s.backCooldownSeconds > 0 && !player.hasPermission("advancedspawn.bypass.cooldown")) {
            Long until = backCooldowns.get(id);
            long now = System.currentTimeMillis();
            if (until != null && now < until) {
                long remaining = (until - now + 999) / 1000;
                plugin.msg().send(player, "back-cooldown", "{seconds}", String.valueOf(remaining));
                return;
            }
        }
        if (s.backUseDelay && s.delaySeconds > 0
                && !player.hasPermission("advancedspawn.bypass.delay")) {
            startCountdown(player, () -> completeBack(player));
        } else {
            completeBack(player);
        }
    }

    /** Performs the actual /back teleport and applies single-use/cooldown bookkeeping. */
    private void completeBack(Player player) {
        UUID id = player.getUniqueId();
        // Read again at completion, so a death recorded during the countdown replaces the one seen
        // at request time.
        StoredLocation stored = deathLocations.get(id);
        if (stored == null) {
            plugin.msg().send(player, "back-none");
            return;
        }
        Location dest = stored.toLocation();
        if (dest == null) {
            plugin.msg().send(player, "back-world-unloaded");
            return;
        }
        doTeleport(player, dest);
        plugin.msg().send(player, "back-returned");
        // The entry is removed only after the teleport happened.
        if (plugin.settings().backSingleUse) {
            deathLocations.remove(id);
        }
        if (plugin.settings().backCooldownSeconds > 0) {
            backCooldowns.put(id, System.currentTimeMillis()
                    + plugin.settings().backCooldownSeconds * 1000L);
        }
    }

    /** Performs the actual teleport, chunk-loading the destination and applying comfort/FX. */
    public void doTeleport(Player player, Location target) {
        if (target == null || target.getWorld() == null) {
            return;
        }

        // Ensure Chunk Loading
        if (!target.getChunk().isLoaded()) {
            target.getChunk().load();
        }

        // Reset fall distance BEFORE teleporting and protect from fall damage after landing
        player.setFallDistance(0f);
        player.teleport(target);

        Settings s = plugin.settings();
        Compat.playSound(player, s.sound, s.soundVolume, s.soundPitch);
        Compat.spawnParticles(target, s.particles, s.particleCount);

        // Grant temporary fall-damage protection after arrival
        if (s.noFallDamageSeconds > 0) {
            // Overwrites any earlier expiry, so protection restarts with every teleport.
            fallProtected.put(player.getUniqueId(),
                    System.currentTimeMillis() + s.noFallDamageSeconds * 1000L);
        }
    }

    /** Teleports all online players to the destination for their own world, skipping permission holders. */
    public int teleportAll() {
        return teleportAll(null);
    }

    /**
     * Teleports all online players to the destination for their own world
     * ({@link #resolveSpawn}), skipping permission holders. When {@code sourceWorld}
     * is non-null, only players currently in that world are affected
     * (per-world scope).
     *
     * @return how many players were teleported
     */
    public int teleportAll(String sourceWorld) {
        int count = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The world name is matched case-insensitively here, unlike the exact key match used
            // by /delspawn world.
            if (sourceWorld != null && !p.getWorld().getName().equalsIgnoreCase(sourceWorld)) {
                continue;
            }
            if (p.hasPermission("advancedspawn.bypass.tpall")) {
                continue;
            }
            Location spawn = resolveSpawn(p.getWorld());
            if (spawn == null) {
                continue; // this player's world has no destination — skip, don't abort the batch
            }
            // Any running countdown is cancelled so it cannot fire a second teleport afterwards.
            cancelPending(p.getUniqueId(), null);
            doTeleport(p, spawn);
            plugin.msg().send(p, "teleported");
            count++;
        }
        return count;
    }

    // ---- Pending cancel (move / quit) ----

    public boolean hasPending(UUID id) {
        return pending.containsKey(id);
    }

    public PendingTeleport getPending(UUID id) {
        return pending.get(id);
    }

    /** Cancels a pending countdown. If {@code cancelMessage} non-null, notify the player when online. */
    public void cancelPending(UUID id, String cancelMessage) {
        // Removing first makes a repeat call, or a call for an id with nothing pending, a no-op.
        PendingTeleport pt = pending.remove(id);
        if (pt == null) {
            return;
        }
        if (pt.task != null) {
            pt.task.cancel();
        }
        if (cancelMessage != null) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                plugin.msg().send(p, cancelMessage);
            }
        }
    }

    /**
     * Entry point for a random teleport inside a WorldGuard region of the player's world.
     * Without a name, the world must contain exactly one region.
     */
    public void requestRandomTp(final Player player, final String regionName) {
        final Settings s = plugin.settings();
        final WorldGuardHook wg = plugin.wg();

        if (!wg.isAvailable()) {
            plugin.msg().send(player, "worldguard-unavailable");
            return;
        }

        List<String> regions = wg.regionNames(player.getWorld());
        String region = null;
        if (regionName != null && !regionName.trim().isEmpty()) {
            for (String r : regions) {
                // Matched case-insensitively, and the region's own spelling is kept for the
                // lookup.
                if (r.equalsIgnoreCase(regionName.trim())) {
                    region = r;
                    break;
                }
            }
            if (region == null) {
                plugin.msg().send(player, "randomtp-region-not-found",
                        "{region}", regionName.trim());
                return;
            }
        } else if (regions.isEmpty()) {
            plugin.msg().send(player, "randomtp-no-regions");
            return;
        } else if (regions.size() > 1) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < regions.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(regions.get(i));
            }
            plugin.msg().send(player, "randomtp-multiple-regions",
                    "{regions}", names.toString());
            return;
        } else {
            region = regions.get(0);
        }

        // Region errors are reported before the already-teleporting check.
        if (pending.containsKey(player.getUniqueId())) {
            plugin.msg().send(player, "already-teleporting");
            return;
        }

        final String target = region;
        if (s.wgUseDelay && s.delaySeconds > 0
                && !player.hasPermission("advancedspawn.bypass.delay")) {
            startCountdown(player, () -> completeRandomTp(player, target));
        } else {
            completeRandomTp(player, target);
        }
    }

    private void completeRandomTp(Player player, String region) {
        WorldGuardHook wg = plugin.wg();
        // Looked up again in the world the player is in when the countdown ends.
        WorldGuardHook.Region spot =
                wg.getRegion(player.getWorld(), region);
        if (spot == null) {
            plugin.msg().send(player, "randomtp-region-not-found", "{region}", region);
            return;
        }
        Settings s = plugin.settings();
        Location target = RandomSpot.find(
                player.getWorld(), spot.minX, spot.maxX, spot.minZ, spot.maxZ,
                spot.minY, spot.maxY, s.wgMaxAttempts, s.wgAvoidLiquids, spot,
                player.getLocation().getYaw(), player.getLocation().getPitch());
        if (target == null) {
            plugin.msg().send(player, "randomtp-no-safe-spot");
            return;
        }
        doTeleport(player, target);
        plugin.msg().send(player, "randomtp-teleported", "{region}", spot.id);
    }

    // ---- /randomtpall (region-scoped) ----

    /**
     * A WorldGuard region identified by (world, name) — a region name isn't
     * unique across worlds, so this identifies it server-wide.
     */
    private static final class RegionRef {
        final World world;
        final String name;
        RegionRef(World world, String name) { this.world = world; this.name = name; }
    }

    /**
     * Find the targeted region (or the unique one in scope) and randomly scatter
     * every non-exempt online player across it.
     *
     * @param region optional region name; ambiguous if it (or more than one region
     *               when omitted) exists in more than one scanned world
     * @param worldName optional world to scan. When null: a player caller's choice
     *                  depends on {@code region} — omitted → caller's current world
     *                  only; given → caller's world first, then all other worlds
     *                  as fallback. A console caller always scans all worlds.
     */
    public void randomTpAll(CommandSender sender, String region, String worldName) {
        WorldGuardHook wg = plugin.wg();
        if (!wg.isAvailable()) {
            plugin.msg().send(sender, "worldguard-unavailable");
            return;
        }

        boolean hasRegion = region != null && !region.trim().isEmpty();
        String regionName = hasRegion ? region.trim() : null;

        // Build the scan set: an explicit world, the player's world (then the others
        // when a region is named), or every world for the console.
        List<World> scan = new ArrayList<>();
        if (worldName != null && !worldName.trim().isEmpty()) {
            World named = Bukkit.getWorld(worldName.trim());
            if (named == null) {
                plugin.msg().send(sender, "world-not-found", "{world}", worldName.trim());
                return;
            }
            scan.add(named);
        } else if (sender instanceof Player) {
            World current = ((Player) sender).getWorld();
            scan.add(current);
            if (hasRegion) {
                // The remaining worlds follow Bukkit.getWorlds order, after the caller's own
                // world.
                for (World w : Bukkit.getWorlds()) {
                    if (!w.equals(current)) {
                        scan.add(w);
                    }
                }
            }
        } else {
            scan.addAll(Bukkit.getWorlds());
        }

        // Find regions matching the filter (or any region if none given), across
        // the scan set. A player naming a region stops at the first world with a match.
        List<RegionRef> matches = new ArrayList<>();
        for (World w : scan) {
            for (String r : wg.regionNames(w)) {
                if (hasRegion && !r.equalsIgnoreCase(regionName)) {
                    continue;
                }
                matches.add(new RegionRef(w, r));
            }
            // When no region is named, or the caller is the console, matches from every scanned
            // world are gathered, so the same name in two worlds is reported as ambiguous.
            if (hasRegion && sender instanceof Player && !matches.isEmpty()) {
                break; // the nearest world with a match wins for a player caller
            }
        }

        if (matches.isEmpty()) {
            if (hasRegion) {
                plugin.msg().send(sender, "randomtp-region-not-found", "{region}", regionName);
            } else {
                plugin.msg().send(sender, "randomtp-no-regions");
            }
            return;
        }

        if (matches.size() > 1) {
            StringBuilder names = new StringBuilder();
            StringBuilder worlds = new StringBuilder();
            for (int i = 0; i < matches.size(); i++) {
                if (i > 0) {
                    names.append(", ");
                    worlds.append(", ");
                }
                names.append(matches.get(i).name);
                // The world suffix is added only when more than one world was scanned.
                if (scan.size() > 1) {
                    names.append(" (").append(matches.get(i).world.getName()).append(')');
                }
                worlds.append(matches.get(i).world.getName());
            }
            if (hasRegion) {
                plugin.msg().send(sender, "randomtpall-multiple-worlds",
                        "{region}", regionName, "{worlds}", worlds.toString());
            } else {
                plugin.msg().send(sender, "randomtpall-multiple-regions",
                        "{regions}", names.toString());
            }
            return;
        }

        RegionRef ref = matches.get(0);
        // Resolved once. Every queued player is scattered over these same bounds.
        final WorldGuardHook.Region spot =
                wg.getRegion(ref.world, ref.name);
        if (spot == null) {
            plugin.msg().send(sender, "randomtp-region-not-found", "{region}", ref.name);
            return;
        }

        // Queue every online player not exempt from bulk teleports — not just
        // those in the region's world.
        final Queue<Player> queue = new LinkedList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.hasPermission("advancedspawn.bypass.tpall")) {
                queue.add(p);
            }
        }
        if (queue.isEmpty()) {
            finishRandomTpAll(sender, spot.id, 0, 0);
            return;
        }

        // A batch size of zero or less still moves one player per tick. For example, 50 players
        // with a batch of 10 finish in 5 ticks.
        final int batch = Math.max(1, plugin.settings().wgRandomAllBatch);
        final Settings s = plugin.settings();
        // Single-element arrays act as counters the anonymous task can change, since captured
        // locals must be effectively final.
        final int[] success = {0};
        final int[] failed = {0};

        // Spread the teleports over ticks, a batch per tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (int i = 0; i < batch && !queue.isEmpty(); i++) {
                    Player p = queue.poll();
                    // Players who went offline count neither as a success nor as a failure.
                    if (!p.isOnline()) {
                        continue;
                    }
                    // The region's own world is always used, so players queued from other worlds
                    // are moved across worlds.
                    Location target = RandomSpot.find(
                            ref.world, spot.minX, spot.maxX,
                            spot.minZ, spot.maxZ,
                            spot.minY, spot.maxY,
                            s.wgMaxAttempts, s.wgAvoidLiquids,
                            spot,
                            p.getLocation().getYaw(), p.getLocation().getPitch());
                    if (target == null) {
                        failed[0]++;
                        continue;
                    }
                    // Any running countdown is cancelled so it cannot fire a second teleport
                    // afterwards.
                    cancelPending(p.getUniqueId(), null);
                    doTeleport(p, target);
                    plugin.msg().send(p, "randomtp-teleported", "{region}", spot.id);
                    success[0]++;
                }
                // The summary is sent exactly once, on the tick the queue empties, and then the
                // task stops.
                if (queue.isEmpty()) {
                    cancel();
                    finishRandomTpAll(sender, spot.id, success[0], failed[0]);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void finishRandomTpAll(CommandSender sender, String region, int success, int failed) {
        plugin.msg().send(sender, "randomtpall-done",
                "{count}", String.valueOf(success), "{region}", region);
        if (failed > 0) {
            plugin.msg().send(sender, "randomtpall-failed", "{failed}", String.valueOf(failed));
        }
    }

    /** Removes a player's transient per-session state (fall protection, and /back when configured). */
    public void forget(UUID id) {
        // Fall protection is always dropped. /back data survives unless backClearOnQuit is set.
        // Pending countdowns are not touched here.
        fallProtected.remove(id);
        if (plugin.settings().backClearOnQuit) {
            deathLocations.remove(id);
            backCooldowns.remove(id);
        }
    }

    /** Cancels all pending countdowns. */
    public void cancelAll() {
        // Each task is cancelled before the map is cleared, so no timer keeps running without an
        // entry.
        for (PendingTeleport pt : pending.values()) {
            if (pt.task != null) {
                pt.task.cancel();
            }
        }
        pending.clear();
    }

    /** Returns true if the player is currently protected by no-fall-damage after a teleport. */
    public boolean isFallProtected(UUID id) {
        Long expiry = fallProtected.get(id);
        if (expiry == null) {
            return false;
        }
        // Strictly greater, so protection still holds at the exact expiry millisecond. Expired
        // entries are pruned only when queried here or removed by forget.
        if (System.currentTimeMillis() > expiry) {
            fallProtected.remove(id);
            return false;
        }
        return true;
    }

    private String fmt(double v) {
        // Locale.ROOT always uses '.' as the separator. For example, 12.34 becomes "12.3" and 64.0
        // becomes "64.0".
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
