// The start of the stand-in server (not part of the plug-in): boots the world, enables the
// stand-ins of GriefPrevention, Citizens, PlaceholderAPI and DecentHolograms, then the plug-in that
// plugin.yml names, and runs console lines until "stop" or the end of input. The tests boot it the
// same way.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.plugin.DecentHolograms;
import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import net.citizensnpcs.Citizens;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCDamageByEntityEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Launcher {
    private final Server server;

    private Launcher(Server server) { this.server = server; }

    public Server getServer() { return server; }

    public static void main(String[] args) throws Exception {
        Launcher launcher = boot(new File("run"), System.out, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            launcher.run(line);
        }
        launcher.stop();
    }

    /** Starts a server in the folder; without GriefPrevention when asked, to see the plug-in refuse. */
    public static Launcher boot(File folder, PrintStream out, boolean griefPrevention) throws Exception {
        Server server = new Server(folder, out);
        Bukkit.setServer(server);
        logTo(out);
        Launcher launcher = new Launcher(server);
        server.sync(() -> {
            if (griefPrevention) launcher.enable(new GriefPrevention(), new PluginDescriptionFile("GriefPrevention", "16.18.4", ""));
            launcher.enable(new Citizens(), new PluginDescriptionFile("Citizens", "2.0.35", ""));
            launcher.enable(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6", ""));
            launcher.enable(new DecentHolograms(), new PluginDescriptionFile("DecentHolograms", "2.8.12", ""));
            try (InputStream yml = Launcher.class.getClassLoader().getResourceAsStream("plugin.yml")) {
                PluginDescriptionFile description = PluginDescriptionFile.load(yml);
                launcher.enable((JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance(), description);
            }
            return null;
        });
        launcher.settle();
        return launcher;
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description);
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Waits until the tasks the main thread already has to run now have run. */
    public void settle() { server.sync(() -> null); }

    /** Disables the plug-ins in reverse order (they save), then ends the server. */
    public void stop() {
        server.sync(() -> {
            List<org.bukkit.plugin.Plugin> plugins = server.getPluginManager().getPlugins();
            for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
            return null;
        });
        server.getScheduler().shutdown();
        server.print("Server stopped.");
    }

    private static void logTo(PrintStream out) {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        Handler handler = new ConsoleHandler() {
            { setOutputStream(out); }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String name = r.getLoggerName() == null || r.getLoggerName().equals("Server") ? "" : "[" + r.getLoggerName() + "] ";
                String thrown = r.getThrown() == null ? "" : System.lineSeparator() + r.getThrown();
                return "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())) + " " + r.getLevel() + "]: "
                        + name + formatMessage(r) + thrown + System.lineSeparator();
            }
        });
        root.addHandler(handler);
    }

    /** Runs one console line (see README) and waits for what it set off on the main thread. */
    public void run(String line) {
        String[] w = line.trim().split(" ");
        try {
            if (w[0].isEmpty()) return;
            // Unlike a real console, a line whose first word names an online player and has more
            // words after it runs as that player's action, not as a console command; a lone player
            // name still goes to the console.
            Player player = w.length > 1 ? server.getPlayerExact(w[0]) : null;
            if (w[0].equals("join")) {
                server.sync(() -> server.join(w[1]));
            } else if (w[0].equals("quit")) {
                server.sync(() -> { server.quit(server.getPlayerExact(w[1])); return null; });
            } else if (w[0].equals("npc") && w[1].equals("remove")) {
                server.sync(() -> { npc(w[2]).destroy(); return null; });
            } else if (w[0].equals("papi")) {
                String text = line.trim().split(" ", 3)[2];
                server.print("[PAPI] " + PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(w[1]), text));
            } else if (w[0].equals("holograms")) {
                for (Map.Entry<String, DHAPI.Hologram> h : DHAPI.getHolograms().entrySet()) server.print("[Hologram] " + h.getKey() + " at " + h.getValue());
            } else if (player != null && w[1].equals("chat")) {
                chat(player, line.trim().split(" ", 3)[2]);
            } else if (player != null) {
                // The event is fired straight from the console line, where a real server fires it
                // in response to what a connected client does.
                server.sync(() -> { act(player, line.stripLeading().split(" ", 2)[1], w); return null; });
            } else {
                server.sync(() -> server.dispatchCommand(server.getConsoleSender(), line.trim()));
            }
            settle();
        } catch (RuntimeException e) {
            server.print("Could not run \"" + line + "\": " + e);
        }
    }

    private NPC npc(String id) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(Integer.parseInt(id));
        if (npc == null) throw new IllegalArgumentException("no NPC #" + id);
        return npc;
    }

    private Block block(String[] w) {
        return server.getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private void act(Player player, String rest, String[] w) {
        switch (w[1]) {
            case "use" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                    player.getInventory().getItemInMainHand(), block(w)));
            case "break" -> {
                BlockBreakEvent event = call(new BlockBreakEvent(block(w), player));
                server.print("[" + player.getName() + "] " + (event.isCancelled() ? "could not break" : "broke") + " block " + event.getBlock());
            }
            case "npc" -> server.getPluginManager().callEvent(new NPCRightClickEvent(npc(w[2]), player));
            case "hit" -> {
                NPC npc = npc(w[2]);
                NPCDamageByEntityEvent event = new NPCDamageByEntityEvent(npc);
                event.setCancelled(npc.isProtected());
                server.print("[Citizens] NPC #" + npc.getId() + (call(event).isCancelled() ? " took no damage" : " took damage"));
            }
            case "click" -> server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(w[2])));
            case "close" -> player.closeInventory();
            case "tab" -> {
                String[] args = rest.split(" ", -1);
                List<String> options = server.getCommand(args[1]).tabComplete(player, args[1], Arrays.copyOfRange(args, 2, args.length));
                server.print("[" + player.getName() + "] tab: " + options);
            }
            default -> {
                if (!rest.startsWith("/")) throw new IllegalArgumentException("unknown action " + w[1]);
                if (!call(new PlayerCommandPreprocessEvent(player, rest)).isCancelled()) server.dispatchCommand(player, rest.substring(1));
            }
        }
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Chat is fired off the main thread, as Paper does. */
    private void chat(Player player, String text) {
        try {
            server.getScheduler().callAsync(() -> {
                if (!call(new AsyncChatEvent(player, Component.text(text))).isCancelled()) {
                    server.broadcastMessage("<" + player.getName() + "> " + text);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
