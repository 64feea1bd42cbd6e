/*
 * Covers the core NPC's lifecycle outside normal use. Removing it through Citizens deletes the
 * claim, clears the hologram and returns the core item. An NPC whose claim vanished from
 * GriefPrevention's saved file is removed shortly after start. The trait's owner survives a
 * restart, so the owner can still open the menu.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreItem;
import com.norsarel.claimcore.npc.ClaimCoreTrait;

import eu.decentsoftware.holograms.api.DHAPI;

import java.io.File;
import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The core NPC removed from outside, orphaned after a restart, and its saved owner. */
class NpcLifecycleTest extends ServerTest {

    private int cores(String name) {
        int count = 0;
        // Slots 0 to 35 are the storage and hotbar slots, and amounts are summed so that a stack
        // counts as several cores.
        for (int slot = 0; slot < 36; slot++) {
            if (ClaimCoreItem.isCoreItem(player(name).getInventory().getItem(slot))) {
                count += player(name).getInventory().getItem(slot).getAmount();
            }
        }
        return count;
    }

    @Test
    void npcRemovedByCitizensDeletesClaimAndGivesCoreBack() {
        placeCore("Steve", 10, 10);
        run("Steve close");
        assertEquals(0, cores("Steve"));

        // NPC 0 is the core just placed. Removing it with Citizens' own command exercises the
        // plug-in's reaction to removal from outside.
        run("npc remove 0");
        assertNull(claim("Steve"));
        assertNull(CitizensAPI.getNPCRegistry().getById(0));
        assertEquals(1, cores("Steve"));
        assertTrue(DHAPI.getHolograms().isEmpty());
        assertEquals("[ClaimCore] Your Claim Core NPC was removed and your claim has been deleted. "
                + "Your Claim Core item has been returned.", lastMessage("Steve"));
    }

    @Test
    void savedNpcWhoseClaimIsGoneIsRemovedAfterRestart() throws Exception {
        placeCore("Steve", 10, 10);
        // The server is stopped before the claims file is edited, and the edit takes effect on the
        // next start.
        shutdown();
        File claims = new File(folder, "plugins/GriefPrevention/claims.yml");
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(claims);
        assertTrue(stored.contains("1"));
        // Setting key 1 to null drops the claim entry while the NPC's saved data stays, as the
        // next assertion shows.
        stored.set("1", null);
        stored.save(claims);
        start(true);
        assertNotNull(CitizensAPI.getNPCRegistry().getById(0));

        // The NPC is still present right after start and gone after the wait, so the orphan check
        // runs some time after startup.
        sleep(1500);
        assertNull(CitizensAPI.getNPCRegistry().getById(0));
        assertTrue(output().contains("Removing orphaned Claim Core NPC #0: associated claim no longer exists"));
    }

    @Test
    void traitKeepsItsOwnerAcrossRestart() throws Exception {
        placeCore("Steve", 10, 10);
        UUID steve = player("Steve").getUniqueId();
        restart();
        sleep(1500);
        NPC npc = CitizensAPI.getNPCRegistry().getById(0);
        assertNotNull(npc);
        assertEquals(steve, npc.getTraitNullable(ClaimCoreTrait.class).getOwnerUUID());
        assertTrue(output().contains("Claim Core NPC re-linked for Steve (NPC #0)"));

        run("join Steve", "Steve npc 0");
        assertEquals("Claim Core", openMenu("Steve"));
        assertTrue(openMenuItems().contains("Owner: Steve"));
    }

    /** The lines printed for the menu opened last. */
    private String openMenuItems() {
        // Keeps everything logged from the last menu opening on, so items from earlier menus
        // cannot satisfy the check.
        return output().substring(output().lastIndexOf("opens menu"));
    }
}
