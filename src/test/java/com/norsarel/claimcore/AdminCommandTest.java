/*
 * Drives /claimcore inspect and delete from the console against a placed core claim, with the
 * owner offline and then online. Deleting must clear the cached claim, the NPC, the hologram keyed
 * by the owner's UUID without dashes, and both stored rows. An online owner also gets the core
 * item back.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreItem;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.storage.DatabaseManager;
import com.norsarel.claimcore.storage.StorageProvider;

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;

import org.junit.jupiter.api.Test;

/** /claimcore inspect and delete from the console. */
class AdminCommandTest extends ServerTest {

    @Test
    void inspectAndDeleteAnOfflinePlayersClaim() {
        placeCore("Steve", 10, 10);
        UUID steve = player("Steve").getUniqueId();
        long claimId = claim("Steve").getID();
        // The owner quits first, so inspect and delete must work without the player being online.
        run("quit Steve", "claimcore inspect Steve");
        assertTrue(output().contains("[Console] --- Claim Info: Steve ---"));
        assertTrue(output().contains("[Console] Size: 20x20"));
        // The 20x20 claim uses 400 blocks, leaving 600 of the 1000 a new player holds.
        assertTrue(output().contains("[Console] Available Blocks: 600"));

        run("claimcore delete Steve");
        assertTrue(output().contains("[Console] [ClaimCore] Claim for Steve has been deleted."));
        assertFalse(ClaimCoreManager.getInstance().hasClaim(steve));
        assertTrue(CitizensAPI.getNPCRegistry().sorted().isEmpty());
        assertFalse(DHAPI.getHolograms().containsKey("claimcore_" + steve.toString().replace("-", "")));
        StorageProvider db = DatabaseManager.getInstance().getProvider();
        // The storage calls return futures; join blocks until each lookup has its answer.
        assertNull(db.getCoreLink(steve).join());
        assertNull(db.getCreationDate(claimId).join());
    }

    @Test
    void deletingAnOnlinePlayersClaimGivesTheCoreBack() {
        placeCore("Steve", 10, 10);
        run("claimcore delete Steve");
        assertNull(claim("Steve"));
        assertTrue(ClaimCoreItem.isCoreItem(player("Steve").getInventory().getItem(0)));
        assertEquals("Your claim has been deleted and the Claim Core has been returned to you.", lastMessage("Steve"));
    }

    @Test
    void aPlayerWithoutAClaim() {
        placeCore("Steve", 10, 10);
        run("join Alex", "claimcore inspect Alex", "claimcore delete Alex");
        // Counts the refusals: a split with limit -1 keeps trailing empty pieces, so the number of
        // pieces minus one is the number of matches, one for inspect and one for delete.
        assertEquals(2, output().split("\\[Console\\] \\[ClaimCore\\] You don't own a claim\\.", -1).length - 1);
        // Alex's failed delete must leave Steve's NPC in place.
        assertEquals(1, CitizensAPI.getNPCRegistry().sorted().size());
    }
}
