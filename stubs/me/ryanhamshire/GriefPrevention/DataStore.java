// Stand-in for GriefPrevention's DataStore: every claim, by position and by owner, kept in
// claims.yml, which is written again whenever a claim is added, saved or deleted. Administrative
// claims have no owner.
package me.ryanhamshire.GriefPrevention;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataStore {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    private long nextClaimID = 1;
    private File file;

    synchronized void addClaim(Claim claim, boolean writeToStorage) {
        if (claim.id == null) claim.id = nextClaimID++;
        claims.add(claim);
        if (claim.ownerID != null) getPlayerData(claim.ownerID).getClaims().add(claim);
        if (writeToStorage) saveClaim(claim);
    }

    public synchronized void deleteClaim(Claim claim) {
        claims.remove(claim);
        if (claim.ownerID != null) getPlayerData(claim.ownerID).getClaims().remove(claim);
        saveClaim(claim);
    }

    /** Writes the claims file again, with the claim's current bounds and trust. */
    public synchronized void saveClaim(Claim claim) {
        try {
            save();
        } catch (IOException e) {
            Bukkit.getLogger().severe("Could not save claims: " + e);
        }
    }

    public Collection<Claim> getClaims() {
        return Collections.unmodifiableList(claims);
    }

    public Claim getClaimAt(Location location, boolean ignoreHeight, boolean ignoreSubclaims, Claim cachedClaim) {
        if (cachedClaim != null && cachedClaim.contains(location, ignoreHeight)) return cachedClaim;
        // `ignoreSubclaims` is ignored and claims are scanned in insertion order, first match
        // wins. Unlike GriefPrevention, this stub has no subdivisions to prefer.
        return claims.stream().filter(c -> c.contains(location, ignoreHeight)).findFirst().orElse(null);
    }

    public PlayerData getPlayerData(UUID player) {
        // A player seen for the first time gets a new `PlayerData`, and nothing is read from disk,
        // whereas GriefPrevention loads saved player data. The entry stays, so later calls return
        // the same object and its claims list.
        return players.computeIfAbsent(player, p -> new PlayerData());
    }

    private void save() throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        for (Claim claim : claims) {
            String key = String.valueOf(claim.id);
            Location lesser = claim.lesserBoundaryCorner;
            Location greater = claim.greaterBoundaryCorner;
            if (claim.ownerID != null) yml.set(key + ".owner", claim.ownerID.toString());
            yml.set(key + ".world", lesser.getWorld().getName());
            yml.set(key + ".lesser", List.of(lesser.getBlockX(), lesser.getBlockY(), lesser.getBlockZ()));
            yml.set(key + ".greater", List.of(greater.getBlockX(), greater.getBlockY(), greater.getBlockZ()));
            claim.playerIDToClaimPermissionMap.forEach((p, perm) -> yml.set(key + ".permissions." + p, perm.name()));
            yml.set(key + ".managers", claim.managers);
        }
        yml.set("next-claim-id", nextClaimID);
        yml.save(file);
    }

    void load(File file) {
        this.file = file;
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        nextClaimID = yml.getInt("next-claim-id", 1);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection s = yml.getConfigurationSection(key);
            if (s == null) continue;
            World world = Bukkit.getWorld(s.getString("world"));
            String owner = s.getString("owner");
            Claim claim = Claim.restore(corner(world, s.getStringList("lesser")), corner(world, s.getStringList("greater")),
                    owner == null ? null : UUID.fromString(owner), Long.parseLong(key));
            ConfigurationSection perms = s.getConfigurationSection("permissions");
            if (perms != null) {
                for (String p : perms.getKeys(false)) {
                    claim.playerIDToClaimPermissionMap.put(p, ClaimPermission.valueOf(perms.getString(p)));
                }
            }
            claim.managers.addAll(s.getStringList("managers"));
            addClaim(claim, false);
        }
    }

    private static Location corner(World world, List<String> xyz) {
        return new Location(world, Integer.parseInt(xyz.get(0)), Integer.parseInt(xyz.get(1)), Integer.parseInt(xyz.get(2)));
    }
}
