package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.util.FoliaHelper;
import com.norsarel.claimcore.util.TextUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.ryanhamshire.GriefPrevention.Claim;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Central manager for all GUI menu interactions.
 * Tracks which menu each player has open, handles click and close events,
 * and provides utility methods for creating items and opening menus.
 */
public class GUIManager implements Listener {
    
    /** Singleton instance for static access from the menu classes */
    private static GUIManager instance;
    
    /** Maps player UUID → current open menu type (concurrent access) */
    private final ConcurrentHashMap<UUID, String> openMenus = new ConcurrentHashMap<>();
    
    /** Tracks players awaiting chat input for member name (concurrent access) */
    private final Set<UUID> awaitingMemberName = ConcurrentHashMap.newKeySet();
    
    /**
     * Record for pending resize operations.
     * Stored when the resize confirmation menu is opened, consumed when confirm button is clicked.
     * Note: amount is stored with sign (+ = expand, - = shrink)
     */
    public record PendingResize(String direction, int amount, int newWidth, int newHeight, int requiredBlocks) {}
    
    /** Maps player UUID → pending resize operation (concurrent access) */
    private final ConcurrentHashMap<UUID, PendingResize> pendingResizes = new ConcurrentHashMap<>();
    
    /** Config manager for menu settings */
    private final ConfigManager configManager;
    
    /** Messages config for player notifications */
    private final MessagesConfig messagesConfig;
    
    /** Claim manager for claim data access */
    private final ClaimCoreManager claimCoreManager;
    
    /**
     * Creates a new GUI manager.
     * 
     * @param configManager the configuration manager
     * @param messagesConfig the messages configuration
     * @param claimCoreManager the claim manager instance
     */
    public GUIManager(ConfigManager configManager, MessagesConfig messagesConfig, ClaimCoreManager claimCoreManager) {
        this.configManager = configManager;
        this.messagesConfig = messagesConfig;
        this.claimCoreManager = claimCoreManager;
        // The last constructed manager replaces this static instance. Until one exists,
        // getInstance returns null, and the menu classes use it without checking.
        instance = this;
    }
    
    /**
     * Gets the singleton instance of the GUI manager.
     * Used by the menu classes for static access.
     * 
     * @return the GUI manager instance
     */
    public static GUIManager getInstance() {
        return instance;
    }
    
    /**
     * Gets the configuration manager.
     * Package-private for use by menu classes.
     * 
     * @return the config manager
     */
    ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Gets the messages configuration.
     * Package-private for use by menu classes.
     * 
     * @return the messages config
     */
    MessagesConfig getMessagesConfig() {
        return messagesConfig;
    }
    
    /**
     * Gets the claim manager.
     * Package-private for use by menu classes.
     * 
     * @return the claim manager
     */
    ClaimCoreManager getClaimCoreManager() {
        return claimCoreManager;
    }
    
    /**
     * Gets the menu identifier for a player's open menu.
     * 
     * @param uuid the player UUID
     * @return the menu identifier, or null if no menu is open
     */
    public String getPlayerMenu(UUID uuid) {
        return openMenus.get(uuid);
    }
    
    /**
     * Sets the open menu for a player.
     * Package-private for use by menu classes.
     * 
     * @param uuid the player UUID
     * @param menuKey the menu identifier
     */
    void setPlayerMenu(UUID uuid, String menuKey) {
        openMenus.put(uuid, menuKey);
    }
    
    /**
     * Removes the open menu tracking for a player.
     * Package-private for use by menu classes.
     * 
     * @param uuid the player UUID
     */
    void removePlayerMenu(UUID uuid) {
        openMenus.remove(uuid);
    }
    
    /**
     * Checks if a player is awaiting member name input.
     * 
     * @param uuid the player UUID
     * @return true if awaiting input
     */
    public boolean isAwaitingMemberName(UUID uuid) {
        return awaitingMemberName.contains(uuid);
    }
    
    /**
     * Sets whether a player is awaiting member name input.
     * Package-private for use by menu classes.
     * 
     * @param uuid the player UUID
     * @param value true to enable, false to disable
     */
    void setAwaitingMemberName(UUID uuid, boolean value) {
        if (value) {
            awaitingMemberName.add(uuid);
        } else {
            awaitingMemberName.remove(uuid);
        }
    }
    
    /**
     * Gets the pending resize for a player.
     * 
     * @param uuid the player UUID
     * @return the pending resize, or null if none
     */
    public PendingResize getPendingResize(UUID uuid) {
        return pendingResizes.get(uuid);
    }
    
    /**
     * Removes the pending resize for a player.
     * Package-private for use by menu classes.
     * 
     * @param uuid the player UUID
     */
    void removePendingResize(UUID uuid) {
        pendingResizes.remove(uuid);
    }
    
    /**
     * Opens the main menu for a player.
     * 
     * @param player the player
     */
    public void openMainMenu(Player player) {
        // Without a claim the player only gets a message and no menu opens. openDeleteConfirm
        // makes no such check.
        if (!claimCoreManager.hasClaim(player.getUniqueId())) {
            player.sendMessage(messagesConfig.getPrefixedMessage("no-claim"));
            return;
        }
        
        Inventory inv = ClaimMenu.build(player);
        player.openInventory(inv);
        // Set after openInventory because the close event for any previous menu clears the
        // tracking. Every open method here keeps the same order.
        setPlayerMenu(player.getUniqueId(), "main-menu");
        playSound(player, "ENTITY_PLAYER_LEVELUP");
    }
    
    /**
     * Opens the resize menu for a player.
     * 
     * @param player the player
     */
    public void openResizeMenu(Player player) {
        if (!claimCoreManager.hasClaim(player.getUniqueId())) {
            player.sendMessage(messagesConfig.getPrefixedMessage("no-claim"));
            return;
        }
        
        Inventory inv = ResizeMenu.build(player);
        player.openInventory(inv);
        setPlayerMenu(player.getUniqueId(), "resize-menu");
        playSound(player, "BLOCK_ANVIL_USE");
    }
    
    /**
     * Opens the members menu for a player.
     * 
     * @param player the player
     */
    public void openMembersMenu(Player player) {
        if (!claimCoreManager.hasClaim(player.getUniqueId())) {
            player.sendMessage(messagesConfig.getPrefixedMessage("no-claim"));
            return;
        }
        
        Inventory inv = MembersMenu.build(player);
        player.openInventory(inv);
        setPlayerMenu(player.getUniqueId(), "members-menu");
        playSound(player, "ENTITY_VILLAGER_YES");
    }
    
    /**
     * Opens the delete confirmation menu for a player.
     * 
     * @param player the player
     */
    public void openDeleteConfirm(Player player) {
        Inventory inv = DeleteConfirmMenu.build(player);
        player.openInventory(inv);
        setPlayerMenu(player.getUniqueId(), "delete-confirm-menu");
        playSound(player, "ENTITY_VILLAGER_NO");
    }
    
    /**
     * Opens the resize confirmation menu for a player.
     * Stores the pending resize operation for later execution.
     * 
     * @param player the player
     * @param direction the resize direction (north, south, east, west)
     * @param newWidth the proposed new width
     * @param newHeight the proposed new height
     * @param requiredBlocks the number of claim blocks required for this operation
     */
    public void openResizeConfirm(Player player, String direction, int newWidth, int newHeight, int requiredBlocks) {
        // Get current claim data to determine operation type
        Claim claim = claimCoreManager.getClaimByPlayer(player.getUniqueId());
        int currentArea = claim != null ? claim.getArea() : 0;
        // Example: 10 wide by 12 high gives 120.
        int newArea = newWidth * newHeight;
        
        // Determine if this is an expansion or shrink operation:
        // direction doesn't matter for the sign, only whether area increases or decreases
        boolean expand = newArea > currentArea;
        
        // Get the resize amount from config
        int resizeAmount = configManager.getResizeAmount();
        
        // Apply the sign (+ = expand, - = shrink)
        int signedAmount = expand ? resizeAmount : -resizeAmount;
        
        Inventory inv = ResizeConfirmMenu.build(player, direction, newWidth, newHeight, requiredBlocks);
        player.openInventory(inv);
        // Opening a new inventory over an open one fires InventoryCloseEvent for the old one, and
        // onClose clears this player's menu key and pending resize. So both are stored only after
        // openInventory; storing them first would wipe them at once.
        setPlayerMenu(player.getUniqueId(), "resize-confirm-menu");
        
        // Store pending resize operation with signed amount
        pendingResizes.put(player.getUniqueId(), 
            new PendingResize(direction, signedAmount, newWidth, newHeight, requiredBlocks));
        playSound(player, "BLOCK_NOTE_BLOCK_PLING");
    }
    
    /**
     * Closes any open menu for a player and clears tracking.
     * 
     * @param player the player
     */
    public void closeMenu(Player player) {
        // closeInventory fires onClose, which clears the same three entries. Clearing them here as
        // well leaves the state empty even when no inventory was open. Callers that set new state,
        // such as the add-member prompt, must do so after this call.
        player.closeInventory();
        UUID uuid = player.getUniqueId();
        openMenus.remove(uuid);
        awaitingMemberName.remove(uuid);
        pendingResizes.remove(uuid);
    }
    
    /**
     * Handles inventory click events for GUI menus.
     * Cancels the event and routes to appropriate menu handler.
     * 
     * @param event the inventory click event
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        String menuKey = openMenus.get(player.getUniqueId());
        // A player with no tracked menu is left alone, and the click is not cancelled.
        if (menuKey == null) return;  // Not tracked by our GUI
        
        // Cancel the event to prevent item movement
        event.setCancelled(true);
        
        // Click outside all inventories - check if we should close the GUI
        if (event.getClickedInventory() == null) {
            if (configManager.isGuiCloseOnClickOutside()) {
                closeMenu(player);
            }
            return;
        }
        
        // Clicks in the player's own inventory are ignored
        if (event.getClickedInventory().equals(player.getInventory())) return;
        
        // Route to appropriate menu handler
        int slot = event.getRawSlot();
        // An unknown key matches no case: the click stays cancelled and nothing runs.
        switch (menuKey) {
            case "main-menu" -> ClaimMenu.handleClick(player, slot);
            case "resize-menu" -> ResizeMenu.handleClick(player, slot);
            case "members-menu" -> MembersMenu.handleClick(player, slot);
            case "delete-confirm-menu" -> DeleteConfirmMenu.handleClick(player, slot);
            case "resize-confirm-menu" -> ResizeConfirmMenu.handleClick(player, slot);
        }
    }
    
    /**
     * Handles chat input for member management.
     * When a player is awaiting member name input, their next chat message is captured
     * and used as the player name to add. Runs on async thread - cancels chat and
     * schedules the menu work onto the player's thread.
     * 
     * @param event the async chat event
     */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Only flagged players are intercepted; all other chat passes untouched.
        if (!awaitingMemberName.contains(player.getUniqueId())) return;
        
        // Cancel event on async thread
        event.setCancelled(true);
        
        // Extract message content on async thread
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Blank input is swallowed but the flag stays set, so the next message is still taken as
        // the name.
        if (input.isEmpty()) return;
        
        // Resolve the target player before switching threads
        OfflinePlayer target = Bukkit.getOfflinePlayer(input);
        UUID targetUUID = target.getUniqueId();
        // A name the server has never seen has no stored name, so the typed text is used instead.
        String targetName = target.getName() != null ? target.getName() : input;
        boolean hasPlayed = target.hasPlayedBefore();
        
        // Schedule the menu/inventory operations on the player's thread
        FoliaHelper.runForEntity(player, () -> {
            // The player may have left before the task runs.
            if (!player.isOnline()) return;
            MembersMenu.handleChat(player, targetName, targetUUID, hasPlayed);
        });
    }
    
    /**
     * Handles inventory close events to cleanup menu tracking.
     * 
     * @param event the inventory close event
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        
        UUID uuid = player.getUniqueId();
        // This also fires on every menu switch, because opening a new inventory closes the current
        // one. The open methods therefore store their state after opening.
        openMenus.remove(uuid);
        awaitingMemberName.remove(uuid);
        pendingResizes.remove(uuid);
    }
    
    /**
     * Handles player quit events to cleanup menu tracking.
     * 
     * @param event the player quit event
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears all state for a player who left, including a pending chat prompt.
        UUID uuid = event.getPlayer().getUniqueId();
        openMenus.remove(uuid);
        awaitingMemberName.remove(uuid);
        pendingResizes.remove(uuid);
    }
    
    /**
     * Creates an ItemStack with the given name, lore, and custom model data.
     * Text is colorized via TextUtil.colorize().
     * 
     * @param materialName the material name (e.g., "DIAMOND_SWORD")
     * @param name the item display name (null to skip)
     * @param lore the item lore lines (null to skip)
     * @param customModelData the custom model data value (0 to skip)
     * @return the created ItemStack
     */
    public ItemStack createItem(String materialName, String name, List<String> lore, int customModelData) {
        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            // Unknown material names fall back to STONE instead of failing the menu build.
            material = Material.STONE;  // Fallback to stone if invalid
        }
        
        return createItem(material, name, lore, customModelData);
    }
    
    /**
     * Creates an ItemStack with the given name, lore, and custom model data.
     * Text is colorized via TextUtil.colorize().
     * 
     * @param material the Material
     * @param name the item display name (null to skip)
     * @param lore the item lore lines (null to skip)
     * @param customModelData the custom model data value (0 to skip)
     * @return the created ItemStack
     */
    public ItemStack createItem(Material material, String name, List<String> lore, int customModelData) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials without meta, such as AIR, come back bare, with name, lore and model data
        // ignored.
        if (meta == null) return item;
        
        // Set display name
        if (name != null) {
            meta.setDisplayName(TextUtil.colorize(name));
        }
        
        // Set lore
        if (lore != null && !lore.isEmpty()) {
            List<String> colored = new ArrayList<>(lore.size());
            for (String line : lore) {
                colored.add(TextUtil.colorize(line));
            }
            meta.setLore(colored);
        }
        
        // Set custom model data for resource packs
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Fills all empty slots in an inventory with a filler item.
     * 
     * @param inventory the inventory to fill
     * @param menuKey the menu identifier (e.g., "main-menu")
     */
    public void fillInventory(Inventory inventory, String menuKey) {
        String fillMaterialName = configManager.getGuiFillMaterial(menuKey);
        Material fillMaterial;
        try {
            fillMaterial = Material.valueOf(fillMaterialName);
        } catch (IllegalArgumentException e) {
            fillMaterial = Material.GRAY_STAINED_GLASS_PANE;  // Fallback
        }
        
        // If filler is disabled, skip
        if (fillMaterial == Material.AIR) {
            return;
        }
        
        String fillName = configManager.getGuiFillName(menuKey);
        int fillCmd = configManager.getGuiFillCustomModelData(menuKey);
        ItemStack fillItem = createItem(fillMaterial, fillName, null, fillCmd);
        
        // Fill all empty slots
        for (int i = 0; i < inventory.getSize(); i++) {
            // Only empty slots are filled, so this must run after every button and head is placed.
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, fillItem);
            }
        }
    }
    
    /**
     * Plays a sound for a player if GUI sounds are enabled.
     * 
     * @param player the player to play the sound for
     * @param soundName the sound name (e.g., "ENTITY_PLAYER_LEVELUP")
     */
    public void playSound(Player player, String soundName) {
        if (!configManager.isGuiSoundsEnabled()) return;
        
        // Unknown sound names are ignored, so a bad config entry never breaks a menu action.
        // Volume and pitch are fixed at 1.
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            // Invalid sound name, silently ignore
        }
    }
}
