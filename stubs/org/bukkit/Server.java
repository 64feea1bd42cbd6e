// Stand-in for the Paper server: one world, the players, plug-ins, scheduler and commands.
// Everything a player would see is printed to `out` as plain text.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console;
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    /** Every player who ever joined (uuid → name), kept in players.yml across restarts. */
    private final YamlConfiguration known;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.console = new ConsoleCommandSender(this);
        root.mkdirs();
        File players = new File(root, "players.yml");
        known = players.exists() ? YamlConfiguration.loadConfiguration(players) : new YamlConfiguration();
    }

    public File getRoot() { return root; }
    public void print(String line) { out.println(ChatColor.stripColor(line)); }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Only the one world named "world" exists in this stub, so the nether and end worlds that
     * Paper normally creates give null.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public World getWorld() { return world; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayer(UUID uuid) { return online.get(uuid); }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Offline-mode identity, as a server without a login service gives it. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Looks only at online players and players.yml and never asks a login service, so it acts as
     * an offline-mode server would, even where Paper in online mode would look the name up.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (String key : known.getKeys(false)) {
            if (name.equalsIgnoreCase(known.getString(key))) {
                return new Profile(UUID.fromString(key), known.getString(key), true);
            }
        }
        return new Profile(offlineUUID(name), name, false);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = online.get(uuid);
        if (player != null) return player;
        String name = known.getString(uuid.toString());
        return new Profile(uuid, name, name != null);
    }

    private record Profile(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {}

    public Player join(String name) {
        Player player = new Player(this, name, offlineUUID(name), world.getSpawnLocation());
        online.put(player.getUniqueId(), player);
        known.set(player.getUniqueId().toString(), name);
        try {
            known.save(new File(root, "players.yml"));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save players.yml", e);
        }
        print(name + " joined the game");
        pluginManager.callEvent(new org.bukkit.event.player.PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new org.bukkit.event.player.PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        print(player.getName() + " left the game");
    }

    public int broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54, got " + size);
        }
        return new Inventory(size, title);
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line (without the slash) for a sender; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Runs the task on the main thread and waits for it, passing on what it throws. */
    public <T> T sync(Callable<T> task) {
        try {
            return scheduler.callSync(task);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
    }
}
