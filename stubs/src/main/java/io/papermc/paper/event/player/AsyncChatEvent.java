// Stand-in for the Paper API (io.papermc.paper.event.player.AsyncChatEvent), for building and running the plug-in here.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * This stub holds only the current message, renderer and viewers; Paper's event also carries the
 * original message and the signed message, which have no accessors here.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
