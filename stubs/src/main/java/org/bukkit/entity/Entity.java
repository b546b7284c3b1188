// Stand-in for the Paper API (org.bukkit.entity.Entity), for building and running the plug-in here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    boolean isValid();

    boolean isDead();

    void remove();

    boolean teleport(Location location);

    Location getLocation();

    void setCustomNameVisible(boolean flag);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);
}
