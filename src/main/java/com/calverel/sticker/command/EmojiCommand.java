/*
 * Handles the emoji command for players. With no argument or a menu alias it opens the emoji menu
 * with a null category and 0, and a category id opens the menu with that id. "send" and a bare
 * emoji id or code make the player chat the emoji's code after ban and permission checks. "search"
 * and "list" print clickable entries that put a code into the chat box. Anything else prints help.
 * Tab completion offers subcommands, emoji category ids and emoji ids or codes, filtered by
 * permission for players without broad access.
 */
package com.calverel.sticker.command;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.EmojiMenu;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as both executor and tab completer and holds no state besides the plugin, so each call
 * reads current emojis, categories, permissions and messages from the plugin's managers.
 */
public class EmojiCommand implements CommandExecutor, TabCompleter {

    private final StickerPlugin plugin;

    public EmojiCommand(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returning true after the localized message keeps Bukkit from also printing the command's
        // usage text, which it does when an executor returns false.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "emoji-cmd.only-players"));
            return true;
        }

        if (args.length == 0) {
            new EmojiMenu(plugin, player, null, 0).open();
            return true;
        }

        // Lowercasing once makes subcommands, category ids and the direct emoji lookup in the
        // default branch case-insensitive, so "/emoji LIST" works like "/emoji list".
        String sub = args[0].toLowerCase();
        switch (sub) {
            // Five aliases all open the same unfiltered menu as calling the command with no
            // arguments.
            case "gui", "menu", "vitrin", "all", "tum" -> {
                new EmojiMenu(plugin, player, null, 0).open();
                return true;
            }
            case "send", "gonder" -> {
                if (args.length < 2) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.send-usage"));
                    return true;
                }
                String emojiId = args[1].trim();
                Sticker targetEmoji = plugin.getStickerManager().resolveEmoji(emojiId);
                // resolveEmoji returning null means nothing matched; the trimmed input is echoed
                // back through the "name" placeholder.
                if (targetEmoji == null) {
                    Map<String, String> notFoundParams = new HashMap<>();
                    notFoundParams.put("name", emojiId);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-not-found", notFoundParams));
                    return true;
                }
                // The ban check runs after the lookup, so a banned player who asks for an unknown
                // emoji sees the not-found message rather than the banned one.
                if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
                    player.sendMessage(plugin.getLanguageManager().getBannedMessage(player));
                    return true;
                }
                if (!plugin.getPermissionManager().canUseSticker(player, targetEmoji)) {
                    Map<String, String> permPh = new HashMap<>();
                    permPh.put("sticker", targetEmoji.getCode());
                    // This fallback only fills the message placeholder; canUseSticker alone
                    // decides access, so the displayed node may differ from what was actually
                    // checked.
                    String perm = (targetEmoji.getPermission() != null && !targetEmoji.getPermission().isEmpty()) ? targetEmoji.getPermission() : "vebastickers.use";
                    permPh.put("permission", perm);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", permPh));
                    return true;
                }
                // Player.chat sends the code as if typed, so it passes through the server's normal
                // chat handling and chat events.
                player.chat(targetEmoji.getCode());
                return true;
            }
            case "search", "ara", "bul" -> {
                if (args.length < 2) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.search-usage"));
                    return true;
                }
                // Only the second argument is used: "/emoji search happy face" searches for
                // "happy" and ignores the rest.
                String q = args[1].toLowerCase();
                List<Sticker> matches = plugin.getStickerManager().getAllEmojis().stream()
                        .filter(e -> {
                            // The localized name is resolved for every emoji on each search; an
                            // emoji matches if the query is a substring of its id, lowercase code,
                            // name or localized name.
                            String localized = plugin.getLanguageManager().getLocalizedItemName(player, e).toLowerCase();
                            return e.getId().toLowerCase().contains(q) || e.getLowerCode().contains(q) || e.getName().toLowerCase().contains(q) || localized.contains(q);
                        })
                        .collect(Collectors.toList());
                if (matches.isEmpty()) {
                    // The query echoed in the no-match message is the lowercased form, not what
                    // the player typed.
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.search-no-match", Collections.singletonMap("query", q)));
                    return true;
                }
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.search-header", Collections.singletonMap("count", String.valueOf(matches.size()))));
                // Built once and reused as the hover text for every result line.
                Component clickHint = plugin.getLanguageManager().getMessage(player, "emoji-cmd.search-click-hint");
                for (Sticker emoji : matches) {
                    String localizedName = plugin.getLanguageManager().getLocalizedItemName(player, emoji);
                    // Each line shows a bullet, the gold localized name, the aqua code and the
                    // fallback character; clicking suggests the code into the chat box instead of
                    // sending it.
                    Component line = Component.text()
                            .append(ColorUtil.parse(" <gray>• </gray>"))
                            .append(ColorUtil.parse("<gold>" + localizedName + "</gold> "))
                            .append(ColorUtil.parse("<aqua>" + emoji.getCode() + "</aqua> "))
                            .append(Component.text(emoji.getFallbackChar()))
                            .clickEvent(ClickEvent.suggestCommand(emoji.getCode()))
                            .hoverEvent(HoverEvent.showText(clickHint))
                            .build();
                    player.sendMessage(line);
                }
                return true;
            }
            case "list", "liste" -> {
                // Every emoji goes into one message: the header carries the total, then a single
                // component concatenates all codes, each followed by a space.
                List<Sticker> allEmojis = plugin.getStickerManager().getAllEmojis();
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.list-header", Collections.singletonMap("count", String.valueOf(allEmojis.size()))));
                TextComponent.Builder listBuilder = Component.text();
                for (int i = 0; i < allEmojis.size(); i++) {
                    Sticker em = allEmojis.get(i);
                    String localizedName = plugin.getLanguageManager().getLocalizedItemName(player, em);
                    Component item = Component.text(em.getCode() + " ")
                            .clickEvent(ClickEvent.suggestCommand(em.getCode()))
                            .hoverEvent(HoverEvent.showText(ColorUtil.parse("<yellow>" + localizedName + " (" + em.getFallbackChar() + ")</yellow>")));
                    listBuilder.append(item);
                }
                player.sendMessage(listBuilder.build());
                return true;
            }
            default -> {
                // Order matters: a category id wins over an emoji with the same id, and a category
                // not among the emoji categories falls through to emoji lookup.
                StickerCategory cat = plugin.getStickerManager().getCategory(sub);
                if (cat != null && plugin.getStickerManager().getEmojiCategories().contains(cat)) {
                    // Passes the lowercased argument rather than the category's own id.
                    new EmojiMenu(plugin, player, sub, 0).open();
                    return true;
                }
                // Shortcut "/emoji <id>" applies the same ban and permission checks as the send
                // branch, so the two must be changed together; unlike send, the argument is
                // lowercased and not trimmed.
                Sticker directEmoji = plugin.getStickerManager().resolveEmoji(sub);
                if (directEmoji != null) {
                    if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
                        player.sendMessage(plugin.getLanguageManager().getBannedMessage(player));
                        return true;
                    }
                    if (!plugin.getPermissionManager().canUseSticker(player, directEmoji)) {
                        Map<String, String> ph = new HashMap<>();
                        ph.put("sticker", directEmoji.getCode());
                        ph.put("permission", (directEmoji.getPermission() != null && !directEmoji.getPermission().isEmpty()) ? directEmoji.getPermission() : "vebastickers.use");
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", ph));
                        return true;
                    }
                    player.chat(directEmoji.getCode());
                    return true;
                }
                // Reached for "help" and any unknown word, printing the six help lines in fixed
                // order.
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.help-header"));
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.help-gui"));
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.help-send"));
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.help-search"));
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.help-list"));
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "emoji-cmd.help-cat"));
                return true;
            }
        }
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // Only the English names are suggested, though the other aliases are still accepted by
            // onCommand; "help" has no case and lands in the default branch.
            List<String> subs = new ArrayList<>(Arrays.asList("gui", "search", "list", "send", "help"));
            for (StickerCategory c : plugin.getStickerManager().getEmojiCategories()) subs.add(c.getId());
            String prefix = args[0].toLowerCase();
            if (sender instanceof Player p) {
                // Operators and holders of either broad node get the whole cached id-and-code list
                // with no per-emoji permission check; the prefix filter below still narrows it.
                if (p.isOp() || p.hasPermission("sticker.admin") || p.hasPermission("sticker.use.*")) {
                    subs.addAll(plugin.getStickerManager().getCachedAllEmojiIdsAndCodes());
                } else {
                    // The cheap prefix test runs before canUseSticker, so permission checks happen
                    // only for candidates that could appear in the result.
                    for (Sticker em : plugin.getStickerManager().getAllEmojis()) {
                        boolean matchId = em.getId().toLowerCase().startsWith(prefix);
                        boolean matchCode = em.getLowerCode().startsWith(prefix);
                        if (matchId || matchCode) {
                            if (plugin.getPermissionManager().canUseSticker(p, em)) {
                                // When both id and code match, both are suggested; e.g. prefix "s"
                                // can add an id and a code for one emoji.
                                if (matchId) subs.add(em.getId());
                                if (matchCode) subs.add(em.getCode());
                            }
                        }
                    }
                }
            }
            // One final prefix pass covers subcommands, category ids and emoji tokens alike; the
            // emoji tokens added per emoji already match and pass again.
            List<String> matches = new ArrayList<>();
            for (String s : subs) {
                if (s.toLowerCase().startsWith(prefix)) matches.add(s);
            }
            return matches;
        } else if (args.length == 2 && ("send".equalsIgnoreCase(args[0]) || "gonder".equalsIgnoreCase(args[0]))) {
            String prefix = args[1].toLowerCase();
            List<String> options = new ArrayList<>();
            // Console and other non-player senders become null and are treated as having full
            // access.
            Player p = (sender instanceof Player) ? (Player) sender : null;
            boolean isAll = p == null || p.isOp() || p.hasPermission("sticker.admin") || p.hasPermission("sticker.use.*");
            if (isAll) {
                for (String token : plugin.getStickerManager().getCachedAllEmojiIdsAndCodes()) {
                    if (token.toLowerCase().startsWith(prefix)) options.add(token);
                }
            } else {
                for (Sticker em : plugin.getStickerManager().getAllEmojis()) {
                    boolean matchId = em.getId().toLowerCase().startsWith(prefix);
                    boolean matchCode = em.getLowerCode().startsWith(prefix);
                    // p is non-null here because a null sender already set isAll, so canUseSticker
                    // never gets a null player from this branch.
                    if ((matchId || matchCode) && plugin.getPermissionManager().canUseSticker(p, em)) {
                        if (matchId) options.add(em.getId());
                        if (matchCode) options.add(em.getCode());
                    }
                }
            }
            return options;
        } else if (args.length == 2 && ("search".equalsIgnoreCase(args[0]) || "ara".equalsIgnoreCase(args[0]))) {
            // Search suggestions are emoji ids only, with no codes and no permission filter, since
            // searching never sends an emoji.
            String prefix = args[1].toLowerCase();
            List<String> result = new ArrayList<>();
            for (Sticker em : plugin.getStickerManager().getAllEmojis()) {
                if (em.getId().toLowerCase().startsWith(prefix)) result.add(em.getId());
            }
            return result;
        }
        // An empty list rather than null keeps Bukkit from falling back to its default player-name
        // completions.
        return Collections.emptyList();
    }
}
