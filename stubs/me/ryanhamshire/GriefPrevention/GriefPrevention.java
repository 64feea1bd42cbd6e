// Stand-in for the GriefPrevention plug-in: its data store of claims (saved on each change, loaded
// on enable) and the claim protection against breaking and placing blocks without build trust.
package me.ryanhamshire.GriefPrevention;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin implements Listener {
    public static GriefPrevention instance;
    public DataStore dataStore;

    private File claimsFile() { return new File(getDataFolder(), "claims.yml"); }

    @Override
    public void onEnable() {
        instance = this;
        dataStore = new DataStore();
        dataStore.load(claimsFile());
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) { protect(event); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) { protect(event); }

    private void protect(BlockEvent event) {
        Player player = event.getPlayer();
        Claim claim = dataStore.getClaimAt(event.getBlock().getLocation(), false, false, null);
        // Only the claim's own trust is checked here; GriefPrevention also lets a player in
        // ignore-claims mode build anywhere.
        if (claim == null || claim.allowsBuild(player.getUniqueId())) return;
        event.setCancelled(true);
        String owner = claim.ownerID == null ? "an administrator" : Bukkit.getOfflinePlayer(claim.ownerID).getName();
        player.sendMessage("\u00A7cYou don't have " + owner + "'s permission to build here.");
    }
}
