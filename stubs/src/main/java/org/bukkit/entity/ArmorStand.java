// Stand-in for the Paper API (org.bukkit.entity.ArmorStand), for building and running the plug-in here.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);

    void setBasePlate(boolean basePlate);

    void setMarker(boolean marker);

    void setSmall(boolean small);

    void setVisible(boolean visible);
}
