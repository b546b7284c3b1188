// Stand-in for the Paper API (org.bukkit.command.CommandExecutor), for building and running the plug-in here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
