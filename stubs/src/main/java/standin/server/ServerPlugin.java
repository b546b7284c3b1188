// Stand-in server helper: a plain plug-in with a name (the server's own, for its permission attachments; host plug-ins may extend it).
package standin.server;

import java.io.File;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerPlugin extends JavaPlugin {
    /** A plug-in named so, with its data folder under serverDir/plugins/name/; not yet enabled. */
    public ServerPlugin(StandInServer server, String name, String version) {
        File dataFolder = new File(new File(server.getServerDir(), "plugins"), name);
        init(server, new PluginDescriptionFile(name, version, getClass().getName()), dataFolder, dataFolder,
                getClass().getClassLoader());
    }
}
