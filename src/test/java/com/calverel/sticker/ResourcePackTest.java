package com.calverel.sticker;

import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The resource pack: prompt and status for players, build and delivery, Bedrock export (J14, J24, J25). */
class ResourcePackTest {

    private static final Pattern OFFER = Pattern.compile("\\(resource pack\\) url=(\\S+) sha1=(\\S+)");

    @TempDir
    Path dir;

    /** The last pack offer among these lines: {url, sha1}, or null. */
    static String[] offer(List<String> lines) {
        String[] found = null;
        for (String l : lines) {
            Matcher m = OFFER.matcher(l);
            if (m.find()) found = new String[] {m.group(1), m.group(2)};
        }
        return found;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server folder's server.properties as a fresh server writes it (the plug-in only edits an existing one). */
    void writeServerProperties() throws Exception {
        Files.writeString(dir.resolve("server.properties"), String.join("\n",
                "#Minecraft server properties", "enable-command-block=false", "gamemode=survival", "level-name=world",
                "motd=A Minecraft Server", "online-mode=true", "require-resource-pack=false", "resource-pack=",
                "resource-pack-id=", "resource-pack-prompt=", "resource-pack-sha1=", "server-ip=", "server-port=25565", ""));
    }

    /** Sets config keys on disk and reloads the plug-in. */
    static List<String> reloadWith(TestServer t, Object... keyValues) throws Exception {
        File file = new File(t.dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < keyValues.length; i += 2) config.set((String) keyValues[i], keyValues[i + 1]);
        config.save(file);
        return t.run("/stickeradmin reload");
    }

    @Test
    void joinOpensThePromptAndTheFullPackIsOfferedDownloadedAndLoaded() throws Exception {
        int port = freePort();
        try (TestServer t = new TestServer(dir, "http-server.port=" + port, "resource-pack.send-on-join=true")) {
            assertFalse(has(t.run("join Alice", "wait 39"), "(menu opened)"));
            assertTrue(has(to("Alice", t.run("wait 1")), "(menu opened) ✦ VebaStickers Setup ✦"));

            String[] offer = offer(t.run("click Alice 11"));
            assertEquals("http://127.0.0.1:" + port + "/pack.zip", offer[0]);
            List<String> out = t.run("pack Alice accept");
            assertTrue(has(to("Alice", out), "sha1 " + offer[1] + " ok"));
            assertTrue(has(to("Alice", out), "Sticker pack loaded! Stickers now show in chat."));

            out = t.run("op Alice", "Alice: /sticker remove-cache", "wait 40");
            assertTrue(has(to("Alice", out), "(resource pack) removed all packs"));
            assertTrue(has(to("Alice", out), "(menu opened) ✦ VebaStickers Setup ✦"));
        }
    }

    @Test
    void aRememberedChoiceResendsThePackOnJoinAndADeclinedOneDoesNot() throws Exception {
        try (TestServer t = new TestServer(dir, "http-server.port=" + freePort(), "resource-pack.send-on-join=true")) {
            t.run("join Alice", "join Bob", "wait 40", "click Alice 11", "click Bob 15", "quit Alice", "quit Bob");
            List<String> out = t.run("join Alice", "join Bob", "wait 40");
            assertTrue(has(to("Alice", out), "(resource pack) url="));
            assertFalse(has(to("Alice", out), "(menu opened)"));
            assertFalse(has(to("Bob", out), "(resource pack) url=") || has(to("Bob", out), "(menu opened)"));
        }
    }

    @Test
    void packHoldsEveryStickerIsServedWithTheOfferedSha1AndIsReportedAndRebuilt() throws Exception {
        int port = freePort();
        try (TestServer t = new TestServer(dir, "http-server.port=" + port)) {
            File zip = new File(t.dataFolder, "VebaStickers_ResourcePack.zip");
            try (ZipFile z = new ZipFile(zip)) {
                String font = new String(z.getInputStream(z.getEntry("assets/minecraft/font/default.json")).readAllBytes(), StandardCharsets.UTF_8);
                for (String file : List.of("stickers.yml", "emojis.yml")) {
                    YamlConfiguration yml = t.yaml(file);
                    String section = yml.isConfigurationSection("stickers") ? "stickers" : "emojis";
                    for (String id : yml.getConfigurationSection(section).getKeys(false)) {
                        assertTrue(z.getEntry("assets/minecraft/textures/item/stickers/" + id + ".png") != null, id);
                        assertTrue(z.getEntry("assets/minecraft/models/item/stickers/" + id + ".json") != null, id);
                        String glyph = yml.getString(section + "." + id + ".unicode");
                        assertTrue(font.contains(String.format("\\u%04X", (int) glyph.charAt(0))), id);
                    }
                }
            }

            String[] offer = offer(t.run("join Alice", "Alice: /sticker pack", "click Alice 11"));
            byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(offer[0])).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            assertEquals(offer[1], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(served)));

            List<String> out = t.run("/stickeradmin status", "/stickeradmin verify");
            assertTrue(has(out, "HTTP Server: ✔ ACTIVE") && has(out, "Active SHA-1 Hash: " + offer[1]));
            assertTrue(has(out, "Internal Web Delivery: ✔ RUNNING (Port: " + port + ")"));

            YamlConfiguration stickers = t.yaml("stickers.yml");
            stickers.set("stickers.cat", null);
            stickers.save(new File(t.dataFolder, "stickers.yml"));
            t.run("/stickeradmin reload");
            String[] after = offer(t.run("Alice: /sticker pack", "click Alice 11"));
            assertNotEquals(offer[1], after[1]);
            assertTrue(has(to("Alice", t.run("pack Alice accept")), "sha1 " + after[1] + " ok"));
        }
    }

    @Test
    void eachDeliveryStrategyOffersItsUrlAndAFailedDownloadTellsTheUrl() throws Exception {
        writeServerProperties();
        int port = freePort();
        try (TestServer t = new TestServer(dir, "http-server.port=" + port, "http-server.enabled=false")) {
            t.run("join Alice");
            String[] pack = {"Alice: /sticker pack", "click Alice 11"};
            reloadWith(t, "pack-delivery.strategy", "HTTP");
            assertEquals("http://127.0.0.1:" + port + "/pack.zip", offer(t.run(pack))[0]);

            String external = "http://127.0.0.1:" + freePort() + "/pack.zip";
            reloadWith(t, "pack-delivery.strategy", "SERVER_PROPERTIES", "pack-delivery.fallback-url", external);
            String[] offer = offer(t.run(pack));
            assertEquals(external, offer[0]);
            String props = Files.readString(dir.resolve("server.properties"));
            assertTrue(props.contains("resource-pack=" + external + "\n") && props.contains("resource-pack-sha1=" + offer[1] + "\n"));
            assertTrue(props.contains("motd=A Minecraft Server"));

            String configured = "http://127.0.0.1:" + freePort() + "/configured.zip";
            reloadWith(t, "pack-delivery.strategy", "EXTERNAL", "pack-delivery.fallback-url", "", "resource-pack.url", configured);
            assertEquals(configured, offer(t.run(pack))[0]);
            List<String> out = t.run("pack Alice accept");
            assertTrue(has(to("Alice", out), "status FAILED_DOWNLOAD"));
            assertTrue(has(to("Alice", out), "The sticker pack could not be downloaded. URL: " + configured));

            reloadWith(t, "pack-delivery.strategy", "AUTO", "http-server.enabled", true);
            assertEquals("http://127.0.0.1:" + port + "/pack.zip", offer(t.run(pack))[0]);
        }
    }

    @Test
    void exportbedrockWritesTheMcpackAndCopiesItIntoGeysersPacks() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Geyser-Spigot"));
        try (TestServer t = new TestServer(dir, "http-server.port=" + freePort())) {
            File copy = dir.resolve("plugins/Geyser-Spigot/packs/VebaStickers_Bedrock.mcpack").toFile();
            t.settle(); // the export at enable runs in the background and copies too
            Files.deleteIfExists(copy.toPath());
            List<String> out = t.run("/stickeradmin exportbedrock");
            assertTrue(has(to("console", out), "Success! Bedrock pack created: VebaStickers_Bedrock.mcpack"));
            assertTrue(copy.isFile());
            try (ZipFile z = new ZipFile(copy)) {
                String manifest = new String(z.getInputStream(z.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(manifest.contains("\"format_version\"") && manifest.contains("\"modules\""));
                assertTrue(z.getEntry("font/glyph_E0.png") != null && z.getEntry("font/glyph_E1.png") != null);
                assertTrue(z.getEntry("textures/items/wave.png") != null && z.getEntry("textures/items/grin.png") != null);
            }
        }
    }
}
