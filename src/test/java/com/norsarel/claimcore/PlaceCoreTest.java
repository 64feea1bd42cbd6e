/*
 * Places a claim core and checks everything that appears: the spawned NPC with the owner in its
 * trait, a square GriefPrevention claim around the spot, a stored link and creation date, a
 * hologram and the main menu. Each refusal leaves no claim, the expected number of NPCs, and the
 * unused core in the first slot. The rule tests trace how the size in config.yml becomes bounds,
 * where the world border cuts off, how overlap is found and how the area is charged.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.claim.ClaimCoreItem;
import com.norsarel.claimcore.npc.ClaimCoreTrait;
import com.norsarel.claimcore.storage.DatabaseManager;
import com.norsarel.claimcore.storage.StorageProvider;

import eu.decentsoftware.holograms.api.DHAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Placing a core, its refusals, and the claim bounds, border, overlap and cost rules. */
class PlaceCoreTest extends ServerTest {

    @Test
    void placingACoreMakesTheClaim() {
        // Two cores are given so that exactly one remains after one is used.
        run("join Steve", "claimcore givecore Steve", "claimcore givecore Steve");
        // Taken before the placement, this bounds the stored creation date from below.
        long before = System.currentTimeMillis();
        run("Steve use 10 64 10");
        UUID steve = player("Steve").getUniqueId();

        NPC npc = CitizensAPI.getNPCRegistry().getById(0);
        assertTrue(npc.isSpawned());
        assertEquals(steve, npc.getTraitNullable(ClaimCoreTrait.class).getOwnerUUID());
        Claim claim = claim("Steve");
        assertEquals(20, claim.getWidth());
        assertEquals(20, claim.getHeight());
        assertTrue(claim.contains(npc.getStoredLocation(), false));

        StorageProvider db = DatabaseManager.getInstance().getProvider();
        // join() blocks on the provider's future, so the stored values are checked synchronously.
        Map<String, Object> link = db.getCoreLink(steve).join();
        assertEquals(npc.getUniqueId().toString(), link.get("npc_uuid"));
        assertEquals(claim.getID(), link.get("claim_id"));
        assertEquals(10, link.get("x"));
        long created = db.getCreationDate(claim.getID()).join();
        assertTrue(created >= before && created <= System.currentTimeMillis());

        assertTrue(DHAPI.getHolograms().containsKey("claimcore_" + steve.toString().replace("-", "")));
        assertEquals("Claim Core", openMenu("Steve"));
        assertTrue(messages("Steve").contains("[ClaimCore] Claim created successfully! Size: 20x20"));
        assertEquals(1, player("Steve").getInventory().getItem(0).getAmount());
    }

    @Test
    void refusedWhenThePlayerAlreadyOwnsAClaim() {
        placeCore("Steve", 10, 10);
        // The fresh core is used far from the first claim, so only the one-claim rule can refuse
        // it.
        run("claimcore givecore Steve", "Steve use 100 64 100");
        assertEquals("[ClaimCore] You already own a claim.", lastMessage("Steve"));
        assertEquals(20, claim("Steve").getWidth());
        assertRefused("Steve", 1);
    }

    @Test
    void refusedInsideAnotherPlayersClaim() {
        placeCore("Steve", 10, 10);
        // Alex's spot at 15,15 lies inside Steve's 0..19 square.
        placeCore("Alex", 15, 15);
        assertEquals("[ClaimCore] You cannot create a claim here.", lastMessage("Alex"));
        assertNull(claim("Alex"));
        assertRefused("Alex", 1);
    }

    @Test
    void refusedWithTooFewClaimBlocks() throws IOException {
        setSize(32); // 1024 blocks of the 1000 granted
        placeCore("Steve", 10, 10);
        assertTrue(messages("Steve").contains("[ClaimCore] You don't have enough claim blocks. Need: 24 more."));
        assertNull(claim("Steve"));
        assertRefused("Steve", 0);
    }

    @Test
    void refusedOutsideTheWorldBorder() {
        // At x 995 a 20-block square spans 985..1004, past the border's last block at 999.
        placeCore("Steve", 995, 0);
        assertTrue(messages("Steve").contains("[ClaimCore] You cannot create a claim outside the world border."));
        assertNull(claim("Steve"));
        assertRefused("Steve", 0);
    }

    @Test
    void refusedWhereTheSquareOverlapsANeighbour() {
        placeCore("Steve", 10, 10); // 0..19
        placeCore("Alex", 25, 10); // would be 15..34, its spot outside Steve's claim
        // Alex's own spot is free, so this message comes from checking the whole square and not
        // only the placed block.
        assertTrue(messages("Alex").contains("[ClaimCore] This area is already claimed by another player."));
        assertNull(claim("Alex"));
        assertRefused("Alex", 1);
    }

    @Test
    void refusedWhereASmallerClaimLiesInsideTheSquare() throws IOException {
        setSize(5);
        placeCore("Steve", 14, 24); // 12..16 and 22..26, between the new square's edge samples
        setSize(20);
        placeCore("Alex", 20, 20); // would be 10..29
        assertTrue(messages("Alex").contains("[ClaimCore] This area is already claimed by another player."));
        assertNull(claim("Alex"));
    }

    @Test
    void refusedInsideAnAdministrativeClaim() throws Exception {
        shutdown();
        File claims = new File(folder, "plugins/GriefPrevention/claims.yml");
        claims.getParentFile().mkdirs();
        // The entry has no owner key, and its bounds 0..19 cover the spot used below.
        Files.writeString(claims.toPath(), "'1':\n  world: world\n  lesser: [0, -64, 0]\n  greater: [19, 319, 19]\n");
        start(true);
        placeCore("Steve", 10, 10);
        assertEquals("[ClaimCore] You cannot create a claim here.", lastMessage("Steve"));
        assertRefused("Steve", 0);
    }

    // ── Rules ───────────────────────────────────────────────────────

    @Test
    void boundsSpanExactlyTheSizeForOddAndEvenSizes() throws IOException {
        // With size 5 the square takes 2 blocks each side of 10, giving 8..12. With the even size
        // 4 it takes 2 below and 1 above, giving 108..111. Both spans hold exactly the configured
        // number of blocks.
        setSize(5);
        placeCore("Steve", 10, 10);
        assertSpan(claim("Steve"), 8, 12);
        setSize(4);
        placeCore("Alex", 110, 10);
        assertSpan(claim("Alex"), 108, 111);
    }

    @Test
    void aClaimMayReachTheBordersLastBlocksButNotBeyond() {
        placeCore("Steve", 990, -990); // 980..999 and -1000..-981
        assertNotNull(claim("Steve"));
        placeCore("Alex", -991, 500); // -1001..-982
        assertNull(claim("Alex"));
    }

    @Test
    void theAreaIsCountedOffTheRemainingBlocks() throws IOException {
        setSize(31); // 961 of 1000
        placeCore("Steve", 10, 10);
        assertEquals(961, claim("Steve").getArea());
        // The 961 blocks are deducted from the 1000 granted, leaving 39.
        assertEquals(39, GriefPrevention.instance.dataStore.getPlayerData(player("Steve").getUniqueId()).getRemainingClaimBlocks());
    }

    /**
     * The default-size value currently in config.yml. It starts at 20 and must follow every edit,
     * since the next edit searches for this text.
     */
    private int size = 20;

    private void setSize(int newSize) throws IOException {
        edit("config.yml", "default-size: " + size, "default-size: " + newSize);
        size = newSize;
        run("claimcore reload");
    }

    /** Only the given number of NPCs stands, and the player still holds one unused core. */
    private void assertRefused(String name, int npcs) {
        // sorted() lists every registered NPC, so this counts all that stand.
        assertEquals(npcs, CitizensAPI.getNPCRegistry().sorted().size());
        ItemStack hand = player(name).getInventory().getItem(0);
        assertTrue(ClaimCoreItem.isCoreItem(hand));
        assertEquals(1, hand.getAmount());
    }

    private void assertSpan(Claim claim, int min, int max) {
        // Also checks one block past each end, so a span one too wide or too narrow fails. z stays
        // 10, which lies inside every claim tested here.
        for (int x = min - 1; x <= max + 1; x++) {
            Location at = new Location(launcher.getServer().getWorld(), x, 64, 10);
            assertEquals(x >= min && x <= max, claim.contains(at, true), "x=" + x);
        }
    }
}
