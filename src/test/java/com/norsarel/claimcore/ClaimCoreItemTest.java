/*
 * Starts from a real core handed out by givecore and changes one part of it at a time to find what
 * isCoreItem checks. The material, the coloured display name and, once configured, the custom
 * model data must all match. The lore may be changed freely.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreItem;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** What counts as a Claim Core: the items givecore hands out, with their meta changed. */
class ClaimCoreItemTest extends ServerTest {

    private ItemStack givenCore() {
        run("join Steve", "claimcore givecore Steve");
        return player("Steve").getInventory().getItem(0);
    }

    @Test
    void aCoreRenamedToTheSameWordsWithoutColoursIsNoCoreAndPlacesNothing() {
        ItemStack core = givenCore();
        ItemMeta meta = core.getItemMeta();
        meta.setDisplayName("Claim Core");
        core.setItemMeta(meta);
        assertFalse(ClaimCoreItem.isCoreItem(core));
        run("Steve use 10 64 10");
        assertNull(claim("Steve"));
        assertEquals(1, core.getAmount());
    }

    @Test
    void theCoresMetaOnAnotherMaterialIsNoCore() {
        ItemStack other = new ItemStack(Material.STONE);
        other.setItemMeta(givenCore().getItemMeta());
        assertFalse(ClaimCoreItem.isCoreItem(other));
    }

    @Test
    void aConfiguredCustomModelDataMustBeCarried() throws Exception {
        edit("config.yml", "custom-model-data: 0\n\nclaim:", "custom-model-data: 1001\n\nclaim:");
        run("claimcore reload");
        ItemStack core = givenCore();
        assertTrue(ClaimCoreItem.isCoreItem(core));
        ItemMeta meta = core.getItemMeta();
        meta.setCustomModelData(1002);
        core.setItemMeta(meta);
        assertFalse(ClaimCoreItem.isCoreItem(core));
        meta.setCustomModelData(null);
        core.setItemMeta(meta);
        assertFalse(ClaimCoreItem.isCoreItem(core));
    }

    @Test
    void editedLoreStillMatches() {
        ItemStack core = givenCore();
        ItemMeta meta = core.getItemMeta();
        meta.setLore(List.of("Someone wrote here"));
        // Lore is not part of the check, so replacing it leaves the item a core.
        core.setItemMeta(meta);
        assertTrue(ClaimCoreItem.isCoreItem(core));
    }
}
