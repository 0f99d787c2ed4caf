/*
 * Checks /spawn timing: the default three-second countdown, its cancellation by moving to another
 * block or by taking damage, and the cooldown. setUp sets the spawn where Steve joined, then moves
 * him to 20,64,20, so a teleport shows as x 0.5. wait counts ticks at 20 per second: wait 60
 * covers the three seconds, and wait 20 covers a one-second cooldown.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 1: /spawn with its countdown, cooldown, and cancellation by moving or damage. */
class SpawnTeleportTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start(false);
        run("join Steve", "op Steve", "Steve /setspawn", "move Steve 20 64 20");
    }

    @Test
    void enablesWithEveryCommand() {
        for (String name : new String[] {"spawn", "setspawn", "setfirstspawn", "firstspawn", "setlobby", "lobby",
                "back", "randomtp", "randomtpall", "spawnconfig", "spawnwand", "delspawn", "advancedspawn"}) {
            assertTrue(server.getCommand(name) != null, name);
        }
    }

    @Test
    void countdownThenTeleport() {
        String out = run("Steve /spawn");
        assertTrue(out.contains("Teleporting in &e3"), out);
        out = run("wait 60");
        assertTrue(out.contains("Teleporting in &e1") && out.contains("Teleported to the spawn"), out);
        assertEquals(0.5, server.getPlayerExact("Steve").getLocation().getX());
    }

    @Test
    void movingOrDamageCancels() {
        run("Steve /spawn");
        // Moving from z 20 to 20.5 stays in the same block, so no message is printed.
        assertTrue(run("move Steve 20 64 20.5").isEmpty(), "moving inside the block keeps the countdown");
        assertTrue(run("move Steve 22 64 20").contains("you moved"));
        run("Steve /spawn");
        assertTrue(run("damage Steve ENTITY_ATTACK").contains("you took damage"));
        run("wait 60");
        // Both countdowns were cancelled, so waiting past their end leaves Steve at z 20.
        assertEquals(20.0, server.getPlayerExact("Steve").getLocation().getZ());
    }

    @Test
    void cooldownBlocksTheNextUse() {
        set("teleport.delay-seconds", 0);
        set("teleport.cooldown-seconds", 1);
        // With zero delay, /spawn teleports within the same run.
        assertTrue(run("Steve /spawn").contains("Teleported to the spawn"));
        assertTrue(run("Steve /spawn").contains("Wait &e1"));
        run("wait 20");
        assertTrue(run("Steve /spawn").contains("Teleported to the spawn"));
    }
}
