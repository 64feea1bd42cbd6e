package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.TextUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Members menu - displays current members and allows removal/addition.
 * Shows players as player heads in the free slots.
 * Add Member item is placed at the configured slot.
 * All other slots are filled with filler items.
 */
public class MembersMenu {
    
    /** Menu key for config lookups */
    private static final String MENU_KEY = "members-menu";
    
    /**
     * Builds the members menu for a player.
     * Shows current members as player heads, and an "Add Member" button.
     * 
     * @param player the player viewing the menu
     * @return the built inventory
     */
    public static Inventory build(Player player) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        
        // Create inventory with configured title and size
        String title = TextUtil.colorize(cm.getGuiTitle(MENU_KEY));
        int size = cm.getGuiSize(MENU_KEY);
        Inventory inv = Bukkit.createInventory(null, size, title);
        
        // Get current claim and members
        Claim claim = claimCore.getClaimByPlayer(player.getUniqueId());
        // No claim gives an empty list, so only the buttons and filler appear.
        List<UUID> members = (claim != null) ? claimCore.getMembers(claim) : Collections.emptyList();
        
        // Track which slots are reserved for special items
        Set<Integer> reservedSlots = new HashSet<>();
        // Reserved before placing heads, so heads skip the button slots and are never overwritten
        // by the buttons.
        reservedSlots.add(cm.getGuiItemSlot(MENU_KEY, "add-member"));
        reservedSlots.add(cm.getGuiItemSlot(MENU_KEY, "back"));
        
        // Display each member as a player head in available slots
        int nextSlot = 0;
        for (UUID memberUUID : members) {
            // Find next available slot
            int slot = findNextSlot(nextSlot, size, reservedSlots);
            if (slot == -1) break;  // No more slots available
            
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(memberUUID);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                // handleClick reads the owner back to find which member to remove, so each head
                // must carry that member's profile.
                meta.setOwningPlayer(offlinePlayer);
                // Members whose name the server does not know are labelled by UUID.
                String displayName = offlinePlayer.getName() != null ? offlinePlayer.getName() : memberUUID.toString();
                meta.setDisplayName(TextUtil.colorize("&e" + displayName));
                meta.setLore(List.of(
                    TextUtil.colorize("&7UUID: &f" + memberUUID.toString()),
                    TextUtil.colorize(""),
                    TextUtil.colorize("&cLeft-click to remove")
                ));
                head.setItemMeta(meta);
            }
            inv.setItem(slot, head);
            // Resumes after the slot just used, so each head gets its own slot.
            nextSlot = slot + 1;
        }
        
        // "Add Member" at configured slot
        String addKey = "add-member";
        inv.setItem(cm.getGuiItemSlot(MENU_KEY, addKey), gui.createItem(
            cm.getGuiItemMaterial(MENU_KEY, addKey),
            cm.getGuiItemName(MENU_KEY, addKey),
            cm.getGuiItemLore(MENU_KEY, addKey),
            cm.getGuiItemCustomModelData(MENU_KEY, addKey)
        ));
        
        // "Back" at configured slot
        String backKey = "back";
        inv.setItem(cm.getGuiItemSlot(MENU_KEY, backKey), gui.createItem(
            cm.getGuiItemMaterial(MENU_KEY, backKey),
            cm.getGuiItemName(MENU_KEY, backKey),
            cm.getGuiItemLore(MENU_KEY, backKey),
            cm.getGuiItemCustomModelData(MENU_KEY, backKey)
        ));
        
        // Fill remaining slots with filler item
        gui.fillInventory(inv, MENU_KEY);
        
        return inv;
    }
    
    /**
     * Handles a click in the members menu.
     * 
     * @param player the player who clicked
     * @param slot the clicked slot
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        
        int addSlot = cm.getGuiItemSlot(MENU_KEY, "add-member");
        int backSlot = cm.getGuiItemSlot(MENU_KEY, "back");
        
        // Add member - close menu and prompt for name
        if (slot == addSlot) {
            // closeMenu clears the awaiting flag, so the flag must be set after it. The next chat
            // message is then taken as the name.
            gui.closeMenu(player);
            gui.setAwaitingMemberName(player.getUniqueId(), true);
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("type-player-name"));
            return;
        }
        
        // Back
        if (slot == backSlot) {
            gui.openMainMenu(player);
            return;
        }
        
        // Check for player head clicks (removal)
        ItemStack clicked = player.getOpenInventory().getTopInventory().getItem(slot);
        // Filler and other non-head items stop here; a head with no owner stops below.
        if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;
        
        // Get the player from the head
        if (clicked.getItemMeta() instanceof SkullMeta skullMeta) {
            OfflinePlayer offlinePlayer = skullMeta.getOwningPlayer();
            if (offlinePlayer == null) return;
            
            UUID memberUUID = offlinePlayer.getUniqueId();
            
            // Verify member exists before attempting removal
            Claim claim = claimCore.getClaimByPlayer(player.getUniqueId());
            // The heads reflect the menu as it was built, so membership is checked again against
            // the current claim before removing.
            if (claim == null) return;
            
            List<UUID> members = claimCore.getMembers(claim);
            if (!members.contains(memberUUID)) return;
            
            // Attempt removal
            claimCore.removeMember(player.getUniqueId(), memberUUID);
            String displayName = offlinePlayer.getName() != null ? offlinePlayer.getName() : memberUUID.toString();
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("member-removed", "{player}", displayName));
            gui.playSound(player, "ENTITY_PLAYER_LEVELUP");
            // Reopened so the heads are rebuilt from the updated member list.
            gui.openMembersMenu(player);
            return;
        }
    }
    
    /**
     * Handles chat input for adding a member.
     * Validates the player exists and adds them to the claim.
     * 
     * @param player the player who entered chat
     * @param targetName the player name entered
     * @param targetUUID the UUID of the player (may not have played before)
     * @param hasPlayed whether the player has played before
     */
    public static void handleChat(Player player, String targetName, UUID targetUUID, boolean hasPlayed) {
        GUIManager gui = GUIManager.getInstance();
        
        // Reset awaiting flag
        gui.setAwaitingMemberName(player.getUniqueId(), false);
        
        // If player never joined, send error
        if (!hasPlayed) {
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("player-not-found"));
            // Every outcome reopens the members menu. Without a claim, openMembersMenu sends only
            // the no-claim message.
            gui.openMembersMenu(player);
            return;
        }
        
        // Prevent adding yourself
        if (targetUUID.equals(player.getUniqueId())) {
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("cannot-add-self"));
            gui.openMembersMenu(player);
            return;
        }
        
        // Attempt to add member via claim manager
        boolean success = gui.getClaimCoreManager().addMember(player.getUniqueId(), targetUUID);
        
        if (success) {
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("member-added", "{player}", targetName));
            gui.playSound(player, "ENTITY_PLAYER_LEVELUP");
        } else {
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("member-add-failed"));
        }
        
        gui.openMembersMenu(player);
    }
    
    /**
     * Finds the next available non-reserved slot starting from a given index.
     * 
     * @param fromIndex starting slot index
     * @param inventorySize total inventory size
     * @param reservedSlots set of reserved slot indices
     * @return the next available slot, or -1 if none found
     */
    private static int findNextSlot(int fromIndex, int inventorySize, Set<Integer> reservedSlots) {
        // Example: from 0 with slots 0 and 1 reserved, this returns 2. It returns -1 once every
        // remaining slot is reserved or past the end.
        for (int i = fromIndex; i < inventorySize; i++) {
            if (!reservedSlots.contains(i)) {
                return i;
            }
        }
        return -1;
    }
}
