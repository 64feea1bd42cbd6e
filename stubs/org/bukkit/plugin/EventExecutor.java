// Stand-in for Bukkit's EventExecutor.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    /**
     * Declares any Exception; Bukkit's declares only EventException.
     */
    void execute(Listener listener, Event event) throws Exception;
}
