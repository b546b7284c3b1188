// Stand-in for the Paper server's offline players (OfflinePlayer): a name and UUID, played before or not.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;

    public StandInOfflinePlayer(String name, UUID uuid, boolean playedBefore) {
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = playedBefore;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        // Always false here, even for a name that is online; Bukkit reports whether that player is
        // connected.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
