/*
 * Reacts to player lifecycle events by delegating to the plugin's settings, spawn manager and
 * message service. On join it counts first joins, may teleport the player two ticks later to the
 * first-join spawn or to the spawn resolved for their world, and sends private and broadcast
 * greetings. A private greeting can carry a head rendered off the main thread. Quitting cancels
 * and forgets the player's pending teleport state, and death is recorded through the spawn
 * manager. Movement and damage cancel pending teleports and handle void falls and fall protection,
 * and respawns are redirected to the resolved spawn unless a bed or anchor spawn is respected.
 */
package com.example.advancedspawn.listeners;

import com.example.advancedspawn.AdvancedSpawn;
import com.example.advancedspawn.Settings;
import com.example.advancedspawn.SpawnManager;
import com.example.advancedspawn.util.Compat;
import com.example.advancedspawn.util.HeadRenderer;
import com.example.advancedspawn.util.Text;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class PlayerListener implements Listener {

    private final AdvancedSpawn plugin;

    public PlayerListener(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // Read once because the counter, the teleport target and the choice of message set all
        // branch on it.
        boolean firstJoin = !player.hasPlayedBefore();
        Settings settings = plugin.settings();

        if (firstJoin) {
            plugin.data().incrementFirstJoins();
        }

        if (settings.hideDefaultJoinMessage) {
            event.setJoinMessage(null);
        }

        // Only meaningful on a first join; it skips the joinFirst teleport but not joinAlways, so
        // with joinAlways on a bypass holder is still sent to the first spawn.
        boolean bypassFirst = firstJoin && player.hasPermission("advancedspawn.bypass.firstspawn");

        // Example: a first join with joinFirst true, no bypass and joinAlways false teleports; a
        // returning player teleports only when joinAlways is set.
        if ((firstJoin && settings.joinFirst && !bypassFirst) || settings.joinAlways) {
            final Location target = firstJoin
                    ? plugin.getSpawnManager().getFirstSpawnOrDefault()
                    : plugin.getSpawnManager().resolveSpawn(player.getWorld());
            if (target != null) {
                // Runs two ticks after the join handler returns; the online check covers a player
                // who left during that delay.
                Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                    @Override
                    public void run() {
                        if (!player.isOnline()) {
                            return;
                        }
                        // The target chunk is loaded before teleporting if it is not already
                        // loaded.
                        if (!target.getChunk().isLoaded()) {
                            target.getChunk().load();
                        }
                        // Clears accumulated fall distance so no fall damage from before the
                        // teleport carries over to the arrival point.
                        player.setFallDistance(0f);
                        player.teleport(target);
                    }
                }, 2L);
            }
        }

        if (firstJoin) {
            if (settings.firstJoinMessage) {
                sendPrivateJoinMessage(player, "first-join-message");
            }
            if (settings.firstJoinBroadcast) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    plugin.msg().send(online, "first-join-broadcast", "{player}", player.getName());
                }
            }
        } else {
            if (settings.joinMessagePrivate) {
                sendPrivateJoinMessage(player, "join-message");
            }
            if (settings.joinBroadcast) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    plugin.msg().send(online, "join-broadcast", "{player}", player.getName());
                }
            }
        }
    }

    /**
     * Sends the localized message directly when heads are disabled or hex colour is unsupported;
     * otherwise renders the head asynchronously and hops back to the main thread to send it.
     */
    private void sendPrivateJoinMessage(final Player player, final String key) {
        if (!plugin.settings().headEnabled || !Text.supportsHex()) {
            plugin.msg().send(player, key, "{player}", player.getName());
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                final HeadRenderer.Result head = HeadRenderer.get(plugin, player);
                // The message is sent from a main-thread task, and only if the player is still
                // online by the time the head is ready.
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        if (!player.isOnline()) {
                            return;
                        }
                        plugin.msg().sendWithHead(player, key, head, "{player}", player.getName());
                    }
                });
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Passes null as the message key, unlike the move and damage cancellations, which pass
        // one.
        plugin.getSpawnManager().cancelPending(event.getPlayer().getUniqueId(), null);
        plugin.getSpawnManager().forget(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        plugin.getSpawnManager().rememberDeath(event.getEntity());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null || to.getWorld() == null) {
            return;
        }
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Settings settings = plugin.settings();

        if (settings.cancelOnMove && plugin.getSpawnManager().hasPending(uuid)) {
            SpawnManager.PendingTeleport pending = plugin.getSpawnManager().getPending(uuid);
            if (pending != null) {
                Location from = pending.start;
                // Only a change of world or of block coordinates counts as movement, so looking
                // around never cancels. Example: starting at x 10.2, moving to 10.9 stays in block
                // 10 and keeps the teleport; reaching 11.0 cancels it.
                if (from.getWorld() != to.getWorld()
                        || from.getBlockX() != to.getBlockX()
                        || from.getBlockY() != to.getBlockY()
                        || from.getBlockZ() != to.getBlockZ()) {
                    plugin.getSpawnManager().cancelPending(uuid, "teleport-cancelled-move");
                }
            }
        }

        if (settings.voidEnabled) {
            // Example: with a minimum height of -64 and voidTriggerBelow 10, the threshold is -74,
            // so a move to y -75 triggers the teleport.
            double threshold = Compat.getMinHeight(to.getWorld()) - settings.voidTriggerBelow;
            if (to.getY() < threshold) {
                Location spawn = plugin.getSpawnManager().resolveSpawn(to.getWorld());
                if (spawn != null) {
                    plugin.getSpawnManager().doTeleport(player, spawn);
                    plugin.msg().send(player, "void-teleport");
                }
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        UUID uuid = ((Player) event.getEntity()).getUniqueId();
        // Protected fall damage is cancelled and returns early, so it never cancels a pending
        // teleport.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL
                && plugin.getSpawnManager().isFallProtected(uuid)) {
            event.setCancelled(true);
            return;
        }
        if (plugin.settings().cancelOnDamage && plugin.getSpawnManager().hasPending(uuid)) {
            plugin.getSpawnManager().cancelPending(uuid, "teleport-cancelled-damage");
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Settings settings = plugin.settings();
        if (!settings.respawnAtSpawn) {
            return;
        }
        // Bed or anchor respawns are kept only when respectBedSpawn is on; otherwise they are
        // overridden like any other respawn.
        if (settings.respectBedSpawn && (event.isBedSpawn() || Compat.isAnchorSpawn(event))) {
            return;
        }
        // Resolves against the world the player is in when the respawn event fires; with no
        // resolved spawn the server's choice stands.
        Location spawn = plugin.getSpawnManager().resolveSpawn(event.getPlayer().getWorld());
        if (spawn != null) {
            event.setRespawnLocation(spawn);
        }
    }
}
