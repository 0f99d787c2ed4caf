package com.example.advancedspawn.gui;

import com.example.advancedspawn.AdvancedSpawn;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Takes the next chat line of a player who owes the settings menu a typed
 * value: the message is kept out of chat and handed to
 * {@link ConfigGui#handleInput(Player, String)} on the main thread.
 */
public class ChatPromptListener implements Listener {

    private final AdvancedSpawn plugin;
    private final ConfigGui gui;

    public ChatPromptListener(AdvancedSpawn plugin, ConfigGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    /** Runs off the main thread: only checks the prompt and schedules the real work. */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        if (!gui.hasPrompt(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        final String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                gui.handleInput(player, message);
            }
        });
    }
}
