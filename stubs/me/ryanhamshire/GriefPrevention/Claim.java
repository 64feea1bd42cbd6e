// Stand-in for GriefPrevention's Claim: a rectangle of columns with an owner and trusted players.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public class Claim {
    Long id;
    Location lesserBoundaryCorner;
    Location greaterBoundaryCorner;
    public UUID ownerID;
    HashMap<String, ClaimPermission> playerIDToClaimPermissionMap = new HashMap<>();
    ArrayList<String> managers = new ArrayList<>();

    private Claim(Location lesserBoundaryCorner, Location greaterBoundaryCorner, UUID ownerID,
                  List<String> builderIDs, List<String> containerIDs, List<String> accessorIDs,
                  List<String> managerIDs, boolean inheritNothing, Long id) {
        this.lesserBoundaryCorner = lesserBoundaryCorner;
        this.greaterBoundaryCorner = greaterBoundaryCorner;
        this.ownerID = ownerID;
        this.id = id;
        builderIDs.forEach(p -> playerIDToClaimPermissionMap.put(p, ClaimPermission.Build));
        containerIDs.forEach(p -> playerIDToClaimPermissionMap.put(p, ClaimPermission.Inventory));
        accessorIDs.forEach(p -> playerIDToClaimPermissionMap.put(p, ClaimPermission.Access));
        managers.addAll(managerIDs);
    }

    /** Used by the data store when loading saved claims. */
    static Claim restore(Location lesser, Location greater, UUID owner, Long id) {
        return new Claim(lesser, greater, owner, List.of(), List.of(), List.of(), List.of(), false, id);
    }

    public Long getID() { return id; }
    public int getWidth() { return greaterBoundaryCorner.getBlockX() - lesserBoundaryCorner.getBlockX() + 1; }
    public int getHeight() { return greaterBoundaryCorner.getBlockZ() - lesserBoundaryCorner.getBlockZ() + 1; }
    public int getArea() { return getWidth() * getHeight(); }

    public boolean contains(Location location, boolean ignoreHeight) {
        return location.getWorld() == lesserBoundaryCorner.getWorld()
                && location.getBlockX() >= lesserBoundaryCorner.getBlockX() && location.getBlockX() <= greaterBoundaryCorner.getBlockX()
                && location.getBlockZ() >= lesserBoundaryCorner.getBlockZ() && location.getBlockZ() <= greaterBoundaryCorner.getBlockZ()
                && (ignoreHeight || location.getBlockY() >= lesserBoundaryCorner.getBlockY()
                        && location.getBlockY() <= greaterBoundaryCorner.getBlockY());
    }

    /** The owner, builders and managers may build. */
    public boolean allowsBuild(UUID player) {
        String key = player.toString();
        // A "public" entry in the permission map does not let everyone build here, unlike
        // GriefPrevention, where public trust grants the permission to all players.
        return player.equals(ownerID) || managers.contains(key)
                || playerIDToClaimPermissionMap.get(key) == ClaimPermission.Build;
    }
}
