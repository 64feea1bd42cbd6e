// Stand-in for Bukkit's Event. The cancelled flag lives here so that each Cancellable event needs
// no code of its own.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
