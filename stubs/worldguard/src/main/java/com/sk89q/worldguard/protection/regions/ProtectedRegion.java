// Stand-in for the WorldGuard 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Locale;

/** A cuboid region: an id and two corners, both inclusive. */
public final class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;

    /**
     * Creates a cuboid region; the id is lower-cased and the corners are ordered so that
     * min &lt;= max on every axis.
     *
     * @param id the region id
     * @param pt1 one corner
     * @param pt2 the opposite corner
     */
    public ProtectedRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        // No id check here, while WorldGuard rejects an invalid id with IllegalArgumentException.
        this.id = id.toLowerCase(Locale.ROOT);
        this.min = BlockVector3.at(Math.min(pt1.getBlockX(), pt2.getBlockX()),
                Math.min(pt1.getBlockY(), pt2.getBlockY()), Math.min(pt1.getBlockZ(), pt2.getBlockZ()));
        this.max = BlockVector3.at(Math.max(pt1.getBlockX(), pt2.getBlockX()),
                Math.max(pt1.getBlockY(), pt2.getBlockY()), Math.max(pt1.getBlockZ(), pt2.getBlockZ()));
    }

    /**
     * The region id, lower-cased.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * The lowest corner.
     *
     * @return the minimum point
     */
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    /**
     * The highest corner.
     *
     * @return the maximum point
     */
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    /**
     * Whether a block lies inside the cuboid, bounds included.
     *
     * @param pt the block position
     * @return true if inside
     */
    public boolean contains(BlockVector3 pt) {
        return pt.getBlockX() >= min.getBlockX() && pt.getBlockX() <= max.getBlockX()
                && pt.getBlockY() >= min.getBlockY() && pt.getBlockY() <= max.getBlockY()
                && pt.getBlockZ() >= min.getBlockZ() && pt.getBlockZ() <= max.getBlockZ();
    }
}
