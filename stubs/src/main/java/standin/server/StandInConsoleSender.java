// Stand-in for the Paper server's console (ConsoleCommandSender): op, every permission, output marked [console].
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    public StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        server.print("console", Text.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("console", Text.describe(message));
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        // Returns true for every node here, even one registered with default false, which Bukkit's
        // op console would be denied.
        return true;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return new PermissionAttachment(plugin, this);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
    }
}
