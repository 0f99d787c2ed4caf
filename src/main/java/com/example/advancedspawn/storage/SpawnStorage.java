package com.example.advancedspawn.storage;

import java.util.Map;

/**
 * Where the named spawn locations (spawn, firstspawn, lobby, random-area corners and
 * {@code world:<name>} per-world spawns) are kept.
 */
public interface SpawnStorage {

    /** Reads every stored location, keyed by name. */
    Map<String, StoredLocation> loadAll() throws Exception;

    /** Stores (or replaces) one location. */
    void save(String key, StoredLocation location) throws Exception;

    /** Removes one location. */
    void delete(String key) throws Exception;

    /** Whether saves and deletes may run off the main thread. */
    boolean supportsAsync();

    /** Releases what the storage holds open. */
    void close();
}
