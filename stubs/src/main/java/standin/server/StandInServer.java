// Stand-in for a Paper (or Spigot) server: loads plug-in jars and does for them what the server does, printing what players and the console receive.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File serverDir;
    private final boolean spigot;
    private final PrintStream printStream;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInScoreboards scoreboards = new StandInScoreboards();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Set<UUID> ops = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<PluginCommand, CommandInfo> commandInfo = new LinkedHashMap<>();
    private final Map<String, PermDecl> permissions = new LinkedHashMap<>();
    private volatile Map<String, Boolean> opDefaults, userDefaults;
    private final List<LoadedPlugin> loaded = new ArrayList<>();
    private final Map<UUID, PermissionAttachment> consoleAttachments = new LinkedHashMap<>();
    private ServerPlugin serverPlugin;
    private int nextPort = 50000;

    private record CommandInfo(String description, String usage, String permission, String permissionMessage) {
    }

    private record PermDecl(String def, Map<String, Boolean> children) {
    }

    private record LoadedPlugin(JavaPlugin plugin, URLClassLoader loader, List<String> softDepend) {
    }

    public StandInServer(File serverDir, boolean spigot) {
        this(serverDir, spigot, System.out);
    }

    public StandInServer(File serverDir, boolean spigot, PrintStream printStream) {
        this.serverDir = serverDir;
        this.spigot = spigot;
        this.printStream = printStream;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) logRecord(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.INFO);
        logger.addHandler(handler);
        new File(serverDir, "plugins").mkdirs();
        writeServerProperties();
        Bukkit.setServer(this);
    }

    /** A fresh server folder gets a server.properties with the usual keys, as a Paper server writes it at start. */
    private void writeServerProperties() {
        File file = new File(serverDir, "server.properties");
        if (file.exists()) return;
        try {
            // Only these keys are written, fewer than a real server puts in a new
            // server.properties.
            Files.writeString(file.toPath(), String.join("\n", "#Minecraft server properties",
                    "enable-command-block=false", "gamemode=survival", "level-name=world", "motd=A Minecraft Server",
                    "online-mode=false", "require-resource-pack=false", "resource-pack=", "resource-pack-id=",
                    "resource-pack-prompt=", "resource-pack-sha1=", "server-ip=", "server-port=25565", ""));
        } catch (IOException e) {
            logger.warning("Could not write server.properties: " + e.getMessage());
        }
    }

    public File getServerDir() {
        return serverDir;
    }

    public boolean isSpigot() {
        return spigot;
    }

    public StandInWorld getWorld() {
        return world;
    }

    // ============================================================================ output

    /** Prints text to the stream and the in-memory list, one line each, marked [who]. */
    public void print(String who, String text) {
        String[] lines = (text == null ? "null" : text).replace("\r", "").split("\n", -1);
        synchronized (output) {
            for (String line : lines) {
                String s = line.isEmpty() ? "[" + who + "]" : "[" + who + "] " + line;
                output.add(s);
                printStream.println(s);
            }
            printStream.flush();
        }
    }

    /** Prints one line as it is (the console's echo of its input). */
    public void printRaw(String line) {
        synchronized (output) {
            output.add(line);
            printStream.println(line);
            printStream.flush();
        }
    }

    /** Everything printed so far (a copy). */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    /** A server log line: "[server] LEVEL message". */
    public void log(String level, String message) {
        print("server", level + " " + message);
    }

    /** A server log line followed by the stack trace. */
    public void logError(String message, Throwable t) {
        print("server", "SEVERE " + message + "\n" + stackTrace(t));
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString().stripTrailing();
    }

    private void logRecord(LogRecord record) {
        String msg = new SimpleFormatter().formatMessage(record);
        String who = "server";
        if (msg.startsWith("[") && msg.indexOf("] ") > 0) {
            who = msg.substring(1, msg.indexOf("] "));
            msg = msg.substring(msg.indexOf("] ") + 2);
        }
        String level = record.getLevel() == Level.WARNING ? "WARN" : record.getLevel().getName();
        print(who, level + " " + msg + (record.getThrown() == null ? "" : "\n" + stackTrace(record.getThrown())));
    }

    // ============================================================================ plug-ins

    /** Loads a plug-in jar (or classes directory): plugin.yml, class loader, main class, commands, permissions; then onLoad. */
    public JavaPlugin loadPlugin(File jarOrClassesDir) {
        try {
            Map<String, Object> yml = readPluginYml(jarOrClassesDir);
            String name = String.valueOf(yml.get("name"));
            String version = String.valueOf(yml.get("version"));
            String main = String.valueOf(yml.get("main"));
            ClassLoader parent = hidingLoader(StandInServer.class.getClassLoader(), spigot);
            // Each plug-in's loader has only the server's loader as parent, so one plug-in cannot
            // load another loaded plug-in's classes. Bukkit's plug-in loaders can reach the
            // classes of the plug-ins they depend on.
            URLClassLoader loader = new URLClassLoader(name, new URL[] {jarOrClassesDir.toURI().toURL()}, parent);
            Class<?> mainClass = Class.forName(main, true, loader);
            JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
            File dataFolder = new File(new File(serverDir, "plugins"), name);
            plugin.init(this, new PluginDescriptionFile(name, version, main), dataFolder, jarOrClassesDir, loader);
            registerCommands(plugin, yml.get("commands"));
            registerPermissions(yml.get("permissions"));
            synchronized (loaded) {
                // Only softdepend is kept, and it is used for enable order alone. A depend list is
                // ignored, whereas Bukkit loads hard dependencies first and refuses a plug-in
                // whose dependency is missing.
                loaded.add(new LoadedPlugin(plugin, loader, stringList(yml.get("softdepend"))));
            }
            pluginManager.addPlugin(plugin);
            log("INFO", "Loading " + name + " v" + version);
            plugin.onLoad();
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load plug-in " + jarOrClassesDir + ": " + e, e);
        }
    }

    private static Map<String, Object> readPluginYml(File source) throws IOException {
        String text;
        if (source.isDirectory()) {
            text = Files.readString(new File(source, "plugin.yml").toPath());
        } else {
            try (JarFile jar = new JarFile(source)) {
                var entry = jar.getJarEntry("plugin.yml");
                if (entry == null) throw new IOException("no plugin.yml in " + source);
                try (InputStream in = jar.getInputStream(entry)) {
                    text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        }
        Map<String, Object> map = new Yaml().load(text);
        return map == null ? Map.of() : map;
    }

    /** A parent loader that hides the plug-in's own classes (and, for Spigot, Paper's) from the class path. */
    private static ClassLoader hidingLoader(ClassLoader parent, boolean spigot) {
        return new ClassLoader(parent) {
            private boolean hidden(String name) {
                return name.startsWith("com.calverel.")
                        || (spigot && (name.startsWith("io.papermc.") || name.startsWith("com.destroystokyo.paper.")));
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (hidden(name)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                return hidden(name.replace('/', '.')) ? null : super.getResource(name);
            }

            @Override
            public java.util.Enumeration<URL> getResources(String name) throws IOException {
                return hidden(name.replace('/', '.')) ? Collections.emptyEnumeration() : super.getResources(name);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void registerCommands(Plugin plugin, Object section) {
        if (!(section instanceof Map<?, ?> map)) return;
        synchronized (commands) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                Map<String, Object> props = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                PluginCommand cmd = new PluginCommand(name, plugin);
                List<String> aliases = stringList(props.get("aliases"));
                cmd.setAliases(aliases);
                commandInfo.put(cmd, new CommandInfo(str(props.get("description")), str(props.get("usage")),
                        str(props.get("permission")), str(props.get("permission-message"))));
                commands.putIfAbsent(name, cmd);
                for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), cmd);
                String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
                commands.put(prefix + name, cmd);
                for (String alias : aliases) commands.put(prefix + alias.toLowerCase(Locale.ROOT), cmd);
            }
        }
    }

    private void registerPermissions(Object section) {
        if (!(section instanceof Map<?, ?> map)) return;
        synchronized (permissions) {
            for (Map.Entry<?, ?> e : map.entrySet()) declarePermission(String.valueOf(e.getKey()), e.getValue());
        }
        opDefaults = null;
        userDefaults = null;
    }

    private void declarePermission(String node, Object value) {
        String def = "op";
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> props) {
            if (props.get("default") != null) def = String.valueOf(props.get("default")).toLowerCase(Locale.ROOT);
            Object ch = props.get("children");
            if (ch instanceof Map<?, ?> cm) {
                for (Map.Entry<?, ?> c : cm.entrySet()) {
                    String child = String.valueOf(c.getKey());
                    if (c.getValue() instanceof Map<?, ?>) {
                        declarePermission(child, c.getValue());
                        children.put(child.toLowerCase(Locale.ROOT), true);
                    } else {
                        children.put(child.toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(c.getValue()));
                    }
                }
            } else if (ch instanceof List<?> cl) {
                for (Object c : cl) children.put(String.valueOf(c).toLowerCase(Locale.ROOT), true);
            }
        }
        permissions.put(node.toLowerCase(Locale.ROOT), new PermDecl(def, children));
    }

    private static List<String> stringList(Object o) {
        if (o == null) return new ArrayList<>();
        if (o instanceof Collection<?> c) {
            List<String> l = new ArrayList<>();
            for (Object x : c) l.add(String.valueOf(x));
            return l;
        }
        return new ArrayList<>(List.of(String.valueOf(o)));
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** Enables every loaded plug-in not yet enabled, soft dependencies first. A failure is logged and the plug-in disabled. */
    public void enablePlugins() {
        List<LoadedPlugin> todo;
        synchronized (loaded) {
            todo = new ArrayList<>(loaded);
        }
        todo.removeIf(lp -> lp.plugin().isEnabled());
        while (!todo.isEmpty()) {
            LoadedPlugin next = todo.get(0);
            for (LoadedPlugin lp : todo) {
                boolean waits = false;
                for (LoadedPlugin other : todo) {
                    if (other != lp && lp.softDepend().stream().anyMatch(d -> d.equalsIgnoreCase(other.plugin().getName()))) waits = true;
                }
                if (!waits) {
                    next = lp;
                    break;
                }
            }
            todo.remove(next);
            enable(next.plugin());
        }
    }

    private void enable(JavaPlugin plugin) {
        log("INFO", "Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logError("Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", t);
            disable(plugin);
        }
    }

    private void disable(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            log("INFO", "Disabling " + plugin.getName() + " v" + jp.getDescription().getVersion());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                logError("Error occurred while disabling " + plugin.getName(), t);
            }
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Registers a stand-in host plug-in (PlaceholderAPI, Vault, ...) under its name, enabled. */
    public void addHostPlugin(Plugin plugin) {
        pluginManager.addPlugin(plugin);
        if (plugin instanceof JavaPlugin jp && !jp.isEnabled()) enable(jp);
    }

    /** The server's own plug-in (owner of the console's permission attachments). */
    public synchronized ServerPlugin serverPlugin() {
        if (serverPlugin == null) {
            serverPlugin = new ServerPlugin(this, "StandInServer", "1.0");
            serverPlugin.setEnabled(true);
        }
        return serverPlugin;
    }

    /** Disables the plug-ins (last loaded first), then stops the scheduler and the pools. */
    public void stop() {
        log("INFO", "Stopping server");
        List<Plugin> all = pluginManager.getPluginList();
        Collections.reverse(all);
        for (Plugin p : all) disable(p);
        scheduler.shutdown();
        synchronized (loaded) {
            for (LoadedPlugin lp : loaded) {
                try {
                    lp.loader().close();
                } catch (IOException ignored) {
                }
            }
        }
        synchronized (online) {
            for (StandInPlayer p : online.values()) p.setOnline(false);
            online.clear();
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ============================================================================ permissions

    /** The value an attachment gives a node, children of declared permissions included; null when unset. */
    Boolean attachmentValue(PermissionAttachment attachment, String node) {
        Map<String, Boolean> perms = attachment.getPermissions();
        if (perms.containsKey(node)) return perms.get(node);
        Map<String, Boolean> expanded = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> e : perms.entrySet()) grant(e.getKey(), e.getValue(), expanded, 0);
        Boolean v = expanded.get(node);
        // The LuckPerms host's attachment resolves wildcards (a.b.*, a.*, *) as LuckPerms does for its players.
        if (v == null && attachment.getPlugin() instanceof standin.hosts.LuckPermsHost) {
            for (String s = node; v == null && s.lastIndexOf('.') > 0; ) v = perms.get((s = s.substring(0, s.lastIndexOf('.'))) + ".*");
            if (v == null) v = perms.get("*");
        }
        return v;
    }

    /** plugin.yml defaults: declared nodes by their default (children following), undeclared nodes true for ops only. */
    boolean defaultPermission(String node, boolean op) {
        Map<String, Boolean> defaults = op ? opDefaults : userDefaults;
        if (defaults == null) {
            defaults = new LinkedHashMap<>();
            synchronized (permissions) {
                for (Map.Entry<String, PermDecl> e : permissions.entrySet()) {
                    boolean applies = switch (e.getValue().def()) {
                        case "true" -> true;
                        case "false" -> false;
                        // Bukkit also reads "!admin" and "notadmin" as not-op. Here those and any
                        // other unlisted value fall to the op default.
                        case "not op", "notop", "!op", "not_op", "non-op", "!operator", "notoperator" -> !op;
                        default -> op;
                    };
                    if (applies) grant(e.getKey(), true, defaults, 0);
                }
            }
            if (op) opDefaults = defaults;
            else userDefaults = defaults;
        }
        Boolean v = defaults.get(node);
        if (v != null) return v;
        synchronized (permissions) {
            if (permissions.containsKey(node)) return false;
        }
        return op;
    }

    private void grant(String node, boolean value, Map<String, Boolean> into, int depth) {
        into.put(node, value);
        PermDecl decl;
        synchronized (permissions) {
            decl = permissions.get(node);
        }
        if (decl == null || depth > 20) return;
        for (Map.Entry<String, Boolean> c : decl.children().entrySet()) {
            grant(c.getKey(), value ? c.getValue() : !c.getValue(), into, depth + 1);
        }
    }

    // ============================================================================ players

    /** A player joins (fires PlayerJoinEvent); the UUID comes from the name as in offline mode. */
    public StandInPlayer join(String name, boolean op, boolean bedrock) {
        // A second join under an online name throws here, while a real server kicks the existing
        // connection for logging in from another location.
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID uuid = offlineUuid(name);
        boolean playedBefore;
        synchronized (known) {
            playedBefore = known.containsKey(uuid);
            known.put(uuid, name);
        }
        StandInPlayer player = new StandInPlayer(this, name, uuid, bedrock, playedBefore, nextPort++);
        if (op) ops.add(uuid);
        player.setOp(ops.contains(uuid));
        synchronized (online) {
            online.put(name.toLowerCase(Locale.ROOT), player);
        }
        log("INFO", name + "[/127.0.0.1:" + player.getAddress().getPort() + "] logged in" + (bedrock ? " (Bedrock)" : ""));
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        // This fixed line is broadcast even if a listener changed or cleared the event's join
        // message. A real server sends the event's message and skips a null one.
        broadcast(name + " joined the game");
        return player;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public StandInPlayer join(String name) {
        return join(name, false, false);
    }

    /** A player quits (menu closed, PlayerQuitEvent); remembered as an offline player. */
    public void quit(String name) {
        StandInPlayer player = player(name);
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player, name + " left the game"));
        synchronized (online) {
            online.remove(name.toLowerCase(Locale.ROOT));
        }
        player.setOnline(false);
        // As with joining, the fixed line is broadcast whatever the listeners set as the quit
        // message, unlike a real server, which sends the event's message.
        broadcast(player.getName() + " left the game");
    }

    /** Sends a message to every online player and the console. */
    public void broadcast(String message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    /** The online player so named (case-insensitive); IllegalArgumentException when not online. */
    public StandInPlayer player(String name) {
        StandInPlayer p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Makes a player (online or not, by name) an operator or not. */
    public void setOp(String name, boolean op) {
        UUID uuid = offlineUuid(name);
        StandInPlayer p = getPlayerExact(name);
        if (p != null) uuid = p.getUniqueId();
        if (op) ops.add(uuid);
        else ops.remove(uuid);
        if (p != null) p.setOp(op);
        console.sendMessage("Made " + name + (op ? " a server operator" : " no longer a server operator"));
    }

    /** Sets a permission on an online player through an attachment of the server's own. */
    public void perm(String name, String node, boolean value) {
        StandInPlayer p = player(name);
        PermissionAttachment a;
        synchronized (consoleAttachments) {
            a = consoleAttachments.get(p.getUniqueId());
            if (a == null || !p.getAttachments().contains(a)) {
                a = p.addAttachment(serverPlugin());
                consoleAttachments.put(p.getUniqueId(), a);
            }
        }
        a.setPermission(node, value);
        console.sendMessage("Set " + node + "=" + value + " for " + p.getName());
    }

    // ============================================================================ player actions

    /** A player types a line: "/..." runs a command (PlayerCommandPreprocessEvent first), anything else is chat. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (event.isCancelled()) return;
            String msg = event.getMessage();
            log("INFO", player.getName() + " issued server command: " + msg);
            dispatchCommand(player, msg.startsWith("/") ? msg.substring(1) : msg);
        } else if (!spigot) {
            Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
            viewers.add(console);
            ChatRenderer renderer = new ChatRenderer() {
                @Override
                public Component render(Player source, Component sourceDisplayName, Component message, Audience viewer) {
                    return Component.text().append(Component.text("<"), sourceDisplayName, Component.text("> "), message).build();
                }
            };
            // The event is marked asynchronous but fired on the calling thread. A real server
            // fires player chat off the main thread.
            AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, renderer, Component.text(text));
            callEvent(event);
            if (event.isCancelled()) return;
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
            }
        } else {
            // The Spigot chat event, too, runs on the calling thread despite its asynchronous
            // flag.
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(getOnlinePlayers()));
            callEvent(event);
            if (event.isCancelled()) return;
            String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            for (Player p : event.getRecipients()) p.sendMessage(line);
            console.sendMessage(line);
        }
    }

    public void chat(String name, String text) {
        chat(player(name), text);
    }

    /** Tab completion of a chat buffer: AsyncTabCompleteEvent (Paper), then the command's completer; printed and returned. */
    public List<String> tab(String name, String buffer) {
        StandInPlayer player = player(name);
        boolean isCommand = buffer.startsWith("/");
        List<String> shown = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        // Paper's AsyncTabCompleteEvent; Spigot has no such event.
        AsyncTabCompleteEvent event = spigot ? null : new AsyncTabCompleteEvent(player, buffer, isCommand);
        if (event != null) {
            callEvent(event);
            if (event.isCancelled()) {
                player.sendMessage("(tab) cancelled");
                return suggestions;
            }
        }
        if (!isCommand || event != null && event.isHandled()) {
            for (AsyncTabCompleteEvent.Completion c : event == null ? List.<AsyncTabCompleteEvent.Completion>of() : event.completions()) {
                suggestions.add(c.suggestion());
                shown.add(c.suggestion() + (c.tooltip() == null ? "" : " (" + Text.oneLine(Text.plain(c.tooltip())) + ")"));
            }
        } else {
            String line = buffer.substring(1);
            int space = line.indexOf(' ');
            if (space < 0) {
                synchronized (commands) {
                    for (String label : commands.keySet()) {
                        if (label.startsWith(line.toLowerCase(Locale.ROOT)) && !label.contains(":")) suggestions.add("/" + label);
                    }
                }
            } else {
                String label = line.substring(0, space);
                String[] args = line.substring(space + 1).split(" ", -1);
                PluginCommand cmd = getPluginCommand(label);
                if (cmd != null) {
                    try {
                        List<String> r = cmd.tabComplete(player, label, args);
                        if (r == null) {
                            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                            for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) suggestions.add(p.getName());
                        } else {
                            suggestions.addAll(r);
                        }
                    } catch (Throwable t) {
                        logError("Exception when " + name + " attempted to tab complete " + buffer, t);
                    }
                }
            }
            shown.addAll(suggestions);
        }
        player.sendMessage("(tab) " + (shown.isEmpty() ? "no completions" : String.join(", ", shown)));
        return suggestions;
    }

    /** Lists the player's open menu: title, then one line per non-empty slot. */
    public List<String> inv(String name) {
        StandInPlayer player = player(name);
        StandInInventory menu = player.getOpenMenu();
        if (menu == null) {
            player.sendMessage("(menu) none open");
            return List.of();
        }
        List<String> lines = player.describeMenu();
        print(player.getName(), "(menu) " + Text.plain(menu.title()) + " size=" + menu.getSize());
        for (String l : lines) print(player.getName(), "  " + l);
        return lines;
    }

    /** Clicks a slot of the open menu (fires InventoryClickEvent). */
    public void click(String name, int slot, ClickType type) {
        StandInPlayer player = player(name);
        StandInInventory menu = player.getOpenMenu();
        if (menu == null) {
            player.sendMessage("(click) no menu open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(menu, player, slot, type);
        callEvent(event);
        if (!event.isCancelled() && slot >= 0 && slot < menu.getSize() && menu.getItem(slot) != null) {
            // No item moves here. An uncancelled click only prints this note, where a real server
            // would let the player take the item.
            player.sendMessage("(click) not cancelled: the item in slot " + slot + " would be taken");
        }
    }

    public void click(String name, int slot) {
        click(name, slot, ClickType.LEFT);
    }

    /** The player closes the open menu. */
    public void close(String name) {
        player(name).closeInventory();
    }

    /** A player writes a sign (SignChangeEvent); prints the resulting lines. */
    public String[] sign(String name, String[] lines) {
        StandInPlayer player = player(name);
        String[] four = Arrays.copyOf(lines, 4);
        for (int i = 0; i < 4; i++) if (four[i] == null) four[i] = "";
        SignChangeEvent event = new SignChangeEvent(player, four);
        callEvent(event);
        if (event.isCancelled()) {
            player.sendMessage("(sign) cancelled");
            return null;
        }
        String[] result = event.getLines();
        List<String> plain = new ArrayList<>();
        for (String l : result) plain.add(Text.plain(l));
        player.sendMessage("(sign) " + String.join(" | ", plain));
        return result;
    }

    /** A player renames a PAPER in an anvil (PrepareAnvilEvent); prints the result's name. */
    public ItemStack anvil(String name, String text) {
        StandInPlayer player = player(name);
        StandInInventory.Anvil inv = new StandInInventory.Anvil(player, text);
        inv.setItem(0, new ItemStack(Material.PAPER));
        ItemStack result = new ItemStack(Material.PAPER);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(text);
        result.setItemMeta(meta);
        inv.addViewer(player);
        PrepareAnvilEvent event = new PrepareAnvilEvent(inv, result);
        callEvent(event);
        inv.removeViewer(player);
        ItemStack out = event.getResult();
        ItemMeta m = out == null ? null : out.getItemMeta();
        player.sendMessage("(anvil) result: " + (out == null ? "none" : m != null && m.hasDisplayName() ? "\"" + Text.plain(m.getDisplayName()) + "\"" : out.getType().name()));
        return out;
    }

    /** A player signs off a book and quill (PlayerEditBookEvent); prints the resulting pages. */
    public List<String> book(String name, List<String> pages) {
        StandInPlayer player = player(name);
        BookMeta previous = (BookMeta) new ItemStack(Material.WRITABLE_BOOK).getItemMeta();
        BookMeta next = previous.clone();
        next.setPages(new ArrayList<>(pages));
        PlayerEditBookEvent event = new PlayerEditBookEvent(player, previous, next);
        callEvent(event);
        if (event.isCancelled()) {
            player.sendMessage("(book edit) cancelled");
            return null;
        }
        List<String> result = event.getNewBookMeta().getPages();
        for (int i = 0; i < result.size(); i++) player.sendMessage("(book edit) page " + (i + 1) + ": " + Text.plain(result.get(i)));
        return result;
    }

    /** The swap-hands key (F); the event carries the hands' items swapped (empty for an empty-handed player). */
    public void swap(String name) {
        StandInPlayer player = player(name);
        ItemStack main = player.getInventory().getItemInMainHand(), off = player.getInventory().getItemInOffHand();
        callEvent(new PlayerSwapHandItemsEvent(player, off, main));
    }

    /** Sneak pressed and released. */
    public void sneak(String name) {
        StandInPlayer player = player(name);
        callEvent(new PlayerToggleSneakEvent(player, true));
        callEvent(new PlayerToggleSneakEvent(player, false));
    }

    /** A click in the air holding a PAPER named so ("&" colour codes allowed). */
    public void interact(String name, String itemName) {
        StandInPlayer player = player(name);
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(itemName.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
        item.setItemMeta(meta);
        ItemStack before = player.getInventory().getItem(0);
        player.getInventory().setItemInMainHand(item);
        try {
            callEvent(new PlayerInteractEvent(player, item));
        } finally {
            player.getInventory().setItemInMainHand(before);
        }
    }

    /** The player dies with this death message (PlayerDeathEvent); the message is broadcast. */
    public void death(String name, String message) {
        StandInPlayer player = player(name);
        PlayerDeathEvent event = new PlayerDeathEvent(player, message);
        callEvent(event);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) broadcast(event.getDeathMessage());
    }

    /** The player completes an advancement (PlayerAdvancementDoneEvent); the announcement is broadcast. */
    public void advancement(String name, String key, String title) {
        StandInPlayer player = player(name);
        // The announcement is broadcast for every advancement, and listeners cannot change it. A
        // real server checks the announceAdvancements game rule and whether the advancement
        // announces to chat.
        callEvent(new PlayerAdvancementDoneEvent(player, new StandInAdvancement(key, title)));
        broadcast(player.getName() + " has made the advancement [" + title + "]");
    }

    /** The client's answer to the last resource-pack offer: accept downloads it and checks the SHA-1. */
    public PlayerResourcePackStatusEvent.Status pack(String name, boolean accept) {
        StandInPlayer player = player(name);
        StandInPlayer.PackOffer offer = player.lastPackOffer;
        if (offer == null) {
            player.sendMessage("(resource pack) no pack offered");
            return null;
        }
        if (!accept) return packStatus(player, PlayerResourcePackStatusEvent.Status.DECLINED);
        packStatus(player, PlayerResourcePackStatusEvent.Status.ACCEPTED);
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpResponse<byte[]> resp = client.send(HttpRequest.newBuilder(URI.create(offer.url()))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() != 200) {
                player.sendMessage("(resource pack) download failed: HTTP " + resp.statusCode());
                return packStatus(player, PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD);
            }
            byte[] body = resp.body();
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body));
            boolean ok = offer.sha1() == null || offer.sha1().equalsIgnoreCase(sha1);
            player.sendMessage("(resource pack) downloaded " + body.length + " bytes, sha1 " + sha1 + " "
                    + (offer.sha1() == null ? "(no hash offered)" : ok ? "ok" : "mismatch (offered " + offer.sha1() + ")"));
            return packStatus(player, ok ? PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED
                    : PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD);
        } catch (Exception e) {
            player.sendMessage("(resource pack) download failed: " + e);
            return packStatus(player, PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD);
        }
    }

    private PlayerResourcePackStatusEvent.Status packStatus(StandInPlayer player, PlayerResourcePackStatusEvent.Status status) {
        player.sendMessage("(resource pack) status " + status);
        callEvent(new PlayerResourcePackStatusEvent(player, status));
        return status;
    }

    // ============================================================================ ticks and events

    /** Runs n ticks on the calling thread. */
    public void tick(int n) {
        // Nothing ticks on its own in this stub. Scheduled tasks run only when this is called,
        // whereas a real server ticks its main thread continuously, about twenty times a second.
        scheduler.tick(n);
    }

    /** Fires an event through the plug-ins' handlers. */
    public void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    /** "PAPER x1 \"name\" cmd=1001 lore=[a, b]" */
    public static String describeItem(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) sb.append(" \"").append(Text.oneLine(Text.plain(meta.displayName()))).append('"');
            if (meta.hasCustomModelData()) sb.append(" cmd=").append(meta.getCustomModelData());
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (Component c : meta.lore()) lore.add(Text.oneLine(Text.plain(c)));
                sb.append(" lore=").append(lore);
            }
        }
        return sb.toString();
    }

    // ============================================================================ Server

    @Override
    public String getName() {
        return spigot ? "Spigot" : "Paper";
    }

    @Override
    public String getVersion() {
        // A fixed string, whereas a real server reports its own build.
        return spigot ? "4226-Spigot-a1b2c3d-e4f5a6b (MC: 1.21.4)" : "git-Paper-123 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public int getMaxPlayers() {
        // Always 20 here, while a real server returns the max-players setting.
        return 20;
    }

    @Override
    public boolean getOnlineMode() {
        // Always true in this stub, even though the server.properties written above says
        // online-mode=false and players get offline-mode UUIDs. A real server reports its
        // configured mode.
        return true;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        if (name == null) return null;
        synchronized (online) {
            return online.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        StandInPlayer best = null;
        for (StandInPlayer p : getOnlinePlayers()) {
            String n = p.getName().toLowerCase(Locale.ROOT);
            if (n.startsWith(lower) && (best == null || n.length() < best.getName().length())) best = p;
        }
        return best;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = getPlayerExact(name);
        if (p != null) return p;
        UUID uuid = offlineUuid(name);
        synchronized (known) {
            return new StandInOfflinePlayer(known.getOrDefault(uuid, name), uuid, known.containsKey(uuid));
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = getPlayer(id);
        if (p != null) return p;
        synchronized (known) {
            return new StandInOfflinePlayer(known.get(id), id, known.containsKey(id));
        }
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServices getServicesManager() {
        return services;
    }

    @Override
    public StandInScoreboards getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        if (name == null) return null;
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** All command labels (names, aliases and plugin:label forms). */
    public Set<String> getCommandLabels() {
        synchronized (commands) {
            return new LinkedHashSet<>(commands.keySet());
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = getPluginCommand(label);
        if (cmd == null && vanillaCommand(sender, label.toLowerCase(Locale.ROOT), args)) return true;
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!cmd.getPlugin().isEnabled()) {
            log("SEVERE", "Cannot execute command '" + label + "' in plugin " + cmd.getPlugin().getName() + " - plugin is disabled.");
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        CommandInfo info;
        synchronized (commands) {
            info = commandInfo.get(cmd);
        }
        if (info != null && !info.permission().isEmpty() && !sender.hasPermission(info.permission())) {
            sender.sendMessage(info.permissionMessage().isEmpty()
                    ? "§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error."
                    : info.permissionMessage().replace("<permission>", info.permission()));
            return true;
        }
        try {
            boolean ok = cmd.execute(sender, label, args);
            if (!ok && info != null && !info.usage().isEmpty()) {
                for (String u : info.usage().replace("<command>", label).split("\n")) sender.sendMessage(u);
            }
        } catch (Throwable t) {
            logError("Unhandled exception executing command '" + line + "' in plugin " + cmd.getPlugin().getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The vanilla /msg (/tell, /w) and /me, run when no plug-in command has the label. */
    private boolean vanillaCommand(CommandSender sender, String label, String[] args) {
        String name = sender instanceof Player p ? p.getName() : "Server";
        // Only /msg, /tell, /w and /me of the vanilla commands are answered. Any other label
        // without a plug-in command gets the unknown-command reply, where a real server would run
        // the vanilla command.
        if (List.of("msg", "tell", "w").contains(label) && args.length >= 2) {
            Player target = getPlayerExact(args[0]);
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            if (target == null) sender.sendMessage("No player was found");
            else {
                target.sendMessage(name + " whispers to you: " + text);
                sender.sendMessage("You whisper to " + target.getName() + ": " + text);
            }
            return true;
        }
        if (label.equals("me") && args.length >= 1) {
            broadcast("* " + name + " " + String.join(" ", args));
            return true;
        }
        return false;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, title == null ? null : Text.fromLegacy(title));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public String toString() {
        return "StandInServer(" + getName() + ", " + serverDir + ")";
    }
}
