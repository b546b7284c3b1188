package com.calverel.sticker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.console.Console;
import standin.server.StandInServer;

/**
 * J30: with metrics.enabled the bStats metrics are built and given their charts. The plug-in
 * swallows a failure there at FINE level, so this test starts the server itself (as TestServer
 * does) with a handler that sees every level. bStats' own config is written with enabled: false
 * first, so nothing is ever scheduled or sent.
 */
class MetricsTest {

    @TempDir
    Path dir;

    @Test
    void metricsStartWithTheirChartsWithoutAnySwallowedError() throws Exception {
        File bStats = dir.resolve("plugins/bStats/config.yml").toFile();
        bStats.getParentFile().mkdirs();
        Files.writeString(bStats.toPath(), "enabled: false\n");
        // The test class path holds bStats under its own package; the shaded jar relocates it.
        System.setProperty("bstats.relocatecheck", "false");
        List<String> records = new CopyOnWriteArrayList<>();
        StandInServer server = new StandInServer(dir.toFile(), false, new PrintStream(OutputStream.nullOutputStream()));
        server.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                records.add(r.getLevel() + " " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try {
            String classes = new File(getClass().getClassLoader().getResource("plugin.yml").toURI()).getParent();
            new Console(server).start(List.of(classes), List.of(),
                    List.of("metrics.enabled=true", "updates.check-updates=false", "resource-pack.send-on-join=false"));
            assertTrue(records.stream().anyMatch(r -> r.contains("successfully enabled")), records.toString());
            assertFalse(records.stream().anyMatch(r -> r.contains("[Metrics]")), records.toString());
            YamlConfiguration config = YamlConfiguration.loadConfiguration(bStats);
            assertTrue(config.isSet("serverUuid"));
            assertEquals(false, config.getBoolean("enabled", true));
        } finally {
            server.getScheduler().awaitAsync(10000);
            ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
            server.stop();
            System.clearProperty("bstats.relocatecheck");
        }
    }
}
