/*
 * Tests how the plug-in answers Citizens events on its core NPC. Only the owner's click opens the
 * menu. Damage is cancelled whatever the Citizens protected flag says, and a death event is logged
 * as a warning with the owner's UUID. An NPC the plug-in did not create gets no reply to clicks
 * and takes damage as Citizens decides.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCDeathEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The core NPC's clicks, damage and death. */
class NpcTest extends ServerTest {

    @Test
    void theOwnerOpensTheMenuAnyoneElseIsRefused() {
        placeCore("Steve", 10, 10);
        run("Steve close", "join Alex");
        assertNull(openMenu("Steve"));
        // Both click NPC 0, the core. Steve's click reopens the menu he closed, while Alex gets
        // only the refusal.
        run("Steve npc 0", "Alex npc 0");
        assertEquals("Claim Core", openMenu("Steve"));
        assertNull(openMenu("Alex"));
        assertEquals("[ClaimCore] You cannot interact with this Claim Core.", lastMessage("Alex"));
    }

    @Test
    void damageIsCancelledEvenWhenCitizensDoesNotProtectIt() throws Exception {
        edit("config.yml", "protected: true", "protected: false");
        run("claimcore reload");
        placeCore("Steve", 10, 10);
        // The config turns off Citizens' protection, so the absence of damage below can only come
        // from the plug-in.
        assertFalse(CitizensAPI.getNPCRegistry().getById(0).isProtected());
        run("Steve hit 0");
        assertTrue(output().contains("[Citizens] NPC #0 took no damage"));
    }

    @Test
    void itsDeathIsLogged() {
        placeCore("Steve", 10, 10);
        NPC npc = CitizensAPI.getNPCRegistry().getById(0);
        launcher.getServer().sync(() -> {
            // The death event is fired directly on the server thread, without a real kill.
            Bukkit.getPluginManager().callEvent(new NPCDeathEvent(npc));
            return null;
        });
        assertTrue(output().contains("WARNING]: [ClaimCore] Claim Core NPC #0 (owner: "
                + player("Steve").getUniqueId() + ") was killed unexpectedly."));
    }

    @Test
    void otherNpcsAreLeftToCitizens() {
        run("join Alex");
        launcher.getServer().sync(() -> {
            // The plain unprotected villager gets id 0, as no core is placed in this test.
            NPC npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.VILLAGER, "Guard", launcher.getServer().getWorld().getSpawnLocation());
            npc.setProtected(false);
            return npc;
        });
        run("Alex npc 0", "Alex hit 0");
        assertTrue(messages("Alex").isEmpty());
        assertTrue(output().contains("[Citizens] NPC #0 took damage"));
    }
}
