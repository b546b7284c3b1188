package com.calverel.sticker;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.console.Console;
import standin.server.StandInServer;

/**
 * Starts the stand-in server in a folder with the plug-in from target/classes, as the console does
 * with the jar, and runs console lines against it. No network outside this machine: metrics and the
 * update check are off unless a test sets them.
 */
final class TestServer implements AutoCloseable {

    final StandInServer server;
    final Console console;
    final File dataFolder;

    TestServer(Path dir, String... settings) throws Exception {
        this(dir, false, List.of(), settings);
    }

    TestServer(Path dir, boolean spigot, List<String> hosts, String... settings) throws Exception {
        server = new StandInServer(dir.toFile(), spigot, new PrintStream(OutputStream.nullOutputStream()));
        console = new Console(server);
        List<String> sets = new ArrayList<>(List.of("metrics.enabled=false", "updates.check-updates=false",
                "resource-pack.send-on-join=false"));
        sets.addAll(Arrays.asList(settings));
        console.start(List.of(pluginClasses()), hosts, sets);
        dataFolder = new File(dir.toFile(), "plugins/VebaStickers");
    }

    /** The plug-in's build output (classes and resources), found through its plugin.yml on the test class path. */
    private static String pluginClasses() throws Exception {
        return new File(TestServer.class.getClassLoader().getResource("plugin.yml").toURI()).getParent();
    }

    /** Runs console lines ("wait N" advances N ticks) and returns what they printed. */
    List<String> run(String... lines) throws Exception {
        int from = server.output().size();
        for (String line : lines) {
            if (line.startsWith("wait ")) {
                server.tick(Integer.parseInt(line.substring(5).trim()));
            } else {
                console.run(line);
            }
        }
        settle();
        List<String> out = server.output();
        return out.subList(Math.min(from, out.size()), out.size());
    }

    /** Waits for the plug-in's asynchronous work: scheduler tasks and the common pool (the Bedrock export). */
    void settle() {
        server.getScheduler().awaitAsync(10000);
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    /** A free port for the plug-in's pack server, as a setting. */
    static String port() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http-server.port=" + s.getLocalPort();
        }
    }

    /** A player's UUID as the stand-in server (offline mode) gives it. */
    static UUID uuid(String name) {
        return StandInServer.offlineUuid(name);
    }

    /** The lines among these that reached the given recipient ("Alice", "console", ...). */
    static List<String> to(String who, List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("[" + who + "]")).toList();
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    YamlConfiguration yaml(String relativePath) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, relativePath));
    }

    @Override
    public void close() {
        settle();
        server.stop();
    }
}
