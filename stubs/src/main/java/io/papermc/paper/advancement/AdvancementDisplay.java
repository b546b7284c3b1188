// Stand-in for the Paper API (io.papermc.paper.advancement.AdvancementDisplay), for building and running the plug-in here.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();

    Component description();

    Frame frame();

    enum Frame {
        CHALLENGE,
        GOAL,
        TASK
    }
}
