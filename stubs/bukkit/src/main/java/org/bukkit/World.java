// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** A flat world: bedrock at y 0, dirt up to 62, grass at 63, air above; placed blocks on top. */
public class World {
    /** The kind of world. */
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    /** The top of the generated ground. */
    public static final int GROUND = 63;

    private final String name;
    private final Environment environment;
    private final Map<String, Material> placed = new HashMap<String, Material>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return 0;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND + 1, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The block type stored at a position. */
    public synchronized Material typeAt(int x, int y, int z) {
        Material set = placed.get(x + "," + y + "," + z);
        if (set != null) {
            return set;
        }
        if (y < 0 || y > GROUND) {
            return Material.AIR;
        }
        return y == 0 ? Material.BEDROCK : y == GROUND ? Material.GRASS_BLOCK : Material.DIRT;
    }

    /** Stores a block type at a position. */
    public synchronized void setTypeAt(int x, int y, int z, Material type) {
        placed.put(x + "," + y + "," + z, type);
    }

    /** The y of the highest block that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = 255; y > 0; y--) {
            if (typeAt(x, y, z) != Material.AIR) {
                return y;
            }
        }
        return 0;
    }

    public void spawnParticle(Particle particle, Location at, int count,
                              double dx, double dy, double dz, double speed) {
        // This stub only records a line and ignores the offsets and speed, where Bukkit sends the
        // particles to nearby players.
        Bukkit.getServer().print(name, "particles " + particle + " x" + count + " at " + at);
    }
}
