// Stand-in for the Paper API (org.bukkit.command.PluginCommand), for building and running the plug-in here.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owner;
    }

    /**
     * With no executor set, this stub returns false. Bukkit falls back to the owning plugin as
     * executor, rejects a disabled plugin, checks the sender's permission and sends the usage
     * message when the executor returns false.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer != null) {
            return completer.onTabComplete(sender, this, alias, args);
        }
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        Server server = Bukkit.getServer();
        if (server != null) {
            for (Player player : server.getOnlinePlayers()) {
                String name = player.getName();
                if (name != null && name.toLowerCase(Locale.ROOT).startsWith(last)) {
                    names.add(name);
                }
            }
        }
        return names;
    }
}
