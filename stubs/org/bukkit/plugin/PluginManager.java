// Stand-in for Bukkit's PluginManager: the loaded plug-ins, and events handed to their listeners
// in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(Class<?> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Plugin> order = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public List<Plugin> getPlugins() { return order; }

    /**
     * No already-enabled check here, unlike Bukkit; enabling twice adds the plug-in to the list
     * twice and calls setEnabled again.
     */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        order.add(plugin);
        server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(r -> r.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /**
     * Registration is accepted from a disabled plug-in here, whereas Bukkit refuses it; such
     * handlers are just skipped in callEvent.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods.stream().distinct().toList()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (l, e) -> {
                try {
                    method.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw (Exception) ex.getCause();
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void callEvent(Event event) {
        List<Registration> matching = handlers.stream().filter(r -> r.type().isInstance(event))
                .sorted(Comparator.comparing(Registration::priority)).toList();
        for (Registration r : matching) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!r.plugin().isEnabled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + r.plugin().getName(), e);
            }
        }
    }
}
