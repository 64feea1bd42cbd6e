/*
 * Citizens NPC trait that ties an NPC to a claim owner's UUID, which is kept as text and persisted
 * through save and load under the "ownerUUID" key. When the trait is attached, a delayed task
 * checks that the owner still has a claim and destroys the NPC if not. When the trait is removed,
 * the claim manager is told, unless it is already deleting that owner's claim. register must
 * succeed once with Citizens so the trait can be created by name.
 */
package com.norsarel.claimcore.npc;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.claim.ClaimCoreManager;

import java.util.UUID;
import java.util.logging.Level;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitInfo;
import net.citizensnpcs.api.util.DataKey;

import org.bukkit.Bukkit;

public class ClaimCoreTrait extends Trait {

    public static final String NAME = "claimcore";

    /**
     * Kept as the raw string so save and load round-trip it unchanged; null means no owner, and
     * then the attach and remove hooks return at once.
     */
    private String ownerUUID;

    public ClaimCoreTrait() {
        super(NAME);
    }

    /**
     * Returns false instead of throwing when Citizens rejects the registration, after logging the
     * exception at SEVERE.
     */
    public static boolean register() {
        try {
            TraitInfo traitInfo = TraitInfo.create(ClaimCoreTrait.class)
                    .withName(NAME);
            CitizensAPI.getTraitFactory().registerTrait(traitInfo);
            return true;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "[ClaimCore] Failed to register ClaimCoreTrait with Citizens", e);
            return false;
        }
    }

    /**
     * Parses on every call; malformed stored text yields null rather than an exception.
     */
    public UUID getOwnerUUID() {
        try {
            return ownerUUID != null ? UUID.fromString(ownerUUID) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid != null ? uuid.toString() : null;
    }

    @Override
    public void onAttach() {

        if (ownerUUID == null) return;

        ClaimCore plugin = ClaimCore.getInstance();
        if (plugin == null) return;

        // Delayed so the claim manager has loaded before the link is checked
        Bukkit.getScheduler().runTaskLater(plugin, () -> {

            // An NPC that is no longer spawned when the task runs is left untouched.
            if (!npc.isSpawned()) return;

            UUID uuid;

            try {
                uuid = UUID.fromString(ownerUUID);
            } catch (IllegalArgumentException e) {
                removeOrphanedNPC("invalid owner UUID");
                return;
            }

            ClaimCoreManager manager = ClaimCoreManager.getInstance();
            // Without a manager the claim cannot be checked, so the NPC is kept rather than
            // destroyed.
            if (manager == null) return;

            if (!manager.hasClaim(uuid)) {
                removeOrphanedNPC("associated claim no longer exists");
                return;
            }

            plugin.getLogger().info(
                    "Claim Core NPC re-linked for " +
                            Bukkit.getOfflinePlayer(uuid).getName() +
                            " (NPC #" + npc.getId() + ")"
            );

        }, 20L);
    }

    @Override
    public void onRemove() {

        if (ownerUUID == null) return;

        ClaimCore plugin = ClaimCore.getInstance();
        if (plugin == null) return;

        try {

            UUID ownerId = UUID.fromString(ownerUUID);

            ClaimCoreManager manager =
                    ClaimCoreManager.getInstance();

            if (manager == null) return;

            // The claim is already being deleted by the plugin itself
            if (manager.isDeleting(ownerId)) return;

            manager.handleExternalNpcRemoval(ownerId);

        } catch (Exception e) {
            // Any failure is only logged as a warning, so claim cleanup cannot interrupt the NPC's
            // removal.
            plugin.getLogger().log(
                    Level.WARNING,
                    "Error during automatic claim cleanup on NPC removal",
                    e
            );
        }

    }

    @Override
    public void save(DataKey key) {

        // With no owner nothing is written, so a later load reads the null default and the trait
        // stays inactive.
        if (ownerUUID != null) {
            key.setString("ownerUUID", ownerUUID);
        }

    }

    @Override
    public void load(DataKey key) {
        ownerUUID = key.getString("ownerUUID", null);
    }

    /**
     * Shared by both failure branches of the delayed check; it logs only when the plugin instance
     * exists, but destroys the NPC either way.
     */
    private void removeOrphanedNPC(String reason) {

        ClaimCore plugin = ClaimCore.getInstance();

        if (plugin != null) {
            plugin.getLogger().warning(
                    "Removing orphaned Claim Core NPC #" +
                            npc.getId() +
                            ": " +
                            reason
            );
        }

        npc.destroy();

    }

}
