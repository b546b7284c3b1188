/*
 * Exercises the sticker resource pack end to end on a TestServer: the setup prompt on join, offers
 * parsed from the scripted output, HTTP download checked against the offered SHA-1, the pack's
 * contents, delivery strategies switched at runtime, and the Bedrock export. offer pulls the URL
 * and hash out of the lines a run returns. freePort picks ports both for the built-in HTTP server
 * and for URLs that nothing listens on. reloadWith edits config keys on disk and then issues
 * /stickeradmin reload, so each strategy change goes through the plug-in's normal reload path.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Reader;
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
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The resource pack: prompt and status for players, build and delivery, Bedrock export (J14, J24, J25). */
class ResourcePackTest {

    /**
     * Group 1 is the URL and group 2 the hash, each a run of non-space characters after its label.
     */
    private static final Pattern OFFER = Pattern.compile("\\(resource pack\\) url=(\\S+) sha1=(\\S+)");

    @TempDir
    Path dir;

    /** The last pack offer among these lines: {url, sha1}, or null. */
    static String[] offer(List<String> lines) {
        String[] found = null;
        for (String l : lines) {
            Matcher m = OFFER.matcher(l);
            // Later matches overwrite earlier ones, so a run with two offers yields the last one;
            // with no match the result stays null and a caller's offer[0] throws a
            // NullPointerException.
            if (m.find()) found = new String[] {m.group(1), m.group(2)};
        }
        return found;
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for any free port; the socket is closed on return, so the port is
        // free again for the server under test to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sets config keys on disk and reloads the plug-in. */
    static List<String> reloadWith(TestServer t, Object... keyValues) throws Exception {
        File file = new File(t.dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // keyValues alternates key and value, so it needs an even length; an odd count reads past
        // the end and throws ArrayIndexOutOfBoundsException. Values keep their Java type, so true
        // is saved as a boolean and "" as an empty string.
        for (int i = 0; i < keyValues.length; i += 2) config.set((String) keyValues[i], keyValues[i + 1]);
        config.save(file);
        return t.run("/stickeradmin reload");
    }

    @Test
    void joinOpensThePromptAndTheFullPackIsOfferedDownloadedAndLoaded() throws Exception {
        int port = freePort();
        try (TestServer t = new TestServer(dir, "http-server.port=" + port, "resource-pack.send-on-join=true")) {
            // No prompt after wait 39 but a prompt after one more wait 1 pins the join prompt's
            // delay at exactly 40 wait units.
            assertFalse(has(t.run("join Alice", "wait 39"), "(menu opened)"));
            assertTrue(has(to("Alice", t.run("wait 1")), "(menu opened) ✦ VebaStickers Setup ✦"));

            // Slot 11 of the setup menu leads to an offer whose URL points at the built-in HTTP
            // server on the chosen port.
            String[] offer = offer(t.run("click Alice 11"));
            assertEquals("http://127.0.0.1:" + port + "/pack.zip", offer[0]);
            List<String> out = t.run("pack Alice accept");
            // The accept reply must name the same hash as the offer and report it ok.
            assertTrue(has(to("Alice", out), "sha1 " + offer[1] + " ok"));
            assertTrue(has(to("Alice", out), "Sticker pack loaded! Stickers now show in chat."));

            // After the purge, wait 40 gives the same delay as on join, and the setup prompt
            // reopens.
            out = t.run("op Alice", "Alice: /sticker remove-cache", "wait 40");
            assertTrue(has(to("Alice", out), "(resource pack) removed all packs"));
            assertTrue(has(to("Alice", out), "(menu opened) ✦ VebaStickers Setup ✦"));
            // The purge unloads her pack: she is no longer Loaded and gets the pack-less badge.
            assertFalse(has(t.run("/vsa status"), "Alice [Java] » Loaded"));
            assertTrue(has(to("Alice", t.run("Alice: :wave:")), "<Alice> [✦ Wave ✦]"));
            // This form takes a player name; an unknown name is refused instead of purging anyone.
            assertTrue(has(t.run("/vsa remove-cache Nobody"), "Player not found."));
        }
    }

    @Test
    void aRememberedChoiceResendsThePackOnJoinAndADeclinedOneDoesNot() throws Exception {
        try (TestServer t = new TestServer(dir, "http-server.port=" + freePort(), "resource-pack.send-on-join=true")) {
            // Alice clicks slot 11 and Bob slot 15; quitting and rejoining then shows that each
            // choice was stored: Alice gets the offer without the menu, Bob gets neither.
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
                // The font file is read once so that every id below can be checked against it.
                String font = new String(z.getInputStream(z.getEntry("assets/minecraft/font/default.json")).readAllBytes(), StandardCharsets.UTF_8);
                for (String file : List.of("stickers.yml", "emojis.yml")) {
                    YamlConfiguration yml = t.yaml(file);
                    // stickers.yml keeps its ids under stickers and emojis.yml under emojis; the
                    // section is chosen by what the loaded file holds.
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
            // The offered URL is downloaded with a plain HTTP client, so the bytes actually
            // served, not only the file on disk, must hash to the offered SHA-1.
            byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(offer[0])).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            // HexFormat.of() writes lower-case hex, so the offer must carry its hash in lower
            // case.
            assertEquals(offer[1], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(served)));

            List<String> out = t.run("/stickeradmin status", "/stickeradmin verify");
            assertTrue(has(out, "HTTP Server: ✔ ACTIVE") && has(out, "Active SHA-1 Hash: " + offer[1]));
            assertTrue(has(out, "Internal Web Delivery: ✔ RUNNING (Port: " + port + ")"));

            YamlConfiguration stickers = t.yaml("stickers.yml");
            // Removing one sticker and reloading must rebuild the pack under a new hash, and the
            // client must then accept the new one.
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
        int port = freePort();
        String external = "http://127.0.0.1:" + freePort() + "/pack.zip";
        // The built-in server is off and SERVER_PROPERTIES is chosen, so the fallback URL is what
        // ends up in server.properties and in the player's offer.
        try (TestServer t = new TestServer(dir, "http-server.port=" + port, "http-server.enabled=false",
                "pack-delivery.strategy=SERVER_PROPERTIES", "pack-delivery.fallback-url=" + external)) {
            // Right after the start, the server folder's server.properties holds the pack's SHA-1 and a prompt with colour codes.
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(dir.resolve("server.properties"))) {
                props.load(reader);
            }
            byte[] zip = Files.readAllBytes(new File(t.dataFolder, "VebaStickers_ResourcePack.zip").toPath());
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
            // motd is compared too, to show that only the pack keys of server.properties were
            // rewritten.
            assertEquals(List.of(external, sha1, "A Minecraft Server"),
                    List.of(props.getProperty("resource-pack"), props.getProperty("resource-pack-sha1"), props.getProperty("motd")));
            assertTrue(props.getProperty("resource-pack-prompt").startsWith("§6§l✦ Veba Stickers Pack ✦\n§7Please accept"));

            t.run("join Alice");
            String[] pack = {"Alice: /sticker pack", "click Alice 11"};
            // offer returns {url, sha1}, so one list comparison checks both against
            // server.properties.
            assertEquals(List.of(external, sha1), List.of(offer(t.run(pack))));
            reloadWith(t, "pack-delivery.strategy", "HTTP");
            assertEquals("http://127.0.0.1:" + port + "/pack.zip", offer(t.run(pack))[0]);

            String configured = "http://127.0.0.1:" + freePort() + "/configured.zip";
            // EXTERNAL with an empty fallback offers resource-pack.url; that port comes from
            // freePort and nothing serves it, so the accept below fails and the message must name
            // this URL.
            reloadWith(t, "pack-delivery.strategy", "EXTERNAL", "pack-delivery.fallback-url", "", "resource-pack.url", configured);
            assertEquals(configured, offer(t.run(pack))[0]);
            List<String> out = t.run("pack Alice accept");
            assertTrue(has(to("Alice", out), "status FAILED_DOWNLOAD"));
            assertTrue(has(to("Alice", out), "The sticker pack could not be downloaded. URL: " + configured));

            // AUTO with the built-in server enabled returns to the HTTP URL on the configured
            // port.
            reloadWith(t, "pack-delivery.strategy", "AUTO", "http-server.enabled", true);
            assertEquals("http://127.0.0.1:" + port + "/pack.zip", offer(t.run(pack))[0]);
        }
    }

    @Test
    void exportbedrockWritesTheMcpackAndCopiesItIntoGeysersPacks() throws Exception {
        // The Geyser-Spigot folder exists before start, so the export has a packs folder to copy
        // into.
        Files.createDirectories(dir.resolve("plugins/Geyser-Spigot"));
        try (TestServer t = new TestServer(dir, "http-server.port=" + freePort())) {
            File copy = dir.resolve("plugins/Geyser-Spigot/packs/VebaStickers_Bedrock.mcpack").toFile();
            // The enable-time copy is settled and then deleted, so the file checked below can only
            // come from the command.
            t.settle(); // the export at enable runs in the background and copies too
            Files.deleteIfExists(copy.toPath());
            // A red wave sticker (U+E000) may show on the U+E0xx sheet only: cell 0 of glyph_E1 belongs to grin (U+E100).
            BufferedImage red = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            // Every pixel is opaque red, so any sample taken from the wave cell must read
            // 0xFFFF0000.
            for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) red.setRGB(x, y, 0xFFFF0000);
            ImageIO.write(red, "png", new File(t.dataFolder, "resource_pack/assets/minecraft/textures/font/stickers/wave.png"));
            List<String> out = t.run("/stickeradmin exportbedrock");
            assertTrue(has(to("console", out), "Success! Bedrock pack created: VebaStickers_Bedrock.mcpack"));
            assertTrue(copy.isFile());
            try (ZipFile z = new ZipFile(copy)) {
                String manifest = new String(z.getInputStream(z.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(manifest.contains("\"format_version\"") && manifest.contains("\"modules\""));
                assertEquals(0xFFFF0000, ImageIO.read(z.getInputStream(z.getEntry("font/glyph_E0.png"))).getRGB(32, 32));
                // Shifting right by 24 keeps only the alpha byte, so 0 means the pixel in grin's
                // cell is fully transparent and the red did not leak onto this sheet.
                assertEquals(0, ImageIO.read(z.getInputStream(z.getEntry("font/glyph_E1.png"))).getRGB(32, 32) >>> 24);
                assertTrue(z.getEntry("textures/items/wave.png") != null && z.getEntry("textures/items/grin.png") != null);
            }
        }
    }
}
