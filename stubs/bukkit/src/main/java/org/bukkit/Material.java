// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit;

/** Block and item types: the ones the flat worlds, the wand and the menu use. */
public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), BEDROCK(true), SAND(true),
    OAK_PLANKS(true), OAK_LEAVES(true), CHEST(true), OAK_DOOR(true), RED_BED(true),
    WATER(false), LAVA(false),
    BLAZE_ROD(false), STICK(false), PAPER(false), BOOK(false), COMPASS(false), GOLDEN_AXE(false),
    ARROW(false), NETHER_STAR(false), NAME_TAG(false), ENDER_PEARL(false),
    LIME_DYE(false), GRAY_DYE(false), CLOCK(false), HOPPER(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    /** True for blocks a player can stand on. */
    public boolean isSolid() {
        return solid;
    }
}
