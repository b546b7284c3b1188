// Stand-in for the Paper API (org.bukkit.event.player.PlayerInteractEvent), for building and running the plug-in here.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private final ItemStack item;

    public PlayerInteractEvent(Player who, ItemStack item) {
        super(who);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // A plain flag; Paper's cancel denies both block and item use.
        this.cancel = cancel;
    }
}
