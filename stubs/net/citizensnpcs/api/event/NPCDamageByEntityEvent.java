// Stand-in for Citizens' NPCDamageByEntityEvent.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.Cancellable;

public class NPCDamageByEntityEvent extends NPCEvent implements Cancellable {
    /**
     * Only the NPC is carried in this stub; Citizens' event also gives the entity that did the
     * damage.
     */
    public NPCDamageByEntityEvent(NPC npc) { super(npc); }
}
