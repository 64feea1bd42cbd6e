/*
 * Dispatches /claimcore: with no arguments a player gets the main menu from GUIManager, and
 * otherwise the lowercased first argument selects a handler. Each handler checks its own
 * permission node from ConfigManager before it reads further arguments, then answers with text
 * from MessagesConfig. givecore and givecoreall build a fresh core item through
 * createClaimCoreItem and hand it over through giveCoreItem. inspect and delete resolve a player
 * by name and work through the ClaimCoreManager singleton, raid forwards to the shared
 * RaidManager, and reload calls back into the plugin.
 */
package com.norsarel.claimcore.command;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.gui.GUIManager;
import com.norsarel.claimcore.raid.RaidManager;
import com.norsarel.claimcore.util.TextUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.ryanhamshire.GriefPrevention.Claim;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles the /claimcore command and all subcommands.
 */
public class ClaimCoreCommand implements CommandExecutor {

    /**
     * Used only for logging warnings and for reloadPlugin in handleReload.
     */
    private final ClaimCore plugin;
    private final ConfigManager configManager;
    private final MessagesConfig messagesConfig;
    private final RaidManager raidManager;

    /**
     * Reads section-sign colour codes into Adventure components for the item name and lore; item
     * text is passed through TextUtil.colorize before this serializer reads it.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    public ClaimCoreCommand(ClaimCore plugin, ConfigManager configManager, MessagesConfig messagesConfig, RaidManager raidManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesConfig = messagesConfig;
        this.raidManager = raidManager;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text;
     * errors reach the sender as messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments: open GUI for self
        if (args.length == 0) {
            // The console or a command block without arguments gets the player-only message, since
            // there is no inventory to open a menu in.
            if (sender instanceof Player player) {
                GUIManager.getInstance().openMainMenu(player);
            } else {
                sender.sendMessage(messagesConfig.getPrefixedMessage("player-only"));
            }
            return true;
        }

        // Only the subcommand is lowercased, so "/claimcore GiveCore Steve" reaches handleGiveCore
        // while the player name keeps its case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "givecore" -> {
                return handleGiveCore(sender, args);
            }
            case "givecoreall" -> {
                return handleGiveCoreAll(sender);
            }
            case "inspect" -> {
                return handleInspect(sender, args);
            }
            case "delete" -> {
                return handleDelete(sender, args);
            }
            case "raid" -> {
                return handleRaid(sender, args);
            }
            case "reload" -> {
                return handleReload(sender);
            }
            default -> {
                // Unknown subcommand is answered with the no-permission message
                sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
                return true;
            }
        }
    }

    /**
     * Handle /claimcore givecore <player>
     */
    private boolean handleGiveCore(CommandSender sender, String[] args) {
        // The permission is checked before the argument count, so a sender without permission
        // never sees the usage line.
        if (!sender.hasPermission(configManager.getPermissionGiveCore())) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(TextUtil.colorize("&cUsage: /claimcore givecore <player>"));
            return true;
        }

        // getPlayerExact needs the full name of an online player, so a partial name such as "Ste"
        // for "Steve" gets unknown-player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("unknown-player"));
            return true;
        }

        giveCoreItem(target);
        // The sender gets the prefixed confirmation with {player} filled in, while the target gets
        // the unprefixed core-received text.
        sender.sendMessage(messagesConfig.getPrefixedMessage("core-given", "{player}", target.getName()));
        target.sendMessage(messagesConfig.getMessage("core-received"));
        return true;
    }

    /**
     * Handle /claimcore givecoreall
     */
    private boolean handleGiveCoreAll(CommandSender sender) {
        if (!sender.hasPermission(configManager.getPermissionGiveCore())) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
            return true;
        }

        // Each online player, including the sender when the sender is a player, receives one item,
        // and the sender gets a single summary message afterwards.
        for (Player player : Bukkit.getOnlinePlayers()) {
            giveCoreItem(player);
            player.sendMessage(messagesConfig.getMessage("core-received"));
        }

        sender.sendMessage(messagesConfig.getPrefixedMessage("core-given-all"));
        return true;
    }

    /**
     * Give the claim core item to a player.
     */
    private void giveCoreItem(Player player) {
        // A new item is built on every call, so core settings changed by a reload apply to the
        // next item handed out.
        ItemStack coreItem = createClaimCoreItem();
        // addItem returns the stacks that did not fit, keyed by argument index; the map is empty
        // when everything fit.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(coreItem);

        // Drop if inventory full
        if (!leftover.isEmpty()) {
            for (ItemStack item : leftover.values()) {
                // Overflow is dropped at the player's feet, so the item is never lost when the
                // inventory is full.
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
    }

    /**
     * Handle /claimcore inspect <player>
     */
    private boolean handleInspect(CommandSender sender, String[] args) {
        if (!sender.hasPermission(configManager.getPermissionInspect())) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(TextUtil.colorize("&cUsage: /claimcore inspect <player>"));
            return true;
        }

        // Use OfflinePlayer to allow inspecting offline players
        org.bukkit.OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        UUID targetUUID = target.getUniqueId();
        // When the server has no stored name for this player, the name as typed is shown in the
        // report.
        String targetName = target.getName() != null ? target.getName() : args[1];

        ClaimCoreManager claimManager = ClaimCoreManager.getInstance();
        // Lookup is by the target's UUID; a null result means the player has no claim known to the
        // manager, and the report ends with claim-no-claim.
        Claim claim = claimManager.getClaimByPlayer(targetUUID);

        if (claim == null) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("claim-no-claim"));
            return true;
        }

        // Get owner name
        String ownerName = "Unknown";
        // With a null ownerID the placeholder stays "Unknown"; when the owner has no stored name,
        // the UUID string is shown instead.
        if (claim.ownerID != null) {
            org.bukkit.OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.ownerID);
            ownerName = owner.getName() != null ? owner.getName() : claim.ownerID.toString();
        }

        int width = claim.getWidth();
        int height = claim.getHeight();
        long area = claim.getArea();
        
        // Get available claim blocks separately
        int availableBlocks = 0;
        // Each lookup below has its own try block, so one failure leaves only its own value at 0
        // or "Unknown" and the report is still sent.
        try {
            me.ryanhamshire.GriefPrevention.PlayerData playerData = 
                me.ryanhamshire.GriefPrevention.GriefPrevention.instance.dataStore.getPlayerData(targetUUID);
            // This counts the inspected player's remaining claim blocks, read from the
            // GriefPrevention data store rather than from the claim itself.
            availableBlocks = playerData.getRemainingClaimBlocks();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to retrieve claim blocks for " + targetName + ": " + e.getMessage());
        }
        
        // Wrap member count in try-catch since it can throw exceptions
        int memberCount = 0;
        try {
            memberCount = claimManager.getMembers(claim).size();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to retrieve members for " + targetName + ": " + e.getMessage());
        }
        
        // Get core location from the claim
        String coreLocation = "Unknown";
        try {
            // Access the lesser boundary corner via reflection
            java.lang.reflect.Field lesserField = Claim.class.getDeclaredField("lesserBoundaryCorner");
            lesserField.setAccessible(true);
            org.bukkit.Location loc = (org.bukkit.Location) lesserField.get(claim);
            coreLocation = loc.getWorld().getName() + " [" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "]";
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to access claim location for " + targetName + ": " + e.getMessage());
        }

        // The placeholders are given as name/value pairs, and the message is unprefixed because it
        // is a multi-line report.
        String message = messagesConfig.getMessage("admin-inspect",
            "{player}", targetName,
            "{owner}", ownerName,
            "{width}", String.valueOf(width),
            "{height}", String.valueOf(height),
            "{area}", String.valueOf(area),
            "{blocks}", String.valueOf(availableBlocks),
            "{member_count}", String.valueOf(memberCount),
            "{core_location}", coreLocation);

        // Send multi-line message
        for (String line : message.split("\n")) {
            // The configured text may span several lines, so each line after splitting on newlines
            // is sent as its own chat message.
            sender.sendMessage(line);
        }
        return true;
    }

    /**
     * Handle /claimcore delete <player>
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(configManager.getPermissionDelete())) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(TextUtil.colorize("&cUsage: /claimcore delete <player>"));
            return true;
        }

        // Use OfflinePlayer to allow deleting offline players' claims
        org.bukkit.OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        UUID targetUUID = target.getUniqueId();
        String targetName = target.getName() != null ? target.getName() : args[1];

        ClaimCoreManager claimManager = ClaimCoreManager.getInstance();

        // If player has no identified claim, just notify admin
        if (!claimManager.hasClaim(targetUUID)) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("claim-no-claim"));
            return true;
        }

        // Delete the claim
        claimManager.deleteClaim(targetUUID);
        
        // Return the core item if the player is online
        Player onlineTarget = Bukkit.getPlayer(targetUUID);
        
        if (onlineTarget != null) {
            // The owner is told only when returnCoreItem reports success; the admin confirmation
            // below is sent in either case.
            if (claimManager.returnCoreItem(onlineTarget)) {
                onlineTarget.sendMessage(messagesConfig.getMessage("claim-core-returned"));
            }
        }

        sender.sendMessage(messagesConfig.getPrefixedMessage("admin-deleted", "{player}", targetName));
        
        return true;
    }

    /**
     * Handle /claimcore raid <start|stop|status>
     */
    private boolean handleRaid(CommandSender sender, String[] args) {
        // One permission covers start, stop and status alike.
        if (!sender.hasPermission(configManager.getPermissionRaid())) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(TextUtil.colorize("&cUsage: /claimcore raid <start|stop|status>"));
            return true;
        }

        // The action is lowercased, so "Start" and "START" behave like "start".
        String action = args[1].toLowerCase();

        return switch (action) {
            case "start" -> handleRaidStart(sender, args);
            case "stop" -> handleRaidStop(sender);
            case "status" -> handleRaidStatus(sender);
            default -> {
                sender.sendMessage(TextUtil.colorize("&cUsage: /claimcore raid <start|stop|status>"));
                yield true;
            }
        };
    }

    /**
     * Handle /claimcore raid start <duration>
     */
    private boolean handleRaidStart(CommandSender sender, String[] args) {
        // The active check comes before the config check, so while a raid runs, a new start
        // reports raid-already-active even if raids are disabled.
        if (raidManager.isRaidActive()) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("raid-already-active"));
            return true;
        }

        if (!configManager.isRaidEnabled()) {
            sender.sendMessage(TextUtil.colorize("&cThe raid system is disabled in the configuration."));
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(TextUtil.colorize("&cUsage: /claimcore raid start <duration>"));
            sender.sendMessage(TextUtil.colorize("&7Examples: &f30m, 2h, 1h30m, 90"));
            return true;
        }

        String durationStr = args[2];
        // The parsed number only validates the input: anything at or below zero is rejected, and
        // startRaid receives the original string.
        long duration = RaidManager.parseDuration(durationStr);

        if (duration <= 0) {
            sender.sendMessage(TextUtil.colorize("&cInvalid duration: &f" + durationStr));
            sender.sendMessage(TextUtil.colorize("&7Use formats like: &f30m, 2h, 1h30m, 90s"));
            return true;
        }

        // No confirmation is sent to the sender here; any announcement is left to startRaid.
        raidManager.startRaid(durationStr);
        return true;
    }

    /**
     * Handle /claimcore raid stop
     */
    private boolean handleRaidStop(CommandSender sender) {
        // Stopping with no raid running only sends raid-not-active and leaves RaidManager
        // untouched.
        if (!raidManager.isRaidActive()) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("raid-not-active"));
            return true;
        }

        raidManager.stopRaid();
        return true;
    }

    /**
     * Handle /claimcore raid status
     */
    private boolean handleRaidStatus(CommandSender sender) {
        // The status text comes whole from RaidManager and is sent without the message prefix.
        sender.sendMessage(raidManager.getStatus());
        return true;
    }

    /**
     * Handle /claimcore reload
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission(configManager.getPermissionReload())) {
            sender.sendMessage(messagesConfig.getPrefixedMessage("no-permission"));
            return true;
        }

        plugin.reloadPlugin();
        sender.sendMessage(messagesConfig.getPrefixedMessage("reloaded"));
        return true;
    }

    /**
     * Create the claim core item with all configured properties.
     */
    private ItemStack createClaimCoreItem() {
        // Get material
        String materialName = configManager.getCoreMaterial();
        // matchMaterial accepts names such as "diamond" or "minecraft:diamond" regardless of case,
        // and returns null for anything unknown.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.VILLAGER_SPAWN_EGG;
            plugin.getLogger().warning("Invalid core material: " + materialName + ", falling back to VILLAGER_SPAWN_EGG");
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // Set display name
        String name = configManager.getCoreName();
        // The name is colorized first, then turned into a component.
        meta.displayName(LEGACY.deserialize(TextUtil.colorize(name)));

        // Set lore
        List<String> loreRaw = configManager.getCoreLore();
        // Each lore line is converted on its own and the order is kept; an empty configured list
        // gives an item with empty lore.
        List<Component> lore = loreRaw.stream()
            .map(TextUtil::colorize)
            .map(LEGACY::deserialize)
            .collect(Collectors.toList());
        meta.lore(lore);

        // Set custom model data if specified
        int customModelData = configManager.getCoreCustomModelData();
        // Zero or a negative value leaves custom model data unset, so the item keeps its vanilla
        // model.
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }

        // getItemMeta hands out a copy, so the changes take effect only once the meta is written
        // back.
        item.setItemMeta(meta);
        return item;
    }
}
