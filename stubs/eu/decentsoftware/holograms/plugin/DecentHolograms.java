// Stand-in for the DecentHolograms plug-in: starts with no holograms.
package eu.decentsoftware.holograms.plugin;

import eu.decentsoftware.holograms.api.DHAPI;

import org.bukkit.plugin.java.JavaPlugin;

public class DecentHolograms extends JavaPlugin {
    @Override
    public void onEnable() { DHAPI.getHolograms().clear(); }
}
