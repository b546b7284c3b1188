/*
 * Builds the 54-slot chest menus of the sticker plugin's admin panel. Each instance holds one
 * view, a page, an optional selected id and an optional filter. open() creates the inventory,
 * paints gray background panes, draws that view's items and shows it to the player. While drawing,
 * every clickable slot gets a colon-separated action string in slotActions, which click-handling
 * code reads back through getActionForSlot; the state fields are final, so another view or page
 * needs a new instance. Most views share a layout: a header bar in row 0, a content grid in rows
 * 1-3, a separator in row 4 and a footer in row 5, while the dashboard draws its own row 5
 * toolbar.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes itself as the holder to MenuUtil.createInventory, so the created inventory's Bukkit
 * holder is this object and its getInventory returns that same inventory. Apart from the
 * inventory, every field is set once in the constructor, so one instance describes exactly one
 * screen for one player.
 */
public class AdminMenu implements InventoryHolder {

    /** Resolves a material from a list of candidate names (modern and legacy). */
    private static Material mat(String... names) {
        return ItemUtil.resolveMaterial(names);
    }

    /**
     * Lists every screen the menu can draw. The switch statement in open() compiles without a case
     * for a new constant and would then show only background panes. The switch expression in
     * getViewTitle must cover all fifteen constants, so adding one there is required before the
     * class compiles again.
     */
    public enum AdminView {
        DASHBOARD,
        PACK_MANAGER,
        PACK_DETAILS,
        STICKER_BROWSER,
        STICKER_EDITOR,
        STICKER_MOVE_PICKER,
        LUCKPERMS_GROUPS,
        LUCKPERMS_GROUP_DETAILS,
        LUCKPERMS_PLAYERS,
        CONFIG_SETTINGS,
        LANGUAGES,
        STATS,
        MODERATION,
        BAN_ONLINE_SELECTOR,
        IMPORT_WIZARD
    }

    private final StickerPlugin plugin;
    private final Player player;
    private final AdminView currentView;
    private final int page;
    /**
     * Holds a different kind of key depending on the view: a category id for PACK_DETAILS, a
     * sticker id for STICKER_EDITOR and STICKER_MOVE_PICKER, a group name for
     * LUCKPERMS_GROUP_DETAILS, and an optional "sticker:<id>" prefix form for LUCKPERMS_GROUPS. It
     * is also shown in the title for the views that display a selection.
     */
    private final String selectedId;
    /**
     * Read in only two views. STICKER_BROWSER treats it as a category id, where null, empty or
     * "all" in any case means every sticker. IMPORT_WIZARD treats it as "MODE:dryRun" wizard
     * state.
     */
    private final String filter;
    /**
     * Stays null until open() runs, so getInventory returns null on a menu that has never been
     * opened.
     */
    private Inventory inventory;

    /**
     * Maps slot index to an action token. Every value stored here is a String: either "noop",
     * which marks a slot as deliberately inert, or a token starting with "admin:". Plain
     * background slots never get an entry, so a lookup for them yields null.
     */
    private final Map<Integer, Object> slotActions = new HashMap<>();

    public AdminMenu(@NotNull StickerPlugin plugin, @NotNull Player player, @NotNull AdminView currentView,
                     int page, @Nullable String selectedId, @Nullable String filter) {
        this.plugin = plugin;
        this.player = player;
        this.currentView = currentView;
        // Clamps only the lower bound, so -3 becomes 0. The upper bound depends on how many items
        // the view shows, so the sticker browser clamps it again after counting stickers.
        this.page = Math.max(0, page);
        this.selectedId = selectedId;
        this.filter = filter;
    }

    /** Short-hand constructor: first page, no selection and no filter */
    public AdminMenu(@NotNull StickerPlugin plugin, @NotNull Player player, @NotNull AdminView currentView) {
        this(plugin, player, currentView, 0, null, null);
    }

    /** Constructor opening the Dashboard */
    public AdminMenu(@NotNull StickerPlugin plugin, @NotNull Player player) {
        this(plugin, player, AdminView.DASHBOARD, 0, null, null);
    }

    /**
     * Looks up a localized string for this player and falls back to the given default when no
     * language manager exists. What getRawMessage does with a missing path is left to that
     * manager.
     */
    private String msg(String path, String def) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getRawMessage(player, path, def);
        }
        return def;
    }

    /**
     * Uses the localized list only when it is non-null and has at least one line. An empty
     * translation therefore falls back to the built-in default lines, rather than leaving an item
     * with no lore.
     */
    private List<String> msgList(String path, List<String> def) {
        if (plugin.getLanguageManager() != null) {
            List<String> list = plugin.getLanguageManager().getRawList(player, path);
            if (list != null && !list.isEmpty()) return list;
        }
        return def;
    }

    /**
     * Substitutes "{key}" placeholders line by line and returns a new list, leaving the input
     * untouched. For example, the line "Current: <white>{current}</white>" with current=EN becomes
     * "Current: <white>EN</white>". Entries are applied in the map's iteration order, so a value
     * that itself contains another "{key}" may or may not be expanded, depending on that order.
     */
    private List<String> replaceLore(List<String> lines, Map<String, String> ph) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            String r = line;
            for (Map.Entry<String, String> e : ph.entrySet()) {
                r = r.replace("{" + e.getKey() + "}", e.getValue());
            }
            out.add(r);
        }
        return out;
    }

    /**
     * Builds and shows the menu in a fixed order. The title is computed first, then the 54-slot
     * inventory is created, then the background fills every slot, and then the view-specific
     * renderer overwrites the slots it uses. Only after all of that is the inventory opened for
     * the player.
     */
    public void open() {
        String title = getViewTitle();
        // Must run before any render method, because each of them writes straight into this
        // inventory field. The title markup is converted by ColorUtil.parseGuiText before being
        // handed to the inventory factory.
        inventory = MenuUtil.createInventory(this, 54, ColorUtil.parseGuiText(title));
        fillBackground();

        // Dispatches to exactly one renderer. Several renderers return early when selectedId is
        // null or does not resolve, in which case the player sees only the background with no
        // registered actions.
        switch (currentView) {
            case DASHBOARD -> renderDashboard();
            case PACK_MANAGER -> renderPackManager();
            case PACK_DETAILS -> renderPackDetails();
            case STICKER_BROWSER -> renderStickerBrowser();
            case STICKER_EDITOR -> renderStickerEditor();
            case STICKER_MOVE_PICKER -> renderStickerMovePicker();
            case LUCKPERMS_GROUPS -> renderLuckPermsGroups();
            case LUCKPERMS_GROUP_DETAILS -> renderLuckPermsGroupDetails();
            case LUCKPERMS_PLAYERS -> renderLuckPermsPlayers();
            case CONFIG_SETTINGS -> renderConfigSettings();
            case LANGUAGES -> renderLanguagesView();
            case STATS -> renderStatsView();
            case MODERATION -> renderModerationView();
            case BAN_ONLINE_SELECTOR -> renderBanOnlineSelector();
            case IMPORT_WIZARD -> renderImportWizard();
        }

        // Runs last, so the player never sees a half-drawn inventory.
        player.openInventory(inventory);
    }

    /**
     * Limits text to maxLength characters, counting the trailing ellipsis. For example,
     * truncate("abcdefghijklmnop", 14) keeps the first 13 characters and appends one ellipsis
     * character, giving 14 in total. Null yields an empty string, and text of exactly maxLength
     * characters is returned unchanged.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 1) + "\u2026";
    }

    private String getViewTitle() {
        // Turns underscores into spaces before truncating to 14 characters. For example,
        // "vip_pack_summer_2" becomes "vip pack summer 2", which is 17 characters, and is then
        // shortened to "vip pack summ" plus an ellipsis. The result is only used by the views
        // whose title shows the selection.
        String sel = selectedId != null ? truncate(selectedId.replace("_", " "), 14) : "";
        return switch (currentView) {
            // Only the dashboard title is routed through the language manager. Every other view
            // title is fixed markup.
            case DASHBOARD -> msg("admin-gui.title", "<gradient:#FF5555:#FFAA00><b>\u2726 VebaStickers Admin Dashboard \u2726</b></gradient>");
            case PACK_MANAGER -> "<gradient:#4E65FF:#92EFFD><b>Packs</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Manage</gray>";
            case PACK_DETAILS -> "<gradient:#4E65FF:#92EFFD><b>Pack</b></gradient> <dark_gray>\u00bb</dark_gray> <yellow>" + sel + "</yellow>";
            case STICKER_BROWSER -> "<gradient:#FF8C00:#FFD700><b>Stickers</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Browse</gray>";
            case STICKER_EDITOR -> "<gradient:#FF8C00:#FFD700><b>Edit</b></gradient> <dark_gray>\u00bb</dark_gray> <yellow>" + sel + "</yellow>";
            case STICKER_MOVE_PICKER -> "<gradient:#FFAA00:#FF5555><b>Move</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Target Pack</gray>";
            case LUCKPERMS_GROUPS -> "<gradient:#A8FF78:#78FFD6><b>Groups</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Permissions</gray>";
            case LUCKPERMS_GROUP_DETAILS -> "<gradient:#A8FF78:#78FFD6><b>Group</b></gradient> <dark_gray>\u00bb</dark_gray> <yellow>" + sel + "</yellow>";
            case LUCKPERMS_PLAYERS -> "<gradient:#A8FF78:#78FFD6><b>Players</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Permissions</gray>";
            case CONFIG_SETTINGS -> "<gradient:#FFD700:#FFA500><b>Settings</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Live Config</gray>";
            case LANGUAGES -> "<gradient:#E0C3FC:#8EC5FC><b>Language</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Server</gray>";
            case STATS -> "<gradient:#FFD700:#FFA500><b>Analytics</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Overview</gray>";
            case MODERATION -> "<gradient:#FF416C:#FF4B2B><b>Moderation</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Restrictions</gray>";
            case BAN_ONLINE_SELECTOR -> "<gradient:#FF416C:#FF4B2B><b>Restrict</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Players</gray>";
            case IMPORT_WIZARD -> "<gradient:#00D2FF:#3A7BD5><b>Import</b></gradient> <dark_gray>\u00bb</dark_gray> <gray>Migration Hub</gray> <gold>[BETA]</gold>";
        };
    }

    private void fillBackground() {
        // Puts one blank-named gray pane in all 54 slots without registering any action, so slots
        // that a view leaves alone return null from getActionForSlot.
        ItemStack bg = ItemUtil.createPane("GRAY", " ");
        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, bg);
        }
    }

    /**
     * Renders the header identity bar in row 0 (slots 0-8):
     * [plugin hub][sep][view badge][sep][refresh]
     */
    private void renderHeader(@NotNull String viewBadgeTitle, @Nullable Material badgeIcon, @Nullable List<String> badgeLore) {
        // Counts all stickers again on every header render, so the identity card always reflects
        // the current registry at the moment the menu is opened.
        int totalStickers = plugin.getStickerManager().getAllStickers().size();

        // ── Row 0: Identity bar ──────────────────────────────────────────────
        List<String> identityLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Plugin: <yellow>VebaStickers</yellow></gray>",
            "<gray>Version: <gold>v" + plugin.getDescription().getVersion() + "</gold></gray>",
            "<gray>Total Stickers: <aqua>" + totalStickers + "</aqua></gray>",
            "<dark_gray>────────────────────</dark_gray>",
            "<yellow>▶ Click to refresh</yellow>"
        );
        // The identity card shows the plugin version read from the Bukkit plugin description
        // together with the sticker count computed above.
        inventory.setItem(0, createGuiItem(Material.NETHER_STAR,
            "<gradient:#FF5555:#FFAA00><b>⚡ VebaStickers Enterprise</b></gradient>", identityLore, true));
        // Both slot 0 and slot 8 map to the same refresh token, so either end of the header bar
        // reloads the current view.
        slotActions.put(0, "admin:refresh");

        // Separator lines in row 0
        ItemStack sep = ItemUtil.createPane("GRAY", "<dark_gray>✦</dark_gray>");
        // Separator panes are registered as "noop" rather than left unmapped, which marks them as
        // known, inert header slots.
        inventory.setItem(1, sep);  slotActions.put(1, "noop");
        inventory.setItem(2, sep);  slotActions.put(2, "noop");
        inventory.setItem(3, sep);  slotActions.put(3, "noop");

        // View badge at slot 4
        Material icon = badgeIcon != null ? badgeIcon : Material.COMPASS;
        // Uses a compass and a generic one-line lore when the caller passes null for the icon or
        // the lore.
        List<String> lore = badgeLore != null ? badgeLore : Collections.singletonList("<gray>Active view in enterprise console.</gray>");
        inventory.setItem(4, createGuiItem(icon, viewBadgeTitle, lore, true));
        slotActions.put(4, "noop");

        inventory.setItem(5, sep);  slotActions.put(5, "noop");
        inventory.setItem(6, sep);  slotActions.put(6, "noop");
        inventory.setItem(7, sep);  slotActions.put(7, "noop");

        // Refresh button at slot 8
        inventory.setItem(8, createGuiItem(mat("SPYGLASS", "COMPASS"),
            "<gradient:#4E65FF:#92EFFD><b>🔄 Quick Refresh</b></gradient>",
            Collections.singletonList("<gray>Click to reload active view.</gray>"), false, 90004));
        // The refresh button is given a custom model data value of 90004 through the five-argument
        // createGuiItem. The identity card at slot 0 uses the four-argument form, which passes 0.
        slotActions.put(8, "admin:refresh");
    }

    /**
     * Renders the standardized footer navigation bar:
     * slot 45=Back, 47=Previous page, 49=center action, 51=Next page, 53=Close.
     */
    private void renderFooter(boolean hasBack, @Nullable String backAction,
                               boolean hasPaging, int curPage, int maxPages,
                               @Nullable String pageActionBase,
                               @Nullable ItemStack centerItem, @Nullable String centerAction) {
        // Every footer slot gets either a button or this separator, and every one of slots 45-53
        // gets a mapping. The only exception is slot 49, which is left unmapped when a center item
        // comes without an action.
        ItemStack sep = ItemUtil.createPane("GRAY", "<dark_gray>✦</dark_gray>");

        // Slot 45: Back button
        if (hasBack && backAction != null) {
            // Both a true flag and a non-null backAction are needed for the back button to appear;
            // otherwise slot 45 becomes an inert separator.
            inventory.setItem(45, createGuiItem(Material.ARROW,
                "<yellow><b>◀ Back</b></yellow>",
                Collections.singletonList("<gray>Return to previous view.</gray>"), false, 90008));
            slotActions.put(45, backAction);
        } else {
            inventory.setItem(45, sep);
            slotActions.put(45, "noop");
        }
        inventory.setItem(46, sep); slotActions.put(46, "noop");

        // Slot 47: Previous page
        if (hasPaging && pageActionBase != null) {
            // curPage is 0-based here while the label is 1-based. On the second of three pages
            // (curPage 1), the button reads "Previous Page (1/3)", naming the page it leads to,
            // and maps to pageActionBase + ":0".
            if (curPage > 0) {
                inventory.setItem(47, createGuiItem(Material.SPECTRAL_ARROW,
                    "<yellow><b>◀ Previous Page (" + curPage + "/" + maxPages + ")</b></yellow>",
                    Collections.emptyList(), false, 90008));
                slotActions.put(47, pageActionBase + ":" + (curPage - 1));
            } else {
                // On the first page a gray dye replaces the arrow and is mapped to "noop", so the
                // slot still reads as a disabled control.
                inventory.setItem(47, ItemUtil.createDye("GRAY", "<dark_gray>◀ First Page</dark_gray>",
                    Collections.singletonList("<gray>You are at the start.</gray>")));
                slotActions.put(47, "noop");
            }
        } else {
            inventory.setItem(47, sep); slotActions.put(47, "noop");
        }
        inventory.setItem(48, sep); slotActions.put(48, "noop");

        // Slot 49: Center button
        if (centerItem != null) {
            inventory.setItem(49, centerItem);
            // When a center item is given but centerAction is null, the item is drawn but no
            // mapping is stored for slot 49. That differs from the separator case, which stores
            // "noop".
            if (centerAction != null) slotActions.put(49, centerAction);
        } else {
            inventory.setItem(49, sep); slotActions.put(49, "noop");
        }

        inventory.setItem(50, sep); slotActions.put(50, "noop");

        // Slot 51: Next page
        if (hasPaging && pageActionBase != null) {
            // With curPage 1 of 3 pages, the check 1 < 2 passes; the label shows curPage + 2 = 3,
            // and the token ends in ":2". On the last page (curPage 2) the gray "Last Page" dye is
            // used instead.
            if (curPage < maxPages - 1) {
                inventory.setItem(51, createGuiItem(Material.SPECTRAL_ARROW,
                    "<yellow><b>Next Page (" + (curPage + 2) + "/" + maxPages + ") ▶</b></yellow>",
                    Collections.emptyList(), false, 90009));
                slotActions.put(51, pageActionBase + ":" + (curPage + 1));
            } else {
                inventory.setItem(51, ItemUtil.createDye("GRAY", "<dark_gray>Last Page ▶</dark_gray>",
                    Collections.singletonList("<gray>You are at the end.</gray>")));
                slotActions.put(51, "noop");
            }
        } else {
            inventory.setItem(51, sep); slotActions.put(51, "noop");
        }
        inventory.setItem(52, sep); slotActions.put(52, "noop");

        // Slot 53: Close
        inventory.setItem(53, createGuiItem(Material.BARRIER, "<red><b>Close</b></red>",
            Collections.singletonList("<gray>Exit admin panel.</gray>"), false, 90010));
        // Close is always present in the shared footer, whatever flags are passed.
        slotActions.put(53, "admin:close");
    }

    /**
     * Fills a full row (9 slots) with pane separators for visual breathing space.
     */
    private void renderSeparatorRow(int row) {
        ItemStack line = ItemUtil.createPane("GRAY", "<dark_gray>─</dark_gray>");
        // Row numbers are 0-based, so row 4 covers slots 36-44. Views whose grid uses slots 37-43,
        // such as the sticker browser and the stats view, do not call this.
        int start = row * 9;
        for (int i = 0; i < 9; i++) {
            inventory.setItem(start + i, line);
            slotActions.put(start + i, "noop");
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderDashboard() {
        // The dashboard gathers all its figures up front so the lore lists below are plain string
        // building.
        int totalStickers = plugin.getStickerManager().getAllStickers().size();
        int totalCategories = plugin.getStickerManager().getCategories().size();
        String activeLang = plugin.getLanguageManager().getServerLanguage().toUpperCase();
        String sha1 = plugin.getResourcePackManager() != null
            ? plugin.getResourcePackManager().getCachedSha1() : "N/A";
        // Hashes longer than 10 characters are cut to their first 10 characters plus "...";
        // shorter values, including the "N/A" fallback, are shown whole.
        String shortSha1 = sha1.length() > 10 ? sha1.substring(0, 10) + "..." : sha1;
        long packSizeKb = 0;
        File zip = new File(plugin.getDataFolder(), "VebaStickers_ResourcePack.zip");
        // Integer division rounds down, so a 2,560,000-byte zip shows as 2500 KB and any file
        // under 1024 bytes shows as 0. A missing file also shows 0.
        if (zip.exists()) packSizeKb = zip.length() / 1024;
        com.calverel.sticker.pack.PackHttpServer httpSrv = plugin.getResourcePackManager().getHttpServer();
        // The ONLINE or OFFLINE label follows only the config flag. When the label says ONLINE,
        // the port shown is the running server's port if a server object exists and reports
        // running, and otherwise the configured port.
        String httpStatus = plugin.getConfigManager().isHttpServerEnabled()
            ? "<green>ONLINE (" + (httpSrv != null && httpSrv.isRunning() ? httpSrv.getPort() : plugin.getConfigManager().getHttpServerPort()) + ")</green>"
            : "<red>OFFLINE</red>";
        boolean lp = plugin.getPermissionManager().isLuckPermsHooked();
        // Being true here guarantees the update checker is non-null, which later lets the update
        // slot call getLatestVersion without another null check.
        boolean updateAvail = plugin.getUpdateChecker() != null && plugin.getUpdateChecker().isUpdateAvailable();

        // Header row 0
        renderHeader(
            "<gradient:#FF5555:#FFAA00><b>⚡ Admin Dashboard</b></gradient>",
            Material.NETHER_STAR,
            Arrays.asList("<gray>System Status: <green>Operational</green></gray>", "<yellow>▶ Click to refresh</yellow>")
        );

        // ── Row 1: Main management actions ──────────────────────────────────
        // Pack Manager
        List<String> packLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Browse available packs,</gray>",
            "<gray>create new categories and</gray>",
            "<gray>manage VIP permissions.</gray>",
            "",
            "<yellow>▶ Click to Manage Packs</yellow>"
        );
        // Row 1 places its four main entry points on the even slots 10, 12, 14 and 16, leaving the
        // slots between them as unmapped background.
        inventory.setItem(10, createGuiItem(mat("CHEST_MINECART", "STORAGE_MINECART"),
            "<gradient:#4E65FF:#92EFFD><b>📦 Pack & Category Manager</b></gradient>", packLore, false));
        slotActions.put(10, "admin:view_packs");

        // Sticker Browser
        List<String> stickerLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Visually inspect all stickers,</gray>",
            "<gray>move between categories, adjust</gray>",
            "<gray>permissions and size profiles.</gray>",
            "",
            "<yellow>▶ Open Sticker Browser</yellow>"
        );
        inventory.setItem(12, createGuiItem(Material.ITEM_FRAME,
            "<gradient:#FF8C00:#FFD700><b>🖼️ Sticker Browser & Inspector</b></gradient>", stickerLore, false));
        // Carries page 0 and the filter "all" inside the token, so the browser opens on its first
        // page with no category filter.
        slotActions.put(12, "admin:view_stickers:0:all");

        // LuckPerms Hub
        List<String> lpLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>LuckPerms Status: " + (lp ? "<green>Connected ✔</green>" : "<red>Not Connected ✖</red>") + "</gray>",
            "<gray>Grant pack access to groups</gray>",
            "<gray>(default, vip, mvp) with 1-click.</gray>",
            "",
            "<yellow>▶ Open Permission Hub</yellow>"
        );
        // The permissions card glows only when the permission hook reports connected, so its look
        // mirrors the status line in its lore.
        inventory.setItem(14, createGuiItem(mat("TOTEM_OF_UNDYING", "TOTEM"),
            "<gradient:#A8FF78:#78FFD6><b>👑 LuckPerms & Permissions</b></gradient>", lpLore, lp));
        slotActions.put(14, "admin:view_luckperms");

        // Settings
        List<String> cfgLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Toggle HTTP server, cooldowns,</gray>",
            "<gray>sound effects and chat settings</gray>",
            "<gray>instantly in-game.</gray>",
            "",
            "<yellow>▶ Manage Live Settings</yellow>"
        );
        inventory.setItem(16, createGuiItem(mat("COMPARATOR", "REDSTONE_COMPARATOR"),
            "<gradient:#FFD700:#FFA500><b>⚙️ Live Plugin Settings</b></gradient>", cfgLore, false));
        slotActions.put(16, "admin:view_settings");

        // ── Row 2: Language ────────────────────────────────────────────────
        List<String> langLore = replaceLore(msgList("admin-gui.lang-lore", Arrays.asList(
            "<gray>Current: <white>{current}</white></gray>",
            "<yellow>▶ Click to switch server language</yellow>"
        )), Collections.singletonMap("current", activeLang));
        // The localized lore list is passed through replaceLore, so translations can place the
        // {current} placeholder anywhere. The language code was upper-cased before substitution.
        inventory.setItem(20, createGuiItem(Material.BOOK,
            msg("admin-gui.lang-title", "<light_purple><b>🌐 Server Language Selector</b></light_purple>"),
            langLore, false, 90007));
        slotActions.put(20, "admin:view_languages");

        // ── Row 2: Status ──────────────────────────────────────────────────
        Map<String, String> statusPh = new HashMap<>();
        // These six keys are the placeholders that the status lore can use. Any other {name} left
        // in a translated line stays as literal text.
        statusPh.put("lang", activeLang);
        statusPh.put("stickers", String.valueOf(totalStickers));
        statusPh.put("categories", String.valueOf(totalCategories));
        statusPh.put("http", httpStatus);
        statusPh.put("sha1", shortSha1);
        statusPh.put("size", String.valueOf(packSizeKb));
        List<String> statusLore = replaceLore(msgList("admin-gui.status-lore", Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Active Language: <white>{lang}</white></gray>",
            "<gray>Total Stickers: <gold>{stickers}</gold></gray>",
            "<gray>Total Categories: <gold>{categories}</gold></gray>",
            "<gray>HTTP Server: <white>{http}</white></gray>",
            "<gray>SHA-1 Hash: <yellow>{sha1}</yellow></gray>",
            "<gray>Pack Size: <aqua>{size} KB</aqua></gray>",
            "<dark_gray>────────────────────</dark_gray>"
        )), statusPh);
        inventory.setItem(22, createGuiItem(Material.BEACON,
            msg("admin-gui.status-title", "<gradient:#4E65FF:#92EFFD><b>⚡ System Overview & Health</b></gradient>"),
            statusLore, true));
        // Clicking the health card re-renders the dashboard, which recomputes every figure shown
        // in it.
        slotActions.put(22, "admin:refresh");

        // ── Row 2: Stats ─────────────────────────────────────────────────
        List<String> statsLore = msgList("admin-gui.stats-lore", Arrays.asList(
            "<gray>View top sent stickers across server.</gray>",
            "<yellow>▶ Click to view leaderboard</yellow>"
        ));
        inventory.setItem(24, createGuiItem(Material.GOLD_INGOT,
            msg("admin-gui.stats-title", "<yellow><b>📊 Live Usage Analytics</b></yellow>"),
            statsLore, false));
        slotActions.put(24, "admin:view_stats");

        // ── Row 3: Player permissions ──────────────────────────────────────
        List<String> playerPermLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Grant/revoke pack or sticker</gray>",
            "<gray>permissions for online players.</gray>",
            "",
            "<yellow>▶ Open Player Permissions</yellow>"
        );
        inventory.setItem(28, createGuiItem(mat("PLAYER_HEAD", "SKULL_ITEM"),
            "<aqua><b>👤 Player Permission Matrix</b></aqua>", playerPermLore, false));
        // The head sits at slot 28. Slot 29 is mapped to the same action without an item, so the
        // background pane beside the head opens the same screen.
        slotActions.put(28, "admin:lp_view_players");
        slotActions.put(29, "admin:lp_view_players");

        // ── Row 3: Moderation ────────────────────────────────────────────
        List<String> modLore = msgList("admin-gui.moderation-lore", Arrays.asList(
            "<gray>View and unban players restricted from stickers.</gray>",
            "<yellow>▶ Click to view banned players</yellow>"
        ));
        inventory.setItem(30, createGuiItem(mat("IRON_BARS", "IRON_FENCE"),
            msg("admin-gui.moderation-title", "<red><b>🔨 Moderation & Ban List</b></red>"),
            modLore, false));
        slotActions.put(30, "admin:view_moderation");
        // Slot 31 gets the moderation action without an item of its own, pairing the background
        // pane with the card at slot 30, as slot 29 does for the players card.
        slotActions.put(31, "admin:view_moderation");

        // ── Row 3: Discord ─────────────────────────────────────────────────
        boolean discordMaster = plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isMasterEnabled();
        // Only whether the URL string is empty is displayed; the URL itself never appears in the
        // lore.
        String discordUrl = plugin.getDiscordWebhookManager() != null ? plugin.getDiscordWebhookManager().getWebhookUrl() : "";
        List<String> discordLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Master Bridge: " + (discordMaster ? "<green>ACTIVE</green>" : "<red>DISABLED</red>") + "</gray>",
            "<gray>Target Channel: " + (discordUrl.isEmpty() ? "<red>Not Configured</red>" : "<white>Configured</white>") + "</gray>",
            "<gray>Chat Mirroring, Sticker Embeds,</gray>",
            "<gray>Advancements, Deaths, Joins/Quits</gray>",
            "",
            "<yellow>▶ Open 54-Slot Discord Settings</yellow>"
        );
        // The webhook card glows exactly when the master switch is on.
        inventory.setItem(32, createGuiItem(mat("ECHO_SHARD", "ENDER_PEARL", "EMERALD"),
            "<gradient:#5865F2:#57F287><b>✦ Discord Webhook Hub ✦</b></gradient>", discordLore, discordMaster));
        slotActions.put(32, "admin:view_discord");

        // ── Row 3: Help/Docs ───────────────────────────────────────────────
        List<String> docLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>View command reference and</gray>",
            "<gray>configuration instructions.</gray>",
            "",
            "<yellow>▶ Print Chat Help Guide</yellow>"
        );
        inventory.setItem(34, createGuiItem(mat("WRITABLE_BOOK", "BOOK_AND_QUILL"),
            "<light_purple><b>📖 Command Reference Guide</b></light_purple>", docLore, false));
        // Slot 33 is the empty neighbour of the guide book at slot 34, and both map to the help
        // action.
        slotActions.put(33, "admin:help_info");
        slotActions.put(34, "admin:help_info");

        // ── Row 4: Separator ──────────────────────────────────────────────
        renderSeparatorRow(4);

        // ── Row 5: System toolbar ───────────────────────────────────────
        // Rebuild
        List<String> rebuildLore = msgList("admin-gui.rebuild-lore", Arrays.asList(
            "<gray>Regenerates Java textures, 3x3 tiles,</gray>",
            "<gray>Bedrock .mcpack, and updates SHA-1.</gray>",
            "<yellow>▶ Click to execute sync</yellow>"
        ));
        // The dashboard fills row 5 itself instead of calling renderFooter, replacing the back and
        // paging buttons with system tools. Every slot from 45 to 53 still gets an item or a
        // separator, plus a mapping.
        inventory.setItem(45, createGuiItem(Material.ANVIL,
            msg("admin-gui.rebuild-title", "<green><b>🔄 Rebuild & Sync Resource Pack</b></green>"),
            rebuildLore, false));
        slotActions.put(45, "admin:rebuild_pack");

        // Import & Migration Hub (BETA)
        List<String> importLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gold>⚠ BETA Feature</gold> <gray>- Back up first!</gray>",
            "<gray>Migrate from ItemsAdder, Oraxen,</gray>",
            "<gray>Nexo, local ZIPs or URL/GDrive.</gray>",
            "<gray>Includes Dry-Run & Rollback!</gray>",
            "",
            "<yellow>▶ Open Import & Migration Hub</yellow>"
        );
        inventory.setItem(46, createGuiItem(Material.HOPPER,
            "<aqua><b>📥 Import & Migration Hub</b></aqua> <gold><b>[BETA]</b></gold>", importLore, false));
        slotActions.put(46, "admin:view_import");

        // Reload
        List<String> reloadLore = msgList("admin-gui.reload-lore", Arrays.asList(
            "<gray>Reloads config.yml, stickers.yml, and languages.</gray>",
            "<yellow>▶ Click to reload</yellow>"
        ));
        inventory.setItem(47, createGuiItem(mat("REDSTONE_TORCH", "REDSTONE_TORCH_ON"),
            msg("admin-gui.reload-title", "<gold><b>⚙ Reload Configurations</b></gold>"),
            reloadLore, false));
        slotActions.put(47, "admin:reload_all");

        // Separator
        ItemStack sep = ItemUtil.createPane("GRAY", "<dark_gray>✦</dark_gray>");
        // Slots 48, 50 and 52 are inert separators spacing out the toolbar buttons.
        inventory.setItem(48, sep); slotActions.put(48, "noop");

        // Check Updates / 1-Click Download
        List<String> updateLore = new ArrayList<>();
        updateLore.add("<dark_gray>────────────────────</dark_gray>");
        updateLore.add("<gray>Current Version: <white>v" + plugin.getDescription().getVersion() + "</white></gray>");
        // Reached only when updateAvail is true, which already required a non-null update checker.
        if (updateAvail) {
            updateLore.add("<gray>Latest Release: <gold>v" + plugin.getUpdateChecker().getLatestVersion() + "</gold></gray>");
            updateLore.add("<green>✔ Update is ready to install!</green>");
            updateLore.add("<dark_gray>────────────────────</dark_gray>");
            updateLore.add("<gold><b>▶ Click to 1-Click Download & Update</b></gold>");
        } else {
            updateLore.add("<green>✔ You are running the latest version.</green>");
            updateLore.add("<dark_gray>────────────────────</dark_gray>");
            updateLore.add("<yellow>▶ Click to re-check GitHub</yellow>");
        }
        inventory.setItem(49, createGuiItem(updateAvail ? Material.EMERALD : Material.COMPASS,
            updateAvail ? "<gradient:#FFD700:#FFA500><b>⚡ 1-Click Update Available!</b></gradient>"
                        : "<gradient:#4E65FF:#92EFFD><b>⚡ Check for Updates</b></gradient>",
            updateLore, updateAvail));
        // The same slot switches between two tokens: a download when an update is known, otherwise
        // a fresh check.
        slotActions.put(49, updateAvail ? "admin:download_update" : "admin:check_update");

        inventory.setItem(50, sep); slotActions.put(50, "noop");

        // Web Server
        List<String> webLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Status: " + httpStatus + "</gray>",
            "",
            "<yellow>▶ Click to view web server details</yellow>"
        );
        inventory.setItem(51, createGuiItem(Material.DAYLIGHT_DETECTOR,
            "<aqua><b>🌐 Web Server Status</b></aqua>", webLore, false));
        slotActions.put(51, "admin:web_server_info");

        inventory.setItem(52, sep); slotActions.put(52, "noop");

        // Close
        inventory.setItem(53, createGuiItem(Material.BARRIER, "<red><b>Close</b></red>",
            Collections.singletonList("<gray>Exit admin dashboard.</gray>"), false, 90010));
        // Drawn here directly because the dashboard never calls renderFooter, which would
        // otherwise provide the close button.
        slotActions.put(53, "admin:close");
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderPackManager() {
        // Copies the categories into a list so they can be read by index in the loop below.
        List<StickerCategory> cats = new ArrayList<>(plugin.getStickerManager().getCategories());

        // Header
        renderHeader(
            "<gradient:#4E65FF:#92EFFD><b>📦 Pack & Category Manager (" + cats.size() + ")</b></gradient>",
            mat("CHEST_MINECART", "STORAGE_MINECART"),
            Arrays.asList("<gray>Define categories, adjust permissions</gray>", "<gray>and configure VIP access.</gray>")
        );

        // Uses 21 grid slots, columns 1-7 of rows 1-3. There is no paging, so categories past the
        // 21st are not shown.
        int[] gridSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        for (int i = 0; i < cats.size() && i < gridSlots.length; i++) {
            StickerCategory cat = cats.get(i);
            // Counts each category's stickers separately, so this view makes one registry lookup
            // per category shown.
            int count = plugin.getStickerManager().getStickersByCategory(cat.getId()).size();
            String perm = cat.getPermission();
            String permText = (perm != null && !perm.isEmpty()) ? "<gold>" + perm + "</gold>" : "<green>Public (No Perm)</green>";

            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>ID: <yellow>" + cat.getId() + "</yellow></gray>",
                "<gray>Stickers: <white>" + count + " items</white></gray>",
                "<gray>Required Perm: " + permText + "</gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Left Click: Details & Permissions</yellow>",
                "<red>▶ Right Click: Delete Category</red>"
            );
            inventory.setItem(gridSlots[i], createGuiItem(cat.getIcon(), cat.getName(), lore, false));
            // The token carries only the category id; the lore offers different left and right
            // click meanings, but the click type is not part of the stored string.
            slotActions.put(gridSlots[i], "admin:pack_action:" + cat.getId());
        }

        // Separator before footer
        renderSeparatorRow(4);

        // Create new category button in center of footer
        ItemStack createItem = createGuiItem(Material.EMERALD, "<green><b>➕ Create New Category</b></green>",
            Arrays.asList("<gray>Define a new empty category</gray>", "<gray>or VIP sticker pack.</gray>", "", "<yellow>▶ Click to Create</yellow>"),
            false);
        // Paging is off, so slots 47 and 51 become separators, and the create button takes the
        // center slot with its prompt action.
        renderFooter(true, "admin:back_dashboard", false, 0, 1, null, createItem, "admin:prompt_create_category");

        // Import & Migration Hub button placed in footer slot 51
        inventory.setItem(51, createGuiItem(Material.HOPPER,
            "<aqua><b>📥 Import & Migrate</b></aqua> <gold><b>[BETA]</b></gold>",
            Arrays.asList(
                "<gold>⚠ BETA:</gold> <gray>Back up configs before importing.</gray>",
                "<gray>ItemsAdder, Oraxen, Nexo,</gray>",
                "<gray>local ZIPs or remote URLs.</gray>"
            ), false));
        // This must come after renderFooter, because the footer has just placed a separator and
        // "noop" on slot 51; setting the item earlier would be overwritten.
        slotActions.put(51, "admin:view_import");
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderPackDetails() {
        // With no selection, or an id that no category matches, nothing is drawn past the
        // background, so the screen has no back or close button mapped.
        if (selectedId == null) return;
        StickerCategory cat = plugin.getStickerManager().getCategory(selectedId);
        if (cat == null) return;
        List<Sticker> stickers = plugin.getStickerManager().getStickersByCategory(cat.getId());

        String perm = cat.getPermission();
        // A null or empty permission counts as public; any other value is shown as the required
        // node.
        String permText = (perm != null && !perm.isEmpty()) ? "<gold>" + perm + "</gold>" : "<green>Public (No Perm)</green>";

        // Header
        renderHeader(
            "<gradient:#4E65FF:#92EFFD><b>📦 Pack: " + cat.getName() + "</b></gradient>",
            cat.getIcon(),
            Arrays.asList(
                "<gray>ID: <yellow>" + cat.getId() + "</yellow></gray>",
                "<gray>Stickers: <white>" + stickers.size() + " items</white></gray>",
                "<gray>Permission: " + permText + "</gray>"
            )
        );

        // ── Pack info card (center) ────────────────────────────────────────
        List<String> infoLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>ID: <yellow>" + cat.getId() + "</yellow></gray>",
            "<gray>Sticker Count: <white>" + stickers.size() + " stickers</white></gray>",
            "<gray>Permission Node: " + permText + "</gray>",
            "<dark_gray>────────────────────</dark_gray>"
        );
        inventory.setItem(13, createGuiItem(cat.getIcon(), cat.getName(), infoLore, true));
        slotActions.put(13, "noop");

        // ── Action rows ────────────────────────────────────────────────────
        // View stickers in this pack
        List<String> viewStickersLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Browse and inspect the " + stickers.size() + "</gray>",
            "<gray>stickers belonging to this pack.</gray>",
            "",
            "<yellow>▶ View Stickers</yellow>"
        );
        inventory.setItem(20, createGuiItem(Material.ITEM_FRAME,
            "<gold><b>🖼️ View Pack Stickers</b></gold>", viewStickersLore, false));
        // Moves to the sticker browser filtered to this category through a dedicated filter token
        // rather than a view_stickers token.
        slotActions.put(20, "admin:filter_category:" + cat.getId());

        // LuckPerms config for this pack
        List<String> lpLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Pack Node: <yellow>vebastickers.pack." + cat.getId().toLowerCase() + "</yellow></gray>",
            "<gray>Toggle access permissions for</gray>",
            "<gray>ranks (VIP, MVP, etc.) with 1-click.</gray>",
            "",
            "<yellow>▶ Manage Group Permissions</yellow>"
        );
        inventory.setItem(22, createGuiItem(mat("TOTEM_OF_UNDYING", "TOTEM"),
            "<green><b>👑 Configure Rank Permissions</b></green>", lpLore, false));
        // Opens group permission editing for the pack named by the id in the token.
        slotActions.put(22, "admin:lp_pack_groups:" + cat.getId());

        // Toggle Permission requirement
        boolean isVip = perm != null && !perm.isEmpty();
        // isVip follows the same null-or-empty rule as permText, so the toggle's icon, glow and
        // lore always agree with the header.
        List<String> permToggleLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Current State: " + (isVip ? "<gold>VIP / Permission Protected</gold>" : "<green>Public (Free)</green>") + "</gray>",
            "",
            isVip ? "<yellow>▶ Click to Make Public</yellow>" : "<yellow>▶ Click to Add VIP Perm (vebastickers.pack." + cat.getId() + ")</yellow>"
        );
        inventory.setItem(24, createGuiItem(
            isVip ? mat("GOLDEN_HELMET", "GOLD_HELMET") : mat("CHAINMAIL_HELMET", "CHAINMAIL_HELMET"),
            "<yellow><b>🔑 Toggle Permission Requirement</b></yellow>", permToggleLore, isVip));
        // The same token is stored whether the pack is public or protected; which way it toggles
        // depends on the pack's state when it is handled.
        slotActions.put(24, "admin:toggle_pack_perm:" + cat.getId());

        // Delete Pack
        List<String> deleteLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Deletes this category and moves</gray>",
            "<gray>contained stickers to 'default'.</gray>",
            "",
            "<red>▶ Permanently Delete Pack</red>"
        );
        inventory.setItem(31, createGuiItem(Material.TNT,
            "<red><b>🗑️ Delete Pack</b></red>", deleteLore, false));
        // The delete token carries only the category id; what happens to the pack's stickers is
        // decided wherever the token is handled.
        slotActions.put(31, "admin:delete_pack:" + cat.getId());

        // Separator
        renderSeparatorRow(4);

        // Footer navigation
        renderFooter(true, "admin:view_packs", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderStickerBrowser() {
        List<Sticker> all;
        // A null, empty or "all" filter, compared case-insensitively, lists every sticker;
        // anything else is passed on as a category id.
        if (filter != null && !filter.isEmpty() && !"all".equalsIgnoreCase(filter)) {
            all = plugin.getStickerManager().getStickersByCategory(filter);
        } else {
            all = new ArrayList<>(plugin.getStickerManager().getAllStickers());
        }

        // 28 equals the length of gridSlots below, so one page fills rows 1-4, columns 1-7,
        // exactly.
        int pageSize = 28;
        // The page count is rounded up and is at least 1. For example, 60 stickers give ceil(60 /
        // 28.0) = 3 pages, and 0 stickers still give 1 page.
        int maxPages = Math.max(1, (int) Math.ceil((double) all.size() / pageSize));
        // Clamps a page that is too large. With 60 stickers and a requested page of 5, curPage
        // becomes 2, startIndex 56 and endIndex 60, so four stickers fill slots 10-13.
        int curPage = Math.min(page, maxPages - 1);
        int startIndex = curPage * pageSize;
        int endIndex = Math.min(startIndex + pageSize, all.size());

        // The header and filter button show the filter upper-cased, or ALL under the same rule
        // used to choose the sticker list.
        String activeFilterName = (filter != null && !filter.isEmpty() && !"all".equalsIgnoreCase(filter))
            ? filter.toUpperCase() : "ALL";

        // Header
        renderHeader(
            "<gradient:#FF8C00:#FFD700><b>🖼️ Stickers: " + activeFilterName + " (" + all.size() + ")</b></gradient>",
            Material.ITEM_FRAME,
            Arrays.asList("<gray>Page " + (curPage + 1) + " of " + maxPages + "</gray>", "<gray>Filter: <yellow>" + activeFilterName + "</yellow></gray>")
        );

        // This grid reaches into row 4 (slots 37-43), which is why this view skips
        // renderSeparatorRow.
        int[] gridSlots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        for (int i = startIndex; i < endIndex; i++) {
            int slotIdx = i - startIndex;
            // Cannot trigger while pageSize equals the grid length; it keeps the index inside the
            // array if the two ever differ.
            if (slotIdx >= gridSlots.length) break;
            Sticker s = all.get(i);
            int usages = plugin.getPlayerDataManager().getUsageCount(s.getId());
            // A null sticker permission is shown as inheriting its pack; any non-null value, even
            // an empty one, is shown as a node.
            String perm = s.getPermission() != null ? "<gold>" + s.getPermission() + "</gold>" : "<gray>Inherit Pack</gray>";

            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>ID: <white>" + s.getId() + "</white></gray>",
                "<gray>Code: <aqua>" + s.getCode() + "</aqua></gray>",
                "<gray>Pack: <yellow>" + s.getCategory() + "</yellow></gray>",
                "<gray>Perm: " + perm + "</gray>",
                "<gray>CMD: <gold>" + s.getCustomModelData() + "</gold></gray>",
                "<gray>Usages: <white>" + usages + " times</white></gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Click to Edit / Move</yellow>"
            );
            inventory.setItem(gridSlots[slotIdx],
                createGuiItem(s.getIconMaterial(), s.getName(), lore, false, s.getCustomModelData()));
            // Each sticker's custom model data is passed to the item so that the icon can show its
            // model.
            slotActions.put(gridSlots[slotIdx], "admin:edit_sticker:" + s.getId());
        }

        // Empty placeholder slots
        for (int slotIdx = endIndex - startIndex; slotIdx < gridSlots.length; slotIdx++) {
            // Starts at the number of stickers drawn. With four stickers on the last page, slot
            // indexes 4-27 get blank "noop" panes, overwriting nothing that was drawn.
            inventory.setItem(gridSlots[slotIdx], ItemUtil.createPane("GRAY", " "));
            slotActions.put(gridSlots[slotIdx], "noop");
        }

        // Filter control button in footer center
        List<String> filterLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Active Filter: <yellow>" + activeFilterName + "</yellow></gray>",
            "<gray>Matching Results: <gold>" + all.size() + " stickers</gold></gray>",
            "",
            "<yellow>▶ Click to Cycle Filter</yellow>"
        );
        // The center button's token keeps both the current page and the raw filter, with null
        // written as "all", as in "admin:cycle_browser_filter:2:all". The paging tokens that
        // renderFooter builds from "admin:view_stickers" append only a page number.
        ItemStack filterBtn = createGuiItem(Material.COMPASS,
            "<gold><b>🔍 Filter: " + activeFilterName + "</b></gold>", filterLore, false, 90004);

        // Render footer with paging and filter button
        renderFooter(true, "admin:back_dashboard", true, curPage, maxPages,
            "admin:view_stickers", filterBtn, "admin:cycle_browser_filter:" + curPage + ":" + (filter != null ? filter : "all"));
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderStickerEditor() {
        // Returns early, leaving a background-only screen, when there is no selection or when the
        // id matches no sticker.
        if (selectedId == null) return;
        Sticker s = plugin.getStickerManager().getStickerById(selectedId);
        if (s == null) return;
        int usages = plugin.getPlayerDataManager().getUsageCount(s.getId());
        // In the editor a null permission is labelled as the inherited default, unlike the
        // browser, which labels it "Inherit Pack".
        String perm = s.getPermission() != null ? "<gold>" + s.getPermission() + "</gold>" : "<green>Inherit Pack Perm (Default)</green>";

        // Header
        renderHeader(
            "<gradient:#FF8C00:#FFD700><b>🖼️ Edit: " + s.getName() + "</b></gradient>",
            s.getIconMaterial(),
            Arrays.asList(
                "<gray>ID: <white>" + s.getId() + "</white></gray>",
                "<gray>Code: <aqua>" + s.getCode() + "</aqua></gray>",
                "<gray>Category: <yellow>" + s.getCategory() + "</yellow></gray>"
            )
        );

        // ── Sticker preview card (center) ──────────────────────────────────
        List<String> displayLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>ID: <white>" + s.getId() + "</white></gray>",
            "<gray>Code: <aqua>" + s.getCode() + "</aqua></gray>",
            "<gray>Current Pack: <yellow>" + s.getCategory() + "</yellow></gray>",
            "<gray>CustomModelData: <gold>" + s.getCustomModelData() + "</gold></gray>",
            "<gray>Total Sent: <white>" + usages + " times</white></gray>",
            "<dark_gray>────────────────────</dark_gray>"
        );
        // The preview card glows and reuses the sticker's model data, but it is inert.
        inventory.setItem(13, createGuiItem(s.getIconMaterial(), s.getName(), displayLore, true, s.getCustomModelData()));
        slotActions.put(13, "noop");

        // ── Action slots ───────────────────────────────────────────────────
        // Test in chat
        List<String> testLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Send sticker directly to chat</gray>",
            "<gray>to test alignment and size.</gray>",
            "",
            "<yellow>▶ Test in Chat</yellow>"
        );
        inventory.setItem(20, createGuiItem(mat("WRITABLE_BOOK", "BOOK_AND_QUILL"),
            "<aqua><b>💬 Test in Chat</b></aqua>", testLore, false));
        // Each editor action carries the sticker id, so the handler can act on the sticker without
        // this menu.
        slotActions.put(20, "admin:test_sticker:" + s.getId());

        // Give item
        List<String> giveLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Spawns the HD custom model item</gray>",
            "<gray>directly into your inventory.</gray>",
            "",
            "<yellow>▶ Give Model Item</yellow>"
        );
        inventory.setItem(21, createGuiItem(Material.DIAMOND,
            "<gold><b>🎁 Get Model Item in Hand</b></gold>", giveLore, false));
        slotActions.put(21, "admin:give_sticker_item:" + s.getId());

        // Move pack
        List<String> moveLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Current Pack: <yellow>" + s.getCategory() + "</yellow></gray>",
            "<gray>Move sticker to another category</gray>",
            "<gray>or VIP pack with 1-click.</gray>",
            "",
            "<yellow>▶ Move to Another Pack</yellow>"
        );
        inventory.setItem(23, createGuiItem(Material.ENDER_CHEST,
            "<light_purple><b>📂 Move to Another Pack</b></light_purple>", moveLore, false));
        // Opens STICKER_MOVE_PICKER for this sticker; that view sends its back button to this
        // editor again.
        slotActions.put(23, "admin:pick_category_move:" + s.getId());

        // Cycle Permission node
        List<String> permLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Current Perm: " + perm + "</gray>",
            "",
            "<yellow>▶ Click to Cycle Permission Node</yellow>",
            "<gray>(Inherit Pack <-> sticker.use." + s.getId() + ")</gray>"
        );
        inventory.setItem(24, createGuiItem(Material.TRIPWIRE_HOOK,
            "<yellow><b>🔑 Edit Permission Mode</b></yellow>", permLore, false));
        // The lore offers only two states: inherit the pack, or the node sticker.use.<id>.
        slotActions.put(24, "admin:cycle_sticker_perm:" + s.getId());

        // LuckPerms quick grant / revoke on groups
        List<String> lpGrantLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Grant or revoke this sticker's</gray>",
            "<gray>permission on LuckPerms groups.</gray>",
            "",
            "<yellow>▶ LuckPerms Quick Grant</yellow>"
        );
        inventory.setItem(29, createGuiItem(mat("TOTEM_OF_UNDYING", "TOTEM"),
            "<green><b>👑 Grant / Revoke on Groups</b></green>", lpGrantLore, false));
        // The token names the sticker; the groups view recognises a sticker target through a
        // "sticker:" prefixed selection.
        slotActions.put(29, "admin:lp_sticker_groups:" + s.getId());

        // Delete sticker
        List<String> deleteLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Permanently deletes the sticker,</gray>",
            "<gray>textures, and rebuilds the pack.</gray>",
            "",
            "<red>▶ Delete Sticker Permanently</red>"
        );
        inventory.setItem(33, createGuiItem(Material.LAVA_BUCKET,
            "<red><b>🗑️ Delete Sticker</b></red>", deleteLore, false));
        // The delete token is registered like any other action; the lore describes what follows,
        // but nothing here asks for confirmation.
        slotActions.put(33, "admin:delete_sticker:" + s.getId());

        // Separator
        renderSeparatorRow(4);

        // Footer navigation — back to sticker browser
        renderFooter(true, "admin:view_stickers:0:all", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderStickerMovePicker() {
        // Like the editor, this needs a resolvable sticker id and otherwise shows only the
        // background.
        if (selectedId == null) return;
        Sticker s = plugin.getStickerManager().getStickerById(selectedId);
        if (s == null) return;

        // Offers only categories of the same kind as the sticker: sticker categories for stickers,
        // emoji categories otherwise.
        List<StickerCategory> cats = new ArrayList<>(s.isSticker()
            ? plugin.getStickerManager().getStickerCategories()
            : plugin.getStickerManager().getEmojiCategories());
        int[] gridSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

        // Header
        renderHeader(
            "<gradient:#FFAA00:#FF5555><b>📂 Move: " + s.getId() + "</b></gradient>",
            Material.ENDER_CHEST,
            Arrays.asList("<gray>Select target pack for sticker:</gray>", "<yellow>" + s.getName() + " (" + s.getCode() + ")</yellow>")
        );

        for (int i = 0; i < cats.size() && i < gridSlots.length; i++) {
            StickerCategory cat = cats.get(i);
            // The sticker's current category is matched case-insensitively, so "VIP" and "vip"
            // count as the same pack.
            boolean isCurrent = cat.getId().equalsIgnoreCase(s.getCategory());
            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Category: <yellow>" + cat.getId() + "</yellow></gray>",
                isCurrent ? "<green>✔ Already in this pack</green>" : "<yellow>▶ Click to Move to this Pack</yellow>",
                "<dark_gray>────────────────────</dark_gray>"
            );
            inventory.setItem(gridSlots[i], createGuiItem(cat.getIcon(), cat.getName(), lore, isCurrent));
            // The current pack is drawn glowing but mapped to "noop", so clicking it cannot issue
            // a move to where the sticker already is.
            if (!isCurrent) slotActions.put(gridSlots[i], "admin:confirm_move:" + s.getId() + ":" + cat.getId());
            else slotActions.put(gridSlots[i], "noop");
        }

        // Separator
        renderSeparatorRow(4);

        // Footer navigation
        renderFooter(true, "admin:edit_sticker:" + s.getId(), false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderLuckPermsGroups() {
        // Only 14 slots, rows 1-2, are used here, because row 3 holds the link to player
        // permissions at slot 31.
        List<String> groups = plugin.getPermissionManager().getLuckPermsGroups();
        int[] gridSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};

        // Determine if opened for a specific sticker grant
        String stickerTarget = (selectedId != null && selectedId.startsWith("sticker:")) ? selectedId.substring("sticker:".length()) : null;

        // Header
        renderHeader(
            "<gradient:#A8FF78:#78FFD6><b>👑 LuckPerms Groups (" + groups.size() + ")</b></gradient>",
            mat("TOTEM_OF_UNDYING", "TOTEM"),
            stickerTarget != null
                ? Arrays.asList("<gray>Toggle permission <yellow>sticker.use." + stickerTarget + "</yellow></gray>", "<gray>directly for each LuckPerms group.</gray>")
                : Arrays.asList("<gray>Configure group permissions,</gray>", "<gray>bypass nodes and pack access.</gray>")
        );

        // stickerTarget, when set, is everything after the "sticker:" prefix: "sticker:happy_cat"
        // yields happy_cat and the node sticker.use.happy_cat. In that mode each group card
        // toggles that one node, and the back button returns to that sticker's editor.
        for (int i = 0; i < groups.size() && i < gridSlots.length; i++) {
            String grp = groups.get(i);
            // A group counts as having everything if it holds either wildcard, the sticker one or
            // the pack one.
            boolean hasAll = plugin.getPermissionManager().hasGroupPermission(grp, "sticker.use.*") || plugin.getPermissionManager().hasGroupPermission(grp, "vebastickers.pack.*");
            boolean hasBypass = plugin.getPermissionManager().hasGroupPermission(grp, "sticker.bypass.cooldown");
            boolean hasAdmin = plugin.getPermissionManager().hasGroupPermission(grp, "sticker.admin");

            List<String> lore;
            String actionToken;
            boolean glow;
            // The two modes differ in lore, action and glow. In sticker mode the glow shows
            // whether the group holds the sticker's node; otherwise it shows the wildcard check
            // above.
            if (stickerTarget != null) {
                String sNode = "sticker.use." + stickerTarget;
                boolean hasSticker = plugin.getPermissionManager().hasGroupPermission(grp, sNode);
                lore = Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Group Name: <gold>" + grp.toUpperCase() + "</gold></gray>",
                    "<gray>Permission: <yellow>" + sNode + "</yellow></gray>",
                    "<gray>Status: " + (hasSticker ? "<green>GRANTED ✔</green>" : "<red>NOT GRANTED ✖</red>") + "</gray>",
                    "<dark_gray>────────────────────</dark_gray>",
                    "<yellow>▶ Click to Toggle Sticker Permission</yellow>"
                );
                // An example token is "admin:lp_toggle_group_sticker:vip:happy_cat", group first
                // and then the sticker id.
                actionToken = "admin:lp_toggle_group_sticker:" + grp + ":" + stickerTarget;
                glow = hasSticker;
            } else {
                lore = Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Group Name: <gold>" + grp.toUpperCase() + "</gold></gray>",
                    "<gray>All Stickers (*): " + (hasAll ? "<green>YES</green>" : "<red>NO</red>") + "</gray>",
                    "<gray>Cooldown Bypass: " + (hasBypass ? "<green>YES</green>" : "<red>NO</red>") + "</gray>",
                    "<gray>Admin Privileges: " + (hasAdmin ? "<green>YES</green>" : "<red>NO</red>") + "</gray>",
                    "<dark_gray>────────────────────</dark_gray>",
                    "<yellow>▶ Click to Configure Pack Perms</yellow>"
                );
                actionToken = "admin:lp_group_details:" + grp;
                glow = hasAll;
            }

            // Picks the helmet from the lower-cased group name. admin and owner get the first
            // resolvable of netherite or diamond, vip, vip+ and mvp get gold, and every other
            // group gets iron.
            Material mat = switch (grp.toLowerCase()) {
                case "admin", "owner" -> mat("NETHERITE_HELMET", "DIAMOND_HELMET");
                case "vip", "vip+", "mvp" -> mat("GOLDEN_HELMET", "GOLD_HELMET");
                default -> Material.IRON_HELMET;
            };
            inventory.setItem(gridSlots[i], createGuiItem(mat, "<gold><b>Group: " + grp.toUpperCase() + "</b></gold>", lore, glow));
            slotActions.put(gridSlots[i], actionToken);
        }

        // Player-specific permissions link
        List<String> playersLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gray>Grant/revoke pack or sticker</gray>",
            "<gray>permissions for online players.</gray>",
            "",
            "<yellow>▶ Open Player Permissions</yellow>"
        );
        inventory.setItem(31, createGuiItem(mat("PLAYER_HEAD", "SKULL_ITEM"),
            "<aqua><b>👤 Player-Based Permissions</b></aqua>", playersLore, false));
        // Fixed at slot 31 in both modes, below the 14-slot group grid.
        slotActions.put(31, "admin:lp_view_players");

        // Separator
        renderSeparatorRow(4);

        // Footer navigation
        String backAction = stickerTarget != null ? "admin:edit_sticker:" + stickerTarget : "admin:back_dashboard";
        // The back action was chosen above: the sticker editor when a sticker target exists,
        // otherwise the dashboard.
        renderFooter(true, backAction, false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderLuckPermsGroupDetails() {
        // selectedId is used directly as the group name, with no check that the group exists.
        if (selectedId == null) return;
        String group = selectedId;
        List<StickerCategory> cats = new ArrayList<>(plugin.getStickerManager().getCategories());

        // Header
        renderHeader(
            "<gradient:#A8FF78:#78FFD6><b>👑 Group: " + group.toUpperCase() + "</b></gradient>",
            mat("GOLDEN_HELMET", "GOLD_HELMET"),
            Arrays.asList("<gray>Toggle pack access for group <gold>" + group.toUpperCase() + "</gold></gray>")
        );

        // Only 14 packs fit, because row 3 holds the bypass and admin toggles at slots 28 and 34.
        int[] gridSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < cats.size() && i < gridSlots.length; i++) {
            StickerCategory cat = cats.get(i);
            // The pack node is built from the lower-cased category id, so a pack "VIP" checks
            // vebastickers.pack.vip.
            String node = "vebastickers.pack." + cat.getId().toLowerCase();
            // A group that holds sticker.use.* is shown as granted for every pack, whatever its
            // individual pack node says.
            boolean has = plugin.getPermissionManager().hasGroupPermission(group, node) || plugin.getPermissionManager().hasGroupPermission(group, "sticker.use.*");
            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Pack: <yellow>" + cat.getId() + "</yellow></gray>",
                "<gray>Permission Node: <white>" + node + "</white></gray>",
                "<gray>Status: " + (has ? "<green>✔ GRANTED</green>" : "<red>✖ NOT GRANTED</red>") + "</gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Click to Toggle Permission</yellow>"
            );
            // A granted pack shows as a lime dye with a green name; otherwise the dye is gray and
            // the name red.
            ItemStack dyeItem = has ? ItemUtil.createDye("LIME", (has ? "<green>" : "<red>") + "<b>" + cat.getName() + "</b>", lore)
                                    : ItemUtil.createDye("GRAY", (has ? "<green>" : "<red>") + "<b>" + cat.getName() + "</b>", lore);
            inventory.setItem(gridSlots[i], dyeItem);
            slotActions.put(gridSlots[i], "admin:lp_toggle_group_pack:" + group + ":" + cat.getId());
        }

        // Cooldown Bypass button
        boolean hasBypass = plugin.getPermissionManager().hasGroupPermission(group, "sticker.bypass.cooldown");
        // The clock icon comes from ItemUtil.getClockMaterial rather than a fixed constant, unlike
        // the other icons here.
        inventory.setItem(28, createGuiItem(ItemUtil.getClockMaterial(), "<yellow><b>Cooldown Bypass</b></yellow>",
            Arrays.asList("<gray>Node: <white>sticker.bypass.cooldown</white></gray>", "<gray>Status: " + (hasBypass ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"),
            hasBypass));
        slotActions.put(28, "admin:lp_toggle_group_bypass:" + group);

        // Admin Privileges button
        boolean hasAdmin = plugin.getPermissionManager().hasGroupPermission(group, "sticker.admin");
        inventory.setItem(34, createGuiItem(Material.COMMAND_BLOCK, "<gold><b>Admin Privileges</b></gold>",
            Arrays.asList("<gray>Node: <white>sticker.admin</white></gray>", "<gray>Status: " + (hasAdmin ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"),
            hasAdmin));
        // Each group toggle token names the group, so the three toggle kinds share only the group
        // segment.
        slotActions.put(34, "admin:lp_toggle_group_admin:" + group);

        // Separator
        renderSeparatorRow(4);

        // Footer
        renderFooter(true, "admin:view_luckperms", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderLuckPermsPlayers() {
        // Copies the online players into a list for indexed access. Only the first 21 players get
        // a slot and no paging exists.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int[] gridSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

        // Header
        renderHeader(
            "<gradient:#A8FF78:#78FFD6><b>👤 Online Players (" + online.size() + ")</b></gradient>",
            mat("PLAYER_HEAD", "SKULL_ITEM"),
            Arrays.asList("<gray>Select an online player to view</gray>", "<gray>or modify their sticker permissions.</gray>")
        );

        for (int i = 0; i < online.size() && i < gridSlots.length; i++) {
            Player p = online.get(i);
            // A null primary group is shown as "default".
            String grp = plugin.getPermissionManager().getPrimaryGroup(p);
            ItemStack skull = ItemUtil.createPlayerHead("<gold><b>" + p.getName() + "</b></gold>",
                Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Primary Group: <yellow>" + (grp != null ? grp : "default") + "</yellow></gray>",
                    "<dark_gray>────────────────────</dark_gray>",
                    "<yellow>▶ Grant VIP Pack Permission</yellow>"
                ));
            org.bukkit.inventory.meta.ItemMeta meta = skull.getItemMeta();
            // Only sets the skin owner when the head's meta is SkullMeta; otherwise the named head
            // is used as built.
            if (meta instanceof org.bukkit.inventory.meta.SkullMeta skullMeta) {
                skullMeta.setOwningPlayer(p);
                skull.setItemMeta(skullMeta);
            }
            inventory.setItem(gridSlots[i], skull);
            // The token names the player by name rather than by UUID.
            slotActions.put(gridSlots[i], "admin:lp_player_actions:" + p.getName());
        }

        // Separator
        renderSeparatorRow(4);

        // Footer
        renderFooter(true, "admin:view_luckperms", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderConfigSettings() {
        // Reads every setting once at render time, so the icons and ON or OFF labels show the
        // state as it was when the menu was opened.
        boolean http = plugin.getConfigManager().isHttpServerEnabled();
        boolean sound = plugin.getConfigManager().isSoundEnabled();
        boolean inline = plugin.getConfigManager().isInlineStickersEnabled();
        // Shown as a double, so a 2-second cooldown reads "2.0 seconds"; the cycle order is only
        // described in the lore.
        double cd = plugin.getConfigManager().getCooldownSeconds();
        boolean packJoin = plugin.getConfigManager().isPackSendOnJoin();
        boolean showLocked = plugin.getConfigManager().isGuiShowLocked();
        boolean tooltip = plugin.getConfigManager().isHoverTooltipEnabled();
        // Both optional managers count as disabled when missing, so their toggles still render.
        boolean eco = plugin.getEconomyManager() != null && plugin.getEconomyManager().isEnabled();
        boolean holo = plugin.getFloatingStickerManager() != null && plugin.getFloatingStickerManager().isEnabled();

        // Header
        renderHeader(
            "<gradient:#FFD700:#FFA500><b>⚙️ Live Plugin Settings</b></gradient>",
            mat("COMPARATOR", "REDSTONE_COMPARATOR"),
            Arrays.asList("<gray>Toggle plugin features and</gray>", "<gray>mechanics live in-game.</gray>")
        );

        // Group 1: Mechanics
        // Hologram floating head stickers
        inventory.setItem(10, createGuiItem(holo ? mat("AMETHYST_CLUSTER", "DIAMOND") : mat("AMETHYST_SHARD", "EMERALD"),
            "<gradient:#FF5555:#FFAA00><b>Floating Head Holograms</b></gradient>",
            Arrays.asList("<gray>Spawn floating sticker above head</gray>", "<gray>when sending a sticker in chat.</gray>",
                          "<gray>Status: " + (holo ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), holo));
        // Each toggle's icon, glow and status line all come from the same boolean, keeping the
        // three consistent.
        slotActions.put(10, "admin:cfg_toggle_hologram");

        // Economy System
        inventory.setItem(12, createGuiItem(eco ? Material.GOLD_INGOT : mat("RAW_GOLD", "GOLD_NUGGET"),
            "<gradient:#FFD700:#FFA500><b>Sticker Economy & Shop</b></gradient>",
            Arrays.asList("<gray>Enable Vault & PlayerPoints shop</gray>", "<gray>for buying stickers & packs.</gray>",
                          "<gray>Status: " + (eco ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), eco));
        slotActions.put(12, "admin:cfg_toggle_economy");

        // HTTP Server
        com.calverel.sticker.pack.PackHttpServer httpSrv = plugin.getResourcePackManager().getHttpServer();
        // The port shown follows the same running-or-configured rule as the dashboard's web status
        // line.
        inventory.setItem(14, createGuiItem(http ? Material.BEACON : Material.DISPENSER,
            "<aqua><b>Built-in HTTP Server</b></aqua>",
            Arrays.asList("<gray>Port: <white>" + (httpSrv != null && httpSrv.isRunning() ? httpSrv.getPort() : plugin.getConfigManager().getHttpServerPort()) + "</white></gray>",
                          "<gray>Status: " + (http ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), http));
        slotActions.put(14, "admin:cfg_toggle_http");

        // Sounds
        inventory.setItem(16, createGuiItem(sound ? Material.NOTE_BLOCK : Material.JUKEBOX,
            "<light_purple><b>Sticker Sound Effects</b></light_purple>",
            Arrays.asList("<gray>Sound effect played on sticker send.</gray>",
                          "<gray>Status: " + (sound ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), sound, (sound ? 90005 : 90006)));
        // Sound is the only setting whose custom model data changes with its state: 90005 when on
        // and 90006 when off.
        slotActions.put(16, "admin:cfg_toggle_sound");

        // Inline stickers
        inventory.setItem(20, createGuiItem(inline ? Material.BOOKSHELF : mat("CHISELED_BOOKSHELF", "BOOKSHELF"),
            "<gold><b>Inline Chat Stickers</b></gold>",
            Arrays.asList("<gray>Auto-replace :code: in chat messages.</gray>",
                          "<gray>Status: " + (inline ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), inline));
        slotActions.put(20, "admin:cfg_toggle_inline");

        // Cooldown delay
        inventory.setItem(22, createGuiItem(ItemUtil.getClockMaterial(), "<yellow><b>Default Cooldown</b></yellow>",
            Arrays.asList("<gray>Cooldown delay between stickers.</gray>", "<gray>Current: <gold>" + cd + " seconds</gold></gray>", "", "<yellow>▶ Cycle (1s ➔ 2s ➔ 3s ➔ 5s)</yellow>"), false));
        // The cooldown is the only entry without a glow, since it is a value rather than a switch.
        slotActions.put(22, "admin:cfg_cycle_cooldown");

        // Pack Send on join
        inventory.setItem(24, createGuiItem(packJoin ? mat("ENDER_EYE", "EYE_OF_ENDER") : Material.ENDER_PEARL,
            "<green><b>Send Pack on Join</b></green>",
            Arrays.asList("<gray>Prompt pack download on player join.</gray>",
                          "<gray>Status: " + (packJoin ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), packJoin));
        slotActions.put(24, "admin:cfg_toggle_pack_join");

        // Chat Autocomplete Suggestions
        boolean tabComp = plugin.getConfigManager().isTabCompletionEnabled();
        inventory.setItem(26, createGuiItem(tabComp ? mat("WRITABLE_BOOK", "BOOK_AND_QUILL") : Material.BOOK,
            "<gradient:#4E65FF:#92EFFD><b>Chat Tab Autocomplete</b></gradient>",
            Arrays.asList("<gray>Suggest :emoji: & :sticker: codes</gray>", "<gray>in chat when typing ':' with tooltips.</gray>",
                          "<gray>Status: " + (tabComp ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), tabComp));
        // Slot 26 sits in the last grid column of row 2, the only right-edge slot this view uses.
        slotActions.put(26, "admin:cfg_toggle_tab_comp");

        // GUI Settings
        inventory.setItem(28, createGuiItem(showLocked ? mat("IRON_DOOR", "IRON_DOOR_BLOCK") : mat("OAK_DOOR", "WOOD_DOOR", "WOODEN_DOOR"),
            "<gold><b>Show Locked Stickers in GUI</b></gold>",
            Arrays.asList("<gray>Display locked icon for missing perms.</gray>",
                          "<gray>Status: " + (showLocked ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), showLocked));
        slotActions.put(28, "admin:cfg_toggle_locked_gui");

        inventory.setItem(30, createGuiItem(tooltip ? mat("KNOWLEDGE_BOOK", "BOOK") : Material.BOOK,
            "<aqua><b>Chat Hover Tooltips</b></aqua>",
            Arrays.asList("<gray>Display sticker info on chat hover.</gray>",
                          "<gray>Status: " + (tooltip ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>", "", "<yellow>▶ Click to Toggle</yellow>"), tooltip));
        slotActions.put(30, "admin:cfg_toggle_tooltip");

        // Reload All
        inventory.setItem(32, createGuiItem(mat("REDSTONE_TORCH", "REDSTONE_TORCH_ON"),
            "<gold><b>Reload All from Disk</b></gold>",
            Arrays.asList("<gray>Reloads config.yml and language files.</gray>", "", "<yellow>▶ Click to Reload</yellow>"), false));
        // Uses the same reload token as the dashboard's toolbar button.
        slotActions.put(32, "admin:reload_all");

        // Discord Webhook Sub-menu Opener
        boolean discordMaster = plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isMasterEnabled();
        inventory.setItem(34, createGuiItem(mat("ECHO_SHARD", "ENDER_PEARL", "EMERALD"),
            "<gradient:#5865F2:#57F287><b>Discord Webhook Settings</b></gradient>",
            Arrays.asList("<gray>Live chat mirror, sticker embeds,</gray>", "<gray>announcements & avatar settings.</gray>",
                          "<gray>Status: " + (discordMaster ? "<green>ACTIVE</green>" : "<red>DISABLED</red>") + "</gray>", "", "<yellow>▶ Open 54-Slot Discord Menu</yellow>"), discordMaster));
        // Shares the token with the dashboard card, so both open the same webhook menu.
        slotActions.put(34, "admin:view_discord");

        // Separator
        renderSeparatorRow(4);

        // Footer
        renderFooter(true, "admin:back_dashboard", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderLanguagesView() {
        // Languages are listed in the iteration order of the returned set; only the first 21 get
        // slots.
        java.util.Set<String> langs = plugin.getLanguageManager().getAvailableLanguages();
        // Lower-cased for the comparison and then upper-cased for display, so codes are matched
        // without regard to case.
        String current = plugin.getLanguageManager().getServerLanguage().toLowerCase();
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

        // Header
        renderHeader(
            "<gradient:#E0C3FC:#8EC5FC><b>🌐 Server Language (" + langs.size() + ")</b></gradient>",
            Material.BOOK,
            Arrays.asList("<gray>Active: <white>" + current.toUpperCase() + "</white></gray>", "<gray>Click any language to set default.</gray>")
        );

        int index = 0;
        for (String lang : langs) {
            if (index >= slots.length) break;
            // The active language gets an enchanted book and a glow, but it keeps a set_lang token
            // like every other entry.
            boolean active = lang.equalsIgnoreCase(current);
            Material mat = active ? Material.ENCHANTED_BOOK : Material.BOOK;
            // Flag and display name come from static LanguageManager helpers keyed by the language
            // code.
            String flag = com.calverel.sticker.manager.LanguageManager.getFlag(lang);
            String displayName = com.calverel.sticker.manager.LanguageManager.getDisplayName(lang);

            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Language Code: <white>" + lang.toUpperCase() + "</white></gray>",
                "<gray>Language Name: <yellow>" + displayName + "</yellow></gray>",
                active ? "<green>✔ Active Server Default</green>" : "<yellow>▶ Click to Set as Server Default</yellow>",
                "<dark_gray>────────────────────</dark_gray>"
            );
            inventory.setItem(slots[index], createGuiItem(mat, "<gold><b>" + flag + " " + displayName + " [" + lang.toUpperCase() + "]</b></gold>", lore, active));
            slotActions.put(slots[index], "admin:set_lang:" + lang);
            index++;
        }

        // Separator
        renderSeparatorRow(4);

        // Footer
        renderFooter(true, "admin:back_dashboard", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderStatsView() {
        // Asks for 28 entries, the grid's length, so a full result fills rows 1-4.
        List<Map.Entry<String, Integer>> top = plugin.getPlayerDataManager().getTopStickers(28);

        // Header
        renderHeader(
            "<gradient:#FFD700:#FFA500><b>📊 Usage Analytics</b></gradient>",
            Material.GOLD_INGOT,
            Arrays.asList("<gray>Real-time sticker usage metrics.</gray>")
        );

        // This grid also uses row 4, so this view draws no separator row.
        int[] gridSlots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        // With no usage data a single paper card sits at slot 22, the center of the grid.
        if (top.isEmpty()) {
            inventory.setItem(22, createGuiItem(Material.PAPER, "<gray>No usage records found yet.</gray>", Collections.emptyList(), false));
            slotActions.put(22, "noop");
        } else {
            for (int i = 0; i < top.size() && i < gridSlots.length; i++) {
                Map.Entry<String, Integer> entry = top.get(i);
                // An entry whose sticker no longer exists still appears, using its id as name,
                // ":id:" as code, paper as icon and 0 as model data.
                Sticker sticker = plugin.getStickerManager().getStickerById(entry.getKey());
                String name = sticker != null ? sticker.getName() : entry.getKey();
                String code = sticker != null ? sticker.getCode() : ":" + entry.getKey() + ":";
                int cmd = sticker != null ? sticker.getCustomModelData() : 0;
                Material mat = sticker != null ? sticker.getIconMaterial() : Material.PAPER;
                List<String> lore = Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Rank: <gold>#" + (i + 1) + "</gold></gray>",
                    "<gray>Code: <aqua>" + code + "</aqua></gray>",
                    "<gray>Total Sent: <white>" + entry.getValue() + " times</white></gray>",
                    "<dark_gray>────────────────────</dark_gray>"
                );
                // Only rank #1 (index 0) glows. Every entry is inert, mapped to "noop".
                inventory.setItem(gridSlots[i], createGuiItem(mat, "<yellow><b>" + name + "</b></yellow>", lore, i == 0, cmd));
                slotActions.put(gridSlots[i], "noop");
            }
        }

        // Footer
        renderFooter(true, "admin:back_dashboard", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderModerationView() {
        // Builds the banned list from two sources: stored per-player files, then online players.
        java.io.File userDir = new java.io.File(plugin.getDataFolder(), "userdata");
        List<java.util.UUID> bannedPlayers = new ArrayList<>();
        if (userDir.exists() && userDir.isDirectory()) {
            // Only names ending in .yml are considered; listFiles returns null when the directory
            // cannot be read, which is checked below.
            java.io.File[] files = userDir.listFiles((dir, name) -> name.endsWith(".yml"));
            if (files != null) {
                for (java.io.File f : files) {
                    try {
                        String idStr = f.getName().replace(".yml", "");
                        // A file name that is not a UUID makes UUID.fromString throw, and the
                        // catch below skips that file.
                        java.util.UUID uuid = java.util.UUID.fromString(idStr);
                        // A file existing is not enough; the data manager must also report the
                        // UUID as banned.
                        if (plugin.getPlayerDataManager().isBanned(uuid)) {
                            bannedPlayers.add(uuid);
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        // A ban just given may not be on disk yet, so online players are checked as well.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // contains keeps a player already found on disk from being listed twice.
            if (!bannedPlayers.contains(p.getUniqueId()) && plugin.getPlayerDataManager().isBanned(p.getUniqueId())) bannedPlayers.add(p.getUniqueId());
        }

        // Header
        renderHeader(
            "<gradient:#FF416C:#FF4B2B><b>🔨 Moderation Hub (" + bannedPlayers.size() + " active)</b></gradient>",
            mat("IRON_BARS", "IRON_FENCE"),
            Arrays.asList("<gray>Manage restricted players or</gray>", "<gray>apply quick mutes and bans.</gray>")
        );

        // Up to 21 restricted players are shown; any beyond that are counted in the header but not
        // drawn.
        int[] gridSlots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34};
        // With no restrictions a lime dye at slot 22 states so, and it is inert.
        if (bannedPlayers.isEmpty()) {
            inventory.setItem(22, ItemUtil.createDye("LIME", "<green><b>No Active Restrictions</b></green>",
                Collections.singletonList("<gray>No players are currently restricted from sending stickers.</gray>")));
            slotActions.put(22, "noop");
        } else {
            for (int i = 0; i < bannedPlayers.size() && i < gridSlots.length; i++) {
                java.util.UUID uuid = bannedPlayers.get(i);
                // getBanInfo may return null; the next lines then fall back to "Permanent" and
                // "Not specified".
                com.calverel.sticker.manager.PlayerDataManager.BanInfo info = plugin.getPlayerDataManager().getBanInfo(uuid);
                org.bukkit.OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(uuid);
                // Falls back to the UUID text when the server has no name recorded for the player.
                String pName = offPlayer.getName() != null ? offPlayer.getName() : uuid.toString();

                // Only a positive expireTime counts as timed; 0 or a negative value shows as
                // "Permanent".
                String remaining = (info != null && info.expireTime > 0) ? info.getRemainingMinutes() + " mins" : "Permanent";
                String reason = info != null ? info.reason : "Not specified";

                ItemStack skull = ItemUtil.createPlayerHead("<red><b>" + pName + "</b></red>",
                    Arrays.asList(
                        "<dark_gray>────────────────────</dark_gray>",
                        "<gray>Reason: <yellow>" + reason + "</yellow></gray>",
                        "<gray>Remaining: <white>" + remaining + "</white></gray>",
                        "<dark_gray>────────────────────</dark_gray>",
                        "<green>▶ CLICK TO REVOKE BAN (UNBAN)</green>"
                    ));
                org.bukkit.inventory.meta.ItemMeta meta = skull.getItemMeta();
                if (meta instanceof org.bukkit.inventory.meta.SkullMeta skullMeta) {
                    skullMeta.setOwningPlayer(offPlayer);
                    skull.setItemMeta(skullMeta);
                }
                inventory.setItem(gridSlots[i], skull);
                // The unban token carries the UUID, so it works for offline players whose name is
                // unknown.
                slotActions.put(gridSlots[i], "admin:unban:" + uuid);
            }
        }

        // Separator
        renderSeparatorRow(4);

        // Footer with center "Restrict Online Player" action button
        ItemStack banOnlineBtn = createGuiItem(Material.BARRIER,
            "<red><b>🚫 Restrict Online Player</b></red>",
            Arrays.asList("<gray>Select an online player to apply</gray>", "<gray>quick sticker restrictions.</gray>", "", "<yellow>▶ Restrict Online Player</yellow>"), false);
        // The center footer button leads to the online-player selector, whose back button returns
        // here.
        renderFooter(true, "admin:back_dashboard", false, 0, 1, null, banOnlineBtn, "admin:view_ban_online");
    }

    // ──────────────────────────────────────────────────────────────────────────
    private void renderBanOnlineSelector() {
        // Lists online players whether or not they are already restricted; the lore shows the
        // current status.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int[] gridSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

        // Header
        renderHeader(
            "<gradient:#FF416C:#FF4B2B><b>🚫 Restrict Online Player</b></gradient>",
            Material.BARRIER,
            Arrays.asList("<gray>Select a player to restrict from chat stickers.</gray>")
        );

        // Only the first 21 online players get a head.
        for (int i = 0; i < online.size() && i < gridSlots.length; i++) {
            Player p = online.get(i);
            boolean isBanned = plugin.getPlayerDataManager().isBanned(p.getUniqueId());
            ItemStack skull = ItemUtil.createPlayerHead("<gold><b>" + p.getName() + "</b></gold>",
                Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Status: " + (isBanned ? "<red>Already Restricted</red>" : "<green>Active</green>") + "</gray>",
                    "<dark_gray>────────────────────</dark_gray>",
                    "<yellow>▶ Left Click: Restrict 30 Minutes</yellow>",
                    "<yellow>▶ Right Click: Restrict 1 Day</yellow>",
                    "<red>▶ Shift+Left Click: Permanent Ban</red>"
                ));
            org.bukkit.inventory.meta.ItemMeta meta = skull.getItemMeta();
            if (meta instanceof org.bukkit.inventory.meta.SkullMeta skullMeta) {
                skullMeta.setOwningPlayer(p);
                skull.setItemMeta(skullMeta);
            }
            inventory.setItem(gridSlots[i], skull);
            // One token per player; the lore lists three click variants, but the click type is not
            // part of the stored string.
            slotActions.put(gridSlots[i], "admin:ban_click:" + p.getName());
        }

        // Separator
        renderSeparatorRow(4);

        // Footer
        renderFooter(true, "admin:view_moderation", false, 0, 1, null, null, null);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // IMPORT & MIGRATION HUB — BETA
    // ──────────────────────────────────────────────────────────────────────────
    private void renderImportWizard() {
        // Defaults used when the filter carries no wizard state: AUTO classification and a live
        // run.
        String mode = "AUTO";
        boolean dryRun = false;

        // Filter carries the wizard state as "MODE:dryRun"
        if (filter != null && filter.contains(":")) {
            // Splits at the first colon only, so "emoji:true" gives parts "emoji" and "true".
            String[] parts = filter.split(":", 2);
            mode = parts[0].toUpperCase(java.util.Locale.ROOT);
            // Any mode other than the three known ones falls back to AUTO, so "foo:true" becomes
            // AUTO with dry-run on.
            if (!"AUTO".equals(mode) && !"EMOJI".equals(mode) && !"STICKER".equals(mode)) {
                mode = "AUTO";
            }
            // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" mean a
            // live run.
            dryRun = Boolean.parseBoolean(parts[1]);
        }

        // The normalised state, such as "EMOJI:true", is appended to every wizard token so the
        // next render can rebuild the same mode and dry-run choice.
        String state = mode + ":" + dryRun;

        // Without an importer every list is empty, so all source cards show "Not Detected" and
        // rollback shows "No Backups Yet".
        com.calverel.sticker.manager.PackImportManager importer = plugin.getPackImportManager();
        List<com.calverel.sticker.manager.PackImportManager.DetectedPluginSource> detected =
            importer != null ? importer.detectAvailableSources() : Collections.emptyList();
        List<java.io.File> localArchives =
            importer != null ? importer.detectLocalImportArchives() : Collections.emptyList();
        List<com.calverel.sticker.manager.PackImportManager.ImportBackupInfo> backups =
            importer != null ? importer.listImportBackups() : Collections.emptyList();

        // Indexes the detected sources by type; if two share a type, the later one replaces the
        // earlier one.
        Map<com.calverel.sticker.manager.PackImportManager.ImportSourceType, com.calverel.sticker.manager.PackImportManager.DetectedPluginSource> byType = new java.util.HashMap<>();
        for (com.calverel.sticker.manager.PackImportManager.DetectedPluginSource s : detected) {
            byType.put(s.type, s);
        }

        renderHeader(
            "<gradient:#00D2FF:#3A7BD5><b>📥 Import & Migration Hub</b></gradient> <gold><b>[BETA]</b></gold>",
            Material.HOPPER,
            Arrays.asList(
                "<gold>⚠ BETA Notice: Back up plugins/VebaStickers before live import!</gold>",
                "<gray>Tip: Run <aqua>Dry-Run Preview</aqua> first to verify items safely.</gray>",
                "<gray>Classification: <aqua>" + mode + "</aqua> | Mode: " + (dryRun ? "<yellow>DRY-RUN</yellow>" : "<green>LIVE</green>") + "</gray>",
                "<gray>Detected Plugins: <gold>" + detected.size() + "</gold></gray>"
            )
        );

        // The three plugin cards sit at slots 10, 12 and 14, and each takes its detected source or
        // null from byType.
        renderPluginSourceCard(10, "ItemsAdder", byType.get(com.calverel.sticker.manager.PackImportManager.ImportSourceType.ITEMSADDER),
            mat("NETHER_STAR"), "itemsadder", state, dryRun);

        renderPluginSourceCard(12, "Oraxen", byType.get(com.calverel.sticker.manager.PackImportManager.ImportSourceType.ORAXEN),
            mat("EMERALD"), "oraxen", state, dryRun);

        renderPluginSourceCard(14, "Nexo", byType.get(com.calverel.sticker.manager.PackImportManager.ImportSourceType.NEXO),
            mat("DIAMOND"), "nexo", state, dryRun);

        List<String> autoLore = Arrays.asList(
            "<dark_gray>────────────────────</dark_gray>",
            "<gold>⚠ BETA: Back up configs & test Dry-Run first</gold>",
            "<gray>Detected Sources: <gold>" + detected.size() + "</gold></gray>",
            "<gray>Scans ItemsAdder, Oraxen, Nexo</gray>",
            "<gray>and local imports/ automatically.</gray>",
            "<dark_gray>────────────────────</dark_gray>",
            "<yellow>▶ Left Click: " + (dryRun ? "Run Dry-Run Preview" : "Run Auto Migration") + "</yellow>",
            "<aqua>▶ Right Click: Force Dry-Run Preview</aqua>"
        );
        inventory.setItem(16, createGuiItem(Material.COMPASS,
            "<gradient:#00D2FF:#3A7BD5><b>⚡ Auto-Migrate All</b></gradient> <gold><b>[BETA]</b></gold>",
            autoLore, !detected.isEmpty()));
        // Auto-migrate is always clickable, even with nothing detected; only its glow depends on
        // detection.
        slotActions.put(16, "admin:import_source:auto:" + state);

        // Up to 7 local archives or folders fill row 2; any beyond that are not shown.
        int[] archiveSlots = {19, 20, 21, 22, 23, 24, 25};
        // When empty, a single chest card at slot 22 describes the expected imports folder and is
        // inert.
        if (localArchives.isEmpty()) {
            inventory.setItem(22, createGuiItem(Material.CHEST, "<gray><b>📂 Local imports/ Folder Empty</b></gray>",
                Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Drop any ItemsAdder/Oraxen/Nexo</gray>",
                    "<gray>or Sticker <white>.zip</white> / folder into:</gray>",
                    "<aqua>plugins/VebaStickers/imports/</aqua>",
                    "<dark_gray>────────────────────</dark_gray>"
                ), false));
            slotActions.put(22, "noop");
        } else {
            for (int i = 0; i < localArchives.size() && i < archiveSlots.length; i++) {
                java.io.File f = localArchives.get(i);
                String kind = f.isDirectory() ? "Folder" : "Archive (.zip)";
                List<String> fLore = Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Type: <white>" + kind + "</white></gray>",
                    "<gray>Mode: <aqua>" + mode + "</aqua></gray>",
                    "<dark_gray>────────────────────</dark_gray>",
                    "<yellow>▶ Left Click: " + (dryRun ? "Dry-Run Preview" : "Import Now") + "</yellow>",
                    "<aqua>▶ Right Click: Force Dry-Run Preview</aqua>"
                );
                inventory.setItem(archiveSlots[i],
                    createGuiItem(f.isDirectory() ? Material.CHEST : Material.PAPER,
                        "<gold><b>📦 " + truncate(f.getName(), 22) + "</b></gold>", fLore, false));
                // The token holds the file name followed by the state, as in
                // "admin:import_local:pack.zip:AUTO:false", so it contains colons from the state
                // itself.
                slotActions.put(archiveSlots[i], "admin:import_local:" + f.getName() + ":" + state);
            }
        }

        inventory.setItem(29, createGuiItem(Material.NAME_TAG,
            "<aqua><b>🏷 Classification: " + mode + "</b></aqua>",
            Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Current: <gold>" + mode + "</gold></gray>",
                "<gray>• AUTO: Small/font -> Emoji, HD -> Sticker</gray>",
                "<gray>• EMOJI: Force all into emojis.yml</gray>",
                "<gray>• STICKER: Force all into stickers.yml</gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Click to Cycle Mode</yellow>"
            ), false));
        // Carries the current state so the handler can derive the next mode from it.
        slotActions.put(29, "admin:import_toggle_mode:" + state);

        inventory.setItem(31, createGuiItem(dryRun ? mat("SPYGLASS", "COMPASS") : Material.ANVIL,
            dryRun ? "<yellow><b>🔍 Mode: DRY-RUN PREVIEW</b></yellow>" : "<green><b>⚡ Mode: LIVE IMPORT (Auto-Backup)</b></green>",
            Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Status: " + (dryRun ? "<yellow>Safe Preview Only</yellow>" : "<green>Writes + Snapshot Backup</green>") + "</gray>",
                "<gold>⚠ BETA Tip: Test Dry-Run & keep a manual backup!</gold>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Click to Toggle Dry-Run</yellow>"
            ), dryRun));
        // Like the mode toggle, it carries the state so the dry-run flag can be flipped from it.
        slotActions.put(31, "admin:import_toggle_dryrun:" + state);

        inventory.setItem(33, createGuiItem(mat("WRITABLE_BOOK", "BOOK_AND_QUILL"),
            "<light_purple><b>🌐 Remote URL / GDrive Guide</b></light_purple>",
            Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Print clickable command examples</gray>",
                "<gray>for HTTP ZIP & Google Drive links.</gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Print Command Templates</yellow>"
            ), false));
        slotActions.put(33, "admin:import_url_help");

        renderSeparatorRow(4);

        ItemStack rollbackItem;
        String rollbackAction;
        // With no backups the center footer shows a clock card mapped to "noop".
        if (backups.isEmpty()) {
            rollbackItem = createGuiItem(ItemUtil.getClockMaterial(), "<gray><b>↺ No Backups Yet</b></gray>",
                Collections.singletonList("<gray>Backups are created automatically on import.</gray>"), false);
            rollbackAction = "noop";
        } else {
            // The first list entry is treated as the most recent backup, so this relies on
            // listImportBackups returning newest first.
            com.calverel.sticker.manager.PackImportManager.ImportBackupInfo latest = backups.get(0);
            rollbackItem = createGuiItem(Material.TNT, "<red><b>↺ Rollback Last Import</b></red>",
                Arrays.asList(
                    "<dark_gray>────────────────────</dark_gray>",
                    "<gray>Snapshot: <yellow>" + latest.backupId + "</yellow></gray>",
                    "<gray>Source: <white>" + latest.sourceType + " (" + latest.importedCount + " items)</white></gray>",
                    "<dark_gray>────────────────────</dark_gray>",
                    "<red>▶ Click to Undo Last Import</red>"
                ), false);
            rollbackAction = "admin:import_rollback_latest";
        }

        // Paging is off and the rollback card takes the center slot with its action, or "noop".
        renderFooter(true, "admin:back_dashboard", false, 0, 1, null, rollbackItem, rollbackAction);
    }

    /**
     * Draws one plugin-source card at the given slot. A detected source gets a glowing card with
     * its YAML, estimated entry and texture counts, plus an import token of the form
     * "admin:import_source:<key>:<state>". A missing source gets an inert gray dye telling the
     * admin where to place the plugin folder or a zip. The dryRun flag changes only the left-click
     * label, since the state string already carries it to the handler.
     */
    private void renderPluginSourceCard(int slot, String title,
                                        @Nullable com.calverel.sticker.manager.PackImportManager.DetectedPluginSource src,
                                        Material icon, String sourceKey, String state, boolean dryRun) {
        // A null src means byType had no entry for this plugin type.
        if (src != null) {
            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Status: <green>DETECTED ✔</green></gray>",
                "<gray>YAML Configs: <white>" + src.yamlFilesCount + "</white></gray>",
                "<gray>Parsed Glyphs: <gold>~" + src.estimatedEntriesCount + "</gold></gray>",
                "<gray>PNG Textures: <aqua>" + src.textureFilesCount + "</aqua></gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<yellow>▶ Left Click: " + (dryRun ? "Dry-Run Preview" : "Import Now") + "</yellow>",
                "<aqua>▶ Right Click: Force Dry-Run Preview</aqua>"
            );
            inventory.setItem(slot, createGuiItem(icon, "<green><b>✔ " + title + "</b></green>", lore, true));
            slotActions.put(slot, "admin:import_source:" + sourceKey + ":" + state);
        } else {
            List<String> lore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Status: <red>Not Detected</red></gray>",
                "<gray>Place plugin folder in <white>plugins/" + title + "</white></gray>",
                "<gray>or drop a ZIP into <aqua>imports/</aqua>.</gray>",
                "<dark_gray>────────────────────</dark_gray>"
            );
            // The missing-source card is a gray dye rather than the given icon, so the icon
            // argument is ignored in this branch.
            inventory.setItem(slot, ItemUtil.createDye("GRAY", "<gray>✖ " + title + " (Not Found)</gray>", lore));
            slotActions.put(slot, "noop");
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // SHARED GUI ITEM BUILDER — uses ItemUtil cache
    // ──────────────────────────────────────────────────────────────────────────
    private ItemStack createGuiItem(Material material, String name, List<String> lore, boolean glowing,
                                     int customModelData) {
        // Every menu item goes through ItemUtil.createCachedItem with the markup name, the lore,
        // the glow flag and the model data.
        return ItemUtil.createCachedItem(material, name, lore, glowing, customModelData);
    }

    private ItemStack createGuiItem(Material material, String name, List<String> lore, boolean glowing) {
        // Passes 0 as custom model data for items that need no model.
        return ItemUtil.createCachedItem(material, name, lore, glowing, 0);
    }

    /**
     * Returns the stored token, "noop" for inert slots, and null for slots that were never mapped,
     * including plain background and any index outside 0-53.
     */
    public Object getActionForSlot(int slot) {
        return slotActions.get(slot);
    }

    public AdminView getCurrentView() {
        return currentView;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public int getPage() {
        return page;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Returns the inventory built by the last open(), or null if open() has not run.
     */
    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }
}
