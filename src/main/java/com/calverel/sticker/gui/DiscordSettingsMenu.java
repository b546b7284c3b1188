/*
 * Builds a 54-slot chest menu that shows the Discord webhook manager's settings and turns clicks
 * into feature toggles, mode cycling, info messages, a test ping, or navigation back. open()
 * creates the inventory and paints the border and gray filler. renderControls() then places every
 * control and records an action key for its slot in slotActions. handleClick() looks up that key,
 * calls the manager, messages the player, and then plays a click sound and re-renders so the items
 * show the new state. slotActions is the only state shared between rendering and clicks, and
 * renderControls() writes into the inventory, so open() must run before either is used.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.discord.DiscordWebhookManager;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;
import com.calverel.sticker.util.SchedulerUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Discord webhook settings menu.
 * Includes feature flag toggles, avatar provider and forwarding mode cycling,
 * webhook URL info and a connection test ping.
 */
public class DiscordSettingsMenu implements InventoryHolder {

    /**
     * Fetched fresh on every render and every click for its webhook manager and config prefix. A
     * null manager makes both paths stop early.
     */
    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Chosen at construction. It decides both the back button's text and whether BACK_NAV opens
     * AdminMenu or SetupWizardMenu.
     */
    private final boolean returnToAdmin;
    /**
     * Stays null until open() runs. fillBackground(), renderControls() and getInventory() all read
     * it, so none of them works on a menu that was never opened.
     */
    private Inventory inventory;

    /**
     * Maps a slot index to an action key such as "TOGGLE_CHAT". renderControls() fills it and
     * handleClick() reads it. Border and filler slots never get an entry, so clicks on them are
     * ignored.
     */
    private final Map<Integer, String> slotActions = new HashMap<>();

    /**
     * Convenience constructor that passes false for returnToAdmin, so the back button leads to the
     * setup wizard.
     */
    public DiscordSettingsMenu(@NotNull StickerPlugin plugin, @NotNull Player player) {
        this(plugin, player, false);
    }

    public DiscordSettingsMenu(@NotNull StickerPlugin plugin, @NotNull Player player, boolean returnToAdmin) {
        this.plugin = plugin;
        this.player = player;
        this.returnToAdmin = returnToAdmin;
    }

    /**
     * Passes the menu itself as the inventory holder, so getInventory() on this object returns the
     * same 54-slot inventory. Background is painted first and controls second, so each control
     * overwrites the filler in its slot.
     */
    public void open() {
        this.inventory = MenuUtil.createInventory(this, 54, ColorUtil.parseGuiText(
                "<gradient:#5865F2:#57F287><b>✦ Discord Webhook Settings ✦</b></gradient>"));
        // Drops any mappings left from an earlier opening before the new layout is registered.
        // renderControls() clears the map again as well.
        slotActions.clear();

        // Filler
        fillBackground();

        // Render settings
        renderControls();

        // Opened only after both passes have run, so the player never sees a half-drawn menu.
        player.openInventory(inventory);
        SoundUtil.playChestOpen(player);
    }

    /**
     * Paints the frame and then fills every remaining empty slot with gray panes. Slots 26 and 44
     * sit on the right edge, but renderControls() later places controls over them.
     */
    private void fillBackground() {
        ItemStack borderBlue = ItemUtil.createPane("BLUE", " ");
        ItemStack borderCyan = ItemUtil.createPane("CYAN", " ");
        ItemStack fillerGray = ItemUtil.createPane("GRAY", " ");

        // Top row 0-8 and bottom row 45-53 alternate by column: even indexes get blue and odd get
        // cyan. For example, slot 0 is blue, slot 1 is cyan, slot 45 is blue and slot 46 is cyan.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, (i % 2 == 0) ? borderBlue : borderCyan);
            inventory.setItem(45 + i, (i % 2 == 0) ? borderBlue : borderCyan);
        }
        // Paints the left and right edges of rows 1 to 4 in blue. Row 1 gives slots 9 and 17, and
        // row 4 gives slots 36 and 44.
        for (int row = 1; row <= 4; row++) {
            inventory.setItem(row * 9, borderBlue);
            inventory.setItem(row * 9 + 8, borderBlue);
        }

        // Runs after the frame so that only slots still empty receive filler. In a freshly created
        // inventory this is exactly the interior, slots 10-16, 19-25, 28-34 and 37-43.
        for (int i = 0; i < 54; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, fillerGray);
            }
        }
    }

    /**
     * Rebuilds every control from the manager's current state and re-registers all slot actions.
     * handleClick() calls it after each change. With no manager it returns after clearing the map,
     * which leaves every slot without an action, so clicks do nothing.
     */
    public void renderControls() {
        slotActions.clear();

        // Re-read on each render rather than kept in a field, so the menu always reflects
        // whichever manager the plugin currently holds.
        DiscordWebhookManager mgr = plugin.getDiscordWebhookManager();
        if (mgr == null) {
            return;
        }

        // 1. Master Toggle (Slot 10)
        boolean master = mgr.isMasterEnabled();
        // The master control uses a colored dye (lime when on, gray when off) instead of
        // createItem(). Its lore reports "Not Set" when getWebhookUrl() returns an empty string.
        inventory.setItem(10, ItemUtil.createDye(
                master ? "LIME" : "GRAY",
                master ? "<green><b>\ud83d\udd0c Master Discord Webhook: ACTIVE</b></green>" : "<red><b>\ud83d\udd0c Master Discord Webhook: DISABLED</b></red>",
                Arrays.asList(
                        "<gray>Master toggle for all Discord bridge features.</gray>",
                        "",
                        " <gray>\u2022 Current State: " + (master ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Primary URL: " + (mgr.getWebhookUrl().isEmpty() ? "<red>Not Set</red>" : "<white>Configured</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Master Webhook On/Off</yellow>"
                )
        ));
        // Each slotActions.put right after a setItem ties that slot to the switch case in
        // handleClick(). A new control needs both calls, or its clicks are ignored.
        slotActions.put(10, "TOGGLE_MASTER");

        // 2. Player Chat Toggle (Slot 12)
        boolean chat = mgr.isChatEnabled();
        // resolveMaterial receives a modern material name followed by an older one. The same
        // pattern recurs for other icons, so the menu can still render on servers where one of the
        // names is missing. The lore also previews getCleanUsername(player) for the viewer.
        inventory.setItem(12, createItem(
                chat ? ItemUtil.resolveMaterial("WRITABLE_BOOK", "BOOK_AND_QUILL") : Material.BOOK,
                chat ? "<green><b>\ud83d\udcac Chat Mirroring: ON</b></green>" : "<red><b>\ud83d\udcac Chat Mirroring: OFF</b></red>",
                Arrays.asList(
                        "<gray>Mirrors in-game player chat messages</gray>",
                        "<gray>to your Discord channel with 3D player heads.</gray>",
                        "",
                        " <gray>\u2022 State: " + (chat ? "<green>ACTIVE</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Prefix Support: " + mgr.getCleanUsername(player) + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Chat Mirroring</yellow>"
                )
        ));
        // Registers slot 12 for TOGGLE_CHAT, which handleClick() maps to toggleFeature("chat").
        slotActions.put(12, "TOGGLE_CHAT");

        // 3. Sticker Embeds Toggle (Slot 14)
        boolean stickers = mgr.isStickersEnabled();
        // The embed flag is only displayed in the lore. This menu registers no slot that toggles
        // it separately; slot 14 sends "stickers" to toggleFeature.
        boolean embeds = mgr.isStickersSendEmbed();
        inventory.setItem(14, createItem(
                stickers ? Material.PAINTING : Material.ITEM_FRAME,
                stickers ? "<gold><b>\ud83d\uddbc\ufe0f Sticker HD Embeds: ON</b></gold>" : "<red><b>\ud83d\uddbc\ufe0f Sticker HD Embeds: OFF</b></red>",
                Arrays.asList(
                        "<gray>Sends high-resolution image embeds and</gray>",
                        "<gray>attachments when players send stickers in chat.</gray>",
                        "",
                        " <gray>\u2022 Sticker Forwarding: " + (stickers ? "<green>ACTIVE</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Image Attachment/Embed: " + (embeds ? "<green>YES</green>" : "<red>NO</red>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Sticker Embeds</yellow>"
                )
        ));
        // Registers slot 14 for TOGGLE_STICKERS.
        slotActions.put(14, "TOGGLE_STICKERS");

        // 4. Emoji Conversion (Slot 16)
        boolean emojis = mgr.isEmojisEnabled();
        // The icon swaps between a name tag and a lead (legacy name "LEASH") depending on the
        // emoji flag.
        inventory.setItem(16, createItem(
                emojis ? Material.NAME_TAG : ItemUtil.resolveMaterial("LEAD", "LEASH"),
                emojis ? "<aqua><b>\ud83d\ude03 Emoji Conversion: ON</b></aqua>" : "<red><b>\ud83d\ude03 Emoji Conversion: OFF</b></red>",
                Arrays.asList(
                        "<gray>Converts :emoji: and unicode symbols</gray>",
                        "<gray>into real Discord emojis (:fire: \u2794 \ud83d\udd25).</gray>",
                        "",
                        " <gray>\u2022 State: " + (emojis ? "<green>ACTIVE</green>" : "<red>DISABLED</red>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Emoji Conversion</yellow>"
                )
        ));
        // Registers slot 16 for TOGGLE_EMOJIS.
        slotActions.put(16, "TOGGLE_EMOJIS");

        // 5. Join Notifications (Slot 19)
        boolean join = mgr.isJoinEnabled();
        // The join, quit, death and advancement controls each show their own use-embed flag as a
        // "Mode" line. Clicking any of them toggles only the event on/off flag, not the mode.
        inventory.setItem(19, createItem(
                join ? Material.EMERALD : Material.POISONOUS_POTATO,
                join ? "<green><b>\ud83d\udfe2 Join Notifications: ON</b></green>" : "<red><b>\ud83d\udfe2 Join Notifications: OFF</b></red>",
                Arrays.asList(
                        "<gray>Sends a notification when a player connects.</gray>",
                        "",
                        " <gray>\u2022 State: " + (join ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Mode: " + (mgr.isJoinUseEmbed() ? "<gold>Embed</gold>" : "<white>Plain Text</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Join Messages</yellow>"
                )
        ));
        // Registers slot 19 for TOGGLE_JOIN.
        slotActions.put(19, "TOGGLE_JOIN");

        // 6. Quit Notifications (Slot 20)
        boolean quit = mgr.isQuitEnabled();
        // The title is red in both states, so the ON/OFF word and the lore's State line are what
        // tell the two apart.
        inventory.setItem(20, createItem(
                quit ? Material.REDSTONE : Material.GUNPOWDER,
                quit ? "<red><b>\ud83d\udd34 Quit Notifications: ON</b></red>" : "<red><b>\ud83d\udd34 Quit Notifications: OFF</b></red>",
                Arrays.asList(
                        "<gray>Sends a notification when a player disconnects.</gray>",
                        "",
                        " <gray>\u2022 State: " + (quit ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Mode: " + (mgr.isQuitUseEmbed() ? "<gold>Embed</gold>" : "<white>Plain Text</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Quit Messages</yellow>"
                )
        ));
        // Registers slot 20 for TOGGLE_QUIT.
        slotActions.put(20, "TOGGLE_QUIT");

        // 7. Death Notifications (Slot 21)
        boolean death = mgr.isDeathEnabled();
        // Shows a skull while death messages are on and a bone while they are off. The skull name
        // falls back to "SKULL_ITEM".
        inventory.setItem(21, createItem(
                death ? ItemUtil.resolveMaterial("SKELETON_SKULL", "SKULL_ITEM") : Material.BONE,
                death ? "<dark_red><b>\u2620\ufe0f Death Notifications: ON</b></dark_red>" : "<red><b>\u2620\ufe0f Death Notifications: OFF</b></red>",
                Arrays.asList(
                        "<gray>Sends in-game death messages with player head.</gray>",
                        "",
                        " <gray>\u2022 State: " + (death ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Mode: " + (mgr.isDeathUseEmbed() ? "<gold>Embed</gold>" : "<white>Plain Text</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Death Messages</yellow>"
                )
        ));
        // Registers slot 21 for TOGGLE_DEATH.
        slotActions.put(21, "TOGGLE_DEATH");

        // 8. Advancement Notifications (Slot 22)
        boolean advancement = mgr.isAdvancementEnabled();
        // Shows a golden apple when advancements are enabled and a plain apple otherwise. The
        // title also gets shorter when the feature is off.
        inventory.setItem(22, createItem(
                advancement ? Material.GOLDEN_APPLE : Material.APPLE,
                advancement ? "<yellow><b>\ud83c\udfc6 Advancements & Achievements: ON</b></yellow>" : "<red><b>\ud83c\udfc6 Advancements: OFF</b></red>",
                Arrays.asList(
                        "<gray>Celebrates player achievements in Discord</gray>",
                        "<gray>with title, description, and accent embed.</gray>",
                        "",
                        " <gray>\u2022 State: " + (advancement ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Mode: " + (mgr.isAdvancementUseEmbed() ? "<gold>Embed</gold>" : "<white>Plain Text</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Advancement Messages</yellow>"
                )
        ));
        // Registers slot 22 for TOGGLE_ADVANCEMENT.
        slotActions.put(22, "TOGGLE_ADVANCEMENT");

        // 9. Server Lifecycle (Slot 23)
        boolean lifecycle = mgr.isLifecycleEnabled();
        // Shows a beacon while start/stop alerts are on and glass while they are off.
        inventory.setItem(23, createItem(
                lifecycle ? Material.BEACON : Material.GLASS,
                lifecycle ? "<light_purple><b>\ud83d\ude80 Server Start/Stop Alerts: ON</b></light_purple>" : "<red><b>\ud83d\ude80 Server Alerts: OFF</b></red>",
                Arrays.asList(
                        "<gray>Notifies Discord when Minecraft server starts</gray>",
                        "<gray>and when the server stops/restarts.</gray>",
                        "",
                        " <gray>\u2022 State: " + (lifecycle ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Server Lifecycle Alerts</yellow>"
                )
        ));
        // Registers slot 23 for TOGGLE_LIFECYCLE.
        slotActions.put(23, "TOGGLE_LIFECYCLE");

        // 10. Mention Filter Toggle (Slot 25)
        boolean mentions = mgr.isChatFilterMentions();
        // Reads isChatFilterMentions() for its state. A click sends the key "mentions" to
        // toggleFeature.
        inventory.setItem(25, createItem(
                mentions ? Material.SHIELD : ItemUtil.resolveMaterial("IRON_BARS", "IRON_FENCE"),
                mentions ? "<aqua><b>\ud83d\udee1\ufe0f Mention Spam Protection: ON</b></aqua>" : "<red><b>\ud83d\udee1\ufe0f Mention Filter: OFF</b></red>",
                Arrays.asList(
                        "<gray>Neutralizes @everyone and @here pings sent</gray>",
                        "<gray>from in-game chat to prevent Discord raid spam.</gray>",
                        "",
                        " <gray>\u2022 Protection: " + (mentions ? "<green>ACTIVE (Safe)</green>" : "<red>DISABLED (Vulnerable)</red>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Mention Filter</yellow>"
                )
        ));
        // Registers slot 25 for TOGGLE_MENTIONS.
        slotActions.put(25, "TOGGLE_MENTIONS");

        // 11. Link Filter Toggle (Slot 26)
        boolean links = mgr.isChatFilterWebLinks();
        // When on, resolveMaterial gets four candidate names in order. When off it gets only the
        // lead pair, so the two states can resolve to different icons on servers that support the
        // first name.
        inventory.setItem(26, createItem(
                links ? ItemUtil.resolveMaterial("CHAIN", "IRON_FENCE", "LEAD", "LEASH") : ItemUtil.resolveMaterial("LEAD", "LEASH"),
                links ? "<aqua><b>\ud83d\udd17 Web Link Filter: ON</b></aqua>" : "<red><b>\ud83d\udd17 Web Link Filter: OFF</b></red>",
                Arrays.asList(
                        "<gray>Censors raw external HTTP/HTTPS URLs sent</gray>",
                        "<gray>in chat before broadcasting to Discord.</gray>",
                        "",
                        " <gray>\u2022 State: " + (links ? "<green>ACTIVE (Filtered)</green>" : "<red>DISABLED (Raw URLs)</red>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Web Link Filter</yellow>"
                )
        ));
        // Registers slot 26 for TOGGLE_LINKS, which overwrites the blue border piece painted there
        // by fillBackground().
        slotActions.put(26, "TOGGLE_LINKS");

        // 12. Message Style Toggle (Slot 28)
        boolean mode = mgr.isJoinUseEmbed();
        // The style label is derived from the join event's use-embed flag alone. A click sends
        // "embeds" to toggleFeature, and the label shows whatever isJoinUseEmbed() returns on the
        // next render.
        inventory.setItem(28, createItem(
                Material.COMPASS,
                "<gold><b>\ud83c\udfa8 Message Style: " + (mode ? "Discord Embeds" : "Plain Text") + "</b></gold>",
                Arrays.asList(
                        "<gray>Choose whether server events (joins, deaths, etc.)</gray>",
                        "<gray>are formatted as colorful Embeds or clean text.</gray>",
                        "",
                        " <gray>\u2022 Current Style: " + (mode ? "<green>Color Accent Embeds</green>" : "<yellow>Simple Plain Text</yellow>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Embeds vs Plain Text</yellow>"
                )
        ));
        // Registers slot 28 for TOGGLE_EMBEDS.
        slotActions.put(28, "TOGGLE_EMBEDS");

        // 13. Avatar Provider (Slot 30)
        String provider = mgr.getAvatarProvider();
        // Shows the provider string exactly as getAvatarProvider() returns it. The "Supported"
        // line is fixed lore text, not read from the manager.
        inventory.setItem(30, createItem(
                ItemUtil.resolveMaterial("PLAYER_HEAD", "SKULL_ITEM"),
                "<light_purple><b>\ud83d\udc64 Avatar Provider: " + provider + "</b></light_purple>",
                Arrays.asList(
                        "<gray>Provider used to generate 3D/2D player head</gray>",
                        "<gray>avatars for Discord webhook messages.</gray>",
                        "",
                        " <gray>\u2022 Current: <yellow><b>" + provider + "</b></yellow></gray>",
                        " <gray>\u2022 Supported: MC_HEADS, CRAVATAR, MINOTAR, VISAGE</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to cycle Avatar Provider</yellow>"
                )
        ));
        // Registers slot 30 for CYCLE_AVATAR; each click advances the provider through
        // cycleAvatarProvider().
        slotActions.put(30, "CYCLE_AVATAR");

        // 14. Forwarding Mode (Slot 32)
        String fMode = mgr.getMode();
        // Shows getMode() as returned. The three mode descriptions above the current value are
        // fixed lore text.
        inventory.setItem(32, createItem(
                Material.DISPENSER,
                "<aqua><b>\ud83d\udce1 Forwarding Mode: " + fMode + "</b></aqua>",
                Arrays.asList(
                        "<gray>Controls which chat messages are forwarded:</gray>",
                        " <gray>\u2022 ALL_CHAT: Every chat message</gray>",
                        " <gray>\u2022 STICKERS_AND_EMOJIS: Only messages with stickers/emojis</gray>",
                        " <gray>\u2022 STICKERS_ONLY: Only standalone stickers</gray>",
                        "",
                        " <gray>\u2022 Current Mode: <yellow><b>" + fMode + "</b></yellow></gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to cycle Forwarding Mode</yellow>"
                )
        ));
        // Registers slot 32 for CYCLE_MODE, which calls cycleMode() on click.
        slotActions.put(32, "CYCLE_MODE");

        // 15. Test Ping (Slot 34)
        inventory.setItem(34, createItem(
                ItemUtil.resolveMaterial("EXPERIENCE_BOTTLE", "EXP_BOTTLE"),
                "<green><b>\u26a1 Send Live Test Webhook</b></green>",
                Arrays.asList(
                        "<gray>Sends an instant test ping to your Discord channel</gray>",
                        "<gray>to verify connectivity, latency, and avatar rendering.</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to dispatch test webhook now</yellow>"
                )
        ));
        // Registers slot 34 for TEST_PING. Its item shows no state, because the result arrives
        // later as a chat message.
        slotActions.put(34, "TEST_PING");

        // 16. Prefix Display Toggle (Slot 38)
        boolean includePrefix = mgr.isChatIncludePrefix();
        // The preview line calls getCleanUsername(player) on each render, so after toggling it
        // shows the name with or without the prefix as the manager now formats it.
        inventory.setItem(38, createItem(
                includePrefix ? Material.GOLD_INGOT : Material.IRON_INGOT,
                includePrefix ? "<gold><b>\ud83c\udff7\ufe0f Player Rank Prefix: ON</b></gold>" : "<red><b>\ud83c\udff7\ufe0f Player Rank Prefix: OFF</b></red>",
                Arrays.asList(
                        "<gray>Prefixes player display names in Discord with</gray>",
                        "<gray>their LuckPerms or Scoreboard rank prefix.</gray>",
                        "",
                        " <gray>\u2022 State: " + (includePrefix ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        " <gray>\u2022 Preview: <white>" + mgr.getCleanUsername(player) + "</white></gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Player Rank Prefix</yellow>"
                )
        ));
        // Registers slot 38 for TOGGLE_PREFIX.
        slotActions.put(38, "TOGGLE_PREFIX");

        // 17. Info: URL (Slot 40)
        String url = mgr.getWebhookUrl();
        // Long URLs are cut to their first 30 characters plus "...". A 45-character URL shows
        // characters 0-29 and an ellipsis, while one of 30 characters or fewer is shown whole. An
        // empty string shows "Not configured".
        inventory.setItem(40, createItem(
                Material.TRIPWIRE_HOOK,
                "<gold><b>\ud83d\udd17 Primary Webhook URL</b></gold>",
                Arrays.asList(
                        "<gray>Target channel for player chat and stickers.</gray>",
                        "",
                        " <gray>\u2022 URL: " + (url.isEmpty() ? "<red>Not configured</red>" : "<white>" + (url.length() > 30 ? url.substring(0, 30) + "..." : url) + "</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>To update: <gray>Use </gray><aqua>/vsa discord seturl <URL></aqua></yellow>"
                )
        ));
        // Info slots only print the command hint on click. They still get an action key so the
        // click produces a message and a sound.
        slotActions.put(40, "INFO_URL");

        // 18. Info: Events URL (Slot 42)
        String eventsUrl = mgr.getEventsWebhookUrl();
        // Uses the same 30-character cut as the primary URL. An empty events URL is displayed as
        // falling back to the primary webhook.
        inventory.setItem(42, createItem(
                Material.PAPER,
                "<aqua><b>\ud83d\udcd1 Events Webhook URL (Optional)</b></aqua>",
                Arrays.asList(
                        "<gray>Separate channel for server logs & player events.</gray>",
                        "",
                        " <gray>\u2022 URL: " + (eventsUrl.isEmpty() ? "<gray>None (Using Primary Webhook)</gray>" : "<white>" + (eventsUrl.length() > 30 ? eventsUrl.substring(0, 30) + "..." : eventsUrl) + "</white>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>To update: <gray>Use </gray><aqua>/vsa discord seteventsurl <URL></aqua></yellow>"
                )
        ));
        // Registers slot 42 for INFO_EVENTS_URL.
        slotActions.put(42, "INFO_EVENTS_URL");

        // 19. Embed Timestamps Toggle (Slot 44)
        boolean timestamp = mgr.isEmbedIncludeTimestamp();
        // Reads isEmbedIncludeTimestamp() for the state. The clock icon falls back to the legacy
        // name "WATCH", and the off state uses a compass.
        inventory.setItem(44, createItem(
                timestamp ? ItemUtil.resolveMaterial("CLOCK", "WATCH") : Material.COMPASS,
                timestamp ? "<yellow><b>\u23f1\ufe0f Embed Timestamps: ON</b></yellow>" : "<red><b>\u23f1\ufe0f Embed Timestamps: OFF</b></red>",
                Arrays.asList(
                        "<gray>Appends real-time UTC ISO-8601 timestamps</gray>",
                        "<gray>to every Discord embed and event card.</gray>",
                        "",
                        " <gray>\u2022 State: " + (timestamp ? "<green>ENABLED</green>" : "<red>DISABLED</red>") + "</gray>",
                        "",
                        "<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>",
                        "<yellow>\u25b6 Click to toggle Embed Timestamps</yellow>"
                )
        ));
        // Registers slot 44 for TOGGLE_TIMESTAMP, replacing the right-edge border piece at that
        // slot.
        slotActions.put(44, "TOGGLE_TIMESTAMP");

        // 20. Back Navigation (Slot 49)
        if (returnToAdmin) {
            // Only the text differs between the two branches. Which menu actually opens is decided
            // again in handleClick() from the same flag.
            inventory.setItem(49, createItem(Material.ARROW,
                    "<yellow><b>\u2b05 Back to Admin Dashboard</b></yellow>",
                    Collections.singletonList("<gray>Return to the enterprise admin panel.</gray>")));
        } else {
            inventory.setItem(49, createItem(Material.ARROW,
                    "<yellow><b>\u2b05 Back to Setup Wizard</b></yellow>",
                    Collections.singletonList("<gray>Return to the main configuration dashboard.</gray>")));
        }
        // Registered in both branches, so slot 49 always navigates back.
        slotActions.put(49, "BACK_NAV");
    }

    /**
     * Resolves the clicked slot to its action key and carries it out. For example, clicking slot
     * 12 finds "TOGGLE_CHAT", calls toggleFeature("chat"), reports the returned state, plays a
     * click sound and re-renders. Slots without a key return silently with no sound.
     */
    public void handleClick(int slot) {
        String action = slotActions.get(slot);
        if (action == null) {
            return;
        }

        // Checked again here because the manager is fetched fresh on each click, not kept from the
        // last render.
        DiscordWebhookManager mgr = plugin.getDiscordWebhookManager();
        if (mgr == null) {
            return;
        }

        // String switch with no default branch. A key that matches no case still falls through to
        // the click sound and re-render below.
        switch (action) {
            case "TOGGLE_MASTER" -> {
                // toggleFeature returns the state after the flip. Every toggle case passes that
                // value straight to sendFeedback, so the message always matches the stored
                // setting.
                boolean newMaster = mgr.toggleFeature("master");
                sendFeedback("Master Webhook", newMaster);
            }
            case "TOGGLE_CHAT" -> {
                boolean newChat = mgr.toggleFeature("chat");
                sendFeedback("Chat Mirroring", newChat);
            }
            case "TOGGLE_STICKERS" -> {
                boolean newStickers = mgr.toggleFeature("stickers");
                sendFeedback("Sticker Embeds", newStickers);
            }
            case "TOGGLE_EMOJIS" -> {
                boolean newEmojis = mgr.toggleFeature("emojis");
                sendFeedback("Emoji Conversion", newEmojis);
            }
            case "TOGGLE_JOIN" -> {
                boolean newJoin = mgr.toggleFeature("join");
                sendFeedback("Join Notifications", newJoin);
            }
            case "TOGGLE_QUIT" -> {
                boolean newQuit = mgr.toggleFeature("quit");
                sendFeedback("Quit Notifications", newQuit);
            }
            case "TOGGLE_DEATH" -> {
                boolean newDeath = mgr.toggleFeature("death");
                sendFeedback("Death Notifications", newDeath);
            }
            case "TOGGLE_ADVANCEMENT" -> {
                boolean newAdv = mgr.toggleFeature("advancement");
                sendFeedback("Advancement Notifications", newAdv);
            }
            case "TOGGLE_LIFECYCLE" -> {
                boolean newLife = mgr.toggleFeature("lifecycle");
                sendFeedback("Server Lifecycle Alerts", newLife);
            }
            case "TOGGLE_MENTIONS" -> {
                boolean newMentions = mgr.toggleFeature("mentions");
                sendFeedback("Mention Spam Protection", newMentions);
            }
            case "TOGGLE_EMBEDS" -> {
                boolean newEmbeds = mgr.toggleFeature("embeds");
                sendFeedback("Embeds Style", newEmbeds);
            }
            case "TOGGLE_LINKS" -> {
                boolean newLinks = mgr.toggleFeature("links");
                sendFeedback("Web Link Filter", newLinks);
            }
            case "TOGGLE_PREFIX" -> {
                boolean newPrefix = mgr.toggleFeature("prefix");
                sendFeedback("Player Rank Prefix", newPrefix);
            }
            case "TOGGLE_TIMESTAMP" -> {
                boolean newTimestamp = mgr.toggleFeature("timestamp");
                sendFeedback("Embed Timestamps", newTimestamp);
            }
            // The provider is read back after cycling, so the message names the value now in
            // effect.
            case "CYCLE_AVATAR" -> {
                mgr.cycleAvatarProvider();
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<green>Avatar Provider set to: <yellow><b>" + mgr.getAvatarProvider() + "</b></yellow></green>"));
            }
            // Same pattern as the avatar case: cycle first, then report getMode().
            case "CYCLE_MODE" -> {
                mgr.cycleMode();
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<green>Discord Forwarding Mode set to: <yellow><b>" + mgr.getMode() + "</b></yellow></green>"));
            }
            // The "testing" message is sent before the request, and the click sound and re-render
            // below happen at once without waiting. The result arrives whenever the returned
            // future completes.
            case "TEST_PING" -> {
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<yellow>Testing Discord Webhook connection...</yellow>"));
                // The reply and sound are handed to SchedulerUtil.runEntity for this player
                // instead of being sent from the callback directly. The result text is appended to
                // the configured prefix unchanged.
                mgr.testWebhook(player).thenAccept(res -> {
                    SchedulerUtil.runEntity(plugin, player, () -> {
                        player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + res));
                        SoundUtil.playExpPickup(player, 1.2f);
                    });
                });
            }
            // Only prints how to set the URL. Nothing is changed, but the sound and re-render
            // still follow.
            case "INFO_URL" -> {
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<yellow>To set primary URL: <white>/vsa discord seturl <URL></white></yellow>"));
            }
            case "INFO_EVENTS_URL" -> {
                player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<yellow>To set events URL: <white>/vsa discord seteventsurl <URL></white></yellow>"));
            }
            // Opens the target menu and then returns, skipping the click sound and the re-render,
            // because this menu's inventory is no longer on screen.
            case "BACK_NAV", "BACK_SETUP" -> {
                if (returnToAdmin) {
                    new AdminMenu(plugin, player).open();
                } else {
                    new SetupWizardMenu(plugin, player).open();
                }
                return;
            }
        }

        // Reached by every action except navigation. The re-render rebuilds items and slot actions
        // in the same inventory the player has open, so changes appear in place.
        SoundUtil.playButtonClick(player);
        renderControls();
    }

    /**
     * Builds a green check message for true and a red cross message for false, prefixed with the
     * configured plugin prefix.
     */
    private void sendFeedback(String feature, boolean status) {
        String msg = status
                ? "<green><b>\u2714</b> " + feature + " is now <yellow>ENABLED</yellow>!</green>"
                : "<red><b>\u2716</b> " + feature + " is now <yellow>DISABLED</yellow>!</red>";
        player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + msg));
    }

    /**
     * Every control item goes through ItemUtil.createCachedItem, with the name and lore written in
     * the same tag markup used throughout the menu.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        return ItemUtil.createCachedItem(material, name, lore);
    }

    /**
     * Overload that passes a null lore for items without description lines.
     */
    private ItemStack createItem(Material material, String name) {
        return createItem(material, name, null);
    }

    /**
     * Returns null if open() has not yet been called.
     */
    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }
}
