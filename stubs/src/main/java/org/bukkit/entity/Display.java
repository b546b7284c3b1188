// Stand-in for the Paper API (org.bukkit.entity.Display), for building and running the plug-in here.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int duration);

    void setBillboard(Billboard billboard);

    void setTransformation(Transformation transformation);

    void setViewRange(float range);

    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
