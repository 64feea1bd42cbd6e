// Stand-in for Bukkit's PlayerInventory: 36 slots, the first being the one held in hand.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player owner) { super(36, owner.getName()); }

    public ItemStack getItemInMainHand() { return getItem(0); }
}
