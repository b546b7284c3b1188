/*
 * Rewrites the item name an anvil is about to produce, swapping :code: tokens for a sticker's
 * Unicode text or fallback character. onPrepareAnvil checks the config toggle, that the name has
 * at least two colons, and that the first viewer is a player who has the anvil permission and is
 * not banned. It then runs replaceEmojiCodes over the result's display name, or the resolved
 * rename text when the result has none. The meta is written back only when the text changed. Codes
 * that are unknown, not allowed on anvils or not usable by the player stay as typed.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.ItemUtil;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listens to anvil renames and replaces emoji codes in the resulting item name.
 */
public class AnvilEmojiListener implements Listener {
    private final StickerPlugin plugin;
    /**
     * A code is a colon, one or more ASCII letters, digits or underscores, and a closing colon, so
     * ":smile:" matches while ":a b:" and "::" do not.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile(":[a-zA-Z0-9_]+:");

    public AnvilEmojiListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!plugin.getConfig().getBoolean("integrations.anvils.enabled", true)) {
            return;
        }

        AnvilInventory inv = event.getInventory();
        ItemStack result = event.getResult();
        String renameText = resolveAnvilRenameText(inv, result);

        if (renameText == null) return;
        // Needs at least two colons before any regex work; in "a:b" the first and last colon share
        // an index, so it returns here.
        if (renameText.indexOf(':') == -1 || renameText.indexOf(':') == renameText.lastIndexOf(':')) return;

        // Only the first viewer's permission and ban state decide; with no viewers nothing is
        // replaced.
        HumanEntity viewer = event.getViewers().isEmpty() ? null : event.getViewers().get(0);
        Player player = viewer instanceof Player ? (Player) viewer : null;
        if (player == null) return;

        if (!player.hasPermission("vebastickers.emoji.anvil")) return;
        if (plugin.getPlayerDataManager() != null && plugin.getPlayerDataManager().isBanned(player.getUniqueId())) return;

        if (result == null || ItemUtil.isAir(result)) return;

        ItemMeta meta = result.getItemMeta();
        if (meta == null) return;

        // The result's display name is preferred because that meta is what gets rewritten and set
        // back on the result.
        String currentName = meta.hasDisplayName() ? meta.getDisplayName() : renameText;
        String replaced = replaceEmojiCodes(player, currentName);

        // When no code was replaced, the result item is left untouched.
        if (!currentName.equals(replaced)) {
            meta.setDisplayName(replaced);
            result.setItemMeta(meta);
            event.setResult(result);
        }
    }

    /**
     * Reads the anvil rename text reflectively, falling back to the result's display name.
     */
    private String resolveAnvilRenameText(AnvilInventory inv, ItemStack result) {
        // Try fetching getRenameText() reflectively if present
        try {
            // getRenameText is looked up on the runtime class; absence, invocation failure or a
            // non-String value all drop through to the display-name fallback.
            Method m = inv.getClass().getMethod("getRenameText");
            Object val = m.invoke(inv);
            if (val instanceof String) {
                return (String) val;
            }
        } catch (Throwable ignored) {}

        // Fallback to reading the meta display name from result directly
        if (result != null && result.hasItemMeta()) {
            ItemMeta meta = result.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return meta.getDisplayName();
            }
        }

        // Null makes onPrepareAnvil return before any permission check.
        return null;
    }

    /**
     * Walks each regex match in order, appending the text before it plus either the sticker text
     * or the code itself, then appends the rest of the input after the last match.
     */
    private String replaceEmojiCodes(Player player, String text) {
        Matcher matcher = CODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String code = matcher.group();
            Sticker item = plugin.getStickerManager().getStickerByCode(code);
            if (item != null && item.isAllowedOnAnvils() && plugin.getPermissionManager().canUseSticker(player, item)) {
                // Picks the Unicode text, else the fallback character, else the code; a sticker
                // with empty Unicode and fallback "*" turns ":star:" into "*".
                String replacement = !item.getUnicode().isEmpty() ? item.getUnicode() : !item.getFallbackChar().isEmpty() ? item.getFallbackChar() : code;
                // quoteReplacement makes "$" and "\" in the replacement literal rather than group
                // references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(code));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
