package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.claim.ClaimCoreData;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Builder class for the main claim management menu.
 * All items are configured in ConfigManager.
 */
public class ClaimMenu {

    /** The GUI menu key in config.yml, used by all ConfigManager getters. */
    private static final String MENU_KEY = "main-menu";

    /** Item keys within the menu config section. */
    private static final String[] ITEM_KEYS = {
        "claim-size",      // Resize Claim
        "members",         // Manage Members
        "claim-info",      // Claim Info
        "delete-claim"     // Delete Claim
    };

    /**
     * Builds the main claim menu inventory for a player.
     * Reads all values directly from ConfigManager.
     *
     * @param player The player opening the menu
     * @return The built inventory
     */
    public static Inventory build(Player player) {
        // Relies on GUIManager having been initialised; every service used below comes from it.
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();

        // Only colour codes are applied to the title; placeholders are not replaced there.
        String title = TextUtil.colorize(cm.getGuiTitle(MENU_KEY));
        int size = cm.getGuiSize(MENU_KEY);

        // Bukkit rejects chest sizes that are not a multiple of 9 between 9 and 54, so the
        // configured size must fall in that range.
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Gather player data
        Claim claim = claimCore.getClaimByPlayer(player.getUniqueId());

        // Without a claim every size and member figure shows as 0 instead of failing.
        int width = claim != null ? claim.getWidth() : 0;
        int height = claim != null ? claim.getHeight() : 0;
        int area = claim != null ? claim.getArea() : 0;
        int memberCount = claim != null ? claimCore.getMembers(claim).size() : 0;

        // Use the REAL Griefprevention claim block count so placeholders
        // like {available}/{blocks} always match the actual available blocks.
        PlayerData playerData = GriefPrevention.instance.dataStore.getPlayerData(player.getUniqueId());
        // Remaining blocks come from GriefPrevention itself, not from cached plugin data.
        int available = playerData.getRemainingClaimBlocks();

        // Format creation date
        String creationDate = "Unknown";
        ClaimCoreData coreData = claimCore.getCachedClaimData(player.getUniqueId());
        // A non-positive timestamp is treated as unknown. A new SimpleDateFormat per call is used
        // because the class is not thread-safe, and it formats in the server's default time zone.
        if (coreData != null && coreData.getCreationDate() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            creationDate = sdf.format(new Date(coreData.getCreationDate()));
        }

        String ownerName = player.getName();

        int refundPercent = cm.getDeleteRefundPercent();

        // All placeholder replacements in one pass
        String[] replacements = {
            "{width}", String.valueOf(width),
            "{height}", String.valueOf(height),
            "{area}", String.valueOf(area),
            "{available}", String.valueOf(available),
            "{blocks}", String.valueOf(available),
            "{members}", String.valueOf(memberCount),
            "{member_count}", String.valueOf(memberCount),
            "{count}", String.valueOf(memberCount),
            "{owner}", ownerName,
            "{player}", ownerName,
            "{date}", creationDate,
            "{size}", width + "x" + height,
            "{refund_percent}", String.valueOf(refundPercent)
        };

        // Build each item directly from config — slots, materials, names, lores
        for (String itemKey : ITEM_KEYS) {
            String materialName = cm.getGuiItemMaterial(MENU_KEY, itemKey);
            String name = cm.getGuiItemName(MENU_KEY, itemKey);
            List<String> lore = cm.getGuiItemLore(MENU_KEY, itemKey);
            // Slot must lie within 0..size-1. If two items share a slot, the later key in
            // ITEM_KEYS overwrites the earlier one.
            int slot = cm.getGuiItemSlot(MENU_KEY, itemKey);
            int cmd = cm.getGuiItemCustomModelData(MENU_KEY, itemKey);

            // Replacements are placeholder/value pairs. Several names share a value
            // ({blocks}/{available}, {members}/{member_count}/{count}), so menu text can use any
            // of them. Here {size} is already "16x16" for a 16 by 16 claim.
            name = TextUtil.replacePlaceholders(name, replacements);
            lore = replacePlaceholders(lore, replacements);

            inv.setItem(slot, gui.createItem(materialName, name, lore, cmd));
        }

        // Fill remaining slots from the menu config
        gui.fillInventory(inv, MENU_KEY);

        return inv;
    }

    /**
     * Handles a click on the main claim menu.
     * Slot numbers read from config each time.
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        // Slots are re-read on every click, so a reloaded config takes effect without reopening.
        // If slots collide, the first matching branch wins.
        int claimSizeSlot = cm.getGuiItemSlot(MENU_KEY, "claim-size");
        int membersSlot = cm.getGuiItemSlot(MENU_KEY, "members");
        int claimInfoSlot = cm.getGuiItemSlot(MENU_KEY, "claim-info");
        int deleteSlot = cm.getGuiItemSlot(MENU_KEY, "delete-claim");

        if (slot == claimSizeSlot) {
            gui.openResizeMenu(player);
        } else if (slot == membersSlot) {
            gui.openMembersMenu(player);
        } else if (slot == claimInfoSlot) {
            // Claim info is already shown in the item's lore, so clicking it only plays a sound.
            gui.playSound(player, "ENTITY_EXPERIENCE_ORB_PICKUP");
        } else if (slot == deleteSlot) {
            gui.openDeleteConfirm(player);
        }
    }

    /**
     * Helper to replace placeholders in a lore list.
     */
    private static List<String> replacePlaceholders(List<String> lore, String[] replacements) {
        // Null or empty lore is returned unchanged, same reference, not a new list.
        if (lore == null || lore.isEmpty()) return lore;
        // Builds a new list, so the list obtained from the config is never modified.
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            result.add(TextUtil.replacePlaceholders(line, replacements));
        }
        return result;
    }
}
