/*
 * Tests resizing a claim end to end by feeding the launcher console lines. Each test places a core
 * for a player and clicks through the main, resize and confirm menus. It then checks the claim's
 * bounds, the player's remaining claim blocks, the stored core link and the chat messages. The
 * `resize` helper reads the cost from slot 13 of the confirm menu. `assertBounds` pins the exact
 * rectangle using width, height and two corner checks.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.gui.GUIManager;
import com.norsarel.claimcore.storage.DatabaseManager;

import java.util.Map;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Growing a claim through the resize menus; its cost, border and overlap rules. */
class ResizeTest extends ServerTest {
    /**
     * Slots of the four direction buttons in the resize menu. In these tests slot 10 of the main
     * menu opens the resize menu, 11 confirms and 15 cancels.
     */
    private static final int NORTH = 4, WEST = 12, EAST = 14, SOUTH = 22;
    /**
     * Tests match this with `startsWith`, so any text the plug-in adds after it does not break
     * them.
     */
    private static final String FAILED = "[ClaimCore] Failed to resize claim.";

    @Test
    void growsNorthThroughTheMenus() throws Exception {
        placeCore("Steve", 10, 10);
        // A resize replaces the claim with a new one, so the old id is kept for the
        // `assertNotEquals` below.
        long oldId = claim("Steve").getID();
        run("Steve click 10");
        assertEquals("Resize Claim", openMenu("Steve"));
        run("Steve click " + NORTH);
        assertEquals("Confirm Resize", openMenu("Steve"));
        // The default resize-amount of 5 rows times the 20-block width gives 100.
        assertTrue(item("Steve", 13).contains("Cost: 100 blocks"));
        run("Steve click 11");

        assertEquals("[ClaimCore] Claim resized successfully!", lastMessage("Steve"));
        assertEquals("Claim Core", openMenu("Steve"));
        Claim claim = claim("Steve");
        // North adds 5 rows: 20 wide, 20 + 5 = 25 high, and 600 - 100 = 500 blocks left.
        assertEquals(20, claim.getWidth());
        assertEquals(25, claim.getHeight());
        assertEquals(500, blocksLeft("Steve"));
        assertNotEquals(oldId, claim.getID());
        Map<String, Object> link = DatabaseManager.getInstance().getProvider().getCoreLink(uuid("Steve")).get();
        // The stored link must follow the new claim id. The value goes through `Number` because
        // the driver may hand back an `Integer` or a `Long`.
        assertEquals(claim.getID().longValue(), ((Number) link.get("claim_id")).longValue());
        run("claimcore inspect Steve");
        assertTrue(output().contains("[Console] Size: 20x25"));
    }

    @Test
    void cancelGoesBackToTheResizeMenu() {
        placeCore("Steve", 10, 10);
        run("Steve click 10", "Steve click " + EAST, "Steve click 15");
        assertEquals("Resize Claim", openMenu("Steve"));
        // Cancelling drops the pending resize, and the claim stays 20x20 = 400.
        assertNull(GUIManager.getInstance().getPendingResize(uuid("Steve")));
        assertEquals(400, claim("Steve").getArea());
    }

    @Test
    void eachDirectionMovesItsOwnEdgeAndCostsTheAddedArea() {
        placeCore("Steve", 10, 10); // x 0..19, z 0..19
        assertEquals("Cost: 100 blocks", resize("Steve", NORTH));
        // North moves only minZ, to -5, costing 20 x 5 = 100, which leaves 500.
        assertBounds(0, -5, 19, 19, 500);
        // South moves maxZ to 24, costing 20 x 5 = 100, which leaves 400.
        assertEquals("Cost: 100 blocks", resize("Steve", SOUTH));
        assertBounds(0, -5, 19, 24, 400);
        assertEquals("Cost: 150 blocks", resize("Steve", EAST)); // 25x30 - 20x30
        assertBounds(0, -5, 24, 24, 250);
        // West costs 30 rows x 5 = 150 and moves minX to -5, so 250 - 150 = 100 is left.
        assertEquals("Cost: 150 blocks", resize("Steve", WEST));
        assertBounds(-5, -5, 24, 24, 100);
    }

    @Test
    void costMayTakeEveryBlockLeftButNoMore() throws Exception {
        placeCore("Steve", 10, 10); // 600 blocks left
        // 20 x 31 = 620 is more than the 600 left, so the resize must be refused.
        edit("config.yml", "resize-amount: 5", "resize-amount: 31");
        run("claimcore reload");
        assertEquals("Cost: 620 blocks", resize("Steve", NORTH));
        assertTrue(lastMessage("Steve").startsWith(FAILED));
        // After a failed resize the player lands back on the resize menu, not the main one.
        assertEquals("Resize Claim", openMenu("Steve"));
        assertEquals(400, claim("Steve").getArea());

        // 20 x 30 = 600 spends exactly every block left, so the height becomes 20 + 30 = 50.
        edit("config.yml", "resize-amount: 31", "resize-amount: 30");
        run("claimcore reload", "Steve click " + NORTH, "Steve click 11");
        assertEquals(50, claim("Steve").getHeight());
        assertEquals(0, blocksLeft("Steve"));
    }

    @Test
    void refusesToGrowOneRowIntoAnotherClaim() {
        // Alex's core at z 34 gives z 24..43, so Steve's south edge moving from 19 to 24 would
        // share exactly one row.
        placeCore("Alex", 10, 34); // z 24..43
        placeCore("Steve", 10, 10); // z 0..19
        resize("Steve", SOUTH); // would reach z 24
        assertTrue(lastMessage("Steve").startsWith(FAILED));
        assertEquals(400, claim("Steve").getArea());
        // A refused resize charges nothing.
        assertEquals(600, blocksLeft("Steve"));
    }

    @Test
    void worldBorderTakesTheLastBlockInsideButNotOneMore() {
        // The first east resize reaches x 999, which is still inside. The second would reach x
        // 1004 and must fail, leaving only the first charge: 600 - 100 = 500.
        placeCore("Steve", 985, 10); // x 975..994; the border ends after x 999
        resize("Steve", EAST);
        assertEquals(25, claim("Steve").getWidth());
        resize("Steve", EAST);
        assertTrue(lastMessage("Steve").startsWith(FAILED));
        assertEquals(25, claim("Steve").getWidth());
        assertEquals(500, blocksLeft("Steve"));
    }

    /** From the main menu: resize menu, a direction, confirm; gives the cost line the confirm menu showed. */
    private String resize(String name, int direction) {
        run(name + " click 10", name + " click " + direction);
        // The item text is "name | lore...", so index 3 is the third lore line, where the cost
        // sits.
        String cost = item(name, 13).split(" \\| ")[3];
        run(name + " click 11");
        return cost;
    }

    private void assertBounds(int minX, int minZ, int maxX, int maxZ, int blocksLeft) {
        Claim claim = claim("Steve");
        // Bounds are inclusive, so the width is maxX - minX + 1, for example 19 - 0 + 1 = 20.
        assertEquals(maxX - minX + 1, claim.getWidth());
        assertEquals(maxZ - minZ + 1, claim.getHeight());
        // With height ignored, the Y of 64 is irrelevant. Both corners being inside, together with
        // the width and height, fixes the rectangle exactly.
        assertTrue(claim.contains(new Location(player("Steve").getWorld(), minX, 64, minZ), true));
        assertTrue(claim.contains(new Location(player("Steve").getWorld(), maxX, 64, maxZ), true));
        assertEquals(blocksLeft, blocksLeft("Steve"));
    }

    private int blocksLeft(String name) {
        return GriefPrevention.instance.dataStore.getPlayerData(uuid(name)).getRemainingClaimBlocks();
    }

    private String item(String name, int slot) {
        ItemMeta meta = player(name).getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        // Colour codes are stripped so the assertions compare plain text. The " | " separator is
        // what `resize` splits on.
        return ChatColor.stripColor(meta.getDisplayName() + " | " + String.join(" | ", meta.getLore()));
    }

    private UUID uuid(String name) {
        return player(name).getUniqueId();
    }
}
