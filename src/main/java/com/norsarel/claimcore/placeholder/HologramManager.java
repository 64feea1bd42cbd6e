/*
 * Creates, updates and removes one floating text hologram per claim owner through FancyHolograms
 * or DecentHolograms, both reached only by reflection. The constructor picks the provider from
 * config and installed plugins and resolves the needed methods once; if either step fails, enabled
 * stays false and every create, update and remove method returns immediately. Each hologram is
 * named from the owner's UUID and tracked in hologramNames, which the update and remove methods
 * read, so only holograms made through createHologram are refreshed or deleted. Hologram text
 * comes from configured format lines filled with claim size, member count and remaining claim
 * blocks.
 */
package com.norsarel.claimcore.placeholder;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.util.TextUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public final class HologramManager {

    private final ClaimCore plugin;
    private final ClaimCoreManager claimManager;

    private static final String HOLOGRAM_NAME_PREFIX = "claimcore_";

    /**
     * Maps owner UUID to hologram name; this is the only record of what the manager has spawned,
     * so once an entry is gone, updates can no longer reach that hologram.
     */
    private final ConcurrentHashMap<UUID, String> hologramNames = new ConcurrentHashMap<>();

    /**
     * Null when disabled or no provider matched; otherwise "fancyholograms" or "decentholograms",
     * the value every provider branch compares against.
     */
    private String activeProvider;
    private boolean enabled;

    /**
     * Resolved in initFancyHolograms; fhSpawnMethod and fhForceSpawnMethod may stay null because
     * they are optional, and callers check them before invoking.
     */
    private Class<?> fhHologramClass;
    private Method fhCreateMethod;
    private Method fhGetTextMethod;
    private Method fhSetTextMethod;
    private Method fhDeleteMethod;
    private Method fhSpawnMethod;
    private Method fhForceSpawnMethod;
    private Object fhApiInstance;

    /**
     * Static DHAPI methods, invoked with a null receiver.
     */
    private Class<?> dhApiClass;
    private Method dhCreateMethod;
    private Method dhSetLinesMethod;
    private Method dhRemoveMethod;

    public HologramManager(ClaimCore plugin) {
        this.plugin = plugin;
        this.claimManager = ClaimCoreManager.getInstance();

        if (!plugin.getConfigManager().isHologramsEnabled()) {
            this.enabled = false;
            this.activeProvider = null;
            plugin.getLogger().info("Holograms are disabled in config.");
            return;
        }

        String configured = plugin.getConfigManager().getHologramProvider();

        activeProvider = resolveProvider(configured);

        if (activeProvider == null) {
            this.enabled = false;
            plugin.getLogger().warning(
                    "No hologram plugin found! Install FancyHolograms or DecentHolograms, " +
                            "or set holograms.enabled to false.");
            return;
        }

        if ("fancyholograms".equals(activeProvider)) {
            this.enabled = initFancyHolograms();
        } else {
            this.enabled = initDecentHolograms();
        }

        if (enabled) {
            plugin.getLogger().info("Hologram integration enabled (provider: " + activeProvider + ").");
        } else {
            plugin.getLogger().warning("Failed to initialize hologram provider: " + activeProvider
                    + ". Hologram features will be disabled.");
        }
    }

    /**
     * An explicit choice never falls back: configuring "decentholograms" with only FancyHolograms
     * installed yields null. Any other configured value prefers FancyHolograms, then
     * DecentHolograms.
     */
    private String resolveProvider(String configured) {
        boolean hasFancy = Bukkit.getPluginManager().getPlugin("FancyHolograms") != null;
        boolean hasDecent = Bukkit.getPluginManager().getPlugin("DecentHolograms") != null;

        return switch (configured) {
            case "fancyholograms" -> hasFancy ? "fancyholograms" : null;
            case "decentholograms" -> hasDecent ? "decentholograms" : null;
            default -> hasFancy ? "fancyholograms" : hasDecent ? "decentholograms" : null;
        };
    }


    private boolean initFancyHolograms() {
        try {

            // A missing required class or method throws here or below, and the outer catch turns
            // that into false so the manager stays disabled.
            Class<?> fhPluginClass = Class.forName("de.oliver.fancyholograms.FancyHolograms");

            Method fhGetInstance = fhPluginClass.getMethod("get");
            Object fhPlugin = fhGetInstance.invoke(null);

            // Method names differ between FancyHolograms versions; take the first one present
            Method getApiMethod = null;
            for (String name : new String[]{"getFancyHologramsApi", "getAPI"}) {
                try {
                    getApiMethod = fhPluginClass.getMethod(name);
                    break;
                } catch (NoSuchMethodException ignored) {}
            }
            if (getApiMethod == null) {
                plugin.getLogger().warning("FancyHolograms plugin found but API getter method not found.");
                return false;
            }

            fhApiInstance = getApiMethod.invoke(fhPlugin);

            fhHologramClass = Class.forName("de.oliver.fancyholograms.api.hologram.Hologram");

            fhCreateMethod = fhApiInstance.getClass().getMethod("create", String.class);

            fhGetTextMethod = fhHologramClass.getMethod("getTexts");

            // Tries setText first, then setLines; without either the provider is unusable, since
            // hologram text could never be set.
            try {
                fhSetTextMethod = fhHologramClass.getMethod("setText", List.class);
            } catch (NoSuchMethodException e) {
                try {
                    fhSetTextMethod = fhHologramClass.getMethod("setLines", List.class);
                } catch (NoSuchMethodException e2) {
                    plugin.getLogger().warning("FancyHolograms: could not find setText() or setLines() method.");
                    return false;
                }
            }

            fhDeleteMethod = fhHologramClass.getMethod("delete");

            // If neither spawn nor setLocation exists, fhSpawnMethod stays null and created
            // holograms are not positioned by this class.
            for (String name : new String[]{"spawn", "setLocation"}) {
                try {
                    fhSpawnMethod = fhHologramClass.getMethod(name, Location.class);
                    break;
                } catch (NoSuchMethodException ignored) {}
            }

            // Optional
            try {
                fhForceSpawnMethod = fhHologramClass.getMethod("forceSpawn");
            } catch (NoSuchMethodException ignored) {
            }

            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize FancyHolograms reflection", e);
            return false;
        }
    }


    private boolean initDecentHolograms() {
        try {

            // All three DHAPI methods are required; if any one is missing, initialization fails.
            dhApiClass = Class.forName("eu.decentsoftware.holograms.api.DHAPI");

            dhCreateMethod = dhApiClass.getMethod("createHologram",
                    String.class, Location.class, List.class);

            dhSetLinesMethod = dhApiClass.getMethod("setHologramLines",
                    String.class, List.class);

            dhRemoveMethod = dhApiClass.getMethod("removeHologram",
                    String.class);

            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize DecentHolograms reflection", e);
            return false;
        }
    }


    public boolean isEnabled() {
        return enabled;
    }

    public String getActiveProvider() {
        return activeProvider;
    }

    public void createHologram(UUID playerUUID, Location coreLocation, Claim claim) {
        if (!isEnabled()) return;

        // Removing first means a repeat call for the same player replaces the old hologram instead
        // of leaving a second one under the same name.
        removeHologram(playerUUID);

        String hologramName = buildHologramName(playerUUID);
        List<String> lines = buildHologramLines(playerUUID, claim);
        double offset = plugin.getConfigManager().getHologramVerticalOffset();

        // clone keeps the caller's location unchanged because add mutates; with an offset of 2.5,
        // a core at y=64 gets its hologram at y=66.5.
        Location hologramLoc = coreLocation.clone().add(0, offset, 0);

        if ("fancyholograms".equals(activeProvider)) {
            createFancyHologram(hologramName, hologramLoc, lines);
        } else {
            createDecentHologram(hologramName, hologramLoc, lines);
        }

        // Recorded even if the provider call failed and was only logged, so a later removeHologram
        // still attempts deletion.
        hologramNames.put(playerUUID, hologramName);
    }

    public void updateHologram(UUID playerUUID, Claim claim) {
        if (!isEnabled()) return;

        String hologramName = hologramNames.get(playerUUID);
        // Players without a tracked hologram are skipped; updating never creates one.
        if (hologramName == null) return;

        List<String> lines = buildHologramLines(playerUUID, claim);

        if ("fancyholograms".equals(activeProvider)) {
            updateFancyHologram(hologramName, lines);
        } else {
            updateDecentHologram(hologramName, lines);
        }
    }

    public void removeHologram(UUID playerUUID) {
        if (!isEnabled()) return;

        // Removed from the map before the provider call, so the entry is gone even if deletion
        // fails.
        String hologramName = hologramNames.remove(playerUUID);
        if (hologramName == null) return;

        if ("fancyholograms".equals(activeProvider)) {
            removeFancyHologram(hologramName);
        } else {
            removeDecentHologram(hologramName);
        }
    }

    public void updateAllHolograms() {
        if (!isEnabled()) return;

        // Iterates a snapshot because removeHologram deletes entries from the map during the loop.
        List<Map.Entry<UUID, String>> entries = new ArrayList<>(hologramNames.entrySet());

        for (Map.Entry<UUID, String> entry : entries) {
            UUID ownerUUID = entry.getKey();

            Claim claim = claimManager.getClaimByPlayer(ownerUUID);
            // An owner whose claim no longer exists loses the hologram instead of showing stale
            // data.
            if (claim == null) {
                removeHologram(ownerUUID);
                continue;
            }

            updateHologram(ownerUUID, claim);
        }
    }

    public void removeAllHolograms() {
        if (!isEnabled()) return;

        List<UUID> keys = new ArrayList<>(hologramNames.keySet());
        for (UUID uuid : keys) {
            removeHologram(uuid);
        }
        hologramNames.clear();
    }

    private void createFancyHologram(String name, Location location, List<String> lines) {
        try {

            // The API creates the hologram by name, and location and text are applied afterwards,
            // each in its own try, so a failure there is logged at FINE and the remaining steps
            // still run.
            Object hologram = fhCreateMethod.invoke(fhApiInstance, name);

            if (fhSpawnMethod != null) {
                try {
                    fhSpawnMethod.invoke(hologram, location);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.FINE, "FancyHolograms: spawn/setLocation failed for '" + name + "'", e);
                }
            }

            if (fhSetTextMethod != null) {
                try {
                    fhSetTextMethod.invoke(hologram, lines);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.FINE, "FancyHolograms: setText failed for '" + name + "'", e);
                }
            }

            if (fhForceSpawnMethod != null) {
                try {
                    fhForceSpawnMethod.invoke(hologram);
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to create FancyHologram '" + name + "'", e);
        }
    }


    private void updateFancyHologram(String name, List<String> lines) {
        try {

            try {
                Method getMethod = null;
                // The getter is looked up on each call, trying the names in order and keeping the
                // first one that exists.
                for (String methodName : new String[]{"getHologram", "getByName", "get"}) {
                    try {
                        getMethod = fhApiInstance.getClass().getMethod(methodName, String.class);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                if (getMethod != null) {
                    Object hologram = getMethod.invoke(fhApiInstance, name);
                    if (hologram != null && fhSetTextMethod != null) {
                        fhSetTextMethod.invoke(hologram, lines);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }

            // Reached when no getter exists, the hologram is not found, no text setter is known or
            // a call threw; the text stays as it was and only a FINE message is logged.
            plugin.getLogger().fine("FancyHolograms: could not get hologram '" + name + "' for update, " +
                    "will be recreated on next refresh.");

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update FancyHologram '" + name + "'", e);
        }
    }

    private void removeFancyHologram(String name) {
        try {

            // First strategy: fetch the hologram object by name and call its own delete method.
            try {
                Method getMethod = null;
                for (String methodName : new String[]{"getHologram", "getByName", "get"}) {
                    try {
                        getMethod = fhApiInstance.getClass().getMethod(methodName, String.class);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                if (getMethod != null) {
                    Object hologram = getMethod.invoke(fhApiInstance, name);
                    if (hologram != null && fhDeleteMethod != null) {
                        fhDeleteMethod.invoke(hologram);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }

            // Fallback: remove by name through the API
            try {
                // Reached only when the first strategy found nothing or threw; errors here are
                // swallowed, so a failed removal leaves no log entry.
                Method deleteMethod = null;
                for (String methodName : new String[]{"remove", "delete"}) {
                    try {
                        deleteMethod = fhApiInstance.getClass().getMethod(methodName, String.class);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (deleteMethod != null) {
                    deleteMethod.invoke(fhApiInstance, name);
                }
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to remove FancyHologram '" + name + "'", e);
        }
    }


    private void createDecentHologram(String name, Location location, List<String> lines) {
        try {
            dhCreateMethod.invoke(null, name, location, lines);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to create DecentHologram '" + name + "'", e);
        }
    }

    private void updateDecentHologram(String name, List<String> lines) {
        try {
            dhSetLinesMethod.invoke(null, name, lines);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update DecentHologram '" + name + "'", e);
        }
    }

    private void removeDecentHologram(String name) {
        try {
            dhRemoveMethod.invoke(null, name);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to remove DecentHologram '" + name + "'", e);
        }
    }


    /**
     * Dashes are stripped, so UUID 123e4567-e89b-12d3-a456-426614174000 becomes
     * claimcore_123e4567e89b12d3a456426614174000, and the same player always maps to the same
     * name.
     */
    private String buildHologramName(UUID playerUUID) {
        return HOLOGRAM_NAME_PREFIX + playerUUID.toString().replace("-", "");
    }

    /**
     * Builds one output line per configured format line, passing the {player}, {width}, {height},
     * {members} and {blocks} token/value pairs to TextUtil and then colorizing; the values are
     * computed once before the loop.
     */
    private List<String> buildHologramLines(UUID playerUUID, Claim claim) {
        List<String> format = plugin.getConfigManager().getHologramFormat();
        List<String> lines = new ArrayList<>(format.size());

        OfflinePlayer owner = Bukkit.getOfflinePlayer(playerUUID);
        // Owners the server has no name for show as "Unknown".
        String ownerName = owner.getName() != null ? owner.getName() : "Unknown";

        int width = claim.getWidth();
        int height = claim.getHeight();
        int members = claimManager.getMembers(claim).size();
        int blocks = getRemainingClaimBlocks(playerUUID);

        for (String line : format) {
            String processed = TextUtil.replacePlaceholders(line,
                    "{player}", ownerName,
                    "{width}", String.valueOf(width),
                    "{height}", String.valueOf(height),
                    "{members}", String.valueOf(members),
                    "{blocks}", String.valueOf(blocks)
            );
            lines.add(TextUtil.colorize(processed));
        }

        return lines;
    }

    /**
     * Errors are logged and reported as 0, so {blocks} shows 0 rather than aborting the hologram
     * build.
     */
    private int getRemainingClaimBlocks(UUID playerUUID) {
        try {
            PlayerData data =
                    GriefPrevention.instance
                            .dataStore.getPlayerData(playerUUID);
            return data.getRemainingClaimBlocks();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Failed to retrieve claim blocks for " + playerUUID, e);
            return 0;
        }
    }
}
