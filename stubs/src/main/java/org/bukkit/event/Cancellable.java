// Stand-in for the Paper API (org.bukkit.event.Cancellable), for building and running the plug-in here.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
