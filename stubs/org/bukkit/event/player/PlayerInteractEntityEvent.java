// Stand-in for Bukkit's PlayerInteractEntityEvent (only listened to by the plug-in).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    public PlayerInteractEntityEvent(Player player) { super(player); }
}
