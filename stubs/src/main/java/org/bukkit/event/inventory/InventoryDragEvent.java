// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryDragEvent), for building and running the plug-in here.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private boolean cancel;
    private final HumanEntity whoClicked;

    public InventoryDragEvent(Inventory inventory, HumanEntity whoClicked) {
        super(inventory);
        this.whoClicked = whoClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // A plain flag here; Paper cancels by setting a denied result.
        this.cancel = cancel;
    }
}
