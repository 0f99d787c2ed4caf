// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin. */
public interface Plugin {
    String getName();

    Logger getLogger();

    File getDataFolder();
}
