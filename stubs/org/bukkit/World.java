// Stand-in for Bukkit's World: name, heights, border, blocks by position and dropped items.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    /**
     * Fixed at 2000 blocks across, far smaller than the roughly 60 million blocks of a new world's
     * border.
     */
    private final WorldBorder border = new WorldBorder(2000);
    private final List<ItemStack> dropped = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public WorldBorder getWorldBorder() { return border; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public List<ItemStack> getDroppedItems() { return dropped; }

    public void dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item);
        Bukkit.getServer().print("[" + name + "] dropped " + item + " at " + location);
    }
}
