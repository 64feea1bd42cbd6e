/*
 * Builds and drives an on-screen keyboard inventory in which a player types a search string of up
 * to 16 characters, one letter, digit or underscore per click. The typed text lives in GUIManager
 * under the player's UUID, not in the inventory. handleClick reads it, appends to it or trims it,
 * and stores it back. refreshInPlace then rebuilds the layout with build and copies the items into
 * the inventory the player already has open. Item looks, the title, the size and the action button
 * slots come from the search-dialog section of the GUI config. Pressing search copies the input
 * into the player's search query, resets the page to 0 and returns to the online players menu.
 */
package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Custom letter-board for player search.
 * 6-row (54-slot) layout:
 *   Row 0 (slot 4)        : Text display (shows current input)
 *   Rows 1-3 (slots 9-35) : Letters A-Z (26 items) + backspace on slot 35
 *   Rows 4-5 (slots 36-53): Number pad 1-9, then [0] [Space] [Search] [Clear] [Back] [Close]
 *
 * Uses PER-PLAYER input state from GUIManager.
 * In-place updates via setContents() instead of re-opening inventory.
 */
public class SearchDialog {

    /**
     * Prefix of every config path read here; for example, the search button's slot is read from
     * search-dialog.search.slot.
     */
    private static final String MENU_KEY = "search-dialog";
    /**
     * Cap checked before every append in handleClick, while backspace and clear still work at the
     * cap; it is also shown through the {max} lore placeholder.
     */
    private static final int MAX_INPUT_LENGTH = 16;

    // A-Z letters (null = backspace slot)
    private static final String[] LETTERS = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z",
            null // backspace
    };

    // Numbers 1-9 (row 4, starting at slot 36)
    private static final String[] NUMBERS = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };

    // Slot constants
    private static final int LETTERS_START = 9;  // row 1
    private static final int NUMBERS_START = 36; // row 4
    /**
     * Exclusive upper bound of the number pad range in handleClick; the 0 key sits on this slot
     * rather than directly after 9.
     */
    private static final int ACTION_ROW_START = 45; // row 5

    // Action buttons: [0] [Space] [Search] [Clear] [Back] [Close] at slots 45-50
    private static final int SLOT_ZERO = 45;
    /**
     * These defaults apply when the matching <key>.slot config entry is absent, both when placing
     * a button and when matching a click; only SLOT_ZERO is fixed.
     */
    private static final int SLOT_SPACE = 46;
    private static final int SLOT_SEARCH = 47;
    private static final int SLOT_CLEAR = 48;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_CLOSE = 50;

    /**
     * Builds or updates the search dialog inventory based on current input.
     */
    public static Inventory build(Player player) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        // Read fresh on every build, so a rebuild after setPlayerSearchInput shows the new value.
        String input = gui.getPlayerSearchInput(player.getUniqueId());

        String title = TextUtil.colorize(cm.getGuiConfig().getString(MENU_KEY + ".title",
                "&e&lSearch Player"));
        // Letter and number loops stop at this size, and buttons placed past it are left out.
        int size = cm.getGuiConfig().getInt(MENU_KEY + ".size", 54);

        Inventory inv = Bukkit.createInventory(null, size, title);

        // --- Text display slot (slot 4) ---
        int textSlot = cm.getGuiConfig().getInt(MENU_KEY + ".text-display.slot", 4);
        // Empty input is shown as ... so the display never reads blank; after typing ab, the
        // default name becomes &eSearch: &fab.
        String textName = cm.getGuiConfig().getString(MENU_KEY + ".text-display.name",
                        "&eSearch: &f{input}")
                .replace("{input}", input.isEmpty() ? "..." : input);
        List<String> textLoreRaw = cm.getGuiConfig().getStringList(MENU_KEY + ".text-display.lore");
        List<String> textLore = new ArrayList<>();
        // Each configured lore line gets {input}, {length} and {max} filled, then is colorized;
        // with input steve, {length} becomes 5 and {max} becomes 16.
        for (String line : textLoreRaw) {
            textLore.add(TextUtil.colorize(line
                    .replace("{input}", input.isEmpty() ? "..." : input)
                    .replace("{length}", String.valueOf(input.length()))
                    .replace("{max}", String.valueOf(MAX_INPUT_LENGTH))));
        }
        Material textMat = parseMaterial(cm.getGuiConfig().getString(MENU_KEY + ".text-display.material", "PAPER"));
        inv.setItem(textSlot, gui.createItem(textMat, textName, textLore, 0));

        // --- Letter slots (slots 9-35) ---
        Material letterMat = parseMaterial(cm.getGuiConfig()
                .getString(MENU_KEY + ".letter-material", "WHITE_STAINED_GLASS_PANE"));
        String letterFormat = cm.getGuiConfig()
                .getString(MENU_KEY + ".letter-name-format", "&e&l{char}");

        // Indexes 0..25 put A..Z on slots 9..34, and index 26 is the null entry, so slot 35 gets
        // the backspace button unless config moves it elsewhere.
        for (int i = 0; i < LETTERS.length; i++) {
            int slot = LETTERS_START + i;
            // A smaller configured size cuts the grid short; with size 27, only A..R on slots
            // 9..26 are placed.
            if (slot >= size) break;

            if (LETTERS[i] == null) {
                // Backspace button
                placeActionButton(inv, gui, cm, "backspace", slot);
            } else {
                String ch = LETTERS[i];
                inv.setItem(slot, gui.createItem(letterMat,
                        letterFormat.replace("{char}", ch), null, 0));
            }
        }

        // --- Number pad (slots 36-44) ---
        Material numberMat = parseMaterial(cm.getGuiConfig()
                .getString(MENU_KEY + ".number-material", "LIGHT_BLUE_STAINED_GLASS_PANE"));
        String numberFormat = cm.getGuiConfig()
                .getString(MENU_KEY + ".number-name-format", "&b&l{char}");

        // Uses the same size guard as the letters, so a 36-slot dialog leaves out the whole pad.
        for (int i = 0; i < NUMBERS.length; i++) {
            int slot = NUMBERS_START + i;
            if (slot >= size) break;
            String ch = NUMBERS[i];
            inv.setItem(slot, gui.createItem(numberMat,
                    numberFormat.replace("{char}", ch), null, 0));
        }

        // --- Action row (slots 45-50; each button but [0] may be moved by its config slot) ---
        // [0] at 45
        if (SLOT_ZERO < size) inv.setItem(SLOT_ZERO, gui.createItem(numberMat,
                numberFormat.replace("{char}", "0"), null, 0));

        // [Space] at 46
        placeActionButton(inv, gui, cm, "space", SLOT_SPACE);

        // [Search] at 47
        placeActionButton(inv, gui, cm, "search", SLOT_SEARCH);

        // [Clear] at 48
        placeActionButton(inv, gui, cm, "clear", SLOT_CLEAR);

        // [Back] at 49
        placeActionButton(inv, gui, cm, "back", SLOT_BACK);

        // [Close] at 50
        placeActionButton(inv, gui, cm, "close", SLOT_CLOSE);

        // Runs last so every keyed item is already in place when GUIManager.fillInventory handles
        // this menu.
        gui.fillInventory(inv, MENU_KEY);
        return inv;
    }

    /**
     * Handles clicks on the search dialog.
     */
    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        // Snapshot of the current input; each branch builds the new value from it and stores that
        // value before refreshing.
        String input = gui.getPlayerSearchInput(player.getUniqueId());

        // Letter slots (9-34); slot 35 is backspace and handled below
        if (slot >= LETTERS_START && slot < LETTERS_START + LETTERS.length - 1) {
            // The range is 9..34, so idx is 0..25 and always names a letter; letters are stored
            // lowercase, so slot 11 turns abc into abcc.
            int idx = slot - LETTERS_START;
            if (idx < LETTERS.length && LETTERS[idx] != null && input.length() < MAX_INPUT_LENGTH) {
                gui.setPlayerSearchInput(player.getUniqueId(), input + LETTERS[idx].toLowerCase(Locale.ROOT));
                // Refreshes only when the input changed; at 16 characters a click has no visible
                // effect.
                refreshInPlace(player);
            }
            return;
        }

        // Number pad (36-44)
        if (slot >= NUMBERS_START && slot < ACTION_ROW_START) {
            if (input.length() < MAX_INPUT_LENGTH) {
                String digit = NUMBERS[slot - NUMBERS_START];
                gui.setPlayerSearchInput(player.getUniqueId(), input + digit);
                refreshInPlace(player);
            }
            return;
        }

        // [0] (45)
        if (slot == SLOT_ZERO) {
            if (input.length() < MAX_INPUT_LENGTH) {
                gui.setPlayerSearchInput(player.getUniqueId(), input + "0");
                refreshInPlace(player);
            }
            return;
        }

        // Action row buttons — use config slots
        ConfigManager cm = gui.getConfigManager();
        // Button slots are read from the same keys placeActionButton uses, so a button moved in
        // config stays clickable; backspace defaults to 35, the end of the letter grid.
        int backspaceSlot = cm.getGuiConfig().getInt(
                MENU_KEY + ".backspace.slot", 35);
        int spaceSlot = cm.getGuiConfig().getInt(MENU_KEY + ".space.slot", SLOT_SPACE);
        int searchBtnSlot = cm.getGuiConfig().getInt(MENU_KEY + ".search.slot", SLOT_SEARCH);
        int clearSlot = cm.getGuiConfig().getInt(MENU_KEY + ".clear.slot", SLOT_CLEAR);
        int backBtnSlot = cm.getGuiConfig().getInt(MENU_KEY + ".back.slot", SLOT_BACK);
        int closeBtnSlot = cm.getGuiConfig().getInt(MENU_KEY + ".close.slot", SLOT_CLOSE);

        // These checks run only after the fixed letter, number and zero ranges, so those ranges
        // take a click before any configured button slot does.
        if (slot == backspaceSlot) {
            if (!input.isEmpty()) {
                // Drops the last character, so abc becomes ab; empty input is left untouched and
                // nothing is redrawn.
                gui.setPlayerSearchInput(player.getUniqueId(), input.substring(0, input.length() - 1));
                refreshInPlace(player);
            }
            return;
        }
        if (slot == spaceSlot) {
            if (input.length() < MAX_INPUT_LENGTH) {
                // A space is stored as an underscore, not as a blank.
                gui.setPlayerSearchInput(player.getUniqueId(), input + "_");
                refreshInPlace(player);
            }
            return;
        }
        if (slot == searchBtnSlot) {
            // Commits the typed text as the query; this method does not clear the input itself.
            gui.setPlayerSearchQuery(player.getUniqueId(), gui.getPlayerSearchInput(player.getUniqueId()));
            // Resets paging so the filtered list opens at its first page.
            gui.setPlayerPage(player.getUniqueId(), 0);
            gui.reopenOnlinePlayersMenu(player);
            return;
        }
        if (slot == clearSlot) {
            gui.setPlayerSearchInput(player.getUniqueId(), "");
            refreshInPlace(player);
            return;
        }
        // Returns without committing, so the stored query is left as it was.
        if (slot == backBtnSlot) {
            gui.reopenOnlinePlayersMenu(player);
            return;
        }
        if (slot == closeBtnSlot) {
            gui.closeMenu(player);
            return;
        }
    }

    /**
     * Updates the search dialog contents in-place without re-opening the inventory.
     */
    private static void refreshInPlace(Player player) {
        // Builds a throwaway inventory only to get its item array; the open view keeps its title
        // and is not reopened.
        Inventory newInv = build(player);
        player.getOpenInventory().getTopInventory().setContents(newInv.getContents());
    }

    /**
     * Reads material, name, lore, custom model data and slot under search-dialog.<actionKey>. The
     * defaults are STONE, &c followed by the key, no lore, model data 0 and the slot passed in.
     */
    private static void placeActionButton(Inventory inv, GUIManager gui,
                                          ConfigManager cm, String actionKey, int slot) {
        String path = MENU_KEY + "." + actionKey;
        Material mat = parseMaterial(cm.getGuiConfig().getString(path + ".material",
                "STONE"));

        String name = cm.getGuiConfig().getString(path + ".name", "&c" + actionKey);
        List<String> lore = cm.getGuiConfig().getStringList(path + ".lore");
        int cmd = cm.getGuiConfig().getInt(path + ".custom-model-data", 0);

        // The configured slot wins over the default, as handleClick reads the same key.
        int configuredSlot = cm.getGuiConfig().getInt(path + ".slot", slot);
        // Skips a button whose slot lies beyond the inventory, such as close at 50 in a 45-slot
        // dialog.
        if (configuredSlot >= inv.getSize()) return;
        inv.setItem(configuredSlot, gui.createItem(mat, name, lore, cmd));
    }

    private static Material parseMaterial(String name) {
        // Blank or unknown names fall back to STONE instead of failing the build; lowercase names
        // count as unknown because valueOf matches exact enum constant names.
        if (name == null || name.isBlank()) return Material.STONE;
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return Material.STONE;
        }
    }
}
