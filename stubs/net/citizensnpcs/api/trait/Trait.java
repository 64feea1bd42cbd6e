// Stand-in for Citizens' Trait: behaviour attached to an NPC, saved with it.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.util.DataKey;

public abstract class Trait {
    private final String name;
    protected NPC npc;

    protected Trait(String name) { this.name = name; }

    public final String getName() { return name; }
    public final NPC getNPC() { return npc; }
    public void linkToNPC(NPC owner) { npc = owner; }

    public void onAttach() {}
    public void onRemove() {}
    public void load(DataKey key) {}
    public void save(DataKey key) {}
}
