// Stand-in for the Paper API (org.bukkit.event.player.PlayerEditBookEvent), for building and running the plug-in here.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private final BookMeta previousBookMeta;
    private BookMeta newBookMeta;

    public PlayerEditBookEvent(Player who, BookMeta previousBookMeta, BookMeta newBookMeta) {
        super(who);
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
    }

    public BookMeta getNewBookMeta() {
        return newBookMeta;
    }

    public void setNewBookMeta(BookMeta newBookMeta) {
        // Stored as given; Paper rejects null and keeps a copy, and its getters return copies.
        this.newBookMeta = newBookMeta;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
