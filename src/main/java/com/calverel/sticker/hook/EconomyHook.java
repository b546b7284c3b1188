/*
 * Wraps two optional currencies, a Vault economy and PlayerPoints, behind one set of balance,
 * withdraw and deposit calls. The constructor probes each once: Vault through the Bukkit services
 * registry, and PlayerPoints by reflection on its plugin object, so no PlayerPoints types are
 * needed at compile time. Each public method first checks the matching availability, rejects a
 * null player or a non-positive amount, and turns any thrown error into a neutral result of zero
 * or false, so callers get a plain value instead of an exception. A setup failure is logged as a
 * warning and leaves that currency unavailable.
 */
package com.calverel.sticker.hook;

import com.calverel.sticker.StickerPlugin;

import java.lang.reflect.Method;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyHook {

    private final StickerPlugin plugin;
    /**
     * Stays null unless setupVault found a registered Economy provider; isVaultAvailable depends
     * on this null.
     */
    private VaultProvider vaultProvider = null;
    /**
     * Filled by setupPlayerPoints together with the three Method handles below; the availability
     * check looks only at this object and the look handle.
     */
    private Object playerPointsAPI = null;
    private Method ppGetPointsMethod = null;
    private Method ppTakePointsMethod = null;
    private Method ppGivePointsMethod = null;

    // Holds the Vault economy service reference.
    private static class VaultProvider {
        private final Economy economy;

        VaultProvider() {
            // getRegistration returns null when no plugin has registered an Economy service, which
            // leaves economy null and isValid false.
            RegisteredServiceProvider<Economy> rsp =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            this.economy = rsp != null ? rsp.getProvider() : null;
        }

        boolean isValid() {
            return economy != null;
        }

        String getName() {
            return economy != null ? economy.getName() : "None";
        }

        double getBalance(Player player) {
            return (economy != null && player != null) ? economy.getBalance(player) : 0.0;
        }

        boolean withdraw(Player player, double amount) {
            // Non-positive amounts are refused before reaching the economy, so withdrawing 0
            // returns false rather than reporting a successful no-op.
            if (economy == null || player == null || amount <= 0.0) return false;
            EconomyResponse response = economy.withdrawPlayer(player, amount);
            // A null response is treated the same as a failed transaction.
            return response != null && response.transactionSuccess();
        }

        boolean deposit(Player player, double amount) {
            if (economy == null || player == null || amount <= 0.0) return false;
            EconomyResponse response = economy.depositPlayer(player, amount);
            return response != null && response.transactionSuccess();
        }
    }

    public EconomyHook(StickerPlugin plugin) {
        this.plugin = plugin;
        // Vault and PlayerPoints are probed independently; each setup catches its own errors, so
        // one failing does not stop the other.
        setupVault();
        setupPlayerPoints();
    }

    private void setupVault() {
        try {
            // Returns early when Bukkit has no server or plugin manager, leaving Vault unavailable
            // without logging.
            if (Bukkit.getServer() == null || Bukkit.getPluginManager() == null) return;
            if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return;

            // Throws if Vault's Economy class cannot be loaded; the catch below takes any
            // Throwable, including linkage errors, and logs it.
            Class.forName("net.milkbowl.vault.economy.Economy");
            VaultProvider provider = new VaultProvider();
            if (provider.isValid()) {
                this.vaultProvider = provider;
                if (plugin != null) {
                    plugin.getLogger().info("[Hook] Vault Economy integrated: " + provider.getName());
                }
            }
        } catch (Throwable t) {
            if (plugin != null) {
                plugin.getLogger().warning("[Hook] Vault detected but failed to initialize provider: " + t.getMessage());
            }
        }
    }

    private void setupPlayerPoints() {
        try {
            if (Bukkit.getServer() == null || Bukkit.getPluginManager() == null) return;
            if (Bukkit.getPluginManager().isPluginEnabled("PlayerPoints")) {
                Plugin ppPlugin = Bukkit.getPluginManager().getPlugin("PlayerPoints");
                if (ppPlugin != null) {
                    // getMethod finds only public methods; a missing getAPI or any of the three
                    // API methods throws and is logged by the catch below.
                    Method getApiMethod = ppPlugin.getClass().getMethod("getAPI");
                    this.playerPointsAPI = getApiMethod.invoke(ppPlugin);
                    if (this.playerPointsAPI != null) {
                        Class<?> apiClass = this.playerPointsAPI.getClass();
                        // Signatures are looked up as look(UUID), take(UUID, int) and give(UUID,
                        // int), so the int arguments passed later must match these exactly.
                        this.ppGetPointsMethod = apiClass.getMethod("look", UUID.class);
                        this.ppTakePointsMethod = apiClass.getMethod("take", UUID.class, int.class);
                        this.ppGivePointsMethod = apiClass.getMethod("give", UUID.class, int.class);
                        plugin.getLogger().info("[Hook] PlayerPoints integrated successfully!");
                    }
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Hook] PlayerPoints detected but failed to hook API: " + t.getMessage());
        }
    }

    public boolean isVaultAvailable() {
        return vaultProvider != null && vaultProvider.isValid();
    }

    public boolean isPlayerPointsAvailable() {
        return playerPointsAPI != null && ppGetPointsMethod != null;
    }

    public double getVaultBalance(Player player) {
        if (!isVaultAvailable() || player == null) return 0.0;
        try {
            return vaultProvider.getBalance(player);
        } catch (Throwable t) {
            return 0.0;
        }
    }

    public boolean withdrawVault(Player player, double amount) {
        if (!isVaultAvailable() || player == null || amount <= 0) return false;
        try {
            return vaultProvider.withdraw(player, amount);
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean depositVault(Player player, double amount) {
        if (!isVaultAvailable() || player == null || amount <= 0) return false;
        try {
            return vaultProvider.deposit(player, amount);
        } catch (Throwable t) {
            return false;
        }
    }

    public int getPlayerPoints(Player player) {
        if (!isPlayerPointsAvailable() || player == null) return 0;
        try {
            Object res = ppGetPointsMethod.invoke(playerPointsAPI, player.getUniqueId());
            // Any result that is not an Integer, including null, is reported as 0 points.
            return (res instanceof Integer) ? (Integer) res : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public boolean withdrawPlayerPoints(Player player, int points) {
        if (!isPlayerPointsAvailable() || player == null || points <= 0) return false;
        try {
            Object res = ppTakePointsMethod.invoke(playerPointsAPI, player.getUniqueId(), points);
            // Only a Boolean true counts as success; null or any other returned value reads as
            // false.
            return Boolean.TRUE.equals(res);
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean depositPlayerPoints(Player player, int points) {
        if (!isPlayerPointsAvailable() || player == null || points <= 0) return false;
        try {
            Object res = ppGivePointsMethod.invoke(playerPointsAPI, player.getUniqueId(), points);
            return Boolean.TRUE.equals(res);
        } catch (Throwable t) {
            return false;
        }
    }
}
