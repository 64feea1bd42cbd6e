/*
 * Shows a config-driven menu where a claim owner picks one of four GriefPrevention permissions for
 * a target player held in GUIManager as the owner's pending trust target. In add mode, a level
 * click adds the target as a claim member with that permission. In manage mode, a level click
 * changes the member's permission, and an extra button removes the member. A pending target has to
 * be stored before the menu is used. Each action handler clears it, reports the result by message
 * and sound, and then opens the online players menu or the members menu.
 */
package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.util.PlaceholderHelper;
import com.norsarel.claimcore.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import me.ryanhamshire.GriefPrevention.ClaimPermission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Shared trust-level selection menu used for both adding and managing members.
 * Displays 4 trust-level options + back button.
 * In manage mode, also shows a remove button.
 *
 * All item definitions come from the trust-level-menu section of the GUI config.
 */
public class TrustLevelMenu {

    private static final String MENU_KEY = "trust-level-menu";

    /** Trust level item keys in display order. */
    private static final String[] LEVEL_KEYS = {"access", "build", "containers", "manage"};
    /**
     * Parallel to LEVEL_KEYS: index i pairs a config key with the permission it grants, so
     * containers maps to ClaimPermission.Inventory. Both arrays must keep the same order and
     * length, because handleClick indexes both with the same i.
     */
    private static final ClaimPermission[] LEVEL_PERMS = {
            ClaimPermission.Access, ClaimPermission.Build,
            ClaimPermission.Inventory, ClaimPermission.Manage
    };

    /**
     * Builds the trust-level selection menu.
     * @param manageMode true if managing an existing member (shows remove button)
     * @param targetName the target player's name (used in title)
     */
    public static Inventory build(Player owner, String targetName, boolean manageMode) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        // Resolve target player for placeholder support in titles
        GUIManager.PendingTrustTarget target = gui.getPendingTrustTarget(owner.getUniqueId());
        // Null when no pending target is stored or that UUID is not an online player; targetName
        // is passed alongside for the {player} token either way.
        Player targetPlayer = (target != null) ? Bukkit.getPlayer(target.uuid()) : null;

        String title;
        // Manage mode reads its title and suffix straight from the GUI config with defaults, while
        // add mode goes through ConfigManager's title and suffix getters.
        if (manageMode) {
            String baseTitle = cm.getGuiConfig().getString(MENU_KEY + ".manage-title",
                    "&6&lManage Member");
            String suffixTemplate = cm.getGuiConfig().getString(
                    MENU_KEY + ".manage-title-suffix", " &8- &f{player}");
            String suffix = PlaceholderHelper.apply(suffixTemplate, targetPlayer, "{player}", targetName);
            // Colorized after joining so color codes in the suffix are converted too.
            title = TextUtil.colorize(baseTitle + suffix);
        } else {
            String baseTitle = cm.getGuiTitle(MENU_KEY);
            String suffixTemplate = cm.getTrustLevelTitleSuffix();
            String suffix = PlaceholderHelper.apply(suffixTemplate, targetPlayer, "{player}", targetName);
            title = TextUtil.colorize(baseTitle + suffix);
        }

        int size = cm.getGuiSize(MENU_KEY);
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Place the 4 trust level items
        for (int i = 0; i < LEVEL_KEYS.length; i++) {
            String key = LEVEL_KEYS[i];
            // Resolve placeholders in item name and lore
            String rawName = cm.getGuiItemName(MENU_KEY, key);
            List<String> rawLore = cm.getGuiItemLore(MENU_KEY, key);
            // Only the four level items get placeholder resolution; the remove and back items are
            // passed through as configured.
            String resolvedName = PlaceholderHelper.apply(rawName, targetPlayer, "{player}", targetName);
            List<String> resolvedLore = null;
            // A null lore stays null rather than becoming an empty list.
            if (rawLore != null) {
                resolvedLore = new ArrayList<>(rawLore.size());
                for (String line : rawLore) {
                    resolvedLore.add(PlaceholderHelper.apply(line, targetPlayer, "{player}", targetName));
                }
            }
            // Each item's slot comes from config, and handleClick reads the same getter, so moving
            // an item in config moves its click target as well.
            inv.setItem(cm.getGuiItemSlot(MENU_KEY, key),
                    gui.createItem(
                            cm.getGuiItemMaterial(MENU_KEY, key),
                            resolvedName,
                            resolvedLore,
                            cm.getGuiItemCustomModelData(MENU_KEY, key)));
        }

        // Remove button (manage mode only)
        if (manageMode) {
            String removeKey = "remove";
            // Placed only in manage mode, matching the manage-only check in handleClick.
            inv.setItem(cm.getGuiItemSlot(MENU_KEY, removeKey),
                    gui.createItem(
                            cm.getGuiItemMaterial(MENU_KEY, removeKey),
                            cm.getGuiItemName(MENU_KEY, removeKey),
                            cm.getGuiItemLore(MENU_KEY, removeKey),
                            cm.getGuiItemCustomModelData(MENU_KEY, removeKey)));
        }

        // Back button
        String backKey = "back";
        inv.setItem(cm.getGuiItemSlot(MENU_KEY, backKey),
                gui.createItem(
                        cm.getGuiItemMaterial(MENU_KEY, backKey),
                        cm.getGuiItemName(MENU_KEY, backKey),
                        cm.getGuiItemLore(MENU_KEY, backKey),
                        cm.getGuiItemCustomModelData(MENU_KEY, backKey)));

        gui.fillInventory(inv, MENU_KEY);
        return inv;
    }

    /**
     * Called when the player clicks a slot in the trust-level menu.
     * Reads the current mode from GUIManager.
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        // The mode comes from GUIManager, not from the open inventory, so it must agree with the
        // manageMode value the menu was built with.
        boolean manageMode = gui.isTrustMenuManageMode(player.getUniqueId());

        // Back button
        int backSlot = cm.getGuiItemSlot(MENU_KEY, "back");
        // Checked before remove and the levels, so back wins if config gives two items the same
        // slot; it returns to whichever menu the mode belongs to.
        if (slot == backSlot) {
            if (manageMode) {
                gui.openMembersMenu(player);
            } else {
                gui.reopenOnlinePlayersMenu(player);
            }
            return;
        }

        // Remove button (manage mode only)
        if (manageMode) {
            int removeSlot = cm.getGuiItemSlot(MENU_KEY, "remove");
            if (slot == removeSlot) {
                handleRemove(player);
                return;
            }
        }

        // Trust level items
        for (int i = 0; i < LEVEL_KEYS.length; i++) {
            // Scans the four configured slots in order, and the first match decides the
            // permission; the build slot yields ClaimPermission.Build.
            int expectedSlot = cm.getGuiItemSlot(MENU_KEY, LEVEL_KEYS[i]);
            if (slot == expectedSlot) {
                if (manageMode) {
                    handleChangeTrust(player, LEVEL_PERMS[i], LEVEL_KEYS[i]);
                } else {
                    handleAddMember(player, LEVEL_PERMS[i], LEVEL_KEYS[i]);
                }
                return;
            }
        }
    }

    /**
     * Adds the target as a member with the selected trust level.
     */
    private static void handleAddMember(Player owner, ClaimPermission permission, String levelKey) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        MessagesConfig messages = gui.getMessagesConfig();

        // Without a pending target there is nothing to add, so the owner is sent back to the
        // online list.
        GUIManager.PendingTrustTarget target = gui.getPendingTrustTarget(owner.getUniqueId());
        if (target == null) {
            gui.reopenOnlinePlayersMenu(owner);
            return;
        }

        // Cleared before any check, so every outcome below leaves no pending target.
        gui.removePendingTrustTarget(owner.getUniqueId());

        // Check if already a member
        if (claimCore.isMember(owner.getUniqueId(), target.uuid())) {
            // An existing member is not re-added at a new level here; changing a member's level is
            // done by handleChangeTrust.
            owner.sendMessage(messages.getPrefixedMessage("member-already",
                    "{player}", target.name()));
            gui.reopenOnlinePlayersMenu(owner);
            return;
        }

        // The result picks between a success message with sound and a failure message; the online
        // players menu reopens in both cases.
        boolean success = claimCore.addMember(owner.getUniqueId(), target.uuid(), permission);
        if (success) {
            // The level text is looked up in config by key, such as build, and colorized before it
            // fills {level}.
            String trustDisplay = TextUtil.colorize(cm.getTrustLevelDisplay(levelKey));
            owner.sendMessage(messages.getPrefixedMessage("member-added-trust",
                    "{player}", target.name(), "{level}", trustDisplay));
            gui.playSound(owner, "member-added");
        } else {
            owner.sendMessage(messages.getPrefixedMessage("member-add-failed"));
        }

        gui.reopenOnlinePlayersMenu(owner);
    }

    /**
     * Changes the trust level of an existing member.
     */
    private static void handleChangeTrust(Player owner, ClaimPermission permission, String levelKey) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        MessagesConfig messages = gui.getMessagesConfig();

        // Without a pending target, the owner goes straight back to the members menu.
        GUIManager.PendingTrustTarget target = gui.getPendingTrustTarget(owner.getUniqueId());
        if (target == null) {
            gui.openMembersMenu(owner);
            return;
        }

        gui.removePendingTrustTarget(owner.getUniqueId());
        // A failed change sends no message and plays no sound; the members menu opens either way.
        boolean success = claimCore.changeMemberTrust(owner.getUniqueId(), target.uuid(), permission);
        if (success) {
            String trustDisplay = TextUtil.colorize(cm.getTrustLevelDisplay(levelKey));
            owner.sendMessage(messages.getPrefixedMessage("member-trust-changed",
                    "{player}", target.name(), "{level}", trustDisplay));
            gui.playSound(owner, "member-trust-changed");
        }

        gui.openMembersMenu(owner);
    }

    /**
     * Removes the member from the claim.
     */
    private static void handleRemove(Player owner) {
        GUIManager gui = GUIManager.getInstance();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        MessagesConfig messages = gui.getMessagesConfig();

        // Needs the same pending target as the other handlers, falling back to the members menu
        // when it is absent.
        GUIManager.PendingTrustTarget target = gui.getPendingTrustTarget(owner.getUniqueId());
        if (target == null) {
            gui.openMembersMenu(owner);
            return;
        }

        gui.removePendingTrustTarget(owner.getUniqueId());
        // The message and sound below follow no matter what removeMember does.
        claimCore.removeMember(owner.getUniqueId(), target.uuid());
        owner.sendMessage(messages.getPrefixedMessage("member-removed", target.name()));
        gui.playSound(owner, "member-removed");

        gui.openMembersMenu(owner);
    }
}
