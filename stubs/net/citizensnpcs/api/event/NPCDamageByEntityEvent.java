// Stand-in for Citizens' NPCDamageByEntityEvent.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class NPCDamageByEntityEvent extends NPCEvent implements Cancellable {
    private final Player damager;

    public NPCDamageByEntityEvent(NPC npc, Player damager) {
        super(npc);
        this.damager = damager;
    }

    public Player getDamager() { return damager; }
}
