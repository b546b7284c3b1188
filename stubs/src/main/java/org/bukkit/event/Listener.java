// Stand-in for the Paper API (org.bukkit.event.Listener), for building and running the plug-in here.
package org.bukkit.event;

public interface Listener {
}
