// Stand-in for a Citizens NPC: id, identity, traits and whether it stands in the world.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class NPC {
    private final NPCRegistry registry;
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private final String name;
    private final Map<Class<? extends Trait>, Trait> traits = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile boolean spawned;
    private volatile boolean protectedFlag = true;

    NPC(NPCRegistry registry, int id, UUID uuid, EntityType type, String name, Location location) {
        this.registry = registry;
        this.id = id;
        this.uuid = uuid;
        this.type = type;
        this.name = name;
        this.location = location;
    }

    public int getId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getEntityType() { return type; }
    public String getName() { return name; }
    public Location getStoredLocation() { return location; }
    public boolean isSpawned() { return spawned; }
    public boolean isProtected() { return protectedFlag; }
    public void setProtected(boolean value) { protectedFlag = value; }
    public List<Trait> getTraits() { return new ArrayList<>(traits.values()); }

    public <T extends Trait> T getTraitNullable(Class<T> type) { return type.cast(traits.get(type)); }

    public <T extends Trait> T getOrAddTrait(Class<T> type) {
        T trait = getTraitNullable(type);
        if (trait == null) {
            trait = CitizensAPI.getTraitFactory().newTrait(type);
            addTrait(trait);
        }
        return trait;
    }

    /** Links and attaches the trait (its onAttach runs). */
    public void addTrait(Trait trait) {
        trait.linkToNPC(this);
        traits.put(trait.getClass(), trait);
        trait.onAttach();
    }

    /**
     * This stub records a copy of the location and prints a line, and it always returns true;
     * Citizens' spawn places an entity in the world and returns false when that fails.
     */
    public boolean spawn(Location at) {
        location = at.clone();
        if (!spawned) {
            spawned = true;
            Bukkit.getServer().print("[Citizens] NPC #" + id + " \"" + name.replace("\n", " / ") + "\" (" + type + ") spawned at " + at);
        }
        return true;
    }

    public void despawn() { spawned = false; }

    /** Removes the NPC for good; each trait's onRemove runs. */
    public void destroy() {
        despawn();
        for (Trait trait : getTraits()) trait.onRemove();
        registry.deregister(this);
        Bukkit.getServer().print("[Citizens] NPC #" + id + " removed");
    }
}
