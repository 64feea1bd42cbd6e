package com.norsarel.claimcore.config;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages the messages.yml configuration file for custom chat messages.
 * Provides methods to load, reload, and retrieve messages with color code support.
 */
public final class MessagesConfig {
    /**
     * Holds the most recently constructed instance; stays null until the constructor has run, so
     * getInstance() before that returns null.
     */
    private static MessagesConfig instance;
    private final ClaimCore plugin;
    private File messagesFile;
    private FileConfiguration messagesConfig;
    
    /**
     * All message keys that should exist in the messages.yml file.
     */
    private static final String[] ALL_KEYS = {
        "prefix", "no-permission", "player-only", "unknown-player",
        "claim-exists", "claim-created", "claim-invalid-area", "claim-no-claim",
        "claim-deleted", "claim-core-returned", "claim-blocks-insufficient",
        "claim-overlap", "core-given", "core-given-all", "core-received",
        "core-interact-denied", "npc-removed-claim-deleted", "member-added",
        "member-removed", "member-already",
        "member-not-found", "resize-preview", "resize-success", "resize-failed",
        "raid-started", "raid-ended", "raid-already-active", "raid-not-active", "raid-status-active", "raid-status-inactive",
        "admin-inspect", "admin-deleted", "reloaded",
        "gui-title", "gui-size-info", "gui-blocks-info", "gui-owner-info", "gui-members-info", "gui-date-info"
    };

    /**
     * Creates a new MessagesConfig instance.
     *
     * @param plugin The ClaimCore plugin instance
     */
    public MessagesConfig(ClaimCore plugin) {
        this.plugin = plugin;
        // Each new MessagesConfig replaces the shared instance, so after a second construction
        // getInstance() returns the newer one.
        instance = this;
    }

    /**
     * Gets the singleton instance of this configuration.
     *
     * @return The MessagesConfig instance
     */
    public static MessagesConfig getInstance() {
        return instance;
    }

    /**
     * Loads the messages configuration from file.
     */
    public void load() {
        // messagesFile and messagesConfig stay null until this runs, so save(), getRaw() and the
        // message getters all require load() first.
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        // Copies the bundled default only when no file exists, so edits a server owner makes to an
        // existing file are never overwritten here.
        if (!messagesFile.exists()) {
            plugin.getDataFolder().mkdirs();
            saveDefaultMessages();
        }

        // If the file still doesn't exist (no bundled default), Bukkit logs the problem and yields
        // an empty configuration. Every message then comes from the fallback table in
        // getDefaultMessage.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // Merge with defaults to add new keys automatically
        try (InputStream defaultStream = plugin.getResource("messages.yml")) {
            if (defaultStream != null) {
                FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
                
                boolean changed = false;
                // getKeys(true) lists every nested path, sections included. contains(key, true)
                // ignores configuration defaults, so only keys truly absent from the file are
                // copied in and existing values are left as they are.
                for (String key : defaultConfig.getKeys(true)) {
                    if (!messagesConfig.contains(key, true)) {
                        messagesConfig.set(key, defaultConfig.get(key));
                        changed = true;
                    }
                }
                
                // Writes the file only when at least one key was added, so an up-to-date file
                // isn't rewritten on every load.
                if (changed) {
                    messagesConfig.save(messagesFile);
                }
            }
        } catch (Exception e) {
            // A failed merge or save only logs a warning. The file already loaded above stays in
            // use, so messages still work without the new keys.
            plugin.getLogger().log(Level.WARNING, "Could not merge default messages", e);
        }

        plugin.getLogger().info("Messages loaded successfully.");
    }

    /**
     * Reloads the messages configuration from file.
     */
    public void reload() {
        // load() swaps in a new FileConfiguration, so objects obtained earlier from getConfig()
        // keep the old values.
        load();
        plugin.getLogger().info("Messages reloaded successfully.");
    }

    /**
     * Saves the current configuration to file.
     */
    public void save() {
        try {
            messagesConfig.save(messagesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save messages.yml", e);
        }
    }

    /**
     * Saves the default messages.yml file from resources.
     */
    private void saveDefaultMessages() {
        // JavaPlugin.saveResource throws IllegalArgumentException for a resource missing from the
        // jar. Checking first turns that into a warning and leaves the file absent.
        if (plugin.getResource("messages.yml") == null) {
            plugin.getLogger().warning("Default messages.yml not found in plugin jar!");
            return;
        }
        // replace=false never overwrites an existing messages.yml.
        plugin.saveResource("messages.yml", false);
    }

    /**
     * Gets the raw string value for a specific key without any formatting.
     *
     * @param key The message key
     * @param def The default value if the key doesn't exist
     * @return The raw string value
     */
    public String getRaw(String key, String def) {
        // Returns def only when the path is absent. An empty value is returned as is, with no
        // fallback table, no placeholders and no colour codes applied.
        return messagesConfig.getString(key, def);
    }

    /**
     * Gets a formatted message to send to players.
     * Automatically colorizes and replaces placeholders.
     *
     * @param key          The message key
     * @param replacements Pairs of placeholder and value (e.g., "{owner}", "Player1")
     * @return The formatted, colorized message
     */
    public String getMessage(String key, String... replacements) {
        // Fewer than two replacement values (no full placeholder/value pair) means no substitution
        // is attempted.
        String message = getDefaultMessage(key);

        // Apply replacements
        if (replacements != null && replacements.length >= 2) {
            message = TextUtil.replacePlaceholders(message, replacements);
        }

        // Colour codes are translated after substitution, so '&' codes inside substituted values
        // are coloured too.
        return TextUtil.colorize(message);
    }

    /**
     * Gets a formatted message with the plugin prefix.
     *
     * @param key          The message key
     * @param replacements Pairs of placeholder and value (e.g., "{owner}", "Player1")
     * @return The formatted, colorized message with prefix
     */
    public String getPrefixedMessage(String key, String... replacements) {
        // Unlike getDefaultMessage, an empty prefix value in the file is kept as an empty prefix
        // rather than replaced by the default.
        String prefix = messagesConfig.getString("prefix", "&8[&6ClaimCore&8] ");

        String message = getDefaultMessage(key);

        // Apply replacements
        if (replacements != null && replacements.length >= 2) {
            message = TextUtil.replacePlaceholders(message, replacements);
        }

        // Placeholders are replaced in the message only, never in the prefix. Colouring the joined
        // string lets a colour left open at the end of the prefix carry into the message.
        return TextUtil.colorize(prefix + message);
    }

    /**
     * Returns the message for a given key from messages.yml, falling back
     * to a hardcoded default when the key is missing or empty.
     *
     * @param key The message key
     * @return The message
     */
    private String getDefaultMessage(String key) {
        // Both a missing key and an empty string fall through to the built-in text below.
        String fromConfig = messagesConfig.getString(key);
        if (fromConfig != null && !fromConfig.isEmpty()) {
            return fromConfig;
        }
        
        // Fallback defaults
        switch (key) {
            case "prefix": return "&8[&6ClaimCore&8] ";
            case "no-permission": return "&cYou don't have permission to do that.";
            case "player-only": return "&cThis command can only be used by players.";
            case "unknown-player": return "&cPlayer not found.";
            case "claim-exists": return "&cYou already own a claim.";
            case "claim-created": return "&aClaim created successfully! &7Size: &f{size}x{size}";
            case "claim-invalid-area": return "&cYou cannot create a claim here.";
            case "claim-no-claim": return "&cYou don't own a claim.";
            case "claim-deleted": return "&aYour claim has been deleted.";
            case "claim-core-returned": return "&aYour claim has been deleted and the Claim Core has been returned to you.";
            case "claim-blocks-insufficient": return "&cYou don't have enough claim blocks. Need: &f{required} &7| Available: &f{available}";
            case "claim-no-blocks": return "&cYou don't have enough claim blocks. Need: &f{required} more.";
            case "claim-overlap": return "&cThis area is already claimed by another player.";
            case "claim-outside-border": return "&cYou cannot create a claim outside the world border.";
            case "core-given": return "&aClaim Core given to &f{player}&a.";
            case "core-given-all": return "&aClaim Core given to all online players.";
            case "core-received": return "&6You received a &eClaim Core&6!";
            case "core-interact-denied": return "&cYou cannot interact with this Claim Core.";
            case "npc-removed-claim-deleted": return "&cYour Claim Core NPC was removed and your claim has been deleted. &aYour Claim Core item has been returned.";
            case "member-added": return "&a{player} &ahas been added to your claim.";
            case "member-removed": return "&c{player} &chas been removed from your claim.";
            case "member-already": return "&7{player} &cis already a member.";
            case "member-not-found": return "&cPlayer not found or is already not a member.";
            case "resize-preview": return "&ePreview: New size will be &f{width}x{height}&e. Required blocks: &f{blocks}";
            case "resize-success": return "&aClaim resized to &f{width}x{height}&a.";
            case "resize-failed": return "&cFailed to resize claim. Reason: &f{reason}";
            case "raid-started": return "&c&l\u2694 Raid Event Started!\n\n&7All claims are temporarily open.\n&7Time Remaining: &f{duration}.";
            case "raid-ended": return "&a&l\ud83d\udee1 Raid Event Ended!\n\n&7All claim protections have been restored.";
            case "raid-already-active": return "&cA raid event is already active.";
            case "raid-not-active": return "&cNo raid event is currently active.";
            case "raid-status-active": return "&cRaid Event is ACTIVE. Time remaining: &f{time}";
            case "raid-status-inactive": return "&aNo raid event is currently active.";
            case "admin-inspect": return "&6--- Claim Info: {player} ---\n&7Owner: &f{owner}\n&7Size: &f{width}x{height}\n&7Area: &f{area} blocks\n&7Available Blocks: &f{blocks}\n&7Members: &f{member_count}\n&7Core Location: &f{core_location}";
            case "admin-deleted": return "&aClaim for &f{player} &ahas been deleted.";
            case "reloaded": return "&aConfiguration reloaded successfully.";
            case "gui-title": return "&6&lClaim Core";
            case "gui-size-info": return "&7Size: &f{width}x{height}";
            case "gui-blocks-info": return "&7Available Blocks: &f{blocks}";
            case "gui-owner-info": return "&7Owner: &f{player}";
            case "gui-members-info": return "&7Members: &f{count}";
            case "gui-date-info": return "&7Created: &f{date}";
            case "no-claim": return "&cYou don't own a claim.";
            case "type-player-name": return "&7Type the name of the player you want to add. Type &ccancel &7to abort.";
            case "player-not-found": return "&cPlayer not found.";
            case "cannot-add-self": return "&cYou cannot add yourself as a member.";
            case "member-add-failed": return "&cFailed to add member. They may already be a member.";
            case "claim-resized": return "&aClaim resized successfully!";
            default: return key; // Return the key itself if no default exists
        }
    }

    /**
     * Gets the underlying FileConfiguration for advanced use.
     *
     * @return The Bukkit FileConfiguration
     */
    public FileConfiguration getConfig() {
        // Returns the live object, not a copy; a later reload() replaces it.
        return messagesConfig;
    }
}
