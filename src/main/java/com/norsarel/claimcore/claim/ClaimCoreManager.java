package com.norsarel.claimcore.claim;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.storage.DatabaseManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.DataStore;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.PlayerData;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central manager for all ClaimCore–GriefPrevention integration.
 *
 * <p>Handles claim creation, deletion, resizing, and membership while
 * maintaining an in-memory cache backed by the {@link DatabaseManager}.
 */
public class ClaimCoreManager {

    private static final Logger LOGGER = Logger.getLogger("ClaimCore");
    private static ClaimCoreManager instance;

    /**
     * Lazily created singleton; every caller shares the same caches.
     */
    public static ClaimCoreManager getInstance() {
        if (instance == null) {
            synchronized (ClaimCoreManager.class) {
                if (instance == null) instance = new ClaimCoreManager();
            }
        }
        return instance;
    }

    // ── Caches ──────────────────────────────────────────────────────
    private final ConcurrentHashMap<UUID, ClaimCoreData> cache = new ConcurrentHashMap<>();
    /**
     * Reverse index of cache: NPC UUID → owning player UUID.
     */
    private final ConcurrentHashMap<UUID, UUID> npcToPlayer = new ConcurrentHashMap<>();

    /** Tracks players whose claim is currently being deleted. */
    private final Set<UUID> deletingPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ClaimCoreManager() {}

    // ════════════════════════════════════════════════════════════════
    // Lifecycle
    // ════════════════════════════════════════════════════════════════

    /**
     * Bulk-loads all persisted core links into the in-memory cache.
     * Should be called once during plugin enable, after the database is ready.
     */
    public void initialize() {
        LOGGER.info("Loading core links into cache...");

        DatabaseManager db = DatabaseManager.getInstance();
        if (!db.isInitialized()) {
            LOGGER.warning("DatabaseManager not initialized – skipping cache preload.");
            return;
        }

        try {
            // join blocks the calling thread until the database returns every link.
            List<Map<String, Object>> links = db.getAllCoreLinks().join();
            for (Map<String, Object> row : links) {
                try {
                    // A bad UUID skips only that row. Rows that fromMap rejects are skipped
                    // without a log line.
                    UUID playerUUID = UUID.fromString((String) row.get("player_uuid"));
                    ClaimCoreData data = ClaimCoreData.fromMap(row);
                    if (data != null) {
                        // fromMap carries no creation date, so the stored one is read here.
                        Long date = db.getProvider().getCreationDate(data.getClaimId()).join();
                        if (date != null) data = data.withCreationDate(date);
                        cache.put(playerUUID, data);
                        // Both maps are kept in step: each cached entry has a reverse NPC → player
                        // entry.
                        npcToPlayer.put(data.getNpcUUID(), playerUUID);
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.warning("Skipping invalid player UUID in core links: "
                            + row.get("player_uuid"));
                }
            }
            LOGGER.info("Loaded " + cache.size() + " core link(s) into cache.");
        } catch (Exception e) {
            // Entries already loaded before the failure stay in the cache.
            LOGGER.log(Level.SEVERE, "Failed to preload core link cache. Data will be loaded on demand.", e);
        }
    }

    /** Clears all in-memory state – called during plugin disable. */
    public void shutdown() {
        int size = cache.size();
        // The deletion markers are not cleared here; they only live during a deleteClaim call.
        cache.clear();
        npcToPlayer.clear();
        LOGGER.info("ClaimCore manager shut down (" + size + " cached entries cleared).");
    }

    // ════════════════════════════════════════════════════════════════
    // GriefPrevention reflection helpers
    // ════════════════════════════════════════════════════════════════

    /**
     * Centralizes all reflective access to GriefPrevention internals.
     *
     * <p>GriefPrevention's {@link DataStore#addClaim}, {@link DataStore#deleteClaim},
     * the {@link Claim} constructor, and several {@code Claim} fields are accessed
     * reflectively. This nested class resolves and caches every
     * {@link java.lang.reflect.Field}, {@link java.lang.reflect.Constructor}, and
     * {@link java.lang.reflect.Method} exactly once at class-init time, wraps
     * any lookup failure in {@link ExceptionInInitializerError},
     * and calls {@code setAccessible(true)} in a single place.
     */
    private static final class GpReflection {

        static final Constructor<Claim> CLAIM_CONSTRUCTOR;
        static final Field CLAIM_ID;
        static final Field CLAIM_LESSER_BOUNDARY_CORNER;
        static final Field CLAIM_GREATER_BOUNDARY_CORNER;
        static final Field CLAIM_PERMISSION_MAP;
        static final Field CLAIM_MANAGERS;
        static final Method DATASTORE_ADD_CLAIM;
        static final Method DATASTORE_DELETE_CLAIM;

        static {
            // Any renamed or missing GriefPrevention member fails class initialization here. Java
            // initializes this nested class on its first use, not at plugin load, so the error
            // appears on the first claim operation and every later use of GpReflection throws
            // NoClassDefFoundError.
            try {
                // Claim internals
                CLAIM_CONSTRUCTOR = Claim.class.getDeclaredConstructor(
                        Location.class, Location.class, UUID.class,
                        List.class, List.class, List.class, List.class,
                        boolean.class, Long.class
                );
                CLAIM_CONSTRUCTOR.setAccessible(true);

                CLAIM_ID = Claim.class.getDeclaredField("id");
                CLAIM_ID.setAccessible(true);

                CLAIM_LESSER_BOUNDARY_CORNER = Claim.class.getDeclaredField("lesserBoundaryCorner");
                CLAIM_LESSER_BOUNDARY_CORNER.setAccessible(true);

                CLAIM_GREATER_BOUNDARY_CORNER = Claim.class.getDeclaredField("greaterBoundaryCorner");
                CLAIM_GREATER_BOUNDARY_CORNER.setAccessible(true);

                CLAIM_PERMISSION_MAP = Claim.class.getDeclaredField("playerIDToClaimPermissionMap");
                CLAIM_PERMISSION_MAP.setAccessible(true);

                CLAIM_MANAGERS = Claim.class.getDeclaredField("managers");
                CLAIM_MANAGERS.setAccessible(true);

                // DataStore internals
                DATASTORE_ADD_CLAIM = DataStore.class
                        .getDeclaredMethod("addClaim", Claim.class, boolean.class);
                DATASTORE_ADD_CLAIM.setAccessible(true);

                DATASTORE_DELETE_CLAIM = DataStore.class
                        .getDeclaredMethod("deleteClaim", Claim.class);
                DATASTORE_DELETE_CLAIM.setAccessible(true);

            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        // ── Claim field accessors ───────────────────────────────────

        /** Returns the GriefPrevention claim ID via reflection. */
        static long getClaimId(@NotNull Claim claim) {
            try {
                Object value = CLAIM_ID.get(claim);
                // Accepts any Number, so both int and long fields are handled.
                if (!(value instanceof Number n)) {
                    throw new RuntimeException("Claim.id is not a Number: "
                            + (value != null ? value.getClass().getName() : "null"));
                }
                return n.longValue();
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for Claim.id", e);
            }
        }

        /** Returns the claim's lesser (min-X/min-Z) boundary corner. */
        @NotNull
        static Location getLesserCorner(@NotNull Claim claim) {
            try {
                return (Location) CLAIM_LESSER_BOUNDARY_CORNER.get(claim);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for Claim.lesserBoundaryCorner", e);
            }
        }

        /** Returns the claim's greater (max-X/max-Z) boundary corner. */
        @NotNull
        static Location getGreaterCorner(@NotNull Claim claim) {
            try {
                return (Location) CLAIM_GREATER_BOUNDARY_CORNER.get(claim);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for Claim.greaterBoundaryCorner", e);
            }
        }

        /** Returns the raw permission map (playerUUID string → {@link ClaimPermission}). */
        @NotNull
        static HashMap<String, ClaimPermission> getPermissionMap(@NotNull Claim claim) {
            try {
                return (HashMap<String, ClaimPermission>) CLAIM_PERMISSION_MAP.get(claim);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for Claim.playerIDToClaimPermissionMap", e);
            }
        }

        /** Returns the managers list for the given claim. */
        @NotNull
        static List<String> getManagers(@NotNull Claim claim) {
            try {
                return (List<String>) CLAIM_MANAGERS.get(claim);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for Claim.managers", e);
            }
        }

        // ── Claim construction & registration ───────────────────────

        /**
         * Creates a new {@link Claim} via the GriefPrevention constructor.
         * Wraps the checked reflection exceptions so callers only need to
         * handle runtime exceptions.
         *
         * @throws RuntimeException on reflection failure or if GriefPrevention
         *                          itself throws during construction
         */
        @NotNull
        static Claim newClaim(@NotNull Location lesser, @NotNull Location greater,
                              @NotNull UUID ownerUUID, @NotNull List<String> builders,
                              @NotNull List<String> containers, @NotNull List<String> accessors,
                              @NotNull List<String> managers, boolean inheritSubdivisions,
                              @Nullable Long parentClaimID) {
            try {
                return CLAIM_CONSTRUCTOR.newInstance(
                        lesser, greater, ownerUUID, builders, containers, accessors,
                        managers, inheritSubdivisions, parentClaimID);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("GriefPrevention threw an exception while constructing a Claim", e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // The target's cause is unwrapped so the real GriefPrevention exception becomes
                // the cause instead of the reflection wrapper.
                throw new RuntimeException("GriefPrevention threw an exception while constructing a Claim", cause);
            }
        }

        /**
         * Registers a claim in the GriefPrevention datastore.
         *
         * @throws RuntimeException on reflection failure or if GriefPrevention
         *                          itself throws during registration
         */
        static void addClaim(@NotNull Claim claim) {
            try {
                DATASTORE_ADD_CLAIM.invoke(GriefPrevention.instance.dataStore, claim, true);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for DataStore.addClaim(). "
                        + "This may be caused by a module system restriction.", e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Runtime exceptions from GriefPrevention are rethrown as they are, so callers see
                // the original type. Checked causes are wrapped.
                if (cause instanceof RuntimeException re) throw re;
                throw new RuntimeException("GriefPrevention threw an exception while adding a claim", cause);
            }
        }

        /**
         * Removes a claim from the GriefPrevention datastore.
         *
         * @throws RuntimeException on reflection failure or if GriefPrevention
         *                          itself throws during deletion
         */
        static void deleteClaim(@NotNull Claim claim) {
            try {
                DATASTORE_DELETE_CLAIM.invoke(GriefPrevention.instance.dataStore, claim);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Reflection access denied for DataStore.deleteClaim(). "
                        + "This may be caused by a module system restriction.", e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                throw new RuntimeException("GriefPrevention threw an exception while deleting a claim", cause);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Convenience delegates of GpReflection methods
    // ════════════════════════════════════════════════════════════════

    /** @see GpReflection#addClaim(Claim) */
    public void invokeAddClaim(@NotNull Claim claim) {
        GpReflection.addClaim(claim);
    }

    /** @see GpReflection#deleteClaim(Claim) */
    public void invokeDeleteClaim(@NotNull Claim claim) {
        GpReflection.deleteClaim(claim);
    }

    // ════════════════════════════════════════════════════════════════
    // Claim Lifecycle
    // ════════════════════════════════════════════════════════════════

    /**
     * Creates a new GriefPrevention claim centered on the given location for
     * the specified player.
     *
     * @param player            the player placing the core
     * @param placementLocation center of the claim (the block the player clicked)
     * @param npcUUID           UUID of the associated Citizens NPC
     * @return the created {@link Claim}, or {@code null} if creation failed
     */
    @Nullable
    public Claim createClaim(@NotNull Player player,
                             @NotNull Location placementLocation,
                             @NotNull UUID npcUUID) {
        ConfigManager config = ConfigManager.getInstance();
        DataStore dataStore = GriefPrevention.instance.dataStore;
        UUID playerUUID = player.getUniqueId();
        World world = placementLocation.getWorld();

        // ── Duplicate check ─────────────────────────────────────────
        if (config.isOneClaimPerPlayer() && hasClaim(playerUUID)) {
            player.sendMessage(
                    MessagesConfig.getInstance().getPrefixedMessage("claim-already-have"));
            return null;
        }

        // ── Block availability check ────────────────────────────────
        int size = config.getDefaultClaimSize();
        // The area is measured in claim blocks, i.e. columns: size 20 costs 400.
        int claimArea = size * size;
        long remainingBlocks = dataStore.getPlayerData(playerUUID).getRemainingClaimBlocks();
        if (remainingBlocks < claimArea) {
            player.sendMessage(MessagesConfig.getInstance().getPrefixedMessage(
                    "claim-no-blocks",
                    "{required}", String.valueOf(claimArea - remainingBlocks)));
            return null;
        }

        // ── World border check ──────────────────────────────────────
        WorldBorder border = world.getWorldBorder();
        // Asymmetric split for even sizes (e.g. size=4 → 2 left/below, 1 right/above)
        // so the claim is exactly `size` blocks wide regardless of even/odd.
        int minX = placementLocation.getBlockX() - (size / 2);
        // Worked example: size 5 at x=10 gives minX 8 and maxX 12 (2 on each side); size 4 gives 8
        // to 11. The span is always exactly size blocks and includes the clicked block.
        int maxX = placementLocation.getBlockX() + (size - 1 - (size / 2));
        int minZ = placementLocation.getBlockZ() - (size / 2);
        int maxZ = placementLocation.getBlockZ() + (size - 1 - (size / 2));
        // The claim always spans the full world height. maxY is inclusive, which is why one is
        // subtracted from getMaxHeight.
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;

        Location lesser = new Location(world, minX, minY, minZ);
        Location greater = new Location(world, maxX, maxY, maxZ);

        // The border is an axis-aligned square, so if two opposite corners are inside it, the
        // whole rectangle is inside.
        if (!border.isInside(lesser) || !border.isInside(greater)) {
            player.sendMessage(
                    MessagesConfig.getInstance().getPrefixedMessage("claim-outside-border"));
            return null;
        }

        // ── Overlap check ───────────────────────────────────────────
        if (checkOverlap(dataStore, world, minX, maxX, minZ, maxZ, minY, null)) {
            player.sendMessage(
                    MessagesConfig.getInstance().getPrefixedMessage("claim-overlap"));
            return null;
        }

        // ── Create GP claim ─────────────────────────────────────────
        // Parameters: lesser, greater, owner, builders, containers, accessors, managers,
        //             inheritSubdivisions, parentClaimID.
        Claim claim = GpReflection.newClaim(lesser, greater, playerUUID,
                new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), false, null);

        invokeAddClaim(claim);

        // ── Persist ─────────────────────────────────────────────────
        long claimId = GpReflection.getClaimId(claim);

        String worldName = world.getName();
        int x = placementLocation.getBlockX();
        int y = placementLocation.getBlockY();
        int z = placementLocation.getBlockZ();
        long timestamp = System.currentTimeMillis();

        ClaimCoreData data = new ClaimCoreData(npcUUID, worldName, x, y, z, claimId, timestamp);

        // Both maps are updated together so that getOwnerByNpc resolves the new NPC immediately.
        // This happens before the database writes are issued.
        cache.put(playerUUID, data);
        npcToPlayer.put(npcUUID, playerUUID);

        DatabaseManager.getInstance().getProvider()
                .saveCoreLink(playerUUID, npcUUID, worldName, x, y, z, claimId);
        DatabaseManager.getInstance().getProvider()
                .saveCreationDate(claimId, timestamp);

        return claim;
    }

    /**
     * Deletes the claim owned by the specified player.
     *
     * <p>Removes the database entry, evicts the cache, and destroys the
     * associated Citizens NPC.
     *
     * @param playerUUID the player whose claim should be deleted
     * @return {@code true} if the claim was deleted
     */
    public boolean deleteClaim(@NotNull UUID playerUUID) {
        // The default form also destroys the NPC.
        return deleteClaim(playerUUID, true);
    }

    /**
     * Deletes the claim owned by the specified player.
     *
     * <p>When {@code destroyNPC} is {@code true}, the Citizens NPC is removed
     * if it is still alive.  Pass {@code false} when the NPC is already
     * gone (e.g. externally killed) to avoid a duplicate destruction call.
     *
     * @param playerUUID  the player whose claim should be deleted
     * @param destroyNPC  whether to attempt NPC destruction
     * @return {@code true} if the claim was deleted
     */
    public boolean deleteClaim(@NotNull UUID playerUUID, boolean destroyNPC) {
        Claim claim = getClaimByPlayer(playerUUID);
        if (claim == null) return false;

        // The mark stays up for the whole deletion so that listeners reacting to the
        // GriefPrevention delete or the NPC destroy can call isDeleting and skip their own
        // handling. It is cleared in finally, even when a step throws.
        deletingPlayers.add(playerUUID);
        try {
            // Grab claim ID before the claim is deleted
            long claimId = GpReflection.getClaimId(claim);

            // Remove NPC reverse-lookup
            ClaimCoreData data = cache.get(playerUUID);
            UUID npcUUID = null;
            if (data != null) {
                npcUUID = data.getNpcUUID();
                // The reverse lookup is dropped before the GriefPrevention delete and the NPC
                // destroy, so handlers fired by those calls no longer resolve this NPC to an
                // owner.
                npcToPlayer.remove(npcUUID);

                // Remove hologram
                ClaimCore plugin = ClaimCore.getInstance();
                if (plugin != null && plugin.getHologramManager() != null) {
                    plugin.getHologramManager().removeHologram(playerUUID);
                }
            }

            // Delete in Griefprevention
            invokeDeleteClaim(claim);

            // Evict from cache
            cache.remove(playerUUID);

            // Purge from database (core link is tied to the claim)
            DatabaseManager db = DatabaseManager.getInstance();
            // When the database is not ready, the GriefPrevention claim is still deleted, but the
            // stored link and claim data remain.
            if (db.isInitialized()) {
                db.getProvider().removeCoreLink(playerUUID);
                // Also remove the claim's data entry
                db.getProvider().removeClaimData(claimId);
            }

            // Destroy the Citizens NPC
            if (destroyNPC && npcUUID != null) {
                // The NPC is destroyed last, after the claim and the stored records are gone.
                NPC npc = CitizensAPI.getNPCRegistry()
                        .getByUniqueId(npcUUID);
                if (npc != null) {
                    npc.destroy();
                }
            }

            return true;
        } finally {
            deletingPlayers.remove(playerUUID);
        }
    }

    /**
     * Deletes the claim owned by the specified player without destroying
     * the associated Citizens NPC.
     *
     * <p>Use this when the NPC is already known to be gone (e.g. it was
     * externally killed and auto-removed by Citizens).
     *
     * @param playerUUID  the player whose claim should be deleted
     * @return {@code true} if the claim was deleted
     */
    public boolean deleteClaimSkipNPC(@NotNull UUID playerUUID) {
        return deleteClaim(playerUUID, false);
    }

    /**
     * Handles the case where the associated NPC was externally removed
     * (e.g. killed by a player).
     *
     * <p>Deletes the claim without touching the NPC and, if the owner is
     * online and the core item is returned, notifies the owner.
     *
     * <p>This method is idempotent; a second caller finds no claim in the
     * datastore and returns immediately.
     *
     * @param playerUUID the player whose NPC was removed
     */
    public void handleExternalNpcRemoval(@NotNull UUID playerUUID) {
        // Idempotence depends on GriefPrevention's claim list: after the first deletion, hasClaim
        // is false and later calls return here.
        if (!hasClaim(playerUUID)) return;

        // Delete the claim
        boolean deleted = deleteClaimSkipNPC(playerUUID);
        if (deleted) {
            // Return the core item to the player if configured
            Player owner = Bukkit.getServer().getPlayer(playerUUID);
            if (owner != null && owner.isOnline()) {
                boolean itemReturned = returnCoreItem(owner);
                // No message is sent when returning the item is disabled in config, even though
                // the claim was deleted.
                if (itemReturned) {
                    ClaimCore plugin = ClaimCore.getInstance();
                    if (plugin != null) {
                        owner.sendMessage(plugin.getMessages()
                                .getPrefixedMessage("npc-removed-claim-deleted"));
                    }
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Data Retrieval
    // ════════════════════════════════════════════════════════════════

    /**
     * Returns the {@link ClaimCoreData} for the specified player,
     * checking the in-memory cache first and falling back to an async
     * database read when the entry is not yet cached.
     *
     * @param playerUUID the player to look up
     * @return the cached data, or {@code null} if it is not cached yet
     */
    @Nullable
    public ClaimCoreData getClaimData(@NotNull UUID playerUUID) {
        ClaimCoreData data = cache.get(playerUUID);
        if (data != null) return data;

        // Cache miss → asynchronous DB load into the cache
        DatabaseManager db = DatabaseManager.getInstance();
        if (!db.isInitialized()) return null;

        // Two lookups run in a chain: the core link, then its creation date. The cache and the
        // reverse map are filled on whatever thread completes the futures, not on the caller's
        // thread. Rows that fromMap rejects are never cached.
        db.getProvider().getCoreLink(playerUUID).thenAccept(dataMap -> {
            if (dataMap != null) {
                ClaimCoreData entry = ClaimCoreData.fromMap(dataMap);
                if (entry != null) {
                    // Enrich with creation date
                    long claimId = entry.getClaimId();
                    db.getProvider().getCreationDate(claimId).thenAccept(date -> {
                        ClaimCoreData enriched = entry;
                        // With no stored date, the entry keeps whatever creation date fromMap
                        // produced.
                        if (date != null) {
                            enriched = entry.withCreationDate(date);
                        }
                        cache.put(playerUUID, enriched);
                        npcToPlayer.put(enriched.getNpcUUID(), playerUUID);
                    });
                }
            }
        });

        return null; // data loaded asynchronously; caller will get null for now
    }

    /**
     * Synchronously returns the cached {@link ClaimCoreData} for the
     * specified player.  Does <b>not</b> fall back to the database.
     *
     * @param playerUUID the player to look up
     * @return the cached data, or {@code null}
     */
    @Nullable
    public ClaimCoreData getCachedClaimData(@NotNull UUID playerUUID) {
        return cache.get(playerUUID);
    }

    /**
     * Returns the GriefPrevention {@link Claim} owned by the specified player.
     *
     * <p>Queries through the player-data claim list and returns the first claim.
     *
     * @param playerUUID the player
     * @return the claim, or {@code null} if they have no claim
     */
    @Nullable
    public Claim getClaimByPlayer(@NotNull UUID playerUUID) {
        DataStore dataStore = GriefPrevention.instance.dataStore;
        PlayerData pd = dataStore.getPlayerData(playerUUID);
        Collection<Claim> claims = pd.getClaims();
        if (claims != null && !claims.isEmpty()) {
            // Only the first claim in the player's list is used. The rest of the manager treats a
            // player as owning a single claim.
            return claims.iterator().next();
        }
        return null;
    }

    /**
     * Looks up the player UUID associated with the given NPC UUID.
     *
     * @param npcUUID the NPC's Citizens UUID
     * @return the player UUID, or {@code null} if no mapping exists
     */
    @Nullable
    public UUID getOwnerByNpc(@NotNull UUID npcUUID) {
        return npcToPlayer.get(npcUUID);
    }

    /**
     * Returns {@code true} if the specified player has a claim in GriefPrevention.
     *
     * @param playerUUID the player to check
     * @return whether the player's claim exists
     */
    public boolean hasClaim(@NotNull UUID playerUUID) {
        return getClaimByPlayer(playerUUID) != null;
    }

    /**
     * Returns {@code true} if the specified player is currently in the
     * middle of a deletion operation.
     *
     * <p>Lets external handlers avoid double-processing during
     * ClaimCore-initiated deletions.
     *
     * @param playerUUID the player to check
     * @return {@code true} if {@link #deleteClaim(UUID)} is in progress
     */
    public boolean isDeleting(@NotNull UUID playerUUID) {
        return deletingPlayers.contains(playerUUID);
    }

    /**
     * Gives the player a new ClaimCore item, if the config allows it.
     * When the inventory is full, the item is dropped at the player's location.
     *
     * @param player the player to return the item to
     * @return {@code true} if the item was provided (never blocked – always gives)
     */
    public boolean returnCoreItem(@NotNull Player player) {
        if (!ConfigManager.getInstance().isReturnItemOnDelete()) {
            return false;
        }

        ItemStack item = ClaimCoreItem.getCoreItem();
        // addItem returns the stacks that did not fit, keyed by slot index. The map is empty when
        // everything fit.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);

        if (!overflow.isEmpty()) {
            // Drop overflow items at the player's feet
            for (ItemStack overflowItem : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), overflowItem);
            }
        }
        // Returns true whenever the config allows returning the item, whether it went to the
        // inventory or was dropped.
        return true;
    }

    // ════════════════════════════════════════════════════════════════
    // Claim Resize
    // ════════════════════════════════════════════════════════════════

    /**
     * Resizes the specified player's claim by expanding one of its edges.
     *
     * <p>The claim retains its ownership and membership, provided the player
     * has enough remaining claim blocks for the blocks gained.  The claim is
     * deleted and recreated with the new boundaries.
     *
     * @param playerUUID the player whose claim should be resized
     * @param direction  "NORTH", "SOUTH", "EAST", or "WEST"
     * @param amount     number of blocks to expand
     * @return the updated {@link Claim}, or {@code null} if resize failed
     */
    @Nullable
    public Claim resizeClaim(@NotNull UUID playerUUID,
                              @NotNull String direction,
                              int amount) {
        if (amount <= 0) {
            LOGGER.warning("resizeClaim called with non-positive amount: " + amount);
            return null;
        }

        // Makes the direction case-insensitive.
        direction = direction.toUpperCase();

        DataStore dataStore = GriefPrevention.instance.dataStore;
        Claim oldClaim = getClaimByPlayer(playerUUID);
        if (oldClaim == null) return null;

        // ── Gather old claim properties ─────────────────────────────
        Location lesser = GpReflection.getLesserCorner(oldClaim);
        Location greater = GpReflection.getGreaterCorner(oldClaim);
        World world = lesser.getWorld();

        int minX = lesser.getBlockX();
        int minZ = lesser.getBlockZ();
        int maxX = greater.getBlockX();
        int maxZ = greater.getBlockZ();
        // Height is carried over unchanged; only X and Z change during a resize.
        int minY = lesser.getBlockY();
        int maxY = greater.getBlockY();

        // ── Apply expansion ─────────────────────────────────────────
        switch (direction) {
            // In Minecraft, north is toward negative Z and west is toward negative X.
            case "NORTH" -> minZ -= amount; // -Z
            case "SOUTH" -> maxZ += amount; // +Z
            case "EAST"  -> maxX += amount; // +X
            case "WEST"  -> minX -= amount; // -X
            default -> {
                LOGGER.warning("Unknown resize direction: " + direction);
                return null;
            }
        }

        // ── Validate ────────────────────────────────────────────────
        WorldBorder border = world.getWorldBorder();
        Location newLesser = new Location(world, minX, minY, minZ);
        Location newGreater = new Location(world, maxX, maxY, maxZ);

        // The rectangle is only checked against the border; for a resize, no message is sent on
        // failure.
        if (!border.isInside(newLesser) || !border.isInside(newGreater)) {
            return null;
        }

        // Overlap check (skip current claim being modified)
        if (checkOverlap(dataStore, world, minX, maxX, minZ, maxZ, minY, oldClaim)) {
            return null;
        }

        // ── Check block cost ────────────────────────────────────────
        int oldArea = oldClaim.getArea();
        int newWidth = (maxX - minX + 1);
        int newDepth = (maxZ - minZ + 1);
        int newArea = newWidth * newDepth;
        int areaDiff = newArea - oldArea;

        if (areaDiff > 0) {
            PlayerData pd = dataStore.getPlayerData(playerUUID);
            long remaining = pd.getRemainingClaimBlocks();
            // Remaining blocks are read while the old claim still exists, so its blocks already
            // count as used and only the added area has to be covered.
            if (areaDiff > remaining) {
                return null;
            }
        }

        // ── Snapshot per-player permissions to preserve after resize ──────
        List<String> builders = new ArrayList<>();
        List<String> containers = new ArrayList<>();
        List<String> accessors = new ArrayList<>();
        HashMap<String, ClaimPermission> permMap = GpReflection.getPermissionMap(oldClaim);

        for (Map.Entry<String, ClaimPermission> entry : permMap.entrySet()) {
            String uuidStr = entry.getKey();
            // The owner's own entry is not copied, because the owner is passed separately to the
            // constructor.
            if (uuidStr.equals(playerUUID.toString())) continue;
            // Only Build, Inventory and Access are carried over; any other permission value is
            // dropped from the new claim.
            switch (entry.getValue()) {
                case Build     -> builders.add(uuidStr);
                case Inventory -> containers.add(uuidStr);
                case Access    -> accessors.add(uuidStr);
            }
        }
        // Managers are copied into a new list because the old claim's list belongs to a claim that
        // is about to be deleted.
        List<String> managers = new ArrayList<>(GpReflection.getManagers(oldClaim));

        // ── Delete & Recreate ───────────────────────────────────────
        long oldClaimId = GpReflection.getClaimId(oldClaim);

        // The old claim is removed before the new one is constructed and registered. An exception
        // from either of the next two calls propagates after the old claim is already gone.
        invokeDeleteClaim(oldClaim);

        Claim newClaim = GpReflection.newClaim(newLesser, newGreater, playerUUID,
                builders, containers, accessors, managers, false, null);
        invokeAddClaim(newClaim);

        // ── Update persistence ──────────────────────────────────────
        long newClaimId = GpReflection.getClaimId(newClaim);

        // If the player's data was never cached, the core link is not rewritten and the database
        // keeps the old claim ID.
        ClaimCoreData oldData = cache.get(playerUUID);
        DatabaseManager db = DatabaseManager.getInstance();

        if (db.isInitialized()) {
            // Update core link with new claim ID
            if (oldData != null) {
                UUID npcUUID = oldData.getNpcUUID();
                long creationDate = oldData.getCreationDate();

                db.getProvider().saveCoreLink(playerUUID, npcUUID,
                        oldData.getWorldName(), oldData.getX(), oldData.getY(), oldData.getZ(),
                        newClaimId);

                // Update cache
                ClaimCoreData updated = new ClaimCoreData(npcUUID, oldData.getWorldName(),
                        oldData.getX(), oldData.getY(), oldData.getZ(),
                        newClaimId, creationDate);
                // The reverse map needs no update, because the NPC UUID has not changed.
                cache.put(playerUUID, updated);
            }

            // Remove old claim data, carry the creation date over to the new claim ID
            db.getProvider().removeClaimData(oldClaimId);
            db.getProvider().saveCreationDate(newClaimId,
                    oldData != null ? oldData.getCreationDate() : System.currentTimeMillis());
        }

        updateHologram(playerUUID, newClaim);
        return newClaim;
    }

    /** Refreshes the owner's hologram after the claim changed. */
    private void updateHologram(@NotNull UUID ownerUUID, @NotNull Claim claim) {
        ClaimCore plugin = ClaimCore.getInstance();
        if (plugin != null && plugin.getHologramManager() != null) {
            plugin.getHologramManager().updateHologram(ownerUUID, claim);
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Claim Membership (Add / Remove)
    // ════════════════════════════════════════════════════════════════

    /**
     * Adds a player to the specified owner's claim with build permission.
     *
     * <p>This gives the member full block-modification rights within the
     * claim.
     *
     * @param ownerUUID  the claim owner
     * @param memberUUID the player to add
     * @return {@code true} if the member was added
     */
    public boolean addMember(@NotNull UUID ownerUUID, @NotNull UUID memberUUID) {
        Claim claim = getClaimByPlayer(ownerUUID);
        if (claim == null) return false;

        HashMap<String, ClaimPermission> permMap = GpReflection.getPermissionMap(claim);
        // This writes directly into the claim's live map. An existing permission for this member
        // is replaced with Build.
        permMap.put(memberUUID.toString(), ClaimPermission.Build);
        GriefPrevention.instance.dataStore.saveClaim(claim);
        updateHologram(ownerUUID, claim);
        return true;
    }

    /**
     * Removes a member from the specified owner's claim.
     * Also removes from the managers list to prevent orphan entries.
     *
     * @param ownerUUID  the claim owner
     * @param memberUUID the player to remove
     * @return {@code true} if the member was removed
     */
    public boolean removeMember(@NotNull UUID ownerUUID, @NotNull UUID memberUUID) {
        Claim claim = getClaimByPlayer(ownerUUID);
        if (claim == null) return false;

        String uuidStr = memberUUID.toString();

        HashMap<String, ClaimPermission> permMap = GpReflection.getPermissionMap(claim);
        permMap.remove(uuidStr);

        // Also remove from managers list if present
        List<String> managers = GpReflection.getManagers(claim);
        // List.remove(Object) removes only the first matching entry.
        managers.remove(uuidStr);
        GriefPrevention.instance.dataStore.saveClaim(claim);
        updateHologram(ownerUUID, claim);

        // Returns true whenever the claim exists, even if the member was in neither collection.
        return true;
    }

    /**
     * Returns a list of all members (UUIDs) in the specified claim, excluding
     * the owner.
     *
     * @param claim the claim to inspect
     * @return unmodifiable list of member UUIDs
     */
    @NotNull
    public List<UUID> getMembers(@NotNull Claim claim) {
        List<UUID> members = new ArrayList<>();

        // Get permission map
        HashMap<String, ClaimPermission> permMap = GpReflection.getPermissionMap(claim);
        for (String uuidStr : permMap.keySet()) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // Exclude the owner
                if (!uuid.equals(claim.ownerID)) {
                    members.add(uuid);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a valid UUID
            }
        }

        // Add managers that aren't already in the permission map
        List<String> managers = GpReflection.getManagers(claim);
        for (String uuidStr : managers) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // Players who are both in the permission map and managers are listed once. The
                // order is map keys first, then managers.
                if (!uuid.equals(claim.ownerID) && !members.contains(uuid)) {
                    members.add(uuid);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a valid UUID
            }
        }

        return Collections.unmodifiableList(members);
    }

    // ════════════════════════════════════════════════════════════════
    // Overlap helpers
    // ════════════════════════════════════════════════════════════════

    /**
     * Checks if any existing GriefPrevention claim overlaps the given area.
     * Samples corners and edge midpoints, then compares the area with every claim's bounds, so a
     * claim lying wholly inside it, or crossing it between the samples, is found too.
     *
     * @param dataStore the GriefPrevention DataStore
     * @param world     the world
     * @param minX      min block X (inclusive)
     * @param maxX      max block X (inclusive)
     * @param minZ      min block Z (inclusive)
     * @param maxZ      max block Z (inclusive)
     * @param y         representative Y level
     * @param ignore    a claim to ignore (for resize – the claim being replaced)
     * @return {@code true} if an overlapping claim was found
     */
    private boolean checkOverlap(@NotNull DataStore dataStore,
                                  @NotNull World world,
                                  int minX, int maxX, int minZ, int maxZ, int y,
                                  @Nullable Claim ignore) {
        // Integer midpoints round toward zero; for example, minX 0 and maxX 9 give cx 4.
        int cx = (minX + maxX) / 2;
        int cz = (minZ + maxZ) / 2;

        Location[] samplePoints = {
            new Location(world, minX, y, minZ), // NW
            new Location(world, minX, y, maxZ), // SW
            new Location(world, maxX, y, minZ), // NE
            new Location(world, maxX, y, maxZ), // SE
            new Location(world, minX, y, cz),   // W edge mid
            new Location(world, maxX, y, cz),   // E edge mid
            new Location(world, cx, y, minZ),   // N edge mid
            new Location(world, cx, y, maxZ),   // S edge mid
        };

        for (Location loc : samplePoints) {
            // The first flag tells GriefPrevention to ignore height, so one y level stands for the
            // whole column.
            Claim existing = dataStore.getClaimAt(loc, true, false, null);
            if (existing != null && existing != ignore) {
                return true;
            }
        }
        for (Claim existing : dataStore.getClaims()) {
            Location lesser = GpReflection.getLesserCorner(existing);
            Location greater = GpReflection.getGreaterCorner(existing);
            if (existing != ignore && world.equals(lesser.getWorld())
                    && lesser.getBlockX() <= maxX && greater.getBlockX() >= minX
                    && lesser.getBlockZ() <= maxZ && greater.getBlockZ() >= minZ) {
                return true;
            }
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════════
    // Cache access
    // ════════════════════════════════════════════════════════════════

    /**
     * Returns the internal UUID-keyed cache map.
     *
     * @return the live, thread-safe cache
     */
    @NotNull
    public ConcurrentHashMap<UUID, ClaimCoreData> getCache() {
        return cache;
    }

    /**
     * Evicts a player's cached entry (e.g. after claim deletion).
     *
     * @param playerUUID the player whose data should be removed
     */
    public void evictFromCache(@NotNull UUID playerUUID) {
        ClaimCoreData removed = cache.remove(playerUUID);
        if (removed != null) {
            npcToPlayer.remove(removed.getNpcUUID());
        }
    }

    /**
     * Manually inserts or replaces a player's cached data entry.
     *
     * @param playerUUID the player whose data should be cached
     * @param data       the data to store
     */
    public void putInCache(@NotNull UUID playerUUID, @NotNull ClaimCoreData data) {
        cache.put(playerUUID, data);
        npcToPlayer.put(data.getNpcUUID(), playerUUID);
    }
}
