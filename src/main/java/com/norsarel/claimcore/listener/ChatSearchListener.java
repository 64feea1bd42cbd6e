/*
 * Captures chat from players the GUI manager marks as awaiting a search term, then on the main
 * thread either reopens the online players menu for "cancel" or applies the text as a search;
 * quitting drops the mark.
 */
package com.norsarel.claimcore.listener;

import com.norsarel.claimcore.gui.GUIManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatSearchListener implements Listener {

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        GUIManager gui = GUIManager.getInstance();
        if (!gui.isWaitingForChatSearch(player.getUniqueId())) return;

        // Cancelling keeps the typed search term out of public chat.
        event.setCancelled(true);
        String message = event.getMessage().trim();
        // This chat event can fire off the main thread, so GUI work is scheduled back onto it.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("ClaimCore"), () -> {
            gui.clearWaitingForChatSearch(player.getUniqueId());
            if (message.equalsIgnoreCase("cancel")) {
                gui.reopenOnlinePlayersMenu(player);
                return;
            }
            gui.applySearchAndReopen(player, message);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        GUIManager.getInstance().clearWaitingForChatSearch(event.getPlayer().getUniqueId());
    }
}
