/*
 * Exercises the member menu. A button click arms a chat prompt, the owner's next chat line names
 * the player to add, and the added player gains build trust in the claim. Refusals for unknown
 * names and for the owner return to the Members menu without adding anyone. Clicking a head shown
 * in the menu removes that member, and the change persists through a restart. The helpers read the
 * live top inventory and the claim manager's member list, so each assertion sees the state left by
 * the run lines before it.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Adding members through chat with build trust, the refusals, and removing by head. */
class MembersTest extends ServerTest {

    @Test
    void addsAChattedNameWithBuildTrust() {
        placeCore("Steve", 10, 10);
        // Alex is tried before being added and then quits, so the add that follows has to resolve
        // the name of an offline player.
        run("join Alex", "Alex break 5 64 5", "quit Alex");
        assertTrue(output().contains("[Alex] could not break block 5 64 5"));
        run("Steve click 12", "Steve click 49");
        // Clicking the add button closes the menu while the prompt waits for a chat line.
        assertNull(openMenu("Steve"));
        assertTrue(lastMessage("Steve").startsWith("[ClaimCore] Type the name of the player"));

        run("Steve chat Alex");
        assertEquals("[ClaimCore] Alex has been added to your claim.", lastMessage("Steve"));
        // After a successful add the Members menu reopens with the new head in its first slot.
        assertEquals("Members", openMenu("Steve"));
        assertEquals("Alex", ChatColor.stripColor(menu("Steve").getItem(0).getItemMeta().getDisplayName()));
        run("join Alex", "Alex break 5 64 5");
        assertTrue(output().contains("[Alex] broke block 5 64 5"));
    }

    @Test
    void refusesUnknownNamesAndOneself() {
        placeCore("Steve", 10, 10);
        run("Steve click 12", "Steve click 49", "Steve chat Nobody");
        assertEquals("[ClaimCore] Player not found.", lastMessage("Steve"));
        assertEquals("Members", openMenu("Steve"));
        // Each refusal reopens the menu, so the add button at 49 must be clicked again before the
        // next chat line is taken as a name.
        run("Steve click 49", "Steve chat Steve");
        assertEquals("[ClaimCore] You cannot add yourself as a member.", lastMessage("Steve"));
        assertEquals("Members", openMenu("Steve"));
        assertTrue(members("Steve").isEmpty());
    }

    @Test
    void clickingAHeadRemovesThatMemberOnly() {
        run("join Alex", "join Bob");
        placeCore("Steve", 10, 10);
        run("Steve click 12", "Steve click 49", "Steve chat Alex", "Steve click 49", "Steve chat Bob");
        assertEquals(2, heads("Steve"));

        // The slot is found by the head's name, so the test does not depend on the order in which
        // the heads are laid out.
        run("Steve click " + headOf("Steve", "Bob"));
        assertEquals("[ClaimCore] Bob has been removed from your claim.", lastMessage("Steve"));
        assertEquals(List.of(player("Alex").getUniqueId()), members("Steve"));
        assertEquals(1, heads("Steve"));
        // Removal revokes Bob's trust, while Alex in the same claim can still build.
        run("Bob break 5 64 5", "Alex break 6 64 6");
        assertTrue(output().contains("[Bob] could not break block 5 64 5"));
        assertTrue(output().contains("[Alex] broke block 6 64 6"));
    }

    @Test
    void membershipChangesOutlastARestart() throws Exception {
        run("join Alex", "join Bob");
        placeCore("Steve", 10, 10);
        run("Steve click 12", "Steve click 49", "Steve chat Alex", "Steve click 49", "Steve chat Bob");
        run("Steve click " + headOf("Steve", "Bob"));
        restart();
        run("join Steve", "join Alex", "join Bob");
        assertEquals(List.of(player("Alex").getUniqueId()), members("Steve"));
    }

    @Test
    void headsSkipTheButtonSlots() throws Exception {
        run("join Alex");
        // Moving the add button onto slot 0 makes the first head land in slot 1, which shows that
        // head placement skips a configured button slot.
        edit("config.yml", "slot: 49", "slot: 0");
        run("claimcore reload");
        placeCore("Steve", 10, 10);
        run("Steve click 12", "Steve click 0", "Steve chat Alex");
        assertEquals(Material.EMERALD, menu("Steve").getItem(0).getType());
        assertEquals(Material.PLAYER_HEAD, menu("Steve").getItem(1).getType());
    }

    @Test
    void onlyThePromptedPlayersNextLineIsTaken() {
        run("join Alex", "join Bob");
        placeCore("Steve", 10, 10);
        // Bob's line names a player but stays ordinary chat, because only Steve was prompted.
        run("Steve click 12", "Steve click 49", "Bob chat Alex");
        assertTrue(output().contains("<Bob> Alex"));
        assertTrue(members("Steve").isEmpty());

        // Steve's first line is consumed as the name and never broadcast. His second is ordinary
        // chat, because one prompt takes one line.
        run("Steve chat Alex", "Steve chat Bob");
        assertTrue(output().contains("<Steve> Bob"));
        assertEquals(List.of(player("Alex").getUniqueId()), members("Steve"));
        assertFalse(output().contains("<Steve> Alex"));
    }

    private List<UUID> members(String name) {
        return ClaimCoreManager.getInstance().getMembers(claim(name));
    }

    private Inventory menu(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    /**
     * Counts player heads over every slot of the open top inventory, so button items are not
     * counted.
     */
    private int heads(String name) {
        int count = 0;
        for (int slot = 0; slot < menu(name).getSize(); slot++) {
            if (menu(name).getItem(slot).getType() == Material.PLAYER_HEAD) count++;
        }
        return count;
    }

    /**
     * Returns the first slot whose head shows the member's name once colors are stripped, and
     * fails the test if none does.
     */
    private int headOf(String name, String member) {
        for (int slot = 0; slot < menu(name).getSize(); slot++) {
            ItemStack item = menu(name).getItem(slot);
            if (item.getType() == Material.PLAYER_HEAD
                    && ChatColor.stripColor(item.getItemMeta().getDisplayName()).equals(member)) return slot;
        }
        throw new AssertionError("no head of " + member);
    }
}
