// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender), for building and running the plug-in here.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
