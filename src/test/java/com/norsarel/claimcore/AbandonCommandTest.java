/*
 * Checks that GriefPrevention's abandon commands are taken over for a player whose claim came from
 * a Claim Core. This holds for the plain and gp: forms and for any letter case. The claim is
 * deleted, the core item comes back and no NPC is left. A player with no such claim gets the
 * server's own unknown-command reply, and so does the same command under another namespace.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreItem;

import java.util.List;

import net.citizensnpcs.api.CitizensAPI;

import org.junit.jupiter.api.Test;

/** GriefPrevention's abandon commands are caught for players with a core claim. */
class AbandonCommandTest extends ServerTest {
    /**
     * The server's reply to a command nothing handles; seeing it shows the command went past
     * ClaimCore untouched.
     */
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    @Test
    void abandonCommandsDeleteTheClaimAndGiveTheCoreBack() {
        run("join Steve", "claimcore givecore Steve");
        for (String command : List.of("/abandonclaim", "/unclaim", "/abandonallclaims now", "/gp:abandonclaim")) {
            // Each pass places the core from the item the previous command returned, so slot 0
            // must be empty before the command and hold the core after it.
            run("Steve use 10 64 10");
            assertNotNull(claim("Steve"), command);
            assertNull(player("Steve").getInventory().getItem(0), command);
            run("Steve " + command);
            assertNull(claim("Steve"), command);
            assertTrue(ClaimCoreItem.isCoreItem(player("Steve").getInventory().getItem(0)), command);
            assertEquals("[ClaimCore] Your claim has been deleted and the Claim Core has been returned to you.",
                    lastMessage("Steve"), command);
        }
        // After all four deletions, not one NPC may remain from the cores placed.
        assertTrue(CitizensAPI.getNPCRegistry().sorted().isEmpty());
    }

    @Test
    void aPlayerWithoutAClaimIsLeftToTheServer() {
        run("join Alex", "Alex /abandonclaim");
        assertEquals(List.of(UNKNOWN), messages("Alex"));
        assertNull(player("Alex").getInventory().getItem(0));
    }

    @Test
    void matchingIgnoresCase() {
        placeCore("Steve", 10, 10);
        run("Steve /GP:AbandonAllClaims");
        assertNull(claim("Steve"));
    }

    @Test
    void otherNamespacesAreNotCaught() {
        placeCore("Steve", 10, 10);
        run("Steve /foo:abandonclaim");
        assertNotNull(claim("Steve"));
        assertEquals(UNKNOWN, lastMessage("Steve"));
    }
}
