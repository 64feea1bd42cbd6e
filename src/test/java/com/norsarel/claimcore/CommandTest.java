/*
 * Exercises /claimcore givecore and givecoreall from the console and from a player. It checks the
 * item given, the messages to both sides, the permission check, the usage line, an unknown player
 * name and the drop when the inventory is full.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreItem;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** /claimcore givecore and givecoreall. */
class CommandTest extends ServerTest {

    @Test
    void givecoreGivesTheCoreItem() {
        run("join Steve", "claimcore givecore Steve");
        ItemStack item = player("Steve").getInventory().getItem(0);
        assertTrue(ClaimCoreItem.isCoreItem(item));
        // givecore hands out a single item, not a stack.
        assertEquals(1, item.getAmount());
        assertEquals("You received a Claim Core!", lastMessage("Steve"));
        assertTrue(output().contains("[Console] [ClaimCore] Claim Core given to Steve."));
    }

    @Test
    void givecoreallGivesEveryOnlinePlayerOne() {
        run("join Steve", "join Alex", "claimcore givecoreall");
        for (String name : List.of("Steve", "Alex")) {
            assertTrue(ClaimCoreItem.isCoreItem(player(name).getInventory().getItem(0)), name);
            // An empty slot 1 shows that no second core landed in the next slot.
            assertNull(player(name).getInventory().getItem(1), name);
        }
        assertTrue(output().contains("[Console] [ClaimCore] Claim Core given to all online players."));
    }

    @Test
    void aPlayerNeedsTheConfiguredPermission() {
        // Without claimcore.admin.givecore, both subcommands are refused with the same line and
        // nothing is given. Adding that single permission is then enough for givecore.
        run("join Steve", "Steve /claimcore givecore Steve", "Steve /claimcore givecoreall");
        String refused = "[ClaimCore] You don't have permission to do that.";
        assertEquals(List.of(refused, refused), messages("Steve"));
        assertNull(player("Steve").getInventory().getItem(0));

        player("Steve").getPermissions().add("claimcore.admin.givecore");
        run("Steve /claimcore givecore Steve");
        assertTrue(ClaimCoreItem.isCoreItem(player("Steve").getInventory().getItem(0)));
    }

    @Test
    void usageLineAndUnknownPlayer() {
        run("claimcore givecore", "claimcore givecore Nobody");
        assertTrue(output().contains("[Console] Usage: /claimcore givecore <player>"));
        // A missing player argument gives the usage line, and a name with no online player gives
        // the not-found message.
        assertTrue(output().contains("[Console] [ClaimCore] Player not found."));
    }

    @Test
    void aFullInventoryDropsTheCore() {
        run("join Steve");
        PlayerInventory inventory = player("Steve").getInventory();
        // Every slot gets a full stack of stone, so the core cannot be added and must be dropped
        // as the only item in the world.
        for (int slot = 0; slot < inventory.getSize(); slot++) inventory.setItem(slot, new ItemStack(Material.STONE, 64));
        run("claimcore givecore Steve");
        List<ItemStack> dropped = launcher.getServer().getWorld().getDroppedItems();
        assertEquals(1, dropped.size());
        assertTrue(ClaimCoreItem.isCoreItem(dropped.get(0)));
    }
}
