package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Soft integration with WorldGuard — reflective, so WorldGuard is NOT a compile
 * dependency and the plugin loads cleanly when WG is absent. Only WorldGuard 7+
 * (detected by its {@code com.sk89q.worldguard.WorldGuard} entry point) is supported.
 *
 * <ul>
 *   <li>WG entry: {@code WorldGuard.getInstance().getPlatform().getRegionContainer()}
 *   <li>WE entry: {@code BukkitAdapter.adapt(World)}
 *   <li>WG read:  {@code RegionContainer.get(worldEditWorld)} → {@code RegionManager} →
 *       {@code getRegions()} → each {@code ProtectedRegion} ({@code getMinimumPoint()},
 *       {@code getMaximumPoint()}, {@code contains(...)})
 * </ul>
 *
 * <p>Any failure while hooking is logged once and leaves the hook unavailable.
 */
public final class WorldGuardHook {

    /** The global region is WG's "everywhere" pseudo-region — never a real restriction. */
    private static final String GLOBAL_REGION = "__global__";

    private final AdvancedSpawn plugin;

    /**
     * Set before binding starts, so a failed hook is not retried, and its warning not repeated,
     * until reset.
     */
    private boolean attempted;
    private boolean ready;

    private Object regionContainer;
    private Method adaptWorld;      // BukkitAdapter.adapt(World)            static
    private Method containerGet;    // RegionContainer.get(WE World)
    private Method managerGetRegions; // RegionManager.getRegions()
    private Method regionGetMin, regionGetMax;     // ProtectedRegion.getMinimumPoint/getMaximumPoint
    private Method regionContains3, regionContainsVec;
    private Method vecAt;           // BlockVector3.at(int,int,int)          static

    /**
     * One WorldGuard region: its id, its axis-aligned bounding box as plain ints,
     * and the live region handle used for exact containment tests.
     */
    public final class Region implements RandomSpot.Filter {
        public final String id;
        public final int minX, minY, minZ, maxX, maxY, maxZ;
        /** The live WG region, used for exact {@link #contains} tests. */
        private final Object handle;

        Region(String id, Object handle, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.id = id;
            this.handle = handle;
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }

        @Override
        public boolean contains(int x, int y, int z) {
            try {
                // The int overload is preferred when bound. Otherwise a BlockVector3 is built for
                // the vector overload.
                if (regionContains3 != null) return (boolean) regionContains3.invoke(handle, x, y, z);
                return (boolean) regionContainsVec.invoke(handle, vecAt.invoke(null, x, y, z));
            } catch (Throwable t) {
                // Any reflective failure counts as "outside", so that point is rejected rather
                // than accepted.
                return false;
            }
        }
    }

    public WorldGuardHook(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /** Forget any cached reflection + the container so a reload re-discovers it. */
    public synchronized void reset() {
        // The Method fields are kept. They are all rebound by the next init before ready can
        // become true.
        attempted = false;
        ready = false;
        regionContainer = null;
    }

    /** True only when region support is wanted AND a WorldGuard 7+ hook is bound. */
    public synchronized boolean isAvailable() {
        // Checked before the attempted flag, so turning the setting off hides the hook at once.
        // Init never runs while it is off.
        if (!plugin.settings().wgEnabled) return false;
        if (!attempted) init();
        return ready;
    }

    private void init() {
        attempted = true;
        ready = false;
        // 'step' names the API currently being bound — surfaced in the warning below so a
        // failure is reported with the step it happened at.
        String step = "locating the WorldGuard plugin";
        try {
            Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
            if (wgPlugin == null) {
                plugin.getLogger().warning("worldguard.enabled is true, but WorldGuard is not installed.");
                return;
            }
            // WorldGuard and WorldEdit types are looked up through WorldGuard's class loader,
            // since they are not on this plugin's compile classpath.
            ClassLoader cl = wgPlugin.getClass().getClassLoader();

            // 1) Gate on the WorldGuard 7+ entry point so an older install fails fast with a
            //    clear version message.
            step = "finding com.sk89q.worldguard.WorldGuard (WorldGuard 7+ only)";
            Class<?> wgClass;
            try {
                wgClass = Class.forName("com.sk89q.worldguard.WorldGuard", true, cl);
            } catch (ClassNotFoundException notVersioned) {
                // attempted stays true, so this message appears once until reset.
                plugin.getLogger().warning("WorldGuard is installed but it is not version 7+ (legacy WorldGuard 6 is not supported by /randomtp).");
                return;
            }

            // 2) The RegionContainer — all region access goes through it.
            step = "getting the region container (WorldGuard.getInstance().getPlatform().getRegionContainer())";
            Object wg = wgClass.getMethod("getInstance").invoke(null);
            Object platform = call(wg, "getPlatform");
            this.regionContainer = call(platform, "getRegionContainer");

            // 3) BukkitAdapter.adapt(World) from WorldEdit.
            step = "finding BukkitAdapter.adapt(World) in WorldEdit";
            Class<?> adapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl);
            this.adaptWorld = adapterClass.getMethod("adapt", World.class);

            // 4) Container / manager / region members.
            step = "finding RegionContainer.get(World)";
            Class<?> weWorld = Class.forName("com.sk89q.worldedit.world.World", true, cl);
            Class<?> containerClass = Class.forName("com.sk89q.worldguard.protection.regions.RegionContainer", true, cl);
            this.containerGet = containerClass.getMethod("get", weWorld);

            step = "finding RegionManager.getRegions()";
            Class<?> managerClass = Class.forName("com.sk89q.worldguard.protection.managers.RegionManager", true, cl);
            this.managerGetRegions = managerClass.getMethod("getRegions");

            step = "finding ProtectedRegion bounds methods";
            Class<?> regionClass = Class.forName("com.sk89q.worldguard.protection.regions.ProtectedRegion", true, cl);
            this.regionGetMin = regionClass.getMethod("getMinimumPoint");
            this.regionGetMax = regionClass.getMethod("getMaximumPoint");

            // Containment: bind contains(int,int,int) and/or contains(BlockVector3); at least
            // one of them must exist.
            step = "finding ProtectedRegion.contains(...)";
            Class<?> vecClass = Class.forName("com.sk89q.worldedit.math.BlockVector3", true, cl);
            // Bound unconditionally, so BlockVector3 must exist even when the int overload of
            // contains is found.
            this.vecAt = vecClass.getMethod("at", int.class, int.class, int.class);
            try { this.regionContains3 = regionClass.getMethod("contains", int.class, int.class, int.class); }
            catch (NoSuchMethodException ignored) { /* the vector overload is tried below */ }
            try { this.regionContainsVec = regionClass.getMethod("contains", vecClass); }
            catch (NoSuchMethodException ignored) { /* the int overload is used if present */ }
            if (this.regionContains3 == null && this.regionContainsVec == null) {
                throw new NoSuchMethodException("ProtectedRegion.contains");
            }

            // Set only after every member above is bound. A partial bind leaves the hook
            // unavailable.
            this.ready = true;
            plugin.getLogger().info("WorldGuard 7+ hooked: /randomtp is available.");
        } catch (Throwable t) {
            // Reflective calls wrap the real exception in InvocationTargetException. Unwrapping
            // one level makes the warning name the underlying error.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            plugin.getLogger().warning("Could not hook WorldGuard while " + step
                    + " (" + cause.getClass().getSimpleName() + ": " + cause.getMessage() + "). "
                    + "/randomtp is disabled; please report this with your WorldGuard version.");
        }
    }

    /**
     * All real region ids in {@code world} (excluding the internal global region).
     * Returns an empty list if unsupported, unknown world, or lookup fails.
     */
    public List<String> regionNames(World world) {
        List<String> names = new ArrayList<>();
        Map<?, ?> regions = regionsOf(world);
        if (regions == null) return names;
        for (Object key : regions.keySet()) {
            String id = String.valueOf(key);
            // The global pseudo-region is excluded whatever its case.
            if (GLOBAL_REGION.equalsIgnoreCase(id)) continue;
            names.add(id);
        }
        // Sorted case-insensitively, so listings are stable regardless of map order.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * The region whose id matches {@code regionName} (case-insensitive), with its bounding
     * box and a handle for containment tests. Null if not found / unsupported / failed.
     */
    public Region getRegion(World world, String regionName) {
        Map<?, ?> regions = regionsOf(world);
        if (regions == null || regionName == null) return null;
        for (Map.Entry<?, ?> e : regions.entrySet()) {
            String id = String.valueOf(e.getKey());
            // The first case-insensitive match in map iteration order wins.
            if (!id.equalsIgnoreCase(regionName)) continue;
            // Asking for the global region by name gives the same null as an unknown id.
            if (GLOBAL_REGION.equalsIgnoreCase(id)) return null;
            try {
                Object min = regionGetMin.invoke(e.getValue());
                Object max = regionGetMax.invoke(e.getValue());
                return new Region(id, e.getValue(),
                        intOf(min, "getBlockX", "getX"), intOf(min, "getBlockY", "getY"), intOf(min, "getBlockZ", "getZ"),
                        intOf(max, "getBlockX", "getX"), intOf(max, "getBlockY", "getY"), intOf(max, "getBlockZ", "getZ"));
            } catch (Throwable t) {
                plugin.getLogger().warning("Could not read the bounds of region '" + id + "': " + t);
                return null;
            }
        }
        return null;
    }

    /** The region id→region map for a world, or null on any failure. */
    private Map<?, ?> regionsOf(World world) {
        // May trigger the lazy init on the first lookup.
        if (world == null || !isAvailable()) return null;
        try {
            Object weWorld = adaptWorld.invoke(null, world);
            Object rm = containerGet.invoke(regionContainer, weWorld);
            // The container returns null when the world has no region manager.
            if (rm == null) return null; // no regions for this world
            Object regions = managerGetRegions.invoke(rm);
            return (regions instanceof Map) ? (Map<?, ?>) regions : null;
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not read WorldGuard regions for world '"
                    + world.getName() + "': " + t);
            return null;
        }
    }

    /** Invoke a public no-arg method reflectively, making it accessible first. */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        // The runtime class may be non-public. Without setAccessible, invoking even its public
        // method can fail with IllegalAccessException.
        m.setAccessible(true);
        return m.invoke(target);
    }

    // Read an int through the getter {@code prefer}, falling back to {@code fallback}
    // when the first one does not exist.
    private static int intOf(Object o, String prefer, String fallback) throws Exception {
        Method m;
        try { m = o.getClass().getMethod(prefer); }
        catch (NoSuchMethodException e) { m = o.getClass().getMethod(fallback); }
        // The getBlock* getters are preferred. With the fallback getter, intValue truncates toward
        // zero, for example -3.7 becomes -3, not -4.
        return ((Number) m.invoke(o)).intValue();
    }
}
