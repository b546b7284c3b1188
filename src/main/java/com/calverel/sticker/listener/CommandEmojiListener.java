/*
 * Rewrites emoji codes in the arguments of chat-like commands before the server dispatches them.
 * After the config toggle, a two-colon check, permission and ban checks, it splits the label from
 * the arguments at the first space. The label is lowercased, a namespace prefix is removed, and
 * the result is checked against the configured monitored list or the built-in defaults. Only the
 * argument text goes through replaceEmojiCodes, and the message is rebuilt only when that text
 * changed.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Replaces emoji codes in the arguments of monitored commands before they are executed.
 */
public class CommandEmojiListener implements Listener {
    private final StickerPlugin plugin;
    private static final Pattern CODE_PATTERN = Pattern.compile(":[a-zA-Z0-9_]+:");
    /**
     * Used only when the config list is missing or empty; a non-empty config list replaces these
     * entries rather than adding to them.
     */
    private final Set<String> defaultMonitored = new HashSet<>(Arrays.asList(
        "msg", "tell", "whisper", "w", "r", "reply", "broadcast", "bc", "shout", "me"
    ));

    public CommandEmojiListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("integrations.commands.enabled", true)) {
            return;
        }

        String rawCommand = event.getMessage();
        if (rawCommand == null || !rawCommand.startsWith("/")) return;
        // Cheap prefilter: fewer than two colons means no code can be present.
        if (rawCommand.indexOf(':') == -1 || rawCommand.indexOf(':') == rawCommand.lastIndexOf(':')) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("vebastickers.emoji.command") && !player.hasPermission("vebastickers.use")) {
            return;
        }
        if (plugin.getPlayerDataManager() != null && plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
            return;
        }

        // Extract command head: /msg target msg_args
        String withoutSlash = rawCommand.substring(1).trim();
        // A bare label such as "/msg" has no arguments to rewrite, so it returns here.
        int firstSpace = withoutSlash.indexOf(' ');
        if (firstSpace == -1) return;

        // The label is lowercased but set entries are compared as they are, so only lowercase
        // entries in the config list can match.
        String cmdLabel = withoutSlash.substring(0, firstSpace).toLowerCase();
        
        // Strip plugin prefixes if existing (e.g. essentials:msg -> msg)
        int colonIdx = cmdLabel.indexOf(':');
        if (colonIdx != -1) {
            // Everything up to and including the first colon is dropped.
            cmdLabel = cmdLabel.substring(colonIdx + 1);
        }

        List<String> monitored = plugin.getConfig().getStringList("integrations.commands.monitored-commands");
        Set<String> monitoredSet = (monitored != null && !monitored.isEmpty()) ? new HashSet<>(monitored) : defaultMonitored;

        if (!monitoredSet.contains(cmdLabel)) return;

        // For "/msg Steve hi :wave:", withoutSlash is "msg Steve hi :wave:", firstSpace is 3 and
        // args is "Steve hi :wave:", so the target name is scanned too.
        String args = withoutSlash.substring(firstSpace + 1);
        String replacedArgs = replaceEmojiCodes(player, args);

        // The label is rebuilt from withoutSlash, keeping its original case and prefix; whitespace
        // trimmed after the slash is not restored.
        if (!args.equals(replacedArgs)) {
            // Reconstruct command with the replaced arguments
            event.setMessage("/" + withoutSlash.substring(0, firstSpace) + " " + replacedArgs);
        }
    }

    private String replaceEmojiCodes(Player player, String text) {
        Matcher matcher = CODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String code = matcher.group();
            Sticker item = plugin.getStickerManager().getStickerByCode(code);
            // Stickers must be flagged for commands as well as usable by the player.
            if (item != null && item.isAllowedInCommands() && plugin.getPermissionManager().canUseSticker(player, item)) {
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
