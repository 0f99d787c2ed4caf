/*
 * Checks that set spawns survive a restart under each storage backend, and that spawns move
 * between config.yml, spawns.yml and a database. roundTrip is the shared scenario: it sets three
 * kinds of spawn, deletes one, restarts on the same folder and reads them back through a first
 * join and /spawn. storage() saves config.yml before applying storage.type, so the restarted
 * server picks the same backend. FailingDatabase is handed straight to the spawn manager to see
 * how spawns.yml and a backend whose reads or writes throw are left. The MySQL test runs only when
 * the MYSQL_ environment variables are present.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.example.advancedspawn.storage.SpawnStorage;
import com.example.advancedspawn.storage.StoredLocation;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 18: spawns kept in YAML, SQLITE and MYSQL; config.yml -> spawns.yml and YAML -> database migration. */
class StorageTest extends ServerTestBase {

    /**
     * Paths are relative to the plugin folder, and file("") is the folder itself (used at 464).
     */
    private File file(String name) {
        return new File(dir, "plugins/AdvancedSpawn/" + name);
    }

    /**
     * Gives world, x and z; y is left out because every spot here is at y 64.
     */
    private String at(String name) {
        Location l = server.getPlayerExact(name).getLocation();
        return l.getWorld().getName() + " " + l.getX() + " " + l.getZ();
    }

    /** Sets config values, saves config.yml and applies the storage, as the settings menu does. */
    private void storage(Object... pairs) {
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and
        // a key that is not a String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            plugin.getConfig().set((String) pairs[i], pairs[i + 1]);
        }
        // The saved file is what the later restart reads, so the chosen backend outlasts it.
        plugin.persistConfig();
        plugin.applyConfigChanges("storage.type");
    }

    /** Stores a spawn, a nether world spawn and a first spawn that is deleted, restarts, reads them back. */
    private void roundTrip(Object... pairs) throws Exception {
        start(false);
        storage(pairs);
        // This sets the main spawn at world 10,-5, then in world_nether sets that world's spawn
        // and a first spawn at 3,3, and deletes the first spawn.
        run("join Steve", "op Steve", "move Steve 10 64 -5", "Steve /setspawn", "move Steve 3 64 3 world_nether",
                "Steve /setspawn world", "Steve /setfirstspawn", "Steve /delspawn firstspawn");
        restart(false);
        set("teleport.delay-seconds", 0);
        set("per-world.enabled", true);
        // Alex is new on the restarted server, so his join shows where first joins go; wait 2
        // gives the join two ticks to place him.
        run("join Alex", "wait 2", "join Steve", "move Steve 50 64 50 world_nether", "Steve /spawn");
        assertEquals("world 10.0 -5.0", at("Alex"), "first join at the spawn: spawn kept, first spawn deleted");
        assertEquals("world_nether 3.0 3.0", at("Steve"), "world spawn kept");
    }

    @Test
    void yamlKeepsSpawnsOverRestart() throws Exception {
        roundTrip("storage.type", "YAML");
    }

    @Test
    void sqliteKeepsSpawnsOverRestart() throws Exception {
        // A custom file name shows that storage.sqlite.file is honoured.
        roundTrip("storage.type", "SQLITE", "storage.sqlite.file", "kept.db");
        assertTrue(file("kept.db").exists());
        assertFalse(file("spawns.yml").exists(), "nothing written to spawns.yml");
    }

    @Test
    void mysqlKeepsSpawnsOverRestart() throws Exception {
        // The test is skipped unless all five MYSQL_ variables are set. PORT must be a whole
        // number for parseInt.
        String[] keys = {"HOST", "PORT", "DATABASE", "USER", "PASSWORD"};
        String[] env = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            env[i] = System.getenv("MYSQL_" + keys[i]);
            assumeTrue(env[i] != null, "MYSQL_" + keys[i] + " not set: MySQL storage test skipped");
        }
        roundTrip("storage.mysql.host", env[0], "storage.mysql.port", Integer.parseInt(env[1]),
                "storage.mysql.database", env[2], "storage.mysql.username", env[3], "storage.mysql.password", env[4],
                "storage.mysql.table-prefix", "t" + System.nanoTime() + "_", "storage.type", "MYSQL");
        assertFalse(file("spawns.yml").exists(), "nothing written to spawns.yml");
    }

    @Test
    void switchingToSqliteMovesSpawnsOutOfSpawnsYml() throws Exception {
        start(false);
        run("join Steve", "op Steve", "move Steve 10 64 -5", "Steve /setspawn");
        storage("storage.type", "SQLITE");
        // After the switch, the spawn no longer sits in spawns.yml, so the read after the restart
        // must come from the database.
        assertFalse(YamlConfiguration.loadConfiguration(file("spawns.yml")).isSet("spawn"), "left in spawns.yml");
        restart(false);
        set("teleport.delay-seconds", 0);
        run("join Steve", "Steve /spawn");
        assertEquals("world 10.0 -5.0", at("Steve"), "spawn read from spawns.db");
    }

    @Test
    void legacyConfigSectionsMoveToSpawnsYml() throws Exception {
        // config.yml is written before start, with spawn, firstspawn and worldspawns sections
        // inside it and a zero delay.
        file("").mkdirs();
        Files.write(file("config.yml").toPath(), ("teleport:\n  delay-seconds: 0\nper-world:\n  enabled: true\n"
                + "spawn:\n  world: world\n  x: 10.0\n  y: 64.0\n  z: -5.0\n"
                + "firstspawn: {world: world, x: 20.0, y: 64.0, z: 20.0}\n"
                + "worldspawns:\n  world_nether: {world: world_nether, x: 3.0, y: 64.0, z: 3.0}\n")
                .getBytes(StandardCharsets.UTF_8));
        start(false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        // Startup must have taken the three sections out of config.yml.
        assertFalse(config.isSet("spawn") || config.isSet("firstspawn") || config.isSet("worldspawns"), "left in config.yml");
        run("join Steve", "wait 2");
        // Steve's first join lands on the moved first spawn at 20,20.
        assertEquals("world 20.0 20.0", at("Steve"), "first spawn moved");
        run("Steve /spawn");
        assertEquals("world 10.0 -5.0", at("Steve"), "spawn moved");
        run("move Steve 50 64 50 world_nether", "Steve /spawn");
        assertEquals("world_nether 3.0 3.0", at("Steve"), "world spawn moved");
    }

    @Test
    void unwritableSpawnsYmlLeavesLegacySectionsInConfig() throws Exception {
        // spawns.yml is created as a folder, so it cannot be written as a file, and the spawn
        // section must stay in config.yml.
        file("spawns.yml").mkdirs();
        Files.write(file("config.yml").toPath(), "spawn: {world: world, x: 10.0, y: 64.0, z: -5.0}\n"
                .getBytes(StandardCharsets.UTF_8));
        start(false);
        assertEquals("world", YamlConfiguration.loadConfiguration(file("config.yml")).getString("spawn.world"));
    }

    /** A database that cannot be read (down) or cannot be written (full). */
    private static final class FailingDatabase implements SpawnStorage {
        final Map<String, StoredLocation> rows = new HashMap<>();
        final boolean down;

        FailingDatabase(boolean down) {
            this.down = down;
        }

        @Override
        public Map<String, StoredLocation> loadAll() throws Exception {
            if (down) {
                throw new Exception("connection timed out");
            }
            // A copy, so callers cannot change rows through the returned map.
            return new HashMap<>(rows);
        }

        @Override
        public void save(String key, StoredLocation location) throws Exception {
            if (!down) {
                throw new Exception("disk full");
            }
            rows.put(key, location);
        }

        @Override
        public void delete(String key) {
            rows.remove(key);
        }

        @Override
        public boolean supportsAsync() {
            return true;
        }

        @Override
        public void close() {
        }
    }

    @Test
    void failingDatabaseLeavesSpawnsYmlAndItsOwnRows() throws Exception {
        start(false);
        run("join Steve", "op Steve", "move Steve 10 64 -5", "Steve /setspawn");
        FailingDatabase down = new FailingDatabase(true);
        // The database already holds its own spawn at x 1, while spawns.yml holds x 10.
        down.rows.put("spawn", new StoredLocation("world", 1, 64, 1, 0, 0));
        plugin.getSpawnManager().setStorage(down);
        run("wait 2");
        // loadAll throws on this instance, yet its row at x 1 is not replaced by the spawns.yml
        // one at x 10, although save works.
        assertEquals(1.0, down.rows.get("spawn").x, "newer database row kept");
        assertTrue(YamlConfiguration.loadConfiguration(file("spawns.yml")).isSet("spawn"), "spawn left in spawns.yml");
        // This instance reads fine but cannot save, so the spawn must stay in spawns.yml.
        plugin.getSpawnManager().setStorage(new FailingDatabase(false));
        run("wait 2");
        assertTrue(YamlConfiguration.loadConfiguration(file("spawns.yml")).isSet("spawn"), "unsaved spawn left in spawns.yml");
    }

    @Test
    void unreachableMysqlFallsBackToYaml() throws Exception {
        start(false);
        set("teleport.delay-seconds", 0);
        run("join Steve", "op Steve", "move Steve 10 64 -5", "Steve /setspawn", "move Steve 3 64 3");
        // The output is marked here so only log lines from the switch are checked.
        int mark = server.outputSize();
        // Port 1 on the loopback address is used as a MySQL server that cannot be reached.
        storage("storage.mysql.host", "127.0.0.1", "storage.mysql.port", 1, "storage.type", "MYSQL");
        String log = String.join("\n", server.outputSince(mark));
        assertTrue(log.contains("SEVERE: Could not initialize MYSQL storage") && log.contains("Falling back to YAML"), log);
        run("Steve /spawn");
        // After the fallback, /spawn still reads the spawn at 10,-5 from spawns.yml.
        assertEquals("world 10.0 -5.0", at("Steve"), "spawns.yml still read");
    }
}
