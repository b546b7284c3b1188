/*
 * Builds Bedrock Edition forms (Cumulus SimpleForm and CustomForm) for the sticker feature: a
 * resource-pack prompt, a welcome screen, a main menu, sticker lists, two kinds of sticker detail
 * screens and a search box. Each open method builds its text through txt, which uses the plugin's
 * language manager when present and the built-in default otherwise. It then adds buttons, and
 * their order sets the ids that the result handler maps back to actions. It registers a
 * validResultHandler that hands the click to SchedulerUtil.runEntity before touching any state,
 * and finally calls sendForm, which tries Floodgate and then Geyser. Screens chain through their
 * handlers (main menu → list → detail → back to list), and all player state lives in the plugin's
 * managers.
 */
package com.calverel.sticker.hook;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

/**
 * A Bedrock edition form service that provides native dialogs.
 * Sends forms through Floodgate, falling back to Geyser.
 */
public class GeyserFormService {

    /**
     * Sole state of the service. Every manager is fetched through it on each call rather than
     * cached, so the null check on the language manager is evaluated again for every string and
     * message.
     */
    private final StickerPlugin plugin;

    public GeyserFormService(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the localized Bedrock string for path when a language manager exists, otherwise def
     * unchanged. The default therefore has to be a complete, already color-coded string.
     */
    private String txt(Player player, String path, String def) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getBedrockText(player, path, def);
        }
        return def;
    }

    /**
     * Placeholder variant. Without a language manager it replaces each literal {key} in def with
     * its value. For example, def "§7Pack: §f{category}" with category=cats gives "§7Pack:
     * §fcats". Null placeholders return def untouched, and a key with no {key} token in def has no
     * effect.
     */
    private String txt(Player player, String path, String def, Map<String, String> placeholders) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getBedrockText(player, path, def, placeholders);
        }
        String res = def;
        // Replacements run one after another on the growing result, so a value that itself
        // contains another {key} token can be replaced by a later entry, depending on the map's
        // iteration order.
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                res = res.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        return res;
    }

    /**
     * Opens the sticker pack download/usage preferences prompt.
     */
    public boolean openPackPromptForm(Player player) {
        // Building and sending both happen inside this try. Any throwable is logged with its
        // message and turned into false. True only means the form was built and handed to
        // sendForm, which logs its own failures instead of throwing.
        try {
            UUID uuid = player.getUniqueId();
            // Read once when the form is built. It picks both the status line in the content and
            // the label of the third button, so the form shows the stored value as of this moment.
            boolean remember = plugin.getPlayerDataManager().isPackPromptRemembered(uuid);
            String statusRemember = remember
                    ? txt(player, "bedrock.pack-prompt.status-remembered",
                            "§a✔ Preference: Remembered (won't ask again)")
                    : txt(player, "bedrock.pack-prompt.status-ask-everytime",
                            "§e⚠ Preference: Ask on each login");

            // The {status} token in the content template receives the remembered or ask-every-time
            // line chosen above.
            Map<String, String> placeholders = java.util.Collections.singletonMap("status", statusRemember);
            String content = txt(player, "bedrock.pack-prompt.content",
                    "§7Mobile & Bedrock Edition detected!\n\n§fWould you like to enable the custom HD Sticker & Emoji resource pack for crystal-clear chat stickers?\n\n{status}",
                    placeholders);

            // Button order fixes the ids the handler tests: 0 download, 1 skip, 2 toggle remember,
            // 3 close. Id 3 matches no branch, so closing does nothing.
            SimpleForm.Builder form = SimpleForm.builder()
                    .title(txt(player, "bedrock.pack-prompt.title", "§6✦ Veba Stickers - Pack ✦"))
                    .content(content);

            form.button(txt(player, "bedrock.pack-prompt.btn-download",
                    "§a✦ Download / Enable Pack (Recommended)\n§8Activate HD chat stickers & emojis"),
                    FormImage.Type.PATH, "textures/items/emerald");
            form.button(txt(player, "bedrock.pack-prompt.btn-skip",
                    "§c✖ Skip Pack (Text Mode)\n§8Keep text mode :code:, save bandwidth"),
                    FormImage.Type.PATH, "textures/items/redstone");

            String remBtn = remember
                    ? txt(player, "bedrock.pack-prompt.btn-remember-active",
                            "§e⚙ Remember: [ACTIVE]\n§8Tap to ask on each join")
                    : txt(player, "bedrock.pack-prompt.btn-remember-inactive",
                            "§7⚙ Remember: [INACTIVE]\n§8Tap to save choice permanently");
            form.button(remBtn, FormImage.Type.PATH, "textures/items/repeater");

            form.button(txt(player, "bedrock.pack-prompt.btn-close", "§8✖ Close / Later"), FormImage.Type.PATH,
                    "textures/ui/cancel");

            // The clicked id is read inside the response callback, and the work is passed to
            // SchedulerUtil.runEntity tied to this player. The online check inside skips the
            // action if the player left before the task ran.
            form.validResultHandler(response -> {
                int clickedIndex = response.clickedButtonId();
                SchedulerUtil.runEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if (clickedIndex == 0) { // Download/enable
                        // Accepting stores decision "FULL_GUI", marks the prompt as shown and
                        // tells the resource pack manager the pack is loaded for this uuid. It
                        // then confirms in chat and chains to the welcome form.
                        plugin.getPlayerDataManager().setPackDecision(uuid, "FULL_GUI");
                        plugin.getPlayerDataManager().setHasPromptedPack(uuid, true);
                        plugin.getResourcePackManager().markLoaded(uuid);
                        player.sendMessage(plugin.getLanguageManager() != null
                                ? plugin.getLanguageManager().getMessage(player, "pack-bedrock-synced")
                                : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                        + "<green>Bedrock sticker pack enabled!</green>"));
                        openWelcomePrompt(player);
                    } else if (clickedIndex == 1) { // Skip
                        // Declining stores "DECLINED" and marks the prompt as shown. It does not
                        // touch the resource pack manager and opens no follow-up form, only a chat
                        // notice.
                        plugin.getPlayerDataManager().setPackDecision(uuid, "DECLINED");
                        plugin.getPlayerDataManager().setHasPromptedPack(uuid, true);
                        player.sendMessage(plugin.getLanguageManager() != null
                                ? plugin.getLanguageManager().getMessage(player, "pack-bedrock-declined")
                                : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                        + "<yellow>Texture pack skipped. Stickers will display as :code: text. Use <gold>/sticker pack</gold> anytime to enable.</yellow>"));
                    } else if (clickedIndex == 2) { // Toggle Remember
                        // The flag is read again at click time instead of using the remember value
                        // captured at build time, so the toggle always inverts what is stored now.
                        // The form is then reopened so its status and button label show the new
                        // value.
                        boolean current = plugin.getPlayerDataManager().isPackPromptRemembered(uuid);
                        plugin.getPlayerDataManager().setPackPromptRemembered(uuid, !current);
                        openPackPromptForm(player);
                    }
                });
            });

            sendForm(player, form.build());
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Error opening pack prompt form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens a touch-friendly welcome screen.
     */
    public boolean openWelcomePrompt(Player player) {
        // Two buttons only. In the handler, id 0 opens the main menu and every other id sends the
        // chat hint about the command.
        try {
            SimpleForm.Builder form = SimpleForm.builder()
                    .title(txt(player, "bedrock.welcome.title", "§6✦ Veba Stickers ✦"))
                    .content(txt(player, "bedrock.welcome.content",
                            "§7Mobile & Bedrock sticker pack loaded successfully!\n\n§7You can view HD stickers, emojis, and animations in chat.\n§eWould you like to open the sticker collection now?"));

            form.button(txt(player, "bedrock.welcome.open", "§a✦ Open Sticker Menu\n§8Explore stickers now"),
                    FormImage.Type.PATH, "textures/items/book_writable");
            form.button(txt(player, "bedrock.welcome.close", "§c✖ Close / Continue Playing\n§8Type /sticker anytime"),
                    FormImage.Type.PATH, "textures/ui/cancel");

            form.validResultHandler(response -> {
                int clickedIndex = response.clickedButtonId();
                SchedulerUtil.runEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if (clickedIndex == 0) {
                        openMainMenu(player);
                    } else {
                        // Supplies "sticker" as the {label} placeholder of the localized help
                        // message, so the hint names the base command.
                        Map<String, String> p = java.util.Collections.singletonMap("label", "sticker");
                        player.sendMessage(plugin.getLanguageManager() != null
                                ? plugin.getLanguageManager().getMessage(player, "help-cmd-main", p)
                                : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                        + "<gray>You can open the sticker menu anytime with <yellow>/sticker</yellow>.</gray>"));
                    }
                });
            });

            sendForm(player, form.build());
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Error opening welcome form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Main Sticker Categories menu form.
     */
    public boolean openMainMenu(Player player) {
        try {
            // Buttons 0 to 4 are fixed entries, and category buttons follow from id 5 in the order
            // of the copied category list. The handler's else branch depends on exactly five fixed
            // buttons coming first.
            SimpleForm.Builder form = SimpleForm.builder()
                    .title(txt(player, "bedrock.main.title", "§6✦ Veba Stickers ✦"))
                    .content(txt(player, "bedrock.main.content", "§7Mobile touch sticker menu.\n§ePlease select an action:"));

            // Index 0: All stickers
            form.button(
                    txt(player, "bedrock.main.all-stickers",
                            "§6✦ All Stickers\n§8Complete collection"),
                    FormImage.Type.PATH, "textures/items/book_writable");

            // Index 1: Favorites
            Set<String> favs = plugin.getPlayerDataManager().getFavorites(player.getUniqueId());
            // The default text already has favs.size() joined into it, so without a language
            // manager there is no {count} token left to replace. The map only matters for
            // translated templates that use {count}.
            Map<String, String> favPlaceholders = java.util.Collections.singletonMap("count", String.valueOf(favs.size()));
            form.button(
                    txt(player, "bedrock.main.favorites",
                            "§e★ Favorites\n§8[" + favs.size() + " Stickers]", favPlaceholders),
                    FormImage.Type.PATH, "textures/items/nether_star");

            // Index 2: Recents
            form.button(
                    txt(player, "bedrock.main.recents",
                            "§b⏱ Recently Used\n§8Quick access"),
                    FormImage.Type.PATH, "textures/items/clock_item");

            // Index 3: Search Stickers
            form.button(
                    txt(player, "bedrock.main.search",
                            "§d🔍 Search Stickers\n§8By name or code"),
                    FormImage.Type.PATH, "textures/ui/magnifyingGlass");

            // Index 4: Toggle sounds
            boolean soundOn = plugin.isSoundEnabled(player.getUniqueId());
            form.button(
                    soundOn
                            ? txt(player, "bedrock.main.sound-on",
                                    "§a[ON] Sticker Sounds\n§8Tap to mute")
                            : txt(player, "bedrock.main.sound-off",
                                    "§c[OFF] Sticker Sounds\n§8Tap to enable"),
                    FormImage.Type.PATH, "textures/ui/sound_glyph_color_2x");

            // Categories
            List<StickerCategory> categories = new ArrayList<>(plugin.getStickerManager().getCategories());
            // categories is a fresh copy, and the handler captures this same copy. A click is
            // therefore mapped against the list that produced the buttons, even if the sticker
            // manager's collection changes before the player answers.
            for (StickerCategory category : categories) {
                // Counts the stickers in this category that the permission manager lets the player
                // use. For example, 3 usable out of 10 gives the default badge "[3/10 Unlocked]".
                int unlocked = 0;
                List<Sticker> stickers = plugin.getStickerManager().getStickersByCategory(category.getId());
                for (Sticker s : stickers) {
                    if (plugin.getPermissionManager().canUseSticker(player, s)) {
                        unlocked++;
                    }
                }

                // Picks the color from substrings of the category id, not from the display name.
                // The name is reduced to plain text on the next step so its own formatting does
                // not clash with this color.
                String catColor = getCategoryBedrockColor(category.getId());
                // Plain category name; the Bedrock color comes from the category id
                String plainCatName = ColorUtil.toPlainText(ColorUtil.parse(category.getName())).trim();

                // Placeholders for a translated badge template. The default string is already
                // built from the same two numbers.
                java.util.Map<String, String> catP = new java.util.HashMap<>();
                catP.put("unlocked", String.valueOf(unlocked));
                catP.put("total", String.valueOf(stickers.size()));
                String badge = txt(player, "bedrock.main.unlocked-format",
                        "[" + unlocked + "/" + stickers.size() + " Unlocked]", catP);

                // First line is the category color plus its plain name; the second line is the
                // badge in dark gray.
                String buttonText = catColor + plainCatName + "\n" + "§8" + badge;
                String catIconPath = getCategoryIconPath(category);
                form.button(buttonText, FormImage.Type.PATH, catIconPath);
            }

            form.validResultHandler(response -> {
                int clickedIndex = response.clickedButtonId();
                SchedulerUtil.runEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if (clickedIndex == 0) {
                        // all stickers
                        String allTitle = txt(player, "gui.tab-all", "All Stickers");
                        // The title is cleaned here and cleaned again inside openStickersList. The
                        // full sticker collection is copied into a new list before it is passed
                        // on.
                        openStickersList(player, ColorUtil.cleanBedrockText(allTitle), new ArrayList<>(plugin.getStickerManager().getAllStickers()));
                    } else if (clickedIndex == 1) {
                        // Favorites
                        openFavorites(player);
                    } else if (clickedIndex == 2) {
                        // Recents
                        openRecents(player);
                    } else if (clickedIndex == 3) {
                        // Search stickers
                        openSearchPrompt(player);
                    } else if (clickedIndex == 4) {
                        // Toggle sound
                        plugin.toggleSound(player.getUniqueId());
                        // The menu is rebuilt after the toggle so the sound button shows the new
                        // state.
                        openMainMenu(player);
                    } else {
                        // Category selection (index 5 onwards)
                        int catIndex = clickedIndex - 5;
                        // Maps ids from 5 upward onto the captured list and ignores anything
                        // outside it. With three categories, ids 5, 6 and 7 become indexes 0, 1
                        // and 2, and id 8 does nothing.
                        if (catIndex >= 0 && catIndex < categories.size()) {
                            StickerCategory selectedCat = categories.get(catIndex);
                            List<Sticker> catStickers = plugin.getStickerManager().getStickersByCategory(selectedCat.getId());
                            // The category's stickers are fetched again at click time, so the list
                            // reflects the manager's current contents. The raw category name is
                            // passed as the title, and openStickersList cleans it.
                            openStickersList(player, selectedCat.getName(), catStickers);
                        }
                    }
                });
            });

            sendForm(player, form.build());
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Error opening main form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Lists a set of stickers in a scrollable touch-friendly native list.
     * Clicking a sticker opens its details modal.
     */
    public boolean openStickersList(Player player, String title, List<Sticker> stickers) {
        try {
            // The caller's title is cleaned for Bedrock and shown in gold. The content set here is
            // replaced below when the list is empty.
            SimpleForm.Builder form = SimpleForm.builder()
                    .title("§6" + ColorUtil.cleanBedrockText(title))
                    .content(txt(player, "bedrock.list.content", "§7Tap any sticker to view details or send to chat:"));

            // When the list is empty, the form holds only the back button, at id 0. That id is not
            // below size 0, so the handler sends it to the main menu.
            if (stickers.isEmpty()) {
                form.content(txt(player, "bedrock.list.empty", "§cNo stickers found in this section."));
            }

            // The favorites set is read once for the whole form and only decides whether a star
            // badge appears on each button.
            Set<String> favs = plugin.getPlayerDataManager().getFavorites(player.getUniqueId());

            for (Sticker sticker : stickers) {
                boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
                boolean isFav = favs.contains(sticker.getId());
                String favBadge = isFav ? " §e★" : "";
                // Stickers the player cannot use are still listed, marked "(Locked)" in red, and
                // stay clickable into the detail screen. Usable ones show their code in green,
                // plus a star when they are favorited.
                String status = hasPerm ? "§a" + sticker.getCode() + favBadge : "§c" + sticker.getCode() + " (Locked)";
                String buttonText = "§f" + ColorUtil.cleanBedrockText(sticker.getName()) + "\n" + status;
                
                // Use local pack path textures/items/<id> directly
                String localPath = "textures/items/" + sticker.getId();
                // A PATH image refers to a texture path inside the client's loaded resources, here
                // textures/items/ followed by the sticker id.
                form.button(buttonText, FormImage.Type.PATH, localPath);
            }

            form.button(
                    txt(player, "bedrock.list.back",
                            "§c<< Back to Main Menu\n§8Return"),
                    FormImage.Type.PATH, "textures/ui/arrow_left");

            form.validResultHandler(response -> {
                int clickedIndex = response.clickedButtonId();
                SchedulerUtil.runEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    // Sticker buttons take ids 0 to size-1, and the back button takes id size, so
                    // any id from size upward returns to the main menu. With four stickers, id 4
                    // is Back.
                    if (clickedIndex < stickers.size()) {
                        Sticker selected = stickers.get(clickedIndex);
                        // The same title and list are passed along so the detail screen's Back
                        // button can rebuild this exact list.
                        openStickerDetailModal(player, selected, title, stickers);
                    } else {
                        openMainMenu(player);
                    }
                });
            });

            sendForm(player, form.build());
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Error opening list form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens a details modal for a specific sticker, allowing
     * Send to Chat / Fav Toggle / Back to List.
     */
    public boolean openStickerDetailModal(Player player, Sticker sticker, String returnTitle, List<Sticker> returnList) {
        try {
            // Both values are captured only for the text shown. The Send handler checks the
            // permission again at click time, and the favorite toggle reads the stored state
            // through toggleFavorite.
            boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
            boolean isFav = plugin.getPlayerDataManager().isFavorite(player.getUniqueId(), sticker.getId());

            String cleanName = ColorUtil.cleanBedrockText(sticker.getName());
            // One placeholder map serves every templated line and the send button below. It holds
            // the cleaned name, code, category and the localized status and favorite lines.
            java.util.Map<String, String> p = new java.util.HashMap<>();
            p.put("name", cleanName);
            p.put("code", sticker.getCode());
            p.put("category", sticker.getCategory());
            p.put("status", hasPerm
                    ? txt(player, "bedrock.detail.unlocked", "§aUnlocked")
                    : txt(player, "bedrock.detail.locked", "§cLocked (Requires VIP)"));
            p.put("fav", isFav
                    ? txt(player, "bedrock.detail.in-fav", "§e★ In Favorites")
                    : txt(player, "bedrock.detail.not-fav", "§7Not Favorited"));

            // Builds the body line by line, each ending in a newline. The header template is used
            // twice, as a top rule and a bottom rule around the fields.
            StringBuilder content = new StringBuilder();
            content.append(txt(player, "bedrock.detail.header", "§8---------------------------------")).append("\n");
            content.append(txt(player, "bedrock.detail.sticker", "  §7Sticker: §f{name}", p)).append("\n");
            content.append(txt(player, "bedrock.detail.code", "  §7Chat Code: §e{code}", p)).append("\n");
            content.append(txt(player, "bedrock.detail.pack", "  §7Pack: §f{category}", p)).append("\n");
            content.append(txt(player, "bedrock.detail.status", "  §7Status: {status}", p)).append("\n");
            content.append(txt(player, "bedrock.detail.favorite", "  §7Favorite: {fav}", p)).append("\n");
            content.append(txt(player, "bedrock.detail.header", "§8---------------------------------")).append("\n");

            // Prefers localized hover text from the language manager and falls back to the
            // sticker's own hover lines. A null or empty result leaves out the Info section
            // completely.
            List<String> hoverLines = plugin.getLanguageManager() != null
                    ? plugin.getLanguageManager().getLocalizedHoverText(player, sticker)
                    : sticker.getHoverText();
            
            if (hoverLines != null && !hoverLines.isEmpty()) {
                content.append("\n§7Info:\n");
                // Each hover line is converted to Bedrock legacy formatting and shown as an
                // indented gray bullet.
                for (String line : hoverLines) {
                    content.append("  §8• §7").append(ColorUtil.toBedrockLegacy(line)).append("\n");
                }
            }

            // The closing prompt is added after a blank line, so it sits apart from the fields and
            // any info lines.
            content.append("\n").append(txt(player, "bedrock.detail.prompt", "§ePlease select an action:"));

            SimpleForm.Builder form = SimpleForm.builder()
                    .title("§6" + cleanName)
                    .content(content.toString());

            // Button 0: Send to Chat
            String localPath = "textures/items/" + sticker.getId();
            // The button image uses the same per-id texture path as the list. The {code}
            // placeholder puts the chat code on the button's second line.
            form.button(
                    txt(player, "bedrock.detail.send",
                            "§a▶ Send to Chat\n§8{code}", p),
                    FormImage.Type.PATH, localPath);

            // Button 1: Toggle Favorite
            form.button(
                    isFav ? txt(player, "bedrock.detail.fav-remove",
                            "§c✖ Remove Favorite\n§8Remove from list")
                          : txt(player, "bedrock.detail.fav-add",
                            "§e★ Add to Favorites\n§8Save for quick access"),
                    FormImage.Type.PATH, "textures/items/nether_star");

            // Button 2: Back to List
            form.button(
                    txt(player, "bedrock.detail.back",
                            "§c<< Back to List\n§8Return"),
                    FormImage.Type.PATH, "textures/ui/arrow_left");

            // Ids: 0 sends to chat, 1 toggles the favorite and reopens this screen, and any other
            // id rebuilds the list it came from using returnTitle and returnList.
            form.validResultHandler(response -> {
                int btn = response.clickedButtonId();
                SchedulerUtil.runEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    if (btn == 0) {
                        // Send to Chat
                        if (plugin.getPermissionManager().canUseSticker(player, sticker)) {
                            player.chat(sticker.getCode());
                        } else {
                            player.sendMessage(plugin.getConfigManager().getMessage(player, "no-permission"));
                        }
                    } else if (btn == 1) {
                        // Toggle favorite
                        boolean added = plugin.getPlayerDataManager().toggleFavorite(player.getUniqueId(), sticker.getId());
                        // The message placeholder uses the raw sticker name, not the cleaned one
                        // shown on the form.
                        java.util.Map<String, String> favMsgP = java.util.Collections.singletonMap("name", sticker.getName());
                        if (added) {
                            player.sendMessage(plugin.getLanguageManager() != null
                                    ? plugin.getLanguageManager().getMessage(player, "fav-added", favMsgP)
                                    : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                            + "<green>Added to favorites: " + sticker.getName() + "</green>"));
                        } else {
                            player.sendMessage(plugin.getLanguageManager() != null
                                    ? plugin.getLanguageManager().getMessage(player, "fav-removed", favMsgP)
                                    : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                            + "<yellow>Removed from favorites: " + sticker.getName() + "</yellow>"));
                        }
                        // Reload modal with updated status
                        openStickerDetailModal(player, sticker, returnTitle, returnList);
                    } else {
                        // Back to List
                        openStickersList(player, returnTitle, returnList);
                    }
                });
            });

            sendForm(player, form.build());
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Sticker detail modal error: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens favorites in Bedrock forms.
     */
    public void openFavorites(Player player) {
        // Each favorite id is resolved through the sticker manager, and ids with no sticker are
        // dropped. List order follows the favorites set's iteration order.
        Set<String> favIds = plugin.getPlayerDataManager().getFavorites(player.getUniqueId());
        List<Sticker> favStickers = new ArrayList<>();
        for (String id : favIds) {
            Sticker s = plugin.getStickerManager().getStickerById(id);
            if (s != null) favStickers.add(s);
        }
        String favTitle = txt(player, "gui.tab-favorites", "Favorites");
        openStickersList(player, ColorUtil.cleanBedrockText(favTitle), favStickers);
    }

    /**
     * Opens recently used stickers in Bedrock forms.
     */
    public void openRecents(Player player) {
        // The same resolution as favorites, but the list keeps the order returned by getRecents,
        // and ids with no sticker are skipped.
        List<String> recIds = plugin.getPlayerDataManager().getRecents(player.getUniqueId());
        List<Sticker> recStickers = new ArrayList<>();
        for (String id : recIds) {
            Sticker s = plugin.getStickerManager().getStickerById(id);
            if (s != null) recStickers.add(s);
        }
        String recTitle = txt(player, "gui.tab-recents", "Recently Used");
        openStickersList(player, ColorUtil.cleanBedrockText(recTitle), recStickers);
    }

    /**
     * Opens an interactive search box.
     */
    public void openSearchPrompt(Player player) {
        try {
            // The custom form has a single text input, component 0, with a label and a grey
            // placeholder hint. There is no return value, and failures are only logged.
            CustomForm.Builder form = CustomForm.builder()
                    .title(txt(player, "bedrock.search.title", "§6✦ Sticker Search ✦"))
                    .input(txt(player, "bedrock.search.label",
                            "§7Enter sticker name or code to search:"),
                            txt(player, "bedrock.search.placeholder", "e.g. pepe, cat, dog"));

            form.validResultHandler(response -> {
                // Reads the text of the first and only component.
                String query = response.asInput(0);
                SchedulerUtil.runEntity(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    // A null or blank query reopens the main menu. Otherwise the trimmed query is
                    // searched, and the title shows the untrimmed query with the result count,
                    // e.g. "Search: cat (2)".
                    if (query != null && !query.trim().isEmpty()) {
                        List<Sticker> results = plugin.getStickerManager().searchStickers(query.trim());
                        openStickersList(player, "Search: " + query + " (" + results.size() + ")", results);
                    } else {
                        openMainMenu(player);
                    }
                });
            });

            sendForm(player, form.build());
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Search modal error: " + t.getMessage());
        }
    }

    /**
     * Lowercases the id and returns the first matching color in check order, with §f as the
     * default. For example, id "VIP_Kedi" becomes "vip_kedi", which matches "kedi" before "vip" is
     * checked, so it gets §6.
     */
    private String getCategoryBedrockColor(String catId) {
        String id = catId.toLowerCase();
        if (id.contains("enik")) return "§d";
        if (id.contains("kedi")) return "§6";
        if (id.contains("kopek") || id.contains("köpek")) return "§b";
        if (id.contains("ozel") || id.contains("özel") || id.contains("vip")) return "§e";
        return "§f";
    }

    /**
     * Same first-match-wins substring scheme for the category icon, checked in the order shown.
     * For example, "meme_server" gets the paper icon, because "meme" is tested before "server".
     * Ids matching nothing get book_normal.
     */
    private String getCategoryIconPath(StickerCategory category) {
        String id = category.getId().toLowerCase();
        if (id.contains("enik")) {
            return "textures/items/apple_golden";
        } else if (id.contains("kedi")) {
            return "textures/items/fish_raw";
        } else if (id.contains("kopek") || id.contains("köpek")) {
            return "textures/items/bone";
        } else if (id.contains("ozel") || id.contains("vip")) {
            return "textures/items/nether_star";
        } else if (id.contains("meme")) {
            return "textures/items/paper";
        } else if (id.contains("server") || id.contains("sunucu")) {
            return "textures/items/emerald";
        }
        return "textures/items/book_normal";
    }

    /**
     * Opens a native Modal (Bedrock Edition) showing detailed info about the sticker.
     */
    public boolean openStickerDetails(Player player, Sticker sticker) {
        // Returns false at once for a null player, a null sticker or an offline player. Unlike the
        // other open methods, nothing below is wrapped in try/catch, so exceptions reach the
        // caller.
        if (player == null || sticker == null || !player.isOnline()) return false;

        boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
        boolean isFav = plugin.getPlayerDataManager().isFavorite(player.getUniqueId(), sticker.getId());
        // The usage count is looked up by sticker id alone, with no player passed in.
        int usage = plugin.getPlayerDataManager().getUsageCount(sticker.getId());

        String cleanName = ColorUtil.cleanBedrockText(sticker.getName());

        java.util.Map<String, String> p = new java.util.HashMap<>();
        p.put("name", cleanName);
        p.put("code", sticker.getCode());
        p.put("category", sticker.getCategory());
        p.put("usages", String.valueOf(usage));
        p.put("status", hasPerm
                ? txt(player, "bedrock.detail.unlocked", "§aUnlocked")
                : txt(player, "bedrock.detail.locked", "§cLocked (Requires VIP)"));
        p.put("fav", isFav
                ? txt(player, "bedrock.detail.in-fav", "§e★ In Favorites")
                : txt(player, "bedrock.detail.not-fav", "§7Not Favorited"));

        // Body fields: code, pack, usages and status, plus an extra favorite line only when the
        // sticker is favorited.
        StringBuilder info = new StringBuilder();
        info.append(txt(player, "bedrock.detail.code", "§eCode: §b{code}", p)).append("\n");
        info.append(txt(player, "bedrock.detail.pack", "§7Pack: §f{category}", p)).append("\n");
        info.append(txt(player, "bedrock.detail.usages", "§7Usages: §a{usages}", p)).append("\n");
        info.append(txt(player, "bedrock.detail.status", "§7Status: {status}", p)).append("\n");
        if (isFav) {
            info.append(txt(player, "bedrock.detail.in-fav", "§6⭐ Saved in Favorites")).append("\n");
        }

        SimpleForm.Builder form = SimpleForm.builder()
                .title(txt(player, "bedrock.detail.modal-title", "§6✦ {name} ✦", p))
                .content(info.toString());

        // Button 0 is Send when usable and a locked notice otherwise. The button count stays three
        // in both cases, so ids 1 and 2 keep the same meaning.
        if (hasPerm) {
            form.button(
                    txt(player, "bedrock.detail.send-touch",
                            "§a✦ Send to Chat\n§8Tap to quickly send"),
                    FormImage.Type.PATH, "textures/items/" + sticker.getId());
        } else {
            form.button(
                    txt(player, "bedrock.detail.locked-touch",
                            "§c🔒 Locked (Permission Required)\n§8You cannot use this sticker"),
                    FormImage.Type.PATH, "textures/ui/lock_gold");
        }

        if (isFav) {
            form.button(
                    txt(player, "bedrock.detail.fav-remove",
                            "§c✖ Remove Favorite\n§8Remove from list"),
                    FormImage.Type.PATH, "textures/ui/cancel");
        } else {
            form.button(
                    txt(player, "bedrock.detail.fav-add",
                            "§e★ Add to Favorites\n§8Save for quick access"),
                    FormImage.Type.PATH, "textures/items/gold_ingot");
        }

        form.button(
                txt(player, "bedrock.detail.close",
                        "§7◀ Back / Close\n§8Close menu"),
                FormImage.Type.PATH, "textures/ui/cancel");

        form.validResultHandler(response -> {
            int clicked = response.clickedButtonId();
            SchedulerUtil.runEntity(plugin, player, () -> {
                if (!player.isOnline()) return;
                // Uses the build-time hasPerm, so id 0 on a locked sticker does nothing. Id 1
                // toggles the favorite and reports it but does not reopen the modal. Id 2 matches
                // no branch and just closes.
                if (clicked == 0 && hasPerm) {
                    player.chat(sticker.getCode());
                } else if (clicked == 1) {
                    boolean added = plugin.getPlayerDataManager().toggleFavorite(player.getUniqueId(), sticker.getId());
                    java.util.Map<String, String> favP = java.util.Collections.singletonMap("name", sticker.getName());
                    if (added) {
                        player.sendMessage(plugin.getLanguageManager() != null
                                ? plugin.getLanguageManager().getMessage(player, "fav-added", favP)
                                : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                        + "<green>Added to favorites: " + sticker.getName() + "</green>"));
                    } else {
                        player.sendMessage(plugin.getLanguageManager() != null
                                ? plugin.getLanguageManager().getMessage(player, "fav-removed", favP)
                                : com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix()
                                        + "<yellow>Removed from favorites: " + sticker.getName() + "</yellow>"));
                    }
                }
            });
        });

        sendForm(player, form.build());
        return true;
    }

    /**
     * Delivers a built form to the player's Bedrock client. The Floodgate route is tried first,
     * then the Geyser route. Failures are logged under the matching tag and never thrown.
     */
    private void sendForm(Player player, org.geysermc.cumulus.form.Form form) {
        UUID uuid = player.getUniqueId();
        try {
            // When Floodgate is available, the form goes through the FloodgatePlayer if one exists
            // for the uuid, otherwise through the API by uuid. Both paths return, so Geyser is
            // reached only if Floodgate is unavailable or this block throws.
            if (plugin.getGeyserHook().isFloodgateAvailable()) {
                FloodgatePlayer fPlayer = FloodgateApi.getInstance().getPlayer(uuid);
                if (fPlayer != null) {
                    fPlayer.sendForm(form);
                    return;
                }
                FloodgateApi.getInstance().sendForm(uuid, form);
                return;
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Floodgate] Form send error: " + t.getMessage());
        }

        try {
            // Geyser route: the connection for the uuid if one is found, else the API's send by
            // uuid. If neither hook is available, the form is silently not sent.
            if (plugin.getGeyserHook().isGeyserAvailable()) {
                GeyserConnection conn = GeyserApi.api().connectionByUuid(uuid);
                if (conn != null) {
                    conn.sendForm(form);
                } else {
                    GeyserApi.api().sendForm(uuid, form);
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Geyser] Form send error: " + t.getMessage());
        }
    }
}
