/*
 * Builds and opens a 54-slot chest menu that lets a player browse stickers, and records what each
 * clickable slot should do. The constructor reads the player's stored layout and pack preferences
 * once. open() then creates the inventory and fills it in a fixed order: the background, the top
 * tab row, the sticker area (a 28-slot grid or two 3x3 showcase blocks) and the bottom control
 * row, so each later write replaces the background item in its slot. Each render step adds entries
 * to the shared slotActions map, holding either a command string or the Sticker shown in that
 * slot, and a click handler reads them back through getActionForSlot. The sticker list for the
 * current tab is rebuilt from the managers on each call and filtered by permission when locked
 * stickers are hidden.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.manager.LanguageManager;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Paged sticker catalog menu.
 * Features:
 * - Localized strings from the language manager.
 * - 28-slot compact grid and 3x3 mega showcase layouts.
 * - Cached item creation.
 * - Pagination support (Previous/Next).
 */
public class StickerMenu implements InventoryHolder {

    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Null means the catalog of all stickers; otherwise "all", "favorites", "recents", a
     * "search:<query>" string or a category id, all matched case-insensitively.
     */
    private final String selectedCategory;
    /**
     * Zero-based and clamped to at least 0 by the constructor; it has no upper bound, so a page
     * past the end renders an empty sticker area.
     */
    private final int page;
    private final boolean isGridMode;
    /**
     * Assigned only in open(), so getInventory() returns null until open() has run.
     */
    private Inventory inventory;
    /**
     * Maps a slot index to a String command ("category:<id>", "nav:<name>", "toggle:sound" or
     * "noop") or to the Sticker in that slot; slots without an entry, such as the background and
     * the page counter at 49, return null from getActionForSlot.
     */
    private final Map<Integer, Object> slotActions = new HashMap<>();

    /**
     * Rows 1-3, columns 1-3 of the 9-wide chest (slot = row * 9 + column); index 4 is slot 20, the
     * center where the sticker item is placed.
     */
    private static final int[] LEFT_3X3_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    /**
     * The same three rows at columns 5-7, leaving column 4 between the two blocks; index 4 is the
     * center slot 24.
     */
    private static final int[] RIGHT_3X3_SLOTS = {14, 15, 16, 23, 24, 25, 32, 33, 34};

    /**
     * Rows 1-4 at columns 1-7, leaving columns 0 and 8 as a border; its length of 28 is the number
     * of stickers per page in grid mode.
     */
    private static final int[] GRID_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * True only when the stored pack decision equals "FULL_GUI" ignoring case; in that mode the
     * background panes are skipped, empty slots are set to null and several buttons use PAPER with
     * a fixed custom model data number.
     */
    private final boolean isModernGui;

    /**
     * Constructs a new StickerMenu.
     *
     * @param plugin           Plugin instance
     * @param player           Player
     * @param selectedCategory Selected category ID or null (all)
     * @param page             Page number (0-indexed)
     */
    public StickerMenu(@NotNull StickerPlugin plugin, @NotNull Player player, @Nullable String selectedCategory, int page) {
        this.plugin = plugin;
        this.player = player;
        this.selectedCategory = selectedCategory;
        // A negative page becomes 0, so getPage() and all index arithmetic start at 0 or higher.
        this.page = Math.max(0, page);
        String pref = plugin.getPlayerDataManager().getMenuPreference(player.getUniqueId());
        // equalsIgnoreCase returns false for null, so a missing preference or any value other than
        // "MEGA" selects the 28-slot grid.
        this.isGridMode = !"MEGA".equalsIgnoreCase(pref);
        String packDec = plugin.getPlayerDataManager().getPackDecision(player.getUniqueId());
        this.isModernGui = "FULL_GUI".equalsIgnoreCase(packDec);
    }

    /**
     * Returns the language manager's raw text for the key, or the default only when no language
     * manager is set; the result still holds MiniMessage-style tags and {placeholders} that
     * callers replace themselves.
     */
    private String msg(String path, String def) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getRawMessage(player, path, def);
        }
        return def;
    }

    /**
     * Falls back to the default list both when the language manager is absent and when it returns
     * null or an empty list, so a lore key with no lines still shows the built-in lines.
     */
    private java.util.List<String> msgList(String path, java.util.List<String> def) {
        if (plugin.getLanguageManager() != null) {
            java.util.List<String> list = plugin.getLanguageManager().getRawList(player, path);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        return def;
    }

    /**
     * Builds the menu and opens it for the player.
     */
    public void open() {
        // Resolve category name for gradient header title
        String categoryName = msg("gui.tab-all-title", "Catalog");
        // Only the default title uses categoryName; if "gui.title" exists in the language file,
        // that text replaces the whole default, category name included.
        if ("favorites".equalsIgnoreCase(selectedCategory)) {
            categoryName = msg("gui.tab-favorites-title", "Favorites ⭐");
        } else if ("recents".equalsIgnoreCase(selectedCategory)) {
            categoryName = msg("gui.tab-recents-title", "Recent ⏱");
        } else if (selectedCategory != null) {
            // An unknown category id is shown as the raw id instead of a localized name.
            StickerCategory cat = plugin.getStickerManager().getCategory(selectedCategory);
            if (cat != null) {
                categoryName = plugin.getLanguageManager().getLocalizedCategoryName(player, cat.getId());
            } else {
                categoryName = selectedCategory;
            }
        }

        String defaultTitle = "<gradient:#FF5555:#FFAA00><b>Stickers</b></gradient> <dark_gray>»</dark_gray> <gray>" + categoryName + "</gray>";
        String titleRaw = msg("gui.title", defaultTitle);

        // Mega mode prepends a fixed glyph sequence to whatever title text was resolved, so a
        // localized title receives the same prefix.
        if (!isGridMode) {
            // Shift left, draw the mega backdrop glyph, then shift back so the title starts where it did
            titleRaw = "<white>\uF808\uEE01\uF8F1</white>" + titleRaw;
        }

        Component title = ColorUtil.parseGuiText(titleRaw);
        // The inventory has to exist before the render calls below, because each of them writes
        // into this.inventory.
        this.inventory = MenuUtil.createInventory(this, 54, title);

        // Runs first so that the tab, sticker and control items placed afterwards replace the
        // filler panes in their slots.
        fillBackground();
        renderTopNavigation();
        if (isGridMode) {
            renderGridStickers();
        } else {
            renderMega3x3Stickers();
        }
        renderBottomNavigation();

        player.openInventory(inventory);
    }

    /**
     * Fills the inventory with a black pane background unless the modern GUI is active.
     */
    private void fillBackground() {
        if (!isModernGui) {
            // The same pane instance is placed in all 54 slots; in modern mode nothing is placed,
            // so slots never filled later stay empty.
            ItemStack bg = ItemUtil.createPane("BLACK", " ");
            for (int i = 0; i < 54; i++) {
                inventory.setItem(i, bg);
            }
        }
    }

    /**
     * Renders Row 1 (Slots 0-8): Tabs, Favorites, Recents, Category Tabs, Divider, and Dynamic Search slot 8.
     */
    private void renderTopNavigation() {
        // 0: Tab All
        boolean isAll = selectedCategory == null || "all".equalsIgnoreCase(selectedCategory);
        // In modern mode every tab uses PAPER with its own model data number; otherwise the number
        // is 0.
        Material mAll = isModernGui ? Material.PAPER : Material.NETHER_STAR;
        int cmdAll = isModernGui ? 90001 : 0;
        inventory.setItem(0, createGuiItem(mAll,
                msg("gui.tab-all", "<gradient:#FF5555:#FFAA00><b>✦ All Stickers ✦</b></gradient>"),
                java.util.Collections.singletonList(isAll ? msg("gui.tab-selected", "<green>✔ Selected Tab</green>") : msg("gui.tab-all-lore", "<gray>Browse all stickers.</gray>")),
                isAll, cmdAll));
        slotActions.put(0, "category:all");

        // 1: Tab Favorites
        boolean isFav = "favorites".equalsIgnoreCase(selectedCategory);
        Material mFav = isModernGui ? Material.PAPER : Material.EMERALD;
        int cmdFav = isModernGui ? 90002 : 0;
        inventory.setItem(1, createGuiItem(mFav,
                msg("gui.tab-favorites", "<yellow><b>⭐ Favorites</b></yellow>"),
                java.util.Collections.singletonList(isFav ? msg("gui.tab-selected", "<green>✔ Selected Tab</green>") : msg("gui.tab-favorites-lore", "<gray>Your starred favorites.</gray>")),
                isFav, cmdFav));
        slotActions.put(1, "category:favorites");

        // 2: Tab Recents
        boolean isRecent = "recents".equalsIgnoreCase(selectedCategory);
        Material mRec = isModernGui ? Material.PAPER : ItemUtil.getClockMaterial();
        int cmdRec = isModernGui ? 90003 : 0;
        inventory.setItem(2, createGuiItem(mRec,
                msg("gui.tab-recents", "<aqua><b>🕒 Recently Used</b></aqua>"),
                java.util.Collections.singletonList(isRecent ? msg("gui.tab-selected", "<green>✔ Selected Tab</green>") : msg("gui.tab-recents-lore", "<gray>Recently sent stickers.</gray>")),
                isRecent, cmdRec));
        slotActions.put(2, "category:recents");

        // 3-7: Dynamic Category Tabs
        int slot = 3;
        // At most five category tabs fit in slots 3-7; categories with no stickers are skipped and
        // take no slot, so a sixth non-empty category is never shown even if an earlier one was
        // skipped.
        for (StickerCategory category : plugin.getStickerManager().getStickerCategories()) {
            if (slot > 7) {
                break;
            }
            java.util.List<com.calverel.sticker.model.Sticker> stks = plugin.getStickerManager().getStickersOnlyByCategory(category.getId());
            if (stks.isEmpty()) {
                continue;
            }

            boolean isSelected = selectedCategory != null && selectedCategory.equalsIgnoreCase(category.getId());
            // Counts how many stickers in the category this player may use; with 12 stickers of
            // which 5 pass canUseSticker, the status line reads "5/12 Unlocked".
            int unlocked = 0;
            for (com.calverel.sticker.model.Sticker s : stks) {
                if (plugin.getPermissionManager().canUseSticker(player, s)) {
                    unlocked++;
                }
            }

            String catName = plugin.getLanguageManager().getLocalizedCategoryName(player, category.getId());
            String catDesc = plugin.getLanguageManager().getLocalizedCategoryDescription(player, category.getId());
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(catDesc);
            lore.add("");
            lore.add(msg("gui.category-unlocked-status", "<gray>Status: <white>{unlocked}/{total} Unlocked</white></gray>")
                    .replace("{unlocked}", String.valueOf(unlocked))
                    .replace("{total}", String.valueOf(stks.size())));
            lore.add("");
            lore.add(isSelected ? msg("gui.tab-selected", "<green>✔ Selected Tab</green>") : msg("gui.tab-select-action", "<yellow>▶ Click to select</yellow>"));

            inventory.setItem(slot, createGuiItem(category.getIcon(), catName, lore, isSelected));
            slotActions.put(slot, "category:" + category.getId());
            slot++;
        }

        // Fill remaining slots of Row 1 (slots 3-7) with dark gray panes if empty, or clear them in modern mode
        for (; slot <= 7; slot++) {
            if (isModernGui) {
                inventory.setItem(slot, null);
            } else {
                inventory.setItem(slot, ItemUtil.createPane("GRAY", "<dark_gray>✦</dark_gray>"));
            }
            slotActions.put(slot, "noop");
        }

        // --- Setup Tab Slot 8: Dynamic Search Feature ---
        if (selectedCategory != null && selectedCategory.toLowerCase().startsWith("search:")) {
            String q = selectedCategory.substring("search:".length()).trim();
            String title = msg("gui.search-active", "<gradient:#FF8C00:#FFD700><b>🔍 Result: \"{query}\"</b></gradient>")
                    .replace("{query}", q);
            java.util.List<String> lore = msgList("gui.search-active-lore", java.util.Arrays.asList("<gray>Click to reset search</gray>", "<yellow>▶ View all stickers</yellow>"));
            inventory.setItem(8, createGuiItem(ItemUtil.resolveMaterial("AMETHYST_SHARD", "EMERALD"), title, lore, true));
            // While a search is active, slot 8 takes the player back to the full catalog instead
            // of starting another search.
            slotActions.put(8, "category:all"); // Clicking resets to all catalog
        } else {
            String title = msg("gui.search-button", "<light_purple><b>🔍 Search Stickers</b></light_purple>");
            java.util.List<String> lore = msgList("gui.search-lore", java.util.Arrays.asList("<gray>Search by name or code.</gray>", "<yellow>▶ Click and type in chat!</yellow>"));
            inventory.setItem(8, createGuiItem(ItemUtil.resolveMaterial("SPYGLASS", "COMPASS"), title, lore, false));
            slotActions.put(8, "nav:search");
        }

    }

    /**
     * Renders Rows 2-5 (Slots 10-43, 28 stickers per page) in compact grid mode.
     */
    private void renderGridStickers() {
        // Paging arithmetic: with 60 stickers on page 2, startIndex is 56, so slots 10-13 show
        // stickers 56-59 and the remaining 24 grid slots are emptied.
        List<Sticker> availableStickers = getStickersForCurrentTab();
        int totalStickers = availableStickers.size();
        int perPage = GRID_SLOTS.length;
        int startIndex = page * perPage;

        for (int i = 0; i < GRID_SLOTS.length; i++) {
            int slot = GRID_SLOTS[i];
            int stickerIndex = startIndex + i;

            if (stickerIndex < totalStickers) {
                Sticker sticker = availableStickers.get(stickerIndex);
                boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
                boolean isFav = plugin.getPlayerDataManager().isFavorite(player.getUniqueId(), sticker.getId());
                // The usage count is looked up by sticker id only, without the player's id.
                int usage = plugin.getPlayerDataManager().getUsageCount(sticker.getId());

                // An empty unicode string leaves the name without a glyph prefix; a null value
                // from getUnicode() would throw here.
                String glyph = !sticker.getUnicode().isEmpty() ? sticker.getUnicode() : "";
                String localizedName = plugin.getLanguageManager().getLocalizedItemName(player, sticker);
                String displayName = (!glyph.isEmpty() ? "<white>" + glyph + "</white> " : "") + localizedName;

                String localizedCat = plugin.getLanguageManager().getLocalizedCategoryName(player, sticker.getCategory());
                java.util.List<String> lore = new java.util.ArrayList<>();
                lore.add("");
                lore.add(msg("gui.category-name", "<gray>Category: <yellow>{category}</yellow></gray>").replace("{category}", localizedCat));
                lore.add(msg("gui.chat-code", "<gray>Chat Code: <aqua>{code}</aqua></gray>").replace("{code}", sticker.getCode()));
                lore.add(msg("gui.usage-count", "<gray>Usages: <white>{count}</white></gray>").replace("{count}", String.valueOf(usage)));
                lore.add("");

                if (isFav) {
                    lore.add(msg("gui.favorited-badge", "<yellow>⭐ Saved in Favorites</yellow>"));
                }

                if (hasPerm) {
                    lore.add(msg("gui.left-click-send", "<green>▶ Left Click: Send to Chat</green>"));
                    lore.add(msg("gui.shift-left-click-send", "<aqua>▶ Shift + Left Click: Send (Keep Open)</aqua>"));
                    lore.add(isFav ? msg("gui.right-click-fav-remove", "<gold>▶ Right Click: Remove from Favorites</gold>") :
                            msg("gui.right-click-fav-add", "<gold>▶ Right Click: Add to Favorites</gold>"));
                } else {
                    // If the sticker has no permission of its own, the lore shows a pack
                    // permission built from the lowercased category id.
                    String req = (sticker.getPermission() != null && !sticker.getPermission().isEmpty()) ? sticker.getPermission() : "vebastickers.pack." + sticker.getCategory().toLowerCase();
                    lore.add(msg("gui.locked-status", "<red>🔒 Locked (Requires {permission})</red>").replace("{permission}", req));
                    // Shop prompt for economy
                    if (plugin.getEconomyManager() != null && plugin.getEconomyManager().isEnabled()) {
                        // The price lines appear only for locked stickers, and only when an
                        // economy manager exists, is enabled and reports a price above 0.
                        double price = plugin.getEconomyManager().getStickerPrice(sticker);
                        if (price > 0) {
                            lore.add("");
                            lore.add(msg("gui.shop-price", "<gold>🛒 Price: <yellow>{price}</yellow></gold>").replace("{price}", plugin.getEconomyManager().formatPrice(price, sticker.getCurrency())));
                            lore.add(msg("gui.shop-buy-prompt", "<green>▶ Click to Purchase</green>"));
                        }
                    }
                }

                ItemStack item;
                if (hasPerm) {
                    // Unlocked stickers use their own icon and model data and glow when they are a
                    // favorite; locked ones below never glow and pass model data 0.
                    item = createGuiItem(sticker.getIconMaterial(), displayName, lore, isFav, sticker.getCustomModelData());
                } else {
                    // A purchasable locked sticker shows a gold nugget; otherwise the configured
                    // locked-item material is resolved, with GRAY_DYE given as the alternative
                    // name.
                    Material iconMat = (plugin.getEconomyManager() != null && plugin.getEconomyManager().isEnabled() && plugin.getEconomyManager().getStickerPrice(sticker) > 0) ? Material.GOLD_NUGGET : ItemUtil.resolveMaterial(plugin.getConfigManager().getGuiLockedItemMaterial(), "GRAY_DYE");
                    item = createGuiItem(iconMat, displayName, lore, false);
                }

                inventory.setItem(slot, item);
                // The Sticker object itself is the slot action, so the click handler receives the
                // sticker rather than a command string.
                slotActions.put(slot, sticker);
            } else {
                if (isModernGui) {
                    inventory.setItem(slot, null);
                } else {
                    inventory.setItem(slot, ItemUtil.createPane("GRAY", " "));
                }
                // Removing the entry makes clicks on an empty grid slot return null from
                // getActionForSlot.
                slotActions.remove(slot);
            }
        }
    }

    /**
     * Renders two 3x3 sticker blocks per page in mega showcase mode.
     */
    private void renderMega3x3Stickers() {
        List<Sticker> availableStickers = getStickersForCurrentTab();
        int totalStickers = availableStickers.size();
        // Each mega page holds two stickers: with 5 stickers, page 2 starts at index 4, so the
        // left block shows sticker 4 and the right block is cleared because index 5 is out of
        // range.
        int startIndex = page * 2;

        // Populate left 3x3 block
        if (startIndex < totalStickers) {
            populate3x3Block(LEFT_3X3_SLOTS, availableStickers.get(startIndex));
        } else {
            clear3x3Block(LEFT_3X3_SLOTS);
        }

        // Populate right 3x3 block
        if (startIndex + 1 < totalStickers) {
            populate3x3Block(RIGHT_3X3_SLOTS, availableStickers.get(startIndex + 1));
        } else {
            clear3x3Block(RIGHT_3X3_SLOTS);
        }
    }

    /**
     * Builds the same lore as a grid cell, places one item in the block's center slot and maps all
     * nine slots of the block to the sticker, so a click anywhere in the block acts on it.
     */
    private void populate3x3Block(int[] slots, Sticker sticker) {
        boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
        boolean isFav = plugin.getPlayerDataManager().isFavorite(player.getUniqueId(), sticker.getId());
        int usage = plugin.getPlayerDataManager().getUsageCount(sticker.getId());

        String glyph = !sticker.getUnicode().isEmpty() ? sticker.getUnicode() : "";
        String localizedName = plugin.getLanguageManager().getLocalizedItemName(player, sticker);
        String displayName = (!glyph.isEmpty() ? "<white>" + glyph + "</white> " : "") + localizedName;

        String localizedCat = plugin.getLanguageManager().getLocalizedCategoryName(player, sticker.getCategory());
        java.util.List<String> lore = new java.util.ArrayList<>();
        lore.add("");
        lore.add(msg("gui.category-name", "<gray>Category: <yellow>{category}</yellow></gray>").replace("{category}", localizedCat));
        lore.add(msg("gui.chat-code", "<gray>Chat Code: <aqua>{code}</aqua></gray>").replace("{code}", sticker.getCode()));
        lore.add(msg("gui.usage-count", "<gray>Usages: <white>{count}</white></gray>").replace("{count}", String.valueOf(usage)));
        lore.add("");

        if (isFav) {
            lore.add(msg("gui.favorited-badge", "<yellow>⭐ Saved in Favorites</yellow>"));
        }

        if (hasPerm) {
            lore.add(msg("gui.left-click-send", "<green>▶ Left Click: Send to Chat</green>"));
            lore.add(msg("gui.shift-left-click-send", "<aqua>▶ Shift + Left Click: Send (Keep Open)</aqua>"));
            lore.add(isFav ? msg("gui.right-click-fav-remove", "<gold>▶ Right Click: Remove from Favorites</gold>") :
                    msg("gui.right-click-fav-add", "<gold>▶ Right Click: Add to Favorites</gold>"));
        } else {
            String req = (sticker.getPermission() != null && !sticker.getPermission().isEmpty()) ? sticker.getPermission() : "vebastickers.pack." + sticker.getCategory().toLowerCase();
            lore.add(msg("gui.locked-status", "<red>🔒 Locked (Requires {permission})</red>").replace("{permission}", req));
            // Shop prompt for economy
            if (plugin.getEconomyManager() != null && plugin.getEconomyManager().isEnabled()) {
                double price = plugin.getEconomyManager().getStickerPrice(sticker);
                if (price > 0) {
                    lore.add("");
                    lore.add(msg("gui.shop-price", "<gold>🛒 Price: <yellow>{price}</yellow></gold>").replace("{price}", plugin.getEconomyManager().formatPrice(price, sticker.getCurrency())));
                    lore.add(msg("gui.shop-buy-prompt", "<green>▶ Click to Purchase</green>"));
                }
            }
        }

        // The item sits in the center slot [4] of the 3x3 block
        int centerSlot = slots[4];
        
        // Without configured model data, derive one from the sticker id hash; the mega model adds an offset of 50000
        int baseCmd = sticker.getCustomModelData();
        // With no positive model data, the id's lowercased hash is reduced with % 8000 (range
        // -7999 to 7999), made non-negative with abs and shifted by 1000, giving 1000-8999;
        // megaCmd is therefore 51000-58999, or the configured value plus 50000.
        if (baseCmd <= 0) {
            baseCmd = 1000 + Math.abs(sticker.getId().toLowerCase().hashCode() % 8000);
        }
        int megaCmd = baseCmd + 50000;

        ItemStack centerItem;
        if (hasPerm) {
            centerItem = createGuiItem(sticker.getIconMaterial(), displayName, lore, isFav, megaCmd);
        } else {
            Material iconMat = (plugin.getEconomyManager() != null && plugin.getEconomyManager().isEnabled() && plugin.getEconomyManager().getStickerPrice(sticker) > 0) ? Material.GOLD_NUGGET : ItemUtil.resolveMaterial(plugin.getConfigManager().getGuiLockedItemMaterial(), "GRAY_DYE");
            // Locked stickers in mega mode get neither the derived model data nor the glow; only
            // the material and lore change.
            centerItem = createGuiItem(iconMat, displayName, lore, false);
        }

        inventory.setItem(centerSlot, centerItem);
        
        // Surrounding slots are cleared but clicking them still runs the sticker action
        for (int slot : slots) {
            if (slot != centerSlot) {
                // Setting null here clears any background pane left by fillBackground in the eight
                // outer slots.
                inventory.setItem(slot, null);
            }
            slotActions.put(slot, sticker);
        }
    }

    private void clear3x3Block(int[] slots) {
        // Empty blocks get black panes in classic mode to match the background, and null in modern
        // mode; removing the actions makes clicks there do nothing.
        ItemStack empty = isModernGui ? null : ItemUtil.createPane("BLACK", " ");
        for (int slot : slots) {
            inventory.setItem(slot, empty);
            slotActions.remove(slot);
        }
    }

    /**
     * Renders Row 6 (Slots 45-53): Previous Page (45), Switch Emojis (46), Quick Guide (47), Toggle Grid (48), Page Info (49), Close (50), Sound Toggle (51), Change Language (52), Next Page (53).
     */
    private void renderBottomNavigation() {
        // Recomputes the same filtered list as the sticker renderer so that the page count matches
        // what was drawn.
        List<Sticker> availableStickers = getStickersForCurrentTab();
        int totalStickers = availableStickers.size();
        int perPage = isGridMode ? GRID_SLOTS.length : 2;
        // Pages are at least 1 so an empty tab still reads "Page 1 / 1"; with 60 stickers in grid
        // mode, ceil(60 / 28) gives 3 pages, and in mega mode ceil(5 / 2) gives 3.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalStickers / perPage));

        // Slot 45: Previous Page
        if (page > 0) {
            Material mPrev = isModernGui ? Material.PAPER : Material.ARROW;
            int cmdPrev = isModernGui ? 90008 : 0;
            inventory.setItem(45, createGuiItem(mPrev,
                    msg("gui.previous-page", "<yellow><b>◀ Previous Page</b></yellow>"),
                    java.util.Collections.singletonList("<gray>" + page + " / " + totalPages + "</gray>"),
                    false, cmdPrev));
            slotActions.put(45, "nav:prev");
        } else {
            inventory.setItem(45, ItemUtil.createDye("GRAY", "<dark_gray>◀ First Page</dark_gray>",
                    java.util.Collections.singletonList("<gray>You are at the start</gray>")));
            // The first-page placeholder maps to "noop" so that clicking it is handled as doing
            // nothing rather than as an unmapped slot.
            slotActions.put(45, "noop");
        }

        // Slot 46: Switch Emojis Showcase Button
        inventory.setItem(46, ItemUtil.createPlayerHead(
                msg("gui.switch-emojis", "<gradient:#FFE000:#799F0C><b>✦ Emojis Showcase ➔</b></gradient>"),
                msgList("gui.switch-emojis-lore", java.util.Arrays.asList("<gray>Browse compact inline emojis.</gray>", "<yellow>▶ Switch to Emojis!</yellow>"))
        ));
        slotActions.put(46, "nav:emojis");

        // Slot 47: Interactive Quick Guide Book
        inventory.setItem(47, createGuiItem(
                ItemUtil.resolveMaterial("WRITABLE_BOOK", "BOOK_AND_QUILL"),
                msg("gui.quick-guide", "<gold><b>📖 Quick Guide</b></gold>"),
                msgList("gui.quick-guide-lore", java.util.Arrays.asList("<gray>Click to view chat guide.</gray>", "<yellow>▶ Interactive Help</yellow>")),
                false
        ));
        slotActions.put(47, "nav:guide");

        // Slot 48: Toggle Grid Mode (Mega 3x3 or 28 Compact Grid)
        if (isGridMode) {
            inventory.setItem(48, createGuiItem(Material.PAINTING,
                    msg("gui.view-gallery", "<gold><b>🖼️ View: Gallery (28 Grid)</b></gold>"),
                    msgList("gui.view-gallery-lore", java.util.Arrays.asList("<gray>Compact Gallery</gray>", "<yellow>▶ Switch to 3x3 Mega-Showcase!</yellow>")),
                    true));
        } else {
            inventory.setItem(48, createGuiItem(Material.ITEM_FRAME,
                    msg("gui.view-mega", "<gold><b>✨ View: 3x3 Mega Showcase</b></gold>"),
                    msgList("gui.view-mega-lore", java.util.Arrays.asList("<gray>3x3 Mega Showcase</gray>", "<yellow>▶ Switch to Compact Gallery!</yellow>")),
                    true));
        }
        // Both layouts map to the same toggle command; the glowing item only reflects the current
        // layout.
        slotActions.put(48, "nav:toggle_view");

        // Slot 49: Page Counter
        String pInfo = msg("gui.page-info", "<gold><b>Page {current} / {total}</b></gold>")
                .replace("{current}", String.valueOf(page + 1))
                .replace("{total}", String.valueOf(totalPages));
        String pLore = msg("gui.page-info-lore", "<gray>Total {count} Stickers</gray>")
                .replace("{count}", String.valueOf(totalStickers));
        // The page counter has no slotActions entry, so clicking it returns null.
        inventory.setItem(49, createGuiItem(Material.BOOK, pInfo, java.util.Collections.singletonList(pLore), false));

        // Slot 50: Close Button
        Material mClose = isModernGui ? Material.PAPER : Material.BARRIER;
        int cmdClose = isModernGui ? 90010 : 0;
        inventory.setItem(50, createGuiItem(mClose,
                msg("gui.close", "<red><b>Close</b></red>"),
                java.util.Collections.singletonList(msg("gui.close-lore", "<gray>Click to exit.</gray>")),
                false, cmdClose));
        slotActions.put(50, "nav:close");

        // Slot 51: Sound Toggle
        boolean soundOn = plugin.isSoundEnabled(player.getUniqueId());
        Material mSound = isModernGui ? Material.PAPER : (soundOn ? Material.NOTE_BLOCK : Material.JUKEBOX);
        // In modern mode the model data number changes with the sound state; in classic mode the
        // material does.
        int cmdSound = isModernGui ? (soundOn ? 90005 : 90006) : 0;
        inventory.setItem(51, createGuiItem(mSound,
                soundOn ? msg("gui.sound-enabled", "<green><b>🔊 Sticker Sounds: ON</b></green>") : msg("gui.sound-disabled", "<red><b>🔇 Sticker Sounds: OFF</b></red>"),
                java.util.Collections.singletonList(msg("gui.sound-lore", "<gray>Click to toggle sounds.</gray>")),
                soundOn, cmdSound));
        slotActions.put(51, "toggle:sound");

        // Slot 52: Change Language
        String currentLang = plugin.getLanguageManager().getPlayerLanguage(player);
        String langFlag = LanguageManager.getFlag(currentLang);
        String langName = LanguageManager.getDisplayName(currentLang);

        java.util.List<String> langLore = java.util.Arrays.asList(
                "",
                msg("gui.lang-current", "<gray>Current Language: <yellow>{name} [{code}]</yellow></gray>").replace("{name}", langName).replace("{code}", currentLang.toUpperCase()),
                "",
                msg("gui.lang-change-prompt", "<yellow>▶ Click to Change Language</yellow>")
        );

        Material mLang = isModernGui ? Material.PAPER : ItemUtil.resolveMaterial("KNOWLEDGE_BOOK", "BOOK");
        int cmdLang = isModernGui ? 90007 : 0;

        inventory.setItem(52, createGuiItem(mLang,
                "<gradient:#FF8C00:#FFD700><b>" + langFlag + " " + langName + "</b></gradient>",
                langLore,
                false, cmdLang));
        slotActions.put(52, "nav:change_language");

        // Slot 53: Next Page
        if (page + 1 < totalPages) {
            Material mNext = isModernGui ? Material.PAPER : Material.ARROW;
            int cmdNext = isModernGui ? 90009 : 0;
            inventory.setItem(53, createGuiItem(mNext,
                    msg("gui.next-page", "<yellow><b>Next Page ▶</b></yellow>"),
                    java.util.Collections.singletonList("<gray>" + (page + 2) + " / " + totalPages + "</gray>"),
                    false, cmdNext));
            slotActions.put(53, "nav:next");
        } else {
            inventory.setItem(53, ItemUtil.createDye("GRAY", "<dark_gray>Last Page ▶</dark_gray>",
                    java.util.Collections.singletonList("<gray>No more pages</gray>")));
            slotActions.put(53, "noop");
        }
    }

    private List<Sticker> getStickersForCurrentTab() {
        // The result is copied into a new ArrayList before removeIf, so filtering out locked
        // stickers never changes a list owned by the sticker manager.
        List<Sticker> list = new ArrayList<>(getTabStickers());
        if (!plugin.getConfigManager().isGuiShowLocked()) {
            list.removeIf(s -> !plugin.getPermissionManager().canUseSticker(player, s));
        }
        return list;
    }

    private List<Sticker> getTabStickers() {
        // Favorite and recent ids are resolved through the sticker manager; ids that no longer
        // resolve, or whose entry is not a sticker, are skipped.
        if ("favorites".equalsIgnoreCase(selectedCategory)) {
            Set<String> favIds = plugin.getPlayerDataManager().getFavorites(player.getUniqueId());
            List<Sticker> list = new ArrayList<>();
            for (String id : favIds) {
                Sticker s = plugin.getStickerManager().getStickerById(id);
                if (s != null && s.isSticker()) {
                    list.add(s);
                }
            }
            return list;
        } else if ("recents".equalsIgnoreCase(selectedCategory)) {
            List<String> recIds = plugin.getPlayerDataManager().getRecents(player.getUniqueId());
            List<Sticker> list = new ArrayList<>();
            // Recents keep the order of the stored id list.
            for (String id : recIds) {
                Sticker s = plugin.getStickerManager().getStickerById(id);
                if (s != null && s.isSticker()) {
                    list.add(s);
                }
            }
            return list;
        } else if (selectedCategory != null && selectedCategory.toLowerCase().startsWith("search:")) {
            String query = selectedCategory.substring("search:".length()).trim();
            return plugin.getStickerManager().searchStickersOnly(query);
        } else if (selectedCategory != null && !"all".equalsIgnoreCase(selectedCategory)) {
            // Any non-null value other than the special tabs is treated as a category id,
            // including an unknown one.
            return plugin.getStickerManager().getStickersOnlyByCategory(selectedCategory);
        } else {
            return new ArrayList<>(plugin.getStickerManager().getAllStickersOnly());
        }
    }

    /**
     * All item creation goes through ItemUtil.createCachedItem with the given name, lore, glow
     * flag and model data.
     */
    private ItemStack createGuiItem(@NotNull org.bukkit.Material material, @NotNull String name, @NotNull java.util.List<String> lore, boolean glowing, int customModelData) {
        return ItemUtil.createCachedItem(material, name, lore, glowing, customModelData);
    }

    private ItemStack createGuiItem(@NotNull org.bukkit.Material material, @NotNull String name, @NotNull java.util.List<String> lore, boolean glowing) {
        // Passes custom model data 0 for items that have no model of their own.
        return createGuiItem(material, name, lore, glowing, 0);
    }

    /**
     * Gets the action associated with the clicked slot.
     *
     * @param slot Clicked slot index
     * @return Action string or Sticker object
     */
    @Nullable
    public Object getActionForSlot(int slot) {
        // Returns the String command or Sticker recorded by the last render for this slot, or null
        // when the slot has no action.
        return slotActions.get(slot);
    }

    /**
     * Gets current page number.
     *
     * @return Page number
     */
    public int getPage() {
        return page;
    }

    /**
     * Gets active catalog category ID.
     *
     * @return Category ID
     */
    @Nullable
    public String getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Gets if grid mode is active.
     *
     * @return True if 28-grid mode is active
     */
    public boolean isGridMode() {
        return isGridMode;
    }

    /**
     * Required by InventoryHolder; it returns the inventory created in open(), so menus compare
     * equal to their open inventory only after open() has run.
     */
    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
