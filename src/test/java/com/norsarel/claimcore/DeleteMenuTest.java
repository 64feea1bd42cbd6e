/*
 * Walks the claim menu's delete path for a placed core: slot 16 opens the confirmation, slot 11
 * confirms and slot 15 cancels. Confirming must remove the claim, the NPC, the hologram and the
 * stored link and creation date. It must also return the claim blocks and put the core in the
 * player's hand. That core can then place a fresh claim with its own NPC and link.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreData;
import com.norsarel.claimcore.claim.ClaimCoreItem;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.storage.DatabaseManager;
import com.norsarel.claimcore.storage.StorageProvider;

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.Map;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.GriefPrevention;

import net.citizensnpcs.api.CitizensAPI;

import org.junit.jupiter.api.Test;

/** Deleting a claim from the menu, and cancelling it. */
class DeleteMenuTest extends ServerTest {

    @Test
    void confirmRemovesClaimNpcHologramAndRowsAndGivesTheCoreBack() throws Exception {
        placeCore("Steve", 10, 10);
        UUID id = player("Steve").getUniqueId();
        // The cached data is read before deletion, since its NPC UUID and claim id are needed
        // afterwards to show both are gone.
        ClaimCoreData data = ClaimCoreManager.getInstance().getCachedClaimData(id);
        String hologram = "claimcore_" + id.toString().replace("-", "");
        assertTrue(DHAPI.getHolograms().containsKey(hologram));

        run("Steve click 16");
        assertEquals("Delete Claim?", openMenu("Steve"));
        run("Steve click 11");
        assertNull(claim("Steve"));
        // Deleting the 400-block claim brings the player back to the full 1000 blocks.
        assertEquals(1000, GriefPrevention.instance.dataStore.getPlayerData(id).getRemainingClaimBlocks());
        assertNull(CitizensAPI.getNPCRegistry().getByUniqueId(data.getNpcUUID()));
        assertFalse(DHAPI.getHolograms().containsKey(hologram));
        Map<String, Object> link = provider().getCoreLink(id).get();
        // A deleted link may come back as null or as an empty map; either passes.
        assertTrue(link == null || link.isEmpty());
        assertNull(provider().getCreationDate(data.getClaimId()).get());
        assertTrue(ClaimCoreItem.isCoreItem(player("Steve").getInventory().getItemInMainHand()));
        assertEquals("[ClaimCore] Your claim has been deleted and the Claim Core has been returned to you.",
                lastMessage("Steve"));
        // No menu stays open once the deletion is confirmed.
        assertNull(openMenu("Steve"));
    }

    @Test
    void cancelGoesBackToTheMainMenu() {
        placeCore("Steve", 10, 10);
        run("Steve click 16", "Steve click 15");
        assertEquals("Claim Core", openMenu("Steve"));
        // Cancelling leaves the 20x20 claim untouched.
        assertEquals(400, claim("Steve").getArea());
    }

    @Test
    void theReturnedCorePlacesANewClaim() throws Exception {
        placeCore("Steve", 10, 10);
        UUID id = player("Steve").getUniqueId();
        UUID oldNpc = ClaimCoreManager.getInstance().getCachedClaimData(id).getNpcUUID();
        // The placement at 100 64 100 uses the core the deletion handed back.
        run("Steve click 16", "Steve click 11", "Steve use 100 64 100");

        assertEquals("Claim Core", openMenu("Steve"));
        assertNotNull(claim("Steve"));
        ClaimCoreData data = ClaimCoreManager.getInstance().getCachedClaimData(id);
        assertNotEquals(oldNpc, data.getNpcUUID());
        Map<String, Object> link = provider().getCoreLink(id).get();
        // The stored link must name the new claim and the new NPC; claim_id is read through Number
        // so either Integer or Long passes.
        assertEquals(claim("Steve").getID().longValue(), ((Number) link.get("claim_id")).longValue());
        assertEquals(data.getNpcUUID().toString(), link.get("npc_uuid"));
    }

    private static StorageProvider provider() {
        return DatabaseManager.getInstance().getProvider();
    }
}
