// Stand-in for the WorldGuard 7 API: only what AdvancedSpawn's WorldGuardHook reflects on.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Gives the region manager of a world, read from
 * {@code <data folder>/worlds/<world>/regions.yml} on every call so edits show up at once.
 * Only cuboid regions are read.
 */
public final class RegionContainer {

    private final File dataFolder;

    /**
     * Creates a container over a WorldGuard data folder.
     *
     * @param dataFolder the WorldGuard data folder
     */
    public RegionContainer(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * The regions of a world.
     *
     * @param world the world
     * @return its region manager, or null when the world has no regions file
     */
    public RegionManager get(World world) {
        // WorldGuard keeps loaded regions in memory, but here the file is read again on each call,
        // so every call builds new region objects.
        File file = new File(dataFolder, "worlds" + File.separator + world.getName() + File.separator + "regions.yml");
        if (!file.isFile()) {
            return null;
        }
        Map<String, ProtectedRegion> regions = new LinkedHashMap<>();
        ConfigurationSection all = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        if (all != null) {
            for (String id : all.getKeys(false)) {
                ConfigurationSection region = all.getConfigurationSection(id);
                if (region == null || !"cuboid".equals(region.getString("type"))) {
                    continue;
                }
                ConfigurationSection min = region.getConfigurationSection("min");
                ConfigurationSection max = region.getConfigurationSection("max");
                if (min == null || max == null) {
                    continue;
                }
                ProtectedRegion cuboid = new ProtectedRegion(id,
                        BlockVector3.at(min.getInt("x"), min.getInt("y"), min.getInt("z")),
                        BlockVector3.at(max.getInt("x"), max.getInt("y"), max.getInt("z")));
                regions.put(cuboid.getId(), cuboid);
            }
        }
        return new RegionManager(regions);
    }
}
