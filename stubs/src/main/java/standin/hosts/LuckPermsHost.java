// Stand-in for the LuckPerms plug-in (in-memory users, groups and nodes behind LuckPermsProvider, feeding the players' permissions), for running the plug-in's hooks here.
package standin.hosts;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;
import standin.console.Console;
import standin.server.StandInServer;

/**
 * Registers its LuckPerms with LuckPermsProvider on enable. A player's user is created (and loaded) when they join; one
 * PermissionAttachment per online player holds the user's resolved permission nodes (own and through groups) and is kept in
 * sync on every change, so player.hasPermission(node) follows LuckPerms. (Wildcards such as "a.*" on this attachment are
 * resolved by the stand-in server, StandInServer.attachmentValue, as LuckPerms' own checkPermission does.)
 */
public class LuckPermsHost extends HostPlugin implements Listener {
    private final StandInLuckPerms store = new StandInLuckPerms(this::syncAll);
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();

    public LuckPermsHost(StandInServer server) {
        super(server, "LuckPerms", "5.5.0");
    }

    public StandInLuckPerms store() {
        return store;
    }

    public LuckPerms api() {
        return store.api;
    }

    @Override
    public void onEnable() {
        providerCall("register", store.api);
        server.getPluginManager().registerEvents(this, this);
        for (Player p : server.getOnlinePlayers()) login(p);
    }

    @Override
    public void onDisable() {
        try {
            if (LuckPermsProvider.get() == store.api) providerCall("unregister");
        } catch (IllegalStateException notLoaded) {
            // nothing registered
        }
        for (PermissionAttachment a : attachments.values()) a.remove();
        attachments.clear();
    }

    /** LuckPermsProvider's non-public register(LuckPerms) / unregister(), by reflection. */
    private static void providerCall(String name, Object... args) {
        try {
            Method m = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + name, e);
        }
    }

    /**
     * Users are loaded here at join, at the lowest priority so that later join handlers already
     * find them. LuckPerms itself loads user data earlier, during AsyncPlayerPreLoginEvent, so in
     * this stub nothing is loaded for a player during pre-login.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        login(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        PermissionAttachment a = attachments.remove(id);
        if (a != null) a.remove();
        store.setLoaded(id, false);
    }

    private void login(Player player) {
        store.user(player.getUniqueId(), player.getName());
        store.setLoaded(player.getUniqueId(), true);
        sync(player);
    }

    /** Brings every online player's attachment in line with their user's nodes. */
    public void syncAll() {
        if (!isEnabled()) return;
        for (Player p : server.getOnlinePlayers()) sync(p);
    }

    private void sync(Player player) {
        StandInLuckPerms.Holder user = store.loadedUser(player.getUniqueId());
        if (user == null || !player.isOnline()) return;
        Map<String, Boolean> wanted = store.permissionMap(user);
        // Resolved nodes reach the player through a PermissionAttachment owned by this plug-in.
        // LuckPerms instead replaces the player's Permissible with its own, so code that lists a
        // player's attachments sees an extra one in this stub.
        PermissionAttachment a = attachments.computeIfAbsent(player.getUniqueId(), id -> player.addAttachment(this));
        synchronized (a) {
            for (String key : a.getPermissions().keySet()) {
                if (!wanted.containsKey(key)) a.unsetPermission(key);
            }
            wanted.forEach(a::setPermission);
        }
    }

    // ================================================================ console words

    /**
     * lp user <name> parent add|remove <group> | lp user <name> permission set <node> [true|false] | lp user <name> permission unset <node>
     * | lp user <name> info | lp group <group> permission set <node> [true|false] | lp group <group> permission unset <node>
     * | lp group <group> meta setprefix|setsuffix [priority] <text> | lp group <group> info
     */
    static void words() {
        Console.register("lp", (c, rest) -> find(c.server, "LuckPerms", LuckPermsHost.class).command(rest.trim()));
    }

    private void command(String line) {
        String[] a = line.split("\\s+", 5);
        if (a.length < 3) throw new IllegalArgumentException(usage());
        StandInLuckPerms.Holder h;
        String label;
        if (a[0].equalsIgnoreCase("user")) {
            Player online = server.getPlayerExact(a[1]);
            OfflinePlayer p = online != null ? online : server.getOfflinePlayer(a[1]);
            h = store.user(p.getUniqueId(), p.getName() != null ? p.getName() : a[1]);
            label = h.name;
        } else if (a[0].equalsIgnoreCase("group")) {
            h = store.group(a[1]);
            if (h == null) throw new IllegalArgumentException("no group " + a[1] + " (groups: default, vip, admin)");
            label = h.name;
        } else {
            throw new IllegalArgumentException(usage());
        }
        String action = a[2].toLowerCase();
        String sub = a.length > 3 ? a[3].toLowerCase() : "";
        if (action.equals("info")) {
            say(label + (a[0].equalsIgnoreCase("user") ? " (primary group " + store.primaryGroup(h) + ")" : "") + " nodes:");
            Map<String, Boolean> own = h.ownNodes();
            if (own.isEmpty()) say("  (none)");
            own.forEach((k, v) -> say("  - " + k + " = " + v));
        } else if (action.equals("parent") && a.length == 5 && !a[0].equalsIgnoreCase("group")) {
            StandInLuckPerms.Holder g = store.group(a[4].trim());
            if (g == null) throw new IllegalArgumentException("no group " + a[4].trim());
            if (sub.equals("add")) {
                store.set(h, "group." + g.name, true);
                say(label + " now inherits permissions from " + g.name + " in context global.");
            } else if (sub.equals("remove")) {
                store.unset(h, "group." + g.name);
                say(label + " no longer inherits permissions from " + g.name + " in context global.");
            } else {
                throw new IllegalArgumentException(usage());
            }
        } else if (action.equals("permission") && a.length >= 5 && (sub.equals("set") || sub.equals("unset"))) {
            String[] nv = a[4].trim().split("\\s+");
            if (sub.equals("set")) {
                boolean value = nv.length < 2 || Boolean.parseBoolean(nv[1]);
                store.set(h, nv[0], value);
                say("Set " + nv[0] + " to " + value + " for " + label + " in context global.");
            } else {
                store.unset(h, nv[0]);
                say("Unset " + nv[0] + " for " + label + " in context global.");
            }
        } else if (action.equals("meta") && a.length >= 5 && (sub.equals("setprefix") || sub.equals("setsuffix"))) {
            String type = sub.substring(3);
            String text = a[4];
            int priority = h.weight;
            String[] pt = text.split(" ", 2);
            if (pt.length == 2 && pt[0].matches("-?\\d+")) {
                priority = Integer.parseInt(pt[0]);
                text = pt[1];
            }
            store.setChatMeta(h, type, priority, text);
            say(label + " had " + type + " '" + text + "' set at a priority of " + priority + " in context global.");
        } else {
            throw new IllegalArgumentException(usage());
        }
    }

    private void say(String text) {
        server.getConsoleSender().sendMessage(text);
    }

    private static String usage() {
        return "lp user <name> parent add|remove <group> | lp user|group <name> permission set <node> [true|false]"
                + " | lp user|group <name> permission unset <node> | lp group <group> meta setprefix|setsuffix [priority] <text>"
                + " | lp user|group <name> info";
    }
}
