// Stand-in for the WorldEdit 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldedit.math;

/** An immutable block position. */
public final class BlockVector3 {

    private final int x;
    private final int y;
    private final int z;

    /**
     * No equals or hashCode here, so positions compare by identity, unlike WorldEdit's.
     */
    private BlockVector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The position (x, y, z).
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the position
     */
    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    /**
     * The x coordinate.
     *
     * @return x
     */
    public int getBlockX() {
        return x;
    }

    /**
     * The y coordinate.
     *
     * @return y
     */
    public int getBlockY() {
        return y;
    }

    /**
     * The z coordinate.
     *
     * @return z
     */
    public int getBlockZ() {
        return z;
    }
}
