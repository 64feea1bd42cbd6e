// Stand-in for Bukkit's BossBar: title, progress and the players who see it (printed as they
// start and stop seeing it).
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() { return title; }
    /**
     * Bukkit shows a new title to the players who see the bar at once, but this stub prints
     * nothing; only addPlayer prints the title.
     */
    public void setTitle(String title) { this.title = title; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        Bukkit.getServer().print("[" + player.getName() + "] boss bar (" + color + ", " + style + "): " + title);
        player.getBossBars().add(this);
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) {
            player.getBossBars().remove(this);
            Bukkit.getServer().print("[" + player.getName() + "] boss bar removed");
        }
    }

    public void removeAll() {
        for (Player player : players) removePlayer(player);
    }
}
