// Stand-in for Citizens' CitizensAPI: the NPC registry and trait factory of the running Citizens.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.TraitFactory;

public final class CitizensAPI {
    private static NPCRegistry registry;
    private static TraitFactory traitFactory;

    private CitizensAPI() {}

    public static void setImplementation(NPCRegistry npcRegistry, TraitFactory factory) {
        registry = npcRegistry;
        traitFactory = factory;
    }

    public static NPCRegistry getNPCRegistry() { return registry; }
    public static TraitFactory getTraitFactory() { return traitFactory; }
}
