package com.norsarel.claimcore.util;

import com.norsarel.claimcore.ClaimCore;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Helper class for Folia compatibility.
 * 
 * Provides scheduling methods that work with both Folia's regional threading
 * (via reflection) and the standard Bukkit scheduler.
 * 
 * Usage:
 * <pre>{@code
 * // Run task on the global region / main thread
 * FoliaHelper.runTask(() -> {
 *     // Your code here
 * });
 * 
 * // Run task at location
 * FoliaHelper.runAtLocation(location, () -> {
 *     // Your code here
 * });
 * 
 * // Run task for entity
 * FoliaHelper.runForEntity(player, () -> {
 *     // Your code here
 * });
 * }</pre>
 */
public final class FoliaHelper {
    
    /**
     * A null value means detection has not run yet. After the first isFolia call it holds the
     * cached result.
     */
    private static Boolean foliaDetected = null;
    private static boolean foliaSupported = false;
    
    private FoliaHelper() {}
    
    /**
     * Check if running on Folia server.
     * 
     * @return true if Folia is detected
     */
    public static boolean isFolia() {
        if (foliaDetected == null) {
            try {
                // Folia is detected by whether this class can be loaded. The probe runs once and
                // later calls reuse the result.
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                foliaDetected = true;
                foliaSupported = true;
            } catch (ClassNotFoundException e) {
                foliaDetected = false;
                foliaSupported = false;
            }
        }
        return foliaDetected;
    }
    
    /**
     * Run a task on the global region (Folia) or the main thread (Bukkit).
     * Use this for general tasks that don't involve specific blocks.
     * 
     * @param runnable the task to run
     */
    public static void runTask(Runnable runnable) {
        if (isFolia()) {
            // On Folia every scheduler call is reached through reflection, so this class needs
            // only the Bukkit API to compile.
            runTaskFolia(null, runnable);
        } else {
            Bukkit.getScheduler().runTask(ClaimCore.getInstance(), runnable);
        }
    }
    
    /**
     * Run a task at the specified location.
     * The location is currently not used; on Folia the task runs on the global region.
     * 
     * @param location the location to run the task at
     * @param runnable the task to run
     */
    public static void runAtLocation(Location location, Runnable runnable) {
        if (isFolia()) {
            runTaskFolia(location, runnable);
        } else {
            Bukkit.getScheduler().runTask(ClaimCore.getInstance(), runnable);
        }
    }
    
    /**
     * Run a task for a specific entity (on Folia via the entity's scheduler).
     * Works on both Folia and standard Bukkit servers.
     * 
     * @param player the player to run the task for
     * @param runnable the task to run
     */
    public static void runForEntity(Player player, Runnable runnable) {
        if (isFolia()) {
            runTaskFoliaEntity(player, runnable);
        } else {
            Bukkit.getScheduler().runTask(ClaimCore.getInstance(), runnable);
        }
    }
    
    /**
     * Run a task asynchronously.
     * 
     * @param runnable the task to run
     */
    public static void runAsync(Runnable runnable) {
        if (isFolia()) {
            // Folia's async scheduler, as its Bukkit scheduler refuses every task
            try {
                Object scheduler = Bukkit.getServer().getClass().getMethod("getAsyncScheduler").invoke(Bukkit.getServer());
                scheduler.getClass().getMethod("runNow", Plugin.class, Consumer.class)
                        .invoke(scheduler, ClaimCore.getInstance(), (Consumer<Object>) task -> runnable.run());
                return;
            } catch (Exception e) {
                // Fall back to the Bukkit scheduler below
            }
        }
        Bukkit.getScheduler().runTaskAsynchronously(ClaimCore.getInstance(), runnable);
    }
    
    /**
     * Run a delayed task (on Folia on the global region).
     * 
     * @param runnable the task to run
     * @param delayTicks ticks to wait before running
     * @return the scheduled Bukkit task, or {@code null} when scheduled through Folia
     */
    public static BukkitTask runTaskLater(Runnable runnable, long delayTicks) {
        if (isFolia()) {
            return runTaskLaterFolia(null, runnable, delayTicks);
        } else {
            return Bukkit.getScheduler().runTaskLater(ClaimCore.getInstance(), runnable, delayTicks);
        }
    }
    
    /**
     * Run a delayed task for a specific entity.
     * 
     * @param player the player to run the task for
     * @param runnable the task to run
     * @param delayTicks ticks to wait before running
     * @return the scheduled Bukkit task, or {@code null} when scheduled through Folia
     */
    public static BukkitTask runTaskLaterForEntity(Player player, Runnable runnable, long delayTicks) {
        if (isFolia()) {
            return runTaskLaterFoliaEntity(player, runnable, delayTicks);
        } else {
            return Bukkit.getScheduler().runTaskLater(ClaimCore.getInstance(), runnable, delayTicks);
        }
    }
    
    /**
     * Run a repeating task (on Folia on the global region).
     * 
     * @param runnable the task to run
     * @param delayTicks initial delay in ticks
     * @param periodTicks period in ticks
     * @return the scheduled Bukkit task, or {@code null} when scheduled through Folia
     */
    public static BukkitTask runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) {
        if (isFolia()) {
            return runTaskTimerFolia(null, runnable, delayTicks, periodTicks);
        } else {
            return Bukkit.getScheduler().runTaskTimer(ClaimCore.getInstance(), runnable, delayTicks, periodTicks);
        }
    }
    
    // ==================== FOLIA IMPLEMENTATIONS ====================
    
    private static void runTaskFolia(Location location, Runnable runnable) {
        // The whole reflective sequence is inside one try. Any missing class, method or invocation
        // failure sends the task to the Bukkit scheduler instead.
        try {
            // Get the global region scheduler (the location is not used)
            Object globalScheduler = getGlobalRegionScheduler();
            
            // Create the Runnable proxy
            Class<?> taskType = Runnable.class;
            Object taskProxy = Proxy.newProxyInstance(
                taskType.getClassLoader(),
                new Class<?>[] { taskType },
                (proxy, method, args) -> {
                    // The proxy handles every method of the interface. Only "run" executes the
                    // task, and all other methods return null. Only Exceptions are caught and
                    // logged by message alone, so Errors still propagate.
                    if (method.getName().equals("run")) {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            ClaimCore.getInstance().getLogger().warning("Folia task error: " + e.getMessage());
                        }
                    }
                    return null;
                }
            );
            
            // Add task to global region
            java.lang.reflect.Method execute = globalScheduler.getClass().getMethod("execute", Plugin.class, taskType);
            execute.invoke(globalScheduler, ClaimCore.getInstance(), taskProxy);
        } catch (Exception e) {
            // Fall back to the Bukkit scheduler
            Bukkit.getScheduler().runTask(ClaimCore.getInstance(), runnable);
        }
    }
    
    /**
     * Uses the player's own entity scheduler rather than the global region.
     */
    private static void runTaskFoliaEntity(Player player, Runnable runnable) {
        try {
            // Get EntityScheduler for the player
            java.lang.reflect.Method getEntityScheduler = player.getClass().getMethod("getScheduler");
            Object scheduler = getEntityScheduler.invoke(player);
            
            // Create the Runnable proxy
            Class<?> taskType = Runnable.class;
            Object taskProxy = Proxy.newProxyInstance(
                taskType.getClassLoader(),
                new Class<?>[] { taskType },
                (proxy, method, args) -> {
                    if (method.getName().equals("run")) {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            ClaimCore.getInstance().getLogger().warning("Folia entity task error: " + e.getMessage());
                        }
                    }
                    return null;
                }
            );
            
            // Execute on entity scheduler
            java.lang.reflect.Method execute = scheduler.getClass().getMethod("execute",
                Plugin.class, Runnable.class, Runnable.class, long.class);
            // The method is looked up by these exact parameter types, with no task for a removed
            // entity and the shortest delay, one tick. If no such method exists, getMethod throws
            // and the catch below schedules the task through Bukkit.
            execute.invoke(scheduler, ClaimCore.getInstance(), taskProxy, null, 1L);
        } catch (Exception e) {
            // Fall back to the Bukkit scheduler
            Bukkit.getScheduler().runTask(ClaimCore.getInstance(), runnable);
        }
    }
    
    private static BukkitTask runTaskLaterFolia(Location location, Runnable runnable, long delayTicks) {
        try {
            Object globalScheduler = getGlobalRegionScheduler();
            
            // Delayed tasks are handed their ScheduledTask, so the proxy is a Consumer
            Class<?> taskType = Consumer.class;
            Object taskProxy = Proxy.newProxyInstance(
                taskType.getClassLoader(),
                new Class<?>[] { taskType },
                (proxy, method, args) -> {
                    if (method.getName().equals("accept")) {
                        // Failures here print a full stack trace, unlike runTaskFolia, which logs
                        // only the message.
                        try { runnable.run(); } catch (Exception e) { e.printStackTrace(); }
                    }
                    return null;
                }
            );
            
            java.lang.reflect.Method runDelayed = globalScheduler.getClass().getMethod("runDelayed",
                Plugin.class, taskType, long.class);
            runDelayed.invoke(globalScheduler, ClaimCore.getInstance(), taskProxy, delayTicks);
            
            // The Folia path never returns a BukkitTask, so callers must null-check before
            // cancelling.
            return null;
        } catch (Exception e) {
            return Bukkit.getScheduler().runTaskLater(ClaimCore.getInstance(), runnable, delayTicks);
        }
    }
    
    private static BukkitTask runTaskLaterFoliaEntity(Player player, Runnable runnable, long delayTicks) {
        try {
            java.lang.reflect.Method getEntityScheduler = player.getClass().getMethod("getScheduler");
            Object scheduler = getEntityScheduler.invoke(player);
            
            Class<?> taskType = Runnable.class;
            Object taskProxy = Proxy.newProxyInstance(
                taskType.getClassLoader(),
                new Class<?>[] { taskType },
                (proxy, method, args) -> {
                    if (method.getName().equals("run")) {
                        try { runnable.run(); } catch (Exception e) { e.printStackTrace(); }
                    }
                    return null;
                }
            );
            
            java.lang.reflect.Method execute = scheduler.getClass().getMethod("execute",
                Plugin.class, Runnable.class, Runnable.class, long.class);
            // Same lookup as runTaskFoliaEntity, but with the delay in ticks.
            execute.invoke(scheduler, ClaimCore.getInstance(), taskProxy, null, delayTicks);
            
            return null;
        } catch (Exception e) {
            return Bukkit.getScheduler().runTaskLater(ClaimCore.getInstance(), runnable, delayTicks);
        }
    }
    
    private static BukkitTask runTaskTimerFolia(Location location, Runnable runnable, long delayTicks, long periodTicks) {
        try {
            Object globalScheduler = getGlobalRegionScheduler();
            
            // Repeating tasks are handed their ScheduledTask, so the proxy is a Consumer
            Class<?> taskType = Consumer.class;
            Object taskProxy = Proxy.newProxyInstance(
                taskType.getClassLoader(),
                new Class<?>[] { taskType },
                (proxy, method, args) -> {
                    if (method.getName().equals("accept")) {
                        try { runnable.run(); } catch (Exception e) { e.printStackTrace(); }
                    }
                    return null;
                }
            );
            
            java.lang.reflect.Method runAtFixedRate = globalScheduler.getClass().getMethod("runAtFixedRate",
                Plugin.class, taskType, long.class, long.class);
            runAtFixedRate.invoke(globalScheduler, ClaimCore.getInstance(), taskProxy, delayTicks, periodTicks);
            
            return null;
        } catch (Exception e) {
            return Bukkit.getScheduler().runTaskTimer(ClaimCore.getInstance(), runnable, delayTicks, periodTicks);
        }
    }
    
    /**
     * Calls getGlobalRegionScheduler on the Bukkit server implementation, which Folia provides.
     */
    private static Object getGlobalRegionScheduler() throws Exception {
        java.lang.reflect.Method getScheduler = Bukkit.getServer().getClass().getMethod("getGlobalRegionScheduler");
        return getScheduler.invoke(Bukkit.getServer());
    }
}
