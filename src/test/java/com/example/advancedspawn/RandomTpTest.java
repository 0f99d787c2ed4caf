/*
 * Exercises /randomtp and /randomtpall against regions written as WorldGuard regions.yml files,
 * then checks where players land and what the commands print. Most tests call ready(), which
 * starts the server with the WorldGuard classes loaded, turns the integration on and sets the
 * teleport delay to zero, so a move finishes within the same console run. assertIn then checks the
 * landing spot. Tab completion of the commands is covered at the end, including region names read
 * from the same files.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/**
 * Jobs 10 and 11: /randomtp [region] and /randomtpall [region] [world] through the WorldGuard stand-in,
 * and Tab completion of the commands (region names come from it).
 */
class RandomTpTest extends ServerTestBase {

    /**
     * Region arena spans x and z 10..20 (y 50..80), so a random spot from it must pass
     * assertIn(..., 10, 20).
     */
    private static final String ARENA = "arena 10 50 10 20 80 20";

    /** Writes a world's regions file, each region "id minX minY minZ maxX maxY maxZ". */
    private void regions(String world, String... defs) throws Exception {
        // The file is rebuilt from scratch, so a second call for the same world replaces the
        // regions of the first call rather than adding to them.
        StringBuilder yml = new StringBuilder("regions:\n");
        for (String def : defs) {
            // Each def splits into seven words that fill the seven %s in order: id, min x y z,
            // then max x y z. The cast to Object[] spreads them as varargs, and a def with fewer
            // words makes String.format throw.
            yml.append(String.format("  %s: {type: cuboid, min: {x: %s, y: %s, z: %s}, max: {x: %s, y: %s, z: %s}}\n",
                    (Object[]) def.split(" ")));
        }
        // The path sits under the server folder, in a per-world folder that may not exist yet,
        // hence the mkdirs on the next line.
        File file = new File(dir, "plugins/WorldGuard/worlds/" + world + "/regions.yml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), yml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** WorldGuard on, no countdown; world holds arena, a sky region and a one-column pool. */
    private void ready() throws Exception {
        // The config keys set next exist only once the plugin is running, so start must come
        // first.
        start(true);
        set("worldguard.enabled", true);
        set("teleport.delay-seconds", 0);
        // Sky lies wholly from y 80 up, far above the y 64 spot that assertIn expects. Pool is a
        // single x,z column at 50,50, so one block decides whether it holds a safe spot.
        regions("world", ARENA, "spawnzone -10 60 -10 -5 70 -5", "sky 30 80 30 40 90 40", "pool 50 60 50 50 70 50");
    }

    /** The player stands on a solid block at y 64 inside the square min..max (x and z) of the world. */
    private void assertIn(String name, String world, int min, int max) {
        Location at = server.getPlayerExact(name).getLocation();
        assertEquals(world, at.getWorld().getName());
        assertEquals(64.0, at.getY(), name);
        // Bounds take whole blocks min..max: with 10 and 20, x may run from just above 10 to just
        // below 21; with 50 and 50, only the one column (50, 51) passes.
        assertTrue(at.getX() > min && at.getX() < max + 1 && at.getZ() > min && at.getZ() < max + 1, at.toString());
        // The block under the feet at y 63 must be solid, which rules out landing over air or
        // water.
        assertTrue(at.getWorld().getBlockAt(at.getBlockX(), 63, at.getBlockZ()).getType().isSolid());
    }

    @Test
    void randomTpLandsOnASafeBlockInTheRegion() throws Exception {
        ready();
        run("join Steve");
        // With no name and four regions in the world, the names come back sorted rather than in
        // file order.
        assertTrue(run("Steve /randomtp").contains("Several regions: &earena, pool, sky, spawnzone&c."));
        // The name typed in capitals still matches arena, and the reply shows the stored id.
        assertTrue(run("Steve /randomtp ARENA").contains("Teleported to a random spot in &earena"));
        assertIn("Steve", "world", 10, 20);
    }

    @Test
    void regionChoice() throws Exception {
        ready();
        run("join Steve");
        assertTrue(run("Steve /randomtp nowhere").contains("Region &enowhere &cnot found."));
        // world_nether has no regions file yet at this point.
        run("move Steve 0.5 64 0.5 world_nether");
        assertTrue(run("Steve /randomtp").contains("There are no regions here."));
        // The file is written while the server runs, and the next /randomtp already sees the
        // region.
        regions("world_nether", "only 100 50 100 104 80 104");
        assertTrue(run("Steve /randomtp").contains("random spot in &eonly"), "a single region needs no name");
        assertIn("Steve", "world_nether", 100, 104);
    }

    @Test
    void unavailableWhenDisabledOrWithoutWorldGuard() throws Exception {
        // The WorldGuard classes are loaded but worldguard.enabled is left at its default, and
        // both commands refuse.
        start(true);
        regions("world", ARENA);
        run("join Steve");
        assertTrue(run("Steve /randomtp arena").contains("need WorldGuard 7+"));
        assertTrue(run("/randomtpall arena").contains("need WorldGuard 7+"));
        // The restart on the same folder has no WorldGuard classes, and turning the setting on
        // afterwards still leaves the commands refusing.
        restart(false);
        set("worldguard.enabled", true);
        run("join Steve");
        assertTrue(run("Steve /randomtp arena").contains("need WorldGuard 7+"));
    }

    @Test
    void noSafeSpotInTheAirOrOverLiquid() throws Exception {
        ready();
        // Water at 50,64,50 fills the only column of pool.
        run("join Steve", "block world 50 64 50 water");
        assertTrue(run("Steve /randomtp sky").contains("No safe spot was found"));
        assertTrue(run("Steve /randomtp pool").contains("No safe spot was found"));
        // The failed attempts leave Steve where he stood.
        assertEquals(0.5, server.getPlayerExact("Steve").getLocation().getX());
        set("worldguard.avoid-liquids", false);
        // With avoid-liquids off, the water column counts, and assertIn accepts it because the
        // block below at y 63 is solid.
        assertTrue(run("Steve /randomtp pool").contains("random spot in &epool"));
        assertIn("Steve", "world", 50, 50);
    }

    @Test
    void randomTpAllScattersEveryoneAndCounts() throws Exception {
        ready();
        // Alex sits in another world, and /randomtpall still pulls him into arena.
        run("join Steve", "join Alex", "move Alex 5 64 5 world_nether");
        assertTrue(run("/randomtpall arena").contains("Sent &e2 &aplayer(s) into &earena"));
        assertIn("Steve", "world", 10, 20);
        assertIn("Alex", "world", 10, 20);
        String out = run("/randomtpall sky");
        // Both players fail in sky, so the sent count is 0 and the failure count is 2.
        assertTrue(out.contains("Sent &e0") && out.contains("&e2 &cplayer(s) could not be placed."), out);
        run("perm Alex advancedspawn.bypass.tpall true");
        // The bypass permission keeps Alex out, so only Steve is sent, and Alex stays where arena
        // put him.
        assertTrue(run("/randomtpall spawnzone").contains("Sent &e1"));
        assertIn("Alex", "world", 10, 20);
    }

    @Test
    void regionInTwoWorlds() throws Exception {
        ready();
        // A second arena in world_nether makes the name ambiguous for the console.
        regions("world_nether", "arena 100 50 100 110 80 110");
        run("join Steve", "op Steve");
        assertTrue(run("/randomtpall arena").contains("exists in several worlds (&eworld, world_nether&c)"));
        // With no argument, the listing tags the region with its world.
        assertTrue(run("/randomtpall").contains("arena (world_nether)"));
        assertTrue(run("/randomtpall arena mars").contains("World &emars &cdoes not exist."));
        assertTrue(run("/randomtpall arena world_nether").contains("Sent &e1"));
        assertIn("Steve", "world_nether", 100, 110);
        assertTrue(run("Steve /randomtpall arena").contains("Sent &e1"), "a player's own world comes first");
        assertIn("Steve", "world_nether", 100, 110);
    }

    @Test
    void tabOffersArgumentsOnlyToWhoMayUseThem() throws Exception {
        ready();
        run("join Steve", "join Alex", "op Steve");
        // The first /spawn argument offers all, then the online players in join order.
        assertEquals("[Steve] tab: all\n[Steve] tab: Steve\n[Steve] tab: Alex\n", run("tab Steve /spawn "));
        assertEquals("[Steve] tab: world\n[Steve] tab: world_nether\n", run("tab Steve /spawn all w"));
        // Alex is not op and gets no suggestions for any of the three commands.
        assertEquals("", run("tab Alex /spawn ", "tab Alex /delspawn ", "tab Alex /randomtpall "));
        assertEquals("[console] tab: world\n", run("tab /delspawn w"));
        assertEquals("[Steve] tab: random\n", run("tab Steve /spawnwand r"));
        assertTrue(run("tab Steve /randomtp A").endsWith("\n[Steve] tab: arena\n"), "only arena");
        // Only names starting with s are offered: arena and pool drop out.
        assertEquals("[console] tab: sky\n[console] tab: spawnzone\n", run("tab /randomtpall s"));
    }
}
