// Stand-in for Bukkit's ItemMeta: display name, lore and custom model data. The Adventure forms
// (displayName, lore) and the legacy text forms (setDisplayName, setLore) are one value.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * A plain class here; in Bukkit ItemMeta is an interface whose objects come from an item stack or
 * the item factory.
 */
public class ItemMeta implements Cloneable {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    public void setDisplayName(String name) { displayName = name == null ? null : LEGACY.deserialize(name); }

    public List<String> getLore() { return lore == null ? null : lore.stream().map(LEGACY::serialize).toList(); }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(LEGACY::deserialize).toList());
    }

    public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * When unset, unboxing null throws NullPointerException here; Bukkit checks hasCustomModelData
     * and throws IllegalStateException.
     */
    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer data) { customModelData = data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && o.getClass() == getClass()
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData); }
}
