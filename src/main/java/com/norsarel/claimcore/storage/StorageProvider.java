package com.norsarel.claimcore.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for ClaimCore persistence. Implemented for SQLite and MySQL/MariaDB.
 * <p>
 * Stores two kinds of data:
 * <ul>
 *     <li><b>Core links</b> — which core block is stored where and by whom</li>
 *     <li><b>Claim metadata</b> — creation timestamps for claims</li>
 * </ul>
 * All operations use {@link CompletableFuture} for async I/O.
 * </p>
 */
public interface StorageProvider {

    /* ══════════════════════════════════════════
     * LIFECYCLE
     * ══════════════════════════════════════════ */

    /**
     * Initialise the database connection and create required tables/indexes.
     *
     * @throws Exception if the database cannot be reached or tables cannot be created
     */
    void initialize() throws Exception;

    /**
     * Shut down the database, closing connections and releasing resources.
     */
    void shutdown();

    /* ══════════════════════════════════════════
     * CORE LINK OPERATIONS
     * ══════════════════════════════════════════ */

    /**
     * Persist a player's core link.
     *
     * @param playerUUID  the player who owns the core
     * @param npcUUID     the Citizens NPC guarding the core
     * @param worldName   world where the core is located
     * @param x           block X coordinate
     * @param y           block Y coordinate
     * @param z           block Z coordinate
     * @param claimId     GriefPrevention claim ID
     * @return future that completes when the write has finished
     */
    CompletableFuture<Void> saveCoreLink(UUID playerUUID, UUID npcUUID, String worldName,
                                          int x, int y, int z, long claimId);

    /**
     * Remove a player's core link.
     *
     * @param playerUUID the player whose core link is removed
     * @return future that completes when the delete has finished
     */
    CompletableFuture<Void> removeCoreLink(UUID playerUUID);

    /**
     * Load a player's core link.
     *
     * @param playerUUID the player to look up
     * @return future that resolves to the link data map
     */
    CompletableFuture<Map<String, Object>> getCoreLink(UUID playerUUID);

    /* ══════════════════════════════════════════
     * CLAIM METADATA OPERATIONS
     * ══════════════════════════════════════════ */

    /**
     * Store the creation timestamp for a claim.
     *
     * @param claimId           claim ID
     * @param creationTimestamp millisecond timestamp when the claim was created
     * @return future that completes when the write has finished
     */
    CompletableFuture<Void> saveCreationDate(long claimId, long creationTimestamp);

    /**
     * Load the creation timestamp for a claim.
     *
     * @param claimId claim ID
     * @return future that resolves to the creation timestamp
     */
    CompletableFuture<Long> getCreationDate(long claimId);

    /**
     * Remove claim metadata.
     *
     * @param claimId claim ID
     * @return future that completes when the delete has finished
     */
    CompletableFuture<Void> removeClaimData(long claimId);
}
