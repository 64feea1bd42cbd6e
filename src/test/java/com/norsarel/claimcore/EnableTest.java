/*
 * Checks a normal start beside GriefPrevention, Citizens, holograms and PlaceholderAPI. It also
 * checks a start without GriefPrevention, in which the plug-in reports the missing dependency and
 * turns itself off.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.npc.ClaimCoreTrait;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;

import net.citizensnpcs.api.CitizensAPI;

import org.junit.jupiter.api.Test;

/** Enabling beside GriefPrevention and Citizens, and refusing without GriefPrevention. */
class EnableTest extends ServerTest {

    @Test
    void enablesWithItsParts() {
        ClaimCore plugin = ClaimCore.getInstance();
        assertTrue(plugin.isEnabled());
        assertTrue(output().contains("ClaimCore v1.0.0 enabled successfully!"));
        assertTrue(new File(folder, "plugins/ClaimCore/config.yml").isFile());
        assertTrue(new File(folder, "plugins/ClaimCore/messages.yml").isFile());
        // The Citizens trait must be registered under the name claimcore and map to
        // ClaimCoreTrait.
        assertEquals(ClaimCoreTrait.class, CitizensAPI.getTraitFactory().getTraitClass("claimcore"));
        assertTrue(plugin.getHologramManager().isEnabled());
        assertTrue(plugin.isPlaceholderAPIEnabled());
        run("join Steve");
        // A player who has just joined owns no claim, so all 1000 blocks show as available.
        assertEquals("1000", PlaceholderAPI.setPlaceholders(player("Steve"), "%claimcore_available_blocks%"));
        run("Steve tab claimcore giv");
        assertTrue(output().contains("[Steve] tab: [givecore, givecoreall]"));
    }

    @Test
    void disablesItselfWithoutGriefPrevention() throws Exception {
        shutdown();
        // After the restart, the assertions expect the plug-in to name GriefPrevention as
        // required, turn itself off, and still log its normal disable line.
        start(false);
        assertFalse(ClaimCore.getInstance().isEnabled());
        assertTrue(output().contains("GriefPrevention is REQUIRED but not installed!"));
        assertTrue(output().contains("ClaimCore disabled successfully."));
    }
}
