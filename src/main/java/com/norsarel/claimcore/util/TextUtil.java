package com.norsarel.claimcore.util;

import org.bukkit.ChatColor;

/**
 * Text helpers shared by messages, menus, holograms and the raid display.
 * Translates '&' colour codes, fills placeholders and formats durations.
 */
public final class TextUtil {

    private TextUtil() {}

    /**
     * Translates '&' colour codes into section-sign codes.
     *
     * @param text The text to colour
     * @return The coloured text, or an empty string for null
     */
    public static String colorize(String text) {
        // Null becomes an empty string, so a missing config value never reaches Bukkit as null.
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Replaces placeholders in a text.
     *
     * @param text  The text holding the placeholders
     * @param pairs Pairs of placeholder and value (e.g., "{player}", "Steve")
     * @return The text with every placeholder replaced
     */
    public static String replacePlaceholders(String text, String... pairs) {
        // Null text is returned as is, and no pairs leave the text untouched.
        if (text == null || pairs == null) return text;
        // Pairs are applied in order, so a value containing a later placeholder is filled too. An
        // odd last element has no value and is ignored; a null value counts as empty.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String placeholder = pairs[i];
            if (placeholder == null || placeholder.isEmpty()) continue;
            String value = pairs[i + 1] != null ? pairs[i + 1] : "";
            text = text.replace(placeholder, value);
        }
        return text;
    }

    /**
     * Formats a number of seconds in words, for broadcasts and status lines.
     *
     * @param seconds The duration in seconds
     * @return The duration, e.g. "1h 30m", "1m 30s" or "45s"
     */
    public static String formatDuration(long seconds) {
        // Negative durations show as 0s. Parts that are zero are left out: 3600 gives "1h",
        // 3661 gives "1h 1m 1s".
        long total = Math.max(0, seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (secs > 0 || sb.length() == 0) sb.append(secs).append('s');
        return sb.toString().trim();
    }

    /**
     * Formats a number of seconds as a clock, for the boss bar and action bar.
     *
     * @param seconds The duration in seconds
     * @return The duration, e.g. "01:02:05", or "02:05" under an hour
     */
    public static String formatTimer(long seconds) {
        // Hours are shown only from one hour up; negative durations show as 00:00.
        long total = Math.max(0, seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }
}
