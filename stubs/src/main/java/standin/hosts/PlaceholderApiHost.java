// Stand-in for the PlaceholderAPI plug-in (presence only; the API stand-in expands through registered expansions), for running the plug-in's hooks here.
package standin.hosts;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.console.Console;
import standin.server.StandInServer;

public class PlaceholderApiHost extends HostPlugin {
    public PlaceholderApiHost(StandInServer server) {
        super(server, "PlaceholderAPI", "2.11.6");
    }

    /** papi <name> <text>: prints PlaceholderAPI.setPlaceholders(player, text) for that online player. */
    static void words() {
        Console.register("papi", (c, rest) -> {
            String[] a = rest.trim().split(" ", 2);
            if (a[0].isEmpty()) throw new IllegalArgumentException("papi <name> <text>");
            find(c.server, "PlaceholderAPI", PlaceholderApiHost.class);
            String text = a.length > 1 ? a[1] : "";
            c.server.getConsoleSender().sendMessage("papi " + a[0] + ": " + PlaceholderAPI.setPlaceholders(c.server.player(a[0]), text));
        });
    }
}
