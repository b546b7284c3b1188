/*
 * Drives a TestServer with scripted lines, then checks both the replies it printed and the files
 * the plugin left in its data folder: stickers.yml, config.yml, per-player userdata YAML, the
 * built pack zip and the unpacked textures. Helper methods make solid-colour PNGs, serve a folder
 * over a loopback HTTP server so a sticker can be added from a URL, and read the font JSON out of
 * the zip. Most steps go through go, so delayed replies are in the list before any assertion runs.
 * Each test gets its own temporary directory, so no files carry over between tests.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.uuid;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin commands: content (J20), permissions and bans (J21), prices (J22) and reload (J2). */
class AdminCommandTest {

    /**
     * JUnit makes a new directory for each test method and deletes it afterwards; one test splits
     * it into in/ for source images and srv/ for the server, the others use it as the server root.
     */
    @TempDir
    Path dir;

    /** Runs the lines, then lets a few ticks pass so replies sent back to the main thread arrive. */
    static List<String> go(TestServer t, String... lines) throws Exception {
        // The result of run is copied into a new list so the output of the two waits can be
        // appended to it.
        List<String> out = new ArrayList<>(t.run(lines));
        // Lines printed during the waits are kept, since that is where replies that come back
        // later show up.
        out.addAll(t.run("wait 5"));
        out.addAll(t.run("wait 5"));
        return out;
    }

    /**
     * Fills a size by size ARGB image with one opaque colour, so png(f, 64, RED) gives 4096 red
     * pixels. Parent folders are created first because ImageIO.write fails on a missing folder.
     * The same file is returned so a call can be used inline.
     */
    static File png(File file, int size, Color color) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, color.getRGB());
        file.getParentFile().mkdirs();
        ImageIO.write(img, "png", file);
        return file;
    }

    /** A file server on 127.0.0.1 (port 0) for the given folder. */
    static HttpServer serve(File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // The leading slash is cut, so a request for /blue.png maps to root/blue.png; a
            // missing file gets 404 with length -1, meaning no body, and writing the empty array
            // adds nothing.
            File f = new File(root, ex.getRequestURI().getPath().substring(1));
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        http.start();
        return http;
    }

    static String url(HttpServer http, String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    /**
     * Reads the font definition from the built zip rather than the unpacked folder, so the checks
     * see what a client downloads; if the entry is missing, getEntry returns null and the read
     * fails.
     */
    static String fontJson(TestServer t) throws IOException {
        try (ZipFile zip = new ZipFile(new File(t.dataFolder, "VebaStickers_ResourcePack.zip"))) {
            return new String(zip.getInputStream(zip.getEntry("assets/minecraft/font/default.json")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void addsStickersFromAFileAndALocalUrlAndManagesCategoriesAndRemoves() throws Exception {
        // The red image is added from its file path, while the blue one is fetched over HTTP so
        // urlx goes through the URL path.
        File red = png(dir.resolve("in/red.png").toFile(), 64, Color.RED);
        png(dir.resolve("in/blue.png").toFile(), 32, Color.BLUE);
        HttpServer http = serve(dir.resolve("in").toFile());
        // The server lives in srv, apart from in, so the source images are not inside the plugin's
        // data folder.
        try (TestServer t = new TestServer(dir.resolve("srv"), port())) {
            // One at a time: two adds running at once each rewrite stickers.yml. The removal of tmpx lowers the
            // sticker count, so urlx's model number must still differ from redx's.
            List<String> out = go(t, "/vsa add tmpx " + red.getAbsolutePath() + " :tmpx: default");
            out.addAll(go(t, "/vsa add redx " + red.getAbsolutePath() + " :redx: default"));
            out.addAll(go(t, "/vsa remove tmpx"));
            // The trailing none medium picks the MEDIUM size; the font-height 24, ascent 20 and
            // padding 1 checked below are what that size stores.
            out.addAll(go(t, "/vsa add urlx " + url(http, "blue.png") + " :urlx: default none medium"));
            assertTrue(has(out, "Sticker redx added (COMPACT).") && has(out, "Sticker urlx added (MEDIUM)."));
            YamlConfiguration st = t.yaml("stickers.yml");
            assertEquals(":redx:", st.getString("stickers.redx.code"));
            assertEquals("sticker.use.urlx", st.getString("stickers.urlx.permission"));
            assertEquals(List.of(24, 20, 1), List.of(st.getInt("stickers.urlx.font-height"), st.getInt("stickers.urlx.font-ascent"), st.getInt("stickers.urlx.newline-padding")));
            assertNotEquals(st.getInt("stickers.redx.custom-model-data"), st.getInt("stickers.urlx.custom-model-data"));
            // Collects every threshold value written to paper.json; the next assertion holds only
            // when no value repeats, since a set of the same values would be smaller than the
            // list.
            List<String> thresholds = Pattern.compile("\"threshold\": (\\S+),").matcher(Files.readString(new File(t.dataFolder,
                    "resource_pack/assets/minecraft/items/paper.json").toPath())).results().map(m -> m.group(1)).toList();
            assertEquals(thresholds.size(), Set.copyOf(thresholds).size());
            assertTrue(new File(t.dataFolder, "resource_pack/assets/minecraft/textures/item/stickers/urlx.png").isFile());
            assertTrue(fontJson(t).contains("stickers/redx.png"));

            // Admin joins as an operator so the test command runs for a player; stats then ranks
            // redx first with one use, which comes from that test send.
            out = go(t, "/vsa info :redx:", "/vsa list", "join Admin op", "Admin: /vsa test redx", "/vsa stats");
            assertTrue(has(out, "Chat Code: :redx:") && has(out, "Permission: sticker.use.redx"));
            // The count 16 depends on the stickers the server starts with plus redx and urlx, with
            // tmpx gone, so it changes if the starting set changes.
            assertTrue(has(out, "Stickers (16):") && has(out, "• urlx | :urlx:"));
            assertTrue(has(to("console", out), "<Admin> :redx:") && has(out, "A preview item was added to your inventory."));
            assertTrue(has(out, "#1 redx » 1 times"));

            // The second create names an unknown material and must be refused; the first stores
            // its permission node under categories.anime.permission.
            out = go(t, "/vsa category create anime Anime EMERALD vebastickers.pack.anime Anime faces",
                    "/vsa category create bad Bad NOT_A_MATERIAL", "/vsa sticker move redx anime");
            assertTrue(has(out, "Category anime created/updated successfully!") && has(out, "Invalid icon material: NOT_A_MATERIAL"));
            assertTrue(has(out, "Successfully moved redx to anime!"));
            assertEquals("vebastickers.pack.anime", t.yaml("stickers.yml").getString("categories.anime.permission"));
            // Moving to nocat, a category that does not exist, is refused rather than creating it.
            out = go(t, "/vsa category list", "/vsa sticker info redx", "/vsa sticker move redx nocat");
            assertTrue(has(out, "• anime (STICKER, 1 items) » Anime") && has(out, "Category: anime"));
            assertTrue(has(out, "Target category 'nocat' does not exist!"));

            // Deleting a category moves its stickers back to default instead of deleting them.
            out = go(t, "/vsa category delete anime", "/vsa sticker delete urlx");
            assertTrue(has(out, "Category anime deleted and items moved to default!") && has(out, "Successfully deleted item urlx!"));
            // The pack rebuilt by a removal no longer names the removed sticker.
            assertFalse(fontJson(t).contains("urlx"));
            // Removing the same sticker twice: the second time only reports failure.
            assertTrue(has(go(t, "/vsa remove redx"), "Sticker redx removed."));
            assertFalse(fontJson(t).contains("redx"));
            assertTrue(has(go(t, "/vsa remove redx"), "The sticker could not be removed."));
            // The category and both stickers are gone from stickers.yml, and the texture file of
            // redx is deleted from disk as well.
            st = t.yaml("stickers.yml");
            assertFalse(st.contains("categories.anime") || st.contains("stickers.redx") || st.contains("stickers.urlx"));
            assertFalse(new File(t.dataFolder, "resource_pack/assets/minecraft/textures/item/stickers/redx.png").exists());
        } finally {
            // Stopped in finally so the loopback listener closes even when an assertion fails; 0
            // means no grace period.
            http.stop(0);
        }
    }

    @Test
    void addWithAMissingImageFailsWithItsMessageAndDefaultCannotBeDeleted() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // The path does not exist; the failure message, with that path, must reach the console
            // and leave stickers.yml without the entry.
            String missing = dir.resolve("nope.png").toString();
            List<String> out = go(t, "/vsa add nope " + missing + " :nope: default", "/vsa category delete default");
            assertTrue(has(to("console", out), "Specified file was not found: " + missing));
            // The default category is protected and stays in stickers.yml after the delete
            // attempt.
            assertTrue(has(out, "The default category cannot be deleted!"));
            assertFalse(t.yaml("stickers.yml").contains("stickers.nope"));
            assertTrue(t.yaml("stickers.yml").contains("categories.default"));
        }
    }

    @Test
    void syncTakesImagesDroppedIntoTheImportFolder() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // The names Wave and Party Cat turn into the ids wave and party_cat, lower-cased with
            // the space replaced by an underscore, as the code :party_cat: below shows.
            png(new File(t.dataFolder, "stickers_import/Wave.png"), 40, Color.GREEN);
            png(new File(t.dataFolder, "stickers_import/Party Cat.png"), 40, Color.BLUE);
            List<String> out = go(t, "/vsa sync");
            assertTrue(has(out, "Processed 2 images"));
            // An image with a new name becomes a sticker of its own, and the pack names it.
            assertEquals(":party_cat:", t.yaml("stickers.yml").getString("stickers.party_cat.code"));
            assertTrue(fontJson(t).contains("party_cat"));
            BufferedImage wave = ImageIO.read(new File(t.dataFolder, "resource_pack/assets/minecraft/textures/item/stickers/wave.png"));
            // Pixel (64, 64) lies outside the 40 by 40 source, so this read only works if the
            // stored texture was scaled to at least 65 pixels; the colour shows the Wave import
            // replaced the wave texture.
            assertEquals(Color.GREEN.getRGB(), wave.getRGB(64, 64));
        }
    }

    @Test
    void aNonAdminIsRefused() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Bob is not an operator; give, the bare /vsa and reload each reply with the refusal,
            // and the tab line prints none, so the count below is exactly 3.
            List<String> out = t.run("join Bob", "Bob: /vsa give Bob crown", "Bob: /vsa", "Bob: /vsa reload", "tab Bob /vsa ");
            assertEquals(3, to("Bob", out).stream().filter(l -> l.contains("You do not have permission to do that.")).count());
            assertFalse(has(out, "(menu opened) ✦ VebaStickers Admin"));
            assertFalse(has(out, "givepack"));
            // The refused give must not have written any permission to Bob's data file.
            assertTrue(t.yaml("userdata/" + uuid("Bob") + ".yml").getStringList("granted_permissions").isEmpty());
        }
    }

    @Test
    void grantedStickersAndPacksPersistAndApplyOnTheNextJoin() throws Exception {
        // A zero cooldown keeps Bob's repeated sticker sends from being held back between steps.
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0")) {
            String data = "userdata/" + uuid("Bob") + ".yml";
            // crown is refused before the give and sent after it, while diamond stays refused;
            // Nobody has never joined, so the give finds no player.
            List<String> out = go(t, "join Bob", "Bob: /sticker crown", "/vsa give Bob crown", "/vsa give Nobody crown", "Bob: /sticker crown", "Bob: /sticker diamond");
            assertTrue(has(out, "You cannot use :crown:") && has(out, "Gave crown to Bob.") && has(out, "Player not found."));
            assertTrue(has(to("console", out), "<Bob> :crown:") && has(out, "You cannot use :diamond:"));
            assertTrue(t.yaml(data).getStringList("granted_permissions").contains("sticker.use.crown"));

            // The pack node is checked only after Bob quits, rejoins and 40 ticks pass, so the
            // test shows it is applied on join from the stored data.
            out = go(t, "/vsa take Bob crown", "Bob: /sticker crown", "/vsa givepack Bob premium", "quit Bob", "join Bob", "wait 40", "Bob: /sticker diamond");
            assertTrue(has(out, "Took crown from Bob.") && has(out, "Gave pack premium to Bob."));
            assertTrue(has(out, "You unlocked the sticker pack premium!"));
            assertTrue(has(to("console", out), "<Bob> :diamond:"), "the pack node applies after a rejoin");
            YamlConfiguration y = t.yaml(data);
            // After take, only the pack node is left; the crown node is gone from the list.
            assertEquals(List.of("vebastickers.pack.premium"), y.getStringList("granted_permissions"));
            assertEquals(List.of("premium"), y.getStringList("purchased_packs"));

            // takepack empties granted_permissions, and after the rejoin diamond is refused again.
            out = go(t, "/vsa takepack Bob premium", "quit Bob", "join Bob", "wait 40", "Bob: /sticker diamond");
            assertTrue(has(out, "Took pack premium from Bob.") && has(out, "You cannot use :diamond:"));
            assertTrue(t.yaml(data).getStringList("granted_permissions").isEmpty());
        }
    }

    @Test
    void aBanWithDurationAndReasonBlocksUntilUnbannedAndATimedBanExpires() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // The last ban gives x as the duration, which must be rejected as invalid.
            List<String> out = go(t, "join Bob", "/vsa ban Bob 30 spamming stickers", "Bob: /sticker wave", "/vsa ban Bob x");
            assertTrue(has(out, "Bob is banned from stickers for 30 minutes"));
            // Either 30 or 29 minutes is accepted because the remaining time shown may have
            // dropped below 30 by the time the message is built.
            assertTrue(has(to("Bob", out), "Reason: spamming stickers (30 minutes)") || has(to("Bob", out), "Reason: spamming stickers (29 minutes)"));
            assertFalse(has(to("console", out), "<Bob> :wave:"));
            assertTrue(has(out, "Invalid duration!"));
            YamlConfiguration y = t.yaml("userdata/" + uuid("Bob") + ".yml");
            assertTrue(y.getBoolean("ban.active") && "spamming stickers".equals(y.getString("ban.reason")));
            // ban.until must be within one minute of now plus 30 × 60000 = 1800000 ms.
            assertTrue(Math.abs(y.getLong("ban.until", 0L) - System.currentTimeMillis() - 30 * 60_000L) < 60_000L);

            out = go(t, "/vsa unban Bob", "Bob: /sticker wave");
            assertTrue(has(out, "Bob may use stickers again.") && has(to("console", out), "<Bob> :wave:"));
            assertFalse(t.yaml("userdata/" + uuid("Bob") + ".yml").getBoolean("ban.active"));

            // A timed ban ends by itself: Carl's stored ban runs out a moment after he joins.
            long until = System.currentTimeMillis() + 1500;
            // Carl has never joined, so his data file is written by hand with a ban ending 1.5
            // seconds from now.
            File carl = new File(t.dataFolder, "userdata/" + uuid("Carl") + ".yml");
            Files.writeString(carl.toPath(), "ban:\n  active: true\n  until: " + until + "\n  reason: flood\n");
            out = go(t, "join Carl", "Carl: /sticker wave");
            assertTrue(has(to("Carl", out), "Reason: flood") && !has(to("console", out), "<Carl> :wave:"));
            // Sleeps until 100 ms past the end of the ban; Math.max keeps the argument from going
            // negative, which Thread.sleep rejects.
            Thread.sleep(Math.max(0, until - System.currentTimeMillis() + 100));
            out = go(t, "Carl: /sticker wave");
            assertTrue(has(to("console", out), "<Carl> :wave:"));
            // The expired ban is written back as inactive once Carl sends again, not only ignored.
            assertFalse(YamlConfiguration.loadConfiguration(carl).getBoolean("ban.active"));
        }
    }

    @Test
    void pricesAreStoredAndTheEconomyToggles() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // The pack price gives no currency and is stored as VAULT; the price abc is rejected;
            // the first economy toggle turns it off, so it starts enabled.
            List<String> out = go(t, "/vsa price sticker crown 250 POINTS", "/vsa price pack premium 500",
                    "/vsa price sticker crown abc", "/vsa economy");
            assertTrue(has(out, "Set price for sticker crown to 250.0 POINTS!") && has(out, "Set price for pack premium to 500.0 VAULT!"));
            assertTrue(has(out, "Invalid price amount!") && has(out, "Sticker Economy is now: DISABLED"));
            YamlConfiguration st = t.yaml("stickers.yml");
            assertEquals(250.0, st.getDouble("stickers.crown.price", 0));
            assertEquals("POINTS", st.getString("stickers.crown.currency"));
            // A pack price is stored on the category entry, under categories.premium.
            assertEquals(500.0, st.getDouble("categories.premium.price", 0));
            assertFalse(t.yaml("config.yml").getBoolean("economy.enabled"));
            assertTrue(has(go(t, "/vsa economy"), "Sticker Economy is now: ENABLED"));
            assertTrue(t.yaml("config.yml").getBoolean("economy.enabled"));
        }
    }

    @Test
    void reloadPicksUpAnEditedStickersFile() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            File f = new File(t.dataFolder, "stickers.yml");
            // The new hello entry is appended with two-space indentation, which nests it under
            // stickers only while that section is the last one in the file.
            String yml = Files.readString(f.toPath()).replace("<yellow>Wave</yellow>", "<yellow>Hi There</yellow>")
                    + "  hello:\n    name: Hello\n    code: \":hello:\"\n    category: fun\n    icon-material: PAPER\n";
            Files.writeString(f.toPath(), yml);
            // The first info shows the old name, so the edit is not seen until reload runs.
            List<String> out = go(t, "/vsa info wave", "/vsa reload", "/vsa info wave", "join Bob", "Bob: /sticker hello");
            assertTrue(has(out, "Display Name: Wave"));
            assertTrue(has(out, "Configuration, stickers and languages reloaded."));
            assertTrue(has(out, "Display Name: Hi There"));
            assertTrue(has(to("console", out), "<Bob> :hello:"));

            Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("name: Hello", "name: Howdy"));
            // The player form of reload is refused to Bob and works for the operator Admin, after
            // which the second edit, Howdy, is visible.
            out = go(t, "Bob: /sticker reload", "join Admin op", "Admin: /sticker reload", "/vsa info hello");
            assertTrue(has(to("Bob", out), "You do not have permission to do that."));
            assertTrue(has(to("Admin", out), "Configuration, stickers and languages reloaded.") && has(out, "Display Name: Howdy"));
        }
    }
}
