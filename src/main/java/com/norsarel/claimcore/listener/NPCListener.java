package com.norsarel.claimcore.listener;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.gui.GUIManager;
import com.norsarel.claimcore.npc.ClaimCoreTrait;

import java.util.logging.Level;

import net.citizensnpcs.api.event.NPCDamageByEntityEvent;
import net.citizensnpcs.api.event.NPCDeathEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Handles interactions with Claim Core NPCs.
 * 
 * <p><b>NPC Right-Click:</b> Opens the management GUI if the player is the NPC owner.
 * Non-owners receive a denial message.</p>
 * 
 * <p><b>NPC Damage:</b> Damage to Claim Core NPCs by entities is cancelled.</p>
 * 
 * <p><b>NPC Death:</b> If an NPC death event fires anyway, a warning is logged;
 * claim cleanup is left to the trait.</p>
 * 
 */
public class NPCListener implements Listener {

    /**
     * Handles right-click interactions with Claim Core NPCs.
     * 
     * <p>Only processes NPCs with the {@link ClaimCoreTrait} attached.</p>
     *
     * @param event the Citizens NPC right-click event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onNPCRightClick(NPCRightClickEvent event) {
        // Registered at HIGHEST without ignoreCancelled, so it runs even when another plugin
        // cancelled the click.
        NPC npc = event.getNPC();

        // Only handle NPCs with our trait
        ClaimCoreTrait trait = npc.getTraitNullable(ClaimCoreTrait.class);
        // getTraitNullable returns null instead of adding the trait, so NPCs without a
        // ClaimCoreTrait are left untouched.
        if (trait == null) {
            return;
        }

        Player player = event.getClicker();

        // Only the stored owner opens the menu. Every other player, operators included, gets the
        // denial, as no permission is checked.
        if (player.getUniqueId().equals(trait.getOwnerUUID())) {
            // Owner: open the GUI
            GUIManager.getInstance().openMainMenu(player);
        } else {
            // Non-owner: deny interaction
            player.sendMessage(MessagesConfig.getInstance().getPrefixedMessage("core-interact-denied"));
        }
    }

    /**
     * Prevents Claim Core NPCs from being damaged by entities.
     *
     * @param event the Citizens NPC damage event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onNPCDamage(NPCDamageByEntityEvent event) {
        NPC npc = event.getNPC();

        // Only protect NPCs with our trait
        ClaimCoreTrait trait = npc.getTraitNullable(ClaimCoreTrait.class);
        // Damage is cancelled even if already cancelled elsewhere, because this handler does not
        // ignore cancelled events.
        if (trait == null) {
            return;
        }

        // Cancel all damage — NPC cannot be harmed
        event.setCancelled(true);
    }

    /**
     * Handles NPC death (edge-case safety net).
     * 
     * <p>This event should not normally fire for our NPCs since damage is cancelled;
     * if it does, a warning is logged.</p>
     *
     * @param event the Citizens NPC death event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onNPCDeath(NPCDeathEvent event) {
        NPC npc = event.getNPC();

        // Only care about NPCs with our trait
        ClaimCoreTrait trait = npc.getTraitNullable(ClaimCoreTrait.class);
        // The death proceeds regardless. This handler only logs and never cancels.
        if (trait == null) {
            return;
        }

        // Log a warning — this shouldn't happen normally
        ClaimCore plugin = ClaimCore.getInstance();
        if (plugin != null) {
            // The logger fills {0} and {1} from the array, so NPC id 12 appears as "#12".
            plugin.getLogger().log(Level.WARNING,
                "Claim Core NPC #{0} (owner: {1}) was killed unexpectedly. " +
                "The trait's onRemove() will handle claim cleanup.",
                new Object[]{npc.getId(), trait.getOwnerUUID()}
            );
        }

        // The death is not cancelled; ClaimCoreTrait.onRemove() cleans up the claim
    }
}
