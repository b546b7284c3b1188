// Stand-in for the Paper API (org.bukkit.event.EventPriority), for building and running the plug-in here.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
