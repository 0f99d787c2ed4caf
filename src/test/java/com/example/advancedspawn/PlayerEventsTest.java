/*
 * Checks the player event features through scripted steps and the output text run returns. These
 * are the random area spawn, join messages and the join counter, a skin head from a local HTTP
 * server, respawn, void rescue, fall protection after a teleport, titles, and the arrival sound
 * and particles. Most tests start from startWithSpawn: a zero delay and a spawn at 5.5 64 5.5 that
 * differs from the server's own 0.5 spawn. Restarts check that the join counter is kept on disk.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Jobs 9, 14, 15, 16, 17, 21, 22: random-area spawn, join, respawn, void, fall protection, titles, sound and particles. */
class PlayerEventsTest extends ServerTestBase {

    /** Starts with Steve as op and the spawn set at 5.5 64 5.5, Steve standing at 20 64 20. */
    private void startWithSpawn() throws Exception {
        // The teleport delay is set to 0, so /spawn moves the player at once and the output shows
        // where he lands.
        start(false);
        set("teleport.delay-seconds", 0);
        // Steve is moved away after /setspawn, so every later teleport shows in his position.
        run("join Steve", "op Steve", "move Steve 5.5 64 5.5", "Steve /setspawn", "move Steve 20 64 20");
    }

    private Location at(String name) {
        return server.getPlayerExact(name).getLocation();
    }

    @Test
    void randomAreaSpawnLandsOnDryGroundInside() throws Exception {
        startWithSpawn();
        // The wand's left click sets one corner at 10 63 10, and the right click below sets the
        // other at 11 63 10.
        run("gamemode Steve creative", "Steve /spawnwand random", "use Steve left 10 63 10");
        // The two corners span x 10 to 11, one block in y and in z: 2x1x1.
        assertTrue(run("use Steve right 11 63 10").contains("Random area ready: &e2x1x1"));
        // With random-area off, /spawn still goes to the fixed spawn.
        assertTrue(run("Steve /spawn").contains("teleported to world 5.5 64.0 5.5"), "random-area off: the spawn");
        set("random-area.enabled", true);
        // Water in the column at x 10 leaves x 11 as the only dry spot.
        run("block world 10 64 10 WATER");
        // Eight tries in a row must all land on the dry column, standing on y 63, centred at 11.5
        // 64.0 10.5.
        for (int i = 0; i < 8; i++) {
            assertTrue(run("Steve /spawn").contains("teleported to world 11.5 64.0 10.5"), "only the dry column");
        }
        run("block world 11 64 10 WATER");
        // With both columns wet, no spot is found and /spawn falls back to the fixed spawn.
        assertTrue(run("Steve /spawn").contains("teleported to world 5.5 64.0 5.5"), "no dry spot: the spawn");
        set("random-area.avoid-liquids", false);
        run("Steve /spawn");
        Location wet = at("Steve");
        // Once liquids are allowed, either column is accepted.
        assertTrue(wet.getY() == 64 && wet.getZ() == 10.5 && (wet.getX() == 10.5 || wet.getX() == 11.5), wet.toString());
    }

    @Test
    void joinMessagesBroadcastsCounterAndFirstJoinTeleport() throws Exception {
        start(false);
        // The first player gets the welcome and the number 1, and the default join broadcast is
        // still shown.
        String out = run("join Alex");
        assertTrue(out.contains("[Alex] &8[&6Spawn&8] &7&6Welcome to the server, &eAlex&6!\n[Alex] &7You are player number &e1"), out);
        assertTrue(out.contains("[broadcast] &eAlex joined the game"), out);
        run("op Alex", "move Alex 7.5 64 7.5", "Alex /setfirstspawn");
        // Bob is the second first join. Alex gets the announcement with #2, and Bob is sent to the
        // first spawn after the wait.
        out = run("join Bob", "wait 2");
        assertTrue(out.contains("[Alex] &8[&6Spawn&8] &7&eBob &7joined for the first time! &8(#2)"), out);
        assertTrue(out.contains("[Bob] teleported to world 7.5 64.0 7.5"), out);
        set("join.send-join-broadcast", true);
        set("join.send-join-message", true);
        set("join.hide-default-join-message", true);
        // With all three join options on, Bob's rejoin gives the welcome back and the server-wide
        // notice.
        out = run("quit Bob", "join Bob", "wait 2");
        assertTrue(out.contains("[Bob] &8[&6Spawn&8] &7&7Welcome back, &eBob&7.")
                && out.contains("[Alex] &8[&6Spawn&8] &7&eBob &7joined the server."), out);
        // A returning player gets no first-join text and no teleport, and the default join message
        // is hidden.
        assertFalse(out.contains("first time") || out.contains("joined the game") || out.contains("teleported"), out);
        restart(false);
        out = run("join Alex", "join Carl");
        // After a restart the count goes on at #3, Alex is not counted again, and data.yml holds
        // first-joins: 3.
        assertTrue(!out.contains("Alex &7joined for the first time") && out.contains("Carl &7joined for the first time! &8(#3)"), out);
        assertTrue(new String(Files.readAllBytes(new File(dir, "plugins/AdvancedSpawn/data.yml").toPath()), "UTF-8")
                .contains("first-joins: 3"));
    }

    @Test
    void skinHeadBesideThePrivateMessage() throws Exception {
        // A 2x2 image: red and blue on the top row, green bottom left, and the bottom right left
        // transparent.
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFFF0000);
        img.setRGB(1, 0, 0xFF0000FF);
        img.setRGB(0, 1, 0xFF00FF00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        final byte[] body = png.toByteArray();
        final List<String> asked = new ArrayList<String>();
        // Port 0 lets the system pick a free port; the URL is built from the real port below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records every path asked for, so the test can check the URL and that the head is cached.
        http.createContext("/head/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        http.start();
        try {
            start(false);
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            set("join.head-in-private-message.enabled", true);
            set("join.head-in-private-message.size", 4);
            set("join.head-in-private-message.api-url", base + "/head/{uuid}/{size}");
            set("join.send-join-message", true);
            String out = run("join Steve");
            // Each pixel is drawn as two full block characters after an &x hex colour code.
            String red = "&x&F&F&0&0&0&0\u2588\u2588";
            String blue = "&x&0&0&0&0&F&F\u2588\u2588";
            String green = "&x&0&0&F&F&0&0\u2588\u2588";
            // With size 4 each source pixel fills two columns and two rows. Rows 1 and 2 are both
            // red red blue blue, each put before a message line.
            assertTrue(out.contains("[Steve] " + red + red + blue + blue + " &8[&6Spawn&8] &7&6Welcome to the server, &eSteve"), out);
            assertTrue(out.contains("[Steve] " + red + red + blue + blue + " &7You are player number"), out);
            // The bottom rows are green green, then four spaces for the transparent pixel and one
            // separator space. No message line is left, so the line ends there.
            assertTrue(out.contains("[Steve] " + green + green + "     \n"), "transparent pixels as spaces: " + out);
            assertEquals(1, asked.size());
            // {uuid} and {size} in the template are filled with the player's UUID and the
            // configured size of 4.
            assertTrue(asked.get(0).endsWith("/" + server.getPlayerExact("Steve").getUniqueId() + "/4"), asked.get(0));
            out = run("quit Steve", "join Steve");
            assertTrue(out.contains(red + red + blue + blue + " &8[&6Spawn&8] &7&7Welcome back"), out);
            // On the rejoin the head comes from the cache; the server gets no second request.
            assertEquals(1, asked.size(), "the head is cached");
            set("join.head-in-private-message.api-url", base + "/missing/{uuid}");
            // No context answers /missing, so the request fails and the message is sent without a
            // head.
            out = run("join Bob");
            assertTrue(out.contains("[Bob] &8[&6Spawn&8] &7&6Welcome to the server, &eBob"), "no image: plain message " + out);
        } finally {
            http.stop(0);
        }
    }

    @Test
    void respawnAtSpawnKeepingBeds() throws Exception {
        startWithSpawn();
        // By default a respawn goes to the plugin's spawn.
        assertTrue(run("die Steve", "respawn Steve").contains("respawned at world 5.5 64.0 5.5"));
        run("move Steve 20 64 20");
        // A bed respawn is kept while respect-bed-spawn is on.
        assertTrue(run("respawn Steve bed").contains("respawned at world 20.0 64.0 20.0"), "bed kept");
        set("respawn.respect-bed-spawn", false);
        assertTrue(run("respawn Steve bed").contains("respawned at world 5.5 64.0 5.5"), "bed ignored");
        set("respawn.teleport-to-spawn", false);
        // With teleport-to-spawn off, the server's own respawn at 0.5 is used.
        assertTrue(run("respawn Steve").contains("respawned at world 0.5 64.0 0.5"), "server's own respawn");
    }

    @Test
    void voidRescueBelowTheThreshold() throws Exception {
        startWithSpawn();
        // y -4 is not below the threshold, so nothing happens; -10 is below it.
        assertFalse(run("move Steve 0 -4 0").contains("void"), "not below y -4");
        String out = run("move Steve 0 -10 0");
        assertTrue(out.contains("teleported to world 5.5 64.0 5.5") && out.contains("fell into the void"), out);
        // The rescue puts Steve back on the spawn's y of 64.
        assertEquals(64.0, at("Steve").getY());
        set("void.enabled", false);
        run("move Steve 0 -10 0");
        // With void rescue off, Steve is left at -10.
        assertEquals(-10.0, at("Steve").getY());
    }

    @Test
    void fallDamageCancelledOnlyJustAfterATeleport() throws Exception {
        startWithSpawn();
        set("teleport.no-fall-damage-seconds", 1);
        // No teleport has happened yet, so fall damage applies.
        assertTrue(run("damage Steve FALL").contains("took FALL damage"), "no teleport yet");
        run("Steve /spawn");
        assertTrue(run("damage Steve FALL").contains("FALL damage cancelled"));
        // Only fall damage is cancelled; other causes still hurt.
        assertTrue(run("damage Steve ENTITY_ATTACK").contains("took ENTITY_ATTACK damage"), "only falls");
        // The wait of 22 outlasts the one second, so protection has ended.
        assertTrue(run("wait 22", "damage Steve FALL").contains("took FALL damage"), "protection over");
        // The protection from this /spawn is dropped on quit, so it is gone after rejoining.
        run("Steve /spawn", "quit Steve", "join Steve");
        assertTrue(run("damage Steve FALL").contains("took FALL damage"), "quitting drops the protection");
        set("teleport.no-fall-damage-seconds", 0);
        // 0 turns the protection off even right after a teleport.
        assertTrue(run("Steve /spawn", "damage Steve FALL").contains("took FALL damage"), "0 = off");
    }

    @Test
    void titlesModes() throws Exception {
        startWithSpawn();
        String chat = "[Steve] &8[&6Spawn&8] &7&aTeleported to the spawn.";
        String title = "[Steve] title: &aTeleported to the spawn.";
        String out = run("Steve /spawn");
        // In the default mode messages go to chat only.
        assertTrue(out.contains(chat) && !out.contains("title:"), out);
        set("titles.mode", "TITLE");
        out = run("Steve /spawn", "Steve /setspawn");
        // In TITLE mode the teleport message becomes a title and leaves the chat.
        assertTrue(out.contains(title) && !out.contains(chat), out);
        assertTrue(out.contains("[Steve] &8[&6Spawn&8] &7&aSpawn set at"), "keys outside TITLE_KEYS stay in chat: " + out);
        set("titles.mode", "both");
        out = run("move Steve 0 -10 0");
        // In both mode the void message shows as a title and in chat.
        assertTrue(out.contains("[Steve] title: &eYou fell into the void") && out.contains("&7&eYou fell into the void"), out);
        // The console's name, CONSOLE, is put into the sent-by title.
        assertTrue(run("/spawn Steve").contains("[Steve] title: &aYou were sent to the spawn by &eCONSOLE"));
    }

    @Test
    void arrivalSoundAndParticles() throws Exception {
        startWithSpawn();
        String out = run("Steve /spawn");
        // The default sound plays at volume 1.0 and pitch 1.0.
        assertTrue(out.contains("[Steve] sound ENTITY_ENDERMAN_TELEPORT volume 1.0 pitch 1.0"), out);
        // The default particles are 40 PORTAL, drawn one block above the arrival point, at y 65.0.
        assertTrue(out.contains("[world] particles PORTAL x40 at world 5.5 65.0 5.5"), out);
        set("teleport.sound", "ENDERMAN_TELEPORT");
        set("teleport.sound-pitch", 1.5);
        set("teleport.particles", "flame");
        set("teleport.particle-count", 5);
        out = run("Steve /spawn");
        // The short ENDERMAN_TELEPORT resolves to ENTITY_ENDERMAN_TELEPORT, and the lower-case
        // flame is accepted.
        assertTrue(out.contains("sound ENTITY_ENDERMAN_TELEPORT volume 1.0 pitch 1.5") && out.contains("particles FLAME x5"), out);
        set("teleport.sound", "custom.ding");
        // A name that is not a known sound is played as a resource key.
        assertTrue(run("Steve /spawn").contains("sound custom.ding volume"), "unknown names are played by key");
        set("teleport.sound", "none");
        set("teleport.particles", "NONE");
        out = run("Steve /spawn");
        // "none" and "NONE" both turn off the sound and the particles, while the teleport still
        // happens.
        assertTrue(out.contains("Teleported to the spawn") && !out.contains("sound") && !out.contains("particles"), out);
    }
}
