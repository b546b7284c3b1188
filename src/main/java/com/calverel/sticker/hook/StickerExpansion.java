/*
 * Exposes sticker data as PlaceholderAPI placeholders under an identifier given to the
 * constructor, or vebastickers by default. onPlaceholderRequest lowercases the parameter and tests
 * it in a fixed order: prefix lookups that return a sticker's characters or a permission flag,
 * then global counts that need no player, then per-player counts and settings. An unknown
 * parameter yields null, while a known lookup that finds nothing yields an empty string. persist
 * returns true so PlaceholderAPI keeps the expansion registered across its reloads.
 */
package com.calverel.sticker.hook;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.util.Collection;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StickerExpansion extends PlaceholderExpansion {

    private final StickerPlugin plugin;
    private final String customIdentifier;

    public StickerExpansion(StickerPlugin plugin, String identifier) {
        this.plugin = plugin;
        this.customIdentifier = identifier;
    }

    public StickerExpansion(StickerPlugin plugin) {
        this(plugin, "vebastickers");
    }

    @Override
    public @NotNull String getIdentifier() {
        return customIdentifier;
    }

    @Override
    public @NotNull String getAuthor() {
        return "StickerDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // The whole parameter, including the id after a prefix, is lowercased first; for example
        // Emoji_Smile becomes emoji_smile and looks up the id smile.
        String lower = params.toLowerCase();

        // 1. Emoji/Sticker ID queries
        if (lower.startsWith("emoji_")) {
            // The emoji_ and sticker_ prefixes do the same id lookup and both return the plain
            // unicode character.
            String id = lower.substring("emoji_".length());
            Sticker emoji = plugin.getStickerManager().getStickerById(id);
            return emoji != null ? emoji.getUnicode() : "";
        }
        if (lower.startsWith("sticker_")) {
            String id = lower.substring("sticker_".length());
            Sticker sticker = plugin.getStickerManager().getStickerById(id);
            return sticker != null ? sticker.getUnicode() : "";
        }
        if (lower.startsWith("fallback_")) {
            String id = lower.substring("fallback_".length());
            Sticker item = plugin.getStickerManager().getStickerById(id);
            // Returns an empty string both when the id is unknown and when the sticker has no
            // fallback character.
            if (item != null && !item.getFallbackChar().isEmpty()) {
                return item.getFallbackChar();
            }
            return "";
        }
        if (lower.startsWith("code_")) {
            // Adds missing colons so code_smile and code_:smile: both look up :smile:.
            String rawCode = lower.substring("code_".length());
            if (!rawCode.startsWith(":")) {
                rawCode = ":" + rawCode;
            }
            if (!rawCode.endsWith(":")) {
                rawCode = rawCode + ":";
            }
            Sticker item = plugin.getStickerManager().getStickerByCode(rawCode);
            return item != null ? item.getUnicode() : "";
        }
        if (lower.startsWith("has_")) {
            String id = lower.substring("has_".length());
            Sticker item = plugin.getStickerManager().getStickerById(id);
            // Without a player or with an unknown id the answer is the string false, not an empty
            // string.
            if (item != null && player != null) {
                return plugin.getPermissionManager().canUseSticker(player, item) ? "true" : "false";
            }
            return "false";
        }

        // 2. Static counts (no player needed)
        if (lower.equals("total")) {
            return String.valueOf(plugin.getStickerManager().getAllStickers().size());
        }
        if (lower.equals("total_emojis")) {
            return String.valueOf(plugin.getStickerManager().getAllEmojis().size());
        }
        if (lower.equals("total_stickers")) {
            return String.valueOf(plugin.getStickerManager().getAllStickersOnly().size());
        }
        if (lower.equals("categories_count")) {
            return String.valueOf(plugin.getStickerManager().getCategories().size());
        }

        // 3. Personal queries (player needed)
        if (player == null) return "";

        if (lower.equals("favorites_count")) {
            return String.valueOf(plugin.getPlayerDataManager().getFavorites(player.getUniqueId()).size());
        }
        if (lower.equals("recents_count")) {
            return String.valueOf(plugin.getPlayerDataManager().getRecents(player.getUniqueId()).size());
        }
        if (lower.equals("sound_status")) {
            // The result carries section-sign colour codes, green for Enabled and red for
            // Disabled.
            return plugin.isSoundEnabled(player.getUniqueId()) ? "§aEnabled" : "§cDisabled";
        }
        if (lower.equals("view_mode")) {
            return plugin.getPlayerDataManager().getMenuPreference(player.getUniqueId());
        }
        if (lower.equals("unlocked_count")) {
            Collection<Sticker> all = plugin.getStickerManager().getAllStickers();
            // Each request checks canUseSticker against every sticker, so the cost grows with the
            // number of stickers.
            long unlocked = all.stream()
                    .filter(s -> plugin.getPermissionManager().canUseSticker(player, s))
                    .count();
            return String.valueOf(unlocked);
        }
        if (lower.equals("unlocked_emojis")) {
            long unlocked = plugin.getStickerManager().getAllEmojis().stream()
                    .filter(s -> plugin.getPermissionManager().canUseSticker(player, s))
                    .count();
            return String.valueOf(unlocked);
        }
        if (lower.equals("unlocked_stickers")) {
            long unlocked = plugin.getStickerManager().getAllStickersOnly().stream()
                    .filter(s -> plugin.getPermissionManager().canUseSticker(player, s))
                    .count();
            return String.valueOf(unlocked);
        }

        // Null tells PlaceholderAPI the placeholder is unknown, so it leaves the placeholder text
        // unchanged.
        return null;
    }
}
