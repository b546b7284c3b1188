// Stand-in for the Paper API (org.bukkit.scoreboard.ScoreboardManager), for building and running the plug-in here.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
