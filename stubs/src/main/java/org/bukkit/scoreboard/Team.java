// Stand-in for the Paper API (org.bukkit.scoreboard.Team), for building and running the plug-in here.
package org.bukkit.scoreboard;

public interface Team {
    String getName();

    String getPrefix();

    String getSuffix();
}
