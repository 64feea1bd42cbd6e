// Stand-in for Bukkit's Inventory: numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public String getTitle() { return title; }

    /** Null for an empty slot; a stack used up to nothing counts as empty. */
    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    /** Adds onto similar stacks first, then into empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int slot = 0; slot < slots.length && rest.getAmount() > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here == null) {
                    slots[slot] = rest.clone();
                    rest.setAmount(0);
                } else if (here.isSimilar(rest)) {
                    int moved = Math.min(rest.getAmount(), ItemStack.MAX_STACK - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            if (rest.getAmount() > 0) leftover.put(i, rest);
        }
        return leftover;
    }
}
