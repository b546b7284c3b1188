package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.StickerMenu;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.PdcUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * QuickAccessListener provides shortcuts to the Sticker Catalog Menu.
 * Combines the quick access item, Java-Swap-Hands (DoubleTap F), and Bedrock-Sneak (DoubleTap Shift).
 */
public class QuickAccessListener implements Listener {
    private final StickerPlugin plugin;
    private final NamespacedKey itemKey;

    // Spam prevention & double-tap tracking
    private final Map<UUID, Long> lastMenuOpen = new ConcurrentHashMap<>();
    /**
     * Each map holds the time of a first tap. A second tap inside the window opens the menu and
     * clears the entry, so a third tap starts a new pair.
     */
    private final Map<UUID, Long> lastFPress = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSneakPress = new ConcurrentHashMap<>();

    public QuickAccessListener(StickerPlugin plugin) {
        this.plugin = plugin;
        // The key is namespaced by this plugin. Items carrying it are recognised whatever their
        // name.
        this.itemKey = new NamespacedKey(plugin, "quick_access_item");
    }

    /**
     * Constructs and returns a ready-to-use Quick Access Item (Nether Star).
     */
    public ItemStack createQuickAccessItem() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ItemUtil.setDisplayName(meta, "<gradient:#FF5555:#FFAA00><b>✦ Sticker Catalog ✦</b></gradient>");
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Right-click or tap while holding</gray>");
            lore.add("<gray>to instantly open the sticker catalog!</gray>");
            lore.add("");
            lore.add("<yellow>▶ Right-Click: Open Catalog</yellow>");
            ItemUtil.setLore(meta, lore);
            
            // Embed our namespaced PDC byte key
            PdcUtil.setByte(meta, itemKey, (byte) 1);
            
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Checks if an ItemStack is our quick-access nether star.
     */
    public boolean isQuickAccessItem(ItemStack item) {
        if (item == null || ItemUtil.isAir(item) || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Check primary NamespacedKey, then fall back to the stripped display name
        if (PdcUtil.hasByte(meta, itemKey)) {
            return true;
        }
        if (meta.hasDisplayName()) {
            String name = ColorUtil.stripColor(meta.getDisplayName());
            return name.contains("Sticker Catalog");
        }
        return false;
    }

    /**
     * Opens the appropriate menu for the requesting player (Java or Bedrock).
     */
    private void openMenu(Player player) {
        // Permission is checked before the cooldown, so denied attempts leave no timestamp.
        if (!player.hasPermission("sticker.gui")) return;

        long now = System.currentTimeMillis();
        Long last = lastMenuOpen.get(player.getUniqueId());
        // A 300 ms cooldown stops two triggers close together from opening the menu twice.
        if (last != null && now - last < 300) {
            return; // Ignore double tap opening twice
        }
        lastMenuOpen.put(player.getUniqueId(), now);
        SoundUtil.playButtonClick(player);

        if (plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(player)) {
            // If the Bedrock form cannot be opened, the chest menu is shown instead.
            if (!plugin.getGeyserHook().openBedrockMainMenu(player)) {
                new StickerMenu(plugin, player, null, 0).open();
            }
        } else {
            new StickerMenu(plugin, player, null, 0).open();
        }
    }

    /**
     * DoubleTap [F] press to open for Java Players.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        if (!plugin.getConfigManager().isShortcutsEnabled() || !plugin.getConfigManager().isShortcutsJavaDoubleF()) return;

        Player player = event.getPlayer();
        // Only react when both hands are empty so normal hand swapping is unaffected
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();

        if (ItemUtil.isAir(main) && ItemUtil.isAir(off)) {
            // The swap is cancelled on every tap with both hands empty, including a first tap that
            // opens nothing.
            event.setCancelled(true);
            UUID uuid = player.getUniqueId();
            long now = System.currentTimeMillis();

            Long last = lastFPress.get(uuid);
            // Presses up to 400 ms apart, inclusive, count as a double tap. Presses at 0 and 350
            // ms open the menu; presses at 0 and 401 ms only record the second press.
            if (last != null && (now - last) <= 400) {
                lastFPress.remove(uuid);
                openMenu(player);
            } else {
                lastFPress.put(uuid, now);
            }
        }
    }

    /**
     * DoubleTap Sneak tracker for Geyser Bedrock Edition Players.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSneakToggle(PlayerToggleSneakEvent event) {
        // Only trigger on press down (not up)
        if (!event.isSneaking()) return;
        // Only the master shortcut switch applies here. The Java double-F toggle does not turn
        // this off.
        if (!plugin.getConfigManager().isShortcutsEnabled()) return;

        Player player = event.getPlayer();
        // Limited to Bedrock players, since only they are handled by this sneak shortcut.
        if (plugin.getGeyserHook() == null || !plugin.getGeyserHook().isBedrockPlayer(player)) {
            return;
        }

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();

        // Sneaking is never cancelled, so the player still crouches.
        if (ItemUtil.isAir(main) && ItemUtil.isAir(off)) {
            UUID uuid = player.getUniqueId();
            long now = System.currentTimeMillis();

            Long last = lastSneakPress.get(uuid);
            // The sneak window is 450 ms, slightly wider than the 400 ms F window.
            if (last != null && (now - last) <= 450) {
                lastSneakPress.remove(uuid);
                openMenu(player);
            } else {
                lastSneakPress.put(uuid, now);
            }
        }
    }

    /**
     * Opens the menu when a player interacts while holding the quick access item.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Any click by a player who may open the menu, while holding the item, opens it. The
        // handler also runs for interactions that arrive already cancelled.
        if (isQuickAccessItem(item) && player.hasPermission("sticker.gui")) {
            event.setCancelled(true);
            openMenu(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Per-player timestamps are dropped on quit so the maps do not keep entries for players
        // who have left.
        lastMenuOpen.remove(uuid);
        lastFPress.remove(uuid);
        lastSneakPress.remove(uuid);
    }
}
