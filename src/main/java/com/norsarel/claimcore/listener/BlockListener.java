package com.norsarel.claimcore.listener;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.claim.ClaimCoreItem;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.gui.GUIManager;
import com.norsarel.claimcore.npc.ClaimCoreTrait;
import com.norsarel.claimcore.util.TextUtil;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.trait.LookClose;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Listens for right-clicks on blocks with a Claim Core.
 * 
 * <p>When a player right-clicks a block with a Claim Core, this listener
 * attempts to create a claim above that block:</p>
 * <ol>
 *   <li>Validates the player doesn't already have a claim</li>
 *   <li>Checks no other player's claim is at the location</li>
 *   <li>Spawns a Citizens NPC at the location with {@link ClaimCoreTrait}</li>
 *   <li>Creates a GriefPrevention claim via {@link ClaimCoreManager}, passing the NPC UUID</li>
 *   <li>Creates the hologram</li>
 *   <li>Opens the management GUI for the player</li>
 * </ol>
 * 
 */
public class BlockListener implements Listener {

    /** Legacy section-sign serializer */
    private static final LegacyComponentSerializer COMPONENT_SERIALIZER = LegacyComponentSerializer.legacySection();

    private final ClaimCore plugin;
    private final ClaimCoreManager claimManager;
    private final GUIManager guiManager;
    private final MessagesConfig messages;
    private final ConfigManager configManager;

    // Floodgate API looked up via reflection
    private static final Class<?> FLOODGATE_API_CLASS;
    private static final Method FLOODGATE_GET_INSTANCE;
    private static final Method FLOODGATE_IS_FLOODGATE;

    static {
        // Locals let each static final be assigned exactly once even when the lookup throws
        // partway. A partial failure leaves the later methods null.
        Class<?> apiClass = null;
        Method getInstance = null;
        Method isFloodgate = null;
        try {
            apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            getInstance = apiClass.getMethod("getInstance");
            isFloodgate = apiClass.getMethod("isFloodgatePlayer", UUID.class);
        } catch (Exception ignored) {
            // Floodgate not present on this server
        }
        FLOODGATE_API_CLASS = apiClass;
        FLOODGATE_GET_INSTANCE = getInstance;
        FLOODGATE_IS_FLOODGATE = isFloodgate;
    }

    public BlockListener(ClaimCore plugin) {
        this.plugin = plugin;
        this.claimManager = ClaimCoreManager.getInstance();
        this.guiManager = GUIManager.getInstance();
        this.messages = plugin.getMessages();
        this.configManager = ConfigManager.getInstance();
    }

    /**
     * Check if a player is a Bedrock (Geyser) player via Floodgate API.
     * Returns false safely if Floodgate is not installed.
     */
    private static boolean isGeyserPlayer(UUID uuid) {
        // A null class means Floodgate is absent. Any later reflective failure, including a null
        // method, is caught and also yields false.
        if (FLOODGATE_API_CLASS == null) {
            return false;
        }
        try {
            Object api = FLOODGATE_GET_INSTANCE.invoke(null);
            // The reflective result is unboxed, so the method must return a boolean.
            return (Boolean) FLOODGATE_IS_FLOODGATE.invoke(api, uuid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles right-clicks on blocks with a Claim Core item.
     * 
     * <p>Runs at {@link EventPriority#HIGH} and ignores already cancelled events.</p>
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // ── Guard: Only right-click block actions ───────────────────────
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // ── Guard: Must have clicked a block ────────────────────────────
        if (event.getClickedBlock() == null) {
            return;
        }

        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Allow sneaking to place blocks normally
        if (player.isSneaking()) {
            return;
        }

        // ── Check: Standard Claim Core item OR Bedrock item ─────────────
        boolean isCore = ClaimCoreItem.isCoreItem(event.getItem());

        // If not a Java Core, check if it's a Bedrock player using configured material
        if (!isCore && isGeyserPlayer(playerUUID)) {
            // Get configured material, default to villager spawn egg if not set or air
            Material expectedMaterial = configManager.getCoreItemMaterial();
            // Falls back to the spawn egg when the config yields null or air, since air can never
            // be held.
            if (expectedMaterial == null || expectedMaterial.isAir()) expectedMaterial = Material.VILLAGER_SPAWN_EGG;

            if (event.getItem() != null && event.getItem().getType() == expectedMaterial) {
                isCore = true;
            }
        }

        if (!isCore) {
            return;
        }

        // ── Cancel the interaction (prevents block placement/usage) ──────
        event.setCancelled(true);

        // Centres the NPC on the block and stands it on top. For example, a block at 10, 64, -3
        // gives 10.5, 65, -2.5.
        Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1, 0.5);

        // Check: Player doesn't already have a claim
        if (claimManager.hasClaim(playerUUID)) {
            player.sendMessage(messages.getPrefixedMessage("claim-exists"));
            return;
        }

        // Quick-fail: Check if any OTHER player's GP claim is at the location
        Claim existingClaim = GriefPrevention.instance.dataStore.getClaimAt(spawnLoc, false, false, null);
        // A claim owned by the same player does not block here. The per-player check above already
        // rejects a second core claim. An administrative claim has no owner and always blocks.
        if (existingClaim != null && !playerUUID.equals(existingClaim.ownerID)) {
            player.sendMessage(messages.getPrefixedMessage("claim-invalid-area"));
            return;
        }

        // ── Create the NPC ──────────────────────────────────────────────
        NPCRegistry registry = CitizensAPI.getNPCRegistry();
        // valueOf throws on any name that is not an exact EntityType constant, such as "VILLAGER".
        EntityType npcType = EntityType.valueOf(configManager.getNpcEntityType());
        String coloredName = TextUtil.colorize(configManager.getNpcName());

        String fullName = coloredName;
        // Optionally show the owner's name on a second line
        if (configManager.isNpcShowOwnerName()) {
            // The newline puts the owner's name on a second, grey line under the configured name.
            fullName = coloredName + "\n" + ChatColor.GRAY + player.getName();
        }

        NPC npc = registry.createNPC(npcType, fullName, spawnLoc);
        npc.setProtected(configManager.isNpcProtected());

        // ── Apply Skin to NPC (only for PLAYER entity type) ─────────────
        if (npcType == EntityType.PLAYER) {
            String skinName = configManager.getNpcSkinName();
            if (skinName != null && !skinName.isEmpty()) {
                try {
                    // SkinTrait is reached reflectively, and any failure only logs. The NPC is
                    // still created without the skin.
                    Class<?> skinTraitClass = Class.forName("net.citizensnpcs.trait.SkinTrait");
                    Object skinTrait = npc.getOrAddTrait(skinTraitClass.asSubclass(Trait.class));
                    skinTraitClass.getMethod("setSkinName", String.class).invoke(skinTrait, skinName);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to set NPC skin to '" + skinName + "': " + e.getMessage());
                }
            }
        }

        // ── Attach custom trait ─────────────────────────────────────────
        ClaimCoreTrait trait = npc.getOrAddTrait(ClaimCoreTrait.class);
        trait.setOwnerUUID(playerUUID);

        // ── Apply Look Close Settings ────────────────────────────────────
        if (configManager.isNpcLookClose()) {
            LookClose lookClose = npc.getOrAddTrait(LookClose.class);
            lookClose.setRange(configManager.getNpcLookCloseRange());
            lookClose.setRealisticLooking(true);
        }

        // Spawn after trait attachment and look settings
        npc.spawn(spawnLoc);

        // Now we have the NPC UUID
        UUID npcUUID = npc.getUniqueId();

        // ── Create the GP Claim (NPC UUID is now available) ─────────────
        Claim created = claimManager.createClaim(player, spawnLoc, npcUUID);

        // A null claim means creation failed. The NPC is destroyed so no ownerless core remains,
        // and the item is not consumed.
        if (created == null) {
            // Claim creation failed — clean up the NPC we just spawned
            npc.destroy();
            player.sendMessage(messages.getPrefixedMessage("claim-invalid-area"));
            return;
        }

        // Consume ONE Core from the stack
        event.getItem().subtract(1);

        // The size reported is the configured default, not measured from the created claim.
        int claimSize = ConfigManager.getInstance().getDefaultClaimSize();
        player.sendMessage(messages.getPrefixedMessage("claim-created", "{size}", String.valueOf(claimSize)));

        // ── Create Hologram ─────────────────────────────────────────────
        ClaimCore claimCore = ClaimCore.getInstance();
        // The hologram is optional; without a plugin instance or manager the claim still stands.
        if (claimCore != null && claimCore.getHologramManager() != null) {
            claimCore.getHologramManager().createHologram(
                playerUUID, spawnLoc, created
            );
        }

        // ── Open GUI ────────────────────────────────────────────────────
        guiManager.openMainMenu(player);
    }
}
