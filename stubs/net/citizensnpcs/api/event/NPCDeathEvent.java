// Stand-in for Citizens' NPCDeathEvent.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

public class NPCDeathEvent extends NPCEvent {
    public NPCDeathEvent(NPC npc) { super(npc); }
}
