/*
 * Handles the sticker administration command and its tab completion. onCommand checks the
 * sticker.admin permission, lowercases the first argument and dispatches it through one large
 * switch. Its cases open an inventory menu for players, change state through the plugin's
 * managers, or print formatted reports. Slow work such as imports, sticker adds and removals,
 * directory syncs and update checks starts through the managers' futures, and the reply is sent
 * when the future completes, in several places through SchedulerUtil.runSender. The import family
 * goes to handleImportCommand, which turns tokens into ImportOptions with the static
 * parseImportArgs; onTabComplete follows the same grammar and hands import lines to the static
 * completeImportArgs.
 */
package com.calverel.sticker.command;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.discord.DiscordWebhookManager;
import com.calverel.sticker.gui.AdminMenu;
import com.calverel.sticker.gui.DiscordSettingsMenu;
import com.calverel.sticker.gui.LanguageMenu;
import com.calverel.sticker.gui.SetupWizardMenu;
import com.calverel.sticker.manager.DynamicPackManager;
import com.calverel.sticker.manager.LanguageManager;
import com.calverel.sticker.manager.PackImportManager;
import com.calverel.sticker.manager.ResourcePackManager;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.model.StickerSizeProfile;
import com.calverel.sticker.pack.PackHttpServer;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SchedulerUtil;
import com.calverel.sticker.util.ServerVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as both executor and completer for the same command, so when either side changes, the
 * subcommand names and argument positions accepted by onCommand and those suggested by
 * onTabComplete must be changed together.
 */
public class StickerAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * The shared plugin instance. Each branch calls its getters for the config, language messages
     * and every manager at the moment it runs, and keeps none of the results in fields, so
     * whatever those getters return at call time is what gets used.
     */
    private final StickerPlugin plugin;

    public StickerAdminCommand(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every return path yields true, so the server never prints the usage text from the plugin
     * descriptor. Each branch reports its own usage errors and builds them with the label the
     * sender actually typed, so an alias shows up in its own usage line.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission gate runs before anything else. The dashboard opened by a bare command
        // and every subcommand, including read-only ones like list, status and stats, therefore
        // all require sticker.admin.
        if (!sender.hasPermission("sticker.admin")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "no-permission"));
            return true;
        }

        // A bare command opens the admin dashboard for a player. The console has no inventory to
        // show, so it gets the help listing instead.
        if (args.length == 0) {
            if (sender instanceof Player) {
                new AdminMenu(plugin, (Player) sender).open();
            } else {
                sendHelp(sender, label);
            }
            return true;
        }

        // The subcommand is lowercased once here with the default locale, so the case labels match
        // in any letter case. Nested arguments are compared separately, mostly with
        // equalsIgnoreCase.
        String sub = args[0].toLowerCase();

        // Several case groups share one body as aliases. The 'pack' case falls through into the
        // 'resendpack'/'sendpack' body when it does not return, so no statement may be added
        // between those labels without keeping that flow intended.
        switch (sub) {
            case "gui":
            case "menu":
            case "dashboard":
            case "panel":
                // Opening a menu needs a Player to show an inventory to. Console senders get the
                // localized players-only message instead of a menu.
                if (sender instanceof Player) {
                    new AdminMenu(plugin, (Player) sender).open();
                } else {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-only-players-gui"));
                }
                return true;

            case "welcome":
            case "book":
            case "guide":
                if (sender instanceof Player) {
                    plugin.getSetupManager().openWelcomeBook((Player) sender);
                } else {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-only-players-command"));
                }
                return true;

            case "setup":
            case "wizard":
            case "quicksetup":
                if (sender instanceof Player) {
                    new SetupWizardMenu(plugin, (Player) sender).open();
                } else {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-only-players-command"));
                }
                return true;

            case "purge":
                // Purge and restore both require the literal confirmation word 'defaults' (any
                // case) as the second argument before the bulk operation runs. Anything else,
                // including no second word, only prints the usage line with the typed label.
                if (args.length >= 2 && "defaults".equalsIgnoreCase(args[1])) {
                    plugin.getSetupManager().purgeAllDefaults(sender);
                } else {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " purge defaults</red>"));
                }
                return true;

            case "restore":
                if (args.length >= 2 && "defaults".equalsIgnoreCase(args[1])) {
                    plugin.getSetupManager().restoreAllDefaults(sender);
                } else {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " restore defaults</red>"));
                }
                return true;

            case "complete":
            case "dismiss":
                // Setup is marked complete through the setup manager and then confirmed. No
                // further arguments are read, so extra words after 'complete' or 'dismiss' are
                // ignored.
                plugin.getSetupManager().markSetupCompleted(sender);
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-setup-completed"));
                return true;

            case "toggleholo":
                // Flips the stored flag and reads a missing key as true, so with no
                // 'floating-stickers.enabled' entry the first toggle writes false and reports
                // DISABLED. The value is saved to disk first and then read back for the reply, so
                // the message shows what was written.
                plugin.getConfig().set("floating-stickers.enabled", !plugin.getConfig().getBoolean("floating-stickers.enabled", true));
                plugin.saveConfig();
                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>3D Floating Stickers set to: <b>" + (plugin.getConfig().getBoolean("floating-stickers.enabled") ? "ENABLED" : "DISABLED") + "</b></yellow>"));
                return true;

            case "import":
            case "downloadpack":
                // The whole import family, including detect, backups and rollback, goes to
                // handleImportCommand. It receives the raw argument array so it can parse flags
                // and positionals itself.
                handleImportCommand(sender, label, args);
                return true;

            case "importemojis":
            case "importemoji": {
                // Needs at least a URL and a category id. For 'importemojis <url> Faces none Happy
                // Faces' the category is 'faces' and the permission is 'vebastickers.pack.faces',
                // because the word 'none' falls back to the same default as leaving it out. The
                // display name is 'Happy Faces', joined from every argument after the fourth.
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " importemojis <url/gdrive_link> <category_id> [permission] [display_name]</red>"));
                    return true;
                }
                String importUrl = args[1];
                String importCat = args[2].toLowerCase();
                String importPerm = args.length >= 4 && !args[3].equalsIgnoreCase("none") ? args[3] : "vebastickers.pack." + importCat;
                String importDispName = args.length >= 5 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;

                // The progress line is sent before the asynchronous import starts. The callback
                // then reports the imported count, category and elapsed milliseconds from the
                // result object, or its error message when success is false.
                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Downloading archive and processing emojis: <white>" + importUrl + "</white>...</yellow>"));
                plugin.getPackImportManager().importEmojisAsync(importUrl, importCat, importPerm, importDispName).thenAccept(res -> {
                    if (res.success) {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Successfully imported <white>" + res.importedCount + "</white> emojis into category <gold>" + res.category + "</gold> in " + res.elapsedTimeMs + "ms!</green>"));
                    } else {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Emoji import failed: " + res.errorMessage + "</red>"));
                    }
                });
                return true;
            }

            case "importimage":
            case "imgimport": {
                // Requires a URL, an id and a category; price and currency are optional
                // positionals. A price that does not parse is swallowed and stays 0, the currency
                // defaults to VAULT and is uppercased, and the words from the seventh argument on
                // become the display name. For example, 'importimage <url> Cat1 Misc 2.5 coins
                // Happy Cat' gives id 'cat1', category 'misc', price 2.5, currency 'COINS' and
                // name 'Happy Cat'.
                if (args.length < 4) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " importimage <image_url> <sticker_id> <category> [price] [currency] [displayName]</red>"));
                    return true;
                }
                String imgUrl = args[1];
                String sId = args[2].toLowerCase();
                String cat = args[3].toLowerCase();
                double price = 0;
                String currency = "VAULT";
                if (args.length >= 5) {
                    try { price = Double.parseDouble(args[4]); } catch (NumberFormatException ignored) {}
                }
                if (args.length >= 6) {
                    currency = args[5].toUpperCase();
                }
                String dName = args.length >= 7 ? String.join(" ", Arrays.copyOfRange(args, 6, args.length)) : null;

                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Downloading image from URL and creating sticker <white>" + sId + "</white>...</yellow>"));
                // The permission node always comes from the lowercased id as 'sticker.use.<id>';
                // this subcommand offers no argument to choose it.
                plugin.getPackImportManager().importSingleImageAsync(imgUrl, sId, cat, dName, "sticker.use." + sId, price, currency).thenAccept(res -> {
                    if (res.success) {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Sticker <yellow>" + sId + "</yellow> imported and added to pack <aqua>" + cat + "</aqua>! Pack synchronized.</green>"));
                    } else {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Import failed: " + res.errorMessage + "</red>"));
                    }
                });
                return true;
            }

            case "price": {
                // Unlike importimage, an amount that does not parse stops the command with a
                // message instead of becoming 0. The type word picks which price is written, with
                // 'category' accepted as a synonym for 'pack'. The target id is lowercased before
                // it is stored.
                if (args.length < 4) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " price <sticker|pack> <id> <amount> [currency]</red>"));
                    return true;
                }
                String type = args[1].toLowerCase();
                String targetId = args[2].toLowerCase();
                double amount;
                try {
                    amount = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Invalid price amount!</red>"));
                    return true;
                }
                String cur = args.length >= 5 ? args[4].toUpperCase() : "VAULT";
                // The economy manager is checked for null before any setter runs. The currency is
                // only uppercased and the amount only parsed as a double; neither is checked
                // further here.
                if (plugin.getEconomyManager() == null) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Economy system not initialized.</red>"));
                    return true;
                }
                if ("sticker".equalsIgnoreCase(type)) {
                    plugin.getEconomyManager().setStickerPrice(targetId, amount, cur);
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Set price for sticker <yellow>" + targetId + "</yellow> to <gold>" + amount + " " + cur + "</gold>!</green>"));
                } else if ("pack".equalsIgnoreCase(type) || "category".equalsIgnoreCase(type)) {
                    plugin.getEconomyManager().setPackPrice(targetId, amount, cur);
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Set price for pack <yellow>" + targetId + "</yellow> to <gold>" + amount + " " + cur + "</gold>!</green>"));
                } else {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Type must be 'sticker' or 'pack'.</red>"));
                }
                return true;
            }

            case "economy":
                // Toggles the economy by reading the current state and writing its negation. When
                // the economy manager is null, nothing at all is sent back.
                if (plugin.getEconomyManager() != null) {
                    boolean next = !plugin.getEconomyManager().isEnabled();
                    plugin.getEconomyManager().setEnabled(next);
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<gold>Sticker Economy is now: " + (next ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gold>"));
                }
                return true;

            case "hologram":
            case "floating":
                // Uses the same read, negate and write pattern through the floating sticker
                // manager, which is separate from 'toggleholo' above: that case writes the config
                // key directly instead of going through a manager.
                if (plugin.getFloatingStickerManager() != null) {
                    boolean next = !plugin.getFloatingStickerManager().isEnabled();
                    plugin.getFloatingStickerManager().setEnabled(next);
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<gold>Floating Head Holograms are now: " + (next ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gold>"));
                }
                return true;

            case "lang":
            case "language":
            case "dil": {
                // No second word, 'gui' or 'menu' leads to the menu or listing below. Any other
                // second word is either 'list' or a language code to apply.
                if (args.length >= 2 && !"gui".equalsIgnoreCase(args[1]) && !"menu".equalsIgnoreCase(args[1])) {
                    if ("list".equalsIgnoreCase(args[1])) {
                        // 'list' prints the loaded language codes joined and uppercased, then the
                        // active server language with its display name and a hint built with the
                        // typed label.
                        String cur = plugin.getLanguageManager().getServerLanguage().toUpperCase();
                        Set<String> avail = plugin.getLanguageManager().getAvailableLanguages();
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<gold><b>Available Languages (16):</b></gold> <yellow>" + String.join(", ", avail).toUpperCase() + "</yellow>"));
                        sender.sendMessage(ColorUtil.parse("<gray>Active Server Language: <white>" + cur + " (" + LanguageManager.getDisplayName(cur) + ")</white>. Use <yellow>/" + label + " lang <code></yellow> to change.</gray>"));
                        return true;
                    }
                    String rawInput = args[1];
                    // The raw input is normalized by LanguageManager.matchLanguageCode and then
                    // checked against the set of loaded languages. Input that maps to no loaded
                    // language is rejected, and the raw text is echoed back uppercased in the
                    // message.
                    String matchedLang = LanguageManager.matchLanguageCode(rawInput);
                    if (!plugin.getLanguageManager().getAvailableLanguages().contains(matchedLang)) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("lang", rawInput.toUpperCase());
                        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-lang-invalid", placeholders));
                        return true;
                    }
                    // A valid choice changes the server default. When a player ran the command, it
                    // also sets that player's personal language to the same code.
                    plugin.getLanguageManager().setServerLanguage(matchedLang);
                    if (sender instanceof Player) {
                        plugin.getLanguageManager().setPlayerLanguage(((Player) sender).getUniqueId(), matchedLang);
                    }
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("lang", LanguageManager.getFlag(matchedLang) + " " + LanguageManager.getDisplayName(matchedLang) + " [" + matchedLang.toUpperCase() + "]");
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-lang-set", placeholders));
                    return true;
                }
                if (sender instanceof Player) {
                    // Players get the language menu, with true as its third constructor argument.
                    // The console gets the same two-line listing that 'lang list' prints.
                    new LanguageMenu(plugin, (Player) sender, true).open();
                } else {
                    String cur = plugin.getLanguageManager().getServerLanguage().toUpperCase();
                    Set<String> avail = plugin.getLanguageManager().getAvailableLanguages();
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<gold><b>Available Languages (16):</b></gold> <yellow>" + String.join(", ", avail).toUpperCase() + "</yellow>"));
                    sender.sendMessage(ColorUtil.parse("<gray>Active Server Language: <white>" + cur + " (" + LanguageManager.getDisplayName(cur) + ")</white>. Use <yellow>/" + label + " lang <code></yellow> to change.</gray>"));
                }
                return true;
            }

            case "packperm":
            case "givepack":
            case "takepack": {
                // givepack grants and takepack revokes; the choice depends on whether the
                // subcommand text contains 'give'.
                boolean isGive = sub.contains("give");
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " " + sub + " <player> <category></red>"));
                    return true;
                }
                // The target is looked up with Bukkit.getPlayer, so packs can be granted or
                // revoked here only for players who are online.
                Player packTarget = Bukkit.getPlayer(args[1]);
                if (packTarget == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                    return true;
                }
                String packCat = args[2].toLowerCase();
                // The node is 'vebastickers.pack.' plus the lowercased category, the same default
                // node that importemojis assigns; category 'Faces' gives
                // 'vebastickers.pack.faces'.
                String packNode = "vebastickers.pack." + packCat;

                Map<String, String> packPh = new HashMap<>();
                packPh.put("pack", packCat);
                packPh.put("player", packTarget.getName());

                // Granting writes both the permission node and the purchased-pack record, then
                // notifies the admin and the target. Revoking undoes both records but tells only
                // the admin.
                if (isGive) {
                    plugin.getPermissionManager().grantPermission(packTarget.getUniqueId(), packNode);
                    if (plugin.getPlayerDataManager() != null) {
                        plugin.getPlayerDataManager().addPurchasedPack(packTarget.getUniqueId(), packCat);
                    }
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-pack-granted", packPh));
                    packTarget.sendMessage(plugin.getLanguageManager().getMessage(packTarget, "admin-pack-unlocked-notify", packPh));
                } else {
                    plugin.getPermissionManager().revokePermission(packTarget.getUniqueId(), packNode);
                    if (plugin.getPlayerDataManager() != null) {
                        plugin.getPlayerDataManager().removePurchasedPack(packTarget.getUniqueId(), packCat);
                    }
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-pack-revoked", packPh));
                }
                // Chat completions are rebuilt after either change, so the target's tab
                // suggestions match the new access right away.
                if (plugin.getStickerManager() != null) {
                    plugin.getStickerManager().updatePlayerChatCompletions(packTarget);
                }
                return true;
            }

            case "update":
                // Only the literal word 'download' installs an update. Any other second word,
                // including the 'check' offered by tab completion, runs the check path.
                if (args.length >= 2 && "download".equalsIgnoreCase(args[1])) {
                    plugin.getUpdateChecker().downloadAndApplyUpdateAsync(sender);
                } else {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Checking GitHub for updates...</yellow>"));
                    // The check result is handled inside SchedulerUtil.runSender before any
                    // message is sent. When an update exists, a clickable line re-runs this
                    // command with 'download' under the label the admin used, and a changelog link
                    // is added only when a release page URL is known.
                    plugin.getUpdateChecker().checkAsync().thenAccept(available -> {
                        SchedulerUtil.runSender(plugin, sender, () -> {
                            if (available) {
                                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>New update found: <gold>v" + plugin.getUpdateChecker().getLatestVersion() + "</gold></green>"));
                                sender.sendMessage(ColorUtil.parse(" <click:run_command:'/" + label + " update download'><hover:show_text:'<green>Download & install now</green>'><gold><b>[⚡ Click to 1-Click Update]</b></gold></hover></click>"));
                                if (plugin.getUpdateChecker().getReleasePageUrl() != null) {
                                    sender.sendMessage(ColorUtil.parse(" <click:open_url:'" + plugin.getUpdateChecker().getReleasePageUrl() + "'><hover:show_text:'<aqua>View Release Notes</aqua>'><gray><u>[🔗 View Changelog on GitHub]</u></gray></hover></click>"));
                                }
                            } else {
                                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>VebaStickers is up to date (v" + plugin.getDescription().getVersion() + ").</green>"));
                            }
                        });
                    });
                }
                return true;

            case "reload":
            case "rl":
                // The order of steps matters: everything is reloaded first, then all cooldowns are
                // cleared, and only after that is the pack re-sent to every online player. The
                // re-send passes true as the second argument, as the other re-send paths in this
                // class do.
                plugin.reloadAll();
                plugin.getCooldownManager().clearAll();
                // Resend packs to all online players
                for (Player p : Bukkit.getOnlinePlayers()) {
                    plugin.getResourcePackManager().sendPack(p, true);
                }

                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-reload-success"));
                return true;

            case "list":
                // The header count and the listed lines both come from getAllStickers. Each line
                // adds the sticker's usage count from player data and shows '[None]' when the
                // sticker has no inline unicode.
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-list-header", Collections.singletonMap("count", String.valueOf(plugin.getStickerManager().getAllStickers().size()))));
                for (Sticker sticker : plugin.getStickerManager().getAllStickers()) {
                    String uCode = !sticker.getUnicode().isEmpty() ? sticker.getUnicode() : "[None]";
                    // Each line needs one usage lookup per sticker, so the work grows with the
                    // number of registered stickers.
                    int usage = plugin.getPlayerDataManager().getUsageCount(sticker.getId());
                    sender.sendMessage(ColorUtil.parse(" <gray>•</gray> " + sticker.getName() + " <dark_gray>|</dark_gray> <white>" + sticker.getCode() + "</white> <dark_gray>|</dark_gray> <yellow>" + uCode + "</yellow> <dark_gray>|</dark_gray> <aqua>Usage: " + usage + "</aqua>"));
                }
                return true;

            case "info":
            case "inspect": {
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " info <sticker_id></red>"));
                    return true;
                }
                // The lookup tries the id first and then the chat code, so either can be
                // inspected. The argument is lowercased once, and that same lowercased text is
                // used for both lookups.
                String inspectId = args[1].toLowerCase();
                Sticker infoSticker = plugin.getStickerManager().getStickerById(inspectId);
                if (infoSticker == null) {
                    infoSticker = plugin.getStickerManager().getStickerByCode(inspectId);
                }
                if (infoSticker == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "sticker-not-found", Collections.singletonMap("name", inspectId)));
                    return true;
                }
                sender.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(sender, "admin-info-header"));
                sender.sendMessage(ColorUtil.parse(" <gold>Identifier (ID):</gold> <white>" + infoSticker.getId() + "</white>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Display Name:</gold> " + infoSticker.getName()));
                sender.sendMessage(ColorUtil.parse(" <gold>Chat Code:</gold> <yellow>" + infoSticker.getCode() + "</yellow>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Category:</gold> <aqua>" + infoSticker.getCategory() + "</aqua>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Permission:</gold> <green>" + (infoSticker.getPermission() != null ? infoSticker.getPermission() : "None (Public)") + "</green>"));
                // A sticker's model data covers nine consecutive values derived from its base:
                // base × 10 through base × 10 + 8. For base 12 this line prints '120-128'.
                sender.sendMessage(ColorUtil.parse(" <gold>Base CMD:</gold> <yellow>" + infoSticker.getCustomModelData() + "</yellow> (9 Parts: " + (infoSticker.getCustomModelData() * 10) + "-" + (infoSticker.getCustomModelData() * 10 + 8) + ")"));
                sender.sendMessage(ColorUtil.parse(" <gold>Inline Unicode:</gold> <yellow>" + infoSticker.getUnicode() + "</yellow>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Large Unicode:</gold> <yellow>" + infoSticker.getLargeUnicode() + "</yellow>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Total Usage:</gold> <light_purple>" + plugin.getPlayerDataManager().getUsageCount(infoSticker.getId()) + " times</light_purple>"));
                sender.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(sender, "admin-info-footer"));
                return true;
            }

            case "test": {
                // A player is required because the test makes the sender send the sticker code as
                // chat and gives them an item.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-only-players-command"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " test <sticker_id></red>"));
                    return true;
                }
                Player testPlayer = (Player) sender;
                String testId = args[1].toLowerCase();
                Sticker testSticker = plugin.getStickerManager().getStickerById(testId);
                if (testSticker == null) {
                    testSticker = plugin.getStickerManager().getStickerByCode(testId);
                }
                if (testSticker == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "sticker-not-found", Collections.singletonMap("name", testId)));
                    return true;
                }
                testPlayer.sendMessage(plugin.getLanguageManager().getMessage(testPlayer, "admin-test-preview", Collections.singletonMap("name", testSticker.getName())));
                // chat() makes the player send the code as a real chat message, so it passes
                // through the server's chat event listeners as typed chat would.
                testPlayer.chat(testSticker.getCode());

                // The preview item is plain paper that carries the sticker's custom model data and
                // its parsed display name. The meta is applied only when getItemMeta returns
                // non-null.
                ItemStack previewItem = new ItemStack(Material.PAPER);
                ItemMeta meta = previewItem.getItemMeta();
                if (meta != null) {
                    meta.setCustomModelData(testSticker.getCustomModelData());
                    meta.displayName(ColorUtil.parse(testSticker.getName()));
                    previewItem.setItemMeta(meta);
                }
                testPlayer.getInventory().addItem(previewItem);
                testPlayer.sendMessage(plugin.getLanguageManager().getMessage(testPlayer, "admin-test-item-added"));
                return true;
            }

            case "stats":
            case "top": {
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-stats-header"));
                // Up to ten entries come from getTopStickers, and ranks are numbered from 1 in the
                // order it returns them. An id with no matching registered sticker is shown as the
                // raw id.
                List<Map.Entry<String, Integer>> top = plugin.getPlayerDataManager().getTopStickers(10);
                if (top.isEmpty()) {
                    sender.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(sender, "admin-stats-empty"));
                } else {
                    int rank = 1;
                    for (Map.Entry<String, Integer> entry : top) {
                        Sticker s = plugin.getStickerManager().getStickerById(entry.getKey());
                        String name = s != null ? s.getName() : entry.getKey();
                        sender.sendMessage(ColorUtil.parse(" <gold>#" + rank + "</gold> " + name + " <dark_gray>»</dark_gray> <yellow>" + entry.getValue() + " times</yellow>"));
                        rank++;
                    }
                }
                return true;
            }
            case "add": {
                // Needs an id, a source, a code and a category. A permission of 'none', or none
                // given, becomes 'sticker.use.<id>'. The size defaults to compact and is parsed by
                // StickerSizeProfile.fromString, and that profile's texture resolution is shown in
                // the processing message before the asynchronous add starts.
                if (args.length < 5) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " add <id> <url_or_file> <code> <category> [permission] [size: compact/medium/large/jumbo]</red>"));
                    return true;
                }
                String id = args[1].toLowerCase();
                String source = args[2];
                String code = args[3];
                String category = args[4].toLowerCase();
                // For 'add Wave <url> :wave: misc' the id becomes 'wave' and the permission
                // 'sticker.use.wave'. The code keeps its case, but the category is lowercased.
                String permission = (args.length >= 6 && !args[5].equalsIgnoreCase("none")) ? args[5] : "sticker.use." + id;
                String sizeArg = args.length >= 7 ? args[6] : "compact";
                StickerSizeProfile profile = StickerSizeProfile.fromString(sizeArg);

                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-add-processing", Collections.singletonMap("res", String.valueOf(profile.getTextureResolution()))));

                // The display name is fixed to the id wrapped in yellow markup. On success the
                // profile's enum name is echoed; exceptionally reports the failure's message and
                // returns null to end the chain.
                plugin.getDynamicPackManager().addNewStickerAsync(
                        id, source, code, category, "<yellow>" + id + "</yellow>", permission, profile
                ).thenAccept(newSticker -> {
                    Map<String, String> addPh = new HashMap<>();
                    addPh.put("id", id);
                    addPh.put("profile", profile.name());
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-add-success", addPh));
                }).exceptionally(ex -> {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>An error occurred: " + ex.getMessage() + "</red>"));
                    return null;
                });
                return true;
            }

            case "remove":
            case "delete":
            case "sil": {
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " remove <sticker_id></red>"));
                    return true;
                }
                String removeId = args[1].toLowerCase();
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-remove-processing", Collections.singletonMap("id", removeId)));
                // The boolean from removeStickerAsync picks the success or failure text. The same
                // removal can also be reached as 'sticker delete', which differs only in wording
                // and in sending through SchedulerUtil.runSender.
                plugin.getDynamicPackManager().removeStickerAsync(removeId).thenAccept(success -> {
                    if (success) {
                        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-remove-success", Collections.singletonMap("id", removeId)));
                    } else {
                        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-remove-failed"));
                    }
                });
                return true;
            }

            case "pack":
                // A bare 'pack' from a player opens the setup wizard. With arguments, or from the
                // console, control falls into the sendpack body below, so 'pack <player>' sends to
                // that player and a console 'pack' sends to everyone.
                if (args.length == 1 && sender instanceof Player) {
                    new SetupWizardMenu(plugin, (Player) sender).open();
                    return true;
                }
                // otherwise fall through to sendpack

            case "resendpack":
            case "sendpack":

                // A second word other than 'all' names one online player. No second word, or
                // 'all', targets every online player.
                if (args.length >= 2 && !"all".equalsIgnoreCase(args[1])) {
                    Player sendTarget = Bukkit.getPlayer(args[1]);
                    if (sendTarget == null) {
                        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                        return true;
                    }
                    // When getGeyserHook returns a hook and it reports the player as Bedrock, the
                    // player gets the hook's pack prompt instead of the Java resource pack. This
                    // applies to the single target here and to each player in the loop below.
                    if (plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(sendTarget)) {
                        plugin.getGeyserHook().openBedrockPackPrompt(sendTarget);
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Opened Bedrock pack prompt for <yellow>" + sendTarget.getName() + "</yellow>.</green>"));
                        return true;
                    }
                    plugin.getResourcePackManager().sendPack(sendTarget, true);
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-sendpack-target", Collections.singletonMap("player", sendTarget.getName())));
                } else {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(online)) {
                            plugin.getGeyserHook().openBedrockPackPrompt(online);
                        } else {
                            plugin.getResourcePackManager().sendPack(online, true);
                        }
                    }
                    // The reported count is the total number of players online, Bedrock prompts
                    // included.
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-sendpack-all", Collections.singletonMap("count", String.valueOf(Bukkit.getOnlinePlayers().size()))));
                }
                return true;

            case "ban": {
                // The duration is whole minutes parsed as a long. The raw number is what banPlayer
                // receives and what the admin's confirmation echoes, but the target's notice reads
                // 'Permanent' for any value that is not positive, so both 0 and -5 show
                // 'Permanent'.
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " ban <player> <minutes (0=permanent)> [reason]</red>"));
                    return true;
                }
                Player banTarget = Bukkit.getPlayer(args[1]);
                if (banTarget == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                    return true;
                }
                long minutes;
                try {
                    minutes = Long.parseLong(args[2]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Invalid duration!</red>"));
                    return true;
                }
                // The words from the fourth argument on form the reason. 'ban <player> 30 spam
                // links' bans for 30 minutes with reason 'spam links'; without extra words the
                // default reason is used.
                String reason = args.length >= 4 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "Inappropriate sticker usage";

                plugin.getPlayerDataManager().banPlayer(banTarget.getUniqueId(), minutes, reason);

                Map<String, String> banParams = new HashMap<>();
                banParams.put("player", banTarget.getName());
                banParams.put("duration", String.valueOf(minutes));
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-ban-success", banParams));

                String banTimeStr = minutes > 0 ? minutes + " minutes" : "Permanent";
                Map<String, String> banNotify = new HashMap<>();
                banNotify.put("reason", reason);
                banNotify.put("time", banTimeStr);
                banTarget.sendMessage(plugin.getLanguageManager().getMessage(banTarget, "banned-message", banNotify));
                return true;
            }

            case "unban": {
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " unban <player></red>"));
                    return true;
                }
                // Only online players can be unbanned by name here. The same localized success
                // message, with the same placeholders, goes to both the admin and the target.
                Player unbanTarget = Bukkit.getPlayer(args[1]);
                if (unbanTarget == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                    return true;
                }
                plugin.getPlayerDataManager().unbanPlayer(unbanTarget.getUniqueId());

                Map<String, String> unbanParams = Collections.singletonMap("player", unbanTarget.getName());
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-unban-success", unbanParams));
                unbanTarget.sendMessage(plugin.getLanguageManager().getMessage(unbanTarget, "admin-unban-success", unbanParams));
                return true;
            }

            case "give": {
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " give <player> <sticker_id></red>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                    return true;
                }
                // The sticker must exist by id; unlike info and test, there is no fallback to the
                // chat code here.
                String stickerId = args[2].toLowerCase();
                Sticker targetSticker = plugin.getStickerManager().getStickerById(stickerId);
                if (targetSticker == null) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("name", stickerId);
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "sticker-not-found", placeholders));
                    return true;
                }
                // Up to three nodes are granted from the sticker's own data. The sticker's
                // permission is granted when it is non-null and non-empty, plus 'sticker.use.<id>'
                // and 'vebastickers.sticker.<id>' built from the stored id, lowercased. The
                // purchase is then recorded in player data.
                String sId = targetSticker.getId().toLowerCase();
                String perm = targetSticker.getPermission();
                if (perm != null && !perm.isEmpty()) {
                    plugin.getPermissionManager().grantPermission(target.getUniqueId(), perm);
                }
                plugin.getPermissionManager().grantPermission(target.getUniqueId(), "sticker.use." + sId);
                plugin.getPermissionManager().grantPermission(target.getUniqueId(), "vebastickers.sticker." + sId);
                if (plugin.getPlayerDataManager() != null) {
                    plugin.getPlayerDataManager().addPurchasedSticker(target.getUniqueId(), sId);
                }
                // Live refresh of tab list
                if (plugin.getStickerManager() != null) {
                    plugin.getStickerManager().updatePlayerChatCompletions(target);
                }
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", target.getName());
                placeholders.put("sticker", targetSticker.getId());
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-give-success", placeholders));
                return true;
            }

            // Mirror of give: the same nodes are revoked, the purchase record is removed and
            // completions are rebuilt. The node list here has to stay identical to give's, or a
            // take would leave one of the granted nodes in place.
            case "take":
            case "revoke": {
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " take <player> <sticker_id></red>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                    return true;
                }
                String stickerId = args[2].toLowerCase();
                Sticker targetSticker = plugin.getStickerManager().getStickerById(stickerId);
                if (targetSticker == null) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("name", stickerId);
                    sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "sticker-not-found", placeholders));
                    return true;
                }
                String sId = targetSticker.getId().toLowerCase();
                String perm = targetSticker.getPermission();
                if (perm != null && !perm.isEmpty()) {
                    plugin.getPermissionManager().revokePermission(target.getUniqueId(), perm);
                }
                plugin.getPermissionManager().revokePermission(target.getUniqueId(), "sticker.use." + sId);
                plugin.getPermissionManager().revokePermission(target.getUniqueId(), "vebastickers.sticker." + sId);
                if (plugin.getPlayerDataManager() != null) {
                    plugin.getPlayerDataManager().removePurchasedSticker(target.getUniqueId(), sId);
                }
                if (plugin.getStickerManager() != null) {
                    plugin.getStickerManager().updatePlayerChatCompletions(target);
                }
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", target.getName());
                placeholders.put("sticker", targetSticker.getId());
                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-take-success", placeholders));
                return true;
            }

            case "remove-cache":
            case "removecache":
            case "clearcache":
            case "clear-cache":
            case "purge-cache":
            case "purgecache":
                // With an argument, 'all' purges for everyone, an online name purges for that
                // player, and any other name is tried as an offline player. Without an argument, a
                // player purges their own cache and the console purges for everyone. The third
                // argument to purgeCacheAndPrompt is true exactly in the all-players cases, where
                // the target is null.
                if (args.length >= 2) {
                    if ("all".equalsIgnoreCase(args[1])) {
                        plugin.getResourcePackManager().purgeCacheAndPrompt(sender, null, true);
                    } else {
                        Player target = Bukkit.getPlayer(args[1]);
                        if (target != null) {
                            plugin.getResourcePackManager().purgeCacheAndPrompt(sender, target, false);
                        } else {
                            // Reset an offline player by name if they are known to the server
                            OfflinePlayer off = Bukkit.getOfflinePlayer(args[1]);
                            // Only a player the server has a record of (played before) has their
                            // pack prompt reset. Their setup menu then opens on next join.
                            if (off != null && off.hasPlayedBefore()) {
                                plugin.getPlayerDataManager().resetPackPrompt(off.getUniqueId());
                                // The reply uses the offline player's stored name and falls back
                                // to the typed text when the server returns no name.
                                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green><b>" + (off.getName() != null ? off.getName() : args[1]) + "</b>'s preferences were reset. Setup menu will open when they join.</green>"));
                            } else {
                                sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "player-not-found"));
                            }
                        }
                    }
                } else {
                    if (sender instanceof Player) {
                        plugin.getResourcePackManager().purgeCacheAndPrompt(sender, (Player) sender, false);
                    } else {
                        plugin.getResourcePackManager().purgeCacheAndPrompt(sender, null, true);
                    }
                }
                return true;

            case "status":
            case "packstatus": {
                // Prints a one-time diagnostic snapshot and changes no state.
                sender.sendMessage(ColorUtil.parse("<gradient:#FF8C00:#FFD700><b>═════════ VEBASTICKERS SYSTEM STATUS ═════════</b></gradient>"));

                // Engine & compatibility
                String serverVer = ServerVersion.getFullVersion();
                // The feature lines report ServerVersion capability checks.
                String tier = ServerVersion.getTier().name();
                // The chat engine is inferred only from whether getChatListener returns non-null:
                // non-null is reported as the Paper async chat path, null as the legacy path.
                boolean isPaperEngine = plugin.getChatListener() != null;
                boolean isTextDisplaySupported = ServerVersion.supportsTextDisplay();
                boolean hexSupported = ServerVersion.supportsHexColors();
                boolean cmdSupported = ServerVersion.supportsCustomModelData();

                sender.sendMessage(ColorUtil.parse(" <gold>Server Version:</gold> <white>" + serverVer + "</white> <gray>(Tier: " + tier + ")</gray>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Active Chat Engine:</gold> " + (isPaperEngine ? "<green>Paper AsyncChatEvent (High Perf)</green>" : "<yellow>Spigot AsyncPlayerChatEvent (Legacy Safe)</yellow>")));
                sender.sendMessage(ColorUtil.parse(" <gold>Color Pipeline:</gold> " + (hexSupported ? "<green>Modern RGB Hex Colors</green>" : "<yellow>16-Color Downsampled (Legacy Safe)</yellow>")));
                sender.sendMessage(ColorUtil.parse(" <gold>Model Pipeline:</gold> " + (cmdSupported ? "<green>CustomModelData (1.14+)</green>" : "<yellow>OptiFine CIT Fallback (1.12-1.13)</yellow>")));
                sender.sendMessage(ColorUtil.parse(" <gold>3D Hologram Displays:</gold> " + (isTextDisplaySupported ? "<green>✔ Supported (TextDisplay API)</green>" : "<gray>Safe ArmorStand Fallback</gray>")));

                // HTTP server & pack zip status
                PackHttpServer httpSrv = plugin.getResourcePackManager().getHttpServer();
                // The HTTP line counts as active only when a server object exists and reports
                // itself running. Without a server object, the configured port is used and
                // downloads read as 0.
                boolean httpUp = httpSrv != null && httpSrv.isRunning();
                int httpPort = httpSrv != null ? httpSrv.getPort() : plugin.getConfigManager().getHttpServerPort();
                String hostIp = plugin.getResourcePackManager().getServerHostIp();

                sender.sendMessage(ColorUtil.parse(" <gold>HTTP Server:</gold> " + (httpUp ? "<green>✔ ACTIVE</green> <gray>(" + hostIp + ":" + httpPort + "/pack.zip)</gray>" : "<red>✖ DISABLED</red>")));
                sender.sendMessage(ColorUtil.parse(" <gold>Total Downloads:</gold> <aqua>" + (httpSrv != null ? httpSrv.getTotalDownloads() : 0L) + " requests</aqua>"));

                File zipFile = plugin.getResourcePackManager().getPackZipFile();
                if (zipFile != null && zipFile.exists()) {
                    // The size is converted with 1024 × 1024 and printed with two decimals in
                    // Locale.US, so the separator is always a dot; 3,500,000 bytes prints '3.34
                    // MB'.
                    double mb = zipFile.length() / (1024.0 * 1024.0);
                    sender.sendMessage(ColorUtil.parse(" <gold>Resource Pack (.zip):</gold> <green>✔ AVAILABLE</green> <gray>(" + String.format(Locale.US, "%.2f", mb) + " MB)</gray>"));
                } else {
                    sender.sendMessage(ColorUtil.parse(" <gold>Resource Pack (.zip):</gold> <red>✖ NOT FOUND</red>"));
                }

                String sha1 = plugin.getResourcePackManager().getCachedSha1();
                // An empty cached hash is shown as 'Unknown'.
                sender.sendMessage(ColorUtil.parse(" <gold>Active SHA-1 Hash:</gold> <yellow>" + (sha1.isEmpty() ? "Unknown" : sha1) + "</yellow>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Registered Stickers:</gold> <white>" + plugin.getStickerManager().getAllStickers().size() + " total (" + plugin.getStickerManager().getCategories().size() + " categories)</white>"));

                // Online players delivery rates
                int loaded = plugin.getResourcePackManager().getLoadedCount();
                int totalOnline = Bukkit.getOnlinePlayers().size();
                sender.sendMessage(ColorUtil.parse(" <gold>Pack Loading Rate:</gold> <green>" + loaded + "/" + totalOnline + " Players</green>"));
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    boolean isBedrock = plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(onlinePlayer);
                    ResourcePackManager.PackStatus st = plugin.getResourcePackManager().getStatus(onlinePlayer.getUniqueId());
                    String type = isBedrock ? "<light_purple>[Bedrock/Geyser]</light_purple>" : "<aqua>[Java]</aqua>";
                    sender.sendMessage(ColorUtil.parse("   <gray>•</gray> " + onlinePlayer.getName() + " " + type + " <dark_gray>»</dark_gray> " + st.getDisplay()));
                }
                sender.sendMessage(ColorUtil.parse("<gradient:#FF8C00:#FFD700><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
                return true;
            }

            case "verify":
            case "check": {
                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Checking sticker and resource pack integrity...</yellow>"));
                // verifyIntegrity is called synchronously on the thread that runs the command. The
                // texture, tile and model counts are printed as fractions of the total sticker
                // count.
                DynamicPackManager.IntegrityReport report = plugin.getDynamicPackManager().verifyIntegrity();
                sender.sendMessage(ColorUtil.parse("<gradient:#4300FF:#9900EF><b>═════════ VERIFICATION & HEALTH REPORT ═════════</b></gradient>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Total Stickers:</gold> <white>" + report.totalStickers + "</white>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Valid HD Textures:</gold> <green>" + report.validTextures + "/" + report.totalStickers + "</green>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Valid 3x3 Tile Sets:</gold> <green>" + report.validTiles + "/" + report.totalStickers + "</green>"));
                sender.sendMessage(ColorUtil.parse(" <gold>Valid Model Definitions:</gold> <green>" + report.validModels + "/" + report.totalStickers + "</green>"));
                // Unlike status, the size here is whole MiB by integer division, so 3,500,000
                // bytes reads '3 MB' and any file under 1 MiB reads '0 MB'.
                sender.sendMessage(ColorUtil.parse(" <gold>Resource Pack (.zip):</gold> " + (report.zipExists ? "<green>✔ PRESENT (" + (report.zipSizeBytes / 1048576L) + " MB)</green>" : "<red>✖ MISSING</red>")));
                sender.sendMessage(ColorUtil.parse(" <gold>Internal Web Delivery:</gold> " + (report.httpRunning ? "<green>✔ RUNNING (Port: " + report.httpPort + ")</green>" : "<red>✖ NO CONNECTION</red>")));
                if (report.issues.isEmpty()) {
                    sender.sendMessage(ColorUtil.parse(" <green><b>✔ PERFECT!</b> All stickers, models, fonts, and the HTTP server are 100% healthy.</green>"));
                } else {
                    sender.sendMessage(ColorUtil.parse(" <red><b>⚠ Detected Issues (" + report.issues.size() + "):</b></red>"));
                    // At most five issues are listed and the rest are summarized: eight issues
                    // print five lines and then '...and 3 other issues.'
                    for (int i = 0; i < Math.min(5, report.issues.size()); i++) {
                        sender.sendMessage(ColorUtil.parse("   <red>• " + report.issues.get(i) + "</red>"));
                    }
                    if (report.issues.size() > 5) {
                        sender.sendMessage(ColorUtil.parse("   <gray>...and " + (report.issues.size() - 5) + " other issues.</gray>"));
                    }
                }
                sender.sendMessage(ColorUtil.parse("<gradient:#4300FF:#9900EF><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
                return true;
            }

            case "sync":
            case "scan": {
                // The server root is taken as the data folder's grandparent, going plugins/<name>,
                // then plugins, then the root. A 'Stickerlar' folder there is preferred; if the
                // root cannot be resolved or that folder does not exist, the plugin's own
                // 'stickers_import' folder is used and created when missing.
                File serverRoot = plugin.getDataFolder() != null && plugin.getDataFolder().getParentFile() != null ? plugin.getDataFolder().getParentFile().getParentFile() : null;
                File stickerlarDir = serverRoot != null ? new File(serverRoot, "Stickerlar") : null;
                if (stickerlarDir == null || !stickerlarDir.exists()) {
                    stickerlarDir = new File(plugin.getDataFolder(), "stickers_import");
                    stickerlarDir.mkdirs();
                }
                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Scanning directory <b>" + stickerlarDir.getName() + "</b> and synchronizing stickers...</yellow>"));
                // The processed count and any failure both go through SchedulerUtil.runSender;
                // exceptionally returns null to end the chain.
                plugin.getDynamicPackManager().scanAndSyncStickersDirectoryAsync(stickerlarDir).thenAccept(count -> {
                    SchedulerUtil.runSender(plugin, sender, () -> {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green><b>Synchronization Complete!</b> Processed <white>" + count + "</white> images, generated models/tiles, and compiled ZIP!</green>"));
                    });
                }).exceptionally(ex -> {
                    SchedulerUtil.runSender(plugin, sender, () -> {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Synchronization error: " + ex.getMessage() + "</red>"));
                    });
                    return null;
                });
                return true;
            }

            case "category":
            case "cat": {
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " category <create|delete|list></red>"));
                    return true;
                }
                // Category actions are matched after lowercasing. An unknown action prints the
                // same usage line as a missing one.
                String catSub = args[1].toLowerCase();
                switch (catSub) {
                    case "create": {
                        if (args.length < 5) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " category create <id> <displayName> <iconMaterial> [permission] [description]</red>"));
                            return true;
                        }
                        // The id is lowercased, but the display name is one argument taken as
                        // typed. The icon is checked with Material.matchMaterial, yet the
                        // uppercased text rather than the resolved Material is what gets passed
                        // on. A permission of 'none' becomes null, and the words from the seventh
                        // argument on form the description.
                        String catId = args[2].toLowerCase();
                        String dispName = args[3];
                        String iconMat = args[4].toUpperCase();
                        Material mat = Material.matchMaterial(iconMat);
                        if (mat == null) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Invalid icon material: " + iconMat + "</red>"));
                            return true;
                        }
                        String perm = (args.length >= 6 && !args[5].equalsIgnoreCase("none")) ? args[5] : null;
                        String desc = args.length >= 7 ? String.join(" ", Arrays.copyOfRange(args, 6, args.length)) : null;
                        // The reply treats the boolean result as create-or-update, so running
                        // create on an existing id reports the same success text.
                        boolean ok = plugin.getDynamicPackManager().createOrUpdateCategory(catId, dispName, iconMat, perm, desc);
                        if (ok) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Category <yellow>" + catId + "</yellow> created/updated successfully!</green>"));
                        } else {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Failed to create/update category " + catId + ".</red>"));
                        }
                        return true;
                    }
                    case "delete": {
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " category delete <id> [fallbackCategory]</red>"));
                            return true;
                        }
                        String catId = args[2].toLowerCase();
                        // The 'default' category is protected, and it is also the fallback when
                        // none is given: 'category delete mobs' moves the items of mobs into
                        // 'default'.
                        if ("default".equalsIgnoreCase(catId)) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>The default category cannot be deleted!</red>"));
                            return true;
                        }
                        String fallback = args.length >= 4 ? args[3].toLowerCase() : "default";
                        boolean ok = plugin.getDynamicPackManager().deleteCategory(catId, fallback);
                        if (ok) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Category <yellow>" + catId + "</yellow> deleted and items moved to <aqua>" + fallback + "</aqua>!</green>"));
                        } else {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Failed to delete category " + catId + ".</red>"));
                        }
                        return true;
                    }
                    case "list":
                        sender.sendMessage(ColorUtil.parse("<gradient:#FFAA00:#FF5555><b>═════════ CATEGORY LIST ═════════</b></gradient>"));
                        // Each line shows the category's type name and how many stickers
                        // getStickersByCategory returns for its id.
                        for (StickerCategory c : plugin.getStickerManager().getCategories()) {
                            int count = plugin.getStickerManager().getStickersByCategory(c.getId()).size();
                            String type = c.getType().name();
                            sender.sendMessage(ColorUtil.parse(" <gold>• " + c.getId() + "</gold> <gray>(" + type + ", " + count + " items)</gray> <dark_gray>»</dark_gray> " + c.getName()));
                        }
                        sender.sendMessage(ColorUtil.parse("<gradient:#FFAA00:#FF5555><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
                        return true;
                    default:
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " category <create|delete|list></red>"));
                        return true;
                }
            }

            case "sticker": {
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " sticker <move|delete|info></red>"));
                    return true;
                }
                // Sticker actions are lowercased; an unknown action falls to the usage line.
                String stSub = args[1].toLowerCase();
                switch (stSub) {
                    case "move": {
                        if (args.length < 4) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " sticker move <sticker_id> <target_category></red>"));
                            return true;
                        }
                        String sId = args[2].toLowerCase();
                        String targetCat = args[3].toLowerCase();
                        // Both the sticker and the target category are checked synchronously
                        // before the move starts, so the asynchronous move runs only for ids that
                        // exist at that moment.
                        Sticker s = plugin.getStickerManager().getStickerById(sId);
                        if (s == null) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Sticker or emoji '" + sId + "' not found!</red>"));
                            return true;
                        }
                        // Verify category
                        if (plugin.getStickerManager().getCategory(targetCat) == null) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Target category '" + targetCat + "' does not exist!</red>"));
                            return true;
                        }
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Moving item <white>" + sId + "</white> to category <gold>" + targetCat + "</gold>...</yellow>"));
                        // The move result is reported through SchedulerUtil.runSender using the
                        // lowercased ids captured above.
                        plugin.getDynamicPackManager().moveStickerCategoryAsync(sId, targetCat).thenAccept(ok -> {
                            SchedulerUtil.runSender(plugin, sender, () -> {
                                if (ok) {
                                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Successfully moved <white>" + sId + "</white> to <gold>" + targetCat + "</gold>!</green>"));
                                } else {
                                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Failed to move item " + sId + ".</red>"));
                                }
                            });
                        });
                        return true;
                    }
                    case "delete":
                    case "remove": {
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " sticker delete <sticker_id></red>"));
                            return true;
                        }
                        String sId = args[2].toLowerCase();
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Deleting item <white>" + sId + "</white>...</yellow>"));
                        plugin.getDynamicPackManager().removeStickerAsync(sId).thenAccept(ok -> {
                            SchedulerUtil.runSender(plugin, sender, () -> {
                                if (ok) {
                                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Successfully deleted item <white>" + sId + "</white>!</green>"));
                                } else {
                                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Failed to delete item " + sId + " (not found or error).</red>"));
                                }
                            });
                        });
                        return true;
                    }
                    // The lookup is by id only. The item's type name tells stickers from emojis,
                    // and an empty unicode is shown as 'None'.
                    case "info": {
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " sticker info <sticker_id></red>"));
                            return true;
                        }
                        String sId = args[2].toLowerCase();
                        Sticker s = plugin.getStickerManager().getStickerById(sId);
                        if (s == null) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Item '" + sId + "' not found!</red>"));
                            return true;
                        }
                        sender.sendMessage(ColorUtil.parse("<gradient:#FFAA00:#FF5555><b>═════════ ITEM INFO: " + s.getId() + " ═════════</b></gradient>"));
                        sender.sendMessage(ColorUtil.parse(" <gold>Name:</gold> " + s.getName()));
                        sender.sendMessage(ColorUtil.parse(" <gold>Code:</gold> <aqua>" + s.getCode() + "</aqua>"));
                        sender.sendMessage(ColorUtil.parse(" <gold>Type:</gold> <white>" + s.getType().name() + "</white>"));
                        sender.sendMessage(ColorUtil.parse(" <gold>Category:</gold> <yellow>" + s.getCategory() + "</yellow>"));
                        sender.sendMessage(ColorUtil.parse(" <gold>Permission:</gold> <gray>" + (s.getPermission() != null ? s.getPermission() : "Public") + "</gray>"));
                        sender.sendMessage(ColorUtil.parse(" <gold>Unicode:</gold> <white>" + (s.getUnicode().isEmpty() ? "None" : s.getUnicode()) + "</white>"));
                        sender.sendMessage(ColorUtil.parse("<gradient:#FFAA00:#FF5555><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
                        return true;
                    }
                    default:
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " sticker <move|delete|info></red>"));
                        return true;
                }
            }

            case "exportbedrock":
            case "bedrock":
                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Compiling Bedrock (.mcpack) resource pack...</yellow>"));
                // The future yields the exported file. The follow-up line depends on the hook's
                // isGeyserAvailable, and exceptionally reports the failure's message.
                plugin.getBedrockPackManager().exportBedrockPackAsync().thenAccept(file -> {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green><b>Success!</b> Bedrock pack created: <white>" + file.getName() + "</white></green>"));
                    if (plugin.getGeyserHook().isGeyserAvailable()) {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<aqua>✓ Pack automatically copied to Geyser-Spigot/packs folder!</aqua>"));
                    } else {
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<gray>Tip: Place this .mcpack file into Geyser's /packs folder to distribute to Bedrock players automatically.</gray>"));
                    }
                }).exceptionally(ex -> {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Error creating Bedrock pack: " + ex.getMessage() + "</red>"));
                    return null;
                });
                return true;

            case "testwebhook":
                // The 'Testing' line is sent before the manager null check, so with no manager the
                // sender sees both lines.
                sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Testing Discord Webhook connection...</yellow>"));
                if (plugin.getDiscordWebhookManager() == null) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Discord Webhook manager is not initialized.</red>"));
                    return true;
                }
                // testWebhook completes with a text result, which is sent with the prefix through
                // SchedulerUtil.runSender.
                plugin.getDiscordWebhookManager().testWebhook(sender).thenAccept(res ->
                        SchedulerUtil.runSender(plugin, sender, () -> sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + res))));
                return true;

            case "discord":
            case "webhook": {
                // A bare 'discord' or 'webhook' opens the settings menu for players and prints the
                // status report for the console. The manager null check below applies only once an
                // action word is given.
                if (args.length == 1) {
                    if (sender instanceof Player) {
                        new DiscordSettingsMenu(plugin, (Player) sender, true).open();
                    } else {
                        sendDiscordStatus(sender);
                    }
                    return true;
                }
                String action = args[1].toLowerCase();
                DiscordWebhookManager mgr = plugin.getDiscordWebhookManager();
                if (mgr == null) {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Discord Webhook manager is not initialized.</red>"));
                    return true;
                }
                switch (action) {
                    case "gui":
                    case "menu":
                    case "panel":
                        if (sender instanceof Player) {
                            new DiscordSettingsMenu(plugin, (Player) sender, true).open();
                        } else {
                            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-only-players-gui"));
                        }
                        return true;
                    case "status":
                    case "info":
                        sendDiscordStatus(sender);
                        return true;
                    case "test":
                    case "ping":
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Testing Discord Webhook connection...</yellow>"));
                        mgr.testWebhook(sender).thenAccept(res ->
                                SchedulerUtil.runSender(plugin, sender, () -> sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + res))));
                        return true;
                    case "toggle":
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " discord toggle <master|chat|stickers|emojis|join|quit|death|advancement|lifecycle|mentions|embeds|links|prefix|timestamp></red>"));
                            return true;
                        }
                        // toggleFeature returns the new state and signals an unknown feature name
                        // with IllegalArgumentException. That exception is turned into a message
                        // listing the accepted names.
                        String targetFeature = args[2].toLowerCase();
                        try {
                            boolean newState = mgr.toggleFeature(targetFeature);
                            String statusStr = newState ? "<green>ENABLED</green>" : "<red>DISABLED</red>";
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Discord feature <yellow>" + targetFeature + "</yellow> is now " + statusStr + "!</green>"));
                        } catch (IllegalArgumentException e) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Unknown feature: " + targetFeature + ". Available: master, chat, stickers, emojis, join, quit, death, advancement, lifecycle, mentions, embeds, links, prefix, timestamp</red>"));
                        }
                        return true;
                    case "seturl":
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " discord seturl <webhook_url></red>"));
                            return true;
                        }
                        // Both URL setters trim the argument; this method does no other checking
                        // before storing it through the manager.
                        String newUrl = args[2].trim();
                        mgr.setWebhookUrl(newUrl);
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Primary Discord Webhook URL updated successfully!</green>"));
                        return true;
                    case "seteventsurl":
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " discord seteventsurl <webhook_url></red>"));
                            return true;
                        }
                        String newEventsUrl = args[2].trim();
                        mgr.setEventsWebhookUrl(newEventsUrl);
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Discord Events Webhook URL updated successfully!</green>"));
                        return true;
                    case "mode":
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " discord mode <ALL_CHAT|STICKERS_AND_EMOJIS|STICKERS_ONLY></red>"));
                            return true;
                        }
                        // The mode is uppercased and must be one of the three listed names;
                        // anything else is rejected before setMode is called.
                        String newMode = args[2].toUpperCase();
                        if (!Arrays.asList("ALL_CHAT", "STICKERS_AND_EMOJIS", "STICKERS_ONLY").contains(newMode)) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Invalid mode. Choose: ALL_CHAT, STICKERS_AND_EMOJIS, STICKERS_ONLY</red>"));
                            return true;
                        }
                        mgr.setMode(newMode);
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Discord forwarding mode set to: <yellow>" + newMode + "</yellow></green>"));
                        return true;
                    case "avatar":
                        if (args.length < 3) {
                            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Usage: /" + label + " discord avatar <MC_HEADS|CRAVATAR|MINOTAR|VISAGE></red>"));
                            return true;
                        }
                        // The provider is uppercased and passed to setAvatarProvider, and the
                        // reply echoes that uppercased input.
                        String newAvatar = args[2].toUpperCase();
                        mgr.setAvatarProvider(newAvatar);
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Avatar provider set to: <yellow>" + newAvatar + "</yellow></green>"));
                        return true;
                    default:
                        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Unknown discord action. Usage: /" + label + " discord [status|toggle|seturl|seteventsurl|mode|avatar|test]</red>"));
                        return true;
                }
            }

            default:
                // An unrecognized subcommand prints the help listing rather than an error.
                sendHelp(sender, label);
                return true;
        }
    }

    /**
     * Prints a read-only snapshot of the webhook manager's settings. An empty primary URL shows
     * 'Not configured', and an empty events URL is reported as sharing the primary URL. The events
     * style line reflects only the join-embed setting.
     */
    private void sendDiscordStatus(CommandSender sender) {
        DiscordWebhookManager mgr = plugin.getDiscordWebhookManager();
        if (mgr == null) {
            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Discord Webhook manager is not initialized.</red>"));
            return;
        }
        sender.sendMessage(ColorUtil.parse("<gradient:#5865F2:#57F287><b>═════════ DISCORD WEBHOOK STATUS ═════════</b></gradient>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Master Status: " + (mgr.isMasterEnabled() ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Primary URL: " + (mgr.getWebhookUrl().isEmpty() ? "<red>Not configured</red>" : "<green>Configured</green>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Events URL: " + (mgr.getEventsWebhookUrl().isEmpty() ? "<gray>None (Uses Primary URL)</gray>" : "<green>Dedicated Channel</green>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Mode: <yellow>" + mgr.getMode() + "</yellow></gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Avatar Provider: <aqua>" + mgr.getAvatarProvider() + "</aqua></gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Chat Mirroring: " + (mgr.isChatEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Sticker HD Embeds: " + (mgr.isStickersEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Emoji Conversion: " + (mgr.isEmojisEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Join Notifications: " + (mgr.isJoinEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Quit Notifications: " + (mgr.isQuitEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Death Notifications: " + (mgr.isDeathEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Advancements: " + (mgr.isAdvancementEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Server Lifecycle: " + (mgr.isLifecycleEnabled() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Mention Spam Filter: " + (mgr.isChatFilterMentions() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Web Link Filter: " + (mgr.isChatFilterWebLinks() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Rank/Prefix in Name: " + (mgr.isChatIncludePrefix() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Embed Timestamps: " + (mgr.isEmbedIncludeTimestamp() ? "<green>ON</green>" : "<red>OFF</red>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse(" <gray>• Events Style: " + (mgr.isJoinUseEmbed() ? "<gold>Discord Embeds</gold>" : "<white>Plain Text</white>") + "</gray>"));
        sender.sendMessage(ColorUtil.parse("<gradient:#5865F2:#57F287><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
    }

    /**
     * Prints the localized header and then one fixed English line per command, each built with the
     * typed label so aliases display correctly.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-help-header"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " gui</yellow> <gray>- Open the 54-slot visual Admin Control Dashboard.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " discord [gui|status|toggle|seturl|test]</yellow> <gray>- Full Discord Webhook manager suite.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " import <itemsadder|oraxen|nexo|auto|url|zip> [cat] [--as auto|emoji|sticker] [--dry-run] [--overwrite]</yellow> <gray>- Comprehensive Pack & Migration Importer.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " import detect | backups | rollback [id]</yellow> <gray>- Auto-detect plugins & rollback imports.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " lang <code|list></yellow> <gray>- Manage/change default server language.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " givepack <player> <cat></yellow> <gray>- Grant sticker pack permission to a player.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " takepack <player> <cat></yellow> <gray>- Revoke sticker pack permission from a player.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " status</yellow> <gray>- View HTTP server, SHA-1, and pack distribution status.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " verify</yellow> <gray>- Verify textures, models, and pack health.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " sync</yellow> <gray>- Scan directory and recompile dynamic resource packs.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " add <id> <url> <code> <cat> [perm] [size]</yellow> <gray>- Add a live sticker and recompile ZIP.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " remove <id></yellow> <gray>- Delete sticker, remove models, and update pack.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " info <id></yellow> <gray>- Show technical and usage details for a sticker.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " test <id></yellow> <gray>- Test sticker in chat and preview model.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " sendpack [player]</yellow> <gray>- Send resource pack download prompt to player.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " stats</yellow> <gray>- View top most popular stickers and server analytics.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " update [download]</yellow> <gray>- Check GitHub for new releases or 1-click update.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " reload</yellow> <gray>- Reload configurations, stickers, and languages.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " exportbedrock</yellow> <gray>- Compile and export Bedrock/Geyser .mcpack.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " list</yellow> <gray>- List all registered stickers.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " give <player> <id></yellow> <gray>- Grant sticker permission to player.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " take <player> <id></yellow> <gray>- Revoke sticker permission from player.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " ban <player> <minutes> [reason]</yellow> <gray>- Restrict player from using stickers.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " unban <player></yellow> <gray>- Unban player and restore sticker privileges.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " testwebhook</yellow> <gray>- Test Discord Webhook integration and latency.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " welcome</yellow> <gray>- Open the interactive Welcome & Setup Book.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " setup</yellow> <gray>- Open the 1-click Quick Setup Wizard GUI.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " purge defaults</yellow> <gray>- 1-click wipe default sample stickers & emojis.</gray>"));
        sender.sendMessage(ColorUtil.parse("<yellow>/" + label + " restore defaults</yellow> <gray>- Restore default sample stickers & emojis.</gray>"));
    }

    /**
     * Rules are checked from top to bottom and the first match returns, so the more specific
     * checks must stay above the broader ones. Senders without sticker.admin get no suggestions,
     * matching the gate in onCommand.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("sticker.admin")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // The first word is filtered by a case-insensitive prefix match against this fixed
            // list, in the list's order.
            List<String> sub = Arrays.asList("discord", "webhook", "welcome", "setup", "purge", "restore", "gui", "remove-cache", "pack", "update", "import", "importemojis", "lang", "givepack", "takepack", "status", "verify", "sync", "add", "remove", "delete", "info", "test", "sendpack", "ban", "unban", "stats", "reload", "list", "give", "take", "revoke", "exportbedrock", "testwebhook", "complete", "category", "cat", "sticker");
            List<String> result = new ArrayList<>();
            for (String s : sub) {
                if (s.startsWith(args[0].toLowerCase())) {
                    result.add(s);
                }
            }
            return result;
        }
        if (args.length == 2 && ("discord".equalsIgnoreCase(args[0]) || "webhook".equalsIgnoreCase(args[0]))) {
            // Discord actions are filtered by prefix. The third-word feature list below matches
            // the names given in the usage text of the toggle branch.
            List<String> sub = Arrays.asList("gui", "status", "toggle", "seturl", "seteventsurl", "mode", "avatar", "test");
            List<String> result = new ArrayList<>();
            for (String s : sub) {
                if (s.startsWith(args[1].toLowerCase())) {
                    result.add(s);
                }
            }
            return result;
        }
        if (args.length == 3 && ("discord".equalsIgnoreCase(args[0]) || "webhook".equalsIgnoreCase(args[0])) && "toggle".equalsIgnoreCase(args[1])) {
            List<String> sub = Arrays.asList("master", "chat", "stickers", "emojis", "join", "quit", "death", "advancement", "lifecycle", "mentions", "embeds", "links", "prefix", "timestamp");
            List<String> result = new ArrayList<>();
            for (String s : sub) {
                if (s.startsWith(args[2].toLowerCase())) {
                    result.add(s);
                }
            }
            return result;
        }
        if (args.length == 3 && ("discord".equalsIgnoreCase(args[0]) || "webhook".equalsIgnoreCase(args[0])) && "mode".equalsIgnoreCase(args[1])) {
            // The mode and avatar values are returned in full, without filtering by the typed
            // prefix.
            return Arrays.asList("ALL_CHAT", "STICKERS_AND_EMOJIS", "STICKERS_ONLY");
        }
        if (args.length == 3 && ("discord".equalsIgnoreCase(args[0]) || "webhook".equalsIgnoreCase(args[0])) && "avatar".equalsIgnoreCase(args[1])) {
            return Arrays.asList("MC_HEADS", "CRAVATAR", "MINOTAR", "VISAGE");
        }
        // Any import line of two or more words goes to completeImportArgs before the generic rules
        // below can match it.
        if (args.length >= 2 && ("import".equalsIgnoreCase(args[0]) || "downloadpack".equalsIgnoreCase(args[0]))) {
            return completeImportArgs(args);
        }
        if (args.length == 2 && ("purge".equalsIgnoreCase(args[0]) || "restore".equalsIgnoreCase(args[0]))) {
            return Collections.singletonList("defaults");
        }
        if (args.length == 2 && "update".equalsIgnoreCase(args[0])) {
            return Arrays.asList("check", "download");
        }
        if (args.length == 2 && ("lang".equalsIgnoreCase(args[0]) || "language".equalsIgnoreCase(args[0]) || "dil".equalsIgnoreCase(args[0]))) {
            // Language suggestions are the loaded codes plus 'gui' and 'list', returned without
            // prefix filtering.
            List<String> result = new ArrayList<>(plugin.getLanguageManager().getAvailableLanguages());
            result.add("gui");
            result.add("list");
            return result;
        }
        // Player-name slots suggest online players whose names start with the typed text, both
        // compared in lowercase.
        if (args.length == 2 && ("give".equalsIgnoreCase(args[0]) || "take".equalsIgnoreCase(args[0]) || "revoke".equalsIgnoreCase(args[0]) || "ban".equalsIgnoreCase(args[0]) || "unban".equalsIgnoreCase(args[0]) || "sendpack".equalsIgnoreCase(args[0]) || "givepack".equalsIgnoreCase(args[0]) || "takepack".equalsIgnoreCase(args[0]))) {
            List<String> players = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    players.add(p.getName());
                }
            }
            return players;
        }
        if (args.length == 2 && ("remove-cache".equalsIgnoreCase(args[0]) || "removecache".equalsIgnoreCase(args[0]) || "clearcache".equalsIgnoreCase(args[0]) || "clear-cache".equalsIgnoreCase(args[0]))) {
            List<String> options = new ArrayList<>();
            // 'all' comes first when it matches the typed prefix, followed by the matching online
            // names.
            if ("all".startsWith(args[1].toLowerCase())) options.add("all");
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    options.add(p.getName());
                }
            }
            return options;
        }
        // Category suggestions for givepack and takepack are the full id list, not filtered.
        if (args.length == 3 && ("givepack".equalsIgnoreCase(args[0]) || "takepack".equalsIgnoreCase(args[0]))) {
            List<String> cats = new ArrayList<>();
            for (StickerCategory c : plugin.getStickerManager().getCategories()) {
                cats.add(c.getId());
            }
            return cats;
        }
        // Sticker ids are filtered case-sensitively against the lowercased typed text, so stored
        // ids are assumed to be lowercase, as the add path produces them.
        if (args.length == 2 && ("remove".equalsIgnoreCase(args[0]) || "delete".equalsIgnoreCase(args[0]) || "info".equalsIgnoreCase(args[0]) || "test".equalsIgnoreCase(args[0]))) {
            List<String> stickers = new ArrayList<>();
            for (Sticker s : plugin.getStickerManager().getAllStickers()) {
                if (s.getId().startsWith(args[1].toLowerCase())) {
                    stickers.add(s.getId());
                }
            }
            return stickers;
        }
        if (args.length == 3 && ("give".equalsIgnoreCase(args[0]) || "take".equalsIgnoreCase(args[0]) || "revoke".equalsIgnoreCase(args[0]))) {
            List<String> stickers = new ArrayList<>();
            for (Sticker s : plugin.getStickerManager().getAllStickers()) {
                if (s.getId().startsWith(args[2].toLowerCase())) {
                    stickers.add(s.getId());
                }
            }
            return stickers;
        }
        // For add, the fifth word is the category and the seventh the size profile; no other
        // position of add gets suggestions.
        if (args.length == 5 && "add".equalsIgnoreCase(args[0])) {
            List<String> cats = new ArrayList<>();
            for (StickerCategory c : plugin.getStickerManager().getCategories()) {
                cats.add(c.getId());
            }
            return cats;
        }
        if (args.length == 7 && "add".equalsIgnoreCase(args[0])) {
            return Arrays.asList("compact", "medium", "large", "jumbo");
        }
        if (args.length == 2 && ("category".equalsIgnoreCase(args[0]) || "cat".equalsIgnoreCase(args[0]))) {
            List<String> options = Arrays.asList("create", "delete", "list");
            List<String> result = new ArrayList<>();
            for (String opt : options) {
                if (opt.startsWith(args[1].toLowerCase())) result.add(opt);
            }
            return result;
        }
        // Only delete suggests existing categories; create's third word is a new id, so it gets
        // nothing, and its fifth word is offered a few common icon materials.
        if (args.length == 3 && ("category".equalsIgnoreCase(args[0]) || "cat".equalsIgnoreCase(args[0])) && "delete".equalsIgnoreCase(args[1])) {
            List<String> cats = new ArrayList<>();
            for (StickerCategory c : plugin.getStickerManager().getCategories()) {
                if (c.getId().startsWith(args[2].toLowerCase())) cats.add(c.getId());
            }
            return cats;
        }
        if (args.length == 5 && ("category".equalsIgnoreCase(args[0]) || "cat".equalsIgnoreCase(args[0])) && "create".equalsIgnoreCase(args[1])) {
            return Arrays.asList("BOOK", "EMERALD", "DIAMOND", "GOLD_INGOT", "NETHER_STAR", "PLAYER_HEAD", "PAINTING");
        }
        if (args.length == 2 && "sticker".equalsIgnoreCase(args[0])) {
            List<String> options = Arrays.asList("move", "delete", "info");
            List<String> result = new ArrayList<>();
            for (String opt : options) {
                if (opt.startsWith(args[1].toLowerCase())) result.add(opt);
            }
            return result;
        }
        // Any third word after 'sticker' is an item id, whichever action came before it.
        if (args.length == 3 && "sticker".equalsIgnoreCase(args[0])) {
            List<String> items = new ArrayList<>();
            for (Sticker s : plugin.getStickerManager().getAllStickers()) {
                if (s.getId().startsWith(args[2].toLowerCase())) items.add(s.getId());
            }
            return items;
        }
        // For 'sticker move <id> <category>', the offered categories depend on the item: emoji
        // categories when it is an emoji, sticker categories otherwise, including when the id is
        // unknown.
        if (args.length == 4 && "sticker".equalsIgnoreCase(args[0]) && "move".equalsIgnoreCase(args[1])) {
            String targetItem = args[2].toLowerCase();
            Sticker s = plugin.getStickerManager().getStickerById(targetItem);
            List<String> cats = new ArrayList<>();
            Collection<StickerCategory> catList = s != null && s.isEmoji() ? plugin.getStickerManager().getEmojiCategories() : plugin.getStickerManager().getStickerCategories();
            for (StickerCategory c : catList) {
                if (c.getId().startsWith(args[3].toLowerCase())) cats.add(c.getId());
            }
            return cats;
        }
        return Collections.emptyList();
    }

    /**
     * Handles the {@code import} / {@code downloadpack} subcommand family.
     */
    private void handleImportCommand(CommandSender sender, String label, String[] args) {
        // The second word is checked against management keywords before any parsing. help,
        // detect/scan, backups/history and rollback/undo each return early, so these words are
        // reserved ahead of source parsing.
        if (args.length < 2) {
            sendImportUsage(sender, label);
            return;
        }
        // The keyword is lowercased with Locale.ROOT, so the matching does not depend on the
        // server's default locale.
        String arg1 = args[1].toLowerCase(Locale.ROOT);

        if ("help".equals(arg1)) {
            sendImportUsage(sender, label);
            return;
        }
        if ("detect".equals(arg1) || "scan".equals(arg1)) {
            sendDetectedSources(sender, label);
            return;
        }
        if ("backups".equals(arg1) || "history".equals(arg1)) {
            sendImportBackups(sender, label);
            return;
        }
        if ("rollback".equals(arg1) || "undo".equals(arg1)) {
            // With no id, 'latest' is passed to rollbackImportAsync. On success the message
            // prefers the backup id the result reports and falls back to the requested text.
            String backupId = args.length >= 3 ? args[2] : "latest";
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-rollback-started",
                    Collections.singletonMap("backup", backupId)));
            plugin.getPackImportManager().rollbackImportAsync(backupId).thenAccept(res -> {
                SchedulerUtil.runSender(plugin, sender, () -> {
                    if (res.success) {
                        Map<String, String> ph = new HashMap<>();
                        ph.put("backup", res.backupId != null ? res.backupId : backupId);
                        ph.put("time", String.valueOf(res.elapsedTimeMs));
                        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-rollback-success", ph));
                    } else {
                        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-rollback-failed",
                                Collections.singletonMap("error", res.errorMessage != null ? res.errorMessage : "Unknown error")));
                    }
                });
            });
            return;
        }

        // --- Supported Source/Flags Parsing ---
        PackImportManager.ImportOptions opts = parseImportArgs(args, plugin.getDataFolder());

        // Options are parsed with the data folder, so files under it can mark a following token as
        // an explicit target. The started message echoes the raw source, and the summary is
        // rendered through SchedulerUtil.runSender once the import completes.
        sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-started",
                Collections.singletonMap("source", opts.rawSource)));

        plugin.getPackImportManager().importAdvancedAsync(opts).thenAccept(res -> {
            SchedulerUtil.runSender(plugin, sender, () -> sendImportSummary(sender, label, res));
        });
    }

    /**
     * Parses options out of the import command args. Supports the positional
     * syntax `/import <source> [catId] [perm] [name...]` and the flags
     * `--as auto|emoji|sticker`, `--dry-run`, `--overwrite`, `--category`,
     * `--perm`, `--source`, and `--name`.
     */
    public static PackImportManager.ImportOptions parseImportArgs(String[] args) {
        // Without a data folder, target detection relies only on the URL, extension, path
        // separator and working-directory checks.
        return parseImportArgs(args, null);
    }

    /**
     * Parses options and uses {@code dataFolder} to decide whether a first token like
     * {@code vanilla} is a source keyword followed by an explicit import target.
     */
    public static PackImportManager.ImportOptions parseImportArgs(String[] args, @Nullable File dataFolder) {
        // Tokens are scanned once starting at index 1, because args[0] is the subcommand word.
        // Value flags consume the next token only when one exists, so a trailing '--as' is
        // ignored. Every other plain token is positional unless a '--name' is open.
        PackImportManager.ImportOptions opts = new PackImportManager.ImportOptions();
        List<String> positional = new ArrayList<>();

        StringBuilder nameFlagBuilder = null;
        for (int i = 1; i < args.length; i++) {
            String tok = args[i];
            if (tok.startsWith("--")) {
                // Any flag closes an open --name, so '--name Cute Mobs --dry-run' ends the display
                // name at 'Cute Mobs'.
                nameFlagBuilder = null;
                String flag = tok.toLowerCase(Locale.ROOT);
                switch (flag) {
                    case "--dry-run":
                    case "--dryrun":
                    case "--preview":
                        opts.dryRun = true;
                        break;
                    case "--overwrite":
                    case "--force":
                        opts.overwrite = true;
                        break;
                    case "--as":
                    case "--type":
                        if (i + 1 < args.length) {
                            opts.targetMode = PackImportManager.ImportTargetMode.fromString(args[++i]);
                        }
                        break;
                    case "--source":
                    case "--from":
                        if (i + 1 < args.length) {
                            opts.sourceType = PackImportManager.ImportSourceType.fromString(args[++i]);
                        }
                        break;
                    case "--category":
                    case "--cat":
                        if (i + 1 < args.length) {
                            opts.categoryId = args[++i].toLowerCase(Locale.ROOT);
                        }
                        break;
                    case "--perm":
                    case "--permission":
                        if (i + 1 < args.length) {
                            opts.permission = args[++i];
                        }
                        break;
                    case "--name":
                        nameFlagBuilder = new StringBuilder();
                        break;
                    default:
                        // Inline `--flag=value` forms (e.g., `--as=emoji` or `--category=mobs`)
                        if (flag.startsWith("--as=")) {
                            // The value is cut from the original token by the prefix length: 5 for
                            // '--as=', 9 for '--source=', 11 for '--category=' and 7 for
                            // '--perm='. Its case is kept, while the prefix test uses the
                            // lowercased copy. Other '--x=y' forms match none of these and are
                            // dropped.
                            opts.targetMode = PackImportManager.ImportTargetMode.fromString(tok.substring(5));
                        } else if (flag.startsWith("--source=")) {
                            opts.sourceType = PackImportManager.ImportSourceType.fromString(tok.substring(9));
                        } else if (flag.startsWith("--category=")) {
                            opts.categoryId = tok.substring(11).toLowerCase(Locale.ROOT);
                        } else if (flag.startsWith("--perm=")) {
                            opts.permission = tok.substring(7);
                        }
                        break;
                }
            } else {
                // While --name is open, each plain token joins the display name with single
                // spaces, and the field is rewritten after every word.
                if (nameFlagBuilder != null) {
                    if (nameFlagBuilder.length() > 0) nameFlagBuilder.append(" ");
                    nameFlagBuilder.append(tok);
                    opts.categoryDisplayName = nameFlagBuilder.toString();
                } else {
                    positional.add(tok);
                }
            }
        }

        // A leading source keyword is taken as a type, not as the source, only when the second
        // positional looks like an explicit target. 'import resourcepack pack.zip mobs' gives
        // sourceIndex 1, rawSource 'pack.zip' and category 'mobs'. 'import vanilla mobs' keeps
        // sourceIndex 0 unless a file named mobs is found, giving rawSource 'vanilla' and category
        // 'mobs'.
        int sourceIndex = 0;
        if (positional.size() >= 2
                && isSourceTypeKeyword(positional.get(0))
                && isExplicitImportSourceTarget(positional.get(1), dataFolder)) {
            // An explicit --source wins: the keyword fills sourceType only while that field is
            // still AUTO.
            if (opts.sourceType == PackImportManager.ImportSourceType.AUTO) {
                opts.sourceType = PackImportManager.ImportSourceType.fromString(positional.get(0));
            }
            sourceIndex = 1;
        }

        // Positional args after an optional source keyword: source (folder/url/zip path), categoryId, permission, display name
        if (positional.size() > sourceIndex) {
            // With no positional at all, the raw source is 'auto'.
            opts.rawSource = positional.get(sourceIndex);
        } else {
            opts.rawSource = "auto";
        }
        int categoryIndex = sourceIndex + 1;
        int permIndex = sourceIndex + 2;
        int nameIndex = sourceIndex + 3;
        // The positionals after the source fill category, permission and display name in that
        // order, but only where the matching flag left the field null, so flags take precedence.
        // The category is lowercased, and the name joins every remaining positional with spaces.
        if (opts.categoryId == null && positional.size() > categoryIndex) {
            opts.categoryId = positional.get(categoryIndex).toLowerCase(Locale.ROOT);
        }
        if (opts.permission == null && positional.size() > permIndex) {
            opts.permission = positional.get(permIndex);
        }
        if (opts.categoryDisplayName == null && positional.size() > nameIndex) {
            opts.categoryDisplayName = String.join(" ", positional.subList(nameIndex, positional.size()));
        }

        return opts;
    }

    /**
     * Matches a fixed set of source keywords and short aliases after trimming and lowercasing;
     * null is never a keyword. completeImportArgs uses the same test, so both stay aligned.
     */
    private static boolean isSourceTypeKeyword(@Nullable String token) {
        if (token == null) return false;
        switch (token.trim().toLowerCase(Locale.ROOT)) {
            case "itemsadder":
            case "ia":
            case "items_adder":
            case "oraxen":
            case "orx":
            case "nexo":
            case "nx":
            case "resourcepack":
            case "rp":
            case "resource_pack":
            case "vanilla":
                return true;
            default:
                return false;
        }
    }

    /**
     * Avoids treating ordinary item ids like {@code vanilla} as source keywords unless
     * the next token is clearly a local archive/folder/URL target.
     */
    private static boolean isExplicitImportSourceTarget(@Nullable String token, @Nullable File dataFolder) {
        // Checks run cheapest first. A blank token is rejected. An http or https URL, a .zip,
        // .mcpack or .jar name, or any path separator is accepted without touching the disk. After
        // that the name is tried as a file relative to the working directory, under the data
        // folder's imports directory, and under the server root, which is the data folder's
        // grandparent.
        if (token == null || token.trim().isEmpty()) return false;
        String trimmed = token.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) return true;
        if (lower.endsWith(".zip") || lower.endsWith(".mcpack") || lower.endsWith(".jar")) return true;
        if (trimmed.contains("/") || trimmed.contains("\\")) return true;
        if (new File(trimmed).exists()) return true;
        if (dataFolder != null) {
            File importsDir = new File(dataFolder, "imports");
            if (new File(importsDir, trimmed).exists()) return true;

            File pluginsDir = dataFolder.getParentFile();
            if (pluginsDir != null && pluginsDir.getParentFile() != null
                    && new File(pluginsDir.getParentFile(), trimmed).exists()) return true;
        }
        return false;
    }

    /**
     * A failed result prints only its error, with 'Unknown error' for a null message. Dry runs
     * report the per-kind counts plus skipped and missing, with no import count or backup. Real
     * imports report the total and the backup id, shown as 'none' when absent.
     */
    private void sendImportSummary(CommandSender sender, String label, PackImportManager.ImportResult res) {
        if (!res.success) {
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-failed",
                    Collections.singletonMap("error", res.errorMessage != null ? res.errorMessage : "Unknown error")));
            return;
        }

        if (res.dryRun) {
            Map<String, String> ph = new HashMap<>();
            ph.put("source", res.detectedSourceType.getDisplayName());
            ph.put("stickers", String.valueOf(res.stickerCount));
            ph.put("emojis", String.valueOf(res.emojiCount));
            ph.put("skipped", String.valueOf(res.skippedCount));
            ph.put("missing", String.valueOf(res.missingTextureCount));
            ph.put("time", String.valueOf(res.elapsedTimeMs));
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-dryrun-success", ph));
        } else {
            Map<String, String> ph = new HashMap<>();
            ph.put("count", String.valueOf(res.importedCount));
            ph.put("stickers", String.valueOf(res.stickerCount));
            ph.put("emojis", String.valueOf(res.emojiCount));
            ph.put("source", res.detectedSourceType.getDisplayName());
            // When emojis went to a different category, the two names are joined: 'mobs' and
            // 'mobs_emoji' print 'mobs / mobs_emoji'. Otherwise only the main category is shown.
            ph.put("category", (res.emojiCategory != null && !res.emojiCategory.equals(res.category))
                    ? res.category + " / " + res.emojiCategory : res.category);
            ph.put("time", String.valueOf(res.elapsedTimeMs));
            ph.put("backup", res.backupId != null ? res.backupId : "none");
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-migration-success", ph));
        }

        // Stats details
        if (res.animatedMcmetaCount > 0) {
            sender.sendMessage(ColorUtil.parse(" <gray>• Animated (.mcmeta) primary frames extracted:</gray> <aqua>" + res.animatedMcmetaCount + "</aqua>"));
        }
        // The duplicate hint appears only after a real import, since the dry-run message already
        // carries the skipped count.
        if (res.skippedCount > 0 && !res.dryRun) {
            sender.sendMessage(ColorUtil.parse(" <gray>• Skipped existing duplicates:</gray> <yellow>" + res.skippedCount + "</yellow> <gray>(use --overwrite to replace)</gray>"));
        }
        if (res.missingTextureCount > 0) {
            sender.sendMessage(ColorUtil.parse(" <gray>• Missing textures:</gray> <red>" + res.missingTextureCount + "</red>"));
        }

        // Display detailed previews for dry-run (up to 8 items)
        if (res.dryRun && !res.previews.isEmpty()) {
            // At most eight previews are printed; twelve previews print eight lines and then
            // '...and 4 more items.'
            int maxShow = Math.min(8, res.previews.size());
            for (int i = 0; i < maxShow; i++) {
                PackImportManager.ImportedItemPreview p = res.previews.get(i);
                sender.sendMessage(ColorUtil.parse("   <gray>•</gray> <white>" + p.id + "</white> <dark_gray>(" + p.code + ")</dark_gray> "
                        + "<aqua>[" + p.targetType + "]</aqua> "
                        + "<yellow>" + p.status + "</yellow> "
                        + "<gray>from " + p.sourceFormat + (p.animatedMcmeta ? " .mcmeta" : "") + "</gray>"));
            }
            if (res.previews.size() > maxShow) {
                sender.sendMessage(ColorUtil.parse("   <gray>...and " + (res.previews.size() - maxShow) + " more items.</gray>"));
            }
        }

        // Interactive Click-to-Rollback
        if (!res.dryRun && res.backupId != null) {
            // The undo button appears only for real imports that produced a backup. It re-runs
            // 'import rollback <id>' under the same label, so the rollback branch of
            // handleImportCommand handles the click.
            sender.sendMessage(ColorUtil.parse(" <click:run_command:'/" + label + " import rollback " + res.backupId + "'>"
                    + "<hover:show_text:'<red>Click to undo this import</red>'>"
                    + "<gold><b>[↺ Undo / Rollback (" + res.backupId + ")]</b></gold></hover></click>"));
        }
    }

    /**
     * Fixed usage text, with every command line built from the typed label.
     */
    private void sendImportUsage(CommandSender sender, String label) {
        sender.sendMessage(ColorUtil.parse("<gradient:#00D2FF:#3A7BD5><b>═════════ PACK & MIGRATION IMPORTER [BETA] ═════════</b></gradient>"));
        sender.sendMessage(ColorUtil.parse(" <gold>⚠ BETA Notice:</gold> <gray>Back up <white>plugins/VebaStickers/</white> & test with <aqua>--dry-run</aqua> first.</gray>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import detect</yellow> <gray>- Auto-detect ItemsAdder, Oraxen, Nexo & local ZIPs</gray>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import itemsadder [zip|url|cat] [--as auto|emoji|sticker] [--dry-run]</yellow>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import oraxen [zip|url|cat] [--as auto|emoji|sticker] [--dry-run]</yellow>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import nexo [zip|url|cat] [--as auto|emoji|sticker] [--dry-run]</yellow>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import resourcepack <zip|url|folder> [cat] [--as auto|emoji|sticker]</yellow>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import auto [--dry-run] [--overwrite]</yellow>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import <url|gdrive|zip|folder> [cat] [--as auto|emoji|sticker] [--dry-run]</yellow>"));
        sender.sendMessage(ColorUtil.parse(" <yellow>/" + label + " import backups</yellow> <gray>| </gray><yellow>/" + label + " import rollback [id]</yellow>"));
        sender.sendMessage(ColorUtil.parse("<gradient:#00D2FF:#3A7BD5><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
    }

    private void sendDetectedSources(CommandSender sender, String label) {
        // Plugin sources and local archives are gathered separately, and the no-sources message is
        // sent only when both lists are empty.
        List<PackImportManager.DetectedPluginSource> sources = plugin.getPackImportManager().detectAvailableSources();
        List<File> archives = plugin.getPackImportManager().detectLocalImportArchives();

        if (sources.isEmpty() && archives.isEmpty()) {
            sender.sendMessage(plugin.getLanguageManager().getMessage(sender, "admin-import-no-sources"));
            return;
        }

        sender.sendMessage(ColorUtil.parse("<gradient:#00D2FF:#3A7BD5><b>═════════ DETECTED MIGRATION SOURCES [BETA] ═════════</b></gradient>"));
        sender.sendMessage(ColorUtil.parse(" <gold>⚠ BETA Notice:</gold> <gray>Back up configs before importing; try <aqua>Dry-Run</aqua> first.</gray>"));

        for (PackImportManager.DetectedPluginSource src : sources) {
            // The enum name, lowercased, becomes the command word in each button, so a click runs
            // 'import <key>' with that single positional as the raw source, optionally adding
            // '--dry-run' or '--as emoji'.
            String key = src.type.name().toLowerCase(Locale.ROOT);
            sender.sendMessage(ColorUtil.parse(" <gold>• " + src.label + "</gold> <gray>(" + src.yamlFilesCount + " YAMLs, ~"
                    + src.estimatedEntriesCount + " glyphs, " + src.textureFilesCount + " PNGs)</gray>"));
            // Interactive Clickable Buttons
            sender.sendMessage(ColorUtil.parse("   <click:run_command:'/" + label + " import " + key + " --dry-run'><hover:show_text:'<aqua>Preview migration safely</aqua>'><aqua>[🔍 Dry-Run Preview]</aqua></hover></click>"
                    + " <click:run_command:'/" + label + " import " + key + "'><hover:show_text:'<green>Import now with backup</green>'><green>[⚡ Import Auto]</green></hover></click>"
                    + " <click:run_command:'/" + label + " import " + key + " --as emoji'><hover:show_text:'<yellow>Import all as Emojis</yellow>'><yellow>[😀 As Emojis]</yellow></hover></click>"));
        }

        for (File f : archives) {
            // Archive buttons put the bare file name into the command, and parseImportArgs takes
            // it as the raw source.
            sender.sendMessage(ColorUtil.parse(" <aqua>• Local Archive:</aqua> <white>" + f.getName() + "</white> "
                    + "<click:run_command:'/" + label + " import " + f.getName() + " --dry-run'><aqua>[Dry-Run]</aqua></click> "
                    + "<click:run_command:'/" + label + " import " + f.getName() + "'><green>[Import]</green></click>"));
        }
        sender.sendMessage(ColorUtil.parse("<gradient:#00D2FF:#3A7BD5><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
    }

    private void sendImportBackups(CommandSender sender, String label) {
        // Shows at most the first ten backups, in the order listImportBackups returns them, each
        // with a button that runs the rollback for its id.
        List<PackImportManager.ImportBackupInfo> backups = plugin.getPackImportManager().listImportBackups();
        if (backups.isEmpty()) {
            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<gray>No import backups recorded yet.</gray>"));
            return;
        }

        sender.sendMessage(ColorUtil.parse("<gradient:#FFAA00:#FF5555><b>═════════ IMPORT BACKUP SNAPSHOTS ═════════</b></gradient>"));
        int max = Math.min(10, backups.size());
        for (int i = 0; i < max; i++) {
            PackImportManager.ImportBackupInfo b = backups.get(i);
            sender.sendMessage(ColorUtil.parse(" <gold>• " + b.backupId + "</gold> <gray>(" + b.sourceType + ", "
                    + b.importedCount + " items from " + b.source + ")</gray> "
                    + "<click:run_command:'/" + label + " import rollback " + b.backupId + "'><hover:show_text:'<red>Restore this snapshot</red>'><red>[↺ Rollback]</red></hover></click>"));
        }
        sender.sendMessage(ColorUtil.parse("<gradient:#FFAA00:#FF5555><b>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</b></gradient>"));
    }

    /**
     * Collects the live archive names, category ids and backup ids from the managers on every
     * completion request, then delegates to the static overload, which reads no plugin state.
     */
    private List<String> completeImportArgs(String[] args) {
        List<String> localArchives = new ArrayList<>();
        for (File f : plugin.getPackImportManager().detectLocalImportArchives()) {
            localArchives.add(f.getName());
        }

        List<String> categoryIds = new ArrayList<>();
        for (StickerCategory c : plugin.getStickerManager().getCategories()) {
            categoryIds.add(c.getId());
        }

        List<String> backupIds = new ArrayList<>();
        for (PackImportManager.ImportBackupInfo b : plugin.getPackImportManager().listImportBackups()) {
            backupIds.add(b.backupId);
        }

        return completeImportArgs(args, plugin.getDataFolder(), localArchives, categoryIds, backupIds);
    }

    /**
     * Pure tab-completion logic. Arguments exclude the command label, so
     * `/<label> import it ` is `["import", "it", ""]`.
     */
    public static List<String> completeImportArgs(String[] args, @Nullable File dataFolder,
                                                  Collection<String> localArchives,
                                                  Collection<String> categoryIds,
                                                  Collection<String> backupIds) {
        // With fewer than two words the import word itself is still being typed, so nothing is
        // suggested here.
        if (args.length < 2) {
            return Collections.emptyList();
        }
        // Suggestions are filtered against the lowercased last word, and filterPrefix lowercases
        // the candidates too, so matching ignores case.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> allFlags = Arrays.asList("--as", "--dry-run", "--overwrite", "--category", "--perm", "--source", "--name");

        // Previous argument determines what to suggest for flag-value slots or source slots.
        if (args.length >= 3) {
            // When the word before the cursor is a value flag, only that flag's values are
            // offered; '--name' expects free text and gets none.
            String prev = args[args.length - 2].toLowerCase(Locale.ROOT);
            if ("--as".equals(prev) || "--type".equals(prev)) {
                return filterPrefix(Arrays.asList("auto", "emoji", "sticker"), last);
            }
            if ("--source".equals(prev) || "--from".equals(prev)) {
                return filterPrefix(Arrays.asList("auto", "itemsadder", "oraxen", "nexo", "resourcepack", "zip", "folder"), last);
            }
            if ("--category".equals(prev) || "--cat".equals(prev)) {
                List<String> cats = new ArrayList<>();
                cats.add("auto");
                cats.addAll(categoryIds);
                return filterPrefix(cats, last);
            }
            if ("--perm".equals(prev) || "--permission".equals(prev)) {
                return filterPrefix(Arrays.asList("none", "vebastickers.use", "sticker.use", "vebastickers.pack."), last);
            }
            if ("--name".equals(prev)) {
                // Free-form display name - no structured suggestions, just no completion.
                return Collections.emptyList();
            }
        }

        // The words between the subcommand and the cursor are replayed with parseImportArgs'
        // rules: value flags skip their value, '--name' absorbs plain words, and the remaining
        // words are counted as positionals. For 'import resourcepack --as emoji <cursor>',
        // posBefore is ['resourcepack'] and posCount is 1, because 'emoji' is skipped as the value
        // of '--as'.
        int posCount = 0;
        boolean inNameFlag = false;
        boolean hasFlagsBefore = false;
        List<String> posBefore = new ArrayList<>();
        for (int i = 1; i < args.length - 1; i++) {
            String tok = args[i];
            if (tok.startsWith("--")) {
                hasFlagsBefore = true;
                inNameFlag = false;
                String flag = tok.toLowerCase(Locale.ROOT);
                switch (flag) {
                    case "--as":
                    case "--type":
                    case "--source":
                    case "--from":
                    case "--category":
                    case "--cat":
                    case "--perm":
                    case "--permission":
                        i++;
                        break;
                    case "--name":
                        inNameFlag = true;
                        break;
                    default:
                        break;
                }
            } else {
                if (!inNameFlag) {
                    posBefore.add(tok);
                    posCount++;
                }
            }
        }
        // While a --name is open, plain words are display-name text, so nothing is suggested until
        // a dash starts a new flag.
        if (inNameFlag && !last.startsWith("-")) {
            return Collections.emptyList();
        }

        // At the first positional slot, the management keywords are offered only when no flag came
        // before. After a flag, only source keywords, archives and flags are offered, and typing a
        // dash narrows the list to flags alone.
        if (posBefore.isEmpty()) {
            if (last.startsWith("-")) {
                return filterPrefix(allFlags, last);
            }
            List<String> opts = new ArrayList<>();
            if (!hasFlagsBefore) {
                opts.addAll(Arrays.asList("detect", "auto", "itemsadder", "oraxen", "nexo", "resourcepack", "rollback", "backups"));
            } else {
                opts.addAll(Arrays.asList("auto", "itemsadder", "oraxen", "nexo", "resourcepack"));
            }
            opts.addAll(localArchives);
            if (hasFlagsBefore) {
                opts.addAll(allFlags);
            }
            return filterPrefix(opts, last);
        }

        // These management keywords take no further arguments, except rollback/undo, whose single
        // argument is 'latest' or a recorded backup id.
        String firstPos = posBefore.get(0).toLowerCase(Locale.ROOT);
        if ("detect".equals(firstPos) || "scan".equals(firstPos) || "backups".equals(firstPos)
                || "history".equals(firstPos) || "help".equals(firstPos)) {
            return Collections.emptyList();
        }
        if ("rollback".equals(firstPos) || "undo".equals(firstPos)) {
            if (posCount == 1) {
                List<String> out = new ArrayList<>();
                out.add("latest");
                out.addAll(backupIds);
                return filterPrefix(out, last);
            }
            return Collections.emptyList();
        }

        // Flags are always candidates. The second slot adds archives after a source keyword, plus
        // 'auto' and the category ids. The third slot adds categories only when the first two
        // words were a keyword and an explicit target, which matches how parseImportArgs shifts
        // positions in that case.
        List<String> candidates = new ArrayList<>(allFlags);
        if (posCount == 1 && !last.startsWith("--")) {
            if (isSourceTypeKeyword(firstPos)) {
                candidates.addAll(localArchives);
            }
            candidates.add("auto");
            candidates.addAll(categoryIds);
        } else if (posCount == 2 && !last.startsWith("--") && isSourceTypeKeyword(firstPos)
                && isExplicitImportSourceTarget(posBefore.get(1), dataFolder)) {
            candidates.add("auto");
            candidates.addAll(categoryIds);
        }
        return filterPrefix(candidates, last);
    }

    /**
     * Keeps the candidates whose lowercased form starts with the prefix, preserving their order
     * and original case. Callers pass an already lowercased prefix, and an empty prefix keeps
     * every candidate.
     */
    private static List<String> filterPrefix(List<String> candidates, String prefix) {
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(c);
            }
        }
        return out;
    }
}
