// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

public interface Plugin {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    /**
     * Bukkit declares getName abstract; here it reads the description.
     */
    default String getName() { return getDescription().getName(); }
}
