package com.example.advancedspawn.util;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Finds safe "wild" random spots: rejection sampling over a rectangular area.
 */
public final class RandomSpot {
    private RandomSpot() {
    }

    /** Optional extra acceptance check; null = accept. */
    public interface Filter {
        /** True when the block at (x, y, z) is an acceptable destination. */
        boolean contains(int x, int y, int z);
    }

    /**
     * Returns a safe random location, or null when nothing valid was found.
     *
     * @param avoidLiquid reject spots with water or lava at feet or head height
     * @param filter      optional acceptance check
     */
    public static Location find(World world, int minX, int maxX, int minZ, int maxZ,
                                int minY, int maxY, int attempts, boolean avoidLiquid,
                                Filter filter, float yaw, float pitch) {
        // minY is clamped to the world's real minimum height.
        int floor = Math.max(minY, Compat.getMinHeight(world));
        // An empty range returns null. This also keeps nextInt below from receiving zero or a
        // negative bound.
        if (maxX < minX || maxZ < minZ || maxY < floor) {
            return null;
        }
        boolean nether = "NETHER".equals(world.getEnvironment().name());
        Random random = new Random();

        // At least one attempt runs even when attempts is 0 or negative.
        for (int i = 0; i < Math.max(1, attempts); i++) {
            // Bounds are inclusive. minX = -100 and maxX = 100 gives 201 possible x values.
            int x = minX + random.nextInt(maxX - minX + 1);
            int z = minZ + random.nextInt(maxZ - minZ + 1);

            // Starting one above the highest block lets the downward scan test the surface block
            // as ground first.
            int top = Math.min(maxY, world.getHighestBlockYAt(x, z) + 1);
            if (nether) {
                // Stay below the nether roof.
                top = Math.min(top, 120);
            }
            if (top < floor) {
                continue; // surface below the minimum Y
            }
            // Past the check above, this value is just top. The filter sees the scan's start
            // height, not the y finally chosen.
            if (filter != null && !filter.contains(x, Math.max(floor, Math.min(maxY, top)), z)) {
                continue;
            }

            // Scan downward from the surface for a safe standing block.
            for (int y = top; y >= floor; y--) {
                if (isStandable(world, x, y, z, avoidLiquid)) {
                    // Centred in the block with feet at y + 1, on top of the ground block.
                    return new Location(world, x + 0.5, y + 1, z + 0.5, yaw, pitch);
                }
            }
        }
        return null;
    }

    /** Whether a player can stand with their feet at y+1 on top of block y. */
    private static boolean isStandable(World world, int x, int y, int z, boolean avoidLiquid) {
        Block ground = world.getBlockAt(x, y, z);
        Material groundType = ground.getType();
        if (!groundType.isSolid() || ground.isLiquid()) {
            return false;
        }
        String name = groundType.name();
        // Name matching covers every variant of each family, such as all *_LEAVES types, without
        // listing materials.
        if (name.contains("LEAVES") || name.contains("CACTUS") || name.contains("MAGMA")
                || name.contains("FIRE") || name.contains("WEB") || name.contains("BERRY")) {
            return false;
        }
        Block feet = world.getBlockAt(x, y + 1, z);
        Block head = world.getBlockAt(x, y + 2, z);
        // Needs two non-solid blocks of clearance for the player's body.
        if (feet.getType().isSolid() || head.getType().isSolid()) {
            return false;
        }
        if (avoidLiquid && (feet.isLiquid() || head.isLiquid())) {
            return false;
        }
        // Fire is not solid, so it passes the clearance check and needs this separate test.
        return !feet.getType().name().contains("FIRE");
    }
}
