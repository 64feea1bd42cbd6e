// Stand-in for Bukkit's SkullMeta: a head's owner.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

/**
 * A class extending ItemMeta here; in Bukkit SkullMeta is an interface.
 */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() { return owner; }

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner == null ? null : owner.getUniqueId(),
                ((SkullMeta) o).owner == null ? null : ((SkullMeta) o).owner.getUniqueId());
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
