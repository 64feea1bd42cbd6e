/*
 * Checks three things. /claimcore reload applies edits to messages.yml and config.yml at once,
 * including the menu title and the hologram template, and rebuilds the holograms. Tab completion
 * filters by the typed prefix at each argument position. On enable, a messages file missing a key
 * gets the default back while edited values are kept.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /claimcore reload and tab completion, then the messages merge on enable. */
class ReloadTest extends ServerTest {

    private String said(String line) {
        int from = output().length();
        run(line);
        return output().substring(from);
    }

    /** The completions the launcher prints for "NAME tab claimcore ARGS". */
    private String tab(String args) {
        // The launcher prints the completions as a list after the "tab: " prefix. If that prefix
        // is absent, the check fails and shows the printed text.
        String printed = said("Steve tab claimcore " + args).trim();
        assertTrue(printed.startsWith("[Steve] tab: "), printed);
        return printed.substring("[Steve] tab: ".length());
    }

    @Test
    void reloadShowsEditedMessageMenuTitleAndRemakesHolograms() throws Exception {
        placeCore("Steve", 10, 10);
        run("Steve close");
        edit("messages.yml", "reloaded: \"&aConfiguration reloaded successfully.\"", "reloaded: \"&aAll fresh.\"");
        edit("config.yml", "title: \"&6&lClaim Core\"", "title: \"&6Core of Mine\"");
        edit("config.yml", "{player}'s Claim", "{player}'s Land");

        String reload = said("claimcore reload");
        assertTrue(reload.contains("[Console] [ClaimCore] All fresh."), reload);
        assertTrue(reload.contains("[Hologram] created claimcore_"), reload);
        assertEquals(1, DHAPI.getHolograms().size());
        // The raw first line keeps the template's color codes as section signs, with {player}
        // filled in.
        assertEquals("§6§lSteve's Land", DHAPI.getHolograms().values().iterator().next().lines().get(0));
        run("Steve npc 0");
        assertEquals("Core of Mine", openMenu("Steve"));
    }

    @Test
    void tabCompletesByPrefixAndPlace() {
        run("join Steve", "join Alex");
        // An empty argument lists all six subcommands in a fixed order.
        assertEquals("[givecore, givecoreall, inspect, delete, raid, reload]", tab(""));
        // Matching ignores case, so GI picks both give commands.
        assertEquals("[givecore, givecoreall]", tab("GI"));
        assertEquals("[stop]", tab("raid sto"));
        assertEquals("[1m, 15m, 1h]", tab("raid start 1"));
        // A position past the last argument a subcommand takes gives an empty list, as after stop
        // or givecoreall.
        assertEquals("[]", tab("raid stop 1"));
        assertEquals("[]", tab("givecoreall "));
        // Player names are matched by prefix regardless of case, among the players online.
        assertEquals("[Alex]", tab("givecore a"));
        assertEquals("[Steve, Alex]", tab("inspect "));
        assertEquals("[Steve]", tab("delete st"));
    }

    @Test
    void messagesMergeRestoresARemovedKeyAndKeepsEdits() throws Exception {
        // Removing the whole line, newline included, drops the key, so the merge on restart must
        // add it back.
        edit("messages.yml", "raid-not-active: \"&cNo raid event is currently active.\"\n", "");
        edit("messages.yml", "reloaded: \"&aConfiguration reloaded successfully.\"", "reloaded: \"&aAll fresh.\"");
        restart();
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(folder, "plugins/ClaimCore/messages.yml"));
        assertEquals("&cNo raid event is currently active.", file.getString("raid-not-active"));
        assertEquals("&aAll fresh.", file.getString("reloaded"));
        assertTrue(said("claimcore reload").contains("[Console] [ClaimCore] All fresh."));
    }
}
