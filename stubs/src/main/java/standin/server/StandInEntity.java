// Stand-in for the Paper server's entities (Entity base): location, flags, removal, permissions; players and spawned entities extend it.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public abstract class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final StandInServer server;
    protected final int entityId = IDS.incrementAndGet();
    protected final UUID uuid;
    protected volatile Location location;
    protected volatile boolean removed;
    protected volatile boolean op;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    // Flags the plug-in sets; kept so that tests can read them.
    public volatile boolean customNameVisible, gravity = true, invulnerable, persistent = true, visibleByDefault = true;

    protected StandInEntity(StandInServer server, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.location = location.clone();
    }

    /** "TextDisplay #3" */
    public String describeEntity() {
        return getClass().getSimpleName().replace("StandIn", "") + " #" + entityId;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return getClass().getSimpleName().replace("StandIn", "");
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location location) {
        if (removed) return false;
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        server.print("world", "(entity) removed " + describeEntity());
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    // CommandSender: entities other than players receive nothing.
    @Override
    public void sendMessage(String message) {
    }

    // Permissible
    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        synchronized (attachments) {
            for (int i = attachments.size() - 1; i >= 0; i--) {
                Boolean v = server.attachmentValue(attachments.get(i), node);
                if (v != null) return v;
            }
        }
        return server.defaultPermission(node, isOp());
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        // No check that the plugin is non-null and enabled here; Bukkit's addAttachment throws
        // IllegalArgumentException for either.
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        synchronized (attachments) {
            attachments.add(a);
        }
        return a;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        synchronized (attachments) {
            // An attachment that was never added is ignored here; Bukkit throws
            // IllegalArgumentException for it and for null.
            attachments.remove(attachment);
        }
    }

    /** The attachments, oldest first. */
    public List<PermissionAttachment> getAttachments() {
        synchronized (attachments) {
            return new ArrayList<>(attachments);
        }
    }

    protected static String xyz(Location l) {
        return String.format(Locale.ROOT, "%.2f,%.2f,%.2f", l.getX(), l.getY(), l.getZ());
    }
}
