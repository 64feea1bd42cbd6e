// Stand-in for Bukkit's Player: an online player whose messages, menus, boss bars and action bar
// are kept (and printed) instead of shown on a client.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private volatile Inventory openMenu;
    private volatile String actionBar = "";

    public Player(Server server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    /**
     * Always true here, unlike Bukkit, which checks whether the player joined before.
     */
    @Override public boolean hasPlayedBefore() { return true; }
    public boolean isOnline() { return server.getPlayer(uuid) == this; }
    public boolean isSneaking() { return false; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public PlayerInventory getInventory() { return inventory; }

    /** Every line this player was sent, colour codes removed. */
    public List<String> getMessages() { return messages; }
    public List<BossBar> getBossBars() { return bossBars; }
    public String getActionBar() { return actionBar; }
    public Set<String> getPermissions() { return permissions; }

    /**
     * Only names in the permission set count, unlike Bukkit, which also grants operator and
     * declared default permissions.
     */
    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) {
            messages.add(line);
            server.print("[" + name + "] " + line);
        }
    }

    public void sendActionBar(Component message) {
        actionBar = PlainTextComponentSerializer.plainText().serialize(message);
    }

    /**
     * Empty body: no sound is played or recorded, unlike Bukkit.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Sounds are not rendered here.
    }

    /**
     * With no menu open, the top inventory is the player's own, unlike Bukkit's crafting grid.
     */
    public InventoryView getOpenInventory() { return new InventoryView(this, openMenu != null ? openMenu : inventory); }

    /**
     * No cancellable InventoryOpenEvent is fired first, unlike Bukkit.
     */
    public InventoryView openInventory(Inventory menu) {
        fireClose();
        openMenu = menu;
        server.print("[" + name + "] opens menu \"" + menu.getTitle() + "\" (" + menu.getSize() + " slots)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            String label = meta == null ? "" : ChatColor.stripColor(meta.getDisplayName()).trim();
            if (label.isEmpty()) continue;
            List<String> lore = meta.getLore();
            // server.print removes the colour codes.
            server.print("  " + slot + ": " + label + (lore == null ? "" : " | " + String.join(" | ", lore)));
        }
        return getOpenInventory();
    }

    public void closeInventory() {
        if (fireClose()) server.print("[" + name + "] menu closed");
    }

    private boolean fireClose() {
        if (openMenu == null) return false;
        InventoryView view = getOpenInventory();
        openMenu = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        return true;
    }

    @Override
    public String toString() { return name; }
}
