package com.norsarel.claimcore.claim;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Raw, immutable data carrier for ClaimCore persistence.
 * 
 * <p>This represents the database row representation of a ClaimCore.
 * It bridges the gap between the database and the GriefPrevention
 * claim system.</p>
 * 
 * <p>Immutable by design to prevent accidental mutations of cached data.</p>
 */
public final class ClaimCoreData {
    
    private final UUID npcUUID;
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;
    private final long claimId;
    private final long creationDate;
    
    /**
     * Creates a new immutable ClaimCoreData instance.
     * 
     * @param npcUUID UUID of the associated Citizens NPC
     * @param worldName Name of the world where the Core is located
     * @param x Block X coordinate
     * @param y Block Y coordinate
     * @param z Block Z coordinate
     * @param claimId GriefPrevention claim ID
     * @param creationDate Creation date
     */
    public ClaimCoreData(@NotNull UUID npcUUID, @NotNull String worldName, int x, int y, int z, 
                          long claimId, long creationDate) {
        this.npcUUID = Objects.requireNonNull(npcUUID, "npcUUID");
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.x = x;
        this.y = y;
        this.z = z;
        this.claimId = claimId;
        this.creationDate = creationDate;
    }
    
    /**
     * Converts a raw database map back to a ClaimCoreData instance.
     * 
     * @param map Map from database (keys: npc_uuid, world, x, y, z, claim_id)
     * @return ClaimCoreData instance, or null if map is empty/invalid
     */
    @Nullable
    public static ClaimCoreData fromMap(@NotNull Map<String, Object> map) {
        // Null is handled despite @NotNull; a null map and an empty map both return null.
        if (map == null || map.isEmpty()) return null;
        
        // A missing key, wrong value type or malformed UUID lands in the catch and yields null
        // instead of an exception. A missing "world" fails through the constructor's
        // requireNonNull and is caught the same way.
        try {
            String npcStr = (String) map.get("npc_uuid");
            if (npcStr == null || npcStr.isEmpty()) return null;
            
            UUID npcUUID = UUID.fromString(npcStr);
            String world = (String) map.get("world");
            // Values are read as Number, so Integer, Long or other numeric column types all work.
            // intValue truncates anything outside the int range.
            int x = ((Number) map.get("x")).intValue();
            int y = ((Number) map.get("y")).intValue();
            int z = ((Number) map.get("z")).intValue();
            long claimId = ((Number) map.get("claim_id")).longValue();
            
            // The map carries no creation date, so loaded records always hold 0 until
            // withCreationDate replaces it.
            return new ClaimCoreData(npcUUID, world, x, y, z, claimId, 0L);
        } catch (NullPointerException | ClassCastException | IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Converts this data to a Bukkit Location (without the yaw/pitch, 
     * using zero for those).
     * 
     * @param world The world reference to use
     * @return A new Location instance
     */
    @NotNull
    public Location toLocation(@NotNull World world) {
        Objects.requireNonNull(world, "world");
        // Yaw and pitch are 0. The given world is not checked against worldName.
        return new Location(world, x, y, z);
    }
    
    // ──────────────────────────────
    // Getters
    // ──────────────────────────────
    
    @NotNull
    public UUID getNpcUUID() { return npcUUID; }
    
    @NotNull
    public String getWorldName() { return worldName; }
    
    public int getX() { return x; }
    
    public int getY() { return y; }
    
    public int getZ() { return z; }
    
    public long getClaimId() { return claimId; }
    
    public long getCreationDate() { return creationDate; }
    
    // ──────────────────────────────
    // Fluent withers (for creating modified copies)
    // ──────────────────────────────
    
    /**
     * Creates a copy with a new creation date.
     */
    @NotNull
    public ClaimCoreData withCreationDate(long creationDate) {
        return new ClaimCoreData(npcUUID, worldName, x, y, z, claimId, creationDate);
    }
    
    /**
     * Creates a copy with a new claim ID.
     */
    @NotNull
    public ClaimCoreData withClaimId(long newClaimId) {
        return new ClaimCoreData(npcUUID, worldName, x, y, z, newClaimId, creationDate);
    }
    
    // ──────────────────────────────
    // Equality / hashCode / toString
    // ──────────────────────────────
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClaimCoreData that = (ClaimCoreData) o;
        // creationDate takes part in equality, so a loaded record (date 0) never equals the same
        // core built with a real date, even though toString omits the date.
        return claimId == that.claimId && x == that.x && y == that.y && z == that.z
                && creationDate == that.creationDate
                && Objects.equals(npcUUID, that.npcUUID)
                && Objects.equals(worldName, that.worldName);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(npcUUID, worldName, x, y, z, claimId, creationDate);
    }
    
    @Override
    public String toString() {
        return "ClaimCoreData{npc=" + npcUUID + ", world='" + worldName
                + "', x=" + x + ", y=" + y + ", z=" + z + ", claimId=" + claimId + "}";
    }
}
