// Stand-in for a Minecraft server console: the verbs that drive the in-memory server.
package org.bukkit.craftbukkit;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

/**
 * Reads one line at a time and acts on the server: {@code join NAME [LOCALE]}, {@code quit NAME},
 * {@code NAME /COMMAND}, {@code NAME TEXT} (chat), {@code /COMMAND} (console), {@code move},
 * {@code damage}, {@code die}, {@code respawn}, {@code use}, {@code break}, {@code click},
 * {@code close}, {@code op}, {@code perm}, {@code gamemode}, {@code sneak}, {@code block},
 * {@code wait}, {@code look}, {@code tab}. Each line returns the output lines it caused.
 */
public class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    /** Runs one line, then the tasks due, and returns the output lines that resulted. */
    public List<String> run(String line) {
        int mark = server.outputSize();
        try {
            execute(line.trim().split("\\s+"), line.replaceFirst("^\\s+", ""));
        } catch (Exception e) {
            server.print("server", "error: " + e);
        }
        server.getScheduler().runDue();
        return server.outputSince(mark);
    }

    private void execute(String[] w, String line) throws Exception {
        PluginManager events = server.getPluginManager();
        if (line.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), line.substring(1));
            return;
        }
        switch (w[0]) {
            case "join":
                server.join(w[1], w.length > 2 ? w[2] : "en_us");
                return;
            case "wait":
                server.getScheduler().advance(Long.parseLong(w[1]));
                return;
            case "tab":
                tab(line.substring(w[0].length()).replaceFirst("^\\s+", ""));
                return;
            case "block":
                server.getWorld(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4])).setType(material(w[5]));
                return;
            default:
                break;
        }
        Player p = w.length > 1 ? server.getPlayerExact(w[1]) : null;
        if (p == null) {
            p = server.getPlayerExact(w[0]);
            if (p == null) {
                throw new IllegalArgumentException("no such verb or online player: " + line);
            }
            String rest = line.substring(w[0].length()).trim();
            if (rest.startsWith("/")) {
                server.dispatch(p, rest.substring(1));
            } else {
                chat(p, rest);
            }
            return;
        }
        switch (w[0]) {
            case "quit":
                server.quit(p);
                break;
            case "move":
                World world = w.length > 5 ? server.getWorld(w[5]) : p.getWorld();
                Location from = p.getLocation();
                Location to = new Location(world, d(w[2]), d(w[3]), d(w[4]), from.getYaw(), from.getPitch());
                int teleports = p.getTeleportCount();
                PlayerMoveEvent move = new PlayerMoveEvent(p, from, to);
                events.callEvent(move);
                if (!move.isCancelled() && p.getTeleportCount() == teleports) {
                    // The player is placed at the location built here, not at one read back from
                    // the event. Bukkit moves the player to the event's destination, which a
                    // listener may have changed.
                    p.setLocation(to);
                }
                break;
            case "damage":
                EntityDamageEvent damage = new EntityDamageEvent(p,
                        EntityDamageEvent.DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)));
                events.callEvent(damage);
                // Nothing else comes of the damage. Only the event fires and this line is printed,
                // and the player's state is left as it was.
                server.print(p.getName(), damage.isCancelled() ? w[2] + " damage cancelled" : "took " + w[2] + " damage");
                break;
            case "die":
                events.callEvent(new PlayerDeathEvent(p));
                server.print("broadcast", p.getName() + " died");
                break;
            case "respawn":
                boolean bed = w.length > 2 && w[2].equals("bed");
                PlayerRespawnEvent respawn = new PlayerRespawnEvent(p,
                        bed ? p.getLocation() : server.getWorld("world").getSpawnLocation(), bed);
                events.callEvent(respawn);
                p.setLocation(respawn.getRespawnLocation());
                server.print(p.getName(), "respawned at " + p.getLocation());
                break;
            case "use":
                boolean left = w[2].equals("left");
                Block clicked = w.length > 5 ? p.getWorld().getBlockAt(i(w[3]), i(w[4]), i(w[5])) : null;
                Action action = clicked == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                        : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
                events.callEvent(new PlayerInteractEvent(p, action, clicked));
                break;
            case "break":
                Block block = p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                // The event gets only the player and not the block, unlike Bukkit's
                // BlockBreakEvent, which also carries the block being broken.
                BlockBreakEvent broken = new BlockBreakEvent(p);
                events.callEvent(broken);
                if (broken.isCancelled()) {
                    server.print(p.getName(), "break cancelled");
                } else {
                    server.print(p.getName(), "broke " + block.getType());
                    block.setType(Material.AIR);
                }
                break;
            case "click":
                Inventory menu = p.getOpenMenu();
                if (menu == null) {
                    throw new IllegalStateException(p.getName() + " has no menu open");
                }
                ClickType click = ClickType.valueOf((w.length > 3 ? w[3] : "left").toUpperCase(Locale.ROOT));
                events.callEvent(new InventoryClickEvent(p, menu, i(w[2]), click));
                break;
            case "close":
                p.closeInventory();
                break;
            case "op":
                p.setOp(true);
                break;
            case "perm":
                p.setPermission(w[2], Boolean.parseBoolean(w[3]));
                break;
            case "gamemode":
                p.setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                break;
            case "sneak":
                p.setSneaking(w[2].equals("on"));
                break;
            case "look":
                look(p);
                break;
            default:
                throw new IllegalArgumentException("unknown verb: " + w[0]);
        }
    }

    /** Fires the chat event off the main thread; an uncancelled line goes to everyone. */
    private void chat(Player p, String text) throws Exception {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
        Executors.newSingleThreadExecutor().submit(() -> server.getPluginManager().callEvent(event)).get();
        if (!event.isCancelled()) {
            // The text is printed as typed in a fixed format, so any message or format a listener
            // sets on the event is not shown, unlike Bukkit.
            server.print("chat", "<" + p.getName() + "> " + text);
        }
    }

    /** Prints what Tab offers for {@code [NAME] /COMMAND [ARGS]}, a line each; a trailing space asks for the next word. */
    private void tab(String rest) {
        CommandSender sender = server.getConsoleSender();
        String name = "console";
        if (!rest.startsWith("/")) {
            String[] split = rest.split(" ", 2);
            Player p = server.getPlayerExact(split[0]);
            if (p == null) {
                throw new IllegalArgumentException("no such online player: " + split[0]);
            }
            sender = p;
            name = p.getName();
            rest = split.length > 1 ? split[1].replaceFirst("^\\s+", "") : "";
        }
        if (!rest.startsWith("/")) {
            throw new IllegalArgumentException("usage: tab [NAME] /COMMAND [ARGS]");
        }
        for (String suggestion : server.tabComplete(sender, rest.substring(1))) {
            server.print(name, "tab: " + suggestion);
        }
    }

    private void look(Player p) {
        String name = p.getName();
        Location at = p.getLocation();
        server.print(name, "at " + at + " (block below: " + p.getWorld().getBlockAt(at.getBlockX(),
                at.getBlockY() - 1, at.getBlockZ()).getType() + "), " + p.getGameMode());
        ItemStack held = p.getInventory().getItemInMainHand();
        server.print(name, "holding " + (held == null ? "nothing" : held));
        Inventory menu = p.getOpenMenu();
        if (menu != null) {
            server.print(name, "menu \"" + menu.getTitle() + "\"");
            for (int slot = 0; slot < menu.getSize(); slot++) {
                if (menu.getItem(slot) != null) {
                    server.print(name, "  slot " + slot + ": " + menu.getItem(slot));
                }
            }
        }
    }

    private static int i(String text) {
        return (int) Math.floor(Double.parseDouble(text));
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    private static Material material(String text) {
        return Material.valueOf(text.toUpperCase(Locale.ROOT));
    }
}
