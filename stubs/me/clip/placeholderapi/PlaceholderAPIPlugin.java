// Stand-in for the PlaceholderAPI plug-in: starts with no expansions registered.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() { PlaceholderAPI.clear(); }
}
