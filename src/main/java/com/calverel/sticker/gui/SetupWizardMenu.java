/*
 * Builds a 54-slot chest dashboard where an admin reviews and changes the plugin's main settings
 * from one screen. Each call to open() creates a fresh inventory, paints the border and filler
 * panes, then lays out nine control items whose lore shows live config and manager values. While
 * placing each control, renderControls records the slot's action key in slotActions. handleClick
 * later looks that key up and reacts: it writes and saves config, delegates to the setup, webhook
 * or config managers, opens another menu, or runs a command. Toggles that keep the wizard open
 * call open() again so the lore shows the new value.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.manager.LanguageManager;
import com.calverel.sticker.pack.PackHttpServer;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves one player. Its inventory and slot map are rebuilt together on every open().
 */
public class SetupWizardMenu implements InventoryHolder {

    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Stays null until open() runs for the first time, and each later open() replaces it with a
     * new inventory.
     */
    private Inventory inventory;

    /**
     * Maps a raw slot index to an action key, such as 10 to TOGGLE_PACK_STRATEGY. Border and
     * filler slots never get an entry, so clicks on them are ignored.
     */
    private final Map<Integer, String> slotActions = new HashMap<>();

    public SetupWizardMenu(@NotNull StickerPlugin plugin, @NotNull Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    /**
     * Rebuilds the whole view rather than patching single items. Toggle handlers call it again
     * after changing config so every lore line is re-read.
     */
    public void open() {
        inventory = MenuUtil.createInventory(this, 54,
                ColorUtil.parseGuiText("<gradient:#FF5555:#FFAA00><b>✦ VebaStickers Setup Wizard ✦</b></gradient>"));
        // Clearing first means the map only holds the slots placed by the render pass below.
        slotActions.clear();

        // Background must come first: it fills every empty slot with gray, and renderControls then
        // overwrites the control slots. Reversing the order would not cover the controls, but the
        // controls would already occupy those slots.
        fillBackground();
        renderControls();

        player.openInventory(inventory);
        SoundUtil.playChestOpen(player);
    }

    private void fillBackground() {
        ItemStack borderCyan = ItemUtil.createPane("CYAN", " ");
        ItemStack borderOrange = ItemUtil.createPane("ORANGE", " ");
        ItemStack fillerGray = ItemUtil.createPane("GRAY", " ");

        // Top row is slots 0-8 and bottom row is slots 45-53, alternating by column. For example,
        // i=0 puts orange at slots 0 and 45, and i=1 puts cyan at slots 1 and 46.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, (i % 2 == 0) ? borderOrange : borderCyan);
            inventory.setItem(45 + i, (i % 2 == 0) ? borderOrange : borderCyan);
        }
        // Side borders for rows 1-4: the left column is slots 9, 18, 27, 36 and the right column
        // is 17, 26, 35, 44.
        for (int row = 1; row <= 4; row++) {
            inventory.setItem(row * 9, borderCyan);
            inventory.setItem(row * 9 + 8, borderCyan);
        }

        // At this point the only null slots are the 28 interior ones (10-16, 19-25, 28-34, 37-43),
        // which all become gray before controls replace some of them.
        for (int i = 0; i < 54; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, fillerGray);
            }
        }
    }

    private void renderControls() {
        // --- 1. RESOURCE PACK STRATEGY ---
        String currentStrategy = plugin.getConfig().getString("pack-delivery.strategy", "AUTO");
        // The HTTP server object may be null. The status line shows ACTIVE only when it exists and
        // reports running; otherwise it shows DISABLED.
        PackHttpServer httpSrv = plugin.getResourcePackManager().getHttpServer();
        boolean httpRunning = httpSrv != null && httpSrv.isRunning();
        // With no server object, the port falls back to the configured port. That value only
        // reaches the lore when the server is running, so in practice it is never displayed.
        int httpPort = httpSrv != null ? httpSrv.getPort() : plugin.getConfigManager().getHttpServerPort();
        boolean autoPrompt = plugin.getConfig().getBoolean("resource-pack.send-on-join", true);

        List<String> packLore = new ArrayList<>();
        packLore.add("<dark_gray>Delivery Strategy</dark_gray>");
        packLore.add("");
        packLore.add(" <gray>• Current Mode: <yellow><b>" + currentStrategy + "</b></yellow></gray>");
        packLore.add(" <gray>• Internal HTTP Server: " + (httpRunning ? "<green>ACTIVE (Port " + httpPort + ")</green>" : "<red>DISABLED</red>") + "</gray>");
        packLore.add(" <gray>• Prompt on Join: " + (autoPrompt ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>");
        packLore.add("");
        packLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        packLore.add("<yellow>Left-Click: <gray>Cycle Delivery Mode (AUTO ➔ HTTP ➔ EXTERNAL)</gray></yellow>");
        packLore.add("<yellow>Right-Click: <gray>Toggle Auto-Prompt on Login</gray></yellow>");
        inventory.setItem(10, createItem(Material.CHEST, "<gold><b>1. Resource Pack Delivery</b></gold>", packLore));
        slotActions.put(10, "TOGGLE_PACK_STRATEGY");

        // --- 2. DISCORD INTEGRATION ---
        boolean discordEnabled = plugin.getConfig().getBoolean("discord.webhook.enabled", false);
        // The URL is trimmed so a whitespace-only value counts as empty and shows "Not
        // Configured".
        String discordUrl = plugin.getConfig().getString("discord.webhook.url", "").trim();
        String discordMode = plugin.getConfig().getString("discord.webhook.mode", "ALL_CHAT");

        List<String> discordLore = new ArrayList<>();
        discordLore.add("<dark_gray>Live Chat & Sticker Mirror (No Bots!)</dark_gray>");
        discordLore.add("");
        discordLore.add(" <gray>• Status: " + (discordEnabled ? "<green><b>ENABLED</b></green>" : "<red><b>DISABLED</b></red>") + "</gray>");
        discordLore.add(" <gray>• Mode: <yellow>" + discordMode + "</yellow></gray>");
        // A URL longer than 25 characters is cut to its first 25 plus "...". A 60-character URL
        // therefore shows 25 characters, while a 20-character URL shows in full.
        discordLore.add(" <gray>• Webhook URL: <white>" + (discordUrl.isEmpty() ? "<red>Not Configured (Empty)</red>" : "Configured (" + (discordUrl.length() > 25 ? discordUrl.substring(0, 25) + "..." : discordUrl) + ")") + "</white></gray>");
        discordLore.add(" <gray>• Avatars: <aqua>3D Player Head (mc-heads.net)</aqua></gray>");
        discordLore.add("");
        discordLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        discordLore.add("<yellow>Left-Click: <gray>Toggle Webhook On/Off</gray></yellow>");
        discordLore.add("<yellow>Right-Click: <gray>Send Live Ping Test to Discord</gray></yellow>");
        discordLore.add("<gold>Shift-Click: <gray>Open Advanced Discord Settings Panel ⚙</gray></gold>");
        inventory.setItem(12, ItemUtil.createDye("BLUE", "<aqua><b>2. Discord Webhook Integration</b></aqua>", discordLore));
        slotActions.put(12, "TOGGLE_DISCORD");

        // --- 3. DEFAULT STICKER/EMOJI SAMPLES ---
        int totalStickers = plugin.getStickerManager().getAllStickersOnly().size();
        int totalEmojis = plugin.getStickerManager().getAllEmojis().size();

        List<String> contentLore = new ArrayList<>();
        contentLore.add("<dark_gray>Sample Stickers & Emojis Manager</dark_gray>");
        contentLore.add("");
        contentLore.add(" <gray>• Registered Stickers: <white><b>" + totalStickers + "</b> items</white></gray>");
        contentLore.add(" <gray>• Registered Emojis: <white><b>" + totalEmojis + "</b> items</white></gray>");
        contentLore.add("");
        contentLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        contentLore.add("<green>Left-Click: <gray>Keep & Confirm Default Content</gray></green>");
        contentLore.add("<red>Right-Click: <gray>1-Click PURGE All Defaults (Clean Slate)</gray></red>");
        contentLore.add("<gold>Shift+Left-Click: <gray>Restore Default Sample Content</gray></gold>");
        inventory.setItem(14, createItem(Material.PAINTING, "<yellow><b>3. Default Sample Content</b></yellow>", contentLore));
        slotActions.put(14, "MANAGE_DEFAULTS");

        // --- 4. FLOATING STICKERS ---
        boolean holoEnabled = plugin.getConfig().getBoolean("floating-stickers.enabled", true);
        String holoType = plugin.getConfig().getString("floating-stickers.type", "ARMOR_STAND");

        List<String> holoLore = new ArrayList<>();
        holoLore.add("<dark_gray>3D Floating Chat Holograms</dark_gray>");
        holoLore.add("");
        holoLore.add(" <gray>• Status: " + (holoEnabled ? "<green><b>ENABLED</b></green>" : "<red><b>DISABLED</b></red>") + "</gray>");
        holoLore.add(" <gray>• Engine Type: <yellow>" + holoType + "</yellow></gray>");
        holoLore.add(" <gray>• Cross-Play: <aqua>Visible to Java + Bedrock</aqua></gray>");
        holoLore.add("");
        holoLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        holoLore.add("<yellow>Left-Click: <gray>Toggle Holograms On/Off</gray></yellow>");
        inventory.setItem(16, createItem(Material.ARMOR_STAND, "<light_purple><b>4. 3D Floating Stickers</b></light_purple>", holoLore));
        slotActions.put(16, "TOGGLE_HOLO");

        // --- 5. LANGUAGE SETTINGS ---
        String currentLang = plugin.getConfig().getString("language", "en");
        List<String> langLore = new ArrayList<>();
        langLore.add("<dark_gray>Internationalization (i18n)</dark_gray>");
        langLore.add("");
        // The code is upper-cased only for display, so "en" shows as "EN". The display name is
        // looked up from the raw config value.
        langLore.add(" <gray>• Default Server Language: <white><b>" + currentLang.toUpperCase() + "</b> (" + LanguageManager.getDisplayName(currentLang) + ")</white></gray>");
        langLore.add(" <gray>• Per-Player Locale: <green>Enabled</green></gray>");
        langLore.add("");
        langLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        langLore.add("<yellow>Click to open Language Selection Menu</yellow>");
        inventory.setItem(28, createItem(Material.BOOK, "<green><b>5. Server Language (i18n)</b></green>", langLore));
        slotActions.put(28, "OPEN_LANGUAGES");

        // --- 6. SOUNDS ---
        boolean soundEnabled = plugin.getConfig().getBoolean("sound.enabled", true);
        List<String> soundLore = new ArrayList<>();
        soundLore.add("<dark_gray>Audio Feedback</dark_gray>");
        soundLore.add("");
        soundLore.add(" <gray>• Status: " + (soundEnabled ? "<green><b>ENABLED</b></green>" : "<red><b>DISABLED</b></red>") + "</gray>");
        // The configured sound name is shown as written, with the chime sound key as the fallback
        // when unset.
        soundLore.add(" <gray>• Sound: <yellow>" + plugin.getConfig().getString("sound.name", "block.note_block.chime") + "</yellow></gray>");
        soundLore.add("");
        soundLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        soundLore.add("<yellow>Click to toggle sound effects</yellow>");
        inventory.setItem(30, createItem(Material.NOTE_BLOCK, "<gold><b>6. Sound Feedback Effects</b></gold>", soundLore));
        slotActions.put(30, "TOGGLE_SOUND");

        // --- 7. VERIFICATION ---
        List<String> verifyLore = new ArrayList<>();
        verifyLore.add("<dark_gray>Integrity Diagnostic</dark_gray>");
        verifyLore.add("");
        verifyLore.add(" <gray>Validates HD textures, models, font JSONs,</gray>");
        verifyLore.add(" <gray>and internal HTTP server status.</gray>");
        verifyLore.add("");
        verifyLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        verifyLore.add("<yellow>Click to run health check report</yellow>");
        inventory.setItem(32, createItem(Material.COMPASS, "<aqua><b>7. Verify System Health</b></aqua>", verifyLore));
        slotActions.put(32, "RUN_VERIFY");

        // --- 8. WELCOME BOOK ---
        List<String> bookLore = new ArrayList<>();
        bookLore.add("<dark_gray>Interactive Book & Quill</dark_gray>");
        bookLore.add("");
        bookLore.add(" <gray>Open the flippable Welcome Guide Book</gray>");
        bookLore.add(" <gray>with clickable quick-action buttons.</gray>");
        bookLore.add("");
        bookLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        bookLore.add("<yellow>Click to open Setup Book</yellow>");
        inventory.setItem(34, createItem(Material.WRITTEN_BOOK, "<yellow><b>8. Read Setup Book Guide</b></yellow>", bookLore));
        slotActions.put(34, "OPEN_BOOK");

        // --- 9. SAVE & COMPLETE ---
        List<String> saveLore = new ArrayList<>();
        saveLore.add("<dark_gray>Finish Onboarding</dark_gray>");
        saveLore.add("");
        saveLore.add(" <green>• Saves all settings to disk</green>");
        saveLore.add(" <green>• Marks initial setup as complete</green>");
        saveLore.add(" <green>• Closes wizard dashboard</green>");
        saveLore.add("");
        saveLore.add("<dark_gray>──────────────────────────────</dark_gray>");
        saveLore.add("<yellow><b>▶ Click to Save & Finish Setup</b></yellow>");
        // Slot 49 is the middle of the bottom row (i=4, an orange border pane), which this control
        // replaces.
        inventory.setItem(49, createItem(Material.EMERALD_BLOCK, "<green><b>✔ FINISH & SAVE SETUP</b></green>", saveLore));
        slotActions.put(49, "COMPLETE_SETUP");
    }

    /**
     * The slot is the raw inventory index, and the click flags come from the caller. An unmapped
     * slot returns at once. Branch order decides combined clicks: in TOGGLE_DISCORD shift is
     * tested first, so shift+right opens the settings panel, while in MANAGE_DEFAULTS right is
     * tested first, so shift+right purges.
     */
    public void handleClick(int slot, boolean isRightClick, boolean isShiftClick) {
        String action = slotActions.get(slot);
        if (action == null) return;

        switch (action) {
            case "TOGGLE_PACK_STRATEGY" -> {
                // Right-click flips send-on-join, and any other click cycles the delivery
                // strategy.
                if (isRightClick) {
                    // Toggled through ConfigManager so the cached value the join listener reads
                    // changes at once, and config.yml is saved.
                    boolean cur = plugin.getConfigManager().isPackSendOnJoin();
                    plugin.getConfigManager().togglePackSendOnJoin();
                    player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Resource pack send-on-join set to: <b>" + (!cur) + "</b></yellow>"));
                } else {
                    // Upper-casing lets a lowercase "auto" or "http" advance normally. AUTO goes
                    // to HTTP, HTTP goes to EXTERNAL, and anything else, including EXTERNAL or an
                    // unknown value, goes back to AUTO.
                    String cur = plugin.getConfig().getString("pack-delivery.strategy", "AUTO").toUpperCase();
                    String next = "AUTO".equals(cur) ? "HTTP" : ("HTTP".equals(cur) ? "EXTERNAL" : "AUTO");
                    plugin.getConfig().set("pack-delivery.strategy", next);
                    // The value is saved straight to config.yml. Unlike send-on-join, no manager
                    // is told of the new strategy here.
                    plugin.saveConfig();
                    player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Pack delivery strategy updated to: <b>" + next + "</b></yellow>"));
                }
                // Both branches reopen the wizard so the Current Mode and Prompt on Join lines
                // refresh.
                open();
            }
            case "TOGGLE_DISCORD" -> {
                if (isShiftClick) {
                    new DiscordSettingsMenu(plugin, player).open();
                } else if (isRightClick) {
                    // The menu closes before the webhook test starts and is not reopened. The
                    // result message is sent whenever the returned future completes.
                    player.closeInventory();
                    player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Testing Discord Webhook connection...</yellow>"));
                    plugin.getDiscordWebhookManager().testWebhook(player).thenAccept(res -> {
                        player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + res));
                    });
                } else {
                    // Left-click flips the enabled flag and saves it, then reloads the webhook
                    // manager's config so it picks up the new flag.
                    boolean cur = plugin.getConfig().getBoolean("discord.webhook.enabled", false);
                    plugin.getConfig().set("discord.webhook.enabled", !cur);
                    plugin.saveConfig();
                    plugin.getDiscordWebhookManager().reloadConfig();
                    player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Discord Webhook integration set to: <b>" + (!cur ? "ENABLED" : "DISABLED") + "</b></yellow>"));
                    open();
                }
            }
            case "MANAGE_DEFAULTS" -> {
                // Purge and restore both close the wizard first and leave all messaging to the
                // setup manager.
                if (isRightClick) {
                    player.closeInventory();
                    plugin.getSetupManager().purgeAllDefaults(player);
                } else if (isShiftClick) {
                    player.closeInventory();
                    plugin.getSetupManager().restoreAllDefaults(player);
                } else {
                    // A plain left-click changes nothing and only confirms in chat. The wizard
                    // stays open without being rebuilt.
                    player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green>Default sample content confirmed active.</green>"));
                }
            }
            case "TOGGLE_HOLO" -> {
                // The flag is written and saved directly in the plugin config. No manager reload
                // is called here, unlike the Discord and sound paths.
                boolean cur = plugin.getConfig().getBoolean("floating-stickers.enabled", true);
                plugin.getConfig().set("floating-stickers.enabled", !cur);
                plugin.saveConfig();
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>3D Floating Stickers set to: <b>" + (!cur ? "ENABLED" : "DISABLED") + "</b></yellow>"));
                open();
            }
            case "OPEN_LANGUAGES" -> {
                new AdminMenu(plugin, player, AdminMenu.AdminView.LANGUAGES).open();
            }
            case "TOGGLE_SOUND" -> {
                // The value is read before toggleSound so the message reports the new state as
                // !cur. The toggle itself goes through ConfigManager.
                boolean cur = plugin.getConfigManager().isSoundEnabled();
                plugin.getConfigManager().toggleSound();
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<yellow>Sound effects set to: <b>" + (!cur ? "ENABLED" : "DISABLED") + "</b></yellow>"));
                open();
            }
            case "RUN_VERIFY" -> {
                player.closeInventory();
                // Bukkit runs the command with the player as sender, so the player's own
                // permissions decide whether verify runs.
                Bukkit.dispatchCommand(player, "vsa verify");
            }
            case "OPEN_BOOK" -> {
                player.closeInventory();
                plugin.getSetupManager().openWelcomeBook(player);
            }
            case "COMPLETE_SETUP" -> {
                // Setup is marked complete before saving, so whatever markSetupCompleted writes to
                // config is included in the saved file.
                plugin.getSetupManager().markSetupCompleted(player);
                plugin.saveConfig();
                player.closeInventory();
                // The success sound and message come after closing, so they play once the wizard
                // is gone.
                SoundUtil.playSuccessChallenge(player);
                ColorUtil.sendMessage(player, plugin.getConfigManager().getPrefix()
                        + "<green><b>✔ Setup wizard completed successfully!</b> Welcome to VebaStickers.</green>");
            }
            // Every key placed in slotActions has its own case, so this branch only catches keys
            // added without a matching handler.
            default -> {
            }
        }
    }

    /**
     * Every control item except the Discord dye is built through this wrapper around ItemUtil's
     * cached item builder.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        return ItemUtil.createCachedItem(mat, name, lore);
    }

    /**
     * Convenience overload that passes an empty lore list.
     */
    private ItemStack createItem(Material mat, String name) {
        return createItem(mat, name, Collections.emptyList());
    }

    /**
     * Returns whatever the latest open() built, or null if open() has not been called yet.
     */
    @Override
    public @NotNull Inventory getInventory() { return inventory; }
}
