// Stand-in for Bukkit's Material: the materials the plug-in and its config name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, DIAMOND_SWORD, EMERALD, GRASS_BLOCK, GRAY_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, LIME_WOOL, OAK_SIGN, PAPER, PLAYER_HEAD, RED_WOOL, STONE,
    VILLAGER_SPAWN_EGG, WHITE_STAINED_GLASS_PANE;

    public boolean isAir() { return this == AIR; }

    /**
     * A name outside this short list gives null in this stub, even where Bukkit would find that
     * material.
     */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
