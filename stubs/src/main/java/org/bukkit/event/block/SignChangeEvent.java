// Stand-in for the Paper API (org.bukkit.event.block.SignChangeEvent), for building and running the plug-in here.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event implements Cancellable {
    private boolean cancel;
    private final Player player;
    private final String[] lines;

    /**
     * Paper's constructor also takes the sign block; this stub records only the player and lines.
     */
    public SignChangeEvent(Player thePlayer, String[] theLines) {
        this.player = thePlayer;
        this.lines = theLines;
    }

    public Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines;
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
