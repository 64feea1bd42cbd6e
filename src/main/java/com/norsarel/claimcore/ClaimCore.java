/*
 * Bukkit plugin entry point that starts the claim system in a fixed order: it checks for
 * GriefPrevention and Citizens, then loads config and messages, the database, the claim manager,
 * the Citizens trait, the GUI and listeners, the optional raid system, the command, PlaceholderAPI
 * and holograms. If any required stage fails, the plugin disables itself and returns early, so
 * every field after that stage stays null. onDisable null-checks each manager and shuts them down
 * with the database last. reloadPlugin re-reads only the two config files and rebuilds holograms,
 * and the getters expose the managers to other code.
 */
package com.norsarel.claimcore;

import com.norsarel.claimcore.claim.ClaimCoreData;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.command.ClaimCoreCommand;
import com.norsarel.claimcore.command.CommandTabCompleter;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.gui.GUIManager;
import com.norsarel.claimcore.listener.BlockListener;
import com.norsarel.claimcore.listener.GPUnclaimListener;
import com.norsarel.claimcore.listener.NPCListener;
import com.norsarel.claimcore.npc.ClaimCoreTrait;
import com.norsarel.claimcore.placeholder.ClaimCoreExpansion;
import com.norsarel.claimcore.placeholder.HologramManager;
import com.norsarel.claimcore.raid.RaidManager;
import com.norsarel.claimcore.raid.RaidProtectionListener;
import com.norsarel.claimcore.storage.DatabaseManager;
import com.norsarel.claimcore.util.FoliaHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for ClaimCore.
 * 
 * <p>ClaimCore is a GriefPrevention extension that introduces a
 * physical-item-based land claiming system using Citizens NPCs.</p>
 * 
 * <p>Features:</p>
 * <ul>
 *   <li>Claims are placed in the world by placing a Claim Core item</li>
 *   <li>Claims are visibly present through NPCs with holograms</li>
 *   <li>GUI management through the ClaimCore GUI</li>
 *   <li>Optional Raid Event system</li>
 *   <li>Folia-compatible with region-based scheduling</li>
 * </ul>
 * 
 * <p>Requirements:</p>
 * <ul>
 *   <li>GriefPrevention (REQUIRED - does not function without it)</li>
 *   <li>Citizens (REQUIRED - does not function without it)</li>
 *   <li>PlaceholderAPI (optional - enhances placeholder support)</li>
 * </ul>
 */
public final class ClaimCore extends JavaPlugin {

    /**
     * Assigned at the very start of onEnable, so getInstance returns null before enabling and
     * keeps returning this plugin even when a later step disables it.
     */
    private static ClaimCore instance;
    
    // Core managers
    private ConfigManager configManager;
    private MessagesConfig messagesConfig;
    /**
     * Each manager below is only set once every earlier stage has succeeded; a failed stage leaves
     * it and all later ones null.
     */
    private DatabaseManager databaseManager;
    private ClaimCoreManager claimCoreManager;
    private GUIManager guiManager;
    /**
     * Null whenever raids are disabled in the config at enable time; the command executor and
     * getRaidManager then receive null.
     */
    private RaidManager raidManager;
    /**
     * Replaced with a new instance on every initHolograms call, so callers should not keep an old
     * reference across a reload.
     */
    private HologramManager hologramManager;

    /** Whether PlaceholderAPI integration is active */
    private boolean placeholderAPIEnabled = false;

    @Override
    public void onEnable() {
        // Set before anything can fail, so getInstance works for every component constructed
        // below.
        instance = this;
        
        // One PluginManager reference is reused for dependency checks, listener registration,
        // disabling and soft-dependency logging.
        PluginManager pm = Bukkit.getPluginManager();
        
        // ── Check for required dependencies ──
        
        if (pm.getPlugin("GriefPrevention") == null) {
            getLogger().severe("====================================================");
            getLogger().severe("  GriefPrevention is REQUIRED but not installed!");
            getLogger().severe("  ClaimCore cannot function without it.");
            getLogger().severe("  Please install GriefPrevention and restart.");
            getLogger().severe("  Download: https://github.com/TechFortress/GriefPrevention/releases");
            getLogger().severe("====================================================");
            // Disabling during enable makes Bukkit run onDisable while most fields are still null,
            // which is why onDisable checks each one.
            pm.disablePlugin(this);
            return;
        }
        
        // GriefPrevention.instance is only read after the presence check above, so a missing
        // plugin never reaches this line.
        getLogger().info("GriefPrevention detected: " + GriefPrevention.instance.getDescription().getVersion());
        
        if (pm.getPlugin("Citizens") == null) {
            getLogger().severe("====================================================");
            getLogger().severe("  Citizens is REQUIRED but not installed!");
            getLogger().severe("  ClaimCore cannot function without it.");
            getLogger().severe("  Please install Citizens and restart.");
            getLogger().severe("  Download: https://ci.citizensnpcs.co/job/Citizens/");
            getLogger().severe("====================================================");
            pm.disablePlugin(this);
            return;
        }
        
        getLogger().info("Citizens detected.");
        
        // ── Check for Folia ──
        
        boolean isFolia = FoliaHelper.isFolia();
        if (isFolia) {
            getLogger().info("Folia detected. Using region-based scheduling.");
        } else {
            getLogger().info("Paper detected. Using standard Bukkit scheduling.");
        }
        
        // ── Load configuration ──
        
        try {
            // Configuration must load before everything else because the GUI, raid system and
            // command all take configManager and messagesConfig as constructor arguments.
            configManager = new ConfigManager(this);
            configManager.load();
            
            messagesConfig = new MessagesConfig(this);
            messagesConfig.load();
            
        } catch (Exception e) {
            getLogger().severe("Failed to load configuration: " + e.getMessage());
            e.printStackTrace();
            pm.disablePlugin(this);
            return;
        }
        
        // ── Initialize database ──
        
        try {
            // Database setup comes after config and before the claim manager; a thrown exception
            // aborts the whole enable sequence.
            databaseManager = DatabaseManager.getInstance();
            databaseManager.initialize(this);
        } catch (Exception e) {
            getLogger().severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
            pm.disablePlugin(this);
            return;
        }
        
        // ── Initialize ClaimCore Manager ──
        
        try {
            claimCoreManager = ClaimCoreManager.getInstance();
            claimCoreManager.initialize();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize ClaimCoreManager: " + e.getMessage());
            e.printStackTrace();
            pm.disablePlugin(this);
            return;
        }
        
        // ── Register Citizens trait ──
        
        if (!ClaimCoreTrait.register()) {
            getLogger().severe("Failed to register ClaimCoreTrait! Disabling plugin.");
            pm.disablePlugin(this);
            return;
        }
        getLogger().info("ClaimCoreTrait registered with Citizens.");
        
        // ── Initialize GUI Manager ──
        
        guiManager = new GUIManager(configManager, messagesConfig, claimCoreManager);
        
        // ── Register listeners ──
        
        pm.registerEvents(guiManager, this);
        pm.registerEvents(new BlockListener(this), this);
        pm.registerEvents(new NPCListener(), this);
        pm.registerEvents(new GPUnclaimListener(), this);
        
        // ── Initialize Raid system ──
        
        if (configManager.isRaidEnabled()) {
            raidManager = new RaidManager(this, configManager, messagesConfig);
            pm.registerEvents(new RaidProtectionListener(raidManager, configManager), this);
            getLogger().info("Raid Event system enabled.");
        } else {
            getLogger().info("Raid Event system disabled in config.");
        }
        
        // ── Register commands ──
        
        PluginCommand claimCoreCmd = getCommand("claimcore");
        // getCommand returns null when the command is not declared in the plugin descriptor, and
        // the command is then silently left unregistered.
        if (claimCoreCmd != null) {
            // raidManager may be null at this point when raids are disabled.
            ClaimCoreCommand commandExecutor = new ClaimCoreCommand(
                    this, configManager, messagesConfig, raidManager);
            claimCoreCmd.setExecutor(commandExecutor);
            claimCoreCmd.setTabCompleter(new CommandTabCompleter());
        }
        
        // ── PlaceholderAPI integration ──
        
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            ClaimCoreExpansion.registerIfAvailable(this);
            // The flag is set after registerIfAvailable is called, whatever that call does
            // internally, so it records only that PlaceholderAPI was present.
            placeholderAPIEnabled = true;
            getLogger().info("PlaceholderAPI integration enabled.");
        }
        
        // ── Holograms ──
        
        initHolograms();
        
        // ── Soft dependency logging ──
        
        logSoftDeps(pm);
        
        // ── Success ──
        
        getLogger().info("====================================================");
        getLogger().info("  ClaimCore v" + getDescription().getVersion() + " enabled successfully!");
        getLogger().info("  Claims are managed through the Claim Core item.");
        getLogger().info("  Use /claimcore givecore <player> to get started.");
        getLogger().info("====================================================");
    }
    
    @Override
    public void onDisable() {
        // Shutdown Raid system
        if (raidManager != null) {
            // Shutdown order is raid, holograms, claim manager, then database, so stages that may
            // still touch stored data stop before the database closes.
            raidManager.shutdown();
        }
        
        if (hologramManager != null) {
            hologramManager.removeAllHolograms();
        }
        
        if (claimCoreManager != null) {
            claimCoreManager.shutdown();
        }
        
        // Shutdown database
        if (databaseManager != null) {
            // The database is closed last; it is null only if enable aborted before database
            // setup.
            databaseManager.shutdown();
        }
        
        getLogger().info("ClaimCore disabled successfully.");
    }
    
    /**
     * Initializes the hologram system and creates holograms for all existing
     * ClaimCore NPCs.
     */
    private void initHolograms() {
        // Clearing the previous manager first keeps a reload from leaving old holograms in the
        // world alongside the new ones.
        if (hologramManager != null) {
            hologramManager.removeAllHolograms();
            hologramManager = null;
        }
        
        // A fresh manager is built on each call, and its isEnabled result decides whether any
        // holograms are created.
        hologramManager = new HologramManager(this);
        
        if (hologramManager.isEnabled()) {
            // The cache is keyed by owner UUID; each owner gets one hologram unless a step below
            // skips that entry.
            ConcurrentHashMap<UUID, ClaimCoreData> playerDataMap = claimCoreManager.getCache();
            
            for (Map.Entry<UUID, ClaimCoreData> entry : playerDataMap.entrySet()) {
                UUID ownerUUID = entry.getKey();
                // Owners whose claim no longer resolves are skipped, for example a claim removed
                // while the cache still holds its data.
                Claim claim = claimCoreManager.getClaimByPlayer(ownerUUID);
                if (claim == null) continue;
                
                // The data is fetched again by owner rather than taken from entry.getValue(), and
                // a null result skips the owner.
                ClaimCoreData coreData = claimCoreManager.getCachedClaimData(ownerUUID);
                if (coreData == null) continue;
                
                // Bukkit.getWorld returns null for a world that is not loaded, so cores in
                // unloaded worlds get no hologram until the next rebuild.
                World world = Bukkit.getWorld(coreData.getWorldName());
                if (world == null) continue;
                
                // Integer block coordinates become a Location with zero yaw and pitch, e.g. x=10,
                // y=64, z=-3 gives (10.0, 64.0, -3.0).
                Location loc = new Location(world, coreData.getX(), coreData.getY(), coreData.getZ());
                hologramManager.createHologram(ownerUUID, loc, claim);
            }
        }
    }
    
    /**
     * Reloads the plugin configuration and editable content. Does NOT reload
     * the plugin itself (database connection, Citizens trait registration).
     */
    public void reloadPlugin() {
        // Config is reloaded before holograms are rebuilt so the new HologramManager reads the
        // updated settings.
        configManager.reload();
        
        messagesConfig.reload();
        
        initHolograms();
        
        // After initHolograms the manager is never null, but the check still guards the log line.
        if (hologramManager != null && hologramManager.isEnabled()) {
            getLogger().info("Holograms re-enabled (provider: " +
                    hologramManager.getActiveProvider() + ").");
        } else {
            getLogger().info("Holograms are disabled or no provider available.");
        }
    }
    
    public static ClaimCore getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public MessagesConfig getMessages() {
        return messagesConfig;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public ClaimCoreManager getClaimCoreManager() {
        return claimCoreManager;
    }
    
    public GUIManager getGuiManager() {
        return guiManager;
    }
    
    public RaidManager getRaidManager() {
        return raidManager;
    }
    
    public HologramManager getHologramManager() {
        return hologramManager;
    }
    
    /**
     * @return true if PlaceholderAPI is available and expansions registered
     */
    public boolean isPlaceholderAPIEnabled() {
        // True only if PlaceholderAPI was installed when the plugin enabled; it is never reset on
        // reload.
        return placeholderAPIEnabled;
    }
    
    /**
     * Logs which soft dependencies are available and their versions.
     */
    private void logSoftDeps(PluginManager pm) {
        // Only these names are checked, and each present one is logged with its version; absence
        // produces no message.
        String[] softDeps = {
            "PlaceholderAPI",
            "ProtocolLib",
            "packetevents",
            "DecentHolograms",
            "FancyHolograms"
        };
        
        for (String dep : softDeps) {
            // getPlugin is called twice per dependency, once to test presence and once to read the
            // version.
            if (pm.getPlugin(dep) != null) {
                getLogger().info("Soft dependency found: " + dep + " v" + 
                        pm.getPlugin(dep).getDescription().getVersion());
            }
        }
    }
}
