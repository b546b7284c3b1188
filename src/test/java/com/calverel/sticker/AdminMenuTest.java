/*
 * Opens the admin menu for an operator and walks it by clicking inventory slots, then checks the
 * printed menu titles, slot listings and replies as well as the YAML files each action changes.
 * admin starts every server the same way, with Admin joined as an operator and Bob online, before
 * a test begins. Every click names a slot number, so the tests are tied to the current menu
 * layout. One test also holds a port to show the pack server moving to another one.
 */
package com.calverel.sticker;

import static com.calverel.sticker.AdminCommandTest.go;
import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.uuid;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin menu (J18): dashboard, packs, sticker browser and editor, settings, moderation and the other views. */
class AdminMenuTest {

    @TempDir
    Path dir;

    /**
     * The settings are passed straight to TestServer; after setup Admin's menu is closed, so each
     * test opens it itself.
     */
    static TestServer admin(Path dir, String... settings) throws Exception {
        TestServer t = new TestServer(dir, settings);
        t.run("/vsa complete", "join Admin op", "join Bob", "wait 20", "close Admin");
        return t;
    }

    @Test
    void packAndStickerViewsChangeTheFilesTheyName() throws Exception {
        try (TestServer t = admin(dir, port())) {
            // Slot 10 is clicked twice: first on the dashboard to open the pack manager, then on
            // the default pack.
            List<String> out = go(t, "Admin: /vsa", "click Admin 10", "click Admin 10", "inv Admin");
            assertTrue(has(out, "(menu opened) Packs » Manage") && has(out, "(menu opened) Pack » default"));
            assertTrue(has(out, "slot 24 GOLDEN_HELMET x1 \"🔑 Toggle Permission Requirement\""));
            out = go(t, "click Admin 24");
            assertTrue(has(out, "Pack permission status updated: Public (Free)"));
            // Making the pack public removes its permission key, so the value reads back as null.
            assertNull(t.yaml("stickers.yml").getString("categories.default.permission"));

            out = go(t, "click Admin 20", "inv Admin", "click Admin 10", "click Admin 24");
            assertTrue(has(out, "🖼️ Stickers: DEFAULT (2)") && has(out, "(menu opened) Edit » wave"));
            assertTrue(has(out, "Sticker permission updated: Inherit Pack Perm"));
            assertFalse(t.yaml("stickers.yml").contains("stickers.wave.permission"));

            // Slot 23 opens the move view and slot 11 picks the pack fun, which is then written as
            // the sticker's category.
            out = go(t, "click Admin 23", "click Admin 11");
            assertTrue(has(out, "(menu opened) Move » Target Pack") && has(out, "Sticker wave successfully moved to pack fun!"));
            assertEquals("fun", t.yaml("stickers.yml").getString("stickers.wave.category"));

            out = go(t, "click Admin 21", "click Admin 20");
            assertTrue(has(out, "Sticker item added to inventory: Wave") && has(to("console", out), "<Admin> :wave:"));

            // The dashboard is reopened, then the heart sticker is deleted from its editor and
            // removed from stickers.yml.
            out = go(t, "Admin: /vsa", "click Admin 12", "click Admin 11", "click Admin 33");
            assertTrue(has(out, "(menu opened) Edit » heart") && has(out, "Sticker deleted: heart"));
            assertFalse(t.yaml("stickers.yml").contains("stickers.heart"));

            // Right-clicking the default pack is refused; the newly created manga pack sits in
            // slot 13 and is deleted with its stickers moved to default.
            out = go(t, "/vsa category create manga Manga BOOK", "Admin: /vsa", "click Admin 10", "click Admin 10 RIGHT", "click Admin 13 RIGHT");
            assertTrue(has(out, "The default category cannot be deleted!"));
            assertTrue(has(out, "Category deleted and stickers moved to 'default': manga"));
            assertFalse(t.yaml("stickers.yml").contains("categories.manga"));
        }
    }

    @Test
    void settingsModerationAndTheOtherDashboardViews() throws Exception {
        // The configured port is held by another program, so the pack server listens on a later one.
        try (ServerSocket held = new ServerSocket(0); TestServer t = admin(dir, "http-server.port=" + held.getLocalPort())) {
            // Takes the text after the last space of the log line, so a line ending in port 25601
            // gives 25601; the held socket forces that to differ from the configured port.
            String live = t.server.output().stream().filter(l -> l.contains("Pack server listening on port ")).findFirst().orElseThrow().replaceAll(".* ", "");
            assertNotEquals(String.valueOf(held.getLocalPort()), live);
            // Bob's sticker gives a usage; Carl, who has sent none, has no data file when he is restricted.
            List<String> out = go(t, "join Carl", "Bob: /sticker wave", "wait 40", "Admin: /vsa", "inv Admin", "click Admin 16", "click Admin 16", "click Admin 22", "click Admin 28", "inv Admin");
            assertTrue(has(out, "(menu opened) Settings » Live Config"));
            assertTrue(has(out, "ONLINE (" + live + ")") && has(out, "Port: " + live));
            YamlConfiguration cfg = t.yaml("config.yml");
            assertFalse(cfg.getBoolean("sound.enabled", true));
            assertEquals(5.0, cfg.getDouble("settings.cooldown-seconds", 0));
            // The three clicks in settings turned sounds off, set the cooldown to 5 seconds and
            // hid locked stickers.
            assertFalse(cfg.getBoolean("gui.show-locked-stickers", true));

            out = go(t, "click Admin 45", "click Admin 30", "click Admin 49", "click Admin 12 RIGHT", "inv Admin");
            // The restriction is 1440 minutes, one day, and Carl then shows up as the single
            // active entry in moderation.
            assertTrue(has(out, "(menu opened) Restrict » Players") && has(out, "Player Carl restricted from using stickers (1440 mins)."));
            assertTrue(has(out, "🔨 Moderation Hub (1 active)") && has(out, "slot 10 PLAYER_HEAD x1 \"Carl\""));
            assertTrue(t.yaml("userdata/" + uuid("Carl") + ".yml").getBoolean("ban.active"));
            out = go(t, "click Admin 10");
            assertTrue(has(out, "Carl may use stickers again."));
            assertFalse(t.yaml("userdata/" + uuid("Carl") + ".yml").getBoolean("ban.active"));

            out = go(t, "Admin: /vsa", "click Admin 24", "inv Admin");
            assertTrue(has(out, "(menu opened) Analytics » Overview") && has(out, "Rank: #1, Code: :wave:, Total Sent: 1 times"));
            out = go(t, "click Admin 45", "click Admin 20", "click Admin 10");
            assertTrue(has(out, "(menu opened) Language » Server"));
            // Choosing a language in the menu writes de to config.yml.
            assertEquals("de", t.yaml("config.yml").getString("language"));

            out = go(t, "Admin: /vsa", "click Admin 14", "click Admin 45", "click Admin 28", "click Admin 11");
            assertTrue(has(out, "(menu opened) Groups » Permissions") && has(out, "(menu opened) Players » Permissions"));
            // Granting from the player permission view gives Bob the wildcard pack node.
            assertTrue(t.yaml("userdata/" + uuid("Bob") + ".yml").getStringList("granted_permissions").contains("vebastickers.pack.*"));

            out = go(t, "Admin: /vsa", "click Admin 46", "click Admin 45", "click Admin 51", "click Admin 34", "click Admin 32");
            assertTrue(has(out, "(menu opened) Import » Migration Hub") && has(out, "Resource Pack URL: http://0.0.0.0:" + live + "/pack.zip"));
            assertTrue(has(out, "VebaStickers Admin Command Reference:") && has(out, "(menu opened) ✦ Discord Webhook Settings ✦"));

            out = go(t, "Admin: /vsa", "click Admin 45", "wait 20");
            out.addAll(go(t, "click Admin 47", "click Admin 53"));
            // After the sync and reload, the last click closes the dashboard.
            assertTrue(has(out, "Stickers synced and the pack rebuilt.") && has(out, "Configuration, stickers and languages reloaded."));
            assertTrue(has(out, "(menu closed) ✦ VebaStickers Admin Dashboard ✦"));
        }
    }

    @Test
    void theStickerBrowsersSecondPageKeepsTheFilter() throws Exception {
        // Builds stickers.yml by hand with 30 stickers in many and 30 in default, so many needs a
        // second page in the browser.
        StringBuilder yml = new StringBuilder("categories:\n  default:\n    name: Default\n    icon: BOOK\n  many:\n    name: Many\n    icon: BOOK\nstickers:\n");
        for (int i = 0; i < 30; i++) {
            yml.append("  m").append(i).append(":\n    name: M").append(i).append("\n    code: \":m").append(i)
                    .append(":\"\n    category: many\n    icon-material: PAPER\n");
        }
        for (int i = 0; i < 30; i++) {
            yml.append("  d").append(i).append(":\n    name: D").append(i).append("\n    code: \":d").append(i)
                    .append(":\"\n    category: default\n    icon-material: PAPER\n");
        }
        File data = dir.resolve("plugins/VebaStickers").toFile();
        data.mkdirs();
        // Written before the server starts so the plugin loads this file.
        Files.writeString(new File(data, "stickers.yml").toPath(), yml.toString());
        try (TestServer t = admin(dir, port())) {
            List<String> out = go(t, "Admin: /vsa", "click Admin 10", "click Admin 11", "click Admin 20", "click Admin 51", "inv Admin");
            assertTrue(has(out, "(menu opened) Pack » many"));
            assertTrue(has(out, "\"🖼️ Stickers: MANY (30)\" lore=[Page 2 of 2, Filter: MANY]"), "page 2 keeps the pack filter");
            // Page 2 starting at M28 means a page holds 28 stickers, leaving two on the second
            // page.
            assertTrue(has(out, "slot 10 PAPER x1 \"M28\"") && has(out, "slot 11 PAPER x1 \"M29\""));
            // Slot 47 goes back to page 1, and the MANY filter must still hold there.
            out = go(t, "click Admin 47", "inv Admin");
            assertTrue(has(out, "lore=[Page 1 of 2, Filter: MANY]") && has(out, "slot 10 PAPER x1 \"M0\""));
        }
    }
}
