/*
 * Rewrites :code: tokens in the pages of a book as a player edits it. onEditBook checks the config
 * toggle, that the player has the book emoji or the general use permission, and that they are not
 * banned. It copies the pages, runs replaceEmojiCodes on each page that could hold a code, and
 * calls setNewBookMeta only when at least one page changed. A code is replaced only when its
 * sticker is allowed in books and the player may use it.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Replaces emoji codes in the pages of edited books.
 */
public class BookEmojiListener implements Listener {
    private final StickerPlugin plugin;
    private static final Pattern CODE_PATTERN = Pattern.compile(":[a-zA-Z0-9_]+:");

    public BookEmojiListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled, edits already cancelled by another listener are not rewritten.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEditBook(PlayerEditBookEvent event) {
        if (!plugin.getConfig().getBoolean("integrations.books.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission("vebastickers.emoji.book") && !player.hasPermission("vebastickers.use")) {
            return;
        }
        if (plugin.getPlayerDataManager() != null && plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
            return;
        }

        BookMeta meta = event.getNewBookMeta();
        // A separate mutable list lets pages be replaced by index without touching the meta until
        // all pages are done.
        List<String> pages = new ArrayList<>(meta.getPages());
        boolean modified = false;

        for (int i = 0; i < pages.size(); i++) {
            String page = pages.get(i);
            // The shortest possible code, ":x:", has three characters, so shorter pages and pages
            // with fewer than two colons are skipped.
            if (page == null || page.length() < 3 || page.indexOf(':') == -1 || page.indexOf(':') == page.lastIndexOf(':')) continue;

            String replaced = replaceEmojiCodes(player, page);
            if (!page.equals(replaced)) {
                pages.set(i, replaced);
                modified = true;
            }
        }

        // The meta is written back once, after every page has been checked.
        if (modified) {
            meta.setPages(pages);
            event.setNewBookMeta(meta);
        }
    }

    private String replaceEmojiCodes(Player player, String text) {
        Matcher matcher = CODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String code = matcher.group();
            Sticker item = plugin.getStickerManager().getStickerByCode(code);
            if (item != null && item.isAllowedInBooks() && plugin.getPermissionManager().canUseSticker(player, item)) {
                // Same choice as the other listeners: Unicode text, then fallback character, then
                // the unchanged code.
                String replacement = !item.getUnicode().isEmpty() ? item.getUnicode() : !item.getFallbackChar().isEmpty() ? item.getFallbackChar() : code;
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(code));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
