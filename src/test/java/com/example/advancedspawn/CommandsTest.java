/*
 * Drives the plugin's commands end to end through scripted steps handed to run, and checks the
 * text run returns and where players end up. setUp leaves every test with a zero teleport delay,
 * an opped Steve, the spawn stored at world 0.5 64.0 0.5, and both players moved off it. Each test
 * then sets config keys and reads back chat, teleport and plugin-message lines. Restarts in the
 * middle of a test check that first joins and deletions are still there after the server comes
 * back.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2-7 and 13: /spawn PLAYER|all, /setspawn [world], first spawn, lobby, /back, /delspawn, reload, help. */
class CommandsTest extends ServerTestBase {

    /**
     * Steve runs /setspawn where he joined, so the spawn is world 0.5 64.0 0.5. Steve is then
     * moved to x 20 and Alex to x 30, which lets a test tell a teleport from a refusal by x alone.
     */
    @BeforeEach
    void setUp() throws Exception {
        start(false);
        set("teleport.delay-seconds", 0);
        run("join Steve", "op Steve", "join Alex", "Steve /setspawn", "move Steve 20 64 20", "move Alex 30 64 30");
    }

    /** Asserts the output holds every part, and returns it. */
    static String has(String out, String... parts) {
        // Fails on the first missing part and puts the whole output in the message, so a wrong
        // prefix or colour code can be seen at once.
        for (String part : parts) {
            assertTrue(out.contains(part), "no \"" + part + "\" in:\n" + out);
        }
        return out;
    }

    /**
     * Reads the live position from the server, not from the output, so a refusal that prints
     * nothing is still caught.
     */
    private double x(String player) {
        return server.getPlayerExact(player).getLocation().getX();
    }

    @Test
    void spawnOthersAndAll() {
        // One command yields three lines: Alex's teleport, Alex being told Steve sent him, and
        // Steve's confirmation.
        has(run("Steve /spawn Alex"), "[Alex] teleported to world 0.5 64.0 0.5", "by &eSteve", "Sent &eAlex");
        run("move Alex 5 64 5 world_nether");
        // With a world named, only players standing in world_nether are sent; Alex is the only one
        // there, so the count is 1 and Steve stays at x 20.
        has(run("Steve /spawn all world_nether"), "[Alex] teleported to world 0.5", "Sent &e1 ");
        assertEquals(20.0, x("Steve"), "only players in the named world");
        run("move Alex 5 64 5", "perm Alex advancedspawn.bypass.tpall true");
        // The console has no position of its own. Alex holds bypass.tpall, so only Steve is moved
        // and the count is again 1.
        has(run("/spawn all"), "[Steve] teleported to world 0.5", "[console] &8[&6Spawn&8] &7&aSent &e1 ");
        assertEquals(5.0, x("Alex"), "bypass.tpall is skipped");
    }

    @Test
    void perWorldSpawnWithGlobalAndDenyFallback() {
        run("move Steve 5 64 5 world_nether");
        // The per-world spawn is stored even while per-world spawns are off, with a warning, and
        // /spawn still goes to the global spawn.
        has(run("Steve /setspawn world"), "world &eworld_nether &aset at &e5.0, 64.0, 5.0", "Per-world spawns are off");
        has(run("Steve /spawn"), "[Steve] teleported to world 0.5");
        set("per-world.enabled", true);
        run("move Steve 9 64 9 world_nether");
        // The nether spawn keeps the exact 5.0 Steve stood on, without the .5 centring the global
        // spawn shows.
        has(run("Steve /spawn"), "[Steve] teleported to world_nether 5.0 64.0 5.0");
        // Alex is in world, which has no per-world spawn, so the default fallback sends him to the
        // global spawn.
        has(run("Alex /spawn"), "[Alex] teleported to world 0.5");
        set("per-world.fallback", "DENY");
        run("move Alex 30 64 30");
        // With fallback DENY, a world without its own spawn refuses. Sending Alex as Steve is
        // refused the same way, and Alex stays at x 30.
        has(run("Alex /spawn"), "[Alex] &8[&6Spawn&8] &7&cWorld &eworld &chas no spawn");
        has(run("Steve /spawn Alex"), "[Steve] &8[&6Spawn&8] &7&cWorld &eworld &chas no spawn");
        assertEquals(30.0, x("Alex"));
        // An unknown argument prints the usage line instead of being taken as a world name.
        has(run("Steve /setspawn bogus"), "Usage: &c/setspawn [world]");
    }

    @Test
    void firstSpawnOnFirstJoinAndCommand() throws Exception {
        run("move Steve 7.5 64 7.5");
        has(run("Steve /setfirstspawn"), "First spawn set at &eworld 7.5, 64.0, 7.5");
        run("join Eve");
        // The first-join teleport is not immediate. It appears in the output only after the wait
        // step.
        has(run("wait 2"), "[Eve] teleported to world 7.5 64.0 7.5");
        run("move Steve 20 64 20");
        has(run("Steve /firstspawn"), "[Steve] teleported to world 7.5", "Teleported to the first spawn");
        restart(false);
        // After the restart Eve's earlier join is still on record, so she is not moved again.
        assertFalse(run("join Eve", "wait 2").contains("teleported"), "a returning player stays");
        // Players must rejoin and be opped again after a restart before they can run commands.
        run("join Steve", "op Steve", "/delspawn firstspawn");
        // With no first spawn, /firstspawn falls back to the main spawn. With neither stored, it
        // reports that no spawn is set.
        has(run("Steve /firstspawn"), "[Steve] teleported to world 0.5");
        run("/delspawn spawn");
        has(run("Steve /firstspawn"), "No spawn has been set yet");
    }

    @Test
    void lobbyInLocationSpawnAndServerModes() {
        has(run("Steve /lobby"), "/lobby is disabled");
        // /setlobby works while the lobby is off, and its reply points at lobby.mode LOCATION.
        has(run("move Steve 12 64 12", "Steve /setlobby"), "Lobby set at &eworld 12.0, 64.0, 12.0", "lobby.mode: LOCATION");
        set("lobby.enabled", true);
        set("lobby.mode", "LOCATION");
        run("move Steve 20 64 20");
        has(run("Steve /lobby"), "[Steve] teleported to world 12.0 64.0 12.0", "Teleported to the lobby");
        set("lobby.mode", "SPAWN");
        has(run("Steve /lobby"), "[Steve] teleported to world 0.5", "Teleported to the spawn");
        set("lobby.mode", "SERVER");
        set("lobby.server-name", "hub");
        // SERVER mode does not teleport; it sends Connect with the configured server name over the
        // BungeeCord channel.
        has(run("Steve /lobby"), "Sending you to the lobby", "[Steve] plugin message on BungeeCord: Connect hub");
    }

    @Test
    void backToDeathSpotSingleUseAndCooldown() {
        has(run("Steve /back"), "no death location");
        run("die Steve", "respawn Steve");
        assertEquals(0.5, x("Steve"));
        // The death spot is the x 20 position setUp gave Steve. Respawning first moved him to 0.5,
        // which shows /back really moves him.
        has(run("Steve /back"), "[Steve] teleported to world 20.0 64.0 20.0", "Returned to where you died");
        // Without single-use the death spot stays, so a second /back works too.
        has(run("Steve /back"), "Returned");
        set("back.single-use", true);
        run("Steve /back");
        has(run("Steve /back"), "no death location");
        set("back.cooldown-seconds", 1);
        // Die, /back to start the cooldown, then die again so a fresh death spot exists and only
        // the cooldown can block the next /back.
        run("die Steve", "Steve /back", "die Steve");
        has(run("Steve /back"), "Wait &e1");
        run("wait 20");
        has(run("Steve /back"), "Returned");
    }

    @Test
    void delSpawnEachTypeSpecifyAndNothing() throws Exception {
        // With only the spawn stored, a bare /delspawn knows what to delete.
        has(run("Steve /delspawn"), "Spawn deleted.");
        has(run("Steve /delspawn"), "There is nothing to delete");
        // Stores one of every kind: spawn, first spawn, lobby, the per-world spawn of world, a
        // random-area corner placed by a wand left click, and a per-world spawn of world_nether.
        run("Steve /setspawn", "Steve /setfirstspawn", "Steve /setlobby", "Steve /setspawn world",
                "Steve /spawnwand random", "gamemode Steve creative", "use Steve left 1 63 1",
                "move Steve 3 64 3 world_nether", "Steve /setspawn world");
        // With several points stored, a bare /delspawn lists them instead of picking one.
        has(run("Steve /delspawn"), "Several points are stored");
        // A bare "world" deletes the spawn of the world Steve stands in, here world_nether.
        has(run("Steve /delspawn spawn", "Steve /delspawn firstspawn", "Steve /delspawn lobby",
                "Steve /delspawn random", "Steve /delspawn world"), "Spawn deleted.", "First spawn deleted",
                "Lobby deleted", "Random spawn area deleted", "Spawn of world &eworld_nether &adeleted");
        // Each repeat reports its own "not set" message. The console must name the world, and
        // world_nether no longer has a spawn.
        has(run("Steve /delspawn lobby", "Steve /delspawn random", "/delspawn world", "/delspawn world world_nether",
                "Steve /delspawn bogus"), "No lobby has been set", "No random spawn area", "/delspawn world <world>",
                "World &eworld_nether &chas no spawn", "Usage: &c/delspawn [spawn|");
        has(run("Steve /delspawn"), "Several points are stored");
        // Only the per-world spawn of world is left, so "all" deletes 1. The restart that follows
        // shows the deletion was written to storage.
        has(run("/delspawn all"), "Deleted &e1 &aworld spawn(s)");
        restart(false);
        has(run("/delspawn all"), "There is nothing to delete");
    }

    @Test
    void reloadReadsTheFilesAndHelp() throws Exception {
        // The config and language files are edited on disk while the server runs. Nothing changes
        // until the reload.
        File folder = new File(dir, "plugins/AdvancedSpawn");
        edit(new File(folder, "config.yml"), "delay-seconds: 3", "delay-seconds: 1");
        edit(new File(folder, "lang/en.yml"), "Teleporting in", "Going in");
        // Before the reload, the teleport still happens at once with the old text.
        has(run("Steve /spawn"), "Teleported to the spawn");
        has(run("/advancedspawn reload"), "[console] &8[&6Spawn&8] &7&aConfiguration and messages reloaded");
        // The new delay of 1 and the edited message both show after the reload.
        has(run("Steve /spawn"), "Going in &e1");
        has(run("Steve /advancedspawn"), "/advancedspawn reload &7- reload");
    }

    /**
     * The assertion makes sure the replaced text was really there, so the edit can never be
     * silently skipped.
     */
    private static void edit(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(from), from);
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void playerOnlyNoPermissionAndUnknownPlayer() {
        // Each command that needs a player refuses the console with the same message.
        for (String c : new String[] {"spawn", "setspawn", "setfirstspawn", "firstspawn", "setlobby", "lobby", "back",
                "spawnwand"}) {
            has(run("/" + c), "[console] &8[&6Spawn&8] &7&cOnly players can use this command.");
        }
        // Alex is not opped, so each of these is refused for lack of permission.
        for (String c : new String[] {"spawn Steve", "spawn all", "setspawn", "setfirstspawn", "firstspawn", "setlobby",
                "spawnwand", "delspawn", "advancedspawn reload"}) {
            has(run("Alex /" + c), "[Alex] &8[&6Spawn&8] &7&cYou don't have permission");
        }
        // /spawn, /lobby and /back need no permission the default player lacks.
        assertFalse(run("Alex /spawn", "Alex /lobby", "Alex /back").contains("permission"));
        has(run("Steve /spawn Bob"), "Player &eBob &cis not online");
    }
}
