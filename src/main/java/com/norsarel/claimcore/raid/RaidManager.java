package com.norsarel.claimcore.raid;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.config.MessagesConfig;
import com.norsarel.claimcore.util.FoliaHelper;
import com.norsarel.claimcore.util.TextUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the temporary raid event lifecycle:
 * starting, timer ticking, player tracking, and time queries.
 * <p>
 * During a raid, players can break blocks and open containers
 * in claimed areas regardless of GriefPrevention's normal protection.
 */
public class RaidManager {

    private final ClaimCore plugin;
    private final ConfigManager configManager;
    private final MessagesConfig messagesConfig;

    /**
     * Both flags are volatile because they are read from scheduled tasks (the timer and
     * addPlayer's entity task). They are set together in startRaid and cleared together in
     * endRaid.
     */
    private volatile boolean raidActive = false;
    /**
     * raidEndTime is in epoch milliseconds. raidDurationSeconds is kept only as the denominator
     * for the boss bar progress.
     */
    private long raidEndTime;
    private long raidDurationSeconds;
    private BukkitTask timerTask;
    private BossBar bossBar;
    private volatile boolean taskRunning = false;

    private static final LegacyComponentSerializer LEGACY_SERIALIZER =
            LegacyComponentSerializer.legacySection();

    // Duration parsing pattern: matches numbers followed by h, m, s
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)([hHmMsS])");

    /**
     * Constructs a RaidManager with the required dependencies.
     */
    public RaidManager(ClaimCore plugin, ConfigManager configManager, MessagesConfig messagesConfig) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesConfig = messagesConfig;
    }

    /**
     * Starts a raid event with the given duration string.
     * If a raid is already active or raids are disabled, this is a no-op.
     *
     * @param durationString human-readable duration like "30m", "1h30m", or raw seconds "1800"
     */
    public void startRaid(String durationString) {
        // Starting again while a raid is active does nothing, so it never resets the end time or
        // creates a second boss bar and timer.
        if (raidActive) {
            return;
        }

        if (!configManager.isRaidEnabled()) {
            plugin.getLogger().warning("Raid system is disabled in config.");
            return;
        }

        long totalSeconds = parseDuration(durationString);
        // parseDuration returns 0 for blank, unparseable or unit-less garbage input, so this check
        // rejects those as well as an explicit zero.
        if (totalSeconds <= 0) {
            plugin.getLogger().warning("Invalid raid duration: " + durationString);
            return;
        }

        this.raidDurationSeconds = totalSeconds;
        // For example, 1800 seconds gives an end time of now + 1,800,000 ms.
        this.raidEndTime = System.currentTimeMillis() + (totalSeconds * 1000L);
        // The flags are set before the timer is scheduled so that the first tick is not dropped by
        // tickRaid's guard.
        this.raidActive = true;
        this.taskRunning = true;

        // Create boss bar if enabled
        if (configManager.isRaidBossbarEnabled()) {
            BarColor color = parseBarColor(configManager.getRaidBossbarColor());
            BarStyle style = parseBarStyle(configManager.getRaidBossbarStyle());
            String rawTitle = configManager.getRaidBossbarTitle();
            String title = TextUtil.colorize(rawTitle);

            // Until the first tick, the title shows the template with {time} not yet replaced.
            bossBar = Bukkit.createBossBar(title, color, style);
            bossBar.setProgress(1.0);

            // Add all currently online players
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // Only players online right now are added; players who join later are added
                // through addPlayer from the join listener.
                bossBar.addPlayer(onlinePlayer);
            }
        }

        // Broadcast start message
        if (configManager.isRaidStartBroadcastEnabled()) {
            String message = messagesConfig.getMessage("raid-started",
                    "{duration}", TextUtil.formatDuration(totalSeconds));
            // A message may hold several lines, and each line is broadcast separately.
            for (String line : message.split("\n")) {
                Bukkit.broadcastMessage(line);
            }
        }

        // Play start sound
        playSound(configManager.getRaidStartSound());

        // Start the timer task (every 1 second = 20 ticks)
        timerTask = FoliaHelper.runTaskTimer(this::tickRaid, 20L, 20L);

        plugin.getLogger().info("Raid event started. Duration: " + TextUtil.formatDuration(totalSeconds));
    }

    /**
     * Stops the active raid event.
     * If no raid is active, this is a no-op.
     */
    public void stopRaid() {
        if (!raidActive) {
            return;
        }
        endRaid();
    }

    /**
     * Checks whether a raid event is currently active.
     */
    public boolean isRaidActive() {
        return raidActive;
    }

    /**
     * Returns the remaining time in seconds, or 0 if no raid is active.
     */
    public long getRemainingTime() {
        if (!raidActive) {
            return 0;
        }
        // Integer division truncates, so 1999 ms left gives 1. Anything under one second gives 0,
        // which tickRaid treats as expired.
        long remaining = (raidEndTime - System.currentTimeMillis()) / 1000L;
        return Math.max(0, remaining);
    }

    /**
     * Returns a formatted status string describing the raid state.
     */
    public String getStatus() {
        if (raidActive) {
            long remaining = getRemainingTime();
            return messagesConfig.getMessage("raid-status-active",
                    "{time}", TextUtil.formatDuration(remaining));
        } else {
            return messagesConfig.getMessage("raid-status-inactive");
        }
    }

    /**
     * Adds a player to the raid boss bar.
     * Called when a player joins during an active raid.
     *
     * @param player the player to add to the boss bar
     */
    public void addPlayer(Player player) {
        // This is a cheap early exit. The condition is checked again inside the task because the
        // raid may end before the task runs.
        if (!raidActive || bossBar == null) {
            return;
        }
        FoliaHelper.runForEntity(player, () -> {
            if (bossBar != null && raidActive) {
                bossBar.addPlayer(player);
            }
        });
    }

    /**
     * Removes a player from the raid boss bar.
     * Called when a player quits.
     *
     * @param player the player to remove from the boss bar
     */
    public void removePlayer(Player player) {
        // There is no raidActive check here, because endRaid nulls bossBar and later quits fall
        // out at this line.
        if (bossBar == null) {
            return;
        }
        try {
            bossBar.removePlayer(player);
        } catch (Exception ignored) {
            // Player may already be removed
        }
    }

    /**
     * Parses a duration string into total seconds.
     * Supports formats like "30m", "1h30m", "2h", "45s" and raw seconds "1800".
     *
     * @param input the duration string to parse
     * @return total duration in seconds, or 0 if invalid
     */
    public static long parseDuration(String input) {
        if (input == null || input.isBlank()) {
            return 0;
        }

        // The pattern accepts upper-case units, but lowercasing here means the switch only needs
        // lower-case cases.
        input = input.trim().toLowerCase(Locale.ROOT);

        // If it's a plain number, treat it as seconds
        if (input.matches("\\d+")) {
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        long totalSeconds = 0;
        Matcher matcher = DURATION_PATTERN.matcher(input);
        boolean found = false;

        // Each number-and-unit pair is added to the total, and characters outside such pairs are
        // skipped. "1h30m" gives 3600 + 1800 = 5400, and "5m5m" gives 600.
        while (matcher.find()) {
            found = true;
            try {
                long value = Long.parseLong(matcher.group(1));
                String unit = matcher.group(2);

                switch (unit) {
                    case "h" -> totalSeconds += value * 3600;
                    case "m" -> totalSeconds += value * 60;
                    case "s" -> totalSeconds += value;
                }
            } catch (NumberFormatException ignored) {
                // Skip this segment
            }
        }

        // No segment was found, as with "abc", so the result is 0, which startRaid rejects.
        return found ? totalSeconds : 0;
    }

    /**
     * Cleans up the raid state and cancels any running tasks.
     * Called during plugin disable.
     */
    public void shutdown() {
        if (raidActive) {
            endRaid();
        }
    }

    // ── Private helpers ─────────────────────────────────────────────────

    /**
     * Called every second by the repeating task.
     * Updates the boss bar, checks for expiration.
     */
    private void tickRaid() {
        // This guard catches a tick that was already queued when endRaid cleared the flags.
        if (!taskRunning || !raidActive) {
            return;
        }

        long remaining = getRemainingTime();

        if (remaining <= 0) {
            endRaid();
            return;
        }

        // Update boss bar
        if (bossBar != null) {
            // For example, 900 seconds left of 1800 gives 0.5. The value is clamped because
            // Bukkit's setProgress rejects values outside 0.0 to 1.0.
            double progress = (double) remaining / raidDurationSeconds;
            bossBar.setProgress(Math.max(0.0, Math.min(1.0, progress)));

            String timeStr = TextUtil.formatTimer(remaining);
            // The title template is re-read from config on every tick, and {time} is filled in
            // each time.
            String titleTemplate = configManager.getRaidBossbarTitle();
            String updatedTitle = TextUtil.colorize(
                    titleTemplate.replace("{time}", timeStr));
            bossBar.setTitle(updatedTitle);
        }

        // Show action bar countdown if enabled
        if (configManager.isRaidActionbarEnabled()) {
            String format = configManager.getRaidActionbarFormat();
            String timeStr = TextUtil.formatTimer(remaining);
            String actionBarText = TextUtil.colorize(
                    format.replace("{time}", timeStr));
            // This parses section-sign colour codes into a Component for sendActionBar.
            Component component = LEGACY_SERIALIZER.deserialize(actionBarText);

            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendActionBar(component);
            }
        }
    }

    /**
     * Ends the active raid: cleans up tasks, removes boss bar,
     * broadcasts end message, and plays end sound.
     */
    private void endRaid() {
        // stopRaid, shutdown and tickRaid all route here, and this guard makes the cleanup run
        // only once.
        if (!raidActive) {
            return;
        }

        // The flags are cleared first so that any tick still pending returns at its guard.
        raidActive = false;
        taskRunning = false;

        // Cancel the timer task
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        // Remove boss bar
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }

        // Clear action bar for all players
        Component empty = Component.empty();
        // An empty action bar overwrites the last countdown text so it does not stay on screen.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendActionBar(empty);
        }

        // Broadcast end message
        if (configManager.isRaidEndBroadcastEnabled()) {
            String message = messagesConfig.getMessage("raid-ended");
            for (String line : message.split("\n")) {
                Bukkit.broadcastMessage(line);
            }
        }

        // Play end sound
        playSound(configManager.getRaidEndSound());

        plugin.getLogger().info("Raid event ended.");
    }

    /**
     * Plays a sound to all online players.
     * Skips if sounds are disabled or the sound string is null or blank;
     * logs a warning if the sound name is invalid.
     *
     * @param soundName the Bukkit sound enum name
     */
    private void playSound(String soundName) {
        if (!configManager.isRaidSoundsEnabled()) {
            return;
        }
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            // Sound names in config are case-insensitive. valueOf throws IllegalArgumentException
            // for an unknown name, which the catch below logs.
            Sound sound = Sound.valueOf(soundName.toUpperCase(Locale.ROOT));
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.playSound(onlinePlayer.getLocation(), sound, 1.0f, 1.0f);
            }
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid raid sound: " + soundName);
        }
    }

    /**
     * Parses a BarColor from a string, with a fallback to RED.
     *
     * @param colorName the color name string
     * @return the parsed BarColor or BarColor.RED if invalid
     */
    private BarColor parseBarColor(String colorName) {
        try {
            // Color names in config are case-insensitive, and an unknown name falls back to RED.
            return BarColor.valueOf(colorName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid boss bar color: " + colorName + ", falling back to RED");
            return BarColor.RED;
        }
    }

    /**
     * Parses a BarStyle from a string, with a fallback to SEGMENTED_10.
     *
     * @param styleName the style name string
     * @return the parsed BarStyle or BarStyle.SEGMENTED_10 if invalid
     */
    private BarStyle parseBarStyle(String styleName) {
        // For example, "segmented-10" becomes "SEGMENTED_10".
        String normalized = styleName.toUpperCase(Locale.ROOT).replace("-", "_");

        // Map alternative style names to BarStyle constants.
        normalized = switch (normalized) {
            // Alternative names are accepted: "notched-6" becomes SEGMENTED_6 and "progress"
            // becomes SOLID.
            case "NOTCHED_6" -> "SEGMENTED_6";
            case "NOTCHED_10" -> "SEGMENTED_10";
            case "NOTCHED_12" -> "SEGMENTED_12";
            case "NOTCHED_20" -> "SEGMENTED_20";
            case "PROGRESS" -> "SOLID";
            default -> normalized;
        };

        try {
            return BarStyle.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid boss bar style: " + styleName + ", falling back to SEGMENTED_10");
            return BarStyle.SEGMENTED_10;
        }
    }
}
