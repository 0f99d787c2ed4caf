/*
 * Drives the spawn wand: an item is a wand when SpawnWand.readMode returns a mode, and clicks with
 * it set a location for that mode, set a random-area corner, or cycle the mode stored on the item.
 * onWandUse sends RANDOM to its own corner handling and the other modes to set or cycle. handleSet
 * and handleCorner both pass through allowed, which checks the creative requirement and then the
 * permission for the mode. handleCycle writes the next mode back onto the held item, and any block
 * break with a wand in hand is cancelled.
 */
package com.example.advancedspawn.listeners;

import com.example.advancedspawn.AdvancedSpawn;
import com.example.advancedspawn.util.Compat;
import com.example.advancedspawn.util.SpawnWand;
import com.example.advancedspawn.util.SpawnWand.Mode;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class WandListener implements Listener {

    private final AdvancedSpawn plugin;

    public WandListener(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------
    // Wand interaction (left cycles the mode, right sets the location;
    // in random mode left/right set the corners and sneak-left cycles)
    // ------------------------------------------------------------------

    @EventHandler // not ignoreCancelled: Bukkit fires clicks in the air already cancelled
    public void onWandUse(PlayerInteractEvent event) {
        // Each hand fires its own interact event; only the main-hand one is handled, so one click
        // acts once.
        if (Compat.isOffHandInteract(event)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack item = Compat.getItemInHand(player);
        // A null mode means the item is not a wand, so ordinary items return before the settings
        // lookup.
        Mode mode = SpawnWand.readMode(item);
        if (mode == null) {
            return;
        }
        if (!plugin.settings().wandEnabled) {
            return;
        }

        Action action = event.getAction();
        if (mode == Mode.RANDOM) {
            handleRandomMode(event, player, item, action);
            return;
        }
        // Right-clicking air does nothing outside random mode; the handled clicks are cancelled so
        // the block is not otherwise used.
        if (action == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            handleSet(player, event.getClickedBlock(), mode);
        } else if (action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR) {
            event.setCancelled(true);
            handleCycle(player, item, mode);
        }
    }

    /**
     * Right-click on a block sets corner 2 and left-click sets corner 1, while sneak plus
     * left-click, on a block or in air, cycles the mode. Right-clicking air is ignored.
     */
    private void handleRandomMode(PlayerInteractEvent event, Player player, ItemStack item,
                                  Action action) {
        if (action == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            handleCorner(player, event.getClickedBlock(), 2);
        } else if (action == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            if (player.isSneaking()) {
                handleCycle(player, item, Mode.RANDOM);
            } else {
                handleCorner(player, event.getClickedBlock(), 1);
            }
        } else if (action == Action.LEFT_CLICK_AIR) {
            event.setCancelled(true);
            if (player.isSneaking()) {
                handleCycle(player, item, Mode.RANDOM);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onWandBreakGuard(BlockBreakEvent event) {
        if (SpawnWand.isWand(Compat.getItemInHand(event.getPlayer()))) {
            event.setCancelled(true);
        }
    }

    /**
     * Checks creative mode before permission, so a player failing both only sees the creative
     * message; each failure sends one message and returns false.
     */
    private boolean allowed(Player player, String permission) {
        if (plugin.settings().wandRequireCreative
                && player.getGameMode() != GameMode.CREATIVE) {
            plugin.msg().send(player, "wand-creative-required");
            return false;
        }
        if (!player.hasPermission(permission)) {
            plugin.msg().send(player, "no-permission");
            return false;
        }
        return true;
    }

    private void handleSet(Player player, Block block, Mode mode) {
        if (block == null) {
            return;
        }
        if (!allowed(player, permissionFor(mode))) {
            return;
        }
        // Centres the target on top of the clicked block and keeps the player's facing. Example:
        // block (10, 64, -3) gives (10.5, 65, -2.5).
        Location target = new Location(block.getWorld(),
                block.getX() + 0.5,
                block.getY() + 1,
                block.getZ() + 0.5,
                player.getLocation().getYaw(),
                player.getLocation().getPitch());
        switch (mode) {
            case SPAWN:
                plugin.getSpawnManager().setSpawnAt(player, target, false);
                break;
            case FIRSTSPAWN:
                plugin.getSpawnManager().setSpawnAt(player, target, true);
                break;
            case WORLD:
                plugin.getSpawnManager().setWorldSpawnAt(player, target);
                break;
            case LOBBY:
                plugin.getSpawnManager().setLobbyAt(player, target);
                break;
            // onWandUse routes RANDOM to handleRandomMode before handleSet is reached, so this
            // case only completes the switch.
            case RANDOM:
            default:
                break;
        }
    }

    private void handleCorner(Player player, Block block, int corner) {
        if (block == null || !allowed(player, permissionFor(Mode.RANDOM))) {
            return;
        }
        // Corners keep the block's integer coordinates with zero yaw and pitch, unlike handleSet's
        // centred, facing-aware target.
        Location point = new Location(block.getWorld(),
                block.getX(), block.getY(), block.getZ(), 0f, 0f);
        plugin.getSpawnManager().setRandomCorner(player, point, corner);
    }

    /**
     * The mode is changed on the item, which is then put back in the hand; the confirmation uses
     * the next mode's name, localized for the player.
     */
    private void handleCycle(Player player, ItemStack item, Mode current) {
        Mode next = current.next();
        SpawnWand.setMode(plugin, player, item, next);
        Compat.setItemInHand(player, item);
        plugin.msg().send(player, "wand-mode-changed",
                "{mode}", plugin.lang().get(player, next.nameKey()));
    }

    /**
     * WORLD and RANDOM share the setspawn permission with SPAWN; only first spawn and lobby have
     * their own.
     */
    private static String permissionFor(Mode mode) {
        switch (mode) {
            case FIRSTSPAWN:
                return "advancedspawn.setfirstspawn";
            case LOBBY:
                return "advancedspawn.setlobby";
            case SPAWN:
            case WORLD:
            case RANDOM:
            default:
                return "advancedspawn.setspawn";
        }
    }
}
