/*
 * Drives the spawn wand through the use verb (a right or left click, at a block or in the air),
 * plus sneak, break, gamemode and perm. has, imported from CommandsTest, takes the output and the
 * expected texts and returns the output (used at 600). A left click cycles the modes. A right
 * click on a block in Creative sets the current point one block above it, centred, so 5 63 5 gives
 * 5.5, 64.0, 5.5. In random mode, clicks on blocks set the corners instead.
 */
package com.example.advancedspawn;

import static com.example.advancedspawn.CommandsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 8: /spawnwand and the wand: cycling modes, setting points, random-area corners, break guard. */
class WandTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start(false);
        run("join Steve", "op Steve");
    }

    @Test
    void cyclesModesAndSetsEachPoint() {
        has(run("Steve /spawnwand"), "You got the spawn wand (&eSpawn&a)");
        // Outside Creative, the wand refuses to set points.
        has(run("use Steve right 5 63 5"), "only works in Creative mode");
        run("gamemode Steve creative");
        has(run("use Steve right 5 63 5"), "Spawn set at &eworld 5.5, 64.0, 5.5");
        has(run("use Steve left"), "Wand mode: &eFirst spawn");
        has(run("use Steve right 6 63 6"), "First spawn set at &eworld 6.5, 64.0, 6.5");
        // In the plain modes, a left click on a block also cycles the mode.
        has(run("use Steve left 0 63 0"), "Wand mode: &eWorld spawn");
        has(run("use Steve right 7 63 7"), "Spawn of world &eworld &aset at &e7.5, 64.0, 7.5");
        has(run("use Steve left"), "Wand mode: &eLobby");
        has(run("perm Steve advancedspawn.setlobby false", "use Steve right 8 63 8"), "You don't have permission");
        has(run("perm Steve advancedspawn.setlobby true", "use Steve right 8 63 8"), "Lobby set at &eworld 8.5");
        has(run("use Steve left"), "Wand mode: &eRandom area");
        has(run("Steve /spawnwand bogus"), "Usage: &c/spawnwand [spawn|firstspawn|world|lobby|random]");
    }

    @Test
    void randomCornersBreakGuardAndDisabled() throws Exception {
        has(run("Steve /spawnwand random", "gamemode Steve creative"), "spawn wand (&eRandom area&a)");
        // Corners keep whole block coordinates, and a single corner leaves the random area off.
        has(run("use Steve left 2 63 3"), "Corner 1 set at &eworld 2, 63, 3", "random area is off");
        assertEquals("", run("use Steve left"), "a plain left click in the air does nothing in random mode");
        // Corners 2,63,3 and 5,65,9 span 5-2+1 = 4, 65-63+1 = 3 and 9-3+1 = 7 blocks, counting
        // both ends.
        has(run("use Steve right 5 65 9"), "Corner 2 set at &eworld 5, 65, 9", "Random area ready: &e4x3x7");
        // A corner in another world replaces corner 2, and the area is not ready.
        String out = has(run("move Steve 0 64 0 world_nether", "use Steve right 1 63 1"),
                "other corner was in another world", "Corner 2 set at &eworld_nether 1, 63, 1");
        assertFalse(out.contains("ready"), out);
        // A sneaking left click leaves random mode and returns to Spawn.
        has(run("sneak Steve on", "use Steve left"), "Wand mode: &eSpawn");
        has(run("break Steve 1 63 1"), "break cancelled");
        // Once the wand is out of the hand, the same break goes through.
        server.getPlayerExact("Steve").getInventory().setItemInMainHand(null);
        has(run("break Steve 1 63 1"), "broke GRASS_BLOCK");
        run("Steve /spawnwand");
        set("wand.enabled", false);
        has(run("Steve /spawnwand"), "The spawn wand is disabled");
        // A wand handed out before it was disabled now does nothing.
        assertEquals("", run("use Steve right 1 63 1"), "a disabled wand does nothing");
    }
}
