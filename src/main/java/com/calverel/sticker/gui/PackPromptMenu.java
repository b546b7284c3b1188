/*
 * Builds and shows a 27-slot chest menu that asks a player how to handle the sticker resource
 * pack, with each label drawn from the plugin's language manager when one exists and from built-in
 * defaults otherwise. open() creates the inventory, paints the decorative panes, then places the
 * four option items, and only then shows it to the player and plays a chime. While the items are
 * placed, each clickable slot is mapped to an action string, which click handling can read back
 * through getActionForSlot. The holder itself is passed when the inventory is created, so the open
 * menu can be traced back to this object.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Interactive 27-slot GUI pop-up that asks the player to choose their pack
 * download settings. Decorated with black and orange panes.
 * Features options for downloading the full GUI pack, stickers-only pack, or
 * skipping download, plus a "Remember my choice" dye toggle. A note chime
 * plays when the menu opens.
 */
public class PackPromptMenu implements InventoryHolder {

    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Assigned in open(), so it holds an inventory only after open() has run.
     */
    private Inventory inventory;
    /**
     * Maps a slot index to an action key such as "pack:full_gui". The keys are fixed, so rendering
     * again overwrites the same four entries instead of adding new ones.
     */
    private final Map<Integer, String> slotActions = new HashMap<>();

    public PackPromptMenu(@NotNull StickerPlugin plugin, @NotNull Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    /**
     * Resolves a message for this player's language. The default is returned directly only when no
     * language manager is present; otherwise it is handed to the manager.
     */
    private String msg(String path, String def) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getRawMessage(player, path, def);
        }
        return def;
    }

    /**
     * A null or empty list from the manager also falls back to the default, so a configured empty
     * list cannot leave an option without lore.
     */
    private List<String> msgList(String path, List<String> def) {
        if (plugin.getLanguageManager() != null) {
            List<String> list = plugin.getLanguageManager().getRawList(player, path);
            return (list != null && !list.isEmpty()) ? list : def;
        }
        return def;
    }

    public void open() {
        String titleRaw = msg("pack-prompt-gui-title", "<gradient:#FF5555:#FFAA00><b>✦ VebaStickers Setup ✦</b></gradient>");
        Component title = ColorUtil.parseGuiText(titleRaw);
        // The inventory is created with this menu as its holder, which is how a click in it can be
        // linked back to this menu's slot actions.
        inventory = MenuUtil.createInventory(this, 27, title);

        // Decoration must come first: it covers all 27 slots, so doing it after renderOptions
        // would cover the option items with panes.
        fillDecoration();
        renderOptions();

        player.openInventory(inventory);
        SoundUtil.playNoteChime(player, 0.7f, 1.4f);
    }

    private void fillDecoration() {
        ItemStack border = ItemUtil.createPane("BLACK", " ");
        ItemStack accent = ItemUtil.createPane("ORANGE", " ");

        // Every slot gets a black pane first, so any slot without an option still holds a filler
        // pane rather than being empty.
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, border);
        }

        // Slots 0, 8, 18 and 26 are the four corners of the 9-by-3 grid (row 0 col 0, row 0 col 8,
        // row 2 col 0, row 2 col 8).
        inventory.setItem(0, accent);
        inventory.setItem(8, accent);
        inventory.setItem(18, accent);
        inventory.setItem(26, accent);
    }

    private void renderOptions() {
        // The remembered flag is read once per render, so the toggle's dye colour and status line
        // show the value as it was when the menu was built.
        boolean remember = plugin.getPlayerDataManager().isPackPromptRemembered(player.getUniqueId());

        // Full Data Option (Slot 11)
        List<String> fullLore = msgList("pack-prompt-full-lore", Arrays.asList(
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<gray>Download the complete HD experience:</gray>",
                "<white>• HD animated chat stickers & emojis</white>",
                "<white>• Modern neon GUI menus & window borders</white>",
                "<white>• Custom crisp icons & badges</white>",
                "",
                "<green>✔ Size: ~7 MB | Downloaded once & cached!</green>",
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<gold><b>▶ Click to Download Full Pack (Recommended)</b></gold>"
        ));
        // Slot 11 is row 1, column 2; this is the only option created with the glowing flag set to
        // true.
        inventory.setItem(11, createItem(Material.EMERALD,
                msg("pack-prompt-full-title", "<gradient:#00FF87:#60EFFF><b>✦ Full HD + Modern GUI ✦</b></gradient> <yellow>★</yellow>"),
                fullLore,
                true));
        slotActions.put(11, "pack:full_gui");

        // Stickers Only Option (Slot 13)
        List<String> stickersLore = msgList("pack-prompt-stickers-lore", Arrays.asList(
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<gray>Download only the sticker emojis:</gray>",
                "<white>• HD animated chat stickers</white>",
                "<white>• Keeps classic vanilla Minecraft chests</white>",
                "",
                "<green>✔ Size: ~7 MB | Downloaded once & cached!</green>",
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<yellow><b>▶ Click to Download Stickers Only</b></yellow>"
        ));
        // Slot 13 is the centre of the middle row, between the full-pack and skip options.
        inventory.setItem(13, createItem(Material.CHEST,
                msg("pack-prompt-stickers-title", "<gradient:#FFD700:#FFA500><b>✦ Stickers Only (Vanilla GUI) ✦</b></gradient>"),
                stickersLore,
                false));
        slotActions.put(13, "pack:stickers_only");

        // Skip Download Option (Slot 15)
        List<String> skipLore = msgList("pack-prompt-skip-lore", Arrays.asList(
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<gray>Do not download any texture pack.</gray>",
                "<white>• Stickers show as text :pepe: in chat</white>",
                "<white>• Zero download overhead or lag</white>",
                "",
                "<gray>You can always download anytime via </gray><yellow>/s pack</yellow>",
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<red><b>▶ Click to Skip / Classic Text Mode</b></red>"
        ));
        inventory.setItem(15, createItem(Material.REDSTONE,
                msg("pack-prompt-skip-title", "<gradient:#FF416C:#FF4B2B><b>✖ Skip Download (Text Mode)</b></gradient>"),
                skipLore,
                false));
        slotActions.put(15, "pack:decline");

        // Remember My Preference Toggle (Slot 22)
        List<String> rememberLore = Arrays.asList(
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<gray>Status: " + (remember ? "<green>✔ Remembered (Won't ask again)</green>" : "<yellow>Ask on each login</yellow>") + "</gray>",
                "",
                "<gray>Click to toggle whether the server</gray>",
                "<gray>remembers your choice permanently.</gray>",
                "<dark_gray>──────────────────────────────</dark_gray>",
                "<yellow>▶ Click to Toggle</yellow>"
        );
        // Lime means the choice is remembered and gray means it is not; only the title comes from
        // the language manager, while this lore is always built in code.
        inventory.setItem(22, ItemUtil.createDye(remember ? "LIME" : "GRAY",
                msg("pack-prompt-remember-title", "<gold><b>Remember My Preference</b></gold>"),
                rememberLore
        ));
        slotActions.put(22, "pack:toggle_remember");
    }

    private ItemStack createItem(Material material, String name, List<String> lore, boolean glowing) {
        return ItemUtil.createCachedItem(material, name, lore, glowing, 0);
    }

    /**
     * Returns null for any slot that has no action, such as a border or accent pane.
     */
    public String getActionForSlot(int slot) {
        return slotActions.get(slot);
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }
}
