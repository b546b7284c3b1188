/*
 * Handles the money side of the sticker shop: it reads prices, reports balances, withdraws and
 * deposits, and carries out sticker and pack purchases. Each balance operation picks a currency by
 * name: PLAYER_POINTS (any case) goes to points, and anything else goes to the money balance. For
 * each currency it first tries the economy hook and, when that is unavailable, falls back to the
 * plugin's player data manager. Purchases check in a fixed order: shop enabled, already owned,
 * price, affordability, then withdrawal, and only a successful withdrawal records ownership. Price
 * setters write stickers.yml directly and reload the sticker manager.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.hook.EconomyHook;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SoundUtil;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Manages all economy-related operations for the sticker shop, including
 * transaction validation and execution.
 */
public class EconomyManager {
    private final StickerPlugin plugin;
    /**
     * Created once per manager; its availability checks decide on each call whether the external
     * or internal balance is used.
     */
    private final EconomyHook economyHook;

    public EconomyManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        this.economyHook = new EconomyHook(plugin);
    }

    /**
     * Checks if the sticker economy system is enabled in the configuration.
     *
     * @return true if the system is enabled
     */
    public boolean isEnabled() {
        // Read from the live config on each call rather than cached, so setEnabled takes effect
        // immediately; defaults to enabled.
        return plugin.getConfig().getBoolean("economy.enabled", true);
    }

    /**
     * Sets whether the economy system is enabled.
     *
     * @param enabled New status
     */
    public void setEnabled(boolean enabled) {
        plugin.getConfig().set("economy.enabled", enabled);
        plugin.saveConfig();
    }

    @NotNull
    public EconomyHook getEconomyHook() {
        return economyHook;
    }

    /**
     * Outcome of a purchase attempt; ERROR is returned only when the withdrawal reports failure
     * after affordability passed.
     */
    public enum PurchaseStatus {
        SUCCESS, ALREADY_OWNED, NOT_ENOUGH_FUNDS, ECONOMY_DISABLED, NOT_FOR_SALE, ERROR
    }

    public static class PurchaseResult {
        public final PurchaseStatus status;
        /**
         * Player-facing text with legacy § color codes, built by the purchase methods.
         */
        public final String message;

        public PurchaseResult(PurchaseStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        public boolean isSuccess() {
            return status == PurchaseStatus.SUCCESS;
        }
    }

    /**
     * Gets the price of a sticker, falling back to the configured default if its price is not set.
     */
    public double getStickerPrice(@NotNull com.calverel.sticker.model.Sticker sticker) {
        // A price of zero or less counts as unset. For example, a sticker priced 0 with a default
        // of 25.0 costs 25.0, while with the default of 0.0 it stays 0, which purchaseSticker
        // treats as not for sale.
        if (sticker.getPrice() > 0) return sticker.getPrice();
        return plugin.getConfig().getDouble("economy.default-sticker-price", 0.0);
    }

    /**
     * Gets the price of a category pack, falling back to the configured default if its price is not set.
     */
    public double getPackPrice(@NotNull com.calverel.sticker.model.StickerCategory category) {
        if (category.getPrice() > 0) return category.getPrice();
        return plugin.getConfig().getDouble("economy.default-pack-price", 0.0);
    }

    /**
     * Gets a player's money balance.
     */
    public double getBalance(@NotNull Player player) {
        // The hook's balance takes precedence whenever it is available, the internal balance is
        // read only otherwise, and 0.0 is returned when neither exists.
        if (economyHook.isVaultAvailable()) {
            return economyHook.getVaultBalance(player);
        }
        // Fall back to the internal balance
        if (plugin.getPlayerDataManager() != null) {
            return plugin.getPlayerDataManager().getBalance(player.getUniqueId());
        }
        return 0.0;
    }

    /**
     * Gets a player's PlayerPoints balance.
     */
    public int getPoints(@NotNull Player player) {
        if (economyHook.isPlayerPointsAvailable()) {
            return economyHook.getPlayerPoints(player);
        }
        if (plugin.getPlayerDataManager() != null) {
            return plugin.getPlayerDataManager().getPlayerPoints(player.getUniqueId());
        }
        return 0;
    }

    /**
     * Withdraws funds from player based on the item's target currency.
     */
    public boolean withdraw(@NotNull Player player, double amount, @NotNull String currency) {
        // Non-positive amounts report success without touching any balance.
        if (amount <= 0) return true;
        
        if ("PLAYER_POINTS".equalsIgnoreCase(currency)) {
            if (economyHook.isPlayerPointsAvailable()) {
                // Points are whole numbers: the cast truncates, so 9.99 withdraws 9 points.
                return economyHook.withdrawPlayerPoints(player, (int) amount);
            }
            if (plugin.getPlayerDataManager() != null) {
                return plugin.getPlayerDataManager().withdrawPlayerPoints(player.getUniqueId(), (int) amount);
            }
            // The points currency with no source fails rather than falling back to money.
            return false;
        }

        // Default to VAULT
        if (economyHook.isVaultAvailable()) {
            // Any currency other than PLAYER_POINTS, including an unknown name, is charged to the
            // money balance.
            return economyHook.withdrawVault(player, amount);
        }
        if (plugin.getPlayerDataManager() != null) {
            return plugin.getPlayerDataManager().withdrawBalance(player.getUniqueId(), amount);
        }
        return false;
    }

    /**
     * Deposits funds to player based on the item's target currency.
     */
    public boolean deposit(@NotNull Player player, double amount, @NotNull String currency) {
        // Mirrors withdraw, with the same routing and the same truncation for points; non-positive
        // amounts report success.
        if (amount <= 0) return true;

        if ("PLAYER_POINTS".equalsIgnoreCase(currency)) {
            if (economyHook.isPlayerPointsAvailable()) {
                return economyHook.depositPlayerPoints(player, (int) amount);
            }
            if (plugin.getPlayerDataManager() != null) {
                return plugin.getPlayerDataManager().depositPlayerPoints(player.getUniqueId(), (int) amount);
            }
            return false;
        }

        // Default to VAULT
        if (economyHook.isVaultAvailable()) {
            return economyHook.depositVault(player, amount);
        }
        if (plugin.getPlayerDataManager() != null) {
            return plugin.getPlayerDataManager().depositBalance(player.getUniqueId(), amount);
        }
        return false;
    }

    /**
     * Checks if a player has sufficient funds in the specified currency.
     */
    public boolean canAfford(@NotNull Player player, double price, @NotNull String currency) {
        if (price <= 0) return true;
        if ("PLAYER_POINTS".equalsIgnoreCase(currency)) {
            // Compares against the truncated price, matching what withdraw would take: a 9.99
            // price needs 9 points.
            return getPoints(player) >= (int) price;
        }
        return getBalance(player) >= price;
    }

    /**
     * Formats price based on currency type.
     */
    public String formatPrice(double price, @NotNull String currency) {
        if ("PLAYER_POINTS".equalsIgnoreCase(currency)) {
            // Example: 12.7 in points shows "12 Points", and 12.7 in money shows "$12.70" in an
            // English locale, because String.format uses the default locale.
            return ((int) price) + " Points";
        }
        return "$" + String.format("%.2f", price);
    }

    /**
     * Purchases a sticker on behalf of a player.
     */
    public PurchaseResult purchaseSticker(@NotNull Player player, @NotNull Sticker sticker) {
        if (!isEnabled()) {
            return new PurchaseResult(PurchaseStatus.ECONOMY_DISABLED, "§cThe sticker shop is currently disabled!");
        }

        // Ownership is judged by permission access, so a player who can already use the sticker is
        // reported as owning it before the price is checked.
        if (plugin.getPermissionManager().canUseSticker(player, sticker)) {
            return new PurchaseResult(PurchaseStatus.ALREADY_OWNED, "§eYou already have access to this sticker!");
        }

        double price = getStickerPrice(sticker);
        // A non-positive effective price means not for sale, so nothing is handed out through this
        // path for free.
        if (price <= 0) {
            return new PurchaseResult(PurchaseStatus.NOT_FOR_SALE, "§cThis sticker is not available for purchase!");
        }

        String currency = sticker.getCurrency();
        if (!canAfford(player, price, currency)) {
            return new PurchaseResult(PurchaseStatus.NOT_ENOUGH_FUNDS, "§cYou do not have enough funds! Price: " + formatPrice(price, currency));
        }

        // The result of the withdrawal decides success, so a failed withdrawal ends in ERROR with
        // no ownership recorded.
        boolean withdrawn = withdraw(player, price, currency);
        if (withdrawn) {
            // Ownership is recorded only after the funds are taken.
            plugin.getPlayerDataManager().addPurchasedSticker(player.getUniqueId(), sticker.getId());
            SoundUtil.playLevelUp(player);
            // Color codes are stripped from the sticker name before it is embedded in the message.
            return new PurchaseResult(PurchaseStatus.SUCCESS, "§aSuccessfully purchased sticker: " + ColorUtil.stripColor(sticker.getName()) + " for " + formatPrice(price, currency) + "!");
        }

        return new PurchaseResult(PurchaseStatus.ERROR, "§cTransaction failed. Please try again later.");
    }

    /**
     * Purchases a category pack of stickers on behalf of a player.
     */
    public PurchaseResult purchasePack(@NotNull Player player, @NotNull StickerCategory category) {
        if (!isEnabled()) {
            return new PurchaseResult(PurchaseStatus.ECONOMY_DISABLED, "§cThe sticker shop is currently disabled!");
        }

        // Same sequence as purchaseSticker, with category access as the ownership test and a
        // different success sound.
        if (plugin.getPermissionManager().canAccessCategory(player, category)) {
            return new PurchaseResult(PurchaseStatus.ALREADY_OWNED, "§eYou already have access to this pack!");
        }

        double price = getPackPrice(category);
        if (price <= 0) {
            return new PurchaseResult(PurchaseStatus.NOT_FOR_SALE, "§cThis pack is not available for purchase!");
        }

        String currency = category.getCurrency();
        if (!canAfford(player, price, currency)) {
            return new PurchaseResult(PurchaseStatus.NOT_ENOUGH_FUNDS, "§cYou do not have enough funds! Price: " + formatPrice(price, currency));
        }

        boolean withdrawn = withdraw(player, price, currency);
        if (withdrawn) {
            plugin.getPlayerDataManager().addPurchasedPack(player.getUniqueId(), category.getId());
            SoundUtil.playSuccessChallenge(player);
            return new PurchaseResult(PurchaseStatus.SUCCESS, "§aSuccessfully purchased pack: " + category.getName() + " for " + formatPrice(price, currency) + "!");
        }

        return new PurchaseResult(PurchaseStatus.ERROR, "§cTransaction failed. Please try again later.");
    }

    /**
     * Sets the price of a sticker and persists it in stickers.yml.
     */
    public void setStickerPrice(@NotNull String stickerId, double price, @NotNull String currency) {
        // Loads stickers.yml from disk on each call; the id is lowercased and the currency
        // uppercased before writing.
        java.io.File file = new java.io.File(plugin.getDataFolder(), "stickers.yml");
        org.bukkit.configuration.file.FileConfiguration config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        String path = "stickers." + stickerId.toLowerCase();
        config.set(path + ".price", price);
        config.set(path + ".currency", currency.toUpperCase());
        try {
            // The sticker manager reloads only after a successful save; on an IOException the
            // in-memory stickers are left as they were and a warning is logged.
            config.save(file);
            // Reload stickers to update memory
            plugin.getStickerManager().loadStickers();
        } catch (java.io.IOException e) {
            plugin.getLogger().warning("Failed to save sticker price: " + e.getMessage());
        }
    }

    /**
     * Sets the price of a category pack and persists it in stickers.yml.
     */
    public void setPackPrice(@NotNull String categoryId, double price, @NotNull String currency) {
        java.io.File file = new java.io.File(plugin.getDataFolder(), "stickers.yml");
        org.bukkit.configuration.file.FileConfiguration config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        // Pack prices are stored under categories.<id> in the same file as sticker prices.
        String path = "categories." + categoryId.toLowerCase();
        config.set(path + ".price", price);
        config.set(path + ".currency", currency.toUpperCase());
        try {
            config.save(file);
            // Reload stickers to update memory
            plugin.getStickerManager().loadStickers();
        } catch (java.io.IOException e) {
            plugin.getLogger().warning("Failed to save pack price: " + e.getMessage());
        }
    }
}
