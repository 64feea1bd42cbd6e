/*
 * Suggests completions for /claimcore by argument position: the first argument is matched against
 * the root subcommands, and later positions depend on the lowercased first argument. Player-name
 * positions for givecore, inspect and delete draw on online players, raid offers its actions and,
 * after start, preset durations, and all other positions get an empty list. Each non-empty
 * suggestion set is narrowed by filterByPrefix.
 */
package com.norsarel.claimcore.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides tab completion for the /claimcore command.
 */
public class CommandTabCompleter implements TabCompleter {

    /**
     * This mirrors the switch in ClaimCoreCommand; typing "r" suggests raid and reload, while "ra"
     * leaves only raid.
     */
    private static final List<String> ROOT_COMMANDS = Arrays.asList(
        "givecore", "givecoreall", "inspect", "delete", "raid", "reload");

    private static final List<String> RAID_SUBCOMMANDS = Arrays.asList(
        "start", "stop", "status");

    /**
     * These are sample values in the suffix form shown by the raid start usage text; the list is
     * not exhaustive.
     */
    private static final List<String> DURATION_SUGGESTIONS = Arrays.asList(
        "30s", "1m", "5m", "15m", "30m", "1h", "2h");

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        // First argument: root commands
        if (args.length == 1) {
            return filterByPrefix(ROOT_COMMANDS, args[0]);
        }

        String subCommand = args[0].toLowerCase();

        return switch (subCommand) {
            case "givecore" -> {
                // Second argument: player names
                if (args.length == 2) {
                    yield filterByPrefix(getOnlinePlayerNames(), args[1]);
                }
                yield Collections.emptyList();
            }
            case "givecoreall" -> {
                // No additional arguments
                yield Collections.emptyList();
            }
            // Only online names are offered, although both subcommands also resolve offline
            // players by name.
            case "inspect", "delete" -> {
                // Second argument: player names
                if (args.length == 2) {
                    yield filterByPrefix(getOnlinePlayerNames(), args[1]);
                }
                yield Collections.emptyList();
            }
            case "raid" -> {
                // Second argument: start/stop/status
                if (args.length == 2) {
                    yield filterByPrefix(RAID_SUBCOMMANDS, args[1]);
                }
                // Third argument: duration suggestions (only for 'start')
                if (args.length == 3 && args[1].equalsIgnoreCase("start")) {
                    yield filterByPrefix(DURATION_SUGGESTIONS, args[2]);
                }
                yield Collections.emptyList();
            }
            case "reload" -> {
                // No additional arguments
                yield Collections.emptyList();
            }
            // Unknown subcommands get no suggestions rather than player names.
            default -> Collections.emptyList();
        };
    }

    /**
     * Get names of all online players.
     */
    private List<String> getOnlinePlayerNames() {
        // The list is rebuilt on each keystroke, so players who join or leave show up at once.
        return Bukkit.getOnlinePlayers().stream()
            .map(Player::getName)
            .collect(Collectors.toList());
    }

    /**
     * Filter a list of options by the given prefix (case-insensitive).
     */
    private List<String> filterByPrefix(List<String> options, String prefix) {
        // A blank prefix, as right after a space, returns every option, copied into a new list so
        // callers get a list they can change.
        if (prefix == null || prefix.isBlank()) {
            return new ArrayList<>(options);
        }
        String lowerPrefix = prefix.toLowerCase();
        return options.stream()
            .filter(s -> s.toLowerCase().startsWith(lowerPrefix))
            .collect(Collectors.toList());
    }
}
