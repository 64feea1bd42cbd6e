// Stand-in for Bukkit's JavaPlugin: description, data folder, bundled resources, logger and
// commands, wired by the stand-in server when it loads the plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private boolean enabled;

    /** Called by the stand-in server once, before enabling: registers the plugin.yml commands. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginDescriptionFile description) {
        this.server = server;
        this.description = description;
        this.dataFolder = new File(new File(server.getRoot(), "plugins"), description.getName());
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> spec = entry.getValue() == null ? Map.of() : entry.getValue();
            List<String> aliases = (List<String>) spec.getOrDefault("aliases", List.of());
            server.registerCommand(new PluginCommand(entry.getKey(), this, aliases, (String) spec.get("usage")));
        }
    }

    public void onEnable() {}
    public void onDisable() {}

    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    /**
     * Bukkit gives each plug-in a PluginLogger that puts "[name] " before every message, while
     * this stub returns the plain JDK logger named after the plug-in, which adds no prefix.
     */
    public Logger getLogger() { return Logger.getLogger(description.getName()); }

    /**
     * Unlike Bukkit's JavaPlugin, this does not lower-case the name or retry under the plug-in's
     * prefixed name before checking the owner.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException e) {
            getLogger().severe("Could not save " + target.getName() + " to " + target + ": " + e);
        }
    }
}
