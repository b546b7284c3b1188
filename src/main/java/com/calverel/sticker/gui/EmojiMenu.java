/*
 * Builds a 54-slot chest menu that lists emojis from the sticker manager, either all of them or
 * one category, 28 per page, and turns clicks on it into actions. open() draws the borders,
 * category tabs, emoji page and bottom bar in that order. As it draws, it records in slotActions
 * what each clickable slot does, as a String command or as the Sticker itself. handleClick reads
 * slotActions, so it only works on an instance that has been opened. Paging and tab clicks never
 * change this instance; they build and open a fresh EmojiMenu with new arguments.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Emoji Catalog menu — displays all :code: emojis organized by category.
 * Shows fallback char preview, permission status, and click-to-send.
 */
public class EmojiMenu implements InventoryHolder {

    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Category id to filter by; null means every emoji. The render methods treat the string "all",
     * in any case, the same as null for the emoji list.
     */
    private final String selectedCategory;
    /**
     * Page the caller asked for, kept at 0 or above by the constructor but possibly past the last
     * page; see shownPage.
     */
    private final int page;
    /**
     * Page actually drawn after clamping to the last page, set by renderEmojis and read by
     * renderBottomBar and by the previous-page click, so it only has meaning after open().
     */
    private int shownPage;
    /**
     * Unset until open() creates it; getInventory returns it as is.
     */
    private Inventory inventory;
    /**
     * Maps a raw slot to its action: a String such as "CAT:id", "PAGE_NEXT" or "noop", or the
     * Sticker shown in that slot. Slots with no entry ignore clicks.
     */
    private final Map<Integer, Object> slotActions = new HashMap<>();

    // Content slots for emojis (7x4 grid)
    private static final int[] EMOJI_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    public EmojiMenu(@NotNull StickerPlugin plugin, @NotNull Player player,
            @Nullable String selectedCategory, int page) {
        this.plugin = plugin;
        this.player = player;
        this.selectedCategory = selectedCategory;
        // Negative pages become 0; the upper bound is applied only in renderEmojis, once the list
        // size is known.
        this.page = Math.max(0, page);
    }

    /**
     * Returns def unchanged when there is no language manager; otherwise the manager resolves the
     * path for this player.
     */
    private String msg(String path, String def) {
        if (plugin.getLanguageManager() != null) return plugin.getLanguageManager().getRawMessage(player, path, def);
        return def;
    }

    /**
     * Unlike msg, a null or empty list from the language manager also falls back to def, so a
     * blank translation never yields empty lore.
     */
    private List<String> msgList(String path, List<String> def) {
        if (plugin.getLanguageManager() != null) {
            List<String> list = plugin.getLanguageManager().getRawList(player, path);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        return def;
    }

    public void open() {
        String titleStr = msg("emoji-gui.title", "<gradient:#FFE000:#799F0C><b>✦ Emojis Catalog ✦</b></gradient>");
        Component title = ColorUtil.parseGuiText(titleStr);
        inventory = MenuUtil.createInventory(this, 54, title);

        // The render methods only add entries, so without this clear any actions from an earlier
        // open() on this instance would still fire.
        slotActions.clear();

        // Fill borders
        renderBorders();

        // Category tabs
        renderCategories();

        // Emoji page
        renderEmojis();

        // Bottom bar
        renderBottomBar();

        // Order matters above: renderBottomBar reads shownPage, which renderEmojis sets, and the
        // player sees the menu only once everything is placed.
        player.openInventory(inventory);
    }

    private void renderBorders() {
        ItemStack filler = ItemUtil.createPane("GRAY", " ");
        // Side and bottom border slots
        int[] borderSlots = {0, 9, 17, 18, 26, 27, 35, 36, 44, 46, 47, 51, 52};
        // Covers the left and right edges and part of the bottom row; renderCategories fills the
        // rest of the top row and renderBottomBar fills 45, 49 and 53.
        for (int s : borderSlots)
            inventory.setItem(s, filler);
    }

    private void renderCategories() {
        // The All tab is highlighted only when selectedCategory is null; a literal "all" shows
        // every emoji but leaves this tab grey.
        boolean isAll = selectedCategory == null;
        String tabAllTitle = msg("emoji-gui.tab-all", "<gold><b>✦ All Emojis</b></gold>");
        ItemStack allItem = createItem(
                isAll ? Material.EMERALD_BLOCK : Material.BOOK,
                isAll ? "<green>" + tabAllTitle + "</green>" : "<gray>" + tabAllTitle + "</gray>",
                Arrays.asList(
                        "<dark_gray>Category Filter</dark_gray>",
                        "<yellow>Click to display all emojis.</yellow>"));
        inventory.setItem(1, allItem);
        slotActions.put(1, "CAT:all");

        // Add emoji categories dynamically
        int slot = 2;
        // Tabs use slots 2 to 7, so at most six categories get one; later categories are dropped
        // once slot passes 7.
        for (StickerCategory cat : plugin.getStickerManager().getEmojiCategories()) {
            if (slot > 7)
                break;

            List<Sticker> ems = plugin.getStickerManager().getEmojisByCategory(cat.getId());
            // Categories with no emojis are skipped without using a slot, so the tabs stay packed
            // to the left.
            if (ems.isEmpty())
                continue;

            String catId = cat.getId();
            // equalsIgnoreCase gives false for a null argument, so no category tab is marked while
            // all emojis are shown.
            boolean isSel = catId.equalsIgnoreCase(selectedCategory);

            String catDisplayName = plugin.getLanguageManager().getLocalizedCategoryName(player, catId);

            List<String> loreTemplate = msgList("emoji-gui.cat-lore", Arrays.asList(
                    "<dark_gray>Category: <white>{category}</white></dark_gray>",
                    "<yellow>Click to filter by category.</yellow>"));
            List<String> lore = new ArrayList<>();
            for (String l : loreTemplate) {
                // Each template line has {category} replaced with the localized name, e.g.
                // "Category: {category}" becomes "Category: Food" if that is the returned name.
                lore.add(l.replace("{category}", catDisplayName));
            }

            // The selected category's tab shows glowstone in place of its own icon.
            ItemStack catItem = createItem(
                    isSel ? Material.GLOWSTONE : cat.getIcon(),
                    catDisplayName,
                    lore);
            inventory.setItem(slot, catItem);
            slotActions.put(slot, "CAT:" + catId);
            slot++;
        }

        // Fill empty slots
        for (; slot <= 7; slot++) {
            // Unused tab slots get a pane and a "noop" action, which matches no branch in
            // handleClick and so does nothing.
            inventory.setItem(slot, ItemUtil.createPane("GRAY", " "));
            slotActions.put(slot, "noop");
        }

        // Switch to Stickers button at slot 8
        String switchTitle = msg("emoji-gui.switch-stickers",
                "<gradient:#FF5555:#FFAA00><b>Switch to Stickers ➔</b></gradient>");
        List<String> switchLore = msgList("emoji-gui.switch-lore", Arrays.asList(
                "<gray>View full-sized HD chat stickers</gray>",
                "<gray>in catalog mode.</gray>",
                "<yellow>Click to Switch!</yellow>"));
        ItemStack switchSticker = createItem(Material.PAINTING, switchTitle, switchLore);
        inventory.setItem(8, switchSticker);
        slotActions.put(8, "SWITCH_STICKERS");
    }

    private void renderEmojis() {
        List<Sticker> emojis;
        // renderBottomBar repeats this same list choice to decide whether a next page exists, so
        // the two must stay in step.
        if (selectedCategory != null && !"all".equalsIgnoreCase(selectedCategory)) {
            emojis = plugin.getStickerManager().getEmojisByCategory(selectedCategory);
        } else {
            emojis = plugin.getStickerManager().getAllEmojis();
        }

        int pageSize = EMOJI_SLOTS.length;
        int totalEmojis = emojis.size();
        // Ceiling division with a floor of one page: 60 emojis over 28 slots gives 3 pages, while
        // 0 emojis still gives 1, so currentPage stays 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalEmojis / pageSize));
        // A page past the end is shown as the last page; asking for page 5 with 3 pages draws page
        // 2.
        int currentPage = Math.min(page, totalPages - 1);
        shownPage = currentPage;

        int startIndex = currentPage * pageSize;
        // For page 2 of 60 emojis this gives indices 56 to 59, which fill only slots 10 to 13. An
        // empty list skips the loop entirely.
        int endIndex = Math.min(startIndex + pageSize, totalEmojis);

        String availableTag = msg("emoji-gui.available", "<green>✔ Available</green>");
        String lockedTag = msg("emoji-gui.locked", "<red>✖ Locked (Permission Required)</red>");
        msg("emoji-gui.click-suggest", "<yellow>Left-Click: <gray>Copy / suggest in chat</gray></yellow>");

        for (int i = startIndex; i < endIndex; i++) {
            Sticker emoji = emojis.get(i);
            int targetSlot = EMOJI_SLOTS[i - startIndex];

            // This permission check only picks the lore and name colour; handleClick checks again
            // before acting.
            boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, emoji);

            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>Code: <aqua>" + emoji.getCode() + "</aqua></dark_gray>");

            if (!emoji.getFallbackChar().isEmpty()) {
                lore.add("<gray>Preview: <yellow>" + emoji.getFallbackChar() + "</yellow></gray>");
            }

            lore.add("");
            if (hasPerm) {
                lore.add(availableTag);
                lore.add(msg("emoji-gui.click-send", "<green>▶ Left Click: Send to Chat</green>"));
                lore.add(msg("emoji-gui.shift-send", "<aqua>▶ Shift + Left Click: Send (Keep Open)</aqua>"));
                lore.add(msg("emoji-gui.right-suggest", "<yellow>▶ Right Click: Add to Chat</yellow>"));
            } else {
                lore.add(lockedTag);
            }

            // Display localized emoji name
            String localizedName = plugin.getLanguageManager().getLocalizedItemName(player, emoji);

            ItemStack item = createItem(
                    Material.PAPER,
                    (hasPerm ? "<gold>" : "<gray>") + localizedName,
                    lore);

            ItemMeta meta = item.getItemMeta();
            // Custom model data is applied only for positive values; zero or less keeps the plain
            // paper model.
            if (meta != null && emoji.getCustomModelData() > 0) {
                ItemUtil.setCustomModelData(meta, emoji.getCustomModelData());
                item.setItemMeta(meta);
            }

            inventory.setItem(targetSlot, item);
            // Storing the Sticker itself lets handleClick act on it directly with no further
            // lookup.
            slotActions.put(targetSlot, emoji);
        }
    }

    private void renderBottomBar() {
        // Previous page
        if (shownPage > 0) {
            inventory.setItem(45, createItem(Material.ARROW,
                    msg("emoji-gui.previous-page", "<yellow>« Previous Page</yellow>")));
            slotActions.put(45, "PAGE_PREV");
        } else {
            // No PAGE_PREV entry is added on this branch, so the pane does nothing when clicked.
            inventory.setItem(45, ItemUtil.createPane("GRAY", " "));
        }

        // Info/Tips item in center
        int totalEmojis = plugin.getStickerManager().getAllEmojis().size();
        String totalMsg = msg("emoji-gui.total-emojis", "<gray>Total {count} Emojis</gray>").replace("{count}",
                String.valueOf(totalEmojis));
        inventory.setItem(49, createItem(Material.NETHER_STAR,
                "<gradient:#FFE000:#799F0C><b>Quick Emoji Tips</b></gradient>",
                Arrays.asList(
                        "<gray>• Type <yellow>:</yellow> in chat to autocomplete emojis.</gray>",
                        "<gray>• Use in signs, books, and anvils as <yellow>:fire:</yellow>.</gray>",
                        totalMsg)));

        // Next page
        List<Sticker> currentList = (selectedCategory != null && !"all".equalsIgnoreCase(selectedCategory))
                ? plugin.getStickerManager().getEmojisByCategory(selectedCategory)
                : plugin.getStickerManager().getAllEmojis();
        int totalPages = Math.max(1, (int) Math.ceil((double) currentList.size() / EMOJI_SLOTS.length));

        // Compares the raw page: with 3 pages, page 1 gets an arrow, while page 2 or an
        // out-of-range page 5 gets a pane.
        if (page < totalPages - 1) {
            inventory.setItem(53, createItem(Material.ARROW,
                    msg("emoji-gui.next-page", "<yellow>Next Page »</yellow>")));
            slotActions.put(53, "PAGE_NEXT");
        } else {
            inventory.setItem(53, ItemUtil.createPane("GRAY", " "));
        }
    }

    /**
     * For callers that don't track shift; the click is treated as a non-shift click.
     */
    public void handleClick(int rawSlot, boolean isRightClick) {
        handleClick(rawSlot, isRightClick, false);
    }

    /**
     * Looks up the action recorded during open() and dispatches on it; slots with no entry,
     * including border panes, return at once.
     */
    public void handleClick(int rawSlot, boolean isRightClick, boolean isShiftClick) {
        Object action = slotActions.get(rawSlot);
        if (action == null)
            return;

        if ("SWITCH_STICKERS".equals(action)) {
            new StickerMenu(plugin, player, null, 0).open();
            return;
        }

        if ("PAGE_PREV".equals(action)) {
            // Steps back from the page actually shown, so a clamped request moves back from the
            // last page and not from the requested one.
            new EmojiMenu(plugin, player, selectedCategory, shownPage - 1).open();
            return;
        }

        if ("PAGE_NEXT".equals(action)) {
            // PAGE_NEXT is only registered while page is below the last page, and renderEmojis
            // clamps the new page anyway.
            new EmojiMenu(plugin, player, selectedCategory, page + 1).open();
            return;
        }

        if (action instanceof String str && str.startsWith("CAT:")) {
            String cat = str.substring("CAT:".length());
            // Picking a category always restarts at page 0; "all" is mapped to null so the All tab
            // shows as selected.
            new EmojiMenu(plugin, player, "all".equalsIgnoreCase(cat) ? null : cat, 0).open();
            return;
        }

        if (action instanceof Sticker emoji) {
            // Banned players are stopped before the permission check; the menu closes so they see
            // the chat message.
            if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
                player.closeInventory();
                player.sendMessage(plugin.getLanguageManager().getBannedMessage(player));
                SoundUtil.playChestLocked(player);
                return;
            }

            // Checks permission again at click time, since it may differ from when the lore was
            // drawn; a locked emoji leaves the menu open.
            if (!plugin.getPermissionManager().canUseSticker(player, emoji)) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("sticker", emoji.getCode());
                placeholders.put("permission",
                        emoji.getPermission() != null ? emoji.getPermission() : "vebastickers.use");
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", placeholders));
                SoundUtil.playChestLocked(player);
                return;
            }

            // This is checked before shift, so a shift plus right click takes the suggest path.
            if (isRightClick) {
                player.closeInventory();
                String hint = msg("emoji-gui.suggest-hint", "<gray>(Click to add to chat): </gray>");
                // {code} is placed inside a suggest_command click tag with a trailing space, so
                // clicking the button fills the chat box with the code and a space.
                String btn = msg("emoji-gui.suggest-button",
                        "<yellow><click:suggest_command:'{code} '>[✏ Add]</click></yellow>")
                        .replace("{code}", emoji.getCode());

                Component suggestMsg = ColorUtil.parse(
                        plugin.getConfigManager().getPrefix() +
                                "<gray>Emoji: </gray><gold><b>" + emoji.getCode() + "</b></gold> " +
                                hint + btn);
                player.sendMessage(suggestMsg);
                SoundUtil.playExpPickup(player, 1.5f);
                return;
            }

            if (isShiftClick) {
                // Shift sends the code as the player's chat without closing the menu, so several
                // emojis can be sent in a row.
                player.chat(emoji.getCode());
                SoundUtil.playButtonNavClick(player, 1.4f);
            } else {
                player.closeInventory();
                player.chat(emoji.getCode());
                SoundUtil.playButtonClick(player);
            }
        }
    }

    /**
     * Both overloads go through ItemUtil.createCachedItem; the two-argument form passes an empty
     * lore.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        return ItemUtil.createCachedItem(mat, name, lore);
    }

    private ItemStack createItem(Material mat, String name) {
        return createItem(mat, name, Collections.emptyList());
    }

    /**
     * Returns the inventory built by the latest open(); before that the field is unset.
     */
    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
