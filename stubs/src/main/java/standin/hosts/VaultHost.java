// Stand-in for the Vault plug-in with an in-memory economy registered as the Economy service, for running the plug-in's hooks here.
package standin.hosts;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.console.Console;
import standin.server.StandInServer;

/**
 * Plays Vault for the console: the money word reads or sets balances kept in memory per UUID, and
 * a UUID read for the first time starts at the starting balance.
 */
public class VaultHost extends HostPlugin {
    private final StandInEconomy economy = new StandInEconomy();

    public VaultHost(StandInServer server) {
        super(server, "Vault", "1.7.3");
    }

    public StandInEconomy economy() {
        return economy;
    }

    @Override
    public void onEnable() {
        server.getServicesManager().register(Economy.class, economy, this);
    }

    /** money <name> [amount]: prints or sets a player's balance. */
    static void words() {
        Console.register("money", (c, rest) -> {
            String[] a = rest.trim().split("\\s+");
            if (a[0].isEmpty()) throw new IllegalArgumentException("money <name> [amount]");
            StandInEconomy eco = find(c.server, "Vault", VaultHost.class).economy();
            Player online = c.server.getPlayerExact(a[0]);
            OfflinePlayer player = online != null ? online : c.server.getOfflinePlayer(a[0]);
            if (a.length > 1) eco.setBalance(player.getUniqueId(), Double.parseDouble(a[1]));
            String name = player.getName() != null ? player.getName() : a[0];
            c.server.getConsoleSender().sendMessage(name + " has " + eco.format(eco.getBalance(player)) + " (" + eco.getName() + ")");
        });
    }

    /** Balances per UUID, each starting at the starting balance (1000 unless set). */
    public static class StandInEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
        private volatile double startingBalance = 1000.0;

        public void setStartingBalance(double amount) {
            startingBalance = amount;
        }

        public double getBalance(UUID id) {
            return balances.computeIfAbsent(id, u -> startingBalance);
        }

        public void setBalance(UUID id, double amount) {
            balances.put(id, amount);
        }

        public String format(double amount) {
            return String.format(Locale.US, "%.2f", amount);
        }

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return getBalance(player.getUniqueId());
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player.getUniqueId());
            if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player.getUniqueId());
            if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
