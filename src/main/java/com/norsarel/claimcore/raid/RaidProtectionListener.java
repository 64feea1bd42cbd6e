package com.norsarel.claimcore.raid;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.config.ConfigManager;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.PluginManager;

/**
 * Listens for events that would normally be blocked by GriefPrevention's
 * claim protection, and temporarily allows them during an active raid.
 * <p>
 * <b>How it works:</b>
 * <ul>
 *   <li>On construction, this listener registers with the
 *       {@code ClaimPermissionCheckEvent} from GriefPrevention
 *       via reflection.</li>
 *   <li>For any permission check other than Edit or Manage during an
 *       active raid, the denial reason is cleared so GriefPrevention
 *       allows the action.</li>
 *   <li>When the raid ends, the handler does nothing since
 *       {@code RaidManager.isRaidActive()} returns false.</li>
 * </ul>
 * <p>
 * <b>Fallback:</b>
 * <ul>
 *   <li>If the event could not be registered, cancelled standard Bukkit
 *       events (BlockBreakEvent, BlockPlaceEvent, etc.) are un-cancelled
 *       during the raid.</li>
 * </ul>
 */
public class RaidProtectionListener implements Listener {

    private final RaidManager raidManager;
    private final ConfigManager configManager;

    public RaidProtectionListener(RaidManager raidManager, ConfigManager configManager) {
        this.raidManager = raidManager;
        this.configManager = configManager;
        // The field initializer for gpEventAvailable runs before this constructor body, whatever
        // its place in the file. So a true set during registration is not overwritten by the
        // initializer.
        registerGPListenerIfNeeded();
    }

    // ── Player join/quit for boss bar management ─────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        raidManager.addPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        raidManager.removePlayer(event.getPlayer());
    }

    // ── Fallback: un-cancel Bukkit events when the GP event is unavailable

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        // These handlers run at HIGHEST without ignoreCancelled, so they also receive events that
        // lower-priority handlers cancelled. During a raid they clear the cancellation whichever
        // plugin set it. They act only when the GriefPrevention event hook was not registered.
        if (!gpEventAvailable && shouldBypass()) {
            if (event.isCancelled()) {
                event.setCancelled(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!gpEventAvailable && shouldBypass()) {
            if (event.isCancelled()) {
                event.setCancelled(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!gpEventAvailable && shouldBypass()) {
            if (event.isCancelled()) {
                event.setCancelled(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!gpEventAvailable && shouldBypass()) {
            if (event.isCancelled()) {
                event.setCancelled(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!gpEventAvailable && shouldBypass()) {
            if (event.isCancelled()) {
                event.setCancelled(false);
            }
        }
    }

    // flag indicating if the GP ClaimPermissionCheckEvent was successfully loaded at runtime -- set to true in registerGPListenerIfNeeded()
    private volatile boolean gpEventAvailable = false;

    /**
     * Registers the precise ClaimPermissionCheckEvent handler via reflection.
     * If the event class is not found, logs a message
     * and relies on the fallback Bukkit event handlers above.
     */
    private void registerGPListenerIfNeeded() {
        // Class.forName throws ClassNotFoundException when this GriefPrevention event class cannot
        // be loaded. A missing field or method ends in the generic catch instead. In both cases
        // the flag stays false and the fallback handlers take over.
        try {
            Class<?> gpEventClass = Class.forName(
                    "me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent");

            // Get the ClaimPermission enum class
            Class<?> claimPermissionClass = Class.forName(
                    "me.ryanhamshire.GriefPrevention.ClaimPermission");

            // Get Edit and Manage enum constants
            Object permEdit = claimPermissionClass.getField("Edit").get(null);
            Object permManage = claimPermissionClass.getField("Manage").get(null);

            // Get methods from the event class
            Method getRequiredPermission = gpEventClass.getMethod("getRequiredPermission");
            // getMethod needs the exact parameter type, so the lookup is by Supplier.class.
            Method setDenialReason = gpEventClass.getMethod("setDenialReason", Supplier.class);

            // Register our listener via a dynamically registered EventExecutor
            registerViaEventExecutor(gpEventClass, getRequiredPermission,
                    setDenialReason, permEdit, permManage);

            // The flag is set only after registerEvent returned without throwing.
            gpEventAvailable = true;
            ClaimCore plugin = ClaimCore.getInstance();
            if (plugin != null) {
                plugin.getLogger().info("GriefPrevention ClaimPermissionCheckEvent detected — using precise raid bypass.");
            }

        } catch (ClassNotFoundException e) {
            // GP event not available; the Bukkit event fallback handlers above are used instead
            ClaimCore plugin = ClaimCore.getInstance();
            if (plugin != null) {
                plugin.getLogger().info("ClaimPermissionCheckEvent not available — using fallback Bukkit event bypass for raids.");
            }
        } catch (Exception e) {
            ClaimCore plugin = ClaimCore.getInstance();
            if (plugin != null) {
                plugin.getLogger().warning("Failed to register GP raid listener: " + e.getMessage());
            }
        }
    }

    /**
     * Registers a dynamic Bukkit EventExecutor for the ClaimPermissionCheckEvent.
     */
    @SuppressWarnings("unchecked")
    private void registerViaEventExecutor(Class<?> gpEventClass,
                                          Method getRequiredPermission,
                                          Method setDenialReason,
                                          Object permEdit,
                                          Object permManage) throws Exception {

        ClaimCore plugin = ClaimCore.getInstance();

        // Create a listener instance to identify our registrations
        Listener listener = new Listener() {};

        EventExecutor executor = (eventListener, event) -> {
            // This check ensures the reflective calls below are never invoked on a different event
            // type.
            if (!gpEventClass.isInstance(event)) {
                return;
            }

            // Only act during active raids
            if (!configManager.isRaidEnabled() || !raidManager.isRaidActive()) {
                return;
            }

            // The null below is cast to Supplier so that invoke passes it as a single argument. An
            // uncast null would be taken as the whole argument array.
            try {
                // Edit and Manage checks keep their normal protection
                Object requiredPerm = getRequiredPermission.invoke(event);

                // Enum constants are singletons, so comparing by identity is enough. Edit and
                // Manage checks keep their normal denial.
                if (requiredPerm == permEdit || requiredPerm == permManage) {
                    return;
                }
                // Clearing the denial reason lets GP allow the action
                setDenialReason.invoke(event, (Supplier<String>) null);
            } catch (Exception ignored) {
                // Silently ignore reflection errors during event processing
            }
        };

        PluginManager pm = Bukkit.getPluginManager();
        // Cast the reflected class so it can be registered as an event type
        @SuppressWarnings("unchecked")
        Class<? extends Event> eventClass =
                (Class<? extends Event>) gpEventClass;
        // The handler registers at HIGHEST so the denial is cleared after lower-priority handlers
        // have run. With ignoreCancelled false, cancelled checks still reach the executor.
        pm.registerEvent(
                eventClass,
                listener,
                EventPriority.HIGHEST,
                executor,
                plugin,
                false // Don't ignore cancelled — we want to see all events
        );
    }

    /**
     * Returns true if protection should be bypassed right now.
     * Only applies during an active raid.
     */
    private boolean shouldBypass() {
        // Both conditions are required, so disabling raids in config stops the bypass even while a
        // raid is still flagged active.
        return configManager.isRaidEnabled() && raidManager.isRaidActive();
    }
}
