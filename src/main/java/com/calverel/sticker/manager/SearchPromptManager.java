/*
 * Runs a chat-based sticker search. startSearch records a start time for the player, closes their
 * inventory and prints the prompt lines, after which typed input is expected to reach
 * handleSearchInput. isSearching treats an entry older than one minute as expired and removes it
 * during that check. handleSearchInput consumes the entry and sends a cancel word back to the main
 * menu; otherwise it reports the match count and opens the sticker menu with a search filter.
 * cancelSearch returns to the menu only if an entry was present.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.StickerMenu;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SearchPromptManager {

    private final StickerPlugin plugin;
    /**
     * Millisecond start time for each searching player; expiry is checked lazily in isSearching
     * rather than by a timer.
     */
    private final Map<UUID, Long> activeSearches = new ConcurrentHashMap<>();
    private static final long SEARCH_TIMEOUT_MS = 60000L; // 1 minute timeout

    public SearchPromptManager(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    public void startSearch(@NotNull Player player) {
        // Starting again overwrites the timestamp, which restarts the one-minute window.
        activeSearches.put(player.getUniqueId(), System.currentTimeMillis());
        player.closeInventory();
        SoundUtil.playSpyglassOrSearch(player);
        ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessageWithoutPrefix(player, "search-header"));
        ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessageWithoutPrefix(player, "search-title"));
        ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessageWithoutPrefix(player, "search-header"));
        ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessageWithoutPrefix(player, "search-prompt"));
        ColorUtil.sendMessage(player,
                plugin.getLanguageManager().getMessageWithoutPrefix(player, "search-examples"));
        ColorUtil.sendMessage(player, plugin.getLanguageManager()
                .getMessageWithoutPrefix(player, "search-cancel-button"));
        ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessageWithoutPrefix(player, "search-header"));
    }

    public boolean isSearching(@NotNull UUID uuid) {
        Long start = activeSearches.get(uuid);
        if (start == null)
            return false;

        // A search started 60,001 ms ago is expired and removed here, while at exactly 60,000 ms
        // it still counts as active.
        if (System.currentTimeMillis() - start > SEARCH_TIMEOUT_MS) {
            activeSearches.remove(uuid);
            return false;
        }
        return true;
    }

    public void cancelSearch(@NotNull Player player) {
        // Acts only when an entry was present, so a repeated cancel sends no second sound, message
        // or menu.
        if (activeSearches.remove(player.getUniqueId()) != null) {
            SoundUtil.playButtonClick(player);
            ColorUtil.sendMessage(player,
                    plugin.getLanguageManager().getMessage(player, "search-canceled"));
            new StickerMenu(plugin, player, null, 0).open();
        }
    }

    public void handleSearchInput(@NotNull Player player, @NotNull String rawQuery) {
        // The entry is removed before anything else, so any input, including a cancel word, ends
        // search mode.
        activeSearches.remove(player.getUniqueId());
        String query = rawQuery.trim();

        // Cancel words match after trimming and regardless of case.
        if ("iptal".equalsIgnoreCase(query) || "cancel".equalsIgnoreCase(query)
                || "exit".equalsIgnoreCase(query) || "quit".equalsIgnoreCase(query)) {
            SoundUtil.playButtonClick(player);
            ColorUtil.sendMessage(player,
                    plugin.getLanguageManager().getMessage(player, "search-canceled"));
            new StickerMenu(plugin, player, null, 0).open();
            return;
        }

        List<Sticker> results = plugin.getStickerManager().searchStickersOnly(query);
        SoundUtil.playExpPickup(player, 1.4f);

        if (results.isEmpty()) {
            ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessage(player, "search-no-results",
                    Collections.singletonMap("query", query)));
        } else {
            Map<String, String> ph = new HashMap<>();
            ph.put("query", query);
            ph.put("count", String.valueOf(results.size()));
            ColorUtil.sendMessage(player, plugin.getLanguageManager()
                    .getMessage(player, "search-results-found", ph));
        }

        // The menu opens even with no results, at page 0, with its filter set to search: followed
        // by the trimmed query.
        new StickerMenu(plugin, player, "search:" + query, 0).open();
    }

    public void cleanup() {
        // Drops every pending search at once, so isSearching returns false for all players
        // afterwards.
        activeSearches.clear();
    }
}
