// Stand-in for the Paper API (org.bukkit.scoreboard.Scoreboard), for building and running the plug-in here.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getEntryTeam(String entry);
}
