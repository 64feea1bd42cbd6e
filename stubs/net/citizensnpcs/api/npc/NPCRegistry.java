// Stand-in for Citizens' NPCRegistry: the NPCs by id and by UUID.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class NPCRegistry {
    private final Map<Integer, NPC> npcs = new ConcurrentSkipListMap<>();
    private int nextId;

    /**
     * The location is only stored and the NPC stays unspawned, whereas Citizens' createNPC with a
     * location also spawns it there.
     */
    public NPC createNPC(EntityType type, String name, Location location) {
        return createNPC(type, UUID.randomUUID(), nextId, name, location);
    }

    public synchronized NPC createNPC(EntityType type, UUID uuid, int id, String name, Location location) {
        NPC npc = new NPC(this, id, uuid, type, name, location);
        npcs.put(id, npc);
        nextId = Math.max(nextId, id + 1);
        return npc;
    }

    public NPC getById(int id) { return npcs.get(id); }

    public NPC getByUniqueId(UUID uuid) {
        return npcs.values().stream().filter(n -> n.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Collection<NPC> sorted() { return new ArrayList<>(npcs.values()); }

    void deregister(NPC npc) { npcs.remove(npc.getId()); }
}
