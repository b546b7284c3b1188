/*
 * Builds a 54-slot language picker with one book per supported language code, marking the player's
 * current language and the server default. It also records a string action for each clickable
 * slot. open() covers every slot with a black pane first, then draws the language entries and the
 * bottom bar over it. The class does not act on clicks itself; getActionForSlot returns
 * "lang:<code>", "nav:back", "nav:close" or null, and isAdminMode is exposed for whoever handles
 * them.
 */
package com.calverel.sticker.gui;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.manager.LanguageManager;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.MenuUtil;

import java.util.ArrayList;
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
 * Language selection menu — allows players to choose their language,
 * and admins to set the server default language.
 */
public class LanguageMenu implements InventoryHolder {

    private final StickerPlugin plugin;
    private final Player player;
    /**
     * Changes only the title and whether the right-click server-default hint is forced into the
     * lore.
     */
    private final boolean isAdminMode;
    private Inventory inventory;
    /**
     * Maps slots to action strings, filled during open(); the info item at 49 and the background
     * panes have no entry.
     */
    private final Map<Integer, String> slotActions = new HashMap<>();

    // Layout: languages in slots 10-16, 19-25, 28-29
    // Bottom row: nav (45=back, 49=info, 53=close)
    private static final int[] LANGUAGE_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29
    };

    public LanguageMenu(@NotNull StickerPlugin plugin, @NotNull Player player, boolean isAdminMode) {
        this.plugin = plugin;
        this.player = player;
        this.isAdminMode = isAdminMode;
    }

    public void open() {
        String title = isAdminMode
                ? "<gradient:#E0C3FC:#8EC5FC><b>Language</b></gradient> <dark_gray>»</dark_gray> <gray>Server</gray>"
                : "<gradient:#FF5555:#FFAA00><b>Language</b></gradient> <dark_gray>»</dark_gray> <gray>Select</gray>";
        inventory = MenuUtil.createInventory(this, 54, ColorUtil.parseGuiText(title));

        fillBackground();
        renderLanguages();
        renderBottomBar();

        player.openInventory(inventory);
    }

    private void fillBackground() {
        ItemStack bg = ItemUtil.createPane("BLACK", " ");
        // Every slot starts as a black pane, so slots that no language or bottom-bar item uses are
        // never empty.
        for (int i = 0; i < 54; i++)
            inventory.setItem(i, bg);
    }

    private void renderLanguages() {
        String currentPlayerLang = plugin.getLanguageManager().getPlayerLanguage(player).toLowerCase();
        String serverDefaultLang = plugin.getLanguageManager().getServerLanguage().toLowerCase();

        String[] order = LanguageManager.DEFAULT_LANGUAGES;
        // Stops at whichever runs out first: only the first 16 codes of DEFAULT_LANGUAGES get a
        // slot, and any unused slots keep the background pane.
        for (int i = 0; i < order.length && i < LANGUAGE_SLOTS.length; i++) {
            String code = order[i];
            int slot = LANGUAGE_SLOTS[i];

            boolean isCurrentPlayer = code.equalsIgnoreCase(currentPlayerLang);
            // A code can be both the player's language and the server default, in which case both
            // lore lines appear.
            boolean isServerDefault = code.equalsIgnoreCase(serverDefaultLang);

            String flag = LanguageManager.getFlag(code);
            String name = LanguageManager.getDisplayName(code);

            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>────────────────────</dark_gray>");
            lore.add("<gray>Code: <white>" + code.toUpperCase() + "</white></gray>");
            lore.add("<gray>Native: <yellow>" + name + "</yellow></gray>");
            lore.add("<dark_gray>────────────────────</dark_gray>");

            if (isCurrentPlayer) {
                lore.add("<green>✔ Your Active Language</green>");
            }
            if (isServerDefault) {
                lore.add("<aqua>★ Server Default Locale</aqua>");
            }
            lore.add("");
            lore.add("<green>▶ Left-Click: Set as your language</green>");
            // Players with sticker.admin see the server-default hint even outside admin mode.
            if (isAdminMode || player.hasPermission("sticker.admin")) {
                lore.add("<gold>▶ Right-Click: Set as server default</gold>");
            }

            // The active language is shown as an enchanted book and also passed as glowing, so it
            // stands out among the plain books.
            Material mat = isCurrentPlayer ? Material.ENCHANTED_BOOK : Material.BOOK;

            inventory.setItem(slot, createGuiItem(mat,
                    "<gold><b>" + flag + " " + name + " [" + code.toUpperCase() + "]</b></gold>", lore,
                    isCurrentPlayer));
            // The code follows the "lang:" prefix, so whoever reads getActionForSlot can split it
            // off.
            slotActions.put(slot, "lang:" + code);
        }
    }

    private void renderBottomBar() {
        // Back button
        inventory.setItem(45, createGuiItem(Material.ARROW,
                "<yellow><b>◀ Back</b></yellow>",
                Collections.singletonList("<gray>Return to previous menu</gray>"), false));
        slotActions.put(45, "nav:back");

        // Current Settings Info
        String curPlayer = plugin.getLanguageManager().getPlayerLanguage(player);
        String curServ = plugin.getLanguageManager().getServerLanguage();
        List<String> infoLore = Arrays.asList(
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Your Language: <yellow>" + LanguageManager.getFlag(curPlayer) + " "
                        + LanguageManager.getDisplayName(curPlayer) + " [" + curPlayer.toUpperCase() + "]</yellow></gray>",
                "<gray>Server Default: <white>" + LanguageManager.getFlag(curServ) + " "
                        + LanguageManager.getDisplayName(curServ) + " [" + curServ.toUpperCase() + "]</white></gray>",
                "<dark_gray>────────────────────</dark_gray>",
                "<gray>Total Supported: <green>16 Languages</green></gray>");
        inventory.setItem(49, createGuiItem(Material.COMPASS,
                "<gold><b>🌐 Language Information</b></gold>",
                infoLore, false));

        // Close button
        inventory.setItem(53, createGuiItem(Material.BARRIER,
                "<red><b>Close</b></red>", Collections.emptyList(), false));
        slotActions.put(53, "nav:close");
    }

    private ItemStack createGuiItem(Material material, String name, List<String> lore, boolean glowing) {
        // Passes the glowing flag through to ItemUtil.createCachedItem, with a fixed 0 as the last
        // argument.
        return ItemUtil.createCachedItem(material, name, lore, glowing, 0);
    }

    /**
     * Returns null for slots with no action, such as the info item or the background panes.
     */
    public String getActionForSlot(int slot) {
        return slotActions.get(slot);
    }

    public boolean isAdminMode() {
        return isAdminMode;
    }

    /**
     * Returns the inventory from the latest open(); before that the field is unset.
     */
    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
