package com.norsarel.claimcore.listener;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.MessagesConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * This listener intercepts GriefPrevention abandon commands so players cannot bypass
 * the Claim Core management interface.
 * 
 * <p><b>Intercepted commands:</b></p>
 * <ul>
 *   <li><code>/abandonclaim</code> — Abandon claim</li>
 *   <li><code>/unclaim</code> — Shortcut for abandonclaim</li>
 *   <li><code>/abandonallclaims</code> — Abandon all claims</li>
 *   <li><code>/gp:abandonclaim</code> etc. — Prefixed variants</li>
 * </ul>
 * 
 * <p>When an intercepted command is issued and the player has an active claim, the
 * command is cancelled, the claim is deleted and the Claim Core is returned to the player.</p>
 * 
 */
public class GPUnclaimListener implements Listener {

    /** GriefPrevention commands that abandon/delete claims — must be intercepted */
    private static final String[] GP_ABANDON_COMMANDS = {
        "abandonclaim",
        "abandonallclaims",
        "unclaim"
    };

    /**
     * Intercepts GP unclaim commands to ensure Claim Core integrity.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // ── Parse the base command ──────────────────────────────────────
        String message = event.getMessage(); // e.g. "/gp:abandonclaim" or "/abandonclaim"
        
        // Remove leading slash
        String command = message.startsWith("/") ? message.substring(1) : message;
        
        // Split command and args
        String[] parts = command.split("\\s+");
        // An all-whitespace command such as "/ " splits to an empty array.
        if (parts.length == 0) return;
        
        // Lower-casing makes matching case-insensitive, so "/AbandonClaim" is caught too.
        String baseCommand = parts[0].toLowerCase();
        
        // ── Check if it's an intercepted command ────────────────────────
        boolean isAbandon = false;
        
        // Check direct matches
        for (String cmd : GP_ABANDON_COMMANDS) {
            if (baseCommand.equals(cmd)) {
                isAbandon = true;
                break;
            }
        }
        
        // Check prefixed matches (gp:abandonclaim, gp:unclaim, etc.)
        // Only if not already matched
        if (!isAbandon && baseCommand.startsWith("gp:")) {
            // Strips the three-character "gp:" namespace. Other namespace prefixes are not
            // recognised.
            String stripped = baseCommand.substring(3);
            for (String cmd : GP_ABANDON_COMMANDS) {
                if (stripped.equals(cmd)) {
                    isAbandon = true;
                    break;
                }
            }
        }
        
        if (!isAbandon) {
            return;
        }

        Player player = event.getPlayer();
        ClaimCoreManager manager = ClaimCoreManager.getInstance();
        MessagesConfig messages = MessagesConfig.getInstance();

        // Only act if player actually has a claim
        if (!manager.hasClaim(player.getUniqueId())) {
            // Players without a tracked claim keep GriefPrevention's normal command behaviour.
            return;
        }

        // Cancel the command
        event.setCancelled(true);

        // Delete our tracked claim and return the item
        boolean deleted = manager.deleteClaim(player.getUniqueId());
        // A core is returned only after a successful delete. The message is sent only when the
        // return itself reports success.
        if (deleted) {
            // Return a new Claim Core so the player can re-place
            if (manager.returnCoreItem(player)) {
                player.sendMessage(messages.getPrefixedMessage("claim-core-returned"));
            }
        }
    }
}
