/*
 * Checks imports into the plug-in from ItemsAdder, Oraxen and Nexo folders, from zip archives in
 * imports/, from URLs and from single images. It also covers dry runs, a forced sticker or emoji
 * class, backups, rollback and the admin import menu. Static helpers build the inputs on disk
 * before a server starts: layouts writes one config and one image per plug-in layout, zip packs
 * generated images, and write creates a file together with its parent folders. files and pixels
 * take snapshots of the data folder and of an image, so a test can show that a dry run or a
 * rollback left them as they were.
 */
package com.calverel.sticker;

import static com.calverel.sticker.AdminCommandTest.go;
import static com.calverel.sticker.AdminCommandTest.png;
import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.AdminCommandTest.serve;
import static com.calverel.sticker.AdminCommandTest.url;
import static com.calverel.sticker.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Imports (J26): ItemsAdder, Oraxen and Nexo folders, imports/ archives, URLs, dry run, target mode, backups, rollback and the import view. */
class ImportTest {

    @TempDir
    Path dir;

    /** The three plug-in layouts under plugins/: an ItemsAdder emoji, an Oraxen glyph and a large Nexo glyph. */
    static void layouts(Path dir) throws IOException {
        // Each layout's texture path follows its config: ItemsAdder's is relative to its
        // namespace's textures folder, Oraxen's has no extension, and Nexo's carries .png.
        File p = dir.resolve("plugins").toFile();
        write(new File(p, "ItemsAdder/contents/mypack/configs/emojis.yml"),
                "info:\n  namespace: mypack\nfont_images:\n  smile:\n    path: emojis/smile.png\n    scale_ratio: 9\n    y_position: 8\n    permission: mypack.smile\n");
        png(new File(p, "ItemsAdder/contents/mypack/resourcepack/assets/mypack/textures/emojis/smile.png"), 16, Color.YELLOW);
        write(new File(p, "Oraxen/glyphs/faces.yml"), "happy:\n  texture: faces/happy\n  ascent: 8\n  height: 8\n  chat:\n    placeholders: [\":happy:\"]\n");
        png(new File(p, "Oraxen/pack/textures/faces/happy.png"), 16, Color.GREEN);
        write(new File(p, "Nexo/glyphs/big.yml"), "bigcat:\n  texture: stickers/bigcat.png\n  height: 32\n  ascent: 8\n  placeholders: [\":bigcat:\"]\n");
        // Without --as, the Nexo glyph comes in as a sticker, while the ItemsAdder one comes in as
        // an emoji.
        png(new File(p, "Nexo/pack/assets/minecraft/textures/stickers/bigcat.png"), 128, Color.MAGENTA);
    }

    static void write(File f, String text) throws IOException {
        // Creates any missing parent folders, so nested paths can be written in one call.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** A zip of loose PNGs, the shape of a sticker archive dropped into imports/. */
    static File zip(File zip, String... names) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                // Each entry sits under cute_pack/stickers/ and its file name becomes the item's
                // id, so pup gives :pup:.
                out.putNextEntry(new ZipEntry("cute_pack/stickers/" + name + ".png"));
                // A 100x100 image that is transparent except for one blue pixel at its centre,
                // written straight into the current zip entry.
                BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
                img.setRGB(50, 50, Color.BLUE.getRGB());
                ImageIO.write(img, "png", out);
                out.closeEntry();
            }
        }
        return zip;
    }

    static Map<String, String> files(File root) throws IOException {
        // The TreeMap keeps the relative paths sorted, so two snapshots are equal only when the
        // same files exist with the same size and modification time.
        Map<String, String> map = new TreeMap<>();
        try (Stream<Path> s = Files.walk(root.toPath())) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                map.put(root.toPath().relativize(f).toString(), f.toFile().length() + ":" + f.toFile().lastModified());
            }
        }
        return map;
    }

    static int[] pixels(File png) throws IOException {
        BufferedImage img = ImageIO.read(png);
        // Reads every pixel row by row into one ARGB array; two arrays are equal only if their
        // lengths and every pixel match.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    void importsTheThreePluginLayoutsWithTargetModeAndBackups() throws Exception {
        layouts(dir);
        try (TestServer t = new TestServer(dir, port())) {
            // detect reports each layout with its YAML, glyph and PNG counts, which are one each
            // here.
            List<String> out = go(t, "/vsa import detect");
            assertTrue(has(out, "• ItemsAdder (1 YAMLs, ~1 glyphs, 1 PNGs)") && has(out, "• Oraxen (1 YAMLs") && has(out, "• Nexo (1 YAMLs"));

            out = go(t, "/vsa import itemsadder");
            // --as sticker forces the Oraxen glyph to be a sticker and mobs names Nexo's target
            // category, while the other imports use a category named after their source.
            out.addAll(go(t, "/vsa import oraxen --as sticker"));
            out.addAll(go(t, "/vsa import nexo mobs"));
            assertTrue(has(out, "Imported 1 items (0 stickers, 1 emojis) from ItemsAdder into itemsadder"));
            assertTrue(has(out, "Imported 1 items (1 stickers, 0 emojis) from Oraxen into oraxen"));
            assertTrue(has(out, "Imported 1 items (1 stickers, 0 emojis) from Nexo into mobs"));
            YamlConfiguration em = t.yaml("emojis.yml");
            YamlConfiguration st = t.yaml("stickers.yml");
            assertEquals("itemsadder", em.getString("emojis.smile.category"));
            assertEquals("mypack.smile", em.getString("emojis.smile.permission"));
            assertEquals(":happy:", st.getString("stickers.happy.code"));
            assertEquals("mobs", st.getString("stickers.bigcat.category"));
            // The emoji's texture is copied into the pack's font folder.
            assertTrue(new File(t.dataFolder, "resource_pack/assets/minecraft/textures/font/emojis/smile.png").isFile());

            out = go(t, "/vsa import backups", "/vsa info bigcat");
            // Each of the three imports leaves one backup with its own rollback button.
            assertEquals(3, out.stream().filter(l -> l.contains("[↺ Rollback]")).count());
            assertTrue(has(out, "(NEXO, 1 items from nexo)") && has(out, "Category: mobs"), "the import is live without a reload");
        }
    }

    @Test
    void aDryRunWritesNothing() throws Exception {
        layouts(dir);
        zip(dir.resolve("plugins/VebaStickers/imports/cute_pack.zip").toFile(), "pup", "kit");
        try (TestServer t = new TestServer(dir, port())) {
            t.run("wait 20");
            // The snapshot is taken after the wait, and the folder must match it exactly
            // afterwards, modification times included.
            Map<String, String> before = files(t.dataFolder);
            List<String> out = go(t, "/vsa import auto --dry-run", "/vsa import cute_pack.zip --as emoji --dry-run");
            // Auto takes in every layout found, counting bigcat as the single sticker and the two
            // other glyphs as emojis.
            assertTrue(has(out, "Dry run of Auto: 1 stickers, 2 emojis, 0 skipped, 0 missing images"));
            assertTrue(has(out, "• bigcat (:bigcat:) [STICKER] NEW from Nexo"));
            assertTrue(has(out, "Dry run of Archive: 0 stickers, 2 emojis") && has(out, "• pup (:pup:) [EMOJI] NEW from RawImage"));
            assertEquals(before, files(t.dataFolder));
            // No backup folder appears either, since a dry run changes nothing that needs backing
            // up.
            assertFalse(new File(t.dataFolder, "import_backups").exists());
        }
    }

    @Test
    void rollbackRestoresTheFilesTheImportChanged() throws Exception {
        File glyphs = dir.resolve("plugins/Nexo/glyphs/big.yml").toFile();
        // wave has the same id as an existing sticker and fresh is new; --overwrite lets wave be
        // replaced.
        write(glyphs, "wave:\n  texture: stickers/wave.png\n  height: 32\n  placeholders: [\":wave:\"]\n"
                + "fresh:\n  texture: stickers/fresh.png\n  height: 32\n");
        png(dir.resolve("plugins/Nexo/pack/assets/minecraft/textures/stickers/wave.png").toFile(), 128, Color.RED);
        png(dir.resolve("plugins/Nexo/pack/assets/minecraft/textures/stickers/fresh.png").toFile(), 128, Color.CYAN);
        try (TestServer t = new TestServer(dir, port())) {
            File yml = new File(t.dataFolder, "stickers.yml");
            File wave = new File(t.dataFolder, "resource_pack/assets/minecraft/textures/item/stickers/wave.png");
            File fresh = new File(t.dataFolder, "resource_pack/assets/minecraft/textures/item/stickers/fresh.png");
            String ymlBefore = Files.readString(yml.toPath());
            // Snapshots from before the import, to check the rollback against.
            int[] waveBefore = pixels(wave);

            List<String> out = go(t, "/vsa import nexo --overwrite");
            assertTrue(has(out, "Imported 2 items (2 stickers, 0 emojis) from Nexo into nexo"));
            assertEquals("nexo", t.yaml("stickers.yml").getString("stickers.wave.category"));
            // The red Nexo texture has replaced the existing wave image; the pixel at 64,64 lies
            // at the centre of the 128-pixel image.
            assertEquals(Color.RED.getRGB(), ImageIO.read(wave).getRGB(64, 64));
            assertTrue(fresh.isFile());

            // A rollback without a name undoes the import just made, and a name with no matching
            // snapshot fails with a message.
            out = go(t, "/vsa import rollback", "/vsa import rollback nosuch");
            assertTrue(has(out, "Rolled back import_"));
            assertTrue(has(out, "Rollback failed: Backup snapshot 'nosuch' not found."));
            assertEquals(ymlBefore, Files.readString(yml.toPath()));
            assertArrayEquals(waveBefore, pixels(wave));
            // fresh came from the import, so the rollback deletes it.
            assertFalse(fresh.exists());
            assertTrue(has(go(t, "/vsa info wave"), "Category: default"));
        }
    }

    @Test
    void archivesInImportsAndUrlsAndSingleImages() throws Exception {
        File web = dir.resolve("web").toFile();
        zip(new File(web, "emz.zip"), "grr", "yay");
        png(new File(web, "red.png"), 64, Color.RED);
        // This server's root is srv, so the archive goes under srv/plugins/VebaStickers/imports,
        // and web holds the files the HTTP server serves.
        zip(dir.resolve("srv/plugins/VebaStickers/imports/cute_pack.zip").toFile(), "pup", "kit");
        // The HTTP server is stopped in the finally block even when the server or an assertion
        // fails.
        HttpServer http = serve(web);
        try (TestServer t = new TestServer(dir.resolve("srv"), port())) {
            // cute is the target category and --as emoji makes both images emojis.
            List<String> out = go(t, "/vsa import cute_pack.zip cute --as emoji");
            out.addAll(go(t, "/vsa importemojis " + url(http, "emz.zip") + " emz none Emz Pack"));
            // Arguments are the id reddy, the pack fun, a price of 50 in POINTS and the name Red
            // Dot, as the stickers.yml checks below confirm.
            out.addAll(go(t, "/vsa importimage " + url(http, "red.png") + " reddy fun 50 POINTS Red Dot"));
            // gone.zip is not served, so the 404 comes back as a failed emoji import.
            out.addAll(go(t, "/vsa importemojis " + url(http, "gone.zip") + " gone"));
            assertTrue(has(out, "Imported 2 items (0 stickers, 2 emojis) from Archive into cute"));
            assertTrue(has(out, "Successfully imported 2 emojis into category emz"));
            assertTrue(has(out, "Sticker reddy imported and added to pack fun!"));
            assertTrue(has(out, "Emoji import failed: HTTP server returned error response: 404"));
            YamlConfiguration em = t.yaml("emojis.yml");
            assertEquals("cute", em.getString("emojis.pup.category"));
            assertEquals("vebastickers.pack.emz", em.getString("emojis.grr.permission"));
            assertEquals("Emz Pack", em.getString("categories.emz.name"));
            YamlConfiguration st = t.yaml("stickers.yml");
            assertEquals("Red Dot", st.getString("stickers.reddy.name"));
            assertEquals(50.0, st.getDouble("stickers.reddy.price", 0));
            assertEquals("POINTS", st.getString("stickers.reddy.currency"));
            assertTrue(new File(t.dataFolder, "resource_pack/assets/minecraft/textures/item/stickers/reddy.png").isFile());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void theImportViewTogglesItsModesRunsImportsAndRollsBack() throws Exception {
        layouts(dir);
        try (TestServer t = new TestServer(dir, port())) {
            t.run("/vsa complete", "join Admin op", "wait 20", "close Admin");
            // Slot 46 of /vsa and then slot 31 lead to the import view, which opens in dry-run
            // mode.
            List<String> out = go(t, "Admin: /vsa", "click Admin 46", "click Admin 31", "inv Admin");
            assertTrue(has(out, "(menu opened) Import » Migration Hub [BETA]") && has(out, "🔍 Mode: DRY-RUN PREVIEW"));
            assertTrue(has(out, "slot 14 DIAMOND x1 \"✔ Nexo\""));
            // Clicking Nexo in dry-run mode only reports, so bigcat stays out of stickers.yml.
            out = go(t, "click Admin 14");
            assertTrue(has(out, "Dry run of Nexo: 1 stickers, 0 emojis"));
            assertFalse(t.yaml("stickers.yml").contains("stickers.bigcat"));

            // Slot 31 switches to live import and slot 29 sets the class to EMOJI, so the Nexo
            // glyph now comes in as an emoji.
            out = go(t, "click Admin 31", "click Admin 29", "inv Admin");
            assertTrue(has(out, "🏷 Classification: EMOJI") && has(out, "⚡ Mode: LIVE IMPORT (Auto-Backup)"));
            out = go(t, "click Admin 14");
            assertTrue(has(out, "Imported 1 items (0 stickers, 1 emojis) from Nexo into nexo"));
            assertEquals("nexo", t.yaml("emojis.yml").getString("emojis.bigcat.category"));

            // Slot 49 is the rollback button, and it removes the live import's bigcat from
            // emojis.yml.
            out = go(t, "inv Admin", "click Admin 49");
            assertTrue(has(out, "slot 49 TNT x1 \"↺ Rollback Last Import\""));
            assertTrue(has(out, "Rolled back import_"));
            assertFalse(t.yaml("emojis.yml").contains("emojis.bigcat"));
        }
    }
}
