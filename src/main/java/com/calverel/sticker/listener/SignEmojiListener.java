/*
 * Rewrites :code: tokens on sign lines into sticker characters when a player edits a sign. The
 * handler checks the config switch, the player's permissions and the ban flag, then passes each of
 * the four lines through a regex pass. That pass swaps a code only when the sticker exists, allows
 * signs and the player may use it. It picks the fallback char or the Unicode glyph depending on
 * config and leaves the code text in place otherwise.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Replaces :codename: in sign lines with the plain Unicode char before Bukkit stores it.
 */
public class SignEmojiListener implements Listener {

    private final StickerPlugin plugin;
    private static final Pattern CODE_PATTERN = Pattern.compile(":[a-zA-Z0-9_]+:");

    public SignEmojiListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled skips sign edits another listener has already cancelled. Either of the two
     * permission nodes is enough.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        if (!plugin.getConfig().getBoolean("integrations.signs.enabled", true)) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("vebastickers.emoji.sign") && !player.hasPermission("vebastickers.use")) {
            return;
        }

        if (plugin.getPlayerDataManager() != null && plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
            return;
        }

        boolean useFallback = plugin.getConfig().getBoolean("integrations.signs.use-fallback-char", false);

        for (int i = 0; i < 4; i++) {
            String line = event.getLine(i);
            // The shortest possible code, such as ":a:", is three characters, so shorter lines
            // cannot contain one.
            if (line == null || line.length() < 3) continue;

            int firstColon = line.indexOf(':');
            // A code needs two distinct colons; a line with one colon or none is skipped before
            // the regex runs.
            if (firstColon == -1 || firstColon == line.lastIndexOf(':')) continue;

            String replaced = replaceEmojiCodes(player, line, useFallback);
            // A line is written back only when at least one code was actually replaced.
            if (!line.equals(replaced)) {
                event.setLine(i, replaced);
            }
        }
    }

    /**
     * Builds the result with appendReplacement/appendTail. For example, with "hi :smile: :zz:"
     * where only smile is known and has Unicode, the result is "hi " plus its glyph plus " :zz:".
     * Unmatched and unusable codes are appended unchanged.
     */
    private String replaceEmojiCodes(Player player, String text, boolean useFallback) {
        Matcher matcher = CODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String code = matcher.group();
            Sticker item = plugin.getStickerManager().getStickerByCode(code);

            if (item != null && item.isAllowedOnSigns() && plugin.getPermissionManager().canUseSticker(player, item)) {
                String replacement;
                // The fallback char wins only when the config asks for it and the sticker has one;
                // with no Unicode either, the code text itself is kept.
                if (useFallback && !item.getFallbackChar().isEmpty()) {
                    replacement = item.getFallbackChar();
                } else if (!item.getUnicode().isEmpty()) {
                    replacement = item.getUnicode();
                } else {
                    replacement = code;
                }
                // quoteReplacement stops '$' or '\' in a glyph from being read as group references
                // by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(code));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
