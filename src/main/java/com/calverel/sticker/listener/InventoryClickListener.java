/*
 * Routes clicks and drags in the plugin's custom chest menus to the matching behaviour. Drags over
 * any of the seven menu holder types are cancelled outright. onInventoryClick identifies the menu
 * by its InventoryHolder type and cancels the click. It then either forwards the raw slot to the
 * menu's own handleClick, or looks up the slot's action and acts on it here. Actions are a Sticker
 * object or a colon-separated string such as "admin:pack_action:anime", answered by changing
 * plugin state, messaging the player and usually opening a fresh menu instance. Work returned as
 * futures reports back through SchedulerUtil.runEntity before touching the player.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.AdminMenu;
import com.calverel.sticker.gui.DiscordSettingsMenu;
import com.calverel.sticker.gui.EmojiMenu;
import com.calverel.sticker.gui.LanguageMenu;
import com.calverel.sticker.gui.PackPromptMenu;
import com.calverel.sticker.gui.SetupWizardMenu;
import com.calverel.sticker.gui.StickerMenu;
import com.calverel.sticker.model.Sticker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Handles clicks within the sticker menus.
 */
public class InventoryClickListener implements Listener {

    /**
     * Shared entry point for every manager used below, such as player data, languages, config,
     * economy, packs and imports. It is held for the listener's lifetime and never reassigned.
     */
    private final StickerPlugin plugin;

    /**
     * Stores only the plugin; no manager is fetched here, so each click reads the managers through
     * the plugin getters at the moment it is handled.
     */
    public InventoryClickListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGHEST priority and skips drags already cancelled by earlier listeners. A drag can
     * spread items over several slots and arrives as a drag event, not as clicks, so the click
     * handler below never sees it. Cancelling it here keeps the menus' display items in place.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        // Guard before reading the holder; with no inventory there is nothing to protect.
        if (event.getInventory() == null) return;
        org.bukkit.inventory.InventoryHolder holder = event.getInventory().getHolder();
        // The holder type is how each menu is recognised; any other holder, including ordinary
        // chests, is left alone and the drag goes ahead.
        if (holder instanceof StickerMenu || holder instanceof EmojiMenu ||
            holder instanceof AdminMenu || holder instanceof SetupWizardMenu ||
            holder instanceof DiscordSettingsMenu || holder instanceof LanguageMenu ||
            holder instanceof PackPromptMenu) {
            event.setCancelled(true);
        }
    }

    /**
     * Registered at default priority and without ignoreCancelled, so it also runs for clicks
     * another listener already cancelled. The holder checks run in a fixed order and each matching
     * branch returns, so at most one handler processes a click. Only StickerMenu clicks fall
     * through to the main body below.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if it's our Language Menu
        if (event.getInventory().getHolder() instanceof LanguageMenu) {
            // Language, admin and pack-prompt clicks are handled in their own methods, each of
            // which cancels the event itself.
            handleLanguageMenuClick(event);
            return;
        }

        if (event.getInventory().getHolder() instanceof AdminMenu) {
            handleAdminMenuClick(event);
            return;
        }

        // Check if it's our Pack Prompt Menu
        if (event.getInventory().getHolder() instanceof com.calverel.sticker.gui.PackPromptMenu) {
            handlePackPromptClick(event);
            return;
        }

        // Check if it's our Emoji Menu
        if (event.getInventory().getHolder() instanceof com.calverel.sticker.gui.EmojiMenu) {
            // Cancelled before the player check so the item stays put even when the clicker is not
            // a player. The emoji menu resolves slots itself: it receives the raw slot plus the
            // right-click and shift flags, and no slot range is filtered here.
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) return;
            EmojiMenu menu = (EmojiMenu) event.getInventory().getHolder();
            menu.handleClick(event.getRawSlot(), event.isRightClick(), event.isShiftClick());
            return;
        }

        if (event.getInventory().getHolder() instanceof com.calverel.sticker.gui.SetupWizardMenu) {
            event.setCancelled(true);
            // Same delegation as the emoji menu; the bound name p is used only to confirm that the
            // clicker is a player.
            if (event.getWhoClicked() instanceof Player p) {
                ((com.calverel.sticker.gui.SetupWizardMenu) event.getInventory().getHolder()).handleClick(
                        event.getRawSlot(), event.isRightClick(), event.isShiftClick());
            }
            return;
        }

        if (event.getInventory().getHolder() instanceof com.calverel.sticker.gui.DiscordSettingsMenu) {
            event.setCancelled(true);
            // The Discord settings menu is given only the raw slot and not the click type, so left
            // and right clicks look the same to it at this level.
            if (event.getWhoClicked() instanceof Player p) {
                ((com.calverel.sticker.gui.DiscordSettingsMenu) event.getInventory().getHolder()).handleClick(event.getRawSlot());
            }
            return;
        }

        // Any other holder is not one of these menus, so the click is left alone and not
        // cancelled.
        if (!(event.getInventory().getHolder() instanceof StickerMenu)) {
            return;
        }

        // Cancelled first, before any checks, so that no early return lets the player take or move
        // a menu item.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        StickerMenu menu = (StickerMenu) event.getInventory().getHolder();

        int slot = event.getRawSlot();
        // Raw slots 0–53 cover a six-row top inventory. Clicks outside the window, which have
        // negative raw slots, and clicks in the player's own inventory below the menu are ignored.
        if (slot < 0 || slot >= 54) {
            return;
        }
        // The menu maps each slot either to a Sticker or to an action string; empty or decorative
        // slots give null and do nothing.
        Object action = menu.getActionForSlot(slot);
        if (action == null) {
            return;
        }

        if (action instanceof Sticker sticker) {
            // The ban check comes first, so a banned player is refused even for stickers they own
            // or could buy. The inventory is closed before the message and sound.
            if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
                player.closeInventory();
                player.sendMessage(plugin.getLanguageManager().getBannedMessage(player));
                com.calverel.sticker.util.SoundUtil.playChestLocked(player);
                return;
            }
            // Permission is checked before the click type, so a locked sticker never reaches the
            // favourite toggle. Any click on it, a right click included, goes into the purchase or
            // locked path below.
            boolean hasPerm = plugin.getPermissionManager().canUseSticker(player, sticker);
            if (!hasPerm) {
                // Try purchase if economy is enabled and sticker has a price
                if (plugin.getEconomyManager() != null && plugin.getEconomyManager().isEnabled()) {
                    double price = plugin.getEconomyManager().getStickerPrice(sticker);
                    // Only a positive price offers a purchase. A locked sticker priced at 0.0
                    // falls through to the locked sound and permission message, the same as when
                    // the economy is off.
                    if (price > 0.0) {
                        com.calverel.sticker.manager.EconomyManager.PurchaseResult purchase = 
                            plugin.getEconomyManager().purchaseSticker(player, sticker);
                        // Parsed apart: the MiniMessage prefix and the §-coded result message.
                        player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix())
                            .append(com.calverel.sticker.util.ColorUtil.parse(purchase.message)));
                        // On success the menu is rebuilt on the same category and page so the
                        // sticker shows as unlocked. On failure the menu is left as it is and only
                        // the low note plays.
                        if (purchase.isSuccess()) {
                            // Refresh menu to update locked status
                            new StickerMenu(plugin, player, menu.getSelectedCategory(), menu.getPage()).open();
                        } else {
                            com.calverel.sticker.util.SoundUtil.playNoteBass(player, 1.0f, 0.5f);
                        }
                        return;
                    }
                }
                // Play locked sound & show exact required permission
                com.calverel.sticker.util.SoundUtil.playChestLocked(player);
                // The node shown is the sticker's own permission when it is set, and is otherwise
                // derived from its category. For example, a sticker with an empty permission in
                // category "Anime" reports "vebastickers.pack.anime".
                String req = sticker.getPermission() != null && !sticker.getPermission().isEmpty() ? sticker.getPermission() : ("vebastickers.pack." + sticker.getCategory().toLowerCase());
                // The message gets two placeholders, the required node and the sticker code, so
                // the player sees exactly what they lack.
                java.util.Map<String, String> ph = new java.util.HashMap<>();
                ph.put("permission", req);
                ph.put("sticker", sticker.getCode());
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", ph));
                return;
            }

            // Right click (or Shift+Right click) toggles the favorite
            if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                // toggleFavorite returns the state after toggling, so isFav is true when the
                // sticker was just added. The pickup sound plays at pitch 1.8 for an add and 1.0
                // for a removal, and the message key follows the same flag.
                boolean isFav = plugin.getPlayerDataManager().toggleFavorite(player.getUniqueId(), sticker.getId());
                com.calverel.sticker.util.SoundUtil.playExpPickup(player, isFav ? 1.8f : 1.0f);
                // singletonMap gives an immutable one-entry placeholder map, which is enough since
                // only the name is substituted.
                java.util.Map<String, String> favPh = java.util.Collections.singletonMap("name", sticker.getName());
                player.sendMessage(plugin.getLanguageManager().getMessage(player, isFav ? "fav-added" : "fav-removed", favPh));
                // Refresh menu item lore
                new StickerMenu(plugin, player, menu.getSelectedCategory(), menu.getPage()).open();
                return;
            }

            // Check cooldowns
            if (plugin.getCooldownManager().isOnCooldown(player)) {
                double remaining = plugin.getCooldownManager().getRemainingSeconds(player);
                java.util.Map<String, String> m = new java.util.HashMap<>();
                m.put("time", String.valueOf(remaining));
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "cooldown-active", m));
                com.calverel.sticker.util.SoundUtil.playNoteBass(player, 1.0f, 0.5f);
                return;
            }

            // Shift+Left click sends the sticker code without closing the GUI
            if (event.getClick() == ClickType.SHIFT_LEFT) {
                // player.chat sends the code through the normal chat event path, where sticker
                // codes are handled, while the menu stays open for more sends. The sound is a nav
                // click at pitch 1.4 instead of the plain click used below.
                player.chat(sticker.getCode());
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                return;
            }

            // Send via simulated chat and close menu
            player.closeInventory();
            // Invoke the chat listener programmatically
            player.chat(sticker.getCode());
            // The inventory was closed before chatting, so the sticker is sent with the menu
            // already gone; the click sound plays last.
            com.calverel.sticker.util.SoundUtil.playButtonClick(player);

        } else if (action instanceof String actionStr) {
            // Category buttons carry "category:<id>". "category:all" in any case becomes a null
            // category, the same value the language menu passes when it reopens this menu. Every
            // category switch starts again at page 0.
            if (actionStr.startsWith("category:")) {
                String catId = actionStr.substring("category:".length());
                if ("all".equalsIgnoreCase(catId)) {
                    catId = null;
                }
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.0f);
                new StickerMenu(plugin, player, catId, 0).open();
            } else if ("nav:prev".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                // Paging keeps the selected category and passes the current page minus or plus one
                // to a new StickerMenu.
                new StickerMenu(plugin, player, menu.getSelectedCategory(), menu.getPage() - 1).open();
            } else if ("nav:next".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new StickerMenu(plugin, player, menu.getSelectedCategory(), menu.getPage() + 1).open();
            } else if ("nav:close".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 0.8f);
                player.closeInventory();
            } else if ("nav:toggle_view".equalsIgnoreCase(actionStr)) {
                String currentPref = plugin.getPlayerDataManager().getMenuPreference(player.getUniqueId());
                // Flips the stored layout preference: "MEGA" in any case becomes "GRID", and
                // anything else, null or unset included, becomes "MEGA". The menu then reopens on
                // page 0 of the same category.
                String newPref = "MEGA".equalsIgnoreCase(currentPref) ? "GRID" : "MEGA";
                plugin.getPlayerDataManager().setMenuPreference(player.getUniqueId(), newPref);
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new StickerMenu(plugin, player, menu.getSelectedCategory(), 0).open();
            } else if ("toggle:sound".equalsIgnoreCase(actionStr)) {
                // toggleSound returns the new state, which picks the sound pitch (1.5 on, 0.8 off)
                // and the message key. The menu reopens on the same page so its toggle button
                // shows the change.
                boolean enabled = plugin.toggleSound(player.getUniqueId());
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, enabled ? 1.5f : 0.8f);
                player.sendMessage(plugin.getLanguageManager().getMessage(player, enabled ? "toggle-enabled" : "toggle-disabled"));
                new StickerMenu(plugin, player, menu.getSelectedCategory(), menu.getPage()).open();
            } else if ("nav:search".equalsIgnoreCase(actionStr)) {
                // Search input is handed to the search prompt manager; this branch plays no sound
                // and does not itself close or reopen the menu.
                plugin.getSearchPromptManager().startSearch(player);
            } else if ("nav:change_language".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new com.calverel.sticker.gui.LanguageMenu(plugin, player, false).open();
            } else if ("nav:guide".equalsIgnoreCase(actionStr)) {
                player.closeInventory();
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                sendInteractiveGuide(player);
            } else if ("nav:emojis".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                new com.calverel.sticker.gui.EmojiMenu(plugin, player, null, 0).open();
            } else if (actionStr.startsWith("locked:")) {
                com.calverel.sticker.util.SoundUtil.playChestLocked(player);
            }
        }
    }

    /**
     * Handles every admin dashboard click. The click is cancelled, and the clicker must hold
     * sticker.admin on each click, so a permission removed while the menu is open takes effect at
     * once. The slot's action string is matched first against exact keys and then against prefixes
     * that carry a payload. Most branches end by opening a new AdminMenu on the next view.
     * Branches backed by futures reopen it from SchedulerUtil.runEntity once the future completes.
     */
    private void handleAdminMenuClick(InventoryClickEvent event) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!player.hasPermission("sticker.admin")) {
            player.closeInventory();
            // This refusal text comes from the config manager's messages, not the per-player
            // language manager used elsewhere.
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        AdminMenu menu = (AdminMenu) event.getInventory().getHolder();
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 54) {
            return;
        }

        Object action = menu.getActionForSlot(slot);
        // Non-string actions are ignored. Exact keys are compared with equalsIgnoreCase, but
        // prefixes use startsWith and so must match in lower case as written.
        if (action instanceof String actionStr) {
            // Global navigation
            if ("admin:refresh".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                // "refresh" and "back_dashboard" both rebuild the dashboard; only the sound
                // differs.
                new AdminMenu(plugin, player, AdminMenu.AdminView.DASHBOARD).open();
            } else if ("admin:back_dashboard".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.DASHBOARD).open();
            } else if ("admin:close".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 0.8f);
                player.closeInventory();
            } else if ("admin:view_packs".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.PACK_MANAGER).open();
            } else if ("admin:view_settings".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:view_discord".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                // The Discord menu is a separate holder, so its clicks go to the
                // DiscordSettingsMenu branch of onInventoryClick and do not come back here.
                new com.calverel.sticker.gui.DiscordSettingsMenu(plugin, player, true).open();
            } else if ("admin:view_stats".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.STATS).open();
            } else if ("admin:view_languages".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.LANGUAGES).open();
            } else if ("admin:view_moderation".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.MODERATION).open();
            } else if ("admin:view_ban_online".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.BAN_ONLINE_SELECTOR).open();
            } else if ("admin:view_luckperms".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUPS).open();
            } else if ("admin:lp_view_players".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_PLAYERS).open();
            } else if ("admin:help_info".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gradient:#FF5555:#FFAA00><b>⚡ VebaStickers Admin Command Reference:</b></gradient>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa</yellow> <gray>- Open this interactive dashboard</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa reload</yellow> <gray>- Reload configurations & language files</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa sync</yellow> <gray>- Recompile & sync resource pack SHA-1</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa remove-cache</yellow> <gray>- Purge cached downloads and packs</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa category create <id> <name> <icon></yellow> <gray>- Create pack</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa sticker move <id> <category></yellow> <gray>- Move sticker pack</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow>/vsa ban/unban <player></yellow> <gray>- Sticker moderation</gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
            } else if ("admin:web_server_info".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                boolean enabled = plugin.getConfigManager().isHttpServerEnabled();
                com.calverel.sticker.pack.PackHttpServer httpSrv = plugin.getResourcePackManager().getHttpServer();
                // Shows the port the server is bound to when it exists and is running, and
                // otherwise the configured port. Only the config flag decides ACTIVE or DISABLED,
                // so a server enabled in config but not running still reads ACTIVE with the
                // configured port.
                int port = httpSrv != null && httpSrv.isRunning() ? httpSrv.getPort() : plugin.getConfigManager().getHttpServerPort();
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<aqua><b>🌐 Built-in Web Server Status:</b></aqua>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>Status: " + (enabled ? "<green>ACTIVE (Port " + port + ")</green>" : "<red>DISABLED</red>") + "</gray>"));
                if (enabled) {
                    // The pack URL line is printed only when enabled, and reuses the port chosen
                    // above.
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>Resource Pack URL: <yellow>http://0.0.0.0:" + port + "/pack.zip</yellow></gray>"));
                }
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
            } else if (actionStr.startsWith("admin:pack_action:")) {
                String catId = actionStr.substring("admin:pack_action:".length());
                // The payload is the category id, as in "admin:pack_action:anime". Right or
                // shift-right deletes the category and moves its stickers into "default"; any
                // other click opens its details view on page 0.
                if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                    // "default" is the target for moved stickers, so deleting it is refused in any
                    // letter case.
                    if ("default".equalsIgnoreCase(catId)) {
                        player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>The default category cannot be deleted!</red>"));
                        com.calverel.sticker.util.SoundUtil.playNoteBass(player, 1.0f, 0.5f);
                    } else {
                        plugin.getDynamicPackManager().deleteCategory(catId, "default");
                        player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Category deleted and stickers moved to 'default': <yellow>" + catId + "</yellow></green>"));
                        com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                        new AdminMenu(plugin, player, AdminMenu.AdminView.PACK_MANAGER).open();
                    }
                } else {
                    com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                    // The details view takes the category id in the id argument and no filter.
                    new AdminMenu(plugin, player, AdminMenu.AdminView.PACK_DETAILS, 0, catId, null).open();
                }
            } else if (actionStr.startsWith("admin:toggle_pack_perm:")) {
                String catId = actionStr.substring("admin:toggle_pack_perm:".length());
                com.calverel.sticker.model.StickerCategory cat = plugin.getStickerManager().getCategory(catId);
                if (cat != null) {
                    // Toggles between locked and public. A category with no permission gets
                    // "vebastickers.pack.<id>" with the id lower-cased, so "Anime" gives
                    // "vebastickers.pack.anime", while one with any permission is reset to null.
                    // Name, icon and description are passed back unchanged, so only the permission
                    // is rewritten.
                    String newPerm = (cat.getPermission() == null || cat.getPermission().isEmpty()) ? ("vebastickers.pack." + catId.toLowerCase()) : null;
                    plugin.getDynamicPackManager().createOrUpdateCategory(catId, cat.getName(), cat.getIcon().name(), newPerm, cat.getDescription());
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Pack permission status updated: <yellow>" + (newPerm != null ? newPerm : "Public (Free)") + "</yellow></green>"));
                    com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                    new AdminMenu(plugin, player, AdminMenu.AdminView.PACK_DETAILS, 0, catId, null).open();
                }
            } else if (actionStr.startsWith("admin:delete_pack:")) {
                String catId = actionStr.substring("admin:delete_pack:".length());
                // Same guard as the right-click delete above, but without the error sound and with
                // different wording.
                if ("default".equalsIgnoreCase(catId)) {
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>The default pack cannot be deleted!</red>"));
                } else {
                    plugin.getDynamicPackManager().deleteCategory(catId, "default");
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Pack deleted: <yellow>" + catId + "</yellow></green>"));
                    new AdminMenu(plugin, player, AdminMenu.AdminView.PACK_MANAGER).open();
                }
            } else if ("admin:prompt_create_category".equalsIgnoreCase(actionStr)) {
                player.closeInventory();
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<yellow><b>Create New Category:</b></yellow>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>Command: <white>/vsa category create <id> <displayName> <iconMaterial></white></gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>Example: <aqua>/vsa category create anime Anime EMERALD</aqua></gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
            } else if ("admin:prompt_import".equalsIgnoreCase(actionStr) || "admin:view_import".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                // Both keys open the import wizard in its default state. The last argument carries
                // the wizard state as "MODE:dryRun", here "AUTO:false".
                new AdminMenu(plugin, player, AdminMenu.AdminView.IMPORT_WIZARD, 0, null, "AUTO:false").open();
            } else if (actionStr.startsWith("admin:import_toggle_mode:")) {
                // The payload holds the current wizard state, for example "emoji:true". The mode
                // is upper-cased with Locale.ROOT, then advanced AUTO → EMOJI → STICKER → AUTO;
                // any unrecognised mode, an empty one included, restarts at AUTO. The dry-run flag
                // is carried over unchanged, so "emoji:true" reopens as "STICKER:true".
                String[] parts = actionStr.substring("admin:import_toggle_mode:".length()).split(":", 2);
                String curMode = parts.length > 0 ? parts[0].toUpperCase(java.util.Locale.ROOT) : "AUTO";
                String dryStr = parts.length > 1 ? parts[1] : "false";
                String nextMode = "AUTO".equals(curMode) ? "EMOJI" : ("EMOJI".equals(curMode) ? "STICKER" : "AUTO");
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.IMPORT_WIZARD, 0, null, nextMode + ":" + dryStr).open();
            } else if (actionStr.startsWith("admin:import_toggle_dryrun:")) {
                String[] parts = actionStr.substring("admin:import_toggle_dryrun:".length()).split(":", 2);
                String curMode = parts.length > 0 ? parts[0].toUpperCase(java.util.Locale.ROOT) : "AUTO";
                // Flips the dry-run flag and keeps the mode: "AUTO:false" becomes "AUTO:true". A
                // payload with no flag part, such as "AUTO", turns dry run on.
                // Boolean.parseBoolean treats anything but "true" in any case as false.
                boolean nextDry = parts.length > 1 ? !Boolean.parseBoolean(parts[1]) : true;
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.IMPORT_WIZARD, 0, null, curMode + ":" + nextDry).open();
            } else if (actionStr.startsWith("admin:import_source:")) {
                String payload = actionStr.substring("admin:import_source:".length());
                // The payload is "source:mode:dry", split at most three times. A right click
                // forces a dry run for this import only. toggleDry, the wizard's own setting, is
                // passed on separately so the wizard reopens as it was: for "auto:EMOJI:false", a
                // right click runs a dry import yet returns to "EMOJI:false".
                String[] parts = payload.split(":", 3);
                String sourceKey = parts.length > 0 ? parts[0] : "auto";
                String modeStr = parts.length > 1 ? parts[1] : "AUTO";
                boolean toggleDry = parts.length > 2 && Boolean.parseBoolean(parts[2]);
                boolean dryRun = toggleDry || event.isRightClick();
                triggerGuiImport(player, sourceKey, modeStr, dryRun, toggleDry);
            } else if (actionStr.startsWith("admin:import_local:")) {
                String payload = actionStr.substring("admin:import_local:".length());
                // The mode and flag are cut from the end, so a file name may itself contain
                // colons. For "packs:a.zip:AUTO:true", the last colon precedes "true" and the one
                // before it precedes "AUTO", which leaves "packs:a.zip" as the file. Requiring
                // secondLastColon > 0 also rejects an empty file name, and a payload without both
                // colons does nothing.
                int lastColon = payload.lastIndexOf(':');
                int secondLastColon = lastColon > 0 ? payload.lastIndexOf(':', lastColon - 1) : -1;
                if (secondLastColon > 0) {
                    String fileName = payload.substring(0, secondLastColon);
                    String modeStr = payload.substring(secondLastColon + 1, lastColon);
                    boolean toggleDry = Boolean.parseBoolean(payload.substring(lastColon + 1));
                    boolean dryRun = toggleDry || event.isRightClick();
                    triggerGuiImport(player, fileName, modeStr, dryRun, toggleDry);
                }
            } else if ("admin:import_rollback_latest".equalsIgnoreCase(actionStr)) {
                player.closeInventory();
                com.calverel.sticker.util.SoundUtil.playAnvilUse(player, 0.8f, 0.9f);
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-rollback-started", java.util.Collections.singletonMap("backup", "latest")));
                // rollbackImportAsync returns a future, and its result is handed to
                // SchedulerUtil.runEntity so that messages and the menu are handled on the
                // player's scheduler rather than on whichever thread completed the future. On
                // success or failure, the wizard reopens in its default state, though the
                // inventory was closed when the rollback started.
                plugin.getPackImportManager().rollbackImportAsync("latest").thenAccept(res -> {
                    com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                        if (res.success) {
                            java.util.Map<String, String> ph = new java.util.HashMap<>();
                            // backupId and errorMessage can be null, so the placeholders fall back
                            // to "latest" and "Unknown error".
                            ph.put("backup", res.backupId != null ? res.backupId : "latest");
                            ph.put("time", String.valueOf(res.elapsedTimeMs));
                            player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-rollback-success", ph));
                            com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                        } else {
                            player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-rollback-failed", java.util.Collections.singletonMap("error", res.errorMessage != null ? res.errorMessage : "Unknown error")));
                            com.calverel.sticker.util.SoundUtil.playNoteBass(player, 1.0f, 0.5f);
                        }
                        new AdminMenu(plugin, player, AdminMenu.AdminView.IMPORT_WIZARD, 0, null, "AUTO:false").open();
                    });
                });
            } else if ("admin:import_url_help".equalsIgnoreCase(actionStr)) {
                player.closeInventory();
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<aqua><b>📥 Import & Migration Command Templates:</b></aqua>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>• ItemsAdder / Oraxen / Nexo:</gray> <yellow>/vsa import itemsadder --dry-run</yellow>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>• URL / Google Drive:</gray> <white>/vsa import <url> <category> --as auto</white>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>• Detect All Sources:</gray> <aqua>/vsa import detect</aqua>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<gray>• Rollback Last Import:</gray> <red>/vsa import rollback</red>"));
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
            } else if (actionStr.startsWith("admin:filter_category:")) {
                String catId = actionStr.substring("admin:filter_category:".length());
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                // The chosen category id travels in the filter argument, the last one, with page
                // 0; the id argument stays null.
                new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_BROWSER, 0, null, catId).open();
            } else if (actionStr.startsWith("admin:view_stickers:")) {
                // The payload is "page:filter", e.g. "2:anime" for page 2 of the anime filter.
                // With no filter part (the browser's page buttons), the open browser's filter is kept.
                String[] parts = actionStr.substring("admin:view_stickers:".length()).split(":");
                int p = Integer.parseInt(parts[0]);
                String f = parts.length > 1 ? parts[1] : (menu.getFilter() != null ? menu.getFilter() : "all");
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_BROWSER, p, null, f).open();
            } else if (actionStr.startsWith("admin:cycle_browser_filter:")) {
                String[] parts = actionStr.substring("admin:cycle_browser_filter:".length()).split(":");
                // Page number is parsed but the browser restarts at page 0
                Integer.parseInt(parts[0]);
                String curF = parts.length > 1 ? parts[1] : "all";
                java.util.List<com.calverel.sticker.model.StickerCategory> cats = new java.util.ArrayList<>(plugin.getStickerManager().getCategories());
                // Cycles the browser filter through "all" and then each category in the order
                // getCategories returns them. "all" moves to the first category, each category to
                // the next one, and the last back to "all". A filter that matches no category, or
                // an empty category list, also gives "all", since nextF starts there.
                String nextF = "all";
                if (!"all".equalsIgnoreCase(curF)) {
                    for (int i = 0; i < cats.size(); i++) {
                        if (cats.get(i).getId().equalsIgnoreCase(curF)) {
                            if (i + 1 < cats.size()) {
                                nextF = cats.get(i + 1).getId();
                            } else {
                                nextF = "all";
                            }
                            break;
                        }
                    }
                } else if (!cats.isEmpty()) {
                    nextF = cats.get(0).getId();
                }
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_BROWSER, 0, null, nextF).open();
            } else if (actionStr.startsWith("admin:edit_sticker:")) {
                String stickerId = actionStr.substring("admin:edit_sticker:".length());
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                // The editor view receives the sticker id in the id argument; other sticker
                // actions below reopen it the same way.
                new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_EDITOR, 0, stickerId, null).open();
            } else if (actionStr.startsWith("admin:test_sticker:")) {
                String stickerId = actionStr.substring("admin:test_sticker:".length());
                com.calverel.sticker.model.Sticker s = plugin.getStickerManager().getStickerById(stickerId);
                // Testing sends the sticker's code as the admin's own chat message after closing
                // the menu; an unknown id does nothing and leaves the menu open.
                if (s != null) {
                    player.closeInventory();
                    player.chat(s.getCode());
                }
            } else if (actionStr.startsWith("admin:give_sticker_item:")) {
                String stickerId = actionStr.substring("admin:give_sticker_item:".length());
                com.calverel.sticker.model.Sticker s = plugin.getStickerManager().getStickerById(stickerId);
                if (s != null) {
                    // Builds a display item from the sticker's icon material and name. Custom
                    // model data is set only when positive, so 0 or a negative value leaves the
                    // plain material. When the material has no ItemMeta, the item is still given,
                    // just unnamed.
                    org.bukkit.inventory.ItemStack is = new org.bukkit.inventory.ItemStack(s.getIconMaterial());
                    org.bukkit.inventory.meta.ItemMeta meta = is.getItemMeta();
                    if (meta != null) {
                        com.calverel.sticker.util.ItemUtil.setDisplayName(meta, s.getName());
                        if (s.getCustomModelData() > 0) {
                            com.calverel.sticker.util.ItemUtil.setCustomModelData(meta, s.getCustomModelData());
                        }
                        is.setItemMeta(meta);
                    }
                    player.getInventory().addItem(is);
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Sticker item added to inventory: <yellow>" + s.getName() + "</yellow></green>"));
                    com.calverel.sticker.util.SoundUtil.playItemPickup(player);
                }
            } else if (actionStr.startsWith("admin:pick_category_move:")) {
                String stickerId = actionStr.substring("admin:pick_category_move:".length());
                com.calverel.sticker.util.SoundUtil.playPageTurn(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_MOVE_PICKER, 0, stickerId, null).open();
            } else if (actionStr.startsWith("admin:confirm_move:")) {
                // The payload is "stickerId:targetCategory"; the split has no limit, so only the
                // first two parts are read, and a payload with fewer parts is ignored. The editor
                // reopens whether or not the move succeeded; only the message depends on ok.
                String[] parts = actionStr.substring("admin:confirm_move:".length()).split(":");
                if (parts.length >= 2) {
                    String stickerId = parts[0];
                    String targetCat = parts[1];
                    plugin.getDynamicPackManager().moveStickerCategoryAsync(stickerId, targetCat).thenAccept(ok -> {
                        com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                            if (ok) {
                                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Sticker <yellow>" + stickerId + "</yellow> successfully moved to pack <aqua>" + targetCat + "</aqua>!</green>"));
                                com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                            }
                            new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_EDITOR, 0, stickerId, null).open();
                        });
                    });
                }
            } else if (actionStr.startsWith("admin:cycle_sticker_perm:")) {
                String stickerId = actionStr.substring("admin:cycle_sticker_perm:".length());
                com.calverel.sticker.model.Sticker s = plugin.getStickerManager().getStickerById(stickerId);
                if (s != null) {
                    // Same toggle as for pack permissions. No permission becomes "sticker.use."
                    // plus the lower-cased id, so "Pepe" gives "sticker.use.pepe"; any existing
                    // permission becomes null, shown as inheriting the pack permission. nextPerm
                    // is effectively final, which lets the callback below read it.
                    String nextPerm = (s.getPermission() == null || s.getPermission().isEmpty()) ? ("sticker.use." + stickerId.toLowerCase()) : null;
                    plugin.getDynamicPackManager().updateStickerPermissionAsync(stickerId, nextPerm).thenAccept(ok -> {
                        com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                            // This confirmation is sent only when the update succeeded.
                            if (ok) {
                                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Sticker permission updated: <yellow>" + (nextPerm != null ? nextPerm : "Inherit Pack Perm") + "</yellow></green>"));
                                com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                            }
                            new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_EDITOR, 0, stickerId, null).open();
                        });
                    });
                }
            } else if (actionStr.startsWith("admin:delete_sticker:")) {
                String stickerId = actionStr.substring("admin:delete_sticker:".length());
                // The progress message goes out before the asynchronous delete starts. Afterwards
                // the browser reopens on page 0 with filter "all", whatever the result.
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<aqua>Deleting sticker and updating resource pack...</aqua>"));
                plugin.getDynamicPackManager().deleteStickerAsync(stickerId).thenAccept(ok -> {
                    com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                        if (ok) {
                            player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Sticker deleted: <yellow>" + stickerId + "</yellow></green>"));
                            com.calverel.sticker.util.SoundUtil.playAnvilUse(player, 0.8f, 1.2f);
                        }
                        new AdminMenu(plugin, player, AdminMenu.AdminView.STICKER_BROWSER, 0, null, "all").open();
                    });
                });
            } else if (actionStr.startsWith("admin:lp_group_details:")) {
                String group = actionStr.substring("admin:lp_group_details:".length());
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                // The group details view takes the group name in the id argument.
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUP_DETAILS, 0, group, null).open();
            } else if (actionStr.startsWith("admin:lp_pack_groups:")) {
                String catId = actionStr.substring("admin:lp_pack_groups:".length());
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                // Pack and sticker scopes share the groups view. A sticker scope is marked by a
                // "sticker:" prefix on the id argument, so "admin:lp_sticker_groups:pepe" opens
                // with "sticker:pepe", while a pack passes its bare category id.
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUPS, 0, catId, null).open();
            } else if (actionStr.startsWith("admin:lp_sticker_groups:")) {
                String stickerId = actionStr.substring("admin:lp_sticker_groups:".length());
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUPS, 0, "sticker:" + stickerId, null).open();
            } else if (actionStr.startsWith("admin:lp_toggle_group_sticker:")) {
                // The split limit of 2 keeps any colons inside the sticker id in parts[1]. The
                // toggled node is "sticker.use." plus the lower-cased id, the same form
                // cycle_sticker_perm assigns, and the same sticker-scoped groups view reopens.
                String[] parts = actionStr.substring("admin:lp_toggle_group_sticker:".length()).split(":", 2);
                if (parts.length >= 2) {
                    String grp = parts[0];
                    String stickerId = parts[1];
                    String node = "sticker.use." + stickerId.toLowerCase();
                    plugin.getPermissionManager().toggleGroupPermission(grp, node);
                    com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Permission <yellow>" + node + "</yellow> updated for group <gold>" + grp.toUpperCase() + "</gold>!</green>"));
                    new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUPS, 0, "sticker:" + stickerId, null).open();
                }
            } else if (actionStr.startsWith("admin:lp_toggle_group_pack:")) {
                // There is no split limit here, so only the first two parts are read. The toggled
                // node has the same "vebastickers.pack.<id>" form as category permissions, and the
                // view returns to the group's details, not the groups list.
                String[] parts = actionStr.substring("admin:lp_toggle_group_pack:".length()).split(":");
                if (parts.length >= 2) {
                    String grp = parts[0];
                    String catId = parts[1];
                    String node = "vebastickers.pack." + catId.toLowerCase();
                    plugin.getPermissionManager().toggleGroupPermission(grp, node);
                    com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Permission <yellow>" + node + "</yellow> updated for group <gold>" + grp.toUpperCase() + "</gold>!</green>"));
                    new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUP_DETAILS, 0, grp, null).open();
                }
            } else if (actionStr.startsWith("admin:lp_toggle_group_bypass:")) {
                String grp = actionStr.substring("admin:lp_toggle_group_bypass:".length());
                // The bypass and admin toggles flip fixed nodes on the group and return to its
                // details view without a chat message. Turning sticker.admin off for the clicker's
                // own group can make their next click fail the permission check at the top.
                plugin.getPermissionManager().toggleGroupPermission(grp, "sticker.bypass.cooldown");
                com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUP_DETAILS, 0, grp, null).open();
            } else if (actionStr.startsWith("admin:lp_toggle_group_admin:")) {
                String grp = actionStr.substring("admin:lp_toggle_group_admin:".length());
                plugin.getPermissionManager().toggleGroupPermission(grp, "sticker.admin");
                com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.LUCKPERMS_GROUP_DETAILS, 0, grp, null).open();
            } else if (actionStr.startsWith("admin:lp_player_actions:")) {
                String targetPlayerName = actionStr.substring("admin:lp_player_actions:".length());
                // getPlayerExact finds only an online player with exactly that name, so an offline
                // target does nothing. The grant is the wildcard pack node.
                org.bukkit.entity.Player target = org.bukkit.Bukkit.getPlayerExact(targetPlayerName);
                if (target != null) {
                    plugin.getPermissionManager().grantPermission(target, "vebastickers.pack.*");
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>All pack permissions granted for player <gold>" + target.getName() + "</gold>!</green>"));
                    com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.5f);
                }
            } else if ("admin:cfg_toggle_hologram".equalsIgnoreCase(actionStr)) {
                // The floating-sticker and economy managers are null-checked; when one is absent
                // the toggle does nothing, but the settings view still reopens.
                if (plugin.getFloatingStickerManager() != null) {
                    plugin.getFloatingStickerManager().setEnabled(!plugin.getFloatingStickerManager().isEnabled());
                }
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_economy".equalsIgnoreCase(actionStr)) {
                if (plugin.getEconomyManager() != null) {
                    plugin.getEconomyManager().setEnabled(!plugin.getEconomyManager().isEnabled());
                }
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_http".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().toggleHttpServer();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_sound".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().toggleSound();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_inline".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().toggleInlineStickers();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_cycle_cooldown".equalsIgnoreCase(actionStr)) {
                double cd = plugin.getConfigManager().getCooldownSeconds();
                double nextCd;
                // Steps the cooldown through 1 → 2 → 3 → 5 → 1 seconds by ranges, so values off
                // the cycle snap in: 0.5 becomes 2.0, 2.5 becomes 5.0, and 4.0 or 10.0 become 1.0.
                if (cd <= 1.0) nextCd = 2.0;
                else if (cd <= 2.0) nextCd = 3.0;
                else if (cd <= 3.0) nextCd = 5.0;
                else nextCd = 1.0;
                plugin.getConfigManager().setCooldownSeconds(nextCd);
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_pack_join".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().togglePackSendOnJoin();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_locked_gui".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().toggleGuiShowLocked();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_tooltip".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().toggleHoverTooltip();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if ("admin:cfg_toggle_tab_comp".equalsIgnoreCase(actionStr)) {
                plugin.getConfigManager().toggleTabCompletion();
                com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
                new AdminMenu(plugin, player, AdminMenu.AdminView.CONFIG_SETTINGS).open();
            } else if (actionStr.startsWith("admin:ban_click:")) {
                String targetName = actionStr.substring("admin:ban_click:".length());
                org.bukkit.entity.Player target = org.bukkit.Bukkit.getPlayerExact(targetName);
                if (target != null) {
                    // The duration in minutes depends on the click. Shift-left gives 0, shown as
                    // "Permanent"; plain right gives 24 * 60 = 1440; any other click type, left
                    // and shift-right included, keeps the 30-minute default. The target must be
                    // online for getPlayerExact to find them.
                    long durationMins = 30L;
                    if (event.getClick() == ClickType.SHIFT_LEFT) {
                        durationMins = 0L;
                    } else if (event.getClick() == ClickType.RIGHT) {
                        durationMins = 24 * 60L;
                    }
                    plugin.getPlayerDataManager().banPlayer(target.getUniqueId(), durationMins, "Admin Panel Restriction");
                    com.calverel.sticker.util.SoundUtil.playLightningThunder(player);
                    player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Player <yellow>" + target.getName() + "</yellow> restricted from using stickers (" + (durationMins == 0L ? "Permanent" : durationMins + " mins") + ").</green>"));
                    new AdminMenu(plugin, player, AdminMenu.AdminView.MODERATION).open();
                }
            } else if (actionStr.startsWith("admin:unban:")) {
                String uuidStr = actionStr.substring("admin:unban:".length());
                // The UUID comes from the payload. If parsing or any later step throws, the catch
                // ends the handler with no message and no menu refresh. The name shown falls back
                // to the raw UUID string when the offline player has no known name.
                try {
                    java.util.UUID targetUuid = java.util.UUID.fromString(uuidStr);
                    plugin.getPlayerDataManager().unbanPlayer(targetUuid);
                    com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.4f);
                    org.bukkit.OfflinePlayer offPlayer = org.bukkit.Bukkit.getOfflinePlayer(targetUuid);
                    String name = offPlayer.getName() != null ? offPlayer.getName() : uuidStr;
                    java.util.Map<String, String> placeholders = new java.util.HashMap<>();
                    placeholders.put("player", name);
                    player.sendMessage(plugin.getConfigManager().getMessage("admin-unban-success", placeholders));
                    new AdminMenu(plugin, player, AdminMenu.AdminView.MODERATION).open();
                } catch (Exception ignored) {
                }
            } else if ("admin:download_update".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playBeaconActivate(player);
                // The menu closes before the update download begins; the update checker is given
                // the player for any further feedback.
                player.closeInventory();
                plugin.getUpdateChecker().downloadAndApplyUpdateAsync(player);
            } else if ("admin:check_update".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playButtonClick(player);
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Checking GitHub for updates...</yellow>"));
                plugin.getUpdateChecker().checkAsync().thenAccept(avail -> {
                    com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                        // The dashboard reopens before the result message, so the message arrives
                        // with the refreshed dashboard on screen.
                        new AdminMenu(plugin, player, AdminMenu.AdminView.DASHBOARD).open();
                        if (avail) {
                            player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>New update available: <gold>v" + plugin.getUpdateChecker().getLatestVersion() + "</gold></green>"));
                        } else {
                            player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>VebaStickers is up to date.</green>"));
                        }
                    });
                });
            } else if ("admin:reload_all".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playAnvilUse(player, 0.8f, 1.5f);
                // reloadAll runs directly on the click's thread; the success message and dashboard
                // follow only after it returns.
                plugin.reloadAll();
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-reload-success"));
                new AdminMenu(plugin, player, AdminMenu.AdminView.DASHBOARD).open();
            } else if ("admin:rebuild_pack".equalsIgnoreCase(actionStr)) {
                com.calverel.sticker.util.SoundUtil.playAnvilUse(player, 0.8f, 1.2f);
                player.sendMessage(com.calverel.sticker.util.ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<aqua>Rebuilding resource pack and synchronizing SHA-1 checksum...</aqua>"));
                // Pack generation runs in an asynchronous task, off the click's thread. The steps
                // run in order: regenerate and sync the pack, call the bedrock export, then
                // refresh the cached SHA-1 after the pack has been regenerated. The result message
                // and dashboard go back through runEntity.
                com.calverel.sticker.util.SchedulerUtil.runAsync(plugin, () -> {
                    plugin.getDynamicPackManager().generateAndSyncPack();
                    plugin.getBedrockPackManager().exportBedrockPackAsync();
                    if (plugin.getResourcePackManager() != null) {
                        plugin.getResourcePackManager().updateCachedSha1();
                    }
                    com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-sync-success"));
                        new AdminMenu(plugin, player, AdminMenu.AdminView.DASHBOARD).open();
                    });
                });
            } else if (actionStr.startsWith("admin:set_lang:")) {
                String langCode = actionStr.substring("admin:set_lang:".length());
                // The clicked code is normalised by matchLanguageCode, and the result becomes both
                // the server language and the admin's own language.
                String matchedCode = com.calverel.sticker.manager.LanguageManager.matchLanguageCode(langCode);
                
                plugin.getLanguageManager().setServerLanguage(matchedCode);
                plugin.getLanguageManager().setPlayerLanguage(player.getUniqueId(), matchedCode); // Let admin follow too
                
                com.calverel.sticker.util.SoundUtil.playLevelUp(player);
                java.util.Map<String, String> placeholders = new java.util.HashMap<>();
                // The placeholder combines flag, display name and upper-cased code; a matched code
                // "en", for example, ends with "[EN]".
                placeholders.put("lang", com.calverel.sticker.manager.LanguageManager.getFlag(matchedCode) + " " + com.calverel.sticker.manager.LanguageManager.getDisplayName(matchedCode) + " [" + matchedCode.toUpperCase() + "]");
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-lang-set", placeholders));
                new AdminMenu(plugin, player, AdminMenu.AdminView.LANGUAGES).open();
            }
        }
    }

    /**
     * Handles the language picker; here the slot lookup returns a String directly. "lang:<code>"
     * entries set a language and "nav:back" and "nav:close" navigate. Where the player lands
     * afterwards depends on whether the menu is in admin mode.
     */
    private void handleLanguageMenuClick(InventoryClickEvent event) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        LanguageMenu menu = (LanguageMenu) event.getInventory().getHolder();
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 54) return;

        String action = menu.getActionForSlot(slot);
        if (action == null) return;

        if (action.startsWith("lang:")) {
            String langCode = action.substring("lang:".length());
            String matchedCode = com.calverel.sticker.manager.LanguageManager.matchLanguageCode(langCode);

            boolean isRightClick = event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT;
            
            // Right or shift-right sets the server-wide language when the player holds
            // sticker.admin or the menu is in admin mode; either one is enough. Every other case,
            // such as a right click by a non-admin in player mode, sets only the clicker's own
            // language.
            if (isRightClick && (player.hasPermission("sticker.admin") || menu.isAdminMode())) {
                // Right click as admin -> Set server-wide default language!
                plugin.getLanguageManager().setServerLanguage(matchedCode);
                plugin.getLanguageManager().setPlayerLanguage(player.getUniqueId(), matchedCode);
                com.calverel.sticker.util.SoundUtil.playLevelUp(player);
                
                java.util.Map<String, String> placeholders = new java.util.HashMap<>();
                placeholders.put("lang", com.calverel.sticker.manager.LanguageManager.getFlag(matchedCode) + " " + com.calverel.sticker.manager.LanguageManager.getDisplayName(matchedCode) + " [" + matchedCode.toUpperCase() + "]");
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-lang-set", placeholders));
            } else {
                // Left click or non-admin -> Set individual language
                plugin.getLanguageManager().setPlayerLanguage(player.getUniqueId(), matchedCode);
                com.calverel.sticker.util.SoundUtil.playLevelUp(player);

                java.util.Map<String, String> placeholders = new java.util.HashMap<>();
                placeholders.put("lang", com.calverel.sticker.manager.LanguageManager.getFlag(matchedCode) + " " + com.calverel.sticker.manager.LanguageManager.getDisplayName(matchedCode) + " [" + matchedCode.toUpperCase() + "]");
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "player-lang-set", placeholders));
            }

            // After a choice, an admin-mode menu returns to the admin languages view and a
            // player-mode menu to the sticker menu's first page with no category.
            if (menu.isAdminMode()) {
                new AdminMenu(plugin, player, AdminMenu.AdminView.LANGUAGES).open();
            } else {
                new StickerMenu(plugin, player, null, 0).open();
            }
        } else if ("nav:back".equalsIgnoreCase(action)) {
            com.calverel.sticker.util.SoundUtil.playPageTurn(player);
            // Back follows the same split, but goes to the dashboard in admin mode.
            if (menu.isAdminMode()) {
                new AdminMenu(plugin, player, AdminMenu.AdminView.DASHBOARD).open();
            } else {
                new StickerMenu(plugin, player, null, 0).open();
            }
        } else if ("nav:close".equalsIgnoreCase(action)) {
            player.closeInventory();
        }
    }

    /**
     * Sends the guide as a run of chat lines without the chat prefix. Each line pairs a "guide."
     * key with inline MiniMessage text for the language manager to resolve. The "guide.header" key
     * is reused for the top rule, the rule under the title and the closing rule, so changing it
     * changes all three.
     */
    private void sendInteractiveGuide(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.header", "<dark_gray>========================================</dark_gray>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.title", "       <gradient:#FF8C00:#FFD700><b>✦ STICKER USAGE GUIDE ✦</b></gradient>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.header", "<dark_gray>========================================</dark_gray>", null));
        
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step1-title", "<gold>1. How to Send?</gold>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step1-line1", "   <gray>• <green>Left Click</green> a sticker inside the <yellow>/sticker</yellow> menu.</gray>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step1-line2", "   <gray>• Or type <white>:code:</white> directly into chat (e.g., <white>:pepe_kek:</white>).</gray>", null));

        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step2-title", "<gold>2. Favorites System ⭐</gold>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step2-line1", "   <gray>• <yellow>Right Click</yellow> any sticker in the menu to add or remove favorites.</gray>", null));

        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step3-title", "<gold>3. Locked Stickers 🔒</gold>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step3-line1", "   <gray>• Some stickers require VIP rank or special permissions.</gray>", null));

        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step4-title", "<gold>4. Sounds & Settings 🔊</gold>", null));
        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.step4-line1", "   <gray>• Use <yellow>/sticker toggle</yellow> to toggle notification audio.</gray>", null));

        player.sendMessage(plugin.getLanguageManager().getMessageWithoutPrefix(player, "guide.header", "<dark_gray>========================================</dark_gray>", null));
    }

    /**
     * Handles the resource-pack prompt, a menu of 27 raw slots (three rows); clicks beyond that
     * are ignored. The remember toggle only flips a stored flag and reopens the prompt. Each of
     * the three choices closes the menu, records the decision and marks the player as prompted
     * before the pack is sent or cleared.
     */
    private void handlePackPromptClick(InventoryClickEvent event) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        PackPromptMenu menu = (PackPromptMenu) event.getInventory().getHolder();
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 27) return;

        String action = menu.getActionForSlot(slot);
        if (action == null) return;

        java.util.UUID uuid = player.getUniqueId();

        if ("pack:toggle_remember".equalsIgnoreCase(action)) {
            boolean current = plugin.getPlayerDataManager().isPackPromptRemembered(uuid);
            plugin.getPlayerDataManager().setPackPromptRemembered(uuid, !current);
            com.calverel.sticker.util.SoundUtil.playButtonNavClick(player, 1.4f);
            // Refresh item lore
            new PackPromptMenu(plugin, player).open();
        } else if ("pack:full_gui".equalsIgnoreCase(action)) {
            // The full and stickers-only choices differ only in the stored decision string, the
            // sound and the message. Both send the same pack, forced or not according to the
            // config.
            com.calverel.sticker.util.SoundUtil.playLevelUp(player);
            player.closeInventory();
            plugin.getPlayerDataManager().setPackDecision(uuid, "FULL_GUI");
            plugin.getPlayerDataManager().setHasPromptedPack(uuid, true);
            player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-choice-full-success"));
            plugin.getResourcePackManager().sendPack(player, plugin.getConfigManager().isPackForce());
        } else if ("pack:stickers_only".equalsIgnoreCase(action)) {
            com.calverel.sticker.util.SoundUtil.playSound(player, 0.8f, 1.2f, "ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
            player.closeInventory();
            plugin.getPlayerDataManager().setPackDecision(uuid, "STICKERS_ONLY");
            plugin.getPlayerDataManager().setHasPromptedPack(uuid, true);
            player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-choice-stickers-success"));
            plugin.getResourcePackManager().sendPack(player, plugin.getConfigManager().isPackForce());
        } else if ("pack:decline".equalsIgnoreCase(action)) {
            com.calverel.sticker.util.SoundUtil.playNoteBass(player, 0.8f, 0.7f);
            player.closeInventory();
            plugin.getPlayerDataManager().setPackDecision(uuid, "DECLINED");
            plugin.getPlayerDataManager().setHasPromptedPack(uuid, true);
            // Clear the pack and send the decline warning
            plugin.getResourcePackManager().clearPack(player);
            player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-declined-warning"));
        }
    }

    /**
     * Runs an import chosen in the wizard. dryRun decides whether this run only reports what it
     * would import. guiToggleDryRun is the wizard's own setting and is used only to rebuild the
     * wizard state afterwards, so a right-click dry run does not switch the wizard's toggle on.
     * The inventory closes up front, and the result is handled on the player's scheduler once the
     * import future completes.
     */
    private void triggerGuiImport(Player player, String rawSource, String modeStr, boolean dryRun, boolean guiToggleDryRun) {
        player.closeInventory();
        com.calverel.sticker.util.SoundUtil.playButtonClick(player);
        com.calverel.sticker.manager.PackImportManager.ImportOptions opts = new com.calverel.sticker.manager.PackImportManager.ImportOptions();
        opts.rawSource = rawSource;
        // ImportTargetMode.fromString turns the wizard's mode text, such as "EMOJI", into the enum
        // the import uses.
        opts.targetMode = com.calverel.sticker.manager.PackImportManager.ImportTargetMode.fromString(modeStr);
        opts.dryRun = dryRun;

        player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-started", java.util.Collections.singletonMap("source", rawSource)));
        plugin.getPackImportManager().importAdvancedAsync(opts).thenAccept(res -> {
            com.calverel.sticker.util.SchedulerUtil.runEntity(plugin, player, () -> {
                // The import can finish after the player has logged off, and then nothing is sent
                // and no menu is opened.
                if (!player.isOnline()) return;
                if (!res.success) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-failed", java.util.Collections.singletonMap("error", res.errorMessage != null ? res.errorMessage : "Unknown error")));
                    com.calverel.sticker.util.SoundUtil.playNoteBass(player, 1.0f, 0.5f);
                    return;
                }
                // A dry run reports sticker and emoji counts with skipped entries and missing
                // textures. A real import reports the imported total and the backup id, which is
                // "none" when backupId is null.
                if (res.dryRun) {
                    java.util.Map<String, String> ph = new java.util.HashMap<>();
                    ph.put("source", res.detectedSourceType.getDisplayName());
                    ph.put("stickers", String.valueOf(res.stickerCount));
                    ph.put("emojis", String.valueOf(res.emojiCount));
                    ph.put("skipped", String.valueOf(res.skippedCount));
                    ph.put("missing", String.valueOf(res.missingTextureCount));
                    ph.put("time", String.valueOf(res.elapsedTimeMs));
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-dryrun-success", ph));
                    com.calverel.sticker.util.SoundUtil.playExpPickup(player, 1.4f);
                } else {
                    java.util.Map<String, String> ph = new java.util.HashMap<>();
                    ph.put("count", String.valueOf(res.importedCount));
                    ph.put("stickers", String.valueOf(res.stickerCount));
                    ph.put("emojis", String.valueOf(res.emojiCount));
                    ph.put("source", res.detectedSourceType.getDisplayName());
                    // Both categories are shown only when emojis went into a different one:
                    // category "anime" with emoji category "anime_emoji" gives "anime /
                    // anime_emoji", while a null or equal emoji category gives just "anime".
                    ph.put("category", res.emojiCategory != null && !res.emojiCategory.equals(res.category) ? res.category + " / " + res.emojiCategory : res.category);
                    ph.put("time", String.valueOf(res.elapsedTimeMs));
                    ph.put("backup", res.backupId != null ? res.backupId : "none");
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-import-migration-success", ph));
                    com.calverel.sticker.util.SoundUtil.playLevelUp(player);
                }
                // Return to the import wizard
                new AdminMenu(plugin, player, AdminMenu.AdminView.IMPORT_WIZARD, 0, null, modeStr + ":" + guiToggleDryRun).open();
            });
        });
    }
}
