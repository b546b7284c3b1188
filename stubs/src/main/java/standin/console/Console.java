// Stand-in server console: starts the stand-in server with plug-in jars and reads one command a line from standard input.
package standin.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.server.StandInServer;

public class Console {
    /** One console word: gets the console and the text after the word. */
    public interface Word {
        void run(Console console, String rest) throws Exception;
    }

    /**
     * The console's words. Pluggable: the host plug-in stand-ins add theirs (for example {@code form} and
     * {@code emote}) with {@link #register(String, Word)}.
     */
    public static final Map<String, Word> WORDS = new LinkedHashMap<>();
    private static final Pattern CHAT = Pattern.compile("^([^\\s:]+):(?: (.*))?$");

    public final StandInServer server;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));

    public static void register(String word, Word action) {
        WORDS.put(word.toLowerCase(Locale.ROOT), action);
    }

    static {
        register("join", (c, r) -> {
            String[] a = r.trim().split("\\s+");
            List<String> flags = Arrays.asList(a).subList(1, a.length);
            c.server.join(a[0], flags.contains("op"), flags.contains("bedrock"));
        });
        register("quit", (c, r) -> c.server.quit(r.trim()));
        register("op", (c, r) -> c.server.setOp(r.trim(), true));
        register("perm", (c, r) -> {
            String[] a = r.trim().split("\\s+");
            c.server.perm(a[0], a[1], Boolean.parseBoolean(a[2]));
        });
        register("tab", (c, r) -> {
            String[] a = r.split(" ", 2);
            c.server.tab(a[0], a.length > 1 ? a[1] : "");
        });
        register("inv", (c, r) -> c.server.inv(r.trim()));
        register("click", (c, r) -> {
            String[] a = r.trim().split("\\s+");
            ClickType type = a.length > 2 ? ClickType.valueOf(a[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
            c.server.click(a[0], Integer.parseInt(a[1]), type);
        });
        register("close", (c, r) -> c.server.close(r.trim()));
        register("sign", (c, r) -> {
            String[] a = r.split(" ", 2);
            c.server.sign(a[0], (a.length > 1 ? a[1] : "").split("\\|", -1));
        });
        register("anvil", (c, r) -> {
            String[] a = r.split(" ", 2);
            c.server.anvil(a[0], a.length > 1 ? a[1] : "");
        });
        register("book", (c, r) -> {
            String[] a = r.split(" ", 2);
            c.server.book(a[0], Arrays.asList((a.length > 1 ? a[1] : "").split("\\|", -1)));
        });
        register("swap", (c, r) -> c.server.swap(r.trim()));
        register("sneak", (c, r) -> c.server.sneak(r.trim()));
        register("interact", (c, r) -> {
            String[] a = r.split(" ", 2);
            c.server.interact(a[0], a.length > 1 ? a[1] : "");
        });
        register("pack", (c, r) -> {
            String[] a = r.trim().split("\\s+");
            if (!a[1].equalsIgnoreCase("accept") && !a[1].equalsIgnoreCase("decline")) throw new IllegalArgumentException("pack <name> accept|decline");
            c.server.pack(a[0], a[1].equalsIgnoreCase("accept"));
        });
        register("death", (c, r) -> {
            String[] a = r.split(" ", 2);
            c.server.death(a[0], a.length > 1 ? a[1] : a[0] + " died");
        });
        register("advancement", (c, r) -> {
            String[] a = r.split(" ", 3);
            c.server.advancement(a[0], a[1], a.length > 2 ? a[2] : a[1]);
        });
        // "form" and "emote" are added by the host plug-in stand-ins (standin.hosts) through register(...).
    }

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        List<String> plugins = new ArrayList<>();
        List<String> hosts = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        File dir = new File(".");
        boolean spigot = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin" -> plugins.add(args[++i]);
                case "--dir" -> dir = new File(args[++i]);
                case "--spigot" -> spigot = true;
                case "--with" -> hosts.addAll(Arrays.asList(args[++i].split(",")));
                case "--set" -> sets.add(args[++i]);
                default -> {
                    System.err.println("usage: Console [--plugin <jar>]... [--dir <serverDir>] [--spigot] [--with A,B,...] [--set key=value]...");
                    System.exit(2);
                }
            }
        }
        if (plugins.isEmpty()) {
            File[] jars = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) for (File j : jars) plugins.add(j.getPath());
        }
        StandInServer server = new StandInServer(dir, spigot);
        Console console = new Console(server);
        console.onMain(() -> console.start(plugins, hosts, sets));
        console.main.scheduleAtFixedRate(() -> {
            try {
                server.tick(1);
            } catch (Throwable t) {
                server.logError("Tick failed", t);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        console.readLoop(System.in);
        System.exit(0);
    }

    /** Registers the named host plug-ins, loads the plug-ins, writes the settings into their config.yml and enables them. */
    public void start(List<String> plugins, List<String> hosts, List<String> sets) throws Exception {
        for (String name : hosts) {
            name = name.trim();
            if (name.isEmpty()) continue;
            Plugin host = createHost(name);
            if (host == null) server.log("WARN", "no stand-in for " + name);
            else if (server.getPluginManager().getPlugin(host.getName()) != host) server.addHostPlugin(host);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String p : plugins) loaded.add(server.loadPlugin(new File(p)));
        for (JavaPlugin p : loaded) applySettings(p, sets);
        server.enablePlugins();
    }

    /** standin.hosts.Hosts.create(name, server) when that class exists (the host plug-in stand-ins), else null. */
    private Plugin createHost(String name) throws Exception {
        Class<?> hostsClass;
        try {
            hostsClass = Class.forName("standin.hosts.Hosts");
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (Plugin) hostsClass.getMethod("create", String.class, StandInServer.class).invoke(null, name, server);
    }

    /** Writes key=value settings into plugins/<name>/config.yml (created from the jar's config.yml when missing). */
    private void applySettings(JavaPlugin plugin, List<String> sets) throws Exception {
        if (sets.isEmpty()) return;
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = plugin.getResource("config.yml")) {
                if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String s : sets) {
            int eq = s.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("--set key=value: " + s);
            String value = s.substring(eq + 1);
            // Each value is parsed as YAML, so --set debug=true stores a boolean and --set size=3
            // an integer; an empty value stays an empty string.
            config.set(s.substring(0, eq), value.isEmpty() ? "" : new Yaml().load(value));
        }
        config.save(file);
    }

    /**
     * Blocks the reading thread until the task finishes on the server thread and rethrows the
     * task's own exception, so the read loop can print it and go on.
     */
    private void onMain(Callable task) throws Exception {
        try {
            main.submit(() -> {
                task.call();
                return null;
            }).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }

    private interface Callable {
        void call() throws Exception;
    }

    /** Reads lines until "stop" or the end of input; each line runs on the server thread. */
    public void readLoop(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Only leading blanks are dropped: a trailing space matters to "tab".
            String command = line.stripLeading().replace("\r", "");
            if (command.isBlank() || command.startsWith("#")) continue;
            server.printRaw("> " + command);
            if (command.strip().equalsIgnoreCase("stop")) break;
            if (command.split("\\s+")[0].equalsIgnoreCase("wait")) {
                waitTicks(command.strip());
                continue;
            }
            try {
                onMain(() -> run(command));
            } catch (Exception e) {
                server.print("console", "error: " + e);
            }
        }
        onMain(server::stop);
        main.shutdownNow();
    }

    private void waitTicks(String line) throws InterruptedException {
        String[] a = line.split("\\s+");
        long n = a.length > 1 ? Long.parseLong(a[1]) : 20;
        // Counts ticks without taking the server thread, polling every 5 ms until the current tick
        // has moved on by n (20 when omitted).
        long target = server.getScheduler().getCurrentTick() + n;
        while (server.getScheduler().getCurrentTick() < target) Thread.sleep(5);
    }

    /** Runs one console line (on the server thread). */
    public void run(String line) throws Exception {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] parts = line.split(" ", 2);
        Matcher chat = CHAT.matcher(line);
        // "Steve: hi" becomes chat from Steve with text "hi", and "Steve:" alone sends empty chat;
        // a first word without a trailing colon never counts as chat.
        if (parts[0].endsWith(":") && chat.matches()) {
            server.chat(chat.group(1), chat.group(2) == null ? "" : chat.group(2));
            return;
        }
        Word word = WORDS.get(parts[0].toLowerCase(Locale.ROOT));
        if (word == null) {
            server.print("console", "words: join <name> [op] [bedrock] | quit <name> | op <name> | perm <name> <node> <true|false>"
                    + " | <name>: <text or /command> | /<command> | tab <name> <buffer> | inv <name> | click <name> <slot> [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT]"
                    + " | close <name> | sign <name> <l1>|<l2>|<l3>|<l4> | anvil <name> <text> | book <name> <page>|<page> | swap <name>"
                    + " | sneak <name> | interact <name> <item name> | pack <name> accept|decline | death <name> <message>"
                    + " | advancement <name> <key> <title> | " + String.join(" | ", extraWords()) + "wait <ticks> | stop");
            return;
        }
        word.run(this, parts.length > 1 ? parts[1] : "");
    }

    private static List<String> extraWords() {
        List<String> extra = new ArrayList<>();
        for (String w : WORDS.keySet()) {
            if (!List.of("join", "quit", "op", "perm", "tab", "inv", "click", "close", "sign", "anvil", "book", "swap", "sneak",
                    "interact", "pack", "death", "advancement").contains(w)) extra.add(w + " ...");
        }
        // The empty entry makes the joined list end with " | ", so the fixed "wait" entry follows
        // cleanly; with no extra words the join is empty.
        if (!extra.isEmpty()) extra.add("");
        return extra;
    }
}
