/*
 * Checks the main Claim Core menu and the GUI manager's per-player state. The main menu's items
 * show the claim size, blocks, member count and creation date. Its buttons switch to the resize,
 * members and delete menus, while the info slot opens nothing. Closing, quitting and clicks
 * outside the window clear the tracked menu, any pending resize and any member-name prompt. Clicks
 * are cancelled only while a tracked menu is open. Helpers reopen the menu through the core NPC
 * and format dates the way the menu shows them.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.gui.GUIManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The main menu, and GUI upkeep: close, quit, clicks outside, cancelled clicks. */
class MenuTest extends ServerTest {

    @Test
    void mainMenuShowsTheClaimAndRoutesItsButtons() {
        placeCore("Steve", 10, 10);
        assertEquals("Claim Core", openMenu("Steve"));
        // A 20x20 claim covers 400 blocks, leaving 600 of the 1000 granted.
        assertTrue(item("Steve", 10).contains("Size: 20x20 (400 blocks) | Available blocks: 600"));
        assertTrue(item("Steve", 12).contains("Members: 0"));
        assertTrue(item("Steve", 14).contains("Members: 0 | Created: " + created("Steve")));
        // Counts menu openings in the log before and after the click, so an unchanged count shows
        // that slot 14 opened nothing new.
        int opened = opened();
        run("Steve click 14");
        assertEquals(opened, opened());
        assertEquals("main-menu", gui().getPlayerMenu(uuid("Steve")));
        run("Steve click 10");
        assertEquals("Resize Claim", openMenu("Steve"));
        // Slot 18 of the resize menu returns to the main menu, from which slot 12 opens Members.
        // Slot 45 there likewise returns, before slot 16 opens the delete prompt.
        run("Steve click 18", "Steve click 12");
        assertEquals("Members", openMenu("Steve"));
        run("Steve click 45", "Steve click 16");
        assertEquals("Delete Claim?", openMenu("Steve"));
    }

    @Test
    void showsTheCreationDateAfterARestart() throws Exception {
        placeCore("Steve", 10, 10);
        String created = created("Steve");
        restart();
        run("join Steve");
        openMain("Steve");
        // The date comes from stored data, so after the restart it must match, to the minute, the
        // value read before it.
        assertTrue(item("Steve", 14).endsWith("Created: " + created), item("Steve", 14));
    }

    @Test
    void closingAndQuittingClearMenuState() {
        placeCore("Steve", 10, 10);
        UUID id = uuid("Steve");
        // Clicking slot 4 in the resize menu leaves a pending resize, which closing must then
        // discard.
        run("Steve click 10", "Steve click 4");
        assertNotNull(gui().getPendingResize(id));
        run("Steve close");
        assertNull(gui().getPlayerMenu(id));
        assertNull(gui().getPendingResize(id));

        openMain("Steve");
        run("Steve click 10", "Steve click 4", "quit Steve");
        assertNull(gui().getPlayerMenu(id));
        assertNull(gui().getPendingResize(id));

        run("join Steve");
        openMain("Steve");
        run("Steve click 12", "Steve click 49");
        assertTrue(gui().isAwaitingMemberName(id));
        run("quit Steve");
        assertFalse(gui().isAwaitingMemberName(id));
    }

    @Test
    void clickOutsideClosesOnlyWhenConfigured() throws Exception {
        placeCore("Steve", 10, 10);
        // A click at slot -999 lies outside the window. Under the default setting it closes the
        // menu and clears tracking.
        run("Steve click -999");
        assertNull(openMenu("Steve"));
        assertNull(gui().getPlayerMenu(uuid("Steve")));

        edit("config.yml", "close-on-click-outside: true", "close-on-click-outside: false");
        run("claimcore reload");
        openMain("Steve");
        run("Steve click -999");
        assertEquals("Claim Core", openMenu("Steve"));
        assertEquals("main-menu", gui().getPlayerMenu(uuid("Steve")));
    }

    @Test
    void clicksAreCancelledOnlyInTrackedMenus() {
        placeCore("Steve", 10, 10);
        // Slot 13 is clicked right after placing, while the main menu opened by the placement is
        // tracked, so the event must come back cancelled.
        assertTrue(click("Steve", 13).isCancelled());
        assertEquals("Claim Core", openMenu("Steve"));
        run("Steve close");
        // With no tracked menu, the same kind of event passes through uncancelled.
        assertFalse(click("Steve", 0).isCancelled());
    }

    private InventoryClickEvent click(String name, int slot) {
        return launcher.getServer().sync(() -> {
            // The event is built and fired on the server thread, then returned so its cancelled
            // flag can be read.
            InventoryClickEvent event = new InventoryClickEvent(player(name).getOpenInventory(), slot);
            Bukkit.getPluginManager().callEvent(event);
            return event;
        });
    }

    private void openMain(String name) {
        // The NPC is found through the UUID cached with the claim, then clicked by its Citizens
        // id.
        UUID npc = ClaimCoreManager.getInstance().getCachedClaimData(uuid(name)).getNpcUUID();
        run(name + " npc " + CitizensAPI.getNPCRegistry().getByUniqueId(npc).getId());
        assertEquals("Claim Core", openMenu(name));
    }

    private String created(String name) {
        long date = ClaimCoreManager.getInstance().getCachedClaimData(uuid(name)).getCreationDate();
        // Formats the date in the minute-precision pattern that the menu line is compared against.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(date));
    }

    private String item(String name, int slot) {
        ItemMeta meta = player(name).getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        // Joins the name and lore with " | " and strips colors, so one check can match text spread
        // across the lines of an item.
        return ChatColor.stripColor(meta.getDisplayName() + " | " + String.join(" | ", meta.getLore()));
    }

    private int opened() {
        // With limit -1 trailing empty strings are kept, so the piece count is the number of
        // occurrences plus one. Only differences are compared, so the offset does not matter.
        return output().split("opens menu", -1).length;
    }

    private UUID uuid(String name) {
        return player(name).getUniqueId();
    }

    private static GUIManager gui() {
        return GUIManager.getInstance();
    }
}
