/*
 * Handles the player-facing sticker command and its tab completion. onCommand rejects non-player
 * senders, then either opens the main menu (no arguments) or dispatches on the lowercased first
 * argument. Each subcommand has several aliases, and anything unmatched is tried as a category id,
 * then as a sticker, and finally shows the help list. Subcommands hand off to the plugin's
 * managers and menus; the Bedrock hook is tried first for Bedrock players where a form exists.
 * onTabComplete suggests subcommands, categories and stickers for the first argument and
 * context-specific values for the second, filtering stickers by the same permission check used
 * when sending.
 */
package com.calverel.sticker.command;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.LanguageMenu;
import com.calverel.sticker.gui.PackPromptMenu;
import com.calverel.sticker.gui.StickerBookMenu;
import com.calverel.sticker.gui.StickerMenu;
import com.calverel.sticker.manager.LanguageManager;
import com.calverel.sticker.manager.PlayerDataManager;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as both executor and tab completer, so the subcommand names accepted in onCommand and
 * those offered in onTabComplete are kept in two separate places and must be updated together.
 */
public class StickerCommand implements CommandExecutor, TabCompleter {
    /**
     * Every manager, menu and hook is reached through this plugin reference on each call, so
     * values read after a reload come from whatever the plugin holds at that moment.
     */
    private final StickerPlugin plugin;

    public StickerCommand(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so the server never prints the command's usage line; all feedback
     * comes from language messages instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command blocks get only the only-players message, because every branch below
        // needs a Player for menus, preferences or chat.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "only-players"));
            return true;
        }
        Player player = (Player) sender;

        // A bare command needs sticker.gui, while the named subcommands below check no such
        // permission; only remove-cache and reload check sticker.admin.
        if (args.length == 0) {
            if (!player.hasPermission("sticker.gui")) {
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "no-permission"));
                return true;
            }
            // The hook can be null, so it is checked before use. If the Bedrock form fails to open
            // (returns false), control falls through to the chest menu, so Bedrock players still
            // get a menu.
            if (plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(player)) {
                if (plugin.getGeyserHook().openBedrockMainMenu(player)) {
                    return true;
                }
            }
            // A null category with page 0 opens the default first page of the sticker menu; the
            // same call is reused by several subcommands below.
            new StickerMenu(plugin, player, null, 0).open();
            return true;
        }

        // Lowercasing makes subcommands case-insensitive; for example "/sticker BOOK" matches the
        // book case.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "book":
            case "kitap":
                new StickerBookMenu(plugin, player).open();
                return true;

            // All five aliases share one branch: an explicit recognised mode sets it directly, and
            // anything else, including no second argument, toggles the stored preference.
            case "mode":
            case "style":
            case "tarz":
            case "whatsapp":
            case "katalog":
                if (args.length >= 2) {
                    // The argument is uppercased and aliases are folded into the two stored
                    // values: VITRIN becomes MEGA, and CHEST or GALLERY become GRID. For example
                    // "mode gallery" gives "GALLERY", then "GRID".
                    String chosen = args[1].toUpperCase();
                    if ("MEGA".equals(chosen) || "VITRIN".equals(chosen)) chosen = "MEGA";
                    else if ("GRID".equals(chosen) || "CHEST".equals(chosen) || "GALLERY".equals(chosen)) chosen = "GRID";
                    
                    // An unrecognised value such as "mode foo" leaves chosen as "FOO", fails this
                    // test and drops through to the toggle below instead of reporting an error.
                    if ("MEGA".equals(chosen) || "GRID".equals(chosen)) {
                        plugin.getPlayerDataManager().setMenuPreference(player.getUniqueId(), chosen);
                        // The label shown in the confirmation is localized, with an English
                        // default passed as the third argument for when the language key is
                        // absent.
                        String modeLabel = "MEGA".equals(chosen) ? plugin.getLanguageManager().getRawMessage(player, "menu-mode-mega-label", "3x3 Mega Showcase Mode") : plugin.getLanguageManager().getRawMessage(player, "menu-mode-grid-label", "28-Slot Compact Gallery Mode");
                        Map<String, String> p = Collections.singletonMap("mode", modeLabel);
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "menu-mode-set", p));
                        // The menu is reopened right after saving, so the player sees the newly
                        // chosen layout at once.
                        new StickerMenu(plugin, player, null, 0).open();
                        return true;
                    }
                }
                // Toggle: only an exact case-insensitive MEGA switches to GRID. Any other stored
                // value, including null, moves to MEGA. For example current null gives next MEGA,
                // and current "grid" also gives MEGA.
                String current = plugin.getPlayerDataManager().getMenuPreference(player.getUniqueId());
                String next = "MEGA".equalsIgnoreCase(current) ? "GRID" : "MEGA";
                plugin.getPlayerDataManager().setMenuPreference(player.getUniqueId(), next);
                String modeLabel2 = "MEGA".equals(next) ? plugin.getLanguageManager().getRawMessage(player, "menu-mode-mega-label", "3x3 Mega Showcase Mode") : plugin.getLanguageManager().getRawMessage(player, "menu-mode-grid-label", "28-Slot Compact Gallery Mode");
                Map<String, String> p2 = Collections.singletonMap("mode", modeLabel2);
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "menu-mode-set", p2));
                new StickerMenu(plugin, player, null, 0).open();
                return true;

            // Forces the Bedrock form; if there is no hook or it can't open, the player gets a
            // notice and the chest menu instead.
            case "form":
            case "bedrock":
            case "mobile":
                if (plugin.getGeyserHook() != null && plugin.getGeyserHook().openBedrockMainMenu(player)) {
                    return true;
                }
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "menu-mode-mobile-notice"));
                new StickerMenu(plugin, player, null, 0).open();
                return true;

            // Cache purge needs sticker.admin. With no argument it targets the sender, with "all"
            // it passes a null target and true, and with a name it targets an online player or
            // resets the stored prompt of a known offline one.
            case "remove-cache":
            case "removecache":
            case "clearcache":
            case "clear-cache":
            case "purge-cache":
            case "purgecache":
                if (!player.hasPermission("sticker.admin")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "no-permission"));
                    return true;
                }
                if (args.length >= 2) {
                    if ("all".equalsIgnoreCase(args[1])) {
                        plugin.getResourcePackManager().purgeCacheAndPrompt(player, null, true);
                    } else {
                        // An online name match is preferred; only when it fails is the offline
                        // lookup tried.
                        Player target = Bukkit.getPlayer(args[1]);
                        if (target != null) {
                            plugin.getResourcePackManager().purgeCacheAndPrompt(player, target, false);
                        } else {
                            OfflinePlayer off = Bukkit.getOfflinePlayer(args[1]);
                            // An offline name counts only if the player has joined before. For
                            // such a player only the pack prompt is reset, so the setup menu opens
                            // on their next join.
                            if (off != null && off.hasPlayedBefore()) {
                                plugin.getPlayerDataManager().resetPackPrompt(off.getUniqueId());
                                // This confirmation is built directly from the prefix and inline
                                // markup rather than a language key, and falls back to the typed
                                // name when the offline player's stored name is null.
                                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green><b>" + (off.getName() != null ? off.getName() : args[1]) + "</b>'s preferences were reset. Setup menu will open when they join.</green>"));
                            } else {
                                player.sendMessage(plugin.getLanguageManager().getMessage(player, "player-not-found"));
                            }
                        }
                    }
                } else {
                    // Without a second argument the admin purges their own cache, passing
                    // themselves as target and false.
                    plugin.getResourcePackManager().purgeCacheAndPrompt(player, player, false);
                }
                return true;

            // Reload needs sticker.admin. The order is: reload the plugin, clear every cooldown,
            // then resend the pack to everyone online.
            case "reload":
            case "rl":
                if (!player.hasPermission("sticker.admin")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "no-permission"));
                    return true;
                }
                plugin.reloadAll();
                // Cooldowns are cleared for all players so no timer left from before the reload
                // still applies.
                plugin.getCooldownManager().clearAll();
                // Each online player is sent the pack with true after reloadAll has run, so they
                // get it after the reloaded state is in place.
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    plugin.getResourcePackManager().sendPack(onlinePlayer, true);
                }
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-reload-success"));
                return true;

            // These aliases just open the default menu, the same as a bare command but without the
            // sticker.gui check.
            case "gui":
            case "chest":
            case "sandik":
            case "all":
            case "tum":
                new StickerMenu(plugin, player, null, 0).open();
                return true;

            // Favorites and recents reuse StickerMenu, passing a fixed view key where a category
            // id would go.
            case "fav":
            case "favoriler":
            case "favorites":
                new StickerMenu(plugin, player, "favorites", 0).open();
                return true;

            case "recent":
            case "son":
            case "recents":
                new StickerMenu(plugin, player, "recents", 0).open();
                return true;

            // With no query the chat-based search prompt is started; the typed text is then
            // handled by the search prompt manager, and cancelsearch below stops it.
            case "search":
            case "ara":
                if (args.length < 2) {
                    plugin.getSearchPromptManager().startSearch(player);
                    return true;
                }
                // The remaining arguments are rejoined with single spaces, then trimmed and
                // lowercased and passed with a "search:" prefix as the menu view. For example
                // "search Happy Cat" opens view "search:happy cat".
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < args.length; i++) {
                    if (i > 1) sb.append(" ");
                    sb.append(args[i]);
                }
                String query = sb.toString().trim().toLowerCase();
                new StickerMenu(plugin, player, "search:" + query, 0).open();
                return true;
                
            case "cancelsearch":
            case "arama-iptal":
                plugin.getSearchPromptManager().cancelSearch(player);
                return true;

            case "toggle":
                // toggleSound flips the per-player state and returns the new value, which picks
                // the enabled or disabled message.
                boolean state = plugin.toggleSound(player.getUniqueId());
                player.sendMessage(plugin.getLanguageManager().getMessage(player, state ? "toggle-enabled" : "toggle-disabled"));
                return true;

            // Sending checks run in order: sticker exists, sender not banned, sender allowed to
            // use it. Only then is the code posted as the player's own chat message.
            case "send":
                // Without a sticker argument the player gets the send help line, filled with the
                // alias they typed.
                if (args.length < 2) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "help-cmd-send", Collections.singletonMap("label", label)));
                    return true;
                }
                // The identifier is only trimmed, not lowercased, before resolveSticker, unlike
                // info, which lowercases first.
                String identifier = args[1].trim();
                Sticker sticker = plugin.getStickerManager().resolveSticker(identifier);
                if (sticker == null) {
                    Map<String, String> notFoundParams = new HashMap<>();
                    notFoundParams.put("name", identifier);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-not-found", notFoundParams));
                    return true;
                }
                if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
                    PlayerDataManager.BanInfo ban = plugin.getPlayerDataManager().getBanInfo(player.getUniqueId());
                    // A ban flag with no BanInfo record still produces a message: the reason falls
                    // back to a localized default and the remaining time to -1.
                    String reason = ban != null ? ban.reason : plugin.getLanguageManager().getRawMessage(player, "ban-default-reason", "Inappropriate usage");
                    long rem = ban != null ? ban.getRemainingMinutes() : -1L;
                    // The time text has three cases: rem > 0 shows minutes, exactly -1 (including
                    // the missing-record case) shows Permanent, and any other value, such as 0,
                    // shows Expired. For example rem 15 gives "15 minutes".
                    String timeText = rem > 0 ? plugin.getLanguageManager().getRawMessage(player, "ban-time-minutes", "{minutes} minutes").replace("{minutes}", String.valueOf(rem)) :
                            (rem == -1 ? plugin.getLanguageManager().getRawMessage(player, "ban-time-permanent", "Permanent") : 
                             plugin.getLanguageManager().getRawMessage(player, "ban-time-expired", "Expired"));
                    Map<String, String> bPh = new HashMap<>();
                    bPh.put("reason", reason);
                    bPh.put("time", timeText);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "banned-message", bPh));
                    return true;
                }
                if (!plugin.getPermissionManager().canUseSticker(player, sticker)) {
                    Map<String, String> permPh = new HashMap<>();
                    permPh.put("sticker", sticker.getCode());
                    // If the sticker has no permission of its own, the message shows a permission
                    // built from a fixed prefix plus the lowercased category. For example category
                    // "Animals" becomes a name ending in ".pack.animals".
                    permPh.put("permission", sticker.getPermission() != null && !sticker.getPermission().isEmpty() ? sticker.getPermission() : "vebastickers.pack." + sticker.getCategory().toLowerCase());
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", permPh));
                    return true;
                }
                // Player.chat sends the code as if the player typed it, so delivery and rendering
                // happen wherever chat is handled, not here.
                player.chat(sticker.getCode());
                return true;

            // Info shows the sticker to any player, including locked ones; the permission check
            // here only picks the status label and whether the send line appears.
            case "info":
            case "inspect":
            case "detay":
                if (args.length < 2) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "help-cmd-info", Collections.singletonMap("label", label)));
                    return true;
                }
                // The argument is lowercased and looked up first as an id, then as a code, so an
                // id match wins when a string is both.
                String inspectId = args[1].toLowerCase();
                Sticker targetSticker = plugin.getStickerManager().getStickerById(inspectId);
                if (targetSticker == null) {
                    targetSticker = plugin.getStickerManager().getStickerByCode(inspectId);
                }
                if (targetSticker == null) {
                    Map<String, String> ph = new HashMap<>();
                    ph.put("name", inspectId);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-not-found", ph));
                    return true;
                }
                
                // Bedrock players get a details form when it opens; otherwise they fall through to
                // the same chat card as Java players.
                if (plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(player)) {
                    if (plugin.getGeyserHook().openBedrockStickerDetails(player, targetSticker)) {
                        return true;
                    }
                }
                
                boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, targetSticker);
                // The usage count is keyed only by sticker id, not by player, so it is the same
                // number for every viewer.
                int usage = plugin.getPlayerDataManager().getUsageCount(targetSticker.getId());
                Map<String, String> cardPh = new HashMap<>();
                cardPh.put("name", plugin.getLanguageManager().getLocalizedItemName(player, targetSticker));
                cardPh.put("code", targetSticker.getCode());
                cardPh.put("category", plugin.getLanguageManager().getLocalizedCategoryName(player, targetSticker.getCategory()));
                cardPh.put("usages", String.valueOf(usage));
                // Both status labels carry inline color markup in their default text, and the
                // chosen one is put straight into the card placeholders.
                String unlockedLabel = plugin.getLanguageManager().getRawMessage(player, "gui.unlocked-status", "<green>✔ Unlocked</green>");
                String lockedLabel = plugin.getLanguageManager().getRawMessage(player, "gui.locked-title", "<red>🔒 Locked</red>");
                cardPh.put("status", hasPerm ? unlockedLabel : lockedLabel);

                // The card is framed by the same header line at the top and bottom, and the lines
                // inside it have no prefix so they read as one block.
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "info-card-header"));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "info-card-title", cardPh));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "info-card-line1", cardPh));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "info-card-line2", cardPh));
                // The send hint is shown only to players who can use the sticker.
                if (hasPerm) {
                    player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "info-card-send", cardPh));
                }
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "info-card-header"));
                return true;

            // Bedrock players always get the Bedrock pack prompt here, with no chest-menu
            // fallback, unlike the main and form branches.
            case "pack":
            case "indir":
            case "rp":
            case "resourcepack":
                if (plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(player)) {
                    plugin.getGeyserHook().openBedrockPackPrompt(player);
                    return true;
                }
                new PackPromptMenu(plugin, player).open();
                return true;

            case "lang":
            case "dil":
            case "language":
                // No second argument, "gui" or "menu" opens the language menu; any other value is
                // either "list" or a language to switch to.
                if (args.length >= 2 && !"gui".equalsIgnoreCase(args[1]) && !"menu".equalsIgnoreCase(args[1])) {
                    if ("list".equalsIgnoreCase(args[1])) {
                        // Both the current code and the joined language list are uppercased just
                        // for display; for example "en, tr" is shown as "EN, TR".
                        String cur = plugin.getLanguageManager().getPlayerLanguage(player).toUpperCase();
                        Set<String> avail = plugin.getLanguageManager().getAvailableLanguages();
                        String langsStr = String.join(", ", avail).toUpperCase();
                        Map<String, String> langParams = new HashMap<>();
                        langParams.put("langs", langsStr);
                        langParams.put("current", cur + " (" + LanguageManager.getDisplayName(cur) + ")");
                        langParams.put("label", label);
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "lang-list-header", langParams));
                        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "lang-list-current", langParams));
                        return true;
                    }
                    String rawInput = args[1];
                    // The raw input is mapped to a language code first, and the result must be in
                    // the available set, so an unknown name is rejected with the full list shown.
                    String targetLang = LanguageManager.matchLanguageCode(rawInput);
                    if (!plugin.getLanguageManager().getAvailableLanguages().contains(targetLang)) {
                        Map<String, String> langErr = new HashMap<>();
                        langErr.put("lang", rawInput.toUpperCase());
                        langErr.put("langs", String.join(", ", plugin.getLanguageManager().getAvailableLanguages()).toUpperCase());
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-lang-invalid", langErr));
                        return true;
                    }
                    plugin.getLanguageManager().setPlayerLanguage(player.getUniqueId(), targetLang);
                    Map<String, String> langOk = new HashMap<>();
                    // The confirmation combines the flag, the display name and the uppercased code
                    // into one lang placeholder.
                    langOk.put("lang", LanguageManager.getFlag(targetLang) + " " + LanguageManager.getDisplayName(targetLang) + " [" + targetLang.toUpperCase() + "]");
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "player-lang-set", langOk));
                    return true;
                } else {
                    // false is passed to the language menu on every path that reaches it from this
                    // command.
                    new LanguageMenu(plugin, player, false).open();
                    return true;
                }

            // help has no branch of its own; it falls into default and only reaches the help list
            // when "help" is neither a category id nor a sticker.
            case "help":
            default:
                // A category lookup must also appear in getStickerCategories before it opens, so
                // something getCategory returns that isn't in that list is not shown as a sticker
                // category here.
                StickerCategory cat = plugin.getStickerManager().getCategory(sub);
                if (cat != null && plugin.getStickerManager().getStickerCategories().contains(cat)) {
                    new StickerMenu(plugin, player, sub, 0).open();
                    return true;
                }
                // Typing a sticker directly as the subcommand sends it, with the same permission
                // message as send but a shorter ban message from getBannedMessage.
                Sticker directSticker = plugin.getStickerManager().resolveSticker(sub);
                if (directSticker != null) {
                    if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
                        player.sendMessage(plugin.getLanguageManager().getBannedMessage(player));
                        return true;
                    }
                    if (!plugin.getPermissionManager().canUseSticker(player, directSticker)) {
                        Map<String, String> permPh = new HashMap<>();
                        permPh.put("sticker", directSticker.getCode());
                        permPh.put("permission", directSticker.getPermission() != null && !directSticker.getPermission().isEmpty() ? directSticker.getPermission() : "vebastickers.pack." + directSticker.getCategory().toLowerCase());
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", permPh));
                        return true;
                    }
                    player.chat(directSticker.getCode());
                    return true;
                }
                // Help lines are filled with the alias used, so the shown commands match what the
                // player typed.
                Map<String, String> hl = Collections.singletonMap("label", label);
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "help-header"));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-main", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-book", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-mode", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-lang", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-search", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-info", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-fav", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-recent", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-send", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-pack", hl));
                player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "help-cmd-toggle", hl));
                return true;
        }
    }

    /**
     * Returns an empty list rather than null for no suggestions, so nothing is offered in those
     * cases.
     */
    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-players get no suggestions, matching onCommand, which rejects them.
        if (!(sender instanceof Player)) return Collections.emptyList();
        Player player = (Player) sender;

        if (args.length == 1) {
            // Only one main alias per subcommand is suggested; the other aliases are still
            // accepted by onCommand but never offered.
            List<String> sub = new ArrayList<>(Arrays.asList("book", "mode", "lang", "search", "fav", "recent", "send", "info", "pack", "toggle", "help"));
            if (player.hasPermission("sticker.admin")) {
                sub.add("remove-cache");
                sub.add("reload");
            }
            // Category ids are offered so the default branch's category shortcut can be completed.
            for (StickerCategory c : plugin.getStickerManager().getStickerCategories()) {
                sub.add(c.getId());
            }
            String prefix = args[0].toLowerCase();
            // Ops, admins and holders of sticker.use.* get the whole cached id-and-code list
            // without per-sticker permission checks; the prefix filter below still trims it.
            boolean isAllPerm = player.isOp() || player.hasPermission("sticker.admin") || player.hasPermission("sticker.use.*");
            if (isAllPerm) {
                sub.addAll(plugin.getStickerManager().getCachedAllStickerIdsAndCodes());
            } else {
                // For other players each sticker is tested against the prefix by id and by
                // lowercased code, and the permission check runs only on those that match, before
                // anything is added.
                for (Sticker s : plugin.getStickerManager().getAllStickersOnly()) {
                    boolean matchId = s.getId().toLowerCase().startsWith(prefix);
                    boolean matchCode = s.getLowerCode().startsWith(prefix);
                    if (matchId || matchCode) {
                        if (plugin.getPermissionManager().canUseSticker(player, s)) {
                            // Id and code are added separately, so a sticker whose id and code
                            // both match the prefix appears twice, once under each.
                            if (matchId) sub.add(s.getId());
                            if (matchCode) sub.add(s.getCode());
                        }
                    }
                }
            }
            // One final case-insensitive prefix filter covers everything collected. For example
            // prefix "b" keeps "book" plus any category, id or code starting with b.
            List<String> matches = new ArrayList<>();
            for (String s : sub) {
                if (s.toLowerCase().startsWith(prefix)) {
                    matches.add(s);
                }
            }
            return matches;
        }

        if (args.length == 2) {
            // Language suggestions are every available code plus gui and list, returned without
            // filtering by what has been typed.
            if ("lang".equalsIgnoreCase(args[0]) || "dil".equalsIgnoreCase(args[0]) || "language".equalsIgnoreCase(args[0])) {
                List<String> result = new ArrayList<>(plugin.getLanguageManager().getAvailableLanguages());
                result.add("gui");
                result.add("list");
                return result;
            }
            // Only three mode values are offered, and the vitrin and chest forms accepted by
            // onCommand are not among them.
            if ("mode".equalsIgnoreCase(args[0]) || "tarz".equalsIgnoreCase(args[0]) || "style".equalsIgnoreCase(args[0])) {
                return Arrays.asList("mega", "grid", "gallery");
            }
            if ("send".equalsIgnoreCase(args[0]) || "info".equalsIgnoreCase(args[0]) || "inspect".equalsIgnoreCase(args[0]) || "detay".equalsIgnoreCase(args[0])) {
                String prefix = args[1].toLowerCase();
                List<String> result = new ArrayList<>();
                // The last clause makes info and its aliases always use the full list, since info
                // shows locked stickers too. Only send limits suggestions to stickers the player
                // can use.
                boolean isAllPerm = player.isOp() || player.hasPermission("sticker.admin") || player.hasPermission("sticker.use.*") || !"send".equalsIgnoreCase(args[0]);
                if (isAllPerm) {
                    for (String token : plugin.getStickerManager().getCachedAllStickerIdsAndCodes()) {
                        if (token.toLowerCase().startsWith(prefix)) {
                            result.add(token);
                        }
                    }
                } else {
                    for (Sticker sticker : plugin.getStickerManager().getAllStickersOnly()) {
                        boolean matchId = sticker.getId().toLowerCase().startsWith(prefix);
                        boolean matchCode = sticker.getLowerCode().startsWith(prefix);
                        if (matchId || matchCode) {
                            if (plugin.getPermissionManager().canUseSticker(player, sticker)) {
                                if (matchId) result.add(sticker.getId());
                                if (matchCode) result.add(sticker.getCode());
                            }
                        }
                    }
                }
                return result;
            }
            // Suggestions for the target name are given only to sticker.admin holders and only for
            // four of the six purge aliases.
            if (player.hasPermission("sticker.admin") && ("remove-cache".equalsIgnoreCase(args[0]) || "removecache".equalsIgnoreCase(args[0]) || "clearcache".equalsIgnoreCase(args[0]) || "clear-cache".equalsIgnoreCase(args[0]))) {
                List<String> options = new ArrayList<>();
                // An empty argument matches "all" and every online name; "a" keeps "all" plus
                // online names starting with a.
                if ("all".startsWith(args[1].toLowerCase())) options.add("all");
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        options.add(p.getName());
                    }
                }
                return options;
            }
        }
        // Any other argument position or subcommand gets no suggestions.
        return Collections.emptyList();
    }
}
