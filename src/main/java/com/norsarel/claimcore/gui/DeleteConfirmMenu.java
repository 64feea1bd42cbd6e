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
 * Builder class for the delete confirmation menu.
 * All items are configured in ConfigManager.
 */
public class DeleteConfirmMenu {

    /** The GUI menu key in config.yml, used by all ConfigManager getters. */
    private static final String MENU_KEY = "delete-confirm-menu";

    /** Item keys within the menu config section. */
    private static final String[] ITEM_KEYS = {
        "confirm",     // Confirm Delete
        "info",        // Warning Info
        "cancel"       // Cancel
    };

    /**
     * Builds the delete confirmation menu inventory for a player.
     * Reads all values directly from ConfigManager.
     *
     * @param player The player opening the menu
     * @return The built inventory
     */
    public static Inventory build(Player player) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        String title = TextUtil.colorize(cm.getGuiTitle(MENU_KEY));
        int size = cm.getGuiSize(MENU_KEY);

        // Same chest-size rule as the main menu: a multiple of 9 from 9 to 54.
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Get refund percentage
        int refundPercent = cm.getDeleteRefundPercent();

        // Get claim area for display
        Claim claim = gui.getClaimCoreManager().getClaimByPlayer(player.getUniqueId());
        // Without a claim, area is 0, so the refund shown is 0 too.
        int width = claim != null ? claim.getWidth() : 0;
        int height = claim != null ? claim.getHeight() : 0;
        int area = claim != null ? claim.getArea() : 0;

        // Use the REAL Griefprevention claim block count so {blocks}/{available}
        // placeholders always match the actual available blocks.
        PlayerData playerData = GriefPrevention.instance.dataStore.getPlayerData(player.getUniqueId());
        int available = playerData.getRemainingClaimBlocks();

        // Dividing by 100.0 keeps the fraction; integer division would make any percent under 100
        // zero. Example: area 10 at 25% gives 2.5, rounded to 3. Percentages above 100 are not
        // capped here.
        int refundBlocks = (int) Math.round(area * (refundPercent / 100.0));

        // All placeholder replacements in one pass
        String[] replacements = {
            "{area}", String.valueOf(area),
            "{width}", String.valueOf(width),
            "{height}", String.valueOf(height),
            "{available}", String.valueOf(available),
            "{blocks}", String.valueOf(available),
            "{refund_percent}", String.valueOf(refundPercent),
            "{refund_blocks}", String.valueOf(refundBlocks),
            "{owner}", player.getName(),
            "{player}", player.getName()
        };

        // Build each item directly from config — slots, materials, names, lores
        for (String itemKey : ITEM_KEYS) {
            String rawName = cm.getGuiItemName(MENU_KEY, itemKey);
            List<String> rawLore = cm.getGuiItemLore(MENU_KEY, itemKey);

            // Apply placeholders to name and lore
            String name = TextUtil.replacePlaceholders(rawName, replacements);
            List<String> lore = replacePlaceholders(rawLore, replacements);

            // Slot must lie inside the inventory, and a later key overwrites an earlier one on the
            // same slot.
            inv.setItem(
                cm.getGuiItemSlot(MENU_KEY, itemKey),
                gui.createItem(
                    cm.getGuiItemMaterial(MENU_KEY, itemKey),
                    name,
                    lore,
                    cm.getGuiItemCustomModelData(MENU_KEY, itemKey)
                )
            );
        }

        // Fill remaining slots from the menu config
        gui.fillInventory(inv, MENU_KEY);

        return inv;
    }

    /**
     * Handles a click on the delete confirmation menu.
     * Slot numbers read from config each time.
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        // The info item has no action; clicks on it or on filler slots are ignored.
        int confirmSlot = cm.getGuiItemSlot(MENU_KEY, "confirm");
        int cancelSlot = cm.getGuiItemSlot(MENU_KEY, "cancel");

        if (slot == confirmSlot) {
            // Delete the claim
            ClaimCoreManager claimMgr = gui.getClaimCoreManager();
            claimMgr.deleteClaim(player.getUniqueId());
            
            // Return the Claim Core item to the player
            if (claimMgr.returnCoreItem(player)) {
                // The returned-core message is sent only when returnCoreItem reports success. The
                // sound and closing still happen either way.
                player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("claim-core-returned"));
            }
            
            gui.playSound(player, "ENTITY_PLAYER_LEVELUP");
            gui.closeMenu(player);
        } else if (slot == cancelSlot) {
            // Go back to main menu
            gui.openMainMenu(player);
        }
    }

    /**
     * Helper to replace placeholders in a lore list.
     */
    private static List<String> replacePlaceholders(List<String> lore, String[] replacements) {
        // Null or empty lore passes through unchanged. Otherwise a new list is built, so the
        // config's list is never modified.
        if (lore == null || lore.isEmpty()) return lore;
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            result.add(TextUtil.replacePlaceholders(line, replacements));
        }
        return result;
    }
}
