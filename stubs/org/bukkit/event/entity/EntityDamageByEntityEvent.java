// Stand-in for Bukkit's EntityDamageByEntityEvent (only listened to by the plug-in).
package org.bukkit.event.entity;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event implements Cancellable {}
