// Stand-in for Citizens' NPCRightClickEvent.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class NPCRightClickEvent extends NPCEvent implements Cancellable {
    private final Player clicker;

    public NPCRightClickEvent(NPC npc, Player clicker) {
        super(npc);
        this.clicker = clicker;
    }

    public Player getClicker() { return clicker; }
}
