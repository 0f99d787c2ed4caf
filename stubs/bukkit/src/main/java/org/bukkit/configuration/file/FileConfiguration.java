// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

/** A configuration that is read from and written to text. */
public abstract class FileConfiguration extends ConfigurationSection {
    public abstract String saveToString();
}
