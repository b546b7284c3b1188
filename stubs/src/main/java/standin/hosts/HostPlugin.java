// Stand-in host plug-in base (PlaceholderAPI, Vault, LuckPerms, floodgate, Geyser-Spigot): a plain named plug-in for running the plug-in's hooks here.
package standin.hosts;

import standin.server.ServerPlugin;
import standin.server.StandInServer;

/** A plain plug-in: name, version, enabled flag, data folder plugins/<name>, logger "[name] " (from JavaPlugin). */
public class HostPlugin extends ServerPlugin {
    protected final StandInServer server;

    public HostPlugin(StandInServer server, String name, String version) {
        super(server, name, version);
        this.server = server;
    }

    public StandInServer server() {
        return server;
    }

    /** The host plug-in of this class registered on the server under that name, or an IllegalStateException. */
    static <T extends HostPlugin> T find(StandInServer server, String name, Class<T> type) {
        Object p = server.getPluginManager().getPlugin(name);
        if (!type.isInstance(p)) throw new IllegalStateException(name + " (stand-in) is not present; start with --with " + name);
        return type.cast(p);
    }
}
