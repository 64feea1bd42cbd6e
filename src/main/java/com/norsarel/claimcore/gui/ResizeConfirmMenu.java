package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Resize confirmation menu with Info, Confirm, and Cancel buttons.
 * Info item displays cost, dimensions, and player block availability.
 * Confirm button executes the pending resize operation from GUIManager.
 * Cancel button returns to the resize menu.
 * All slots and appearances are configurable.
 */
public class ResizeConfirmMenu {
    
    /** Menu key for config lookups */
    private static final String MENU_KEY = "resize-confirm-menu";
    
    /** All item keys for this menu */
    private static final String[] ITEM_KEYS = {"confirm", "info", "cancel"};
    
    /**
     * Builds the resize confirmation menu.
     * Shows Info item with resize details, Confirm button, and Cancel button.
     * 
     * @param player the player viewing the menu
     * @param direction the resize direction (north, south, east, west)
     * @param newWidth the proposed new width
     * @param newHeight the proposed new height
     * @param requiredBlocks the claim blocks required for this operation
     * @return the built inventory
     */
    public static Inventory build(Player player, String direction, int newWidth, int newHeight, int requiredBlocks) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        
        // Create inventory with configured title and size
        String title = TextUtil.colorize(cm.getGuiTitle(MENU_KEY));
        int size = cm.getGuiSize(MENU_KEY);
        Inventory inv = Bukkit.createInventory(null, size, title);
        
        // Get current claim data
        Claim claim = claimCore.getClaimByPlayer(player.getUniqueId());
        int currentWidth = (claim != null) ? claim.getWidth() : 0;
        int currentHeight = (claim != null) ? claim.getHeight() : 0;
        int currentArea = (claim != null) ? claim.getArea() : 0;
        int newArea = newWidth * newHeight;
        
        // Get available player claim blocks
        PlayerData playerData = 
            GriefPrevention.instance.dataStore.getPlayerData(player.getUniqueId());
        // Read once, when the menu is built, for display.
        int available = playerData.getRemainingClaimBlocks();
        
        // Determine operation type
        boolean isExpand = newArea > currentArea;
        String operationType = isExpand ? "Expand" : "Shrink";
        
        // Replacements for dynamic item names and lore
        // {blocks} is an alias for {required}
        String[] replacements = {
            "{direction}", capitalize(direction),
            "{operation}", operationType,
            "{old_width}", String.valueOf(currentWidth),
            "{old_height}", String.valueOf(currentHeight),
            "{old_area}", String.valueOf(currentArea),
            "{new_width}", String.valueOf(newWidth),
            "{new_height}", String.valueOf(newHeight),
            "{new_area}", String.valueOf(newArea),
            "{required}", String.valueOf(requiredBlocks),
            "{available}", String.valueOf(available),
            "{blocks}", String.valueOf(requiredBlocks),
            "{difference}", String.valueOf(Math.abs(newArea - currentArea)),
            "{can_afford}", String.valueOf(available >= requiredBlocks)
        };
        
        // Set all items
        for (String itemKey : ITEM_KEYS) {
            // Every item, not only info, gets the same placeholders in its name and lore.
            String rawName = cm.getGuiItemName(MENU_KEY, itemKey);
            List<String> rawLore = cm.getGuiItemLore(MENU_KEY, itemKey);
            
            // Process placeholders
            String name = TextUtil.replacePlaceholders(rawName, replacements);
            List<String> lore = replacePlaceholders(rawLore, replacements);
            
            inv.setItem(cm.getGuiItemSlot(MENU_KEY, itemKey), gui.createItem(
                cm.getGuiItemMaterial(MENU_KEY, itemKey),
                name,
                lore,
                cm.getGuiItemCustomModelData(MENU_KEY, itemKey)
            ));
        }
        
        // Fill remaining slots with filler item
        gui.fillInventory(inv, MENU_KEY);
        
        return inv;
    }
    
    /**
     * Handles a click in the resize confirmation menu.
     * Confirm executes the pending resize operation.
     * Cancel returns to the resize menu.
     * 
     * @param player the player who clicked
     * @param slot the clicked slot
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        
        int confirmSlot = cm.getGuiItemSlot(MENU_KEY, "confirm");
        int cancelSlot = cm.getGuiItemSlot(MENU_KEY, "cancel");
        
        // Confirm - execute the resize operation
        if (slot == confirmSlot) {
            GUIManager.PendingResize pending = gui.getPendingResize(player.getUniqueId());
            
            // Without a pending resize nothing is executed, and the player is sent back to the
            // main menu.
            if (pending == null) {
                // No pending resize - handle gracefully
                gui.closeMenu(player);
                gui.openMainMenu(player);
                return;
            }
            
            // Execute the resize
            Claim resized = gui.getClaimCoreManager().resizeClaim(
                player.getUniqueId(), 
                pending.direction(), 
                pending.amount()
            );
            
            if (resized != null) {
                player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("claim-resized"));
                gui.playSound(player, "ENTITY_PLAYER_LEVELUP");
                // Opening the next menu fires the close event, which already drops the pending
                // resize. The removal below also covers the case where that menu did not open.
                gui.openMainMenu(player);
            } else {
                player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("resize-failed", "{reason}", "Unknown error. Please try again."));
                gui.playSound(player, "ENTITY_VILLAGER_NO");
                gui.openResizeMenu(player);
            }
            
            // Clean up pending resize
            gui.removePendingResize(player.getUniqueId());
            return;
        }
        
        // Cancel - return to resize menu
        if (slot == cancelSlot) {
            // Dropped before reopening, so a later confirm cannot reuse it.
            gui.removePendingResize(player.getUniqueId());
            gui.openResizeMenu(player);
            return;
        }
    }
    
    /**
     * Capitalizes the first letter and lowercases the rest.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Example: "NORTH" becomes "North"; null or empty input is returned as given.
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }
    
    /**
     * Replace placeholders in a list of strings.
     */
    private static List<String> replacePlaceholders(List<String> lore, String[] replacements) {
        // Null or empty lore is returned unchanged, and createItem then sets no lore.
        if (lore == null || lore.isEmpty()) {
            return lore;
        }
        
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            result.add(TextUtil.replacePlaceholders(line, replacements));
        }
        return result;
    }
}
