/*
 * Starts a raid while one core claim exists, then stops the server. It checks that disabling ends
 * the raid, removes the boss bar and hologram, empties the cache, closes storage and logs its last
 * line.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.storage.DatabaseManager;

import eu.decentsoftware.holograms.api.DHAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Stopping the server ends the raid, removes holograms, clears the cache, closes storage. */
class DisableTest extends ServerTest {

    @Test
    void disableEndsRaidAndLetsGoOfEverything() {
        placeCore("Steve", 10, 10);
        // The one-hour raid is still running at shutdown, so disabling has to end it and send the
        // end message.
        run("claimcore raid start 1h");
        // The player is kept from before shutdown so its boss bars and messages can be read
        // afterwards.
        Player steve = player("Steve");
        ClaimCore plugin = ClaimCore.getInstance();
        assertEquals(1, DHAPI.getHolograms().size());
        assertEquals(1, ClaimCoreManager.getInstance().getCache().size());

        shutdown();
        assertFalse(plugin.getRaidManager().isRaidActive());
        assertTrue(steve.getBossBars().isEmpty());
        assertTrue(steve.getMessages().contains("🛡 Raid Event Ended!"));
        assertTrue(DHAPI.getHolograms().isEmpty());
        assertTrue(ClaimCoreManager.getInstance().getCache().isEmpty());
        assertFalse(DatabaseManager.getInstance().isInitialized());
        assertTrue(output().contains("ClaimCore disabled successfully."));
    }
}
