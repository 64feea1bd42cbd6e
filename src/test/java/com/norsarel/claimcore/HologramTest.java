/*
 * Drives one claim's hologram through its life. Placing a core creates it, and member and resize
 * clicks rewrite its lines. A restart and a reload recreate it under the same name, and a delete
 * leaves no hologram at all. The name is rebuilt from the owner's UUID, so each step looks up the
 * same entry in the DecentHolograms registry.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.List;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

/** The core's hologram made on placing, enable and reload, kept up to date, removed on delete (disable: DisableTest). */
class HologramTest extends ServerTest {

    private String hologramName(String player) {
        // The name is the prefix plus the UUID with its four dashes dropped.
        return "claimcore_" + player(player).getUniqueId().toString().replace("-", "");
    }

    private List<String> lines(String name) {
        // Color codes are stripped so the assertions compare only the visible text.
        return DHAPI.getHolograms().get(name).lines().stream().map(ChatColor::stripColor).toList();
    }

    @Test
    void hologramFollowsTheClaim() throws Exception {
        placeCore("Steve", 10, 10);
        String name = hologramName("Steve");
        assertEquals(List.of("Steve's Claim", "Size: 20x20", "Members: 0", "Available blocks: 600"), lines(name));
        assertEquals(67.5, DHAPI.getHolograms().get(name).location().getY());

        run("join Bob", "Steve click 10", "Steve click 22", "Steve click 11");
        run("Steve click 12", "Steve click 49", "Steve chat Bob");
        // A 20x25 claim spends 500 blocks and leaves 500 of the 1000 granted, against 400 used and
        // 600 left at placing.
        assertEquals(List.of("Steve's Claim", "Size: 20x25", "Members: 1", "Available blocks: 500"), lines(name));
        run("Steve click 0");
        assertEquals("Members: 0", lines(name).get(2));

        restart();
        assertTrue(output().contains("[Hologram] created " + name));
        assertEquals("Steve's Claim", lines(name).get(0));

        int from = output().length();
        run("claimcore reload");
        assertTrue(output().substring(from).contains("[Hologram] removed " + name));
        assertTrue(output().substring(from).contains("[Hologram] created " + name));
        assertEquals(1, DHAPI.getHolograms().size());

        run("claimcore delete Steve");
        assertTrue(DHAPI.getHolograms().isEmpty());
    }
}
