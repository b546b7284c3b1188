/*
 * Builds a clickable written-book sticker catalog for one player and opens it, or opens an
 * inventory menu if that fails. open() first walks the non-empty categories to give each one its
 * starting book page in categoryPageMap. It then builds a cover page with a linked table of
 * contents, six-sticker pages for each category, and a closing recents page. The cover rows and
 * the bottom tab bar read categoryPageMap for their page links, so they give correct links only
 * after open() has filled it. Each sticker is drawn as a pill whose look, hover text and click
 * action depend on the player's permission for it.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class StickerBookMenu {
    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Maps a category id to the 1-based book page where that category starts. Insertion order
     * follows category order, and the tab bar shows its icons in that order.
     */
    private final Map<String, Integer> categoryPageMap = new LinkedHashMap<>();

    /**
     * Fixed RGB colours used for titles, row numbers and active or permitted elements.
     */
    private static final TextColor WA_DARK_GREEN = TextColor.color(0x07, 0x5E, 0x54);
    private static final TextColor WA_TEAL = TextColor.color(0x12, 0x8C, 0x7E);
    private static final TextColor WA_LIGHT_GREEN = TextColor.color(0x25, 0xD3, 0x66);

    public StickerBookMenu(@NotNull StickerPlugin plugin, @NotNull Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    /**
     * Returns the player's localized raw text for path, or def unchanged when there is no language
     * manager. Many defaults contain tags such as <gray> that callers pass through
     * ColorUtil.parse.
     */
    private String msg(String path, String def) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getRawMessage(player, path, def);
        }
        return def;
    }

    public void open() {
        List<Component> pages = new ArrayList<>();

        // Let's calculate the pages offsets for categories.
        // Page 1: Cover Page
        // Pages for Category 1, Category 2, ... etc
        // At the end, Recents Page
        
        int currentOffset = 2;
        // Uses the same six-per-page split as the page-building loop below. For example, category
        // A with 7 stickers, B with none and C with 3 give A page 2 (two pages, so the offset
        // becomes 4) and C page 4 (the offset becomes 5). B is skipped.
        for (StickerCategory cat : plugin.getStickerManager().getStickerCategories()) {
            List<Sticker> stks = plugin.getStickerManager().getStickersOnlyByCategory(cat.getId());
            if (!stks.isEmpty()) {
                categoryPageMap.put(cat.getId(), currentOffset);
                int pagesForCat = (int) Math.ceil(stks.size() / 6.0);
                currentOffset += Math.max(1, pagesForCat);
            }
        }
        // The recents page comes straight after the last category page, so it is page 5 in the
        // example above.
        int recentsPageNum = currentOffset;

        // Page 1: Cover Page
        pages.add(buildCoverPage(recentsPageNum));

        // Paginate each category
        for (StickerCategory category : plugin.getStickerManager().getStickerCategories()) {
            List<Sticker> stickers = plugin.getStickerManager().getStickersOnlyByCategory(category.getId());
            if (stickers.isEmpty()) continue;

            // This must match the split used in the offset pass above, or the cover and tab-bar
            // links land on the wrong pages.
            int perPage = 6; // 6 stickers (3 rows of 2 columns) per page
            int totalCategoryPages = (int) Math.ceil((double) stickers.size() / perPage);

            for (int p = 0; p < totalCategoryPages; p++) {
                int start = p * perPage;
                int end = Math.min(start + perPage, stickers.size());
                // The range [start, end) can hold fewer than six stickers on the last page. For
                // example, 7 stickers give pages of 6 and 1.
                List<Sticker> pageStickers = stickers.subList(start, end);

                pages.add(buildCategoryPage(category, pageStickers, p + 1, totalCategoryPages, recentsPageNum));
            }
        }

        // Last Page: Recents
        pages.add(buildRecentsPage(recentsPageNum));

        Book book = Book.book(
                Component.text("WhatsApp Stickers"),
                Component.text("VebaStickers"),
                pages
        );

        // Opening the book and playing the sound share one try. Any Throwable, including an Error,
        // sends the player to the inventory StickerMenu instead.
        try {
            player.openBook(book);
            SoundUtil.playPageTurn(player);
        } catch (Throwable t) {
            // Fall back to the inventory menu if the book cannot be opened
            new StickerMenu(plugin, player, null, 0).open();
        }
    }

    private Component buildCoverPage(int recentsPage) {
        TextComponent.Builder builder = Component.text();

        // Cover title
        builder.append(Component.text(msg("book.title", " WhatsApp Stickers\n")).color(WA_DARK_GREEN).decoration(TextDecoration.BOLD, true));
        builder.append(ColorUtil.parse(msg("book.catalog", "<dark_gray>Mobile / Sticker Catalog</dark_gray>"))).append(Component.newline());
        builder.append(ColorUtil.parse("<gray>-------------------</gray>")).append(Component.newline());

        // Table of contents list
        builder.append(ColorUtil.parse(msg("book.packs", "<gold><b>Packs:</b></gold>"))).append(Component.newline());

        // Only non-empty categories get a number, so the numbering lines up with the P1, P2
        // fallback labels in the tab bar.
        int num = 1;
        for (StickerCategory cat : plugin.getStickerManager().getStickerCategories()) {
            List<Sticker> stks = plugin.getStickerManager().getStickersOnlyByCategory(cat.getId());
            if (stks.isEmpty()) continue;

            // Counts the stickers this player may use, which is shown as [unlocked/total]. For
            // example, [2/5].
            int unlocked = 0;
            for (Sticker s : stks) {
                if (plugin.getPermissionManager().canUseSticker(player, s)) {
                    unlocked++;
                }
            }

            // Falls back to page 2, the first category page, only when the id is missing from the
            // map.
            int targetPage = categoryPageMap.getOrDefault(cat.getId(), 2);
            Component catParsed = ColorUtil.parse(cat.getName());

            // The whole row, including the parsed category name, shares one hover text and one
            // page-change click.
            TextComponent catRow = Component.text()
                    .append(Component.text(" " + num + ". ").color(WA_TEAL).decoration(TextDecoration.BOLD, true))
                    .append(catParsed)
                    .append(Component.text(" [" + unlocked + "/" + stks.size() + "]").color(NamedTextColor.DARK_GRAY))
                    .hoverEvent(HoverEvent.showText(
                            Component.text(msg("book.open-pack", "» Open Pack: ")).color(NamedTextColor.YELLOW).append(catParsed)
                    ))
                    .clickEvent(ClickEvent.changePage(targetPage))
                    .build();

            builder.append(catRow).append(Component.newline());
            num++;
        }

        // Recents link
        TextComponent recentsBtn = Component.text()
                .append(Component.text(" ⭐ ").color(NamedTextColor.GOLD))
                .append(Component.text(msg("book.recents", "Recently Used")).color(WA_TEAL).decoration(TextDecoration.BOLD, true))
                .hoverEvent(HoverEvent.showText(Component.text(msg("book.view-recents", "» View recently used stickers")).color(NamedTextColor.AQUA)))
                .clickEvent(ClickEvent.changePage(recentsPage))
                .build();
        // The recents link uses the page number computed in open(), which is past every category
        // page.
        builder.append(recentsBtn).append(Component.newline());

        builder.append(ColorUtil.parse("<gray>-------------------</gray>")).append(Component.newline());
        builder.append(ColorUtil.parse(msg("book.nav-hint", "<dark_gray>Tap the bottom tabs or buttons to navigate!</dark_gray>")));

        return builder.build();
    }

    /**
     * Renders one page of one category. pageNum is 1-based within that category, and the home icon
     * at the top always jumps to cover page 1.
     */
    private Component buildCategoryPage(StickerCategory category, List<Sticker> stickers, int pageNum, int totalPages, int recentsPage) {
        TextComponent.Builder builder = Component.text();

        // Top Nav Bar
        TextComponent topBar = Component.text()
                .append(Component.text(" [🏠] ").color(WA_TEAL)
                        .hoverEvent(HoverEvent.showText(Component.text(msg("book.main-index", "Main Index")).color(NamedTextColor.YELLOW)))
                        .clickEvent(ClickEvent.changePage(1))
                )
                .append(ColorUtil.parse(category.getName()))
                .append(Component.text(" (" + pageNum + "/" + totalPages + ")").color(NamedTextColor.DARK_GRAY))
                .build();
        builder.append(topBar).append(Component.newline());
        builder.append(ColorUtil.parse("<gray>-------------------</gray>")).append(Component.newline());

        // 2 stickers wide pattern
        for (int i = 0; i < stickers.size(); i += 2) {
            // Stickers are laid out two per row. An odd final sticker sits alone, and a blank line
            // separates rows.
            Sticker s1 = stickers.get(i);
            Sticker s2 = (i + 1 < stickers.size()) ? stickers.get(i + 1) : null;

            builder.append(renderStickerPill(s1));

            if (s2 != null) {
                builder.append(Component.text(" "));
                builder.append(renderStickerPill(s2));
            }
            builder.append(Component.newline()).append(Component.newline());
        }

        builder.append(ColorUtil.parse("<gray>-------------------</gray>")).append(Component.newline());
        builder.append(renderBottomTabBar(category.getId(), recentsPage));
        return builder.build();
    }

    private TextComponent renderStickerPill(Sticker sticker) {
        boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
        // Falls back to a bullet when the sticker has no unicode glyph.
        String glyph = !sticker.getUnicode().isEmpty() ? sticker.getUnicode() : "•";
        
        // Parsing and then converting to plain text strips formatting, so truncation measures only
        // the visible characters.
        String plainName = ColorUtil.toPlainText(ColorUtil.parse(sticker.getName())).trim();
        String shortName = truncate(plainName, 6);

        TextComponent.Builder pill = Component.text();
        // Permitted stickers get a bold coloured pill with detailed hover text. Locked stickers
        // below get no click action at all.
        if (hasPerm) {
            pill.append(Component.text("[" + glyph + " " + shortName + "]").color(WA_DARK_GREEN).decoration(TextDecoration.BOLD, true));

            // Hover details
            TextComponent hoverText = Component.text()
                    .append(ColorUtil.parse("✦ " + sticker.getName())).append(Component.newline())
                    .append(Component.text(msg("book.chat-code", "Chat Code: ")).color(NamedTextColor.GRAY))
                    .append(Component.text(sticker.getCode()).color(NamedTextColor.YELLOW)).append(Component.newline())
                    .append(Component.text(msg("book.pack", "Pack: ")).color(NamedTextColor.GRAY))
                    .append(Component.text(sticker.getCategory()).color(NamedTextColor.AQUA)).append(Component.newline())
                    .append(Component.text(msg("book.send-hint", "👉 Tap / Click: Send to Chat")).color(WA_LIGHT_GREEN))
                    .build();

            pill.hoverEvent(HoverEvent.showText(hoverText));
            // The click sends the sticker id, not its chat code, as the command argument.
            pill.clickEvent(ClickEvent.runCommand("/sticker " + sticker.getId()));
        } else {
            // Locked pills show a lock instead of the glyph and are struck through.
            pill.append(Component.text("[🔒 " + shortName + "]").color(NamedTextColor.RED).decoration(TextDecoration.STRIKETHROUGH, true));
            pill.hoverEvent(HoverEvent.showText(Component.text(msg("book.locked-hint", "You do not have permission for this sticker!")).color(NamedTextColor.RED)));
        }

        return pill.build();
    }

    private Component buildRecentsPage(int recentsPage) {
        TextComponent.Builder builder = Component.text();
        builder.append(Component.text(" ⭐ " + msg("book.recents", "Recently Used") + "\n").color(WA_DARK_GREEN).decoration(TextDecoration.BOLD, true));
        builder.append(ColorUtil.parse("<gray>-------------------</gray>")).append(Component.newline());

        // Stored ids that no longer resolve, or that resolve to something that is not a sticker,
        // are dropped. The stored order of the rest is kept.
        List<String> rawRecents = plugin.getPlayerDataManager().getRecents(player.getUniqueId());
        List<Sticker> recents = new ArrayList<>();
        for (String id : rawRecents) {
            Sticker s = plugin.getStickerManager().getStickerById(id);
            if (s != null && s.isSticker()) {
                recents.add(s);
            }
        }

        if (recents.isEmpty()) {
            builder.append(ColorUtil.parse(msg("book.empty-recents", "<dark_gray>You haven't used any stickers yet.</dark_gray>"))).append(Component.newline());
            builder.append(ColorUtil.parse(msg("book.empty-recents-sub", "<gray>Tap a sticker in the catalog to share it in chat!</gray>"))).append(Component.newline());
            builder.append(Component.newline());
        } else {
            // Shows at most the first six recents, in pairs (0,1), (2,3), (4,5). With five
            // recents, the pass at i=4 finds no partner and prints one pill.
            for (int i = 0; i < Math.min(recents.size(), 6); i += 2) {
                Sticker s1 = recents.get(i);
                Sticker s2 = (i + 1 < recents.size()) ? recents.get(i + 1) : null;

                if (s1 != null) {
                    builder.append(renderStickerPill(s1));
                }

                if (s2 != null) {
                    builder.append(Component.text(" "));
                    builder.append(renderStickerPill(s2));
                }
                builder.append(Component.newline()).append(Component.newline());
            }
        }

        builder.append(ColorUtil.parse("<gray>-------------------</gray>")).append(Component.newline());
        builder.append(renderBottomTabBar("recents", recentsPage));
        return builder.build();
    }

    /**
     * Builds the footer: home, one icon per category in categoryPageMap order, and recents. The
     * entry matching activeCatId is highlighted, and the recents page passes "recents" as its id.
     */
    private TextComponent renderBottomTabBar(String activeCatId, int recentsPage) {
        TextComponent.Builder bar = Component.text();
        bar.append(Component.text("[🏠]").color(NamedTextColor.DARK_AQUA)
                .hoverEvent(HoverEvent.showText(Component.text(msg("book.main-index", "Main Index")).color(NamedTextColor.YELLOW)))
                .clickEvent(ClickEvent.changePage(1))
        );
        bar.append(Component.text(" "));

        int iconIndex = 1;
        for (Map.Entry<String, Integer> entry : categoryPageMap.entrySet()) {
            String catId = entry.getKey();
            int pageNum = entry.getValue();
            // Matching is case-insensitive. The active category is bold light green, and the
            // others are gray italic.
            boolean isActive = catId.equalsIgnoreCase(activeCatId);

            String iconLabel = "[" + getCategoryShortIcon(catId, iconIndex) + "]";
            bar.append(Component.text(iconLabel)
                    .color(isActive ? WA_LIGHT_GREEN : NamedTextColor.GRAY)
                    .decoration(isActive ? TextDecoration.BOLD : TextDecoration.ITALIC, true)
                    .hoverEvent(HoverEvent.showText(Component.text(msg("book.open-pack", "Open Pack: ") + catId).color(NamedTextColor.YELLOW)))
                    .clickEvent(ClickEvent.changePage(pageNum))
            );
            bar.append(Component.text(" "));
            iconIndex++;
        }

        // The recents tab is always last, and it is gold unless the recents page itself is
        // showing.
        boolean isRecentActive = "recents".equalsIgnoreCase(activeCatId);
        bar.append(Component.text("[⭐]")
                .color(isRecentActive ? WA_LIGHT_GREEN : NamedTextColor.GOLD)
                .hoverEvent(HoverEvent.showText(Component.text(msg("book.recents", "Recently Used")).color(NamedTextColor.AQUA)))
                .clickEvent(ClickEvent.changePage(recentsPage))
        );

        return bar.build();
    }

    /**
     * Substring checks run in order on the lowercased id, and the first match wins. Otherwise the
     * label is "P" plus the position among non-empty categories, such as P3.
     */
    private String getCategoryShortIcon(String catId, int fallbackIndex) {
        if (catId.toLowerCase().contains("meme")) return "😄";
        if (catId.toLowerCase().contains("vip")) return "👑";
        if (catId.toLowerCase().contains("server") || catId.toLowerCase().contains("sunucu")) return "\ud83d\udee1\ufe0f";
        return "P" + fallbackIndex;
    }

    /**
     * Strips angle-bracket tags and § colour pairs, then trims. Text longer than maxLen keeps
     * maxLen-1 characters plus a dot, so "Dancing" with maxLen 6 becomes "Danci.". Length is
     * counted in UTF-16 chars.
     */
    private String truncate(String text, int maxLen) {
        if (text == null) return "";
        String clean = text.replaceAll("<[^>]*>", "").replaceAll("§.", "").trim();
        if (clean.length() <= maxLen) return clean;
        return clean.substring(0, maxLen - 1) + ".";
    }
}
