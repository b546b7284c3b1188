// Stand-in for the Paper API (io.papermc.paper.chat.ChatRenderer), for building and running the plug-in here.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);
}
