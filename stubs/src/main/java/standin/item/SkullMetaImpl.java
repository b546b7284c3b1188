// Stand-in implementation of the Paper API's SkullMeta (org.bukkit.inventory.meta.SkullMeta), for building and running the plug-in here.
package standin.item;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullMetaImpl extends ItemMetaImpl implements SkullMeta {
    private OfflinePlayer owner;

    public SkullMetaImpl() {
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        // Only the player is kept here, whereas Paper's skull meta also builds a profile from that
        // player.
        this.owner = owner;
        return true;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public SkullMetaImpl clone() {
        return (SkullMetaImpl) super.clone();
    }

    @Override
    public String toString() {
        return super.toString() + "{owner=" + (owner == null ? null : owner.getName()) + "}";
    }
}
