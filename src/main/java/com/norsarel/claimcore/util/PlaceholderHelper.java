package com.norsarel.claimcore.util;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Helper for optional PlaceholderAPI support. Use apply() for all text that may contain
 * %papi_placeholder%; after internal placeholders are replaced, PAPI placeholders are
 * processed when the plugin is present.
 */
public final class PlaceholderHelper {

    private static final boolean PAPI_AVAILABLE;

    static {
        boolean available = false;
        try {
            // Probed by name so the flag is false, not an error, when PlaceholderAPI is absent;
            // its methods are only called when the flag is true.
            Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            available = true;
        } catch (ClassNotFoundException ignored) {
        }
        PAPI_AVAILABLE = available;
    }

    private PlaceholderHelper() {
    }

    public static boolean isAvailable() {
        return PAPI_AVAILABLE;
    }

    /**
     * Apply internal placeholders then PlaceholderAPI placeholders (if available).
     * Use for any config string that may contain %papi_placeholder%.
     */
    public static String apply(String text, Player player, String... replacements) {
        // Null text yields an empty string, never null.
        if (text == null) return "";
        // Internal placeholders go first, so values substituted here are also seen by
        // PlaceholderAPI.
        text = TextUtil.replacePlaceholders(text, replacements);
        if (PAPI_AVAILABLE && player != null) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }
        return text;
    }

    /**
     * Apply internal placeholders then PlaceholderAPI with an OfflinePlayer context.
     */
    public static String applyOffline(String text, OfflinePlayer player, String... replacements) {
        if (text == null) return "";
        text = TextUtil.replacePlaceholders(text, replacements);
        if (PAPI_AVAILABLE && player != null) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }
        return text;
    }
}
