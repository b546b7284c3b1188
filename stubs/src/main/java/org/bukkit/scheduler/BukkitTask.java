// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask), for building and running the plug-in here.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
