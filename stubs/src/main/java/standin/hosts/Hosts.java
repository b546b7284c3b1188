// Stand-in host plug-ins: the factory the stand-in console calls (by reflection) for each name given to --with.
package standin.hosts;

import java.util.Locale;

import org.bukkit.plugin.Plugin;
import standin.server.StandInServer;

public final class Hosts {
    private Hosts() {
    }

    /**
     * The host plug-in stand-in for that name (PlaceholderAPI, Vault, LuckPerms, floodgate, Geyser-Spigot, Geyser), not yet
     * registered nor enabled (the caller does server.addHostPlugin(plugin), which registers and enables it); null for an unknown name.
     * Also adds the host's console words.
     */
    public static Plugin create(String name, StandInServer server) {
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "placeholderapi" -> {
                PlaceholderApiHost.words();
                return new PlaceholderApiHost(server);
            }
            case "vault" -> {
                VaultHost.words();
                return new VaultHost(server);
            }
            case "luckperms" -> {
                LuckPermsHost.words();
                return new LuckPermsHost(server);
            }
            case "floodgate" -> {
                BedrockHosts.words();
                return new BedrockHosts.Floodgate(server);
            }
            case "geyser-spigot" -> {
                BedrockHosts.words();
                return new BedrockHosts.Geyser(server, "Geyser-Spigot");
            }
            case "geyser" -> {
                BedrockHosts.words();
                return new BedrockHosts.Geyser(server, "Geyser");
            }
            default -> {
                return null;
            }
        }
    }
}
