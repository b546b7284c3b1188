// Stand-in for the Paper server's scoreboards (ScoreboardManager, Scoreboard, Team): a main scoreboard with teams.
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboards implements ScoreboardManager {
    private final Board main = new Board();

    @Override
    public Board getMainScoreboard() {
        return main;
    }

    /** A scoreboard holding teams. */
    public static class Board implements Scoreboard {
        private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

        public synchronized TeamImpl registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            TeamImpl team = new TeamImpl(this, name);
            teams.put(name, team);
            return team;
        }

        public synchronized TeamImpl getTeam(String name) {
            return teams.get(name);
        }

        @Override
        public synchronized TeamImpl getEntryTeam(String entry) {
            for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t;
            return null;
        }
    }

    /** A team: entries, prefix and suffix (legacy strings). */
    public static class TeamImpl implements Team {
        private final Board board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private volatile String prefix = "";
        private volatile String suffix = "";

        TeamImpl(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public String getSuffix() {
            return suffix;
        }

        public void setPrefix(String prefix) {
            // A null prefix is stored as empty in this stub, whereas Bukkit's Team rejects null
            // with IllegalArgumentException.
            this.prefix = prefix == null ? "" : prefix;
        }

        public void setSuffix(String suffix) {
            // Null becomes empty here too, where Bukkit throws IllegalArgumentException.
            this.suffix = suffix == null ? "" : suffix;
        }

        /** Adds an entry (a player name), taking it out of any other team as Minecraft does. */
        public void addEntry(String entry) {
            synchronized (board) {
                for (TeamImpl t : board.teams.values()) t.entries.remove(entry);
                entries.add(entry);
            }
        }

        public boolean removeEntry(String entry) {
            synchronized (board) {
                return entries.remove(entry);
            }
        }
    }
}
