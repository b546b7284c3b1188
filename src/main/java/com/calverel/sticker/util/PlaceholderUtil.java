/*
 * Expands %...% tokens in a string for an optional player, in a fixed order: PlaceholderAPI first
 * when it is loaded and enabled, then player, permission and economy tokens, then the two server
 * count tokens, and last the plugin's own prefixed tokens. Each stage runs only when its player or
 * manager is there, and any token no stage knows is left in place. resolveInternalPlaceholders
 * first replaces fixed count tokens by literal replacement, then scans what remains with a regex
 * to look stickers up by id or code.
 */
package com.calverel.sticker.util;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves PlaceholderAPI placeholders and the plugin's built-in placeholders in text.
 * PlaceholderAPI is only called when it is present and enabled.
 * Internal {@code %vebastickers_*%} and {@code %veba_*%} placeholders are resolved natively by this class.
 */
public final class PlaceholderUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PlaceholderUtil() {
    }

    /**
     * Fixed at class load: true only if the PlaceholderAPI class can be loaded; Throwable is
     * caught so that a missing class gives false instead of failing class initialisation.
     */
    private static final boolean PAPI_AVAILABLE;
    static {
        boolean ok;
        try {
            Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        PAPI_AVAILABLE = ok;
    }

    /**
     * Matches %vebastickers_x% or %veba_x% where x is letters, digits and underscores; group 1 is
     * the part after the prefix, e.g. %veba_emoji_smile% gives emoji_smile.
     */
    private static final Pattern INTERNAL_PLACEHOLDER_PATTERN = Pattern.compile("%(?:vebastickers|veba)_([a-zA-Z0-9_]+)%");

    /**
     * Class presence is not enough, because the plugin must also be enabled right now, so this is
     * checked on every call; any error while asking the server counts as unavailable.
     */
    public static boolean isPlaceholderApiAvailable() {
        if (!PAPI_AVAILABLE) {
            return false;
        }
        try {
            return Bukkit.getServer() != null
                    && Bukkit.getPluginManager() != null
                    && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        } catch (Throwable ignored) {
            return false;
        }
    }

    @NotNull
    public static String resolve(@Nullable Player player, @NotNull String text, @NotNull StickerPlugin plugin) {
        // Null gives an empty string, and text with no percent sign is returned as it is, since no
        // token could match.
        if (text == null || text.isEmpty() || !text.contains("%")) {
            return text != null ? text : "";
        }

        String result = text;

        // PlaceholderAPI runs first so its output also goes through the built-in replacements
        // below; if it fails, the text goes on unchanged.
        if (isPlaceholderApiAvailable() && player != null) {
            try {
                result = PlaceholderAPI.setPlaceholders(player, result);
            } catch (Throwable ignored) {
            }
        }

        if (player != null) {
            // Ping stays "0" unless getPing works or, when that call throws, the reflective read
            // of the handle's ping field succeeds.
            String ping = "0";
            try {
                ping = String.valueOf(player.getPing());
            } catch (Throwable ignored) {
                try {
                    Object handle = player.getClass().getMethod("getHandle").invoke(player);
                    ping = String.valueOf(handle.getClass().getField("ping").getInt(handle));
                } catch (Throwable ignored2) {
                }
            }

            // %player% does not collide with %player_name% or the others, because each token is
            // matched with its closing percent sign.
            result = result
                    .replace("%player%", player.getName())
                    .replace("%player_name%", player.getName())
                    .replace("%player_displayname%", player.getDisplayName())
                    .replace("%player_uuid%", player.getUniqueId().toString())
                    .replace("%player_ping%", ping);

            // Each getter is called once per token of a pair, so prefix, suffix and group are each
            // fetched twice, even when the text holds none of these tokens.
            if (plugin.getPermissionManager() != null) {
                result = result
                        .replace("%prefix%", plugin.getPermissionManager().getPlayerPrefix(player))
                        .replace("%player_prefix%", plugin.getPermissionManager().getPlayerPrefix(player))
                        .replace("%suffix%", plugin.getPermissionManager().getPlayerSuffix(player))
                        .replace("%player_suffix%", plugin.getPermissionManager().getPlayerSuffix(player))
                        .replace("%group%", plugin.getPermissionManager().getPrimaryGroup(player))
                        .replace("%player_group%", plugin.getPermissionManager().getPrimaryGroup(player));
            }

            if (plugin.getEconomyManager() != null) {
                // The balance always gets two decimals and a dot, whatever the server locale; e.g.
                // 1234.5 becomes 1234.50.
                String balStr = String.format(Locale.US, "%.2f", plugin.getEconomyManager().getBalance(player));
                String ptsStr = String.valueOf(plugin.getEconomyManager().getPoints(player));
                result = result
                        .replace("%balance%", balStr)
                        .replace("%player_balance%", balStr)
                        .replace("%vault_eco_balance%", balStr)
                        .replace("%points%", ptsStr)
                        .replace("%playerpoints_points%", ptsStr);
            }
        }

        try {
            // Server tokens need no player; each is resolved only when present, and an error
            // leaves the rest of the text as it is.
            if (result.contains("%server_online%") && Bukkit.getServer() != null) {
                int online = Bukkit.getOnlinePlayers().size();
                result = result.replace("%server_online%", String.valueOf(online));
            }
            if (result.contains("%server_max_players%") && Bukkit.getServer() != null) {
                int maxPlayers = Bukkit.getMaxPlayers();
                result = result.replace("%server_max_players%", String.valueOf(maxPlayers));
            }
        } catch (Throwable ignored) {
        }

        // Internal tokens are handled last, so any that PlaceholderAPI output produces are also
        // expanded here.
        if (result.contains("%vebastickers_") || result.contains("%veba_")) {
            result = resolveInternalPlaceholders(player, result, plugin);
        }

        return result;
    }

    /**
     * Without a sticker manager the text comes back unchanged, prefixed tokens included.
     */
    private static String resolveInternalPlaceholders(@Nullable Player player, @NotNull String text, @NotNull StickerPlugin plugin) {
        String result = text;
        if (plugin.getStickerManager() == null) {
            return result;
        }

        // All four catalogue sizes are computed up front, even if the text holds only one of these
        // tokens.
        int totalAll = plugin.getStickerManager().getAllStickers().size();
        int totalEmojis = plugin.getStickerManager().getAllEmojis().size();
        int totalStickers = plugin.getStickerManager().getAllStickersOnly().size();
        int catCount = plugin.getStickerManager().getCategories().size();

        // Sticker catalogue counts
        result = result
                .replace("%vebastickers_total%", String.valueOf(totalAll))
                .replace("%veba_total%", String.valueOf(totalAll))
                .replace("%vebastickers_total_emojis%", String.valueOf(totalEmojis))
                .replace("%veba_total_emojis%", String.valueOf(totalEmojis))
                .replace("%vebastickers_total_stickers%", String.valueOf(totalStickers))
                .replace("%veba_total_stickers%", String.valueOf(totalStickers))
                .replace("%vebastickers_categories_count%", String.valueOf(catCount))
                .replace("%veba_categories_count%", String.valueOf(catCount));

        // These tokens need both a player and player data; without them the tokens stay, and the
        // regex pass below keeps them too, since none of their names starts with a handled prefix.
        if (player != null && plugin.getPlayerDataManager() != null) {
            result = result
                    .replace("%vebastickers_favorites_count%", String.valueOf(plugin.getPlayerDataManager().getFavorites(player.getUniqueId()).size()))
                    .replace("%veba_favorites_count%", String.valueOf(plugin.getPlayerDataManager().getFavorites(player.getUniqueId()).size()))
                    .replace("%vebastickers_recents_count%", String.valueOf(plugin.getPlayerDataManager().getRecents(player.getUniqueId()).size()))
                    .replace("%veba_recents_count%", String.valueOf(plugin.getPlayerDataManager().getRecents(player.getUniqueId()).size()))
                    .replace("%vebastickers_sound_status%", plugin.isSoundEnabled(player.getUniqueId()) ? "§aEnabled" : "§cDisabled")
                    .replace("%veba_sound_status%", plugin.isSoundEnabled(player.getUniqueId()) ? "§aEnabled" : "§cDisabled")
                    .replace("%vebastickers_view_mode%", plugin.getPlayerDataManager().getMenuPreference(player.getUniqueId()))
                    .replace("%veba_view_mode%", plugin.getPlayerDataManager().getMenuPreference(player.getUniqueId()));

            // Counting unlocked items runs one canUseSticker check per item in each of three
            // collections; the contains check on _unlocked skips that cost when no such token is
            // present.
            if (result.contains("_unlocked") && plugin.getPermissionManager() != null) {
                Collection<Sticker> all = plugin.getStickerManager().getAllStickers();
                long unlocked = all.stream().filter(s -> plugin.getPermissionManager().canUseSticker(player, s)).count();
                long unlockedEmojis = plugin.getStickerManager().getAllEmojis().stream().filter(s -> plugin.getPermissionManager().canUseSticker(player, s)).count();
                long unlockedStickers = plugin.getStickerManager().getAllStickersOnly().stream().filter(s -> plugin.getPermissionManager().canUseSticker(player, s)).count();

                result = result
                        .replace("%vebastickers_unlocked_count%", String.valueOf(unlocked))
                        .replace("%veba_unlocked_count%", String.valueOf(unlocked))
                        .replace("%vebastickers_unlocked_emojis%", String.valueOf(unlockedEmojis))
                        .replace("%veba_unlocked_emojis%", String.valueOf(unlockedEmojis))
                        .replace("%vebastickers_unlocked_stickers%", String.valueOf(unlockedStickers))
                        .replace("%veba_unlocked_stickers%", String.valueOf(unlockedStickers));
            }
        }

        // This pass handles tokens that carry an argument. The argument is lower-cased first, so
        // ids and codes are always looked up in lower case, e.g. %veba_sticker_Star% looks up the
        // id star.
        if (result.contains("%vebastickers_") || result.contains("%veba_")) {
            Matcher m = INTERNAL_PLACEHOLDER_PATTERN.matcher(result);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String param = m.group(1).toLowerCase();
                String replacement = null;

                // The emoji_ and sticker_ branches both look up by id and give the same unicode;
                // neither checks which kind of item was found.
                if (param.startsWith("emoji_")) {
                    String id = param.substring("emoji_".length());
                    Sticker emoji = plugin.getStickerManager().getStickerById(id);
                    if (emoji != null) replacement = emoji.getUnicode();
                } else if (param.startsWith("sticker_")) {
                    String id = param.substring("sticker_".length());
                    Sticker sticker = plugin.getStickerManager().getStickerById(id);
                    if (sticker != null) replacement = sticker.getUnicode();
                } else if (param.startsWith("fallback_")) {
                    String id = param.substring("fallback_".length());
                    Sticker item = plugin.getStickerManager().getStickerById(id);
                    // An empty fallback char counts as no replacement, so the token is kept.
                    if (item != null && !item.getFallbackChar().isEmpty()) replacement = item.getFallbackChar();
                } else if (param.startsWith("code_")) {
                    // The code is wrapped in colons before lookup, e.g. code_smile becomes
                    // :smile:.
                    String rawCode = param.substring("code_".length());
                    if (!rawCode.startsWith(":")) rawCode = ":" + rawCode;
                    if (!rawCode.endsWith(":")) rawCode = rawCode + ":";
                    Sticker item = plugin.getStickerManager().getStickerByCode(rawCode);
                    if (item != null) replacement = item.getUnicode();
                } else if (param.startsWith("has_") && player != null) {
                    String id = param.substring("has_".length());
                    Sticker item = plugin.getStickerManager().getStickerById(id);
                    if (item != null && plugin.getPermissionManager() != null) {
                        replacement = plugin.getPermissionManager().canUseSticker(player, item) ? "true" : "false";
                    }
                }

                // Unresolved matches are written back unchanged; quoteReplacement keeps any $ or
                // backslash in the text from being read as a group reference.
                if (replacement != null) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                } else {
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                }
            }
            // Copies the text after the last match, which completes the rebuilt string.
            m.appendTail(sb);
            result = sb.toString();
        }

        return result;
    }
}
