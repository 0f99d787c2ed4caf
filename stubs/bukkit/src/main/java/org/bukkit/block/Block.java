// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/** A view of one block position of a world. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    /**
     * No physics or neighbour updates here, unlike Bukkit's setType.
     */
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }
}
