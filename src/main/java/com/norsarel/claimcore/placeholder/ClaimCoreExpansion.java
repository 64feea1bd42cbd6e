/*
 * PlaceholderAPI expansion under the "claimcore" identifier that answers per-player placeholders
 * from the claim manager and GriefPrevention data. onRequest looks up the player's claim first:
 * "available_blocks" works with or without a claim, while "owner", "size" and "members" need one
 * and otherwise give an empty string. registerIfAvailable is the entry point and registers the
 * expansion only when PlaceholderAPI is installed.
 */
package com.norsarel.claimcore.placeholder;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.claim.ClaimCoreManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClaimCoreExpansion extends PlaceholderExpansion {

    private final ClaimCore plugin;

    public ClaimCoreExpansion(ClaimCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "claimcore";
    }

    @Override
    public @NotNull String getAuthor() {
        // Falls back to a fixed name when the plugin description lists no authors; otherwise joins
        // them, so two authors A and B become "A, B".
        return plugin.getDescription().getAuthors().isEmpty()
                ? "PluginAuthor"
                : String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {

        // Placeholders requested without a player resolve to an empty string.
        if (player == null || player.getUniqueId() == null) return "";

        ClaimCoreManager manager = ClaimCoreManager.getInstance();

        Claim claim = manager.getClaimByPlayer(player.getUniqueId());

        if (claim == null) {
            if ("available_blocks".equalsIgnoreCase(params)) {
                return getRemainingClaimBlocks(player);
            }
            return "";
        }

        // Keys are matched case-insensitively, so "OWNER" works too; "size" renders width by
        // height, e.g. a 20 by 30 claim gives "20x30", and any unknown key returns null, which
        // PlaceholderAPI treats as not handled.
        return switch (params.toLowerCase()) {

            case "owner" -> getOwnerName(claim);

            case "size" -> claim.getWidth() + "x" + claim.getHeight();

            case "available_blocks" -> getRemainingClaimBlocks(player);

            case "members" -> String.valueOf(manager.getMembers(claim).size());

            default -> null;

        };

    }

    private String getOwnerName(Claim claim) {

        // A claim without an owner ID, or an owner the server has no name for, shows "Unknown".
        if (claim.ownerID == null) return "Unknown";

        OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.ownerID);

        String name = owner.getName();

        return name != null ? name : "Unknown";

    }

    private String getRemainingClaimBlocks(OfflinePlayer player) {
        // Any failure, including missing player data, is logged and rendered as "0" so the
        // placeholder still produces text.
        try {
            PlayerData data = GriefPrevention.instance
                    .dataStore.getPlayerData(player.getUniqueId());
            return String.valueOf(data.getRemainingClaimBlocks());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to retrieve claim blocks for "
                    + player.getName() + ": " + e.getMessage());
            return "0";
        }
    }

    public static boolean registerIfAvailable(ClaimCore plugin) {

        // Returning false lets the caller carry on without placeholder support; false is also
        // returned when register() refuses or throws.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            plugin.getLogger().info("PlaceholderAPI not found — placeholder expansion skipped.");
            return false;
        }

        try {
            if (!new ClaimCoreExpansion(plugin).register()) {
                plugin.getLogger().warning("Failed to register PlaceholderAPI expansion.");
                return false;
            }
            plugin.getLogger().info("PlaceholderAPI expansion registered successfully.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register PlaceholderAPI expansion: " + e.getMessage());
            return false;
        }
    }
}
