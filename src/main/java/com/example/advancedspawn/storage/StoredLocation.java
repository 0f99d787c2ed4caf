package com.example.advancedspawn.storage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A location kept by world name, so it outlives the world being unloaded. */
public final class StoredLocation {
    public final String world;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;

    public StoredLocation(String world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The stored form of a live location. */
    public static StoredLocation of(Location location) {
        // The location must have a world: if getWorld() returns null, this throws a
        // NullPointerException.
        return new StoredLocation(location.getWorld().getName(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    /** The live location, or null when its world is not loaded. */
    public Location toLocation() {
        // The world is looked up by name on each call, so a world that is unloaded and loaded
        // again still resolves.
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
