package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.List;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

/** Job 15: the core's hologram made on placing, enable and reload, removed on delete (disable: DisableTest). */
class HologramTest extends ServerTest {

    private String hologramName(String player) {
        return "claimcore_" + player(player).getUniqueId().toString().replace("-", "");
    }

    private List<String> lines(String name) {
        return DHAPI.getHolograms().get(name).lines().stream().map(ChatColor::stripColor).toList();
    }

    @Test
    void hologramFollowsTheClaim() throws Exception {
        placeCore("Steve", 10, 10);
        String name = hologramName("Steve");
        assertEquals(List.of("Steve's Claim", "Size: 20x20", "Members: 0", "Available blocks: 600"), lines(name));
        assertEquals(67.5, DHAPI.getHolograms().get(name).location().getY());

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
