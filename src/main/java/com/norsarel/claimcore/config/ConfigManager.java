package com.norsarel.claimcore.config;

import com.norsarel.claimcore.ClaimCore;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages the config.yml configuration file.
 * Provides typed getters for the core item, claims, NPC, holograms, database,
 * raids, permissions and GUI menus.
 */
public final class ConfigManager {
    /**
     * Holds the most recently constructed instance; stays null until the constructor has run, so
     * getInstance() before that returns null.
     */
    private static ConfigManager instance;
    private final ClaimCore plugin;
    private File configFile;
    private FileConfiguration config;

    /**
     * Creates a new ConfigManager instance.
     *
     * @param plugin The ClaimCore plugin instance
     */
    public ConfigManager(ClaimCore plugin) {
        this.plugin = plugin;
        // Each new ConfigManager replaces the shared instance, so after a second construction
        // getInstance() returns the newer one.
        instance = this;
    }

    /**
     * Gets the singleton instance of this configuration.
     *
     * @return The ConfigManager instance
     */
    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Loads the configuration from file.
     */
    public void load() {
        // config stays null until this runs, so every getter requires load() first.
        configFile = new File(plugin.getDataFolder(), "config.yml");

        // Copies the bundled default only when no file exists, so a server owner's edits are never
        // overwritten here.
        if (!configFile.exists()) {
            plugin.getDataFolder().mkdirs();
            saveDefaultConfigFile();
        }

        // A missing or broken file yields an empty configuration; every getter then returns its
        // default below.
        config = YamlConfiguration.loadConfiguration(configFile);

        plugin.getLogger().info("Configuration loaded successfully.");
    }

    /**
     * Reloads the configuration from file.
     */
    public void reload() {
        // load() swaps in a new FileConfiguration; the getters read it on every call, so callers
        // see the new values at once.
        load();
        plugin.getLogger().info("Configuration reloaded successfully.");
    }

    /**
     * Saves the default config.yml file from resources.
     */
    private void saveDefaultConfigFile() {
        // JavaPlugin.saveResource throws IllegalArgumentException for a resource missing from the
        // jar. Checking first turns that into a warning and leaves the file absent.
        if (plugin.getResource("config.yml") == null) {
            plugin.getLogger().warning("Default config.yml not found in plugin jar!");
            return;
        }
        // replace=false never overwrites an existing config.yml.
        plugin.saveResource("config.yml", false);
    }

    // ------------------------------------------------------------------
    // Core item
    // ------------------------------------------------------------------

    /**
     * Gets the Claim Core item material.
     *
     * @return The material, or null when the configured name is unknown
     */
    public Material getCoreItemMaterial() {
        // Callers fall back to VILLAGER_SPAWN_EGG on null, so an unknown name is not an error here.
        return Material.matchMaterial(getCoreMaterial());
    }

    /**
     * Gets the Claim Core item material name as written in the config.
     *
     * @return The material name
     */
    public String getCoreMaterial() {
        return config.getString("core-item.material", "VILLAGER_SPAWN_EGG");
    }

    /**
     * Gets the Claim Core item display name, with '&' colour codes.
     *
     * @return The display name
     */
    public String getCoreItemName() {
        return config.getString("core-item.name", "&6&lClaim Core");
    }

    /**
     * Gets the Claim Core item display name. Same key as {@link #getCoreItemName()}.
     *
     * @return The display name
     */
    public String getCoreName() {
        // Both names must read the same key: items given by the command are later matched by
        // ClaimCoreItem through getCoreItemName.
        return getCoreItemName();
    }

    /**
     * Gets the Claim Core item lore lines, with '&' colour codes.
     *
     * @return The lore lines, empty when not set
     */
    public List<String> getCoreItemLore() {
        return config.getStringList("core-item.lore");
    }

    /**
     * Gets the Claim Core item lore lines. Same key as {@link #getCoreItemLore()}.
     *
     * @return The lore lines, empty when not set
     */
    public List<String> getCoreLore() {
        return getCoreItemLore();
    }

    /**
     * Gets the Claim Core item custom model data.
     *
     * @return The custom model data, 0 or less for none
     */
    public int getCoreCustomModelData() {
        return config.getInt("core-item.custom-model-data", 0);
    }

    // ------------------------------------------------------------------
    // Claims
    // ------------------------------------------------------------------

    /**
     * Gets the side length of a new claim.
     *
     * @return The default claim size in blocks
     */
    public int getDefaultClaimSize() {
        // A size of 20 makes a 20x20 claim costing 400 claim blocks.
        return config.getInt("claim.default-size", 20);
    }

    /**
     * Gets how many blocks one resize step adds on a side.
     *
     * @return The resize amount in blocks
     */
    public int getResizeAmount() {
        return config.getInt("claim.resize-amount", 5);
    }

    /**
     * Checks whether a player may own only one claim.
     *
     * @return true if limited to one claim
     */
    public boolean isOneClaimPerPlayer() {
        return config.getBoolean("claim.one-claim-per-player", true);
    }

    /**
     * Checks whether the Claim Core item is given back when a claim is deleted.
     *
     * @return true if the item is returned
     */
    public boolean isReturnItemOnDelete() {
        return config.getBoolean("claim.return-item-on-delete", true);
    }

    /**
     * Gets the percentage of the claim area shown as refunded on delete.
     *
     * @return The refund percentage
     */
    public int getDeleteRefundPercent() {
        return config.getInt("claim.delete-refund-percent", 100);
    }

    // ------------------------------------------------------------------
    // NPC
    // ------------------------------------------------------------------

    /**
     * Gets the NPC entity type name.
     *
     * @return The entity type name, e.g. "VILLAGER"
     */
    public String getNpcEntityType() {
        // Passed to EntityType.valueOf as is, so it must be an exact upper-case constant name.
        return config.getString("npc.entity-type", "VILLAGER");
    }

    /**
     * Gets the NPC display name, with '&' colour codes.
     *
     * @return The NPC name
     */
    public String getNpcName() {
        return config.getString("npc.name", "&6&lClaim Core");
    }

    /**
     * Checks whether the owner's name is shown under the NPC name.
     *
     * @return true if the owner name is shown
     */
    public boolean isNpcShowOwnerName() {
        return config.getBoolean("npc.show-owner-name", true);
    }

    /**
     * Checks whether the NPC is protected from damage.
     *
     * @return true if protected
     */
    public boolean isNpcProtected() {
        return config.getBoolean("npc.protected", true);
    }

    /**
     * Gets the skin name for PLAYER-type NPCs.
     *
     * @return The skin name, empty for none
     */
    public String getNpcSkinName() {
        return config.getString("npc.skin-name", "");
    }

    /**
     * Checks whether the NPC turns to look at nearby players.
     *
     * @return true if look-close is enabled
     */
    public boolean isNpcLookClose() {
        return config.getBoolean("npc.look-close.enabled", true);
    }

    /**
     * Gets the look-close range.
     *
     * @return The range in blocks
     */
    public double getNpcLookCloseRange() {
        return config.getDouble("npc.look-close.range", 5.0);
    }

    // ------------------------------------------------------------------
    // Holograms
    // ------------------------------------------------------------------

    /**
     * Checks whether holograms are enabled.
     *
     * @return true if enabled
     */
    public boolean isHologramsEnabled() {
        return config.getBoolean("holograms.enabled", true);
    }

    /**
     * Gets the hologram provider: "auto", "decentholograms" or "fancyholograms".
     *
     * @return The provider name in lower case
     */
    public String getHologramProvider() {
        // Lower-cased because HologramManager compares it exactly; anything else counts as auto.
        return config.getString("holograms.provider", "auto").toLowerCase(Locale.ROOT);
    }

    /**
     * Gets how far above the core the hologram is placed.
     *
     * @return The vertical offset in blocks
     */
    public double getHologramVerticalOffset() {
        return config.getDouble("holograms.vertical-offset", 2.5);
    }

    /**
     * Gets the hologram lines, with '&' colour codes and placeholders.
     *
     * @return The hologram lines, empty when not set
     */
    public List<String> getHologramFormat() {
        return config.getStringList("holograms.lines");
    }

    // ------------------------------------------------------------------
    // Database
    // ------------------------------------------------------------------

    /**
     * Gets the database type: "sqlite", "mysql" or "mariadb".
     *
     * @return The database type
     */
    public String getDatabaseType() {
        return config.getString("database.type", "sqlite");
    }

    /**
     * Gets the MySQL/MariaDB host.
     *
     * @return The host
     */
    public String getDatabaseHost() {
        return config.getString("database.host", "127.0.0.1");
    }

    /**
     * Gets the MySQL/MariaDB port.
     *
     * @return The port
     */
    public int getDatabasePort() {
        return config.getInt("database.port", 3306);
    }

    /**
     * Gets the MySQL/MariaDB database name.
     *
     * @return The database name
     */
    public String getDatabaseName() {
        return config.getString("database.database", "claimcore");
    }

    /**
     * Gets the MySQL/MariaDB user name.
     *
     * @return The user name
     */
    public String getDatabaseUsername() {
        return config.getString("database.username", "root");
    }

    /**
     * Gets the MySQL/MariaDB password.
     *
     * @return The password, empty for none
     */
    public String getDatabasePassword() {
        return config.getString("database.password", "");
    }

    // ------------------------------------------------------------------
    // Raids
    // ------------------------------------------------------------------

    /**
     * Checks whether the raid system is enabled.
     *
     * @return true if enabled
     */
    public boolean isRaidEnabled() {
        return config.getBoolean("raid.enabled", true);
    }

    /**
     * Checks whether the raid boss bar is shown.
     *
     * @return true if enabled
     */
    public boolean isRaidBossbarEnabled() {
        return config.getBoolean("raid.bossbar.enabled", true);
    }

    /**
     * Gets the raid boss bar colour name.
     *
     * @return The colour name, e.g. "RED"
     */
    public String getRaidBossbarColor() {
        return config.getString("raid.bossbar.color", "RED");
    }

    /**
     * Gets the raid boss bar style name.
     *
     * @return The style name, e.g. "SEGMENTED_10"
     */
    public String getRaidBossbarStyle() {
        return config.getString("raid.bossbar.style", "SEGMENTED_10");
    }

    /**
     * Gets the raid boss bar title, with '&' colour codes and {time}.
     *
     * @return The title template
     */
    public String getRaidBossbarTitle() {
        return config.getString("raid.bossbar.title", "&c&lRaid Event &7- &f{time}");
    }

    /**
     * Checks whether the raid start is broadcast.
     *
     * @return true if broadcast
     */
    public boolean isRaidStartBroadcastEnabled() {
        return config.getBoolean("raid.broadcast.start", true);
    }

    /**
     * Checks whether the raid end is broadcast.
     *
     * @return true if broadcast
     */
    public boolean isRaidEndBroadcastEnabled() {
        return config.getBoolean("raid.broadcast.end", true);
    }

    /**
     * Checks whether raid sounds are played.
     *
     * @return true if enabled
     */
    public boolean isRaidSoundsEnabled() {
        return config.getBoolean("raid.sounds.enabled", true);
    }

    /**
     * Gets the sound played when a raid starts.
     *
     * @return The sound name, empty for none
     */
    public String getRaidStartSound() {
        return config.getString("raid.sounds.start", "ENTITY_ENDER_DRAGON_GROWL");
    }

    /**
     * Gets the sound played when a raid ends.
     *
     * @return The sound name, empty for none
     */
    public String getRaidEndSound() {
        return config.getString("raid.sounds.end", "UI_TOAST_CHALLENGE_COMPLETE");
    }

    /**
     * Checks whether the raid countdown is shown in the action bar.
     *
     * @return true if enabled
     */
    public boolean isRaidActionbarEnabled() {
        return config.getBoolean("raid.actionbar.enabled", true);
    }

    /**
     * Gets the raid action bar text, with '&' colour codes and {time}.
     *
     * @return The action bar template
     */
    public String getRaidActionbarFormat() {
        return config.getString("raid.actionbar.format", "&c&lRaid &7- &f{time} &7remaining");
    }

    // ------------------------------------------------------------------
    // Permissions
    // ------------------------------------------------------------------

    /**
     * Gets the permission for /claimcore givecore and givecoreall.
     *
     * @return The permission node
     */
    public String getPermissionGiveCore() {
        return config.getString("permissions.givecore", "claimcore.admin.givecore");
    }

    /**
     * Gets the permission for /claimcore inspect.
     *
     * @return The permission node
     */
    public String getPermissionInspect() {
        return config.getString("permissions.inspect", "claimcore.admin.inspect");
    }

    /**
     * Gets the permission for /claimcore delete.
     *
     * @return The permission node
     */
    public String getPermissionDelete() {
        return config.getString("permissions.delete", "claimcore.admin.delete");
    }

    /**
     * Gets the permission for /claimcore raid.
     *
     * @return The permission node
     */
    public String getPermissionRaid() {
        return config.getString("permissions.raid", "claimcore.admin.raid");
    }

    /**
     * Gets the permission for /claimcore reload.
     *
     * @return The permission node
     */
    public String getPermissionReload() {
        return config.getString("permissions.reload", "claimcore.admin.reload");
    }

    // ------------------------------------------------------------------
    // GUI
    // ------------------------------------------------------------------

    /**
     * Checks whether a click outside the menu closes it.
     *
     * @return true if the menu closes
     */
    public boolean isGuiCloseOnClickOutside() {
        return config.getBoolean("gui.close-on-click-outside", true);
    }

    /**
     * Checks whether menu sounds are played.
     *
     * @return true if enabled
     */
    public boolean isGuiSoundsEnabled() {
        return config.getBoolean("gui.sounds", true);
    }

    /**
     * Gets a menu's title, with '&' colour codes.
     *
     * @param menuKey The menu key, e.g. "main-menu"
     * @return The title
     */
    public String getGuiTitle(String menuKey) {
        return config.getString("gui." + menuKey + ".title", "");
    }

    /**
     * Gets a menu's size.
     *
     * @param menuKey The menu key
     * @return The size, a multiple of 9 from 9 to 54
     */
    public int getGuiSize(String menuKey) {
        // Not checked here; Bukkit rejects other sizes when the menu is created.
        return config.getInt("gui." + menuKey + ".size", 27);
    }

    /**
     * Gets a menu's filler material name.
     *
     * @param menuKey The menu key
     * @return The material name, "AIR" for no filler
     */
    public String getGuiFillMaterial(String menuKey) {
        // Never null: GUIManager passes it to Material.valueOf, which throws on null.
        return config.getString("gui." + menuKey + ".fill.material", "GRAY_STAINED_GLASS_PANE");
    }

    /**
     * Gets a menu's filler display name.
     *
     * @param menuKey The menu key
     * @return The display name
     */
    public String getGuiFillName(String menuKey) {
        return config.getString("gui." + menuKey + ".fill.name", " ");
    }

    /**
     * Gets a menu's filler custom model data.
     *
     * @param menuKey The menu key
     * @return The custom model data, 0 for none
     */
    public int getGuiFillCustomModelData(String menuKey) {
        return config.getInt("gui." + menuKey + ".fill.custom-model-data", 0);
    }

    /**
     * Gets a menu item's material name.
     *
     * @param menuKey The menu key
     * @param itemKey The item key, e.g. "members"
     * @return The material name
     */
    public String getGuiItemMaterial(String menuKey, String itemKey) {
        // Never null: GUIManager passes it to Material.valueOf and shows STONE for unknown names.
        return config.getString(itemPath(menuKey, itemKey) + ".material", "STONE");
    }

    /**
     * Gets a menu item's display name, with '&' colour codes and placeholders.
     *
     * @param menuKey The menu key
     * @param itemKey The item key
     * @return The display name, or null when not set
     */
    public String getGuiItemName(String menuKey, String itemKey) {
        // Null leaves the item's own name; createItem and replacePlaceholders both accept it.
        return config.getString(itemPath(menuKey, itemKey) + ".name");
    }

    /**
     * Gets a menu item's lore lines, with '&' colour codes and placeholders.
     *
     * @param menuKey The menu key
     * @param itemKey The item key
     * @return The lore lines, empty when not set
     */
    public List<String> getGuiItemLore(String menuKey, String itemKey) {
        return config.getStringList(itemPath(menuKey, itemKey) + ".lore");
    }

    /**
     * Gets a menu item's slot.
     *
     * @param menuKey The menu key
     * @param itemKey The item key
     * @return The slot, 0 when not set
     */
    public int getGuiItemSlot(String menuKey, String itemKey) {
        return config.getInt(itemPath(menuKey, itemKey) + ".slot", 0);
    }

    /**
     * Gets a menu item's custom model data.
     *
     * @param menuKey The menu key
     * @param itemKey The item key
     * @return The custom model data, 0 for none
     */
    public int getGuiItemCustomModelData(String menuKey, String itemKey) {
        return config.getInt(itemPath(menuKey, itemKey) + ".custom-model-data", 0);
    }

    /**
     * Builds the config path of a menu item.
     */
    private static String itemPath(String menuKey, String itemKey) {
        // Example: ("main-menu", "members") gives "gui.main-menu.items.members".
        return "gui." + menuKey + ".items." + itemKey;
    }
}
