/*
 * Builds and handles the online-players inventory: it lists online players who are neither the
 * owner nor members of the owner's claim, filtered by a per-player search query and split into
 * pages. build reads the query and page kept in GUIManager, clamps the page and stores it back,
 * then places player heads in free slots, followed by buttons and filler. handleClick maps the
 * configured button slots to navigation, search or paging. Any other slot reads the clicked head's
 * owner and opens the trust-level menu. Paging clicks only shift the stored page and rebuild, so
 * build is what corrects an out-of-range page.
 */
package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.claim.ClaimCoreManager;
import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.PlaceholderHelper;
import com.norsarel.claimcore.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Menú de jugadores online (menu-key: "online-players-menu").
 * Muestra jugadores que NO son miembros del claim del dueño.
 * Usa PLAYER_HEAD como items, configurables con name y lore.
 * Soporta paginación si hay muchos jugadores.
 */
public class OnlinePlayersMenu {

    private static final String MENU_KEY = "online-players-menu";
    private static final String TEMPLATE_KEY = "player-item";

    public static Inventory build(Player owner) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();
        ClaimCoreManager claimCore = gui.getClaimCoreManager();
        Claim claim = claimCore.getClaimByPlayer(owner.getUniqueId());

        // Recolectar UUIDs a saltar: dueño + miembros del claim
        Set<UUID> skipUuids = new HashSet<>();
        // The owner is always skipped, and claim members are added only when the owner has a
        // claim, so an owner without a claim sees every other online player.
        skipUuids.add(owner.getUniqueId());
        if (claim != null) {
            skipUuids.addAll(claimCore.getMembers(claim));
        }

        // Filtrar por término de búsqueda (nombre de jugador contiene)
        String searchQuery = gui.getPlayerSearchQuery(owner.getUniqueId());
        // An empty query lets every player through the name filter below. Lowercasing both sides
        // with Locale.ROOT makes the "contains" match case-insensitive and independent of the
        // server locale.
        String lowerQuery = searchQuery.toLowerCase(Locale.ROOT);

        // Listar jugadores online que NO están en el claim
        List<Player> filtered = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !skipUuids.contains(p.getUniqueId()))
                .filter(p -> lowerQuery.isEmpty() || p.getName().toLowerCase(Locale.ROOT).contains(lowerQuery))
                .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());

        // Paginación
        int itemsPerPage = cm.getOnlinePlayersItemsPerPage();
        int currentPage = gui.getPlayerPage(owner.getUniqueId());
        // Worked example: 23 players at 10 per page gives ceil(2.3) = 3 pages. With no matching
        // players, max(1, 0) still yields one page, so page 0 stays valid and shows an empty list.
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / itemsPerPage));
        // A stored page past the end is pulled back to the last page. For example, page 5 with 3
        // pages becomes 2. The clamped value is saved so that later previous/next clicks start
        // from it.
        if (currentPage >= totalPages) currentPage = totalPages - 1;
        if (currentPage < 0) currentPage = 0;
        gui.setPlayerPage(owner.getUniqueId(), currentPage);

        // For the third page (index 2) of 23 players at 10 per page, fromIndex is 20 and toIndex
        // is min(30, 23) = 23, giving three players.
        int fromIndex = currentPage * itemsPerPage;
        int toIndex = Math.min(fromIndex + itemsPerPage, filtered.size());
        List<Player> pagePlayers = filtered.subList(fromIndex, toIndex);

        // Crear inventario
        // Título base + sufijo de búsqueda (si aplica) + sufijo de página
        String baseTitle = TextUtil.colorize(cm.getGuiTitle(MENU_KEY));
        String title = baseTitle;
        if (!searchQuery.isEmpty()) {
            String searchSuffix = cm.getOnlinePlayersSearchTitleSuffix().replace("{search}", searchQuery);
            title += TextUtil.colorize(searchSuffix);
        }
        if (totalPages > 1) {
            String pageSuffix = cm.getOnlinePlayersPageTitleSuffix().replace("{page}", String.valueOf(currentPage + 1));
            title += TextUtil.colorize(pageSuffix);
        }

        int size = cm.getGuiSize(MENU_KEY);
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Slots reservados
        Set<Integer> reserved = new HashSet<>();
        // Every button slot is reserved for heads, even when the previous/next buttons are not
        // drawn on the first or last page.
        for (String key : new String[]{"back", "close", "search", "previous-page", "next-page"}) {
            reserved.add(cm.getGuiItemSlot(MENU_KEY, key));
        }

        // Cargar template de items de jugador
        String nameTemplate = cm.getGuiTemplateName(MENU_KEY, TEMPLATE_KEY);
        List<String> loreTemplate = cm.getGuiTemplateLore(MENU_KEY, TEMPLATE_KEY);

        // Colocar items de jugadores
        int nextSlot = 0;
        for (Player online : pagePlayers) {
            // Heads only go into slots below itemsPerPage that are not reserved. If a reserved
            // slot falls in that range, fewer heads fit and the break drops the remaining players
            // of this page. For example, 10 per page with slot 4 reserved shows only 9 heads.
            int slot = findNextSlot(nextSlot, itemsPerPage, reserved);
            if (slot == -1) break;

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                // handleClick reads the owning player stored here to decide whom to trust, so this
                // call is what links a head to its target.
                meta.setOwningPlayer(online);
                String displayName = PlaceholderHelper.apply(nameTemplate, online, "{player}", online.getName());
                meta.setDisplayName(TextUtil.colorize(displayName));

                List<String> coloredLore = new ArrayList<>();
                for (String line : loreTemplate) {
                    String resolved = PlaceholderHelper.apply(line, online, "{player}", online.getName());
                    coloredLore.add(TextUtil.colorize(resolved));
                }
                meta.setLore(coloredLore);
                head.setItemMeta(meta);
            }

            inv.setItem(slot, head);
            // The next search resumes after the slot just filled, so heads keep ascending slot
            // order without revisiting earlier slots.
            nextSlot = slot + 1;
        }

        // Colocar botones estáticos
        placeButton(inv, gui, cm, "back");
        placeButton(inv, gui, cm, "close");
        placeButton(inv, gui, cm, "search");

        // Colocar botones de paginación
        int displayPage = currentPage + 1;
        // The previous button appears only after the first page, and the next button only before
        // the last. Both replace {page} with the current 1-based page number, not the target page.
        if (currentPage > 0) {
            String prevKey = "previous-page";
            String prevName = cm.getGuiItemName(MENU_KEY, prevKey).replace("{page}", String.valueOf(displayPage));
            List<String> prevLore = cm.getGuiItemLore(MENU_KEY, prevKey);
            if (prevLore != null) {
                // The lore is copied into a new list so the {page} replacement edits this copy
                // rather than the list returned by the config.
                prevLore = new ArrayList<>(prevLore);
                prevLore.replaceAll(l -> l.replace("{page}", String.valueOf(displayPage)));
            }
            inv.setItem(cm.getGuiItemSlot(MENU_KEY, prevKey), gui.createItem(
                    cm.getGuiItemMaterial(MENU_KEY, prevKey), prevName, prevLore, cm.getGuiItemCustomModelData(MENU_KEY, prevKey)));
        }
        if (currentPage < totalPages - 1) {
            String nextKey = "next-page";
            String nextName = cm.getGuiItemName(MENU_KEY, nextKey).replace("{page}", String.valueOf(displayPage));
            List<String> nextLore = cm.getGuiItemLore(MENU_KEY, nextKey);
            if (nextLore != null) {
                nextLore = new ArrayList<>(nextLore);
                nextLore.replaceAll(l -> l.replace("{page}", String.valueOf(displayPage)));
            }
            inv.setItem(cm.getGuiItemSlot(MENU_KEY, nextKey), gui.createItem(
                    cm.getGuiItemMaterial(MENU_KEY, nextKey), nextName, nextLore, cm.getGuiItemCustomModelData(MENU_KEY, nextKey)));
        }

        gui.fillInventory(inv, MENU_KEY);

        return inv;
    }

    public static void handleClick(Player player, int slot) {
        GUIManager gui = GUIManager.getInstance();
        ConfigManager cm = gui.getConfigManager();

        // Slots con nombre
        int backSlot = cm.getGuiItemSlot(MENU_KEY, "back");
        int closeSlot = cm.getGuiItemSlot(MENU_KEY, "close");
        int searchSlot = cm.getGuiItemSlot(MENU_KEY, "search");
        int prevSlot = cm.getGuiItemSlot(MENU_KEY, "previous-page");
        int nextSlot = cm.getGuiItemSlot(MENU_KEY, "next-page");

        // Button slots are checked before any head lookup. A click on a previous/next slot still
        // pages even when that button isn't drawn, because build's clamping undoes an out-of-range
        // step.
        if (slot == backSlot) {
            gui.openMembersMenu(player);
            return;
        }
        if (slot == closeSlot) {
            gui.closeMenu(player);
            return;
        }

        // Buscar (abre el menú de búsqueda)
        if (slot == searchSlot) {
            gui.startDialogSearch(player);
            return;
        }

        // Paginación
        if (slot == prevSlot) {
            // The page is floored at 0 here. The next-page branch below has no upper bound because
            // build clamps it to the last page.
            gui.setPlayerPage(player.getUniqueId(), Math.max(0, gui.getPlayerPage(player.getUniqueId()) - 1));
            refreshMenu(player);
            return;
        }
        if (slot == nextSlot) {
            gui.setPlayerPage(player.getUniqueId(), gui.getPlayerPage(player.getUniqueId()) + 1);
            refreshMenu(player);
            return;
        }

        // Click en un item de jugador
        ItemStack clicked = player.getOpenInventory().getTopInventory().getItem(slot);
        // Empty slots, filler and any item other than a player head are ignored.
        if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) {
            return;
        }
        if (!(clicked.getItemMeta() instanceof SkullMeta skullMeta)) return;
        OfflinePlayer target = skullMeta.getOwningPlayer();
        if (target == null) return;

        // build already excludes the owner, so this rejects a head for the clicking player that
        // reached the menu some other way.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("cannot-add-self"));
            return;
        }

        // Abrir menú de nivel de confianza
        gui.openTrustLevelMenu(player, target.getUniqueId(), target.getName());
    }

    private static void refreshMenu(Player player) {
        Inventory newInv = build(player);
        // The new contents are copied into the inventory that is already open. The window title,
        // including its page and search suffixes, therefore stays as it was when the menu was
        // first opened.
        player.getOpenInventory().getTopInventory().setContents(newInv.getContents());
    }

    private static void placeButton(Inventory inv, GUIManager gui, ConfigManager cm, String itemKey) {
        inv.setItem(cm.getGuiItemSlot(MENU_KEY, itemKey), gui.createItem(
                cm.getGuiItemMaterial(MENU_KEY, itemKey),
                cm.getGuiItemName(MENU_KEY, itemKey),
                cm.getGuiItemLore(MENU_KEY, itemKey),
                cm.getGuiItemCustomModelData(MENU_KEY, itemKey)));
    }

    /**
     * Returns the first slot in [from, maxSlot) that is not reserved, or -1 when none is left. For
     * example, from 4 with max 10 and {4, 5} reserved returns 6.
     */
    private static int findNextSlot(int from, int maxSlot, Set<Integer> reserved) {
        for (int i = from; i < maxSlot; i++) {
            if (!reserved.contains(i)) return i;
        }
        return -1;
    }
}
