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
 * Builder class for the resize menu.
 * Each direction button grows the claim by the configured resize amount and opens the
 * resize confirmation menu. All items are configured in ConfigManager.
 */
public class ResizeMenu {

    /** The GUI menu key in config.yml, used by all ConfigManager getters. */
    private static final String MENU_KEY = "resize-menu";

    /** Item keys within the menu config section. */
    private static final String[] ITEM_KEYS = {
        "north",     // Grow towards -Z
        "south",     // Grow towards +Z
        "east",      // Grow towards +X
        "west",      // Grow towards -X
        "back"       // Back to the main menu
    };

    /**
     * Builds the resize menu inventory for a player.
     * Reads all values directly from ConfigManager.
     *
     * @param player The player opening the menu
     * @return The built inventory
     */
    public static Inventory build(Player player) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();

        String title = TextUtil.colorize(cm.getGuiTitle(MENU_KEY));
        int size = cm.getGuiSize(MENU_KEY);

        // Same chest-size rule as the main menu: a multiple of 9 from 9 to 54.
        Inventory inv = Bukkit.createInventory(null, size, title);

        Claim claim = claimCore.getClaimByPlayer(player.getUniqueId());
        // Without a claim every size figure shows as 0 instead of failing.
        int width = claim != null ? claim.getWidth() : 0;
        int height = claim != null ? claim.getHeight() : 0;
        int area = claim != null ? claim.getArea() : 0;
        int amount = cm.getResizeAmount();

        // Remaining blocks come from GriefPrevention itself, as in the main menu.
        PlayerData playerData = GriefPrevention.instance.dataStore.getPlayerData(player.getUniqueId());
        int available = playerData.getRemainingClaimBlocks();

        for (String itemKey : ITEM_KEYS) {
            // The back item has no direction, so its new size is the current one at no cost.
            int[] newSize = newSize(itemKey, width, height, amount);
            int newWidth = newSize != null ? newSize[0] : width;
            int newHeight = newSize != null ? newSize[1] : height;
            int cost = newWidth * newHeight - area;

            // Replacements are placeholder/value pairs; {blocks} is an alias for {available}.
            String[] replacements = {
                "{width}", String.valueOf(width),
                "{height}", String.valueOf(height),
                "{area}", String.valueOf(area),
                "{available}", String.valueOf(available),
                "{blocks}", String.valueOf(available),
                "{amount}", String.valueOf(amount),
                "{new_width}", String.valueOf(newWidth),
                "{new_height}", String.valueOf(newHeight),
                "{cost}", String.valueOf(cost)
            };

            String name = TextUtil.replacePlaceholders(cm.getGuiItemName(MENU_KEY, itemKey), replacements);
            List<String> lore = replacePlaceholders(cm.getGuiItemLore(MENU_KEY, itemKey), replacements);

            inv.setItem(cm.getGuiItemSlot(MENU_KEY, itemKey), gui.createItem(
                cm.getGuiItemMaterial(MENU_KEY, itemKey),
                name,
                lore,
                cm.getGuiItemCustomModelData(MENU_KEY, itemKey)
            ));
        }

        // Fill remaining slots from the menu config
        gui.fillInventory(inv, MENU_KEY);

        return inv;
    }

    /**
     * Handles a click on the resize menu.
     * Slot numbers read from config each time.
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        if (slot == cm.getGuiItemSlot(MENU_KEY, "back")) {
            gui.openMainMenu(player);
            return;
        }

        Claim claim = gui.getClaimCoreManager().getClaimByPlayer(player.getUniqueId());
        // Without a claim a direction click does nothing.
        if (claim == null) return;

        for (String direction : new String[] {"north", "south", "east", "west"}) {
            if (slot != cm.getGuiItemSlot(MENU_KEY, direction)) continue;

            int[] newSize = newSize(direction, claim.getWidth(), claim.getHeight(), cm.getResizeAmount());
            // Blocks needed are only the added area, e.g. 20x20 grown north by 5 needs 100.
            int requiredBlocks = newSize[0] * newSize[1] - claim.getArea();
            gui.openResizeConfirm(player, direction, newSize[0], newSize[1], requiredBlocks);
            return;
        }
    }

    /**
     * Computes the width and height after growing one side.
     *
     * @return {newWidth, newHeight}, or null for a key that is not a direction
     */
    private static int[] newSize(String direction, int width, int height, int amount) {
        // North and south move a Z edge (getHeight); east and west move an X edge (getWidth).
        return switch (direction) {
            case "north", "south" -> new int[] {width, height + amount};
            case "east", "west" -> new int[] {width + amount, height};
            default -> null;
        };
    }

    /**
     * Helper to replace placeholders in a lore list.
     */
    private static List<String> replacePlaceholders(List<String> lore, String[] replacements) {
        // Null or empty lore is returned unchanged. Otherwise a new list is built, so the
        // config's list is never modified.
        if (lore == null || lore.isEmpty()) return lore;
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            result.add(TextUtil.replacePlaceholders(line, replacements));
        }
        return result;
    }
}
