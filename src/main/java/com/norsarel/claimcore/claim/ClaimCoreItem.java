package com.norsarel.claimcore.claim;

import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.TextUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for creating and validating the Claim Core item.
 * 
 * <p>The Claim Core item is configurable via the plugin config.
 * It can be placed in the world to create a claim + NPC.</p>
 */
public final class ClaimCoreItem {
    
    private static final LegacyComponentSerializer SERIALIZER = 
            LegacyComponentSerializer.legacySection();
    
    private ClaimCoreItem() {}
    
    /**
     * Creates a new Claim Core item from the current config settings.
     * 
     * @return The Claim Core item stack
     */
    @NotNull
    public static ItemStack getCoreItem() {
        ConfigManager config = ConfigManager.getInstance();
        
        Material material = config.getCoreItemMaterial();
        if (material == null || material.isAir()) {
            material = Material.VILLAGER_SPAWN_EGG;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // Without meta the item is returned bare, with no name, lore or model data applied.
        if (meta == null) return item;
        
        // Display name
        String rawName = config.getCoreItemName();
        if (rawName != null && !rawName.isEmpty()) {
            String colored = TextUtil.colorize(rawName);
            meta.displayName(SERIALIZER.deserialize(colored));
        }
        
        // Lore
        List<String> rawLore = config.getCoreItemLore();
        if (rawLore != null && !rawLore.isEmpty()) {
            List<Component> loreComponents = rawLore.stream()
                    .map(TextUtil::colorize)
                    .map(SERIALIZER::deserialize)
                    .collect(Collectors.toList());
            meta.lore(loreComponents);
        }
        
        // Custom model data
        int cmd = config.getCoreCustomModelData();
        if (cmd > 0) {
            meta.setCustomModelData(cmd);
        }
        
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Checks if an item stack is a valid Claim Core item.
     * 
     * @param item The item to check
     * @return true if the item matches the configured Claim Core item properties
     */
    public static boolean isCoreItem(@Nullable ItemStack item) {
        // Only material, display name and custom model data are compared. Lore is never checked,
        // so an item with edited lore still counts.
        if (item == null || item.getType().isAir()) return false;
        
        ConfigManager config = ConfigManager.getInstance();
        Material expectedMaterial = config.getCoreItemMaterial();
        if (expectedMaterial == null || expectedMaterial.isAir()) {
            // This is the same fallback as in getCoreItem. The two must stay identical or freshly
            // given items stop matching.
            expectedMaterial = Material.VILLAGER_SPAWN_EGG;
        }
        
        if (item.getType() != expectedMaterial) return false;
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            String rawName = config.getCoreItemName();
            int cmd = config.getCoreCustomModelData();
            // With no meta, the item matches only if the config requires neither a name nor model
            // data.
            return (rawName == null || rawName.isEmpty()) && cmd <= 0;
        }
        
        // Check display name
        String rawName = config.getCoreItemName();
        if (rawName != null && !rawName.isEmpty()) {
            // The expected name is built exactly as in getCoreItem and compared as components.
            // Changing the configured name therefore makes previously issued items stop matching.
            String expectedName = TextUtil.colorize(rawName);
            Component expectedComponent = SERIALIZER.deserialize(expectedName);
            Component actualComponent = meta.displayName();
            if (!Objects.equals(actualComponent, expectedComponent)) return false;
        }
        
        // Check custom model data
        int cmd = config.getCoreCustomModelData();
        // A value of 0 or below means no model data in both methods. A value such as 1001 requires
        // the item to carry exactly 1001.
        if (cmd > 0) {
            Integer actualCmd = meta.hasCustomModelData() ? meta.getCustomModelData() : null;
            if (actualCmd == null || actualCmd != cmd) return false;
        }
        
        return true;
    }
}
