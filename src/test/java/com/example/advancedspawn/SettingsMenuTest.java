/*
 * Drives /spawnconfig through click verbs on menu slots and through chat lines typed as Steve,
 * then checks the plugin's live settings, config.yml on disk and which menu page is open. setUp
 * leaves op Steve with the top menu open, and slot numbers refer to whichever page is currently
 * open, so each click sequence only works in the order given. A typed value is entered either as a
 * plain chat line or with /spawnconfig set. Wrong values keep the prompt open, while cancel or a
 * valid value ends it and reopens the page.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 12: /spawnconfig, the settings menu: each click kind, typed values and their errors, /spawnconfig set. */
class SettingsMenuTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start(false);
        run("join Steve", "op Steve", "Steve /spawnconfig");
    }

    /**
     * Reads config.yml as saved to disk, to show that an edit was written and not only held in
     * memory.
     */
    private String configFile() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "plugins/AdvancedSpawn/config.yml").toPath()), "UTF-8");
    }

    /**
     * Returns null while no menu is open, for example while a typed value is awaited.
     */
    private Inventory menu() {
        return server.getPlayerExact("Steve").getOpenMenu();
    }

    @Test
    void clicksEditInPlace() throws Exception {
        String hub = run("look Steve");
        // Splitting on the phrase yields one more piece than it has occurrences, so 14 pieces
        // means 13 buttons that open a page.
        assertEquals(14, hub.split("Click to open").length, hub);
        assertTrue(hub.contains("slot 0: BOOK \"&eLanguage\"") && hub.contains("slot 12: BEDROCK \"&eVoid\""), hub);
        // Slot 9 opens the Teleport page. On slot 0, a left click adds 1, shift_left adds 10 and
        // right subtracts 1. Slot 1 toggles countdown messages.
        run("click Steve 9", "click Steve 0", "click Steve 0 shift_left", "click Steve 0 right", "click Steve 1");
        assertEquals(13, plugin.settings().delaySeconds); // 3 +1 +10 -1
        assertFalse(plugin.settings().countdownMessages);
        String file = configFile();
        assertTrue(file.contains("delay-seconds: 13") && file.contains("countdown-messages: false"), file);
        assertTrue(run("look Steve").contains("Value: &a13"), "the page is redrawn");
        run("click Steve 17", "click Steve 7", "click Steve 1", "click Steve 1"); // SERVER > LOCATION > SPAWN
        assertTrue(plugin.settings().lobbyModeSpawn);
        // A right click on the same slot sets the lobby mode to location.
        run("click Steve 1 right");
        assertTrue(plugin.settings().lobbyModeLocation);
    }

    @Test
    void typedTextIsSavedAndApplied() throws Exception {
        run("click Steve 7");
        // On the /lobby page, slot 2 asks for the server name in chat and closes the menu so the
        // player can type.
        String out = run("click Steve 2");
        assertTrue(out.contains("&elobby.server-name &7(now &elobby&7)"), out);
        assertNull(menu());
        out = run("Steve hub2");
        // The typed line is taken as the value and not broadcast as chat.
        assertFalse(out.contains("<Steve>"), "kept out of chat: " + out);
        assertEquals("hub2", plugin.settings().lobbyServerName);
        assertTrue(configFile().contains("server-name: \"hub2\""));
        // Once the value is saved, the page the edit came from opens again.
        assertEquals("Settings: /lobby", menu().getTitle());
    }

    @Test
    void badNumbersAskAgainUntilAGoodOneLands() {
        run("click Steve 9");
        // A drop click on the delay slot asks for a typed number rather than stepping the value.
        assertTrue(run("click Steve 0 drop").contains("&eteleport.delay-seconds &7(now &e3&7)"));
        assertTrue(run("Steve abc").contains("That is not a number"));
        String out = run("Steve 999");
        // 999 is outside the allowed range 0..60, so it is refused and the setting keeps 3.
        assertTrue(out.contains("between &e0 &cand &e60"), out);
        assertEquals(3, plugin.settings().delaySeconds);
        // The prompt stays open through both errors, so this line is still taken as the value.
        run("Steve 5");
        assertEquals(5, plugin.settings().delaySeconds);
        assertEquals("Settings: Teleport", menu().getTitle());
    }

    @Test
    void textErrorsCancelAndTheSetCommand() {
        // The set subcommand needs a prompt opened from the menu first.
        assertTrue(run("Steve /spawnconfig set x").contains("No setting is waiting"));
        run("join Alex");
        assertTrue(run("Alex /spawnconfig").contains("You don't have permission"));
        run("click Steve 7", "click Steve 2");
        // A line with no text is refused, and the prompt stays open.
        assertTrue(run("Steve").contains("can't be empty"));
        assertTrue(run("Steve /spawnconfig set cancel").contains("Edit cancelled"));
        // After cancel, the line is ordinary chat again and the server name keeps its old value.
        assertTrue(run("Steve hub3").contains("<Steve> hub3"), "the prompt is gone");
        assertEquals("lobby", plugin.settings().lobbyServerName);
        run("Steve /spawnconfig", "click Steve 1", "click Steve 1");
        // The wand item must name a known material. The lowercase stick on the next line is
        // accepted, and the new wand is then handed out as STICK.
        assertTrue(run("Steve stick_of_doom").contains("not a known item"));
        run("Steve /spawnconfig set stick");
        assertEquals("Settings: Wand", menu().getTitle());
        run("Steve /spawnwand");
        assertTrue(run("look Steve").contains("holding STICK"));
    }

    @Test
    void everyClickInAMenuIsCancelled() {
        Player steve = server.getPlayerExact("Steve");
        for (int slot : new int[] {40, -999, 13, 0, 0}) { // own inventory, outside, empty, Language, its item
            // Each click is a DROP, including those on the Language button and on an item on the
            // Language page. All of them must be cancelled, and the second one must not leave the
            // page.
            InventoryClickEvent click = new InventoryClickEvent(steve, menu(), slot, ClickType.DROP);
            server.getPluginManager().callEvent(click);
            assertTrue(click.isCancelled(), "slot " + slot);
        }
        assertEquals("Settings: Language", menu().getTitle());
        // A chest not opened by the plugin is not a settings menu, so its click goes through.
        InventoryClickEvent chest = new InventoryClickEvent(steve, new Inventory(null, 9, "Chest"), 0, ClickType.LEFT);
        server.getPluginManager().callEvent(chest);
        assertFalse(chest.isCancelled(), "other inventories are left alone");
    }
}
